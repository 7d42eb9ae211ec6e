// Stand-in for Minecraft's MinecraftClient (net.minecraft.client.MinecraftClient): the client's world, player, screen,
// textures, renderers and window; a tick runs the screen and the client tick events.
package net.minecraft;

import java.io.File;
import java.net.Proxy;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;

public class class_310 extends class_4093 {
    private static class_310 instance;

    public final File field_1697;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_702 field_1713 = new class_702();
    public final class_636 field_1761 = new class_636(this);
    public final class_309 field_1774 = new class_309(this);
    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    public class_239 field_1765;
    private class_634 networkHandler;
    private final class_3300 resourceManager = new class_3300();
    private final class_1060 textureManager = new class_1060();
    private final class_5599 entityModelLoader = new class_5599();
    private final class_824 blockEntityRenderDispatcher = new class_824(this);
    private final class_898 entityRenderDispatcher = new class_898(this);
    private final class_918 itemRenderer = new class_918();
    private final class_9779 renderTickCounter = new class_9779();
    private class_1041 window;

    public class_310(File runDirectory) {
        this.field_1697 = runDirectory;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    /** Joins a server: its world as the client sees it, and the client's player. */
    public void joinWorld(class_634 networkHandler, class_746 player) {
        this.networkHandler = networkHandler;
        this.field_1687 = networkHandler.world();
        this.field_1724 = player;
        field_1713.field_3834 = field_1687;
        field_1687.method_8649(player);
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, method_22683().scaledWidth(), method_22683().scaledHeight());
    }

    /** One client tick: window events, the screen, the world's time, then the mod's tick events. */
    public void tick() {
        runTasks();
        method_22683().pollEvents();
        if (field_1755 != null) field_1755.method_25393();
        if (field_1687 != null) field_1687.tick();
        // Only the end event fires here; Fabric also fires START_CLIENT_TICK at the tick's start.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Draws one frame into a recording context: the world's block entities, then the screen. */
    public class_332 render(int mouseX, int mouseY) {
        class_332 context = new class_332(this, new class_4597.class_4598());
        if (field_1687 != null) {
            for (class_2586 blockEntity : field_1687.blockEntities().values()) {
                blockEntityRenderDispatcher.method_3555(blockEntity, 0.0F, new class_4587(), context.method_51450());
            }
        }
        if (field_1755 != null) field_1755.method_25394(context, mouseX, mouseY, 0.0F);
        return context;
    }

    public boolean keyDown(int key) { return field_1774.isDown(key); }

    public class_3300 method_1478() { return resourceManager; }

    /** Reloads the resources (F3+T): the same resource manager, read again by each reload listener on the client thread. */
    public CompletableFuture<Void> method_1521() {
        // Only synchronous reloaders run, at once on this thread; Minecraft reloads
        // asynchronously, and its future completes later.
        for (IdentifiableResourceReloadListener listener : ResourceManagerHelper.get(class_3264.field_14188).listeners) {
            if (listener instanceof class_4013 reloader) reloader.method_14491(resourceManager);
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Always no proxy here; Minecraft returns the proxy it was launched with.
     */
    public Proxy method_1487() { return Proxy.NO_PROXY; }

    public class_1060 method_1531() { return textureManager; }

    public class_634 method_1562() { return networkHandler; }

    public class_1041 method_22683() {
        if (window == null) window = new class_1041(this);
        return window;
    }

    public class_5599 method_31974() { return entityModelLoader; }

    public class_824 method_31975() { return blockEntityRenderDispatcher; }

    public class_898 method_1561() { return entityRenderDispatcher; }

    public class_918 method_1480() { return itemRenderer; }

    public class_9779 method_60646() { return renderTickCounter; }
}
