// Stand-in for Minecraft's FeatureRenderer (net.minecraft.client.render.entity.feature.FeatureRenderer).
package net.minecraft;

/**
 * Declares no abstract render method, unlike Minecraft's FeatureRenderer.
 */
public abstract class class_3887<T extends class_1297, M extends class_583<T>> {
    private final class_3883<T, M> context;

    public class_3887(class_3883<T, M> context) {
        this.context = context;
    }

    public M method_17165() { return context.method_4038(); }
}
