/*
 * Drives the action key on level one's two doors. The fixed door at row 4, column 7 opens from its
 * front over sixteen ticks. The movable one at row 10, column 7 is pushed from behind and then
 * opens from the cell it left, and blocked or empty cases change nothing.
 */
package midp.trid.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoorTest extends GameHarness {

    @Test
    public void actionKeyOpensTheDoorFromItsFrontOverSixteenTicks() throws Exception {
        Door door = game.doorAt(4, 7);
        Unit p = place(4, 6, 0);
        hold(ACTION, 1);
        // The ACTION press latches once: the first tick starts the door, then one step a tick
        // gives 1 + 14 = 15 steps, still shut.
        ticks(14);
        assertEquals(15, door.steps);
        assertEquals(12, Game.tiles[4][7]);
        // Collision cell (18, 29) lies inside tile (4, 7).
        assertTrue(Game.isBlocked(Game.collisionMap, 4 * 4 + 2, 7 * 4 + 1));
        ticks(1);
        assertTrue(door.isDone());
        assertEquals(0, Game.tiles[4][7]);
        assertFalse(Game.isBlocked(Game.collisionMap, 4 * 4 + 2, 7 * 4 + 1));
        hold(UP, 16);
        // Sixteen ticks of 512 units carry the player through the doorway into column 8.
        assertEquals(8, p.x >> 12);
    }

    @Test
    public void movableDoorIsPushedFromBehindAndThenOpensFromTheCellItLeft() throws Exception {
        Door door = game.doorAt(10, 7);
        place(10, 6, 0);
        hold(ACTION, 1);
        assertEquals(0, Game.tiles[10][7]);
        assertEquals(11, Game.tiles[10][8]);
        assertEquals(8, door.col);
        assertEquals(7, door.otherCol);
        place(10, 7, 0);
        // From the vacated cell the player stands on the door's other side: one action step plus
        // 15 loop steps makes 16.
        hold(ACTION, 16);
        assertTrue(door.isDone());
    }

    @Test
    public void doorsThatCannotMoveWallsAndOpenSpaceIgnoreTheActionKey() throws Exception {
        // From column 8 facing -x the player is behind the fixed door, so even 20 ticks leave it
        // shut.
        place(4, 8, 180);
        hold(ACTION, 20);
        assertEquals(12, Game.tiles[4][7]);
        assertEquals(0, game.doorAt(4, 7).steps);
        place(1, 1, 180);
        hold(ACTION, 1);
        place(2, 2, 0);
        hold(ACTION, 1);
        assertEquals(0, game.doorAt(10, 7).steps);
    }

    @Test
    public void doorIsNotPushedIntoAnOccupiedFrontCell() throws Exception {
        Unit battery = game.units[1];
        // units[1] is moved into the cell beyond the door, which blocks the push.
        battery.x = 8 * 4096 + 2048;
        battery.y = 10 * 4096 + 2048;
        place(10, 6, 0);
        hold(ACTION, 1);
        assertEquals(11, Game.tiles[10][7]);
        assertEquals(0, Game.tiles[10][8]);
    }
}
