import javax.microedition.midlet.MIDlet;

// The start: runs the game canvas on its own thread once.
public final class GameMIDlet extends MIDlet {
    /**
     * Null until the first startApp.
     */
    private GameCanvas canvas;

    // The first start runs the game; a later one brings it back from pauseApp.
    // Both hold the canvas's lock, as its game loop does while it reads the pause flags.
    protected void startApp() {
        // Only the first start makes the canvas and its thread; a resume must not start a second
        // game loop.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            (new Thread(this.canvas)).start();
        } else {
            synchronized (this.canvas) {
                GameCanvas.resumeGame();
            }
        }
    }

    protected void pauseApp() {
        synchronized (this.canvas) {
            GameCanvas.pauseGame();
        }
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopGame();
    }
}
