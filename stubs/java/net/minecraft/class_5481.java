// Stand-in for Minecraft's OrderedText (net.minecraft.text.OrderedText): one line of wrapped text.
package net.minecraft;

public interface class_5481 {
    String asString();
}
