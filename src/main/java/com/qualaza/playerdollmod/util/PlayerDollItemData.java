/*
 * Reads and writes per-stack doll settings kept as named keys in two components of a stack,
 * customData (class_9334.field_49628) and blockEntityData (class_9334.field_49611), and turns
 * stored player identifiers into labels for display. Apart from isBackViewInFrame, the readers
 * check blockEntityData first, then customData, then a fixed default. The two writers touch only
 * customData. The string helpers recognise prefixes such as "ls:" and "nm:", skin URLs and bare
 * 16-character hex hashes, and expand '&' formatting codes.
 */
package com.qualaza.playerdollmod.util;

import java.net.URI;
import java.net.URL;
import java.util.Locale;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class PlayerDollItemData {
    private static final String SHOW_BACK_IN_FRAME_KEY = "ShowBackInFrame";
    private static final String PLAYER_NAME_KEY = "PlayerName";
    private static final String GLOWING_KEY = "Glowing";
    private static final String CAPE_VISIBLE_KEY = "CapeVisible";
    private static final String OVERRIDE_VISIBLE_KEY = "OverrideVisible";
    /**
     * A stored T_alex, in any letter case, is shown as Alex by toDisplayPlayerName.
     */
    private static final String INTERNAL_FALLBACK_PLAYER_ID = "T_alex";
    private static final String DISPLAY_FALLBACK_PLAYER_ID = "Alex";

    private PlayerDollItemData() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isBackViewInFrame(class_1799 stack) {
        // Only customData is consulted here; a missing component or a missing key both mean front
        // view.
        class_9279 customData = stack.method_57824(class_9334.field_49628);
        if (customData == null) {
            return false;
        }

        class_2487 nbt = customData.method_57461();
        // The key must be present and true, and method_10577 is only reached when the key exists.
        return nbt.method_10545(SHOW_BACK_IN_FRAME_KEY)
                && nbt.method_10577(SHOW_BACK_IN_FRAME_KEY);
    }

    public static void toggleBackViewInFrame(class_1799 stack) {
        // Reads, then writes the opposite value, so two calls restore the starting state.
        setBackViewInFrame(stack, !isBackViewInFrame(stack));
    }

    @SuppressWarnings("deprecation")
    private static void setBackViewInFrame(class_1799 stack, boolean backView) {
        // Starts from customData's compound, or from class_9279.field_49302 when the stack has
        // none, so the edit always has a compound to work on.
        class_2487 nbt = stack.method_57825(
                class_9334.field_49628,
                class_9279.field_49302
        ).method_57461();

        // Only true is stored; false is expressed by the key's absence, which is the default that
        // isBackViewInFrame reads.
        if (backView) {
            nbt.method_10556(SHOW_BACK_IN_FRAME_KEY, true);
            stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
            return;
        }

        nbt.method_10551(SHOW_BACK_IN_FRAME_KEY);
        // Once the key is removed, a compound for which method_33133 holds leads to method_57381
        // on the component instead of an empty compound being stored.
        if (nbt.method_33133()) {
            stack.method_57381(class_9334.field_49628);
        } else {
            stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        }
    }

    @SuppressWarnings("deprecation")
    public static void setPlayerName(class_1799 stack, String playerName) {
        class_2487 nbt = stack.method_57825(
                class_9334.field_49628,
                class_9279.field_49302
        ).method_57461();

        // Null and whitespace-only names both clear the key, so "  " removes any stored name;
        // other names are stored trimmed, e.g. " Steve " becomes "Steve".
        String trimmedName = playerName == null ? "" : playerName.trim();
        if (trimmedName.isEmpty()) {
            nbt.method_10551(PLAYER_NAME_KEY);
        } else {
            nbt.method_10582(PLAYER_NAME_KEY, trimmedName);
        }

        // Same write-back rule as setBackViewInFrame: if method_33133 holds, method_57381 is
        // called; otherwise the compound is wrapped with class_9279.method_57456 and set.
        if (nbt.method_33133()) {
            stack.method_57381(class_9334.field_49628);
        } else {
            stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isGlowing(class_1799 stack) {
        // blockEntityData wins whenever it has the key; e.g. Glowing false there and true in
        // customData yields false.
        class_9279 blockEntityData = stack.method_57824(class_9334.field_49611);
        if (blockEntityData != null) {
            class_2487 nbt = blockEntityData.method_57461();
            if (nbt.method_10545(GLOWING_KEY)) {
                return nbt.method_10577(GLOWING_KEY);
            }
        }

        class_9279 customData = stack.method_57824(class_9334.field_49628);
        if (customData == null) {
            return true; // 默认有辉光
        }

        class_2487 nbt = customData.method_57461();
        if (!nbt.method_10545(GLOWING_KEY)) {
            return true; // 默认有辉光
        }

        return nbt.method_10577(GLOWING_KEY);
    }

    @SuppressWarnings("deprecation")
    public static boolean isCapeVisible(class_1799 stack) {
        // Same lookup order and default-true rule as isGlowing, applied to the CapeVisible key.
        class_9279 blockEntityData = stack.method_57824(class_9334.field_49611);
        if (blockEntityData != null) {
            class_2487 nbt = blockEntityData.method_57461();
            if (nbt.method_10545(CAPE_VISIBLE_KEY)) {
                return nbt.method_10577(CAPE_VISIBLE_KEY);
            }
        }

        class_9279 customData = stack.method_57824(class_9334.field_49628);
        if (customData == null) {
            return true; // 默认披风可见
        }

        class_2487 nbt = customData.method_57461();
        if (!nbt.method_10545(CAPE_VISIBLE_KEY)) {
            return true; // 默认披风可见
        }

        return nbt.method_10577(CAPE_VISIBLE_KEY);
    }

    @SuppressWarnings("deprecation")
    public static boolean hasVisibleOverride(class_1799 stack) {
        // Same lookup order, but the default is false: with the key in neither component there is
        // no override.
        class_9279 blockEntityData = stack.method_57824(class_9334.field_49611);
        if (blockEntityData != null) {
            class_2487 nbt = blockEntityData.method_57461();
            if (nbt.method_10545(OVERRIDE_VISIBLE_KEY)) {
                return nbt.method_10577(OVERRIDE_VISIBLE_KEY);
            }
        }

        class_9279 customData = stack.method_57824(class_9334.field_49628);
        if (customData == null) {
            return false;
        }

        class_2487 nbt = customData.method_57461();
        return nbt.method_10545(OVERRIDE_VISIBLE_KEY)
                && nbt.method_10577(OVERRIDE_VISIBLE_KEY);
    }

    @SuppressWarnings("deprecation")
    public static String getPlayerName(class_1799 stack) {
        // A blank name in blockEntityData does not end the search; e.g. "  " there with "Steve" in
        // customData returns "Steve".
        class_9279 blockEntityData = stack.method_57824(class_9334.field_49611);
        if (blockEntityData != null) {
            class_2487 nbt = blockEntityData.method_57461();
            if (nbt.method_10545(PLAYER_NAME_KEY)) {
                String playerName = nbt.method_10558(PLAYER_NAME_KEY).trim();
                if (!playerName.isEmpty()) {
                    return playerName;
                }
            }
        }

        class_9279 customData = stack.method_57824(class_9334.field_49628);
        if (customData == null) {
            // Never returns null; missing data gives the empty string, which toDisplayPlayerName
            // returns unchanged.
            return "";
        }

        class_2487 nbt = customData.method_57461();
        if (!nbt.method_10545(PLAYER_NAME_KEY)) {
            return "";
        }

        return nbt.method_10558(PLAYER_NAME_KEY).trim();
    }

    public static String toDisplayPlayerName(String playerName) {
        // The first match decides, in this order: the T_alex id, explicit prefixes, littleskin.cn
        // texture URLs, NameMC URLs, bare 16-hex hashes, other skin URLs, and finally the trimmed
        // text itself.
        String trimmed = playerName == null ? "" : playerName.trim();
        if (trimmed.equalsIgnoreCase(INTERNAL_FALLBACK_PLAYER_ID)) {
            return DISPLAY_FALLBACK_PLAYER_ID;
        }
        String lower = trimmed.toLowerCase(java.util.Locale.ROOT);
        // Prefixes match in any letter case, and the rest is kept as typed without a digit check,
        // e.g. "LS:42" gives "LittleSkin#42" and "ls:abc" gives "LittleSkin#abc".
        if (lower.startsWith("ls:")) {
            return "LittleSkin#" + trimmed.substring(3);
        }
        if (lower.startsWith("tid:")) {
            return "LittleSkin#" + trimmed.substring(4);
        }
        if (lower.startsWith("littleskin:")) {
            return "LittleSkin#" + trimmed.substring("littleskin:".length());
        }
        if (lower.startsWith("nm:")) {
            return "NameMC#" + trimmed.substring(3);
        }
        if (lower.startsWith("namemc:")) {
            return "NameMC#" + trimmed.substring("namemc:".length());
        }
        // Only unprefixed text reaches this call, so it matches URLs on the two accepted hosts
        // whose path is /texture/ followed by digits, e.g. path /texture/123 gives
        // "LittleSkin#123".
        String littleSkinTid = extractLittleSkinTid(trimmed);
        if (littleSkinTid != null) {
            return "LittleSkin#" + littleSkinTid;
        }
        String namemcHash = extractNameMcHash(trimmed);
        // A bare hash needs exactly 16 hex digits; any other length falls through to the skin-URL
        // test and then to the plain name.
        if (namemcHash == null) {
            namemcHash = extractBareNameMcHash(trimmed);
        }
        if (namemcHash != null) {
            return "NameMC#" + namemcHash;
        }
        // Any http or https URL not matched above that ends in .png or has a texture path is
        // labelled "Skin URL".
        if (looksLikeCustomSkinUrl(trimmed)) {
            return "Skin URL";
        }
        return trimmed;
    }

    public static String extractLittleSkinTid(String value) {
        // Unlike toDisplayPlayerName, prefixed forms here return null unless the rest is all
        // digits, e.g. "tid: 77" gives "77" because digitsOrNull trims, but "tid:7a" gives null.
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        String lower = trimmed.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("ls:")) {
            return digitsOrNull(trimmed.substring(3));
        }
        if (lower.startsWith("tid:")) {
            return digitsOrNull(trimmed.substring(4));
        }
        if (lower.startsWith("littleskin:")) {
            return digitsOrNull(trimmed.substring("littleskin:".length()));
        }
        try {
            URL url = toUrl(trimmed);
            String host = url.getHost() == null ? "" : url.getHost().toLowerCase(java.util.Locale.ROOT);
            String path = url.getPath() == null ? "" : url.getPath();
            // The host is lowercased before the comparison but the path is not, so /Texture/ does
            // not match; the rest must be digits only, so /texture/12/ yields null.
            if (("littleskin.cn".equals(host) || "www.littleskin.cn".equals(host))
                    && path.startsWith("/texture/")) {
                return digitsOrNull(path.substring("/texture/".length()));
            }
        } catch (Exception ignored) {
            // not a URL
        }
        return null;
    }

    public static String extractNameMcHash(String value) {
        // The value is not trimmed; null, malformed or relative input makes toUrl throw, and the
        // catch turns that into null.
        try {
            URL url = toUrl(value);
            String host = url.getHost() == null ? "" : url.getHost().toLowerCase(java.util.Locale.ROOT);
            String path = url.getPath() == null ? "" : url.getPath();
            // e.g. path /i/abc123.png gives "abc123"; the path /i/.png gives the empty string
            // rather than null.
            if ("s.namemc.com".equals(host) && path.startsWith("/i/") && path.endsWith(".png")) {
                return path.substring("/i/".length(), path.length() - ".png".length());
            }
            if (("namemc.com".equals(host) || "www.namemc.com".equals(host))
                    && path.startsWith("/skin/")) {
                // Everything after /skin/ is returned as is, so /skin/abc/def gives "abc/def".
                return path.substring("/skin/".length());
            }
        } catch (Exception ignored) {
            // not a URL
        }
        return null;
    }

    public static String extractBareNameMcHash(String value) {
        // Accepts exactly 16 ASCII hex digits in either case and returns them lowercased, e.g.
        // "ABCDEF0123456789" becomes "abcdef0123456789".
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.length() != 16) {
            return null;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            boolean hex = (ch >= '0' && ch <= '9')
                    || (ch >= 'a' && ch <= 'f')
                    || (ch >= 'A' && ch <= 'F');
            if (!hex) {
                return null;
            }
        }
        return trimmed.toLowerCase(java.util.Locale.ROOT);
    }

    private static boolean looksLikeCustomSkinUrl(String value) {
        try {
            URL url = toUrl(value);
            // Schemes other than http and https are rejected before the host and path are
            // examined.
            String protocol = url.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                return false;
            }
            String host = url.getHost() == null ? "" : url.getHost().toLowerCase(java.util.Locale.ROOT);
            // The path is lowercased here, so ".PNG" also counts; the littleskin.cn check here
            // looks for /textures/, a different path from the /texture/ that extractLittleSkinTid
            // accepts.
            String path = url.getPath() == null ? "" : url.getPath().toLowerCase(java.util.Locale.ROOT);
            return path.endsWith(".png")
                    || ("textures.minecraft.net".equals(host) && path.startsWith("/texture/"))
                    || (("littleskin.cn".equals(host) || "www.littleskin.cn".equals(host))
                    && path.startsWith("/textures/"));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static URL toUrl(String value) throws Exception {
        // URI.create rejects malformed text and toURL rejects relative URIs or unknown schemes;
        // each caller catches these and treats the value as not a URL.
        return URI.create(value).toURL();
    }

    private static String digitsOrNull(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            // Character.isDigit also accepts non-ASCII decimal digits, so those pass this check as
            // well.
            if (!Character.isDigit(trimmed.charAt(i))) {
                return null;
            }
        }
        return trimmed;
    }

    public static String getDisplayPlayerName(class_1799 stack) {
        // Combines the stored-name lookup with the label rules, so a stack with no name yields the
        // empty string.
        return toDisplayPlayerName(getPlayerName(stack));
    }

    /**
     * 把 {@code &} + 格式码 还原成 {@code §}+格式码，
     * 可以用 {@code &a} / {@code &l} 之类缩写来拼带颜色 / 加粗的名字。
     */
    public static String translateNameTagColorCodes(String text) {
        // Null and empty input are returned unchanged.
        if (text == null || text.isEmpty()) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A trailing '&' is kept as is, and a pair is replaced only when the next character is
            // a code, e.g. "&aHi&z" becomes "§aHi&z".
            if (c == '&' && i + 1 < text.length()) {
                char code = text.charAt(i + 1);
                if (isFormattingCode(code)) {
                    out.append('\u00A7').append(code);
                    // Skips the code character so it is not appended a second time; "&&a"
                    // therefore becomes "&§a".
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static boolean isFormattingCode(char code) {
        // Accepts 0-9, a-f, k-o and r in either letter case; letters such as g or z are not codes,
        // so an '&' before them stays plain text.
        return (code >= '0' && code <= '9')
                || (code >= 'a' && code <= 'f')
                || (code >= 'k' && code <= 'o')
                || (code == 'r')
                || (code >= 'A' && code <= 'F')
                || (code >= 'K' && code <= 'O')
                || (code == 'R');
    }
}
