// Stand-in for Minecraft's World (net.minecraft.world.World): block states, block entities and entities by position and id.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public abstract class class_1937 implements class_4538 {
    public final boolean field_9236;
    public final class_5819 field_9229 = new class_5819();
    protected final Map<class_2338, class_2680> blockStates = new HashMap<>();
    protected final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();
    protected final List<class_1297> entities = new ArrayList<>();
    protected long time;

    protected class_1937(boolean isClient) {
        this.field_9236 = isClient;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return blockStates.getOrDefault(pos, class_2246.field_10124.method_9564());
    }

    @Override
    public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos); }

    /**
     * Always an empty registry manager here, unlike the game, which gives the world's dynamic
     * registries.
     */
    @Override
    public class_5455 method_30349() { return class_5455.EMPTY; }

    public boolean method_8501(class_2338 pos, class_2680 state) { return method_8652(pos, state, 3); }

    /** Sets a block as the game's chunks do: the old block is told, block entities removed or created. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        // flags is never read here; the game uses it to choose neighbour updates, client
        // notification and redraws, none of which happen in this stub.
        pos = new class_2338(pos.method_10263(), pos.method_10264(), pos.method_10260());
        class_2680 old = method_8320(pos);
        if (old == state) {
            return false;
        }
        if (state.method_26215()) blockStates.remove(pos); else blockStates.put(pos, state);
        if (!field_9236) {
            old.method_26204().method_9536(old, this, pos, state, false);
        } else if (!old.method_27852(state.method_26204())) {
            blockEntities.remove(pos);
        }
        if (state.method_26204() instanceof class_2343 provider) {
            class_2586 blockEntity = blockEntities.get(pos);
            if (blockEntity == null) {
                blockEntity = provider.method_10123(pos, state);
                if (blockEntity != null) {
                    method_8438(blockEntity);
                }
            } else {
                blockEntity.method_31664(state);
            }
        }
        onBlockChanged(pos);
        return true;
    }

    protected void onBlockChanged(class_2338 pos) {
    }

    public void method_8438(class_2586 blockEntity) {
        blockEntity.method_31662(this);
        blockEntities.put(blockEntity.method_11016(), blockEntity);
    }

    public void method_8544(class_2338 pos) { blockEntities.remove(pos); }

    public boolean method_8650(class_2338 pos, boolean move) {
        // Always air here; the game sets the block state of the position's fluid, so removing a
        // waterlogged block leaves water.
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    public boolean method_8651(class_2338 pos, boolean drop, class_1297 breakingEntity) {
        class_2680 state = method_8320(pos);
        if (state.method_26215()) {
            return false;
        }
        if (drop) {
            class_2248.method_9610(state, this, pos, method_8321(pos), breakingEntity, class_1799.field_8037);
        }
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    public boolean method_8649(class_1297 entity) {
        entities.add(entity);
        return true;
    }

    public class_1297 method_8469(int id) {
        for (class_1297 entity : entities) {
            if (entity.method_5628() == id) return entity;
        }
        return null;
    }

    public List<class_1297> entities() { return entities; }

    public Map<class_2338, class_2586> blockEntities() { return blockEntities; }

    public long method_8510() { return time; }

    public abstract MinecraftServer method_8503();
}
