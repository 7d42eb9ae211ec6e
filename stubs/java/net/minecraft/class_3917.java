// Stand-in for Minecraft's ScreenHandlerType (net.minecraft.screen.ScreenHandlerType).
package net.minecraft;

public class class_3917<T extends class_1703> {
    /** Creates the client's copy of a handler the server opened, from the opening data the server sent. */
    public T createClientHandler(int syncId, class_1661 playerInventory, Object openingData) {
        throw new UnsupportedOperationException("No client factory for " + this);
    }
}
