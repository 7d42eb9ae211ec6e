// Stand-in for Minecraft's Widget (net.minecraft.client.gui.widget.Widget).
package net.minecraft;

public interface class_8021 {
    int method_46426();

    int method_46427();

    int method_25368();
}
