import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// Runs the game in MicroEmulator's headless phone and hands keys and taps to its canvas as the phone does.
final class Phone {
    static GameCanvas canvas;

    // Starts the MIDlet (with the test JAD's properties when asked) and waits for the sound question.
    static void start(boolean withJad) throws Exception {
        // The system class loader lets the tests read the same static fields the game runs with.
        Headless.main(withJad ? new String[]{"--usesystemclassloader", "--propertiesjad", "target/test-classes/test.jad", "GameMIDlet"}
                : new String[]{"--usesystemclassloader", "GameMIDlet"});
        // Menu 0 is the sound question.
        waitForMenu(0);
        // The game's canvas is the display's current screen once that menu is up.
        canvas = (GameCanvas) Display.getDisplay(GameCanvas.getMidlet()).getCurrent();
    }

    static void start() throws Exception {
        start(false);
    }

    // Starts the game, answers the sound question and waits for the main menu.
    static PopupMenu startToMainMenu(boolean sound) throws Exception {
        start(true);
        if (!sound) {
            // 8 moves to No; 5 then answers.
            press(56);
        }
        press(53);
        return waitForMenu(2);
    }

    static PopupMenu menu() throws Exception {
        return (PopupMenu) field("menu");
    }

    static Object field(String name) throws Exception {
        return read(GameCanvas.class, null, name);
    }

    static Object read(Class type, Object object, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    // Waits until the menu of that id is fully open.
    static PopupMenu waitForMenu(int id) throws Exception {
        // Waits up to 300 × 50 ms = 15 s.
        for (int i = 0; i < 300; i++) {
            PopupMenu menu = menu();
            if (menu != null && menu.getId() == id && menu.isOpened()) {
                return menu;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("menu " + id + " did not open");
    }

    static void waitForNoMenu() throws Exception {
        for (int i = 0; i < 100 && menu() != null; i++) {
            Thread.sleep(50);
        }
    }

    // Moves the open menu's selection to the item and chooses it with 5.
    static void choose(int id) throws Exception {
        PopupMenu menu = menu();
        for (int i = 0; i < 16 && menu.getSelectedItemId() != id; i++) {
            // Up to 8 presses of 8 (down), then 8 of 2 (up); it stops once the item is selected.
            press(i < 8 ? 56 : 50);
        }
        press(53);
    }

    static void press(int key) throws Exception {
        // Press and release at once, then 250 ms for the game thread to act on them.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Thread.sleep(250);
    }

    static void tap(int x, int y) throws Exception {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        // Taps get 400 ms to take effect.
        Thread.sleep(400);
    }
}
