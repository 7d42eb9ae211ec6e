// Stand-in for Minecraft's BlockEntityRendererFactory (net.minecraft.client.render.block.entity.BlockEntityRendererFactory).
package net.minecraft;

@FunctionalInterface
public interface class_5614<T extends class_2586> {
    class_827<T> create(class_5615 context);

    class class_5615 {
        private final class_310 client;

        public class_5615(class_310 client) {
            this.client = client;
        }

        public class_327 method_32143() { return client.field_1772; }

        public class_898 method_43334() { return client.method_1561(); }
    }
}
