import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Loads images and sprite sheets, draws their regions and keeps the clip.
// A sheet's .obj holds one region a line: "id x y width height" in its png.
public final class Painter {
    private static final Hashtable sheets = new Hashtable();
    private static final Vector kept = new Vector();
    private static final Rect clip = new Rect(0, 0, 240, 320);
    private static Graphics graphics;

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            (new StringBuffer("Unable to load image ")).append(name).append(": ").append(e.getMessage()).toString();
            return null;
        }
    }

    public static FontData loadSprite(String obj, String png) {
        FontData data = getResource(obj, png);
        if (data == null) {
            data = new FontData(readGeometry(obj), loadImage(png));
            sheets.put(obj + " " + png, data);
        }

        return data;
    }

    // Reads the regions of a .obj file; the array has a place for every id up to the highest.
    static Rect[] readGeometry(String obj) {
        String[] lines;
        try {
            lines = Text.readLines(GameCanvas.getMidlet(), obj);
        } catch (IOException e) {
            (new StringBuffer("Unable to load geometry ")).append(obj).append(": ").append(e.getMessage()).toString();
            return new Rect[0];
        }

        int[][] values = new int[lines.length][];
        int count = 0;
        for (int i = 0; i < lines.length; ++i) {
            String[] words = Text.words(lines[i]);
            values[i] = new int[words.length];
            for (int j = 0; j < words.length; ++j) {
                values[i][j] = Integer.parseInt(words[j]);
            }

            count = Math.max(count, values[i][0] + 1);
        }

        Rect[] glyphs = new Rect[count];
        for (int i = 0; i < values.length; ++i) {
            glyphs[values[i][0]] = new Rect(values[i][1], values[i][2], values[i][3], values[i][4]);
        }

        return glyphs;
    }

    // The sheet of these two files, or null when it is not loaded.
    public static FontData getResource(String obj, String png) {
        return (FontData) sheets.get(obj + " " + png);
    }

    // Loads the sheet with the png of the same name.
    public static FontData loadResource(String obj) {
        return loadSprite(obj, obj.substring(0, obj.lastIndexOf('.')) + ".png");
    }

    // Keeps the sheet loaded through flush().
    public static void cache(FontData data) {
        if (!kept.contains(data)) {
            kept.addElement(data);
        }
    }

    public static void release(FontData data) {
        kept.removeElement(data);
        Object found = null;
        Enumeration keys = sheets.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (sheets.get(key) == data) {
                found = key;
            }
        }

        if (found != null) {
            sheets.remove(found);
        }
    }

    public static void release(String obj, String png) {
        FontData data = getResource(obj, png);
        if (data != null) {
            release(data);
        }
    }

    // Releases every sheet of the geometry file.
    public static void unload(String obj) {
        releaseAll(obj);
    }

    // Releases the sheets that are not kept.
    public static void flush() {
        releaseAll(null);
    }

    private static void releaseAll(String obj) {
        Vector found = new Vector();
        Enumeration keys = sheets.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            FontData data = (FontData) sheets.get(key);
            if (obj != null ? key.startsWith(obj + " ") : !kept.contains(data)) {
                found.addElement(data);
            }
        }

        for (int i = 0; i < found.size(); ++i) {
            release((FontData) found.elementAt(i));
        }
    }

    public static void drawSprite(Graphics g, FontData data, int id, boolean flip, int x, int y) {
        Rect region = data.glyphs[id];
        graphics = g;
        applyClip();
        g.drawRegion(data.image, region.x, region.y, region.width, region.height, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static Rect getClip() {
        return new Rect(clip.x, clip.y, clip.width, clip.height);
    }

    // Narrows the clip to its overlap with the rectangle.
    public static void clipRect(int x, int y, int width, int height) {
        int right = Math.min(clip.x + clip.width, x + width);
        int bottom = Math.min(clip.y + clip.height, y + height);
        clip.x = Math.max(clip.x, x);
        clip.y = Math.max(clip.y, y);
        setClip(clip.x, clip.y, Math.max(0, right - clip.x), Math.max(0, bottom - clip.y));
    }

    public static void setClip(Rect rect) {
        setClip(rect.x, rect.y, rect.width, rect.height);
    }

    public static void setClip(int x, int y, int width, int height) {
        clip.x = x;
        clip.y = y;
        clip.width = width;
        clip.height = height;
        applyClip();
    }

    public static void resetClip() {
        setClip(0, 0, 240, 320);
    }

    // The clip calls take no Graphics: they act on the one last drawn with.
    private static void applyClip() {
        if (graphics != null) {
            graphics.setClip(clip.x, clip.y, clip.width, clip.height);
        }
    }
}
