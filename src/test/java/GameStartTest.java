/*
 * Starts the game fresh and checks the opening question, the main menu's items, the reading of a
 * sheet's geometry and the picking of animation frames from test resources.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameStartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void answersNoAndReachesTheMainMenuWithItsItems() throws Exception {
        // 8 moves to No and 5 answers it, which leaves the sound off.
        Phone.press(56);
        Phone.press(53);
        PopupMenu menu = Phone.waitForMenu(2);
        assertFalse(Settings.isEnabled());
        assertEquals(-1, Settings.current);

        int[] ids = new int[6];
        String[] labels = new String[6];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = menu.getSelectedItemId();
            labels[i] = Text.get(ids[i]);
            Phone.press(56);
        }
        assertArrayEquals(new int[]{1, 6, 5, 4, 7, 8}, ids);
        assertArrayEquals(new String[]{"New game", "Sound", "High scores", "Help", "About", "Exit"}, labels);
    }

    @Test
    public void readsSheetGeometryFromItsObj() {
        Rect[] glyphs = Painter.readGeometry("test.obj");
        // The file sets eight slots; id 3 has no region and stays null.
        assertEquals(8, glyphs.length);
        assertEquals(5, glyphs[2].x);
        assertEquals(6, glyphs[2].y);
        assertEquals(7, glyphs[2].width);
        assertEquals(8, glyphs[2].height);
        assertEquals(40, glyphs[7].width);
        assertNull(glyphs[3]);
    }

    @Test
    public void picksTheFrameForTheTime() {
        Animation walk = Animation.get("test.anm3", "walk");
        // The duration of 300 is the sum of the frames' durations. Region 2 shows at 0 and region
        // 7 from 100 to 299, and region 7 is held at 450 without looping. Looped, 350 wraps to 50,
        // region 2; reversed, 50 becomes 300 - 1 - 50 = 249, region 7.
        assertEquals(300, walk.getDuration());
        assertEquals(2, walk.frameAt(0, false, false)[0]);
        assertEquals(7, walk.frameAt(100, false, false)[0]);
        assertEquals(7, walk.frameAt(299, false, false)[0]);
        assertEquals(7, walk.frameAt(450, false, false)[0]);
        assertEquals(2, walk.frameAt(350, true, false)[0]);
        assertEquals(7, walk.frameAt(50, false, true)[0]);
        // HAND is the point (3, -4).
        assertEquals(-4, Animation.getValue("test.anm3", "walk", "HAND", false));
        assertEquals(3, Animation.getValue("test.anm3", "walk", "HAND", true));
    }
}
