// Stand-in for Minecraft's VertexConsumer (net.minecraft.client.render.VertexConsumer): takes what is drawn, as records.
package net.minecraft;

import org.joml.Matrix4f;

public interface class_4588 {
    /** Records one drawn thing (a model part, a text) at the given transform. */
    void drawn(String what, Matrix4f pose);
}
