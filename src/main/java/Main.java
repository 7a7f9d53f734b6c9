/*
 * Launches the game as a MIDlet: the first start builds one GameState, shows it on the display and
 * runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    private GameState game;

    protected void startApp() {
        // The null check stops a later startApp call from creating a second game and thread.
        if (this.game == null) {
            this.game = new GameState(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(this.game);
            new Thread(this.game).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
