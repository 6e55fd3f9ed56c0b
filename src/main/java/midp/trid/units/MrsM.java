/*
 * Runs the midlet life cycle around one Game: the first startApp builds and initialises it, marks
 * it running, starts its thread and shows it, while later startApp calls only forward showNotify.
 * pauseApp forwards hideNotify, and destroyApp stops and releases the game before ending the
 * midlet.
 */
package midp.trid.units;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MrsM extends MIDlet {
    private Game game;
    public MrsM() {
    }

    public void startApp() {
        // Any exception during start-up is printed and swallowed.
        try {
            System.gc();
            Display display = Display.getDisplay(this);
            if (game != null) {
                game.showNotify();
                return;
            }
            game = new Game(this, display);
            game.init();
            game.showNotify();
            game.setRunning(true);
            System.gc();
            game.gameThread.start();
            display.setCurrent(game);
        } catch (Exception e) {e.printStackTrace();}
    }

    public void pauseApp() {
        game.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        game.setRunning(false);
        game.release(true);
        System.gc();
        this.notifyDestroyed();
    }

    public final void quit() {
        try {
            destroyApp(true);
            this.notifyDestroyed();
        } catch (Exception e) {e.printStackTrace();}
    }
}
