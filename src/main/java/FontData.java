import javax.microedition.lcdui.Image;

// The regions of one .obj geometry file, drawn from one png.
public final class FontData {
    public Rect[] glyphs;
    public Image image;

    FontData(Rect[] glyphs, Image image) {
        this.glyphs = glyphs;
        this.image = image;
    }
}
