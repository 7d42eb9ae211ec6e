// Stand-in for Minecraft's HandledScreen (net.minecraft.client.gui.screen.ingame.HandledScreen): a screen over a
// screen handler's slots; clicking a slot clicks it on the server.
package net.minecraft;

import java.util.List;

public abstract class class_465<T extends class_1703> extends class_437 {
    protected final T field_2797;
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_25269 = 8;
    protected int field_25270;
    protected int field_2776;
    protected int field_2800;

    protected class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
        this.field_25270 = field_2779 - 94;
    }

    @Override
    protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    protected abstract void method_2389(class_332 context, float delta, int mouseX, int mouseY);

    protected void method_2388(class_332 context, int mouseX, int mouseY) {
        context.method_51439(field_22793, field_22785, 8, 6, 0x404040, false);
    }

    protected void method_2380(class_332 context, int mouseX, int mouseY) {
        class_1735 slot = slotAt(mouseX, mouseY);
        // The tooltip is shown here even while a stack is held on the cursor, whereas the game
        // shows slot tooltips only when the cursor is empty.
        if (slot != null && slot.method_7681()) {
            context.method_51434(field_22793, method_51454(slot.method_7677()), mouseX, mouseY);
        }
    }

    protected List<class_2561> method_51454(class_1799 stack) {
        return stack.method_7950(class_1792.class_9635.field_51353, field_22787.field_1724, class_1836.field_41070);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);
        method_2389(context, delta, mouseX, mouseY);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        for (class_1735 slot : field_2797.field_7761) {
            if (slot.method_7681()) context.method_51427(slot.method_7677(), field_2776 + slot.field_7873, field_2800 + slot.field_7872);
        }
        context.method_51448().method_22903();
        context.method_51448().method_46416(field_2776, field_2800, 0);
        method_2388(context, mouseX, mouseY);
        context.method_51448().method_22909();
    }

    private class_1735 slotAt(double mouseX, double mouseY) {
        for (class_1735 slot : field_2797.field_7761) {
            double x = mouseX - field_2776 - slot.field_7873;
            double y = mouseY - field_2800 - slot.field_7872;
            // Disabled slots are still hit here, whereas the game skips slots that are not
            // enabled.
            if (x >= -1 && x < 17 && y >= -1 && y < 17) return slot;
        }
        return null;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) return true;
        class_1735 slot = slotAt(mouseX, mouseY);
        if (slot == null) return false;
        // Only pickup and shift quick-move are sent. The game also handles double-click
        // collecting, drag splitting, middle-click cloning and throwing when clicking outside the
        // panel.
        class_1713 action = method_25442() ? class_1713.field_7794 : class_1713.field_7790;
        field_22787.field_1761.method_2906(field_2797.field_7763, field_2797.field_7761.indexOf(slot), button, action, field_22787.field_1724);
        return true;
    }

    @Override
    public void method_25419() {
        field_22787.field_1761.closeHandledScreen();
        super.method_25419();
    }
}
