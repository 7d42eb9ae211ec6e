// Stand-in for Minecraft's NbtCompound (net.minecraft.nbt.NbtCompound): typed values by key.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_2487 implements class_2520 {
    final Map<String, Object> values = new LinkedHashMap<>();

    /** The NBT type id of a stored value: 1 byte/boolean, 3 int, 5 float, 7 byte array, 8 string, 9 list, 10 compound, 11 int array. */
    static int typeOf(Object value) {
        if (value instanceof Byte) return 1;
        if (value instanceof Integer) return 3;
        if (value instanceof Float) return 5;
        if (value instanceof byte[]) return 7;
        if (value instanceof String) return 8;
        if (value instanceof class_2499) return 9;
        if (value instanceof class_2487) return 10;
        if (value instanceof int[]) return 11;
        return 0;
    }

    public boolean method_10545(String key) { return values.containsKey(key); }

    public boolean method_10573(String key, int type) {
        Object value = values.get(key);
        int actual = typeOf(value);
        return actual == type || (type == 99 && actual >= 1 && actual <= 6);
    }

    public void method_10551(String key) { values.remove(key); }

    public boolean method_33133() { return values.isEmpty(); }

    public java.util.Set<String> method_10541() { return values.keySet(); }

    public void method_10582(String key, String value) { values.put(key, value); }

    public void method_10556(String key, boolean value) { values.put(key, (byte) (value ? 1 : 0)); }

    public void method_10567(String key, byte value) { values.put(key, value); }

    public void method_10569(String key, int value) { values.put(key, value); }

    public void method_10548(String key, float value) { values.put(key, value); }

    public void method_10570(String key, byte[] value) { values.put(key, value); }

    public void method_25927(String key, UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        values.put(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public class_2520 method_10566(String key, class_2520 element) {
        // Returns the element just stored here; the game returns the element that was under the
        // key before, or null.
        values.put(key, element);
        return element;
    }

    public String method_10558(String key) { return values.get(key) instanceof String s ? s : ""; }

    public boolean method_10577(String key) { return method_10571(key) != 0; }

    public byte method_10571(String key) { return values.get(key) instanceof Number n ? n.byteValue() : 0; }

    public int method_10550(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }

    /**
     * The two loot and break hooks differ from the game: here onBreak only returns the state,
     * while the game also spawns break particles and emits a block-destroy game event.
     */
    public float method_10583(String key) { return values.get(key) instanceof Number n ? n.floatValue() : 0.0F; }

    public byte[] method_10547(String key) { return values.get(key) instanceof byte[] b ? b : new byte[0]; }

    public UUID method_25926(String key) {
        if (!(values.get(key) instanceof int[] a) || a.length != 4) throw new IllegalArgumentException("Not a UUID: " + key);
        return new UUID(((long) a[0] << 32) | (a[1] & 0xFFFFFFFFL), ((long) a[2] << 32) | (a[3] & 0xFFFFFFFFL));
    }

    public class_2487 method_10562(String key) { return values.get(key) instanceof class_2487 c ? c : new class_2487(); }

    /**
     * type is ignored here: any stored list is returned, while the game gives an empty list when
     * the list's element type differs.
     */
    public class_2499 method_10554(String key, int type) { return values.get(key) instanceof class_2499 l ? l : new class_2499(); }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        values.forEach((k, v) -> copy.values.put(k, v instanceof class_2520 e ? e.method_10707()
                : v instanceof byte[] b ? b.clone() : v instanceof int[] i ? i.clone() : v));
        return copy;
    }

    @Override
    public class_2520 method_10707() { return method_10553(); }

    @Override public boolean equals(Object o) {
        return o instanceof class_2487 other && class_2540.encodeNbt(this).equals(class_2540.encodeNbt(other));
    }

    @Override public int hashCode() { return class_2540.encodeNbt(this).hashCode(); }

    @Override public String toString() { return values.toString(); }
}
