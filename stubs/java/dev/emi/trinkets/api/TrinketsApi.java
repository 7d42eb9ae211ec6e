// Stand-in for Trinkets' TrinketsApi (dev.emi.trinkets.api.TrinketsApi): the trinket of each item, the trinket slots of
// each entity as the data files on the class path give them, and the slot tags that hold the items a slot takes.
package dev.emi.trinkets.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_7923;

public final class TrinketsApi {
    private static final Trinket DEFAULT_TRINKET = new Trinket() {};
    private static final Map<class_1792, Trinket> TRINKETS = new HashMap<>();
    private static final Map<class_1309, List<TrinketInventory>> COMPONENTS = new HashMap<>();

    private TrinketsApi() {}

    public static void registerTrinket(class_1792 item, Trinket trinket) {
        TRINKETS.put(item, trinket);
    }

    public static Trinket getTrinket(class_1792 item) {
        return TRINKETS.getOrDefault(item, DEFAULT_TRINKET);
    }

    /**
     * The entity's trinket slots (its trinket component): the "GROUP/SLOT" slots that the files data/trinkets/entities/*.json
     * give to its entities ("player": the players), each one declared by data/trinkets/slots/GROUP/SLOT.json.
     */
    public static List<TrinketInventory> getTrinketComponent(class_1309 entity) {
        return COMPONENTS.computeIfAbsent(entity, e -> {
            List<TrinketInventory> slots = new ArrayList<>();
            for (Path folder : data("entities")) {
                try (Stream<Path> files = Files.list(folder)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                        JsonObject json = json(file);
                        if (!(e instanceof class_1657) || !json.getAsJsonArray("entities").contains(new JsonPrimitive("player"))) continue;
                        for (JsonElement slot : json.getAsJsonArray("slots")) {
                            String[] id = slot.getAsString().split("/");
                            if (!data("slots/" + slot.getAsString() + ".json").isEmpty()) {
                                slots.add(new TrinketInventory(new SlotType(id[0], id[1]), e));
                            }
                        }
                    }
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
            return slots;
        });
    }

    /** Trinkets' default slot check: the item tag trinkets:GROUP/SLOT (data/trinkets/tags/item/GROUP/SLOT.json) holds the item. */
    static boolean slotTagHolds(SlotType slotType, class_1799 stack) {
        JsonPrimitive item = new JsonPrimitive(class_7923.field_41178.method_10221(stack.method_7909()).toString());
        return data("tags/item/" + slotType.getGroup() + "/" + slotType.getName() + ".json").stream()
                .anyMatch(tag -> json(tag).getAsJsonArray("values").contains(item));
    }

    /** data/trinkets/PATH in each class path folder that has it. */
    private static List<Path> data(String path) {
        List<Path> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("data/trinkets/" + path))) found.add(Path.of(url.toURI()));
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static JsonObject json(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
