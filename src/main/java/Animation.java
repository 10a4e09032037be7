import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// Frame animations read from .anm3 files. The first line of a file names its sheet ("file.obj file.png");
// each other line is one animation: its name, then per frame "region dx dy duration",
// then its named points as "NAME x y".
public final class Animation {
    private static final Hashtable files = new Hashtable();
    private FontData sheet;
    private int[][] frames;
    private Hashtable points = new Hashtable();
    private int duration;

    private Animation(FontData sheet, String[] words) {
        this.sheet = sheet;
        int count = 0;
        while (1 + count * 4 < words.length && isNumber(words[1 + count * 4])) {
            ++count;
        }

        this.frames = new int[count][4];
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j < 4; ++j) {
                this.frames[i][j] = Integer.parseInt(words[1 + i * 4 + j]);
            }

            this.duration += this.frames[i][3];
        }

        for (int i = 1 + count * 4; i + 2 < words.length; i += 3) {
            this.points.put(words[i], new int[]{Integer.parseInt(words[i + 1]), Integer.parseInt(words[i + 2])});
        }
    }

    private static boolean isNumber(String word) {
        char first = word.charAt(0);
        return first == '-' || (first >= '0' && first <= '9');
    }

    // The animation of that name; its file is loaded when it is not.
    public static Animation get(String file, String name) {
        load(file);
        return (Animation) ((Hashtable) files.get(file)).get(name);
    }

    public int getDuration() {
        return this.duration;
    }

    public static void load(String file) {
        if (files.get(file) != null) {
            return;
        }

        Hashtable animations = new Hashtable();
        try {
            String[] lines = Text.readLines(GameCanvas.getMidlet(), file);
            String[] sheet = Text.words(lines[0]);
            FontData data = Painter.loadSprite(sheet[0], sheet[1]);
            for (int i = 1; i < lines.length; ++i) {
                String[] words = Text.words(lines[i]);
                animations.put(words[0], new Animation(data, words));
            }
        } catch (IOException e) {
            (new StringBuffer("Unable to load animations ")).append(file).append(": ").append(e.getMessage()).toString();
        }

        files.put(file, animations);
    }

    public static void unload(String file) {
        files.remove(file);
    }

    public static void release() {
        files.clear();
    }

    public static void reset() {
        release();
    }

    // The frame shown after that time: looped, or held on the last frame; reverse plays it backwards.
    int[] frameAt(long elapsed, boolean loop, boolean reverse) {
        if (loop && this.duration > 0) {
            elapsed %= this.duration;
        }

        if (reverse) {
            elapsed = this.duration - 1 - elapsed;
        }

        int end = 0;
        for (int i = 0; i < this.frames.length; ++i) {
            end += this.frames[i][3];
            if (elapsed < end) {
                return this.frames[i];
            }
        }

        return this.frames[this.frames.length - 1];
    }

    // Draws the frame for the time since start (start -1: since the clock's 0) at x, y.
    public static void draw(Graphics g, Animation animation, boolean flip, int x, int y, long time, long start, boolean loop, boolean reverse) {
        int[] frame = animation.frameAt(start == -1 ? time : time - start, loop, reverse);
        int left = flip ? x - frame[1] - animation.sheet.glyphs[frame[0]].width : x + frame[1];
        Painter.drawSprite(g, animation.sheet, frame[0], flip, left, y + frame[2]);
    }

    public static void drawNamed(Graphics g, String name, String file, boolean flip, int x, int y, long time, long start, boolean loop, boolean reverse) {
        draw(g, get(file, name), flip, x, y, time, start, loop, reverse);
    }

    public static int getValue(String file, String name, String point, boolean horizontal) {
        return getAnchor(get(file, name), point, horizontal);
    }

    // The named point's x (horizontal) or y.
    public static int getAnchor(Animation animation, String point, boolean horizontal) {
        int[] position = (int[]) animation.points.get(point);
        return horizontal ? position[0] : position[1];
    }
}
