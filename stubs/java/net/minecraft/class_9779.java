// Stand-in for Minecraft's RenderTickCounter (net.minecraft.client.render.RenderTickCounter): frames fall on tick boundaries.
package net.minecraft;

public class class_9779 {
    public float method_60637(boolean ignoreFreeze) { return 0.0F; }
}
