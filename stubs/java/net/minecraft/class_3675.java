// Stand-in for Minecraft's InputUtil (net.minecraft.client.util.InputUtil).
package net.minecraft;

public final class class_3675 {
    private class_3675() {}

    /**
     * The game returns a scan-code key when keyCode is -1, which this stub never does.
     */
    public static class_306 method_1419(int keyCode, int scanCode) {
        return new class_306(class_307.field_1668, keyCode);
    }

    public enum class_307 {
        field_1668;

        public class_306 method_1447(int code) { return new class_306(this, code); }
    }

    public record class_306(class_307 type, int code) {
    }
}
