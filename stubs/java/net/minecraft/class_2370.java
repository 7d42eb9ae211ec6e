// Stand-in for Minecraft's SimpleRegistry (net.minecraft.registry.SimpleRegistry): entries by id, in order.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2370<T> implements class_7922<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    @Override
    public void add(class_2960 id, T value) {
        // Checks ids only; the game also throws on a value registered twice.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        byId.put(id, value);
        ids.put(value, id);
    }

    @Override public class_2960 method_10221(T value) { return ids.get(value); }

    @Override public T method_10223(class_2960 id) { return byId.get(id); }

    @Override public Iterator<T> iterator() { return byId.values().iterator(); }
}
