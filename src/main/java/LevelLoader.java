import java.io.IOException;
import java.util.Vector;

// Reads a level map, name.map: its first line is the map's width in pixels,
// then one entry a line: "layer x y tile" (layer 0 the balls, layer 1 the shooter's queue in order).
public final class LevelLoader {
    public static int width;
    private static Vector[] layers;

    public static void load(String name) throws IOException {
        String[] lines = Text.readLines(GameCanvas.getMidlet(), name + ".map");
        width = Integer.parseInt(lines[0].trim());
        layers = new Vector[]{new Vector(), new Vector()};
        for (int i = 1; i < lines.length; ++i) {
            String[] words = Text.words(lines[i]);
            layers[Integer.parseInt(words[0])].addElement(new int[]{Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])});
        }
    }

    // The layer's entries in file order: x, y, tile.
    public static int[][] entries(int layer) {
        int[][] entries = new int[layers[layer].size()][];
        layers[layer].copyInto(entries);
        return entries;
    }

    public static void unload() {
        layers = null;
    }
}
