import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Draws text glyph by glyph from a sprite sheet whose region ids are the character codes.
public final class DigitFont {
    private FontData data;
    private char reference;
    private int lineSpacing;
    private int letterSpacing;
    private boolean fixedWidth;
    private boolean upperCase;

    // The reference character's glyph sets the line height, and every width when fixedWidth;
    // upperCase draws small letters with the capitals' glyphs.
    public void init(FontData data, char reference, byte lineSpacing, byte letterSpacing, boolean fixedWidth, boolean upperCase) {
        this.data = data;
        this.reference = reference;
        this.lineSpacing = lineSpacing;
        this.letterSpacing = letterSpacing;
        this.fixedWidth = fixedWidth;
        this.upperCase = upperCase;
    }

    // The glyph of the character, or null when the sheet has none.
    private Rect glyph(char character) {
        return character < this.data.glyphs.length ? this.data.glyphs[character] : null;
    }

    // The character whose glyph shows the character.
    private char shown(char character) {
        return this.upperCase ? Character.toUpperCase(character) : character;
    }

    public int getHeight() {
        return this.glyph(this.reference).height + this.lineSpacing;
    }

    public int charWidth(char character) {
        Rect glyph = this.glyph(this.fixedWidth ? this.reference : this.shown(character));
        return glyph == null ? 0 : glyph.width + this.letterSpacing;
    }

    public int stringWidth(String text) {
        return this.textWidth(text.toCharArray());
    }

    // The width of the characters up to the first 0 char.
    public int textWidth(char[] text) {
        int width = 0;
        for (int i = 0; i < text.length && text[i] != '\0'; ++i) {
            width += this.charWidth(text[i]);
        }

        return width;
    }

    public void drawString(Graphics g, int x, int y, String text) {
        this.drawText(g, x, y, text.toCharArray());
    }

    // Draws the characters up to the first 0 char.
    public void drawText(Graphics g, int x, int y, char[] text) {
        for (int i = 0; i < text.length && text[i] != '\0'; ++i) {
            char character = this.shown(text[i]);
            if (this.glyph(character) != null) {
                Painter.drawSprite(g, this.data, character, false, x, y);
            }

            x += this.charWidth(text[i]);
        }
    }

    // Breaks the text into lines no wider than the width, at spaces and at line ends.
    public String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        if (text != null) {
            String[] paragraphs = Text.lines(text);
            for (int p = 0; p < paragraphs.length; ++p) {
                String[] words = Text.words(paragraphs[p]);
                StringBuffer line = new StringBuffer();
                for (int i = 0; i < words.length; ++i) {
                    String longer = line.length() == 0 ? words[i] : (new StringBuffer()).append(line.toString()).append(' ').append(words[i]).toString();
                    if (line.length() > 0 && this.stringWidth(longer) > width) {
                        lines.addElement(line.toString());
                        longer = words[i];
                    }

                    line = new StringBuffer(longer);
                }

                lines.addElement(line.toString());
            }
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public void drawLines(Graphics g, String[] lines, int x, int y, int width, int height, int scroll, boolean center, int[] widths) {
        this.drawSpacedLines(g, lines, x, y, width, height, scroll, 0, center, widths);
    }

    // Draws the lines from the scroll one on as many as fit the height, each spacing pixels below the last;
    // center puts each in the middle of the width (widths, when given, are the lines' widths).
    public void drawSpacedLines(Graphics g, String[] lines, int x, int y, int width, int height, int scroll, int spacing, boolean center, int[] widths) {
        int step = this.getHeight() + spacing;
        int last = Math.min(lines.length, scroll + height / step);
        for (int i = scroll; i < last; ++i) {
            int lineX = x;
            if (center) {
                lineX += (width - (widths != null ? widths[i] : this.stringWidth(lines[i]))) / 2;
            }

            this.drawString(g, lineX, y, lines[i]);
            y += step;
        }
    }

    // Draws two columns: the left lines at x, the right ones ending at x + width.
    public void drawColumns(Graphics g, String[] left, String[] right, int x, int y, int width, int height, int scroll) {
        int last = Math.min(left.length, scroll + this.linesFitting(height));
        for (int i = scroll; i < last; ++i) {
            this.drawString(g, x, y, left[i]);
            this.drawString(g, x + width - this.stringWidth(right[i]), y, right[i]);
            y += this.getHeight();
        }
    }

    public int linesFitting(int height) {
        return height / this.getHeight();
    }
}
