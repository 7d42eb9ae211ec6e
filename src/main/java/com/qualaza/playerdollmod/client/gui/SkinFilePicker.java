package com.qualaza.playerdollmod.client.gui;

import java.nio.file.Path;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * 操作系统原生 PNG 文件选择器。
 *
 * <p>用 TinyFileDialogs 弹系统级原生对话框; 同步调用, 对话框关闭前阻塞游戏线程。
 *
 * <p>{@code patterns} 传 {@code "*.png"};描述串 {@code "PNG"} 显示在对话框里;
 * 单选, 返回所选路径;用户取消 / 异常 → null。
 */
final class SkinFilePicker {

    private SkinFilePicker() {
    }

    /**
     * 弹原生打开对话框选一个 PNG 皮肤图。同步阻塞; 用户取消或对话框异常 → null。
     */
    @Nullable
    static Path choose(String titleTranslationKey) {
        String selected;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8("*.png"));
            filters.flip();
            selected = TinyFileDialogs.tinyfd_openFileDialog(
                    class_2561.method_43471(titleTranslationKey).getString(),
                    "", filters, "PNG", false);
        } catch (Throwable t) {
            return null;
        }
        return (selected == null || selected.isBlank()) ? null : Path.of(selected);
    }
}
