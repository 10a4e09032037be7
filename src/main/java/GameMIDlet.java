import javax.microedition.midlet.MIDlet;

// The start: runs the game canvas on its own thread once.
public final class GameMIDlet extends MIDlet {
    private Thread thread;

    // The first start runs the game; a later one brings it back from pauseApp.
    protected void startApp() {
        if (this.thread == null) {
            this.thread = new Thread(new GameCanvas(this));
            this.thread.start();
        } else {
            GameCanvas.resumeGame();
        }
    }

    protected void pauseApp() {
        GameCanvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopGame();
    }
}
