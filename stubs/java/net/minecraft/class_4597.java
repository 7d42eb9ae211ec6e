// Stand-in for Minecraft's VertexConsumerProvider (net.minecraft.client.render.VertexConsumerProvider).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /** A drawn thing: its render layer (texture), what it was, and where. */
    record Draw(class_1921 layer, String what, Matrix4f pose) {
    }

    /** Records everything drawn through it instead of drawing. */
    class class_4598 implements class_4597 {
        public final List<Draw> draws = new ArrayList<>();

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return (what, pose) -> draws.add(new Draw(layer, what, new Matrix4f(pose)));
        }
    }
}
