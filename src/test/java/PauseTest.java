/*
 * Drives the game on the emulated phone in Phone to check the pause menu, restarting, sound and
 * leaving a game. One game runs for the whole class, and the tests share its scene, menus and
 * settings. Each helper works from whatever state an earlier test left: play reuses a running
 * board or starts a campaign from the main menu, pause builds on play, and leave builds on pause
 * and ends with no scene. Every step waits on polled fields rather than fixed timings wherever it
 * can.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

public class PauseTest {
    /**
     * Runs once: boots the emulator with the test JAD, answers the sound question with sound on
     * and stops at main menu 2.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu(true);
    }

    private static GameLevel scene() throws Exception {
        // Read by reflection from a static field of GameCanvas; null while no game is on.
        return (GameLevel) Phone.field("scene");
    }

    private static int gameTime() throws Exception {
        return ((Integer) Phone.field("gameTime")).intValue();
    }

    private static void waitForScene(int state) throws Exception {
        // Polls at most 300 times 50 ms, about 15 s, and also waits for any open menu to close,
        // since the state can be reached under a menu.
        for (int i = 0; i < 300 && (scene() == null || scene().getState() != state || Phone.menu() != null); i++) {
            Thread.sleep(50);
        }
        assertEquals(state, scene().getState());
    }

    // Starts a campaign from the main menu, unless a game is on, and waits for its board.
    private static void play() throws Exception {
        if (scene() == null) {
            Phone.waitForMenu(2);
            Phone.choose(1);
            Phone.waitForMenu(4);
            Phone.choose(12);
        }
        for (int i = 0; i < 300; i++) {
            GameLevel scene = scene();
            // At state 4 with sub-state 8 the game waits for key 5, so it is pressed on every pass
            // until the board comes up.
            if (scene != null && scene.getState() == 4 && ((Byte) Phone.read(GameLevel.class, scene, "subState")).byteValue() == 8) {
                Phone.press(53);
            }
            // The board counts as shown only at state 6 with no menu open.
            if (scene != null && scene.getState() == 6 && Phone.menu() == null) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the board did not show");
    }

    // Opens the pause menu in a game.
    private static PopupMenu pause() throws Exception {
        play();
        // Key code -7 is the right soft key.
        Phone.press(-7);
        return Phone.waitForMenu(12);
    }

    // Leaves the game for the main menu: Main menu, Yes.
    private static void leave() throws Exception {
        pause();
        // Item 27 opens confirmation menu 14, where key 5 answers yes.
        Phone.choose(27);
        Phone.waitForMenu(14);
        Phone.press(53);
    }

    @Test
    public void aNewCampaignAsksWhileOneIsSavedAndYesStartsAtLevelOne() throws Exception {
        // Leaves any running game so that the main menu is current.
        if (scene() != null) {
            leave();
        }
        Phone.waitForMenu(2);
        // A saved level and score make the campaign item open question menu 6 before it starts.
        GameCanvas.setSavedLevel((byte) 2);
        GameCanvas.setScore(900);
        Phone.choose(1);
        Phone.waitForMenu(4);
        Phone.choose(12);
        Phone.waitForMenu(6);
        Phone.press(53);
        waitForScene(4);
        assertEquals(0, GameCanvas.getSavedLevel());
        assertEquals(0, GameCanvas.getScore());
        assertEquals(0, ((Byte) Phone.read(GameLevel.class, scene(), "levelIndex")).intValue());
    }

    @Test
    public void theRightSoftKeyOpensThePauseMenuAndTheClockStandsWhileItIsOpen() throws Exception {
        PopupMenu pause = pause();
        // Steps down all five items with key 8, recording the selection after each step to check
        // their order.
        int[] ids = new int[5];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = pause.getSelectedItemId();
            Phone.press(56);
        }
        assertArrayEquals(new int[]{2, 3, 6, 4, 27}, ids);
        int time = gameTime();
        // While the menu is open the clock must not move over 500 ms.
        Thread.sleep(500);
        assertEquals(time, gameTime());
        // Item 2 resumes; after 300 ms the clock must have moved and the board is back at state 6.
        Phone.choose(2);
        Phone.waitForNoMenu();
        Thread.sleep(300);
        assertTrue(gameTime() > time);
        assertEquals(6, scene().getState());
    }

    @Test
    public void aTapOnTheBottomBarsRightButtonOpensThePauseMenu() throws Exception {
        play();
        Phone.tap(230, 310);
        Phone.waitForMenu(12);
        Phone.choose(2);
    }

    @Test
    public void restartPlaysTheSameLevelAgain() throws Exception {
        play();
        // Recorded before item 3 so the level after the restart can be compared.
        byte level = ((Byte) Phone.read(GameLevel.class, scene(), "levelIndex")).byteValue();
        pause();
        Phone.choose(3);
        waitForScene(4);
        assertEquals(level, ((Byte) Phone.read(GameLevel.class, scene(), "levelIndex")).byteValue());
    }

    @Test
    public void theSoundItemInThePauseMenuPlaysNoMusic() throws Exception {
        pause();
        // Item 6 opens sound menu 10; key 4 turns sound off and key 6 turns it on again, yet
        // current stays -1, so no track starts.
        Phone.choose(6);
        Phone.waitForMenu(10);
        Phone.press(52);
        assertFalse(Settings.isEnabled());
        Phone.press(54);
        assertTrue(Settings.isEnabled());
        assertEquals(-1, Settings.current);
        Phone.press(53);
        Phone.waitForMenu(12);
        Phone.choose(2);
    }

    @Test
    public void winAndLoseSoundsPlayOnlyWhileSoundIsOn() {
        // Stopping first makes current -1 whatever earlier tests played.
        Settings.stopSound();
        Settings.setEnabled(false);
        GameCanvas.playSound((byte) 1);
        assertEquals(-1, Settings.current);
        Settings.setEnabled(true);
        GameCanvas.playSound((byte) 2);
        assertEquals(2, Settings.current);
        Settings.stopSound();
    }

    @Test
    public void aHiddenGameComesBackWithThePauseMenuOpen() throws Exception {
        play();
        // The canvas is hidden and shown again, as when another screen covers it.
        Phone.canvas.hideNotify();
        Thread.sleep(300);
        Phone.canvas.showNotify();
        Phone.waitForMenu(12);
        Phone.choose(2);

        // the emulator's window minimized and restored: pauseApp, then startApp again
        play();
        // The same path through the MIDlet's pauseApp and startApp.
        MIDletAccess access = MIDletBridge.getMIDletAccess(GameCanvas.getMidlet());
        access.pauseApp();
        Thread.sleep(300);
        access.startApp();
        Phone.waitForMenu(12);
        Phone.choose(2);
    }

    @Test
    public void mainMenuAsksThenSavesAndGoesBackThroughLoading() throws Exception {
        leave();
        int[] state = (int[]) Phone.field("state");
        // The array is read once and its first element polled for up to 100 times 20 ms, so the
        // game must keep the same array in the field.
        for (int i = 0; i < 100 && state[0] != 4; i++) {
            Thread.sleep(20);
        }
        assertEquals(4, state[0]);
        Phone.waitForMenu(2);
        assertEquals(null, scene());
    }
}
