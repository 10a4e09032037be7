/*
 * Choosing Exit, item 8, opens the question menu 9; the 5 key answers yes and the game stops
 * within five seconds.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        Phone.startToMainMenu(true);
        Phone.choose(8);
        Phone.waitForMenu(9);
        Phone.press(53);
        for (int i = 0; i < 100 && GameCanvas.isRunning(); i++) {
            Thread.sleep(50);
        }
        assertFalse(GameCanvas.isRunning());
    }
}
