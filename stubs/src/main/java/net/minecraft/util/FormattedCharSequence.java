// Stand-in for Minecraft's FormattedCharSequence: here simply a line of text ready to draw.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
