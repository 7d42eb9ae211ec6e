// Stand-in for Minecraft's AbstractBlock (net.minecraft.block.AbstractBlock), its Settings and AbstractBlockState.
package net.minecraft;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

public abstract class class_4970 {
    protected final class_2251 field_23155;

    protected class_4970(class_2251 settings) {
        this.field_23155 = settings;
    }

    protected abstract MapCodec<? extends class_2248> method_53969();

    protected static <B extends class_2248> MapCodec<B> method_54094(Function<class_2251, B> factory) {
        return new MapCodec<>(factory);
    }

    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        return class_1269.field_5811;
    }

    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_259.method_1081(0, 0, 0, 1, 1, 1);
    }

    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return field_23155.collidable ? state.method_26218(world, pos) : class_259.method_1073();
    }

    protected void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        if (state.method_31709() && !state.method_27852(newState.method_26204())) {
            world.method_8544(pos);
        }
    }

    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    /** The loot table's drops: the block's own item unless its settings drop nothing. */
    protected List<class_1799> method_9560(class_2680 state, class_8567.class_8568 builder) {
        // The builder and loot table are ignored here, unlike the game, which rolls the block's
        // loot table.
        if (field_23155.dropsNothing || ((class_2248) this).method_8389() == class_1802.field_8162) {
            return List.of();
        }
        return List.of(new class_1799((class_2248) this));
    }

    public static class class_2251 {
        boolean collidable = true;
        boolean dropsNothing;
        boolean replaceable;
        ToIntFunction<class_2680> luminance = state -> 0;

        public static class_2251 method_9637() { return new class_2251(); }

        /**
         * These four setters record nothing in this stub, unlike the game's settings, where each
         * one stores its option.
         */
        public class_2251 method_9624() { return this; }

        public class_2251 method_51369() { return this; }

        public class_2251 method_22488() { return this; }

        public class_2251 method_9632(float strength) { return this; }

        public class_2251 method_9631(ToIntFunction<class_2680> luminance) {
            this.luminance = luminance;
            return this;
        }

        public class_2251 method_42327() {
            this.dropsNothing = true;
            return this;
        }

        public class_2251 method_51371() {
            this.replaceable = true;
            return this;
        }
    }

    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> entries, Map<Map<class_2769<?>, Comparable<?>>, class_2680> table) {
            super(block, entries, table);
        }

        private class_2680 self() { return (class_2680) this; }

        public class_2248 method_26204() { return field_24739; }

        public boolean method_27852(class_2248 block) { return field_24739 == block; }

        /**
         * Only the plain air block counts as air here; the game also treats cave air and void air
         * as air.
         */
        public boolean method_26215() { return field_24739 == class_2246.field_10124; }

        public boolean method_45474() { return field_24739.field_23155.replaceable; }

        public boolean method_31709() { return field_24739 instanceof class_2343; }

        public int method_26213() { return field_24739.field_23155.luminance.applyAsInt(self()); }

        public class_265 method_26218(class_1922 world, class_2338 pos) {
            return field_24739.method_9530(self(), world, pos, class_3726.method_16194());
        }
    }
}
