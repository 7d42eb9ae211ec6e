// Stand-in for Minecraft's EntityRenderDispatcher (net.minecraft.client.render.entity.EntityRenderDispatcher):
// the camera is at the client player's position, looking along its yaw.
package net.minecraft;

import org.joml.Quaternionf;

public class class_898 {
    private final class_310 client;

    public class_898(class_310 client) {
        this.client = client;
    }

    public Quaternionf method_24197() {
        float yaw = client.field_1724 == null ? 0.0F : client.field_1724.method_36454();
        return new Quaternionf().rotationY((float) Math.toRadians(-yaw));
    }

    public double method_3959(double x, double y, double z) {
        return client.field_1724 == null ? x * x + y * y + z * z : client.field_1724.method_5649(x, y, z);
    }
}
