/*
 * Drives the main menu and its screens through key presses and taps on a phone started once, then
 * checks menu ids, texts and the score tables. Each test that opens a screen ends by waiting for
 * menu 2, the main menu, so the next one starts there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    private static PopupMenu main;

    @BeforeClass
    public static void start() throws Exception {
        main = Phone.startToMainMenu(true);
    }

    private static Object menuField(String name) throws Exception {
        return Phone.read(PopupMenu.class, Phone.menu(), name);
    }

    @Test
    public void movesWithDigitsArrowsAndTapsAndOpensTheTappedItem() throws Exception {
        // Key 8 moves down and 2 up, as do the arrow keys: 1, 6, 5, then back to 6 and 1.
        assertEquals(1, main.getSelectedItemId());
        Phone.press(56);
        assertEquals(6, main.getSelectedItemId());
        Phone.press(Phone.canvas.getKeyCode(Canvas.DOWN));
        assertEquals(5, main.getSelectedItemId());
        Phone.press(50);
        Phone.press(Phone.canvas.getKeyCode(Canvas.UP));
        assertEquals(1, main.getSelectedItemId());

        // the third item, High scores
        Phone.tap(120, main.getMenuStartY() + main.getItemHeight() * 2 + main.getItemHeight() / 2);
        // The tap opens High scores, menu 18; the right soft key closes it.
        Phone.waitForMenu(18);
        Phone.press(-7);
        Phone.waitForMenu(2);
    }

    @Test
    public void theOpenPanelDrawsItsBottomRightCorner() throws Exception {
        Image screen = Image.createImage(240, 320);
        int right = ((Integer) menuField("panelX")).intValue() + ((Integer) menuField("panelWidth")).intValue();
        int bottom = ((Integer) menuField("panelY")).intValue() + ((Integer) menuField("contentHeight")).intValue();
        // Holds the canvas's lock, as startApp and pauseApp do, while painting the menu off
        // screen.
        synchronized (Phone.canvas) {
            Phone.menu().paint(screen.getGraphics(), 0);
        }
        int[] pixel = new int[1];
        // Samples one pixel 6 left of the panel's right edge and 4 above its content bottom.
        screen.getRGB(pixel, 0, 1, right - 6, bottom - 4, 1, 1);
        // the corner's placeholder colour
        assertEquals(0x1E6E46, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void choosesWithFiveEnterAndTheLeftSoftKeyAndShowsHelpAndAbout() throws Exception {
        // Help, item 4, opens menu 7 with string 54; 8 scrolls it down, 2 scrolls it back to the
        // top, and the left soft key closes it.
        Phone.choose(4);
        Phone.waitForMenu(7);
        assertEquals(Text.get(54), menuField("text"));
        Phone.press(56);
        assertTrue(((Integer) menuField("scrollOffset")).intValue() > 0);
        Phone.press(50);
        assertEquals(0, ((Integer) menuField("scrollOffset")).intValue());
        Phone.press(-6);
        Phone.waitForMenu(2);

        // Steps down with 8, at most ten times, to About, item 7, then chooses it with the fire
        // key.
        for (int i = 0; i < 10 && main.getSelectedItemId() != 7; i++) {
            Phone.press(56);
        }
        Phone.press(Phone.canvas.getKeyCode(Canvas.FIRE));
        Phone.waitForMenu(8);
        assertEquals(Text.get(52) + "2.3.4", menuField("text"));
        Phone.press(-6);
        Phone.waitForMenu(2);
    }

    @Test
    public void theSoundItemSwitchesTheMenuMusic() throws Exception {
        // Sound, item 6, opens menu 10; 4 turns the sound off, current -1, and 6 turns it back on,
        // current 0.
        Phone.choose(6);
        Phone.waitForMenu(10);
        assertEquals("Sound <On>", ((String[]) menuField("lines"))[0]);
        assertEquals(0, Settings.current);
        Phone.press(52);
        assertFalse(Settings.isEnabled());
        assertEquals(-1, Settings.current);
        assertEquals("Sound <Off>", ((String[]) menuField("lines"))[0]);
        Phone.press(54);
        assertTrue(Settings.isEnabled());
        assertEquals(0, Settings.current);
        Phone.press(53);
        Phone.waitForMenu(2);
    }

    @Test
    public void highScoresShowTheChosenTablesTenPlaces() throws Exception {
        // 700 tops table 1, the campaign's; High scores, item 5, opens menu 18, and choosing item
        // 12 opens that table's ten places, menu 20.
        GameCanvas.insertScore(700, (byte) 1);
        Phone.choose(5);
        Phone.waitForMenu(18);
        Phone.choose(12);
        Phone.waitForMenu(20);
        String[] places = (String[]) menuField("lines");
        String[] values = (String[]) menuField("rightLines");
        assertEquals(10, places.length);
        assertEquals("1.", places[0]);
        assertEquals("10.", places[9]);
        assertEquals("700", values[0]);
        assertEquals("0", values[1]);
        Phone.press(53);
        Phone.waitForMenu(2);
    }

    @Test
    public void moreGamesAsksThePhoneToOpenTheJadsUrl() throws Exception {
        // Captures standard output, where the link request appears, and restores it even if
        // waiting fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.choose(65);
            Phone.waitForMenu(2);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("http://localhost/more-games"));
    }

    @Test
    public void aNewCampaignAsksWhileOneIsSavedAndNoKeepsIt() throws Exception {
        // With a campaign saved, New game opens menu 4 on item 12; 5 chooses it and menu 6 asks
        // with string 10; 8 then 5 answers no, so level 2 stays saved.
        GameCanvas.setSavedLevel((byte) 2);
        Phone.choose(1);
        Phone.waitForMenu(4);
        assertEquals(12, Phone.menu().getSelectedItemId());
        Phone.press(53);
        Phone.waitForMenu(6);
        assertEquals(Text.get(10), menuField("text"));
        Phone.press(56);
        Phone.press(53);
        Phone.waitForMenu(2);
        assertEquals(2, GameCanvas.getSavedLevel());
        // Clears the saved level so later tests start a new campaign without the question.
        GameCanvas.setSavedLevel((byte) 0);
    }

    @Test
    public void theRightSoftKeyAsksBeforeExitAndNoKeepsTheGame() throws Exception {
        // The right soft key asks in menu 9; 8 then 5 answers no, leaving the game running and the
        // menu music on.
        Phone.press(-7);
        Phone.waitForMenu(9);
        Phone.press(56);
        Phone.press(53);
        Phone.waitForMenu(2);
        assertTrue(GameCanvas.isRunning());
        assertEquals(0, Settings.current);
    }

    @Test
    public void insertsAScoreInItsPlaceAndMovesTheLowerOnesDown() throws Exception {
        int[] scores = (int[]) Phone.field("endlessScores");
        // Fills the endless table from 90 down to 5. 55 goes between 60 and 50 and pushes 5 off
        // the end; 1 is below all ten and changes nothing; 100 takes first place and 10 drops off,
        // leaving 20 last.
        System.arraycopy(new int[]{90, 80, 70, 60, 50, 40, 30, 20, 10, 5}, 0, scores, 0, 10);
        GameCanvas.insertScore(55, (byte) 0);
        assertArrayEquals(new int[]{90, 80, 70, 60, 55, 50, 40, 30, 20, 10}, scores);
        GameCanvas.insertScore(1, (byte) 0);
        assertArrayEquals(new int[]{90, 80, 70, 60, 55, 50, 40, 30, 20, 10}, scores);
        GameCanvas.insertScore(100, (byte) 0);
        assertEquals(100, scores[0]);
        assertEquals(20, scores[9]);
    }

    @Test
    public void readsTheSavedRecordBack() throws Exception {
        int[] campaign = (int[]) Phone.field("campaignScores");
        int[] endless = (int[]) Phone.field("endlessScores");
        // Saves record 1 with known values and clears them in memory, then calls the private
        // loadSettings(1) by reflection and checks that each value comes back.
        GameCanvas.setSavedLevel((byte) 3);
        GameCanvas.setScore(1500);
        campaign[4] = 44;
        endless[9] = 99;
        GameCanvas.saveSettings((byte) 1);

        GameCanvas.setSavedLevel((byte) 0);
        GameCanvas.setScore(0);
        campaign[4] = 0;
        endless[9] = 0;
        Method load = GameCanvas.class.getDeclaredMethod("loadSettings", new Class[]{byte.class});
        load.setAccessible(true);
        load.invoke(null, new Object[]{Byte.valueOf((byte) 1)});
        assertEquals(3, GameCanvas.getSavedLevel());
        assertEquals(1500, GameCanvas.getScore());
        assertEquals(44, campaign[4]);
        assertEquals(99, endless[9]);
        GameCanvas.setSavedLevel((byte) 0);
    }
}
