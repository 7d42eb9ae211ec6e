// Stand-in for Fabric Loader's mixin start-up: a Java agent that applies the mod's mixins with the real Mixin library.
package net.fabricmc.loader.impl;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private MixinAgent() {}

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (String config : StandInLoader.mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinService.transformerFactory.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // Only net/minecraft/ classes reach the Mixin transformer here, and returning null
                // leaves every other class as loaded; Fabric Loader's Knot class loader passes mod
                // classes through Mixin too.
                if (name == null || !name.startsWith("net/minecraft/")) {
                    return null;
                }
                try {
                    return keepEnumNames(transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes));
                } catch (Throwable t) {
                    t.printStackTrace();
                    throw t;
                }
            }
        });
    }

    /// In the game, enum constants keep their own names through remapping: name() of ModelTransformationMode.GUI is
    /// "GUI", not "field_4317". A stand-in enum whose constructor takes that name as its first argument gets it back here.
    static byte[] keepEnumNames(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        if ((node.access & Opcodes.ACC_ENUM) == 0) {
            return bytes;
        }
        boolean changed = false;
        for (MethodNode method : node.methods) {
            if (!method.name.equals("<clinit>")) continue;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call && call.owner.equals(node.name) && call.name.equals("<init>")
                        && call.desc.startsWith("(Ljava/lang/String;ILjava/lang/String;")
                        && call.getPrevious() instanceof LdcInsnNode gameName
                        && gameName.getPrevious().getPrevious() instanceof LdcInsnNode fieldName) {
                    fieldName.cst = gameName.cst;
                    changed = true;
                }
            }
        }
        if (!changed) {
            return bytes;
        }
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }
}
