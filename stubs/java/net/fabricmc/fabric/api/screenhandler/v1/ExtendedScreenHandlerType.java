// Stand-in for Fabric API's ExtendedScreenHandlerType: the client's handler is created from the opening data,
// sent through its packet codec.
package net.fabricmc.fabric.api.screenhandler.v1;

import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_3917;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public class ExtendedScreenHandlerType<T extends class_1703, D> extends class_3917<T> {
    private final ExtendedFactory<T, D> factory;
    private final class_9139<? super class_9129, D> packetCodec;

    public ExtendedScreenHandlerType(ExtendedFactory<T, D> factory, class_9139<? super class_9129, D> packetCodec) {
        this.factory = factory;
        this.packetCodec = packetCodec;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T createClientHandler(int syncId, class_1661 playerInventory, Object openingData) {
        class_9129 buf = new class_9129();
        // Fabric encodes this data on the server and decodes it on the client; this stub does both
        // here, so the factory still gets the decoded value.
        packetCodec.encode(buf, (D) openingData);
        buf.flip();
        return factory.create(syncId, playerInventory, packetCodec.decode(buf));
    }

    @FunctionalInterface
    public interface ExtendedFactory<T extends class_1703, D> {
        T create(int syncId, class_1661 inventory, D data);
    }
}
