// Stand-in for Minecraft's ForgingScreenHandler (net.minecraft.screen.ForgingScreenHandler): two inputs and a result.
package net.minecraft;

public abstract class class_4861 extends class_1703 {
    protected final class_1731 field_22479 = new class_1731();
    protected final class_1263 field_22480;
    protected final class_3914 field_22481;
    protected final class_1657 field_22482;

    protected class_4861(class_3917<?> type, int syncId, class_1661 playerInventory, class_3914 context) {
        super(type, syncId);
        this.field_22481 = context;
        this.field_22482 = playerInventory.field_7546;
        this.field_22480 = new class_1277(2) {
            @Override
            public void method_5431() {
                method_24928();
            }
        };
        method_7621(new class_1735(field_22480, 0, 27, 47));
        method_7621(new class_1735(field_22480, 1, 76, 47));
        method_7621(new class_1735(field_22479, 0, 134, 47));
    }

    public abstract void method_24928();

    /**
     * Always true here, unlike Minecraft, which also checks the block and the player's distance.
     */
    @Override
    public boolean method_7597(class_1657 player) { return true; }

    /**
     * Moves nothing here on a shift-click.
     */
    @Override
    public class_1799 method_7601(class_1657 player, int index) { return class_1799.field_8037; }
}
