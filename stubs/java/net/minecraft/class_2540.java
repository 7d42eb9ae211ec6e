// Stand-in for Minecraft's PacketByteBuf (net.minecraft.network.PacketByteBuf): bytes written and read back.
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class class_2540 {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(written);
    private DataInputStream in;

    /** Turns what was written into what is read next. */
    public void flip() {
        in = new DataInputStream(new ByteArrayInputStream(written.toByteArray()));
    }

    private static RuntimeException io(IOException e) {
        return new UncheckedIOException(e);
    }

    public class_2540 method_52964(boolean value) {
        try { out.writeBoolean(value); } catch (IOException e) { throw io(e); }
        return this;
    }

    public boolean readBoolean() {
        try { return in.readBoolean(); } catch (IOException e) { throw io(e); }
    }

    public class_2540 method_52941(float value) {
        try { out.writeFloat(value); } catch (IOException e) { throw io(e); }
        return this;
    }

    public float readFloat() {
        try { return in.readFloat(); } catch (IOException e) { throw io(e); }
    }

    public class_2540 method_10804(int value) {
        try {
            while ((value & ~0x7F) != 0) {
                out.writeByte((value & 0x7F) | 0x80);
                value >>>= 7;
            }
            out.writeByte(value);
        } catch (IOException e) {
            throw io(e);
        }
        return this;
    }

    public int method_10816() {
        try {
            int value = 0;
            for (int shift = 0; ; shift += 7) {
                byte b = in.readByte();
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return value;
                if (shift > 28) throw new IllegalStateException("VarInt too big");
            }
        } catch (IOException e) {
            throw io(e);
        }
    }

    public class_2540 method_10813(byte[] data) {
        method_10804(data.length);
        try { out.write(data); } catch (IOException e) { throw io(e); }
        return this;
    }

    public byte[] method_10795() {
        try {
            byte[] data = new byte[method_10816()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            throw io(e);
        }
    }

    public class_2540 method_10814(String value) { return method_10788(value, 32767); }

    public class_2540 method_10788(String value, int maxLength) {
        if (value.length() > maxLength) {
            // Throws IllegalArgumentException here, where the game throws an EncoderException; the
            // game also rejects a string whose UTF-8 bytes exceed three times maxLength.
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        return method_10813(value.getBytes(StandardCharsets.UTF_8));
    }

    public String method_19772() { return method_10800(32767); }

    public String method_10800(int maxLength) {
        String value = new String(method_10795(), StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            // Throws IllegalArgumentException here, where the game throws a DecoderException, and
            // the byte length read first is not checked against maxLength before the bytes are
            // read.
            throw new IllegalArgumentException("The received string is longer than allowed " + value.length() + " > " + maxLength);
        }
        return value;
    }

    /**
     * Three ints, twelve bytes, here; the game packs the position into one long of eight bytes, so
     * sizes and byte layout differ.
     */
    public class_2540 method_10807(class_2338 pos) {
        try {
            out.writeInt(pos.method_10263());
            out.writeInt(pos.method_10264());
            out.writeInt(pos.method_10260());
        } catch (IOException e) {
            throw io(e);
        }
        return this;
    }

    public class_2338 method_10811() {
        try {
            return new class_2338(in.readInt(), in.readInt(), in.readInt());
        } catch (IOException e) {
            throw io(e);
        }
    }

    public class_2540 method_10794(class_2520 nbt) {
        // Written as length-prefixed UTF-8 text from encodeNbt, not the game's binary NBT format,
        // so only this stub's reader can read it back.
        return method_10813(encodeNbt((class_2487) nbt).getBytes(StandardCharsets.UTF_8));
    }

    public class_2487 method_10798() {
        return decodeNbt(new String(method_10795(), StandardCharsets.UTF_8));
    }

    /** A compound as text: one "key=type:value" entry per line, nested compounds and lists in base64. */
    static String encodeNbt(class_2487 nbt) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : nbt.values.entrySet()) {
            Object v = e.getValue();
            String value;
            if (v instanceof class_2487 c) {
                value = b64(encodeNbt(c));
            } else if (v instanceof class_2499 list) {
                StringBuilder items = new StringBuilder();
                for (class_2487 c : list) items.append(b64(encodeNbt(c))).append(',');
                value = items.toString();
            } else if (v instanceof byte[] b) {
                value = Base64.getEncoder().encodeToString(b);
            } else if (v instanceof int[] ints) {
                StringBuilder items = new StringBuilder();
                for (int i : ints) items.append(i).append(',');
                value = items.toString();
            } else if (v instanceof String s) {
                value = b64(s);
            } else {
                value = String.valueOf(v);
            }
            sb.append(b64(e.getKey())).append('=').append(class_2487.typeOf(v)).append(':').append(value).append('\n');
        }
        return sb.toString();
    }

    static class_2487 decodeNbt(String text) {
        class_2487 nbt = new class_2487();
        for (String line : text.split("\n")) {
            if (line.isEmpty()) continue;
            int eq = line.indexOf('=');
            int colon = line.indexOf(':', eq);
            String key = unb64(line.substring(0, eq));
            int type = Integer.parseInt(line.substring(eq + 1, colon));
            String value = line.substring(colon + 1);
            Object v = switch (type) {
                case 1 -> Byte.parseByte(value);
                case 3 -> Integer.parseInt(value);
                case 5 -> Float.parseFloat(value);
                case 7 -> Base64.getDecoder().decode(value);
                case 8 -> unb64(value);
                case 9 -> {
                    class_2499 list = new class_2499();
                    for (String item : value.split(",")) if (!item.isEmpty()) list.add(decodeNbt(unb64(item)));
                    yield list;
                }
                case 10 -> decodeNbt(unb64(value));
                case 11 -> java.util.Arrays.stream(value.split(",")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
                default -> throw new IllegalArgumentException("Unknown NBT type " + type);
            };
            nbt.values.put(key, v);
        }
        return nbt;
    }

    private static String b64(String s) {
        return Base64.getEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
