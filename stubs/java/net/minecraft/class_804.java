// Stand-in for Minecraft's Transformation (net.minecraft.client.render.model.json.Transformation).
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_804 {
    private final Vector3f rotation;
    private final Vector3f translation;
    private final Vector3f scale;

    public class_804(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.rotation = new Vector3f(rotation);
        this.translation = new Vector3f(translation);
        this.scale = new Vector3f(scale);
    }

    public void method_23075(boolean leftHanded, class_4587 matrices) {
        float sign = leftHanded ? -1.0F : 1.0F;
        matrices.method_46416(sign * translation.x(), translation.y(), translation.z());
        float x = (float) Math.toRadians(rotation.x());
        float y = (float) Math.toRadians(rotation.y() * sign);
        float z = (float) Math.toRadians(rotation.z() * sign);
        matrices.method_22907(new Quaternionf().rotationXYZ(x, y, z));
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }
}
