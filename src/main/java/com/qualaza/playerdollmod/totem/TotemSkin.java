/*
 * Describes one totem skin as an immutable record whose kind decides which optional fields are
 * filled: presets carry a texture, custom skins a source path, player skins a player name, and the
 * vanilla skin none of them. The static factories build each kind and use Actions.NONE when no
 * actions are given. The copy methods replace only the name or the actions. The kind checks decide
 * how the two text methods treat the name.
 */
package com.qualaza.playerdollmod.totem;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public record TotemSkin(
    String id,
    String name,
    Kind kind,
    @Nullable class_2960 texture,
    boolean slim,
    @Nullable String sourcePath,
    @Nullable String playerName,
    Actions actions
) {
    /**
     * The blink flag is separate from the enabled id list. List.of rejects null ids, so the
     * only(...) call throws if any id passed to it is null.
     */
    public record Actions(@Nullable List<String> enabled, boolean blink) {
        public static final Actions NONE = new Actions(List.of(), false);
        public static final Actions BLINK_ONLY = new Actions(List.of(), true);
        public static Actions only(String... actionIds) {
            return new Actions(List.of(actionIds), false);
        }
    }

    public enum Kind {
        VANILLA,
        PRESET,
        CUSTOM,
        PLAYER
    }

    /**
     * The name here is a key rather than display text, because VANILLA counts as built-in.
     */
    public static TotemSkin vanilla() {
        return new TotemSkin("playerdollmod:vanilla", "playerdollmod.totem.skin.vanilla", Kind.VANILLA, null, false, null, null, Actions.NONE);
    }

    public static TotemSkin preset(String id, String nameKey, class_2960 texture, boolean slim) {
        return preset(id, nameKey, texture, slim, Actions.NONE);
    }

    public static TotemSkin preset(String id, String nameKey, class_2960 texture, boolean slim, Actions actions) {
        return new TotemSkin(id, nameKey, Kind.PRESET, texture, slim, null, null, actions);
    }

    public static TotemSkin custom(String id, String name, boolean slim, String sourcePath) {
        return custom(id, name, slim, sourcePath, Actions.NONE);
    }

    public static TotemSkin custom(String id, String name, boolean slim, String sourcePath, Actions actions) {
        return new TotemSkin(id, name, Kind.CUSTOM, null, slim, sourcePath, null, actions);
    }

    public static TotemSkin player(String id, String name, boolean slim, String playerName) {
        return player(id, name, slim, playerName, Actions.NONE);
    }

    public static TotemSkin player(String id, String name, boolean slim, String playerName, Actions actions) {
        return new TotemSkin(id, name, Kind.PLAYER, null, slim, null, playerName, actions);
    }

    public boolean isVanilla() {
        return this.kind == Kind.VANILLA;
    }

    /**
     * Together with isUserCreated this splits the four kinds exactly in two, so every non-null
     * kind passes one check and fails the other.
     */
    public boolean isBuiltinMaterial() {
        return this.kind == Kind.VANILLA || this.kind == Kind.PRESET;
    }

    /** Custom and player-derived skins are user-created. */
    public boolean isUserCreated() {
        return this.kind == Kind.CUSTOM || this.kind == Kind.PLAYER;
    }

    public TotemSkin withName(String newName) {
        return new TotemSkin(this.id, newName, this.kind, this.texture, this.slim, this.sourcePath, this.playerName, this.actions);
    }

    public TotemSkin withActions(Actions newActions) {
        return new TotemSkin(this.id, this.name, this.kind, this.texture, this.slim, this.sourcePath, this.playerName, newActions);
    }

    /**
     * For built-in kinds the name is passed to method_43471, and for user kinds it goes to
     * method_43470 unchanged. For example, a custom skin named "My Doll" passes those words as
     * they stand.
     */
    public class_2561 displayName() {
        return this.isBuiltinMaterial() ? class_2561.method_43471(this.name) : class_2561.method_43470(this.name);
    }

    /**
     * Uses the same built-in test as displayName to pick one of two fixed keys.
     */
    public class_2561 materialName() {
        return class_2561.method_43471(this.isBuiltinMaterial() ? "playerdollmod.totem.material.builtin" : "playerdollmod.totem.material.external");
    }
}
