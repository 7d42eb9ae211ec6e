// Stand-in for Minecraft's RenderLayer (net.minecraft.client.render.RenderLayer): a name and a texture.
package net.minecraft;

public record class_1921(String name, class_2960 texture) {
    /**
     * Makes a new record per call; the game caches one per texture.
     */
    public static class_1921 method_23572(class_2960 texture) { return new class_1921("entity_solid", texture); }

    public static class_1921 method_23578(class_2960 texture) { return new class_1921("entity_cutout_no_cull", texture); }

    public static class_1921 method_23580(class_2960 texture) { return new class_1921("entity_translucent", texture); }

    public static class_1921 method_28116(class_2960 texture) { return new class_1921("entity_cutout_no_cull_z_offset", texture); }
}
