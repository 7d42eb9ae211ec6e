// Stand-in for Minecraft's MutableText (net.minecraft.text.MutableText): literal or translated text
// (from the lang files on the class path), a colour, and appended siblings.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class class_5250 implements class_2561 {
    private static Map<String, String> language;

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        // The whole style is replaced by the colour alone, unlike the game, which merges the
        // formatting into the current style and keeps bold, italic and the rest.
        return method_10862(new class_2583(new class_5251(formatting.method_532())));
    }

    @Override public class_2583 method_10866() { return style; }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    /** The translation key, or null for literal text. */
    public String getKey() { return key; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder();
        if (literal != null) {
            sb.append(literal);
        } else {
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                shown[i] = args[i] instanceof class_2561 text ? text.getString() : String.valueOf(args[i]);
            }
            String pattern = translations().getOrDefault(key, key);
            try {
                // Arguments are filled in by String.format, and a pattern it rejects is shown raw;
                // the game parses only its own %s and %1$s placeholders.
                sb.append(String.format(pattern, shown));
            } catch (RuntimeException e) {
                sb.append(pattern);
            }
        }
        for (class_2561 sibling : siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    @Override public String toString() { return getString(); }

    /** The translations of every assets/NAMESPACE/lang/en_us.json on the class path. */
    public static synchronized Map<String, String> translations() {
        // Loaded once and never reloaded, from the class path only; the game reloads its language
        // with the resources and uses the selected language.
        if (language == null) {
            Map<String, String> map = new HashMap<>();
            try {
                for (URL assets : Collections.list(ClassLoader.getSystemResources("assets"))) {
                    try (Stream<Path> namespaces = Files.list(Path.of(assets.toURI()))) {
                        for (Path lang : namespaces.map(namespace -> namespace.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                            JsonObject json = JsonParser.parseString(Files.readString(lang)).getAsJsonObject();
                            json.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            language = Collections.unmodifiableMap(map);
        }
        return language;
    }
}
