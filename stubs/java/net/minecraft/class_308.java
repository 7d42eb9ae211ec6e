// Stand-in for Minecraft's DiffuseLighting (net.minecraft.client.render.DiffuseLighting): lighting set-up, nothing to record.
package net.minecraft;

public final class class_308 {
    private class_308() {}

    public static void method_24211() {
    }

    public static void method_34742() {
    }
}
