import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drives a GameLevel as GameCanvas does, with a clock of its own, paints each frame off screen, and reads its state.
final class Level {
    /**
     * Put in both key slots to mean no key.
     */
    static final int NO_KEY = 2147483642;
    final GameLevel level;
    final Graphics graphics = Image.createImage(240, 320).getGraphics();
    int time = 1000;
    boolean finished;

    Level(int mode, int savedLevel) {
        GameCanvas.setSavedLevel((byte) savedLevel);
        level = new GameLevel(Phone.canvas);
        level.setGameMode((byte) mode);
    }

    // One frame: the update on the next clock, then the paint.
    void frame() {
        // time += 40 runs first, so both arguments get the new clock: from 1000, both are 1040.
        finished = level.update(time += 40, time);
        level.paint(graphics);
    }

    void tick() {
        // -1 everywhere means no pointer is down this frame.
        level.setPointer(-1, -1, -1, -1, -1, -1);
        frame();
        level.setKeys(NO_KEY, NO_KEY);
    }

    void run(int milliseconds) {
        for (int end = time + milliseconds; time < end; ) {
            tick();
        }
    }

    void key(int code) {
        level.setKeys(code, NO_KEY);
        // A key takes three frames: in the first slot, then in the second, then cleared.
        frame();
        level.setKeys(NO_KEY, code);
        tick();
    }

    // Runs until the level reaches the state and sub-state (-1: any), at most a minute of its clock.
    void until(int state, int subState) throws Exception {
        // 1500 frames × 40 ms = 60 s.
        for (int i = 0; i < 1500; i++) {
            if (get("state") == state && (subState == -1 || get("subState") == subState)) {
                return;
            }
            tick();
        }
        throw new AssertionError("level stays in " + get("state") + "/" + get("subState"));
    }

    // Loads the level and closes its panel, up to the first aim.
    Level start() throws Exception {
        until(6, 16);
        return this;
    }

    Level startCampaign() throws Exception {
        until(4, 8);
        key(53);
        // A second panel may follow on the same sub-state; 5 closes it too.
        if (get("subState") == 8) {
            key(53);
        }
        return start();
    }

    // Drags the shooter to the column.
    void aim(int column) throws Exception {
        // Columns are 26 pixels apart, counted from the board's left edge.
        int x = get("boardLeft") + column * 26;
        level.setPointer(get("aimPanelX") + 1, get("aimPanelY") + 1, -1, -1, x, 300);
        frame();
        level.setPointer(-1, -1, x + 1, 300, -1, -1);
        frame();
        run(400);
    }

    // Picks the ball from the queue with the 3 key.
    void pick(int kind) throws Exception {
        // At most 10 presses; a kind that is not in the queue leaves the current pick.
        for (int i = 0; i < 10 && queue()[get("queueIndex")] != kind; i++) {
            key(51);
            run(400);
        }
    }

    // Shoots the ball at the column and waits for the board to settle.
    void shoot(int kind, int column) throws Exception {
        pick(kind);
        aim(column);
        key(53);
        run(200);
        until(6, -1);
        // Sub-state 16 is the aim again; a win or loss leaves state 6 and ends the wait.
        for (int i = 0; i < 1500 && get("subState") != 16 && get("state") == 6; i++) {
            tick();
        }
        run(200);
    }

    int[][] board() throws Exception {
        return (int[][]) field("board");
    }

    int[] queue() throws Exception {
        return (int[]) field("queue");
    }

    int get(String name) throws Exception {
        Object value = field(name);
        // Booleans read as 1 or 0, so flags like chainActive compare as ints.
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    Object field(String name) throws Exception {
        Field field = GameLevel.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(level);
    }

    void set(String name, int value) throws Exception {
        Field field = GameLevel.class.getDeclaredField(name);
        field.setAccessible(true);
        // setInt fails on a byte field, so levelIndex and the like can't be set here.
        field.setInt(level, value);
    }
}
