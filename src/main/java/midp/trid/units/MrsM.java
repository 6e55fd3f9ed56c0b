package midp.trid.units;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MrsM extends MIDlet {
    private Game dg;
    public MrsM() {
    }

    public void startApp() {
        try {
            System.gc();
            Display display = Display.getDisplay(this);
            if (dg != null) {
                dg.showNotify();
                return;
            }
            dg = new Game(this, display);
            dg.init();
            dg.showNotify();
            dg.setRunning(true);
            System.gc();
            dg.gameThread.start();
            display.setCurrent(dg);
        } catch (Exception e) {e.printStackTrace();}
    }

    public void pauseApp() {
        dg.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        dg.setRunning(false);
        dg.release(true);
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
