/*
 * Checks DigitFont's text layout and Text's number and template formatting against a font where
 * every printable glyph is the same size, so each expected pixel position can be worked out by
 * hand. Drawing goes into Recorder, which keeps only where each glyph lands.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextRulesTest {
    // A font whose glyphs are 6 wide and 10 high, with 1 pixel between letters.
    private static DigitFont font() {
        Rect[] glyphs = new Rect[128];
        // Slots below 32 stay null; every test string uses only printable characters.
        for (int i = 32; i < glyphs.length; i++) {
            glyphs[i] = new Rect(0, 0, 6, 10);
        }
        DigitFont font = new DigitFont();
        font.init(new FontData(glyphs, null), 'A', (byte) 2, (byte) 1, false, false);
        return font;
    }

    // Records where each glyph is drawn.
    private static final class Recorder extends Graphics {
        final Vector drawn = new Vector();

        /**
         * One entry per glyph, holding its destination left and top.
         */
        public void drawRegion(Image image, int x, int y, int width, int height, int transform, int left, int top, int anchor) {
            drawn.addElement(left + "," + top);
        }

        public void setClip(int x, int y, int width, int height) {
        }
    }

    @Test
    public void wrapsTextToTheWidthAtSpacesAndLineEnds() {
        DigitFont font = font();
        // Each letter takes 6 plus 1 of spacing, so 3 letters make 21.
        assertEquals(21, font.stringWidth("abc"));
        // "aa bb" is 35 and fits 40; "cccccc" is 42 and still stays whole, as does a single word
        // wider than the width.
        assertArrayEquals(new String[]{"aa bb", "cccccc", "d", "e"}, font.wrapText("aa bb cccccc d\ne", 40));
        assertArrayEquals(new String[]{"toolongword"}, font.wrapText("toolongword", 20));
        assertArrayEquals(new String[0], font.wrapText(null, 40));
    }

    @Test
    public void drawsScrolledCenteredLinesThatFitTheHeight() {
        Recorder g = new Recorder();
        font().drawSpacedLines(g, new String[]{"a", "bb", "c", "d"}, 10, 20, 30, 30, 1, 3, true, null);
        // from line 1, two lines of 12 + 3 fit 30; "bb" is 14 wide in 30, "c" 7
        assertEquals("18,20", g.drawn.elementAt(0));
        // Centred in 30 from x 10: "bb" starts at 10 plus (30 - 14) / 2 = 18, and its second
        // letter 7 further at 25.
        assertEquals("25,20", g.drawn.elementAt(1));
        assertEquals("21,35", g.drawn.elementAt(2));
        assertEquals(3, g.drawn.size());
    }

    @Test
    public void drawsTwoColumnsTheRightOneAligned() {
        Recorder g = new Recorder();
        font().drawColumns(g, new String[]{"1.", "2."}, new String[]{"50", "7"}, 0, 0, 100, 24, 0);
        assertEquals("0,0", g.drawn.elementAt(0));
        // Glyphs go row by row, left column first; "50" is 14 wide, so it ends at the right edge
        // 100 from 86.
        assertEquals("86,0", g.drawn.elementAt(2));
        // "7" is the seventh glyph, ending at 100 from 93 on the second row 12 down.
        assertEquals("93,12", g.drawn.elementAt(6));
    }

    @Test
    public void formatsNumbersIntoTheirPlaceAndTemplates() {
        char[] score = "9999999".toCharArray();
        Text.formatInt(120, score, true);
        assertEquals("120", new String(score, 0, 3));
        // The number is ended with '\0', and textWidth stops there, giving 3 glyphs of 7.
        assertEquals('\0', score[3]);
        assertEquals(21, font().textWidth(score));

        char[] time = "00:00".toCharArray();
        Text.formatInt(7, time, 1, 2, false);
        Text.formatInt(42, time, 3, 2, false);
        // With false the two-digit fields keep their leading zero.
        assertEquals("07:42", new String(time));

        assertEquals("Goal: score 300 points.", Text.format("Goal: score $ points.", "300", "$"));
        assertEquals("no mark", Text.format("no mark", "1", "$"));
    }
}
