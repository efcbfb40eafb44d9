// Stand-in for Minecraft's Font: fixed-width text metrics (every character 6 px, lines 9 px); GuiGraphics draws it.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;

public class Font {
    /** Width of every character cell; a '§' colour code and the character after it take no room. */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        int chars = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') i++;
            else chars++;
        }
        return chars * CHAR_WIDTH;
    }

    public int width(Component text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(text.text()); }

    /** The longest start of {@code text} that fits in {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') i++;
            else if ((width += CHAR_WIDTH) > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    /** Word-wraps the text into lines of at most {@code maxWidth}; line breaks are kept, overlong words are cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) lines.add(FormattedCharSequence.forward(line));
                line = word;
                while (width(line) > maxWidth) {
                    String head = plainSubstrByWidth(line, maxWidth);
                    if (head.isEmpty()) head = line.substring(0, 1);
                    lines.add(FormattedCharSequence.forward(head));
                    line = line.substring(head.length());
                }
            }
            lines.add(FormattedCharSequence.forward(line));
        }
        return lines;
    }
}
