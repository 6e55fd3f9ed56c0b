/*
 * Checks level one's start state, the rendered view, walking, turning, strafing, wall stops,
 * pausing and quitting. It also covers the angle helpers, the collision border and how the level
 * file is parsed. Each test starts from a freshly initialised level one set up by GameHarness.
 */
package midp.trid.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest extends GameHarness {

    /**
     * Renders one frame off-screen and reads the centre pixel at a quarter of the height, above
     * the horizon.
     */
    static int pixelAboveHorizon() {
        Image screen = Image.createImage(game.getWidth(), game.getHeight());
        game.render(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, game.getWidth() / 2, game.getHeight() / 4, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void startShowsLevelOneInThreeDimensionsWithItsStatusLine() throws Exception {
        assertEquals(1, Game.level);
        assertEquals(Game.PLAY, Game.gameState);
        assertEquals("H99 A0 B0 M0 L1", Game.status);
        place(1, 1, 180);
        // Facing 180 from (1,1), the adjacent wall covers the sample, shaded to half: 0x808080 >>
        // 1.
        assertEquals(Game.WALL_COLORS[1] >> 1, pixelAboveHorizon());
        place(1, 1, 90);
        // Facing 90, the sample shows the ceiling colour.
        assertEquals(0x303040, pixelAboveHorizon());
    }

    @Test
    public void walkTurnAndStrafeUntilWallsStopThePlayer() throws Exception {
        Unit p = place(1, 1, 90);
        // Eight ticks of 512 units make exactly one tile.
        hold(UP, 8);
        assertEquals(2 * 4096 + 2048, p.y);
        hold(DOWN, 8);
        assertEquals(4096 + 2048, p.y);
        // 15 ticks of 6 degrees turn from 90 to 180.
        hold(RIGHT, 15);
        assertEquals(180, p.heading);
        hold(LEFT, 15);
        hold('1', 16);
        assertEquals(2 * 4096 + 2048, p.x);
        // Each corner case walks 10 ticks into the border and must stop inside its cell on an
        // unblocked collision cell.
        int[][] corners = {{1, 1, 180}, {1, 1, 270}, {14, 14, 0}, {14, 14, 90}};
        for (int i = 0; i < corners.length; i++) {
            place(corners[i][0], corners[i][1], corners[i][2]);
            hold(UP, 10);
            assertFalse(Game.isBlocked(Game.collisionMap, p.y >> 10, p.x >> 10));
            assertEquals(corners[i][0], p.y >> 12);
            assertEquals(corners[i][1], p.x >> 12);
        }
    }

    @Test
    public void pausedGameStandsStillResumesAsItWasAndTheQuitKeyDestroysTheMidlet() throws Exception {
        Unit p = place(1, 1, 90);
        MrsM midlet = (MrsM) MIDletBridge.getCurrentMIDlet();
        // While paused, ticks leave the player in place; after startApp, four ticks move it 4 *
        // 512.
        midlet.pauseApp();
        hold(UP, 4);
        assertEquals(4096 + 2048, p.y);
        midlet.startApp();
        hold(UP, 4);
        assertEquals(4096 + 2048 + 4 * 512, p.y);
        // '#' quits, so no midlet remains current.
        game.keyPressed('#');
        assertNull(MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void anglesFoldIntoOneTurn() {
        assertEquals(20, Game.angleDiff(10, 350));
        assertEquals(-20, Game.angleDiff(350, 10));
        assertEquals(180, Game.angleDiff(0, 180));
        assertEquals(270, Game.normalizeAngle(-90));
        assertEquals(0, Game.normalizeAngle(720));
    }

    @Test
    public void cellsOutsideTheMapAreBlocked() {
        boolean[][] map = Game.collisionMap;
        // 16 tiles with 4 collision cells each.
        assertEquals(64, map.length);
        assertTrue(Game.isBlocked(map, -1, 6));
        assertTrue(Game.isBlocked(map, 6, 64));
        // (4, 6) is blocked because its neighbours reach collision row 3, inside tile row 0, while
        // (6, 6) sees only tile (1, 1).
        assertTrue(Game.isBlocked(map, 4, 6));
        assertFalse(Game.isBlocked(map, 6, 6));
    }

    @Test
    public void levelFileIsReadIntoTilesDoorsAndUnits() {
        assertEquals(16, Game.tiles.length);
        assertEquals(1, Game.tiles[0][0]);
        // 'b' in the file gives door tile 12.
        assertEquals(12, Game.tiles[4][7]);
        assertEquals(0, Game.tiles[4][6]);
        assertEquals(2, game.doors.length);
        assertFalse(game.doors[0].movable);
        assertTrue(game.doors[1].movable);
        assertEquals(10, game.doors[1].otherRow);
        assertEquals(8, game.doors[1].otherCol);
        // Six level units plus the companion.
        assertEquals(7, Game.unitCount);
        assertEquals(7, game.units[3].kind);
    }
}
