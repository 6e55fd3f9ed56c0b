package midp.trid.units;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts MrsM (again after a test quits it) in MicroEmulator's headless host, stops its loop, and then lets each test drive Game tick by tick.
public abstract class GameHarness {
    /**
     * Key codes for keyPressed. '0' has no game action, so it gives Game.ACTION.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, ACTION = '0';
    static Game game;

    @Before
    public void startLevelOne() throws Exception {
        // A test that quits the midlet forces a fresh start.
        if (game == null || MIDletBridge.getCurrentMIDlet() == null) {
            game = null;
            Headless.main(new String[] {"--appclassloader", "system", "midp.trid.units.MrsM"});
            // Waits up to 100 × 100 ms for the Game canvas.
            for (int i = 0; i < 100 && game == null; i++) {
                Thread.sleep(100);
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof Game) {
                    game = (Game) Display.getDisplay(midlet).getCurrent();
                }
            }
            // Stops the loop so that only the tests call tick.
            game.setRunning(false);
            game.gameThread.join();
        }
        // Every test starts again at level 1.
        game.init();
        // Marking both dialogs as shown keeps them from interrupting the tests.
        Game.speakerDialogShown = Game.rogueDialogShown = true;
    }

    static void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }

    // holds the key down for n ticks
    static void hold(int keyCode, int n) throws Exception {
        // The press reaches the first tick as a fresh hit. The rest see only the held key.
        game.keyPressed(keyCode);
        ticks(n);
        game.keyReleased(keyCode);
    }

    // walks the player from the cell west of the unit eastward into it
    static void walkInto(Unit u) throws Exception {
        place(u.y >> 12, (u.x >> 12) - 1, 0);
        hold(UP, 8);
    }

    static Unit place(int row, int col, int heading) {
        Unit p = Game.playerUnit;
        p.x = col * 4096 + 2048;
        p.y = row * 4096 + 2048;
        // Sets viewAngle too, as targeting reads it before the player moves.
        p.heading = Game.viewAngle = heading;
        return p;
    }
}
