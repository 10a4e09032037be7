import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// Runs the game in MicroEmulator's headless phone and hands keys to its canvas as the phone does.
final class Phone {
    static GameCanvas canvas;

    // Starts the MIDlet and waits for the sound question.
    static void start() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "GameMIDlet"});
        waitForMenu(0);
        canvas = (GameCanvas) Display.getDisplay(GameCanvas.getMidlet()).getCurrent();
    }

    static PopupMenu menu() throws Exception {
        return (PopupMenu) field("menu");
    }

    static Object field(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    // Waits until the menu of that id is fully open.
    static PopupMenu waitForMenu(int id) throws Exception {
        for (int i = 0; i < 300; i++) {
            PopupMenu menu = menu();
            if (menu != null && menu.getId() == id && menu.isScrolling()) {
                return menu;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("menu " + id + " did not open");
    }

    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Thread.sleep(250);
    }
}
