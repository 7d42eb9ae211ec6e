// Stand-in for Minecraft's ItemPlacementContext (net.minecraft.item.ItemPlacementContext).
package net.minecraft;

public class class_1750 extends class_1838 {
    private final class_2338 placementPos;

    public class_1750(class_1937 world, class_1657 player, class_1268 hand, class_1799 stack, class_3965 hit) {
        super(world, player, hand, stack, hit);
        class_2680 hitState = world.method_8320(hit.method_17777());
        // Only the state's replaceable flag decides here, whereas the game asks whether this
        // context can replace it.
        this.placementPos = hitState.method_45474() ? hit.method_17777() : hit.method_17777().method_10093(hit.method_17780());
    }

    public class_1750(class_1838 context) {
        this(context.method_8045(), context.method_8036(), context.method_20287(), context.method_8041(), context.hit);
    }

    @Override
    public class_2338 method_8037() { return placementPos; }

    public boolean method_7716() { return method_8045().method_8320(placementPos).method_45474(); }

    public class_2350 method_8042() {
        return method_8036() == null ? class_2350.field_11043 : method_8036().method_5735();
    }
}
