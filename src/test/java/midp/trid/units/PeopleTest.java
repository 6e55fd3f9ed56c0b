/*
 * JUnit tests that play the game through GameHarness, walking the player into units, holding keys
 * and running ticks, then checking the static fields of Game. They cover pickups and their
 * messages, the dialog, line-of-sight targeting, the companion, and transports that change levels.
 * Each test depends on which unit sits at each index of game.units for the level that is loaded.
 */
package midp.trid.units;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PeopleTest extends GameHarness {

    /**
     * A taken unit leaves the map, and the pending message must be the entry at that index of
     * Game.messages.
     */
    static void assertTaken(Unit u, int message) {
        assertFalse(u.active);
        assertTrue(Game.messagePending);
        assertEquals(Game.messages[message], Game.message);
    }

    @Test
    public void pickUpsLeaveTheMapWithTheirMessages() throws Exception {
        walkInto(game.units[1]);
        assertTaken(game.units[1], 10);
        assertEquals(16, Game.battery);
        // The status line shows the new battery value after B, here 16.
        assertEquals("H99 A0 B16 M0 L1", Game.status);
        walkInto(game.units[4]);
        assertTaken(game.units[4], 11);
        assertEquals(1, Game.ammo);
        // Health is lowered first so the pickup's effect can be seen when it brings health back to
        // 99.
        Game.playerUnit.health = 50;
        walkInto(game.units[3]);
        assertTaken(game.units[3], 8);
        assertEquals(99, Game.playerUnit.health);
        walkInto(game.units[5]);
        assertTaken(game.units[5], 7);
        assertTrue(Game.companionActive);
        // Level 2 is loaded so that index 2 holds the bomb pickup, which gives 44 bombs.
        Game.level = 2;
        game.loadLevel();
        walkInto(game.units[2]);
        assertTaken(game.units[2], 9);
        assertEquals(44, Game.bombs);
    }

    @Test
    public void fromLevelThreeBombsAndTheRogueSayOtherThingsAndADeadCompanionStaysDead() throws Exception {
        Game.level = 3;
        game.loadLevel();
        walkInto(game.units[4]);
        assertTaken(game.units[4], 12);
        // With companion state 0 the unit at index 2 stays on the map and no companion joins; with
        // state 2 it is taken with message 13.
        Game.companion.state = 0;
        walkInto(game.units[2]);
        assertTrue(game.units[2].active);
        assertFalse(Game.companionActive);
        Game.companion.state = 2;
        walkInto(game.units[2]);
        assertTaken(game.units[2], 13);
    }

    @Test
    public void dialogOpensOnceStopsTheWorldScrollsAndClosesOnFire() throws Exception {
        Game.speakerDialogShown = false;
        Unit p = place(6, 1, 0);
        hold(UP, 6);
        assertEquals(Game.DIALOG, Game.gameState);
        int x = p.x;
        // Fire pressed right after opening does not close the dialog, and the player does not move
        // while the game is in DIALOG.
        hold(FIRE, 1);
        hold(UP, 1);
        assertEquals(Game.DIALOG, Game.gameState);
        assertEquals(x, p.x);
        assertEquals(0, Game.dialogScroll);
        hold(DOWN, 1);
        assertEquals(1, Game.dialogScroll);
        // Every wrapped line must fit in the screen width minus 24 and must not start with a
        // space.
        for (int i = 0; i < Game.dialog.lineCount; i++) {
            assertFalse(Game.dialog.lines[i].startsWith(" "));
            assertTrue(Game.font.stringWidth(Game.dialog.lines[i]) <= Game.screenWidth - 24);
        }
        // An explicit newline in the text forces a line break.
        assertArrayEquals(new String[] {"Go", "M"}, new WordWrapper(Game.font, "Go\nM", 100).lines);
        ticks(2);
        hold(FIRE, 1);
        assertEquals(Game.PLAY, Game.gameState);
        // A second approach to the same spot leaves the game in PLAY, so the dialog opens only
        // once.
        place(6, 1, 0);
        hold(UP, 6);
        assertEquals(Game.PLAY, Game.gameState);
    }

    @Test
    public void unitBehindAWallGetsNoTarget() throws Exception {
        Unit enemy = game.units[2];
        place(4, 6, 0);
        ticks(1);
        assertFalse(enemy.firing);
        hold(ACTION, 16);
        // Moving the enemy to x 10, y 4.5 in 4096-unit steps gives it a clear line to the player.
        enemy.x = 10 * 4096;
        enemy.y = 4 * 4096 + 2048;
        ticks(1);
        assertTrue(enemy.firing);
    }

    @Test
    public void companionFollowsWithThePlayersHeadingAndComesToTheNextLevel() throws Exception {
        walkInto(game.units[5]);
        Unit c = Game.companion, p = place(10, 1, 90);
        hold(UP, 24);
        assertEquals(90, c.heading);
        // The distance cost is capped at 0x7fff, and a value under 400 means the companion keeps
        // up with the player.
        assertTrue(c.distanceCost(p.x, p.y, 0x7fff) < 400);
        assertTrue(c.y > 11 * 4096);
        walkInto(game.units[6]);
        ticks(45);
        assertEquals(2, Game.level);
        assertTrue(c.active);
        assertTrue(c.distanceCost(Game.playerUnit.x, Game.playerUnit.y, 0x7fff) < 300);
    }

    @Test
    public void transportChangesLevelsAndTheLastOneWinsAndQuits() throws Exception {
        walkInto(game.units[6]);
        assertTaken(game.units[6], 6);
        assertEquals(1, Game.transportMode);
        ticks(45);
        assertEquals(2, Game.level);
        assertFalse(Game.hasTransport);
        assertEquals(0, Game.transportMode);
        Game.level = 4;
        game.loadLevel();
        walkInto(game.units[1]);
        ticks(45);
        assertEquals(Game.WON, Game.gameState);
        hold(FIRE, 1);
        assertNull(MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void secondTransportIsNotTakenWhileTheLevelChanges() throws Exception {
        // Setting transportMode to 1 mimics a level change already under way, so the transport is
        // not taken.
        Game.transportMode = 1;
        walkInto(game.units[6]);
        assertTrue(game.units[6].active);
        assertFalse(Game.hasTransport);
    }
}
