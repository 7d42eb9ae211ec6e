// Stand-in for Minecraft's ModelWithHead (net.minecraft.client.render.entity.model.ModelWithHead).
package net.minecraft;

public interface class_3882 {
    class_630 method_2838();
}
