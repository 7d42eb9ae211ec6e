/*
 * Registers the doll blocks, their hitbox blocks, items, creative group, block entity types and a
 * screen handler type, and wires eight client-to-server payloads to handlers that edit doll block
 * entities, item frames or the shared glow config. Blocks, items and the group are built as static
 * fields when the class loads, but nothing is registered until onInitialize runs. onInitialize
 * loads PlayerDollConfig first and then assigns the non-final type fields, which read as null
 * before that. The handlers that target a block position hand their work to the server thread,
 * drop requests more than 8 blocks away, and act only when the block entity there has the expected
 * type. A join hook repairs doll stacks whose block entity data lacks an id.
 */
package com.qualaza.playerdollmod;

import com.qualaza.playerdollmod.block.ChibiDollBlock;
import com.qualaza.playerdollmod.block.DisplayDollBlock;
import com.qualaza.playerdollmod.block.PlayerDollBlock;
import com.qualaza.playerdollmod.block.PlayerDollHitboxBlock;
import com.qualaza.playerdollmod.block.entity.ChibiDollBlockEntity;
import com.qualaza.playerdollmod.block.entity.DisplayDollBlockEntity;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.item.ChibiDollBlockItem;
import com.qualaza.playerdollmod.item.PlayerDollBlockItem;
import com.qualaza.playerdollmod.screen.DisplayDollScreenHandler;
import com.qualaza.playerdollmod.util.PlayerDollConfig;
import com.qualaza.playerdollmod.util.PlayerDollItemData;
import com.qualaza.playerdollmod.util.PlayerDollPose;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.minecraft.class_1297;
import net.minecraft.class_1533;
import net.minecraft.class_1730;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public class PlayerDollMod implements ModInitializer {

    /**
     * MOD_ID is the namespace for every identifier built in this class, including the group's
     * translation key and each payload id.
     */
    public static final String MOD_ID = "playerdollmod";
    /**
     * These three strings must equal MOD_ID plus the paths registered in onInitialize
     * ("player_doll_be", "chibi_doll_be", "display_doll_be"), because ensureDollBlockEntityDataId
     * writes them into stack data as the block entity id. Changing one side without the other
     * would leave repaired stacks naming an id that nothing is registered under.
     */
    public static final String DOLL_BLOCK_ENTITY_ID = "playerdollmod:player_doll_be";
    public static final String CHIBI_DOLL_BLOCK_ENTITY_ID = "playerdollmod:chibi_doll_be";
    public static final String DISPLAY_DOLL_BLOCK_ENTITY_ID = "playerdollmod:display_doll_be";

    /**
     * The settings lambda gives 15 when the state's PlayerDollBlock.LIT is true and 0 otherwise,
     * so toggling LIT switches between those two values. The chibi and display blocks below repeat
     * the same chain and also read PlayerDollBlock.LIT.
     */
    @SuppressWarnings("deprecation")
    public static final PlayerDollBlock DOLL_BLOCK = new PlayerDollBlock(
        class_4970.class_2251.method_9637()
            .method_9624()
            .method_51369()
            .method_22488()
            .method_9632(2.0F)
            .method_9631(state -> state.method_11654(PlayerDollBlock.LIT) ? 15 : 0));

    @SuppressWarnings("deprecation")
    public static final ChibiDollBlock CHIBI_DOLL_BLOCK = new ChibiDollBlock(
        class_4970.class_2251.method_9637()
            .method_9624()
            .method_51369()
            .method_22488()
            .method_9632(2.0F)
            .method_9631(state -> state.method_11654(PlayerDollBlock.LIT) ? 15 : 0));

    @SuppressWarnings("deprecation")
    public static final DisplayDollBlock DISPLAY_DOLL_BLOCK = new DisplayDollBlock(
        class_4970.class_2251.method_9637()
            .method_9624()
            .method_51369()
            .method_22488()
            .method_9632(2.0F)
            .method_9631(state -> state.method_11654(PlayerDollBlock.LIT) ? 15 : 0));

    /**
     * Each hitbox field calls createHitboxBlock separately, so every doll type gets its own
     * instance, registered in onInitialize under its own path.
     */
    public static final PlayerDollHitboxBlock DOLL_HITBOX_BLOCK = createHitboxBlock();

    public static final PlayerDollHitboxBlock CHIBI_HITBOX_BLOCK = createHitboxBlock();

    public static final PlayerDollHitboxBlock DISPLAY_HITBOX_BLOCK = createHitboxBlock();

    /**
     * DOLL_ITEM and DISPLAY_DOLL_ITEM both use PlayerDollBlockItem, while the chibi item uses
     * ChibiDollBlockItem. Each item is tied to its block at construction but registered only in
     * onInitialize.
     */
    public static final class_1792 DOLL_ITEM =
            new PlayerDollBlockItem(DOLL_BLOCK, new class_1792.class_1793());

    public static final class_1792 CHIBI_DOLL_ITEM =
            new ChibiDollBlockItem(CHIBI_DOLL_BLOCK, new class_1792.class_1793());

    public static final class_1792 DISPLAY_DOLL_ITEM =
            new PlayerDollBlockItem(DISPLAY_DOLL_BLOCK, new class_1792.class_1793());

    /**
     * DOLL_GROUP is registered under this key in onInitialize.
     */
    public static final class_5321<class_1761> ITEM_GROUP_KEY =
            class_5321.method_29179(class_7924.field_44688, class_2960.method_60655(MOD_ID, "doll_group"));

    /**
     * The icon comes from a lambda that builds a stack of DOLL_ITEM. The entries callback passes
     * the three doll items to entries in the order regular, chibi, display.
     */
    public static final class_1761 DOLL_GROUP =
            FabricItemGroup.builder()
                    .method_47320(() -> new class_1799(DOLL_ITEM))
                    .method_47321(class_2561.method_43471("itemGroup." + MOD_ID + ".doll_group"))
                    .method_47317((displayContext, entries) -> {
                        entries.method_45421(DOLL_ITEM);
                        entries.method_45421(CHIBI_DOLL_ITEM);
                        entries.method_45421(DISPLAY_DOLL_ITEM);
                    })
                    .method_47324();

    /**
     * These stay null until onInitialize registers them. Each type is built from a constructor
     * reference and the single block it belongs to.
     */
    public static class_2591<PlayerDollBlockEntity> DOLL_ENTITY_TYPE;
    public static class_2591<ChibiDollBlockEntity> CHIBI_DOLL_ENTITY_TYPE;
    public static class_2591<DisplayDollBlockEntity> DISPLAY_DOLL_ENTITY_TYPE;

    /**
     * Each id pairs a path under MOD_ID with its record. The same id is used to register both the
     * codec and the receiver in onInitialize, and each record's method_56479 returns its own id.
     */
    public static final class_8710.class_9154<DollPayload> DOLL_PAYLOAD_ID =
            new class_8710.class_9154<>(class_2960.method_60655(MOD_ID, "update"));
    public static final class_8710.class_9154<PosePayload> POSE_PAYLOAD_ID =
            new class_8710.class_9154<>(class_2960.method_60655(MOD_ID, "pose_sync"));
    public static final class_8710.class_9154<FrameTogglePayload> FRAME_TOGGLE_PAYLOAD_ID =
            new class_8710.class_9154<>(class_2960.method_60655(MOD_ID, "frame_toggle"));
    public static final class_8710.class_9154<GlowConfigPayload> GLOW_CONFIG_PAYLOAD_ID =
            new class_8710.class_9154<>(class_2960.method_60655(MOD_ID, "glow_config"));
    public static final class_8710.class_9154<DisplaySideOffsetPayload> DISPLAY_SIDE_OFFSET_PAYLOAD_ID =
            new class_8710.class_9154<>(class_2960.method_60655(MOD_ID, "display_side_offset"));
    public static final class_8710.class_9154<NameTagPayload> NAME_TAG_PAYLOAD_ID =
            new class_8710.class_9154<>(class_2960.method_60655(MOD_ID, "name_tag"));
    public static final class_8710.class_9154<VisibleConfigPayload> VISIBLE_CONFIG_PAYLOAD_ID =
            new class_8710.class_9154<>(class_2960.method_60655(MOD_ID, "visible_config"));
    public static final class_8710.class_9154<SkinDataPayload> SKIN_DATA_PAYLOAD_ID =
            new class_8710.class_9154<>(class_2960.method_60655(MOD_ID, "skin_data"));

    public static class_3917<DisplayDollScreenHandler> DISPLAY_DOLL_SCREEN_HANDLER;

    /**
     * Starts with the same settings chain as the doll blocks but ends with method_42327 instead of
     * the LIT-based lambda, so hitbox blocks take no value from LIT.
     */
    private static PlayerDollHitboxBlock createHitboxBlock() {
        return new PlayerDollHitboxBlock(
            class_4970.class_2251.method_9637()
                .method_9624()
                .method_51369()
                .method_22488()
                .method_9632(2.0F)
                .method_42327());
    }

    /// Sent C2S to set the name tag of a doll.
    public record NameTagPayload(class_2338 pos, String nameTag) implements class_8710 {
        /**
         * Both writer and reader pass MAX_NAME_TAG_LENGTH, so the text is bounded the same way in
         * each direction. Fields go position first, then text.
         */
        public static final class_9139<class_9129, NameTagPayload> CODEC = class_9139.method_56438(
            (value, buf) -> {
                buf.method_10807(value.pos());
                buf.method_10788(value.nameTag(), PlayerDollBlockEntity.MAX_NAME_TAG_LENGTH);
            },
            buf -> new NameTagPayload(buf.method_10811(), buf.method_10800(PlayerDollBlockEntity.MAX_NAME_TAG_LENGTH))
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return NAME_TAG_PAYLOAD_ID; }
    }

    /// Sent C2S to change the visibility override, glow and cape settings of a doll.
    public record VisibleConfigPayload(class_2338 pos, boolean overrideVisible, boolean glowing, boolean capeVisible) implements class_8710 {
        /**
         * The three booleans follow the position and are read back in record order:
         * overrideVisible, glowing, capeVisible. Reordering the writes without reordering the
         * reads would silently shuffle the flags.
         */
        public static final class_9139<class_9129, VisibleConfigPayload> CODEC = class_9139.method_56438(
            (value, buf) -> {
                buf.method_10807(value.pos());
                buf.method_52964(value.overrideVisible());
                buf.method_52964(value.glowing());
                buf.method_52964(value.capeVisible());
            },
            buf -> new VisibleConfigPayload(buf.method_10811(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean())
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return VISIBLE_CONFIG_PAYLOAD_ID; }
    }

    /// Sent C2S with skin image data to embed in a doll.
    public record SkinDataPayload(class_2338 pos, byte[] data, boolean slim) implements class_8710 {
        /**
         * The byte array sits between the position and the slim flag in both the writer and the
         * reader.
         */
        public static final class_9139<class_9129, SkinDataPayload> CODEC = class_9139.method_56438(
            (value, buf) -> {
                buf.method_10807(value.pos());
                buf.method_10813(value.data());
                buf.method_52964(value.slim());
            },
            buf -> new SkinDataPayload(buf.method_10811(), buf.method_10795(), buf.readBoolean())
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return SKIN_DATA_PAYLOAD_ID; }
    }

    /// Sent C2S to set the side Y offset of a display doll.
    public record DisplaySideOffsetPayload(class_2338 pos, float sideYOffset) implements class_8710 {
        /**
         * The float is passed through unchecked here; the receiver rejects NaN before applying it.
         */
        public static final class_9139<class_9129, DisplaySideOffsetPayload> CODEC = class_9139.method_56438(
            (value, buf) -> {
                buf.method_10807(value.pos());
                buf.method_52941(value.sideYOffset());
            },
            buf -> new DisplaySideOffsetPayload(buf.method_10811(), buf.readFloat())
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return DISPLAY_SIDE_OFFSET_PAYLOAD_ID; }
    }

    public record DollPayload(class_2338 pos, String name) implements class_8710 {
        /**
         * Unlike NameTagPayload, the name is written and read without an explicit length argument.
         */
        public static final class_9139<class_9129, DollPayload> CODEC = class_9139.method_56438(
            (value, buf) -> {
                buf.method_10807(value.pos());
                buf.method_10814(value.name());
            },
            buf -> new DollPayload(buf.method_10811(), buf.method_19772())
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return DOLL_PAYLOAD_ID;
        }
    }

    /// Sent C2S to update the pose of a doll; the pose is carried as NBT.
    public record PosePayload(class_2338 pos, PlayerDollPose pose) implements class_8710 {
        /**
         * The pose travels as an NBT compound. On send, writeNbt fills a fresh compound; on
         * receive, a new PlayerDollPose is created and filled by readNbt. Decoding therefore
         * depends on writeNbt and readNbt agreeing on keys.
         */
        public static final class_9139<class_9129, PosePayload> CODEC = class_9139.method_56438(
            (value, buf) -> {
                buf.method_10807(value.pos());
                class_2487 nbt = new class_2487();
                value.pose().writeNbt(nbt);
                buf.method_10794(nbt);
            },
            buf -> {
                class_2338 pos = buf.method_10811();
                PlayerDollPose pose = new PlayerDollPose();
                pose.readNbt(buf.method_10798());
                return new PosePayload(pos, pose);
            }
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return POSE_PAYLOAD_ID; }
    }

    /// Sent C2S to toggle the front/back view of a doll item shown in an item frame.
    public record FrameTogglePayload(int entityId) implements class_8710 {
        /**
         * Carries only an entity id, not a position, so the receiver resolves it in the sender's
         * world and checks distance to the entity itself.
         */
        public static final class_9139<class_9129, FrameTogglePayload> CODEC = class_9139.method_56438(
            (value, buf) -> buf.method_10804(value.entityId()),
            buf -> new FrameTogglePayload(buf.method_10816())
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return FRAME_TOGGLE_PAYLOAD_ID;
        }
    }

    /// Sent C2S to set the glow flag of each doll type in the config.
    public record GlowConfigPayload(boolean player, boolean chibi, boolean display) implements class_8710 {
        /**
         * Written and read in the order player, chibi, display, matching the record components.
         */
        public static final class_9139<class_9129, GlowConfigPayload> CODEC = class_9139.method_56438(
                (value, buf) -> { buf.method_52964(value.player()); buf.method_52964(value.chibi()); buf.method_52964(value.display()); },
                buf -> new GlowConfigPayload(buf.readBoolean(), buf.readBoolean(), buf.readBoolean())
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return GLOW_CONFIG_PAYLOAD_ID; }
    }

    @Override
    public void onInitialize() {
        // The config is loaded before anything is registered and before any payload handler can
        // call PlayerDollConfig.setGlowing.
        PlayerDollConfig.load();

        // Blocks and items share the paths player_doll, chibi_doll and display_doll across the two
        // registries. The hitbox blocks are registered as blocks only, with no item.
        class_2378.method_10230(class_7923.field_41175, class_2960.method_60655(MOD_ID, "player_doll"), DOLL_BLOCK);
        class_2378.method_10230(class_7923.field_41175, class_2960.method_60655(MOD_ID, "chibi_doll"), CHIBI_DOLL_BLOCK);
        class_2378.method_10230(class_7923.field_41175, class_2960.method_60655(MOD_ID, "display_doll"), DISPLAY_DOLL_BLOCK);
        class_2378.method_10230(class_7923.field_41175, class_2960.method_60655(MOD_ID, "player_doll_hitbox"), DOLL_HITBOX_BLOCK);
        class_2378.method_10230(class_7923.field_41175, class_2960.method_60655(MOD_ID, "chibi_doll_hitbox"), CHIBI_HITBOX_BLOCK);
        class_2378.method_10230(class_7923.field_41175, class_2960.method_60655(MOD_ID, "display_doll_hitbox"), DISPLAY_HITBOX_BLOCK);

        class_2378.method_10230(class_7923.field_41178, class_2960.method_60655(MOD_ID, "player_doll"), DOLL_ITEM);
        class_2378.method_10230(class_7923.field_41178, class_2960.method_60655(MOD_ID, "chibi_doll"), CHIBI_DOLL_ITEM);
        class_2378.method_10230(class_7923.field_41178, class_2960.method_60655(MOD_ID, "display_doll"), DISPLAY_DOLL_ITEM);

        class_2378.method_39197(class_7923.field_44687, ITEM_GROUP_KEY, DOLL_GROUP);

        // These assignments fill the static type fields. Their paths must stay in step with the
        // *_BLOCK_ENTITY_ID constants used by ensureDollBlockEntityDataId.
        DOLL_ENTITY_TYPE = class_2378.method_10230(
                class_7923.field_41181,
                class_2960.method_60655(MOD_ID, "player_doll_be"),
                class_2591.class_2592.method_20528(PlayerDollBlockEntity::new, DOLL_BLOCK).build());

        CHIBI_DOLL_ENTITY_TYPE = class_2378.method_10230(
                class_7923.field_41181,
                class_2960.method_60655(MOD_ID, "chibi_doll_be"),
                class_2591.class_2592.method_20528(ChibiDollBlockEntity::new, CHIBI_DOLL_BLOCK).build());

        DISPLAY_DOLL_ENTITY_TYPE = class_2378.method_10230(
                class_7923.field_41181,
                class_2960.method_60655(MOD_ID, "display_doll_be"),
                class_2591.class_2592.method_20528(DisplayDollBlockEntity::new, DISPLAY_DOLL_BLOCK).build());

        DISPLAY_DOLL_SCREEN_HANDLER = class_2378.method_10230(class_7923.field_41187, class_2960.method_60655(MOD_ID, "display_doll"),
                new ExtendedScreenHandlerType<>(DisplayDollScreenHandler::new, class_2338.field_48404));

        // --- Doll payload (C2S: client -> server) ---
        PayloadTypeRegistry.playC2S().register(DOLL_PAYLOAD_ID, DollPayload.CODEC);
        // Work is handed to the server thread with execute, and the reach check runs before the
        // block entity lookup. A position with no block entity, or one that is not a
        // PlayerDollBlockEntity, is ignored without any reply.
        ServerPlayNetworking.registerGlobalReceiver(DOLL_PAYLOAD_ID, (payload, context) -> {
            context.server().execute(() -> {
                if (isOutOfReach(context.player(), payload.pos())) return;
                var be = context.player().method_37908().method_8321(payload.pos());
                if (be instanceof PlayerDollBlockEntity pdBe) {
                    pdBe.setPlayerName(payload.name());
                }
            });
        });

        // --- Name tag payload (C2S: client → server) ---
        PayloadTypeRegistry.playC2S().register(NAME_TAG_PAYLOAD_ID, NameTagPayload.CODEC);
        // Same pattern as the doll name handler. The name tag's length is already bounded by
        // NameTagPayload.CODEC when the payload is decoded.
        ServerPlayNetworking.registerGlobalReceiver(NAME_TAG_PAYLOAD_ID, (payload, context) -> {
            context.server().execute(() -> {
                class_3222 player = context.player();
                class_2338 pos = payload.pos();
                if (isOutOfReach(player, pos)) return;
                var be = player.method_37908().method_8321(pos);
                if (be instanceof PlayerDollBlockEntity pdBe) {
                    pdBe.setNameTag(payload.nameTag());
                }
            });
        });

        // --- Pose payload (C2S: client → server) ---
        PayloadTypeRegistry.playC2S().register(POSE_PAYLOAD_ID, PosePayload.CODEC);
        // The pose decoded by PosePayload.CODEC is passed to setPose as is.
        ServerPlayNetworking.registerGlobalReceiver(POSE_PAYLOAD_ID, (payload, context) -> {
            context.server().execute(() -> {
                if (isOutOfReach(context.player(), payload.pos())) return;
                var be = context.player().method_37908().method_8321(payload.pos());
                if (be instanceof PlayerDollBlockEntity pdBe) {
                    pdBe.setPose(payload.pose());
                }
            });
        });

        // --- Doll item frame payload: toggles this mod's item from front to back and back again ---
        PayloadTypeRegistry.playC2S().register(FRAME_TOGGLE_PAYLOAD_ID, FrameTogglePayload.CODEC);
        // Reach is checked against the frame entity with the same 64.0 limit as isOutOfReach,
        // since the payload holds no block position. An id that resolves to no entity, or to an
        // entity that is not a class_1533, ends the handler.
        ServerPlayNetworking.registerGlobalReceiver(FRAME_TOGGLE_PAYLOAD_ID, (payload, context) -> {
            context.server().execute(() -> {
                class_1297 entity = context.player().method_37908().method_8469(payload.entityId());
                if (!(entity instanceof class_1533 frame) || context.player().method_5858(frame) > 64.0) return;

                class_1799 visible = frame.method_6940();
                // Only regular and chibi doll stacks are toggled; empty frames, other items and
                // display doll stacks are left untouched.
                if (visible.method_7960() || !(visible.method_31574(DOLL_ITEM) || visible.method_31574(CHIBI_DOLL_ITEM))) return;

                // The rotation is read before the stack is replaced and written back afterwards,
                // so the frame keeps the value it had before the swap. The toggle edits the stack
                // returned by method_7972, not the frame's own stack, and that result is then set
                // into the frame.
                int currentRotation = frame.method_6934();
                class_1799 updated = visible.method_7972();
                PlayerDollItemData.toggleBackViewInFrame(updated);
                frame.method_6933(updated, true);
                frame.method_6939(currentRotation);
            });
        });

        // --- Glow config payload (C2S: client → server) ---
        PayloadTypeRegistry.playC2S().register(GLOW_CONFIG_PAYLOAD_ID, GlowConfigPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(GLOW_CONFIG_PAYLOAD_ID, (payload, context) -> {
            context.server().execute(() -> {
                // Players who fail the method_5687(2) check are ignored silently. All three flags
                // are set on every accepted payload, so a sender must include the current values
                // of any types it does not mean to change.
                if (!context.player().method_5687(2)) return;
                PlayerDollConfig.setGlowing(PlayerDollConfig.DollType.PLAYER, payload.player());
                PlayerDollConfig.setGlowing(PlayerDollConfig.DollType.CHIBI, payload.chibi());
                PlayerDollConfig.setGlowing(PlayerDollConfig.DollType.DISPLAY, payload.display());
            });
        });

        // --- Visibility + cape payload (C2S: client → server) ---
        PayloadTypeRegistry.playC2S().register(VISIBLE_CONFIG_PAYLOAD_ID, VisibleConfigPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(VISIBLE_CONFIG_PAYLOAD_ID, (payload, context) -> {
            context.server().execute(() -> {
                if (isOutOfReach(context.player(), payload.pos())) return;
                var be = context.player().method_37908().method_8321(payload.pos());
                if (be instanceof PlayerDollBlockEntity pdBe) {
                    pdBe.applyVisibleOverride(payload.overrideVisible(), payload.glowing(), payload.capeVisible());
                }
            });
        });

        // --- Embedded skin payload (C2S: client → server) ---
        PayloadTypeRegistry.playC2S().register(SKIN_DATA_PAYLOAD_ID, SkinDataPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(SKIN_DATA_PAYLOAD_ID, (payload, context) -> {
            context.server().execute(() -> {
                class_3222 player = context.player();
                class_2338 pos = payload.pos();
                if (isOutOfReach(player, pos)) return;
                var be = player.method_37908().method_8321(pos);
                if (be instanceof PlayerDollBlockEntity pdBe) {
                    // The byte array from the payload is passed to setEmbeddedSkin as received,
                    // with no size check at this point.
                    pdBe.setEmbeddedSkin(payload.data(), payload.slim());
                }
            });
        });

        // --- Display doll side-view Y-offset payload (C2S: client → server) ---
        PayloadTypeRegistry.playC2S().register(DISPLAY_SIDE_OFFSET_PAYLOAD_ID, DisplaySideOffsetPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(DISPLAY_SIDE_OFFSET_PAYLOAD_ID, (payload, context) -> {
            context.server().execute(() -> {
                // NaN offsets are dropped here along with out-of-reach requests. Only a
                // DisplayDollBlockEntity at the position takes the value; other doll block
                // entities ignore this payload.
                if (isOutOfReach(context.player(), payload.pos()) || Float.isNaN(payload.sideYOffset())) return;
                var be = context.player().method_37908().method_8321(payload.pos());
                if (be instanceof DisplayDollBlockEntity ddBe) {
                    ddBe.setSideYOffset(payload.sideYOffset());
                }
            });
        });

        // Repair doll stacks that lack a block entity id when a player joins, then resync the open screen.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> {
                    // The work is scheduled through server.execute, so the repair runs on the
                    // server thread after the join callback returns. The open screen is resynced
                    // only when at least one stack changed.
                    if (sanitizePlayerDollStacks(handler.field_14140)) {
                        handler.field_14140.field_7512.method_7623();
                    }
                }));

    }

    /// Whether the block at pos is over 8 blocks from the player: a payload for it from there is ignored.
    private static boolean isOutOfReach(class_3222 player, class_2338 pos) {
        // The +0.5 on each coordinate measures to the centre of the block, and 64.0 is 8 squared.
        // A player 9 blocks away along one axis gives 81, so the payload is dropped; at exactly 8
        // blocks the value is 64 and the payload is still accepted.
        return player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) > 64.0;
    }

    /// Adds the missing block entity id to the BLOCK_ENTITY_DATA of a doll stack.
    /// Returns true if the stack was changed.
    public static boolean ensureDollBlockEntityDataId(class_1799 stack) {
        // Empty stacks, non-doll stacks and doll stacks without block entity data all return false
        // unchanged. A stack gains an id only when it already carries such data.
        if (stack.method_7960()) return false;

        boolean isRegularDoll = stack.method_31574(DOLL_ITEM);
        boolean isChibiDoll = stack.method_31574(CHIBI_DOLL_ITEM);
        boolean isDisplayDoll = stack.method_31574(DISPLAY_DOLL_ITEM);
        if (!isRegularDoll && !isChibiDoll && !isDisplayDoll) return false;

        class_9279 blockData = stack.method_57824(class_9334.field_49611);
        if (blockData == null) return false;

        // The edited compound is written back through method_57379 after the id is added; that
        // final call is the step that updates the stack.
        class_2487 nbt = blockData.method_57461();
        // 8 is the string tag type
        if (nbt.method_10573("id", 8)) return false;

        // Chibi is tested first, then display, and anything else counts as regular. For example, a
        // chibi stack missing its id gets "playerdollmod:chibi_doll_be" and a display stack gets
        // "playerdollmod:display_doll_be".
        String beId = isChibiDoll ? CHIBI_DOLL_BLOCK_ENTITY_ID
                        : isDisplayDoll ? DISPLAY_DOLL_BLOCK_ENTITY_ID
                        : DOLL_BLOCK_ENTITY_ID;
        nbt.method_10582("id", beId);
        stack.method_57379(class_9334.field_49611, class_9279.method_57456(nbt));
        return true;
    }

    /**
     * Visits every slot of the player's inventory and ender chest, plus the stack from
     * field_7512.method_34255. The non-short-circuit |= keeps repairing later stacks even after an
     * earlier one returned true.
     */
    private static boolean sanitizePlayerDollStacks(class_3222 player) {
        boolean changed = false;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            changed |= ensureDollBlockEntityDataId(player.method_31548().method_5438(i));
        }

        class_1730 enderChestInventory = player.method_7274();
        for (int i = 0; i < enderChestInventory.method_5439(); i++) {
            changed |= ensureDollBlockEntityDataId(enderChestInventory.method_5438(i));
        }

        changed |= ensureDollBlockEntityDataId(player.field_7512.method_34255());
        // Both inventories get method_5431 whenever anything changed, even if the change was in
        // only one of them or only in the field_7512 stack.
        if (changed) {
            player.method_31548().method_5431();
            enderChestInventory.method_5431();
        }
        // The join handler uses this result to decide whether to resync the open screen.
        return changed;
    }
}
