// Stand-in for Minecraft's CreativeInventoryScreen (net.minecraft.client.gui.screen.ingame.CreativeInventoryScreen):
// item tooltips carry the names of the item groups holding the item, in blue, after the item's name.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_481 extends class_465<class_1723> {
    public class_481(class_1657 player) {
        super(player.field_7498, player.method_31548(), class_2561.method_43473());
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        method_2380(context, mouseX, mouseY);
    }

    /**
     * The group names are added whatever tab is open; the game returns the plain tooltip for a
     * category tab's slot.
     */
    @Override
    protected List<class_2561> method_51454(class_1799 stack) {
        List<class_2561> lines = new ArrayList<>(super.method_51454(stack));
        int index = 1;
        for (class_1761 group : class_7923.field_44687) {
            if (group.method_45414().stream().anyMatch(s -> s.method_7909() == stack.method_7909())) {
                lines.add(index++, group.method_7737().method_27661().method_27692(class_124.field_1078));
            }
        }
        return lines;
    }
}
