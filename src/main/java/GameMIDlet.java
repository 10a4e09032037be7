import javax.microedition.midlet.MIDlet;

// The start: runs the game canvas on its own thread once.
public final class GameMIDlet extends MIDlet {
    private Thread thread;

    protected void startApp() {
        if (this.thread == null) {
            this.thread = new Thread(new GameCanvas(this));
            this.thread.start();
        }
    }

    protected void pauseApp() {
        GameCanvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopGame();
    }
}
