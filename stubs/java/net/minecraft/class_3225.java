// Stand-in for Minecraft's ServerPlayerInteractionManager (net.minecraft.server.network.ServerPlayerInteractionManager):
// a player breaking and using blocks and items on the server, in the game's order.
package net.minecraft;

public class class_3225 {
    private final class_3222 player;

    public class_3225(class_3222 player) {
        this.player = player;
    }

    public boolean method_14266(class_2338 pos) {
        class_1937 world = player.method_37908();
        class_2680 state = world.method_8320(pos);
        class_2586 blockEntity = world.method_8321(pos);
        class_2248 block = state.method_26204();
        class_2680 broken = block.method_9576(world, pos, state, player);
        boolean removed = world.method_8650(pos, false);
        if (removed && !player.method_7337()) {
            block.method_9556(world, player, pos, broken, blockEntity, player.method_5998(class_1268.field_5808).method_7972());
        }
        return removed;
    }

    public class_1269 method_14262(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hit) {
        return useOnBlock(player, world, stack, hand, hit);
    }

    /** Using a block as the game does, on either side: the block first unless sneaking with an item, then the item. */
    static class_1269 useOnBlock(class_1657 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hit) {
        class_2680 state = world.method_8320(hit.method_17777());
        if (!(player.method_18276() && !stack.method_7960())) {
            class_1269 result = state.method_26204().method_55766(state, world, hit.method_17777(), player, hit);
            if (result != class_1269.field_5811) return result;
        }
        if (stack.method_7960()) return class_1269.field_5811;
        return stack.method_7909().method_7884(new class_1838(player, hand, hit));
    }

    public class_1269 method_14256(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand) {
        class_1271<class_1799> result = stack.method_7909().method_7836(world, player, hand);
        if (result.method_5466() != stack) player.method_6122(hand, result.method_5466());
        return result.method_5467();
    }
}
