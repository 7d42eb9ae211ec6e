// Stand-in for Fabric Loader's mod discovery: reads fabric.mod.json and runs its entry points.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class StandInLoader {
    private StandInLoader() {}

    static JsonObject modJson() {
        try (InputStream in = ClassLoader.getSystemResourceAsStream("fabric.mod.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
    }

    static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        // Each mixins entry is read as a plain string; Fabric Loader also accepts an object naming
        // the config and its environment, which getAsString rejects.
        for (JsonElement config : modJson().getAsJsonArray("mixins")) configs.add(config.getAsString());
        return configs;
    }

    /** Creates every entry point of the given kind ("main" or "client"), in order. */
    public static List<Object> entrypoints(String kind) {
        List<Object> created = new ArrayList<>();
        JsonArray names = modJson().getAsJsonObject("entrypoints").getAsJsonArray(kind);
        for (JsonElement name : names == null ? new JsonArray() : names) {
            try {
                // Only class names with a no-argument constructor work here; Fabric Loader also
                // takes adapter objects and Class::member references.
                created.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entry point " + name, e);
            }
        }
        return created;
    }

    public static void runMain() {
        for (Object entrypoint : entrypoints("main")) ((ModInitializer) entrypoint).onInitialize();
    }

    public static void runClient() {
        for (Object entrypoint : entrypoints("client")) ((ClientModInitializer) entrypoint).onInitializeClient();
    }
}
