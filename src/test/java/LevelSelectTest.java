/*
 * The Help screen's code 1 4 7 9 unlocks level select only on its fourth key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSelectTest {
    @Test
    public void theHelpScreensCodeUnlocksLevelSelectInTheCampaign() throws Exception {
        Phone.startToMainMenu(true);
        Phone.choose(4);
        Phone.waitForMenu(7);
        Phone.press(49);
        Phone.press(52);
        Phone.press(55);
        assertFalse(Phone.canvas.isCheatUnlocked());
        Phone.press(57);
        assertTrue(Phone.canvas.isCheatUnlocked());

        Level level = new Level(1, 0).startCampaign();
        // Star, the digits 0 and 3, then hash choose level index 3; the run then waits for that
        // level's panel.
        level.key(42);
        level.key(48);
        level.key(51);
        level.key(35);
        level.until(4, 8);
        assertEquals(3, level.get("levelIndex"));
        assertEquals(1, level.get("variant"));
    }
}
