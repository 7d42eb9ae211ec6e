// Stand-in for Minecraft's StateManager (net.minecraft.state.StateManager).
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_2689<O, S extends class_2688<O, S>> {
    private final S defaultState;

    class_2689(List<class_2769<?>> properties, java.util.function.BiFunction<Map<class_2769<?>, Comparable<?>>, Map<Map<class_2769<?>, Comparable<?>>, S>, S> factory) {
        Map<class_2769<?>, Comparable<?>> entries = new LinkedHashMap<>();
        for (class_2769<?> property : properties) entries.put(property, property.method_11898().get(0));
        Map<Map<class_2769<?>, Comparable<?>>, S> table = new HashMap<>();
        this.defaultState = factory.apply(entries, table);
        table.put(entries, defaultState);
    }

    public S method_11664() { return defaultState; }

    public static class class_2690<O, S extends class_2688<O, S>> {
        final List<class_2769<?>> properties = new ArrayList<>();

        public class_2690<O, S> method_11667(class_2769<?>... properties) {
            // Properties are added here with no check, whereas the game's builder rejects a
            // property whose name is already added or that has fewer than two values.
            this.properties.addAll(List.of(properties));
            return this;
        }
    }
}
