// Stand-in for Trinkets' TrinketsApi (dev.emi.trinkets.api.TrinketsApi): the trinket of each item and the trinket
// slots of each entity.
package dev.emi.trinkets.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1792;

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

    /** The entity's trinket slots (its trinket component): every TrinketInventory made for it. */
    public static List<TrinketInventory> getTrinketComponent(class_1309 entity) {
        return COMPONENTS.computeIfAbsent(entity, e -> new ArrayList<>());
    }
}
