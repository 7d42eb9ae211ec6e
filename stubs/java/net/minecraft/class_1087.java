// Stand-in for Minecraft's BakedModel (net.minecraft.client.render.model.BakedModel): only whether it is built in
// (drawn by code) rather than from a JSON model.
package net.minecraft;

public interface class_1087 {
    boolean method_4713();
}
