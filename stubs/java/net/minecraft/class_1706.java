// Stand-in for Minecraft's AnvilScreenHandler (net.minecraft.screen.AnvilScreenHandler): renaming, as the game computes it.
package net.minecraft;

public class class_1706 extends class_4861 {
    private String field_7774;
    private final class_3915 field_7770 = class_3915.method_17403();

    public class_1706(int syncId, class_1661 playerInventory, class_3914 context) {
        super(null, syncId, playerInventory, context);
    }

    @Override
    public void method_24928() {
        class_1799 input = field_22480.method_5438(0);
        field_7770.method_17404(1);
        // Here a second input only clears the result; the game's anvil combines or repairs with it
        // and adds prior work cost to the price.
        if (input.method_7960() || !field_22480.method_5438(1).method_7960()) {
            field_22479.method_5447(0, class_1799.field_8037);
            field_7770.method_17404(0);
            return;
        }
        class_1799 result = input.method_7972();
        int cost = 0;
        if (field_7774 != null && !field_7774.isBlank()) {
            if (!field_7774.equals(input.method_7964().getString())) {
                cost = 1;
                result.method_57379(class_9334.field_49631, class_2561.method_43470(field_7774));
            }
        } else if (input.method_57824(class_9334.field_49631) != null) {
            cost = 1;
            result.method_57381(class_9334.field_49631);
        }
        field_7770.method_17404(cost);
        field_22479.method_5447(0, cost <= 0 ? class_1799.field_8037 : result);
        method_7623();
    }

    public boolean method_7625(String newItemName) {
        this.field_7774 = newItemName;
        method_24928();
        return true;
    }
}
