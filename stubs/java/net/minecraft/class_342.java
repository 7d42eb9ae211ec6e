// Stand-in for Minecraft's TextFieldWidget (net.minecraft.client.gui.widget.TextFieldWidget): typed characters,
// backspace, delete, arrows, home and end, with the game's length limit, predicate and change listener.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private int selectionEnd;
    private Predicate<String> textPredicate = s -> true;
    private Consumer<String> changedListener;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public String method_1882() { return text; }

    public void method_1852(String text) {
        if (textPredicate.test(text)) {
            this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
            cursor = selectionEnd = this.text.length();
            changed();
        }
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            changed();
        }
    }

    public void method_1863(Consumer<String> listener) { this.changedListener = listener; }

    public void method_1890(Predicate<String> predicate) { this.textPredicate = predicate; }

    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }

    public void method_1875(int start) { cursor = Math.max(0, Math.min(start, text.length())); }

    public void method_1884(int end) { selectionEnd = Math.max(0, Math.min(end, text.length())); }

    private void changed() {
        if (changedListener != null) changedListener.accept(text);
    }

    private void write(String inserted) {
        int start = Math.min(cursor, selectionEnd);
        int end = Math.max(cursor, selectionEnd);
        String candidate = text.substring(0, start) + inserted + text.substring(end);
        // An insertion that would pass maxLength is refused whole here, whereas the game cuts the
        // inserted text to the room that is left.
        if (candidate.length() > maxLength || !textPredicate.test(candidate)) return;
        text = candidate;
        cursor = selectionEnd = start + inserted.length();
        changed();
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // The section sign § is accepted here, whereas the game's valid-character check rejects it
        // along with control characters.
        if (!method_25370() || chr < ' ' || chr == 127) return false;
        write(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370()) return false;
        // Shift selection, Ctrl+A/C/V/X and word-wise deletion are not handled in this stub,
        // whereas the game handles all of them.
        switch (keyCode) {
            case 259 -> {
                if (cursor == selectionEnd && cursor > 0) cursor--;
                write("");
            }
            case 261 -> {
                if (cursor == selectionEnd && cursor < text.length()) cursor++;
                write("");
            }
            case 263 -> cursor = selectionEnd = Math.max(0, Math.min(cursor, selectionEnd) - (cursor == selectionEnd ? 1 : 0));
            case 262 -> cursor = selectionEnd = Math.min(text.length(), Math.max(cursor, selectionEnd) + (cursor == selectionEnd ? 1 : 0));
            case 268 -> cursor = selectionEnd = 0;
            case 269 -> cursor = selectionEnd = text.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        String shown = text.isEmpty() && placeholder != null ? placeholder.getString() : text;
        context.method_25303(textRenderer, shown, x + 4, y + (height - 8) / 2, 0xE0E0E0);
    }
}
