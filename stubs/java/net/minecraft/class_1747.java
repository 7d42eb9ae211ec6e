// Stand-in for Minecraft's BlockItem (net.minecraft.item.BlockItem): places its block and gives it the stack's block entity data.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1793 settings) {
        super(settings);
        this.block = block;
        class_2248.BLOCK_ITEMS.put(block, this);
    }

    @Override
    public String method_7876() {
        class_2960 id = class_7923.field_41175.method_10221(block);
        return "block." + id.method_12836() + "." + id.method_12832();
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        return method_7712(new class_1750(context));
    }

    public class_1269 method_7712(class_1750 context) {
        if (!context.method_7716()) return class_1269.field_5814;
        class_2680 state = block.method_9605(context);
        class_1937 world = context.method_8045();
        class_2338 pos = context.method_8037();
        // Unlike the game, no check is made that the state may stand at the position or clears
        // every entity before it is set.
        if (state == null || !world.method_8652(pos, state, 11)) return class_1269.field_5814;
        class_2680 placed = world.method_8320(pos);
        class_1799 stack = context.method_8041();
        if (placed.method_27852(block)) {
            method_7714(world, context.method_8036(), pos, stack);
            block.method_9567(world, pos, placed, context.method_8036(), stack);
        }
        if (context.method_8036() == null || !context.method_8036().method_7337()) stack.method_7934(1);
        return world.field_9236 ? class_1269.field_5812 : class_1269.field_21466;
    }

    /** Reads the stack's BLOCK_ENTITY_DATA into the placed block entity when its "id" names that entity's type. */
    public static boolean method_7714(class_1937 world, class_1657 player, class_2338 pos, class_1799 stack) {
        class_9279 data = stack.method_57825(class_9334.field_49611, class_9279.field_49302);
        class_2586 blockEntity = world.method_8321(pos);
        if (world.method_8503() == null || blockEntity == null) return false;
        class_2487 nbt = data.method_57461();
        // No operator check here; the game refuses data for operator-only block entities unless an
        // operator in creative places the block.
        if (!blockEntity.method_11017().equals(class_7923.field_41181.method_10223(class_2960.method_60654(nbt.method_10558("id"))))) {
            return false;
        }
        class_2487 merged = blockEntity.method_38244(world.method_30349());
        nbt.method_10551("id");
        nbt.method_10541().forEach(key -> merged.values.put(key, nbt.values.get(key)));
        blockEntity.method_58690(merged, world.method_30349());
        blockEntity.method_5431();
        return true;
    }
}
