// Stand-in for Minecraft's State (net.minecraft.state.State): property values, with one shared instance per combination.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class class_2688<O, S> {
    protected final O field_24739;
    final Map<class_2769<?>, Comparable<?>> entries;
    final Map<Map<class_2769<?>, Comparable<?>>, S> table;

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> entries, Map<Map<class_2769<?>, Comparable<?>>, S> table) {
        this.field_24739 = owner;
        this.entries = entries;
        this.table = table;
    }

    protected abstract S create(Map<class_2769<?>, Comparable<?>> entries);

    public boolean method_28498(class_2769<?> property) { return entries.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = entries.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + field_24739);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) {
        if (!entries.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + field_24739);
        if (!property.method_11898().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + field_24739);
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(entries);
        changed.put(property, value);
        // States are made here only when first asked for and then kept in the shared table,
        // whereas the game builds every combination of values up front.
        return table.computeIfAbsent(changed, this::create);
    }

    @Override public String toString() { return field_24739 + "" + entries; }
}
