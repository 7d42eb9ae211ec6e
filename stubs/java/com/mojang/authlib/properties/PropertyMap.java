// Stand-in for authlib's PropertyMap (com.mojang.authlib.properties.PropertyMap): properties by name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> properties = new LinkedHashMap<>();

    public boolean put(String key, Property value) {
        return properties.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /**
     * An unknown key gives an immutable empty list, unlike authlib's live multimap view.
     */
    public Collection<Property> get(String key) {
        return properties.getOrDefault(key, List.of());
    }
}
