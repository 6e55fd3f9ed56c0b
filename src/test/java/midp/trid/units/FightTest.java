/*
 * Checks fighting on the real levels: picking and firing commands, projectiles bursting on units
 * and walls, enemies turning, freezing after a hit and dying, enemy fire ending and restarting the
 * game, and the companion's bombs. The last test pins down the angle convention of bearingTo and
 * bumpWall. Keys and positions are set through GameHarness, and projectiles are found by their
 * group.
 */
package midp.trid.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest extends GameHarness {

    /**
     * Returns the first active projectile slot of the given group, searching only from spawnStart,
     * or null.
     */
    static Unit flying(int group) {
        for (int i = Game.spawnStart; i < game.units.length; i++) {
            if (game.units[i].active && game.units[i].group == group) {
                return game.units[i];
            }
        }
        return null;
    }

    @Test
    public void commandsArePickedAndUsedOnceTheirFramesEnd() throws Exception {
        Unit enemy = game.units[2];
        Unit p = place(4, 9, 0);
        // '9' moves to the next command. The first fire hurts the enemy 3000 units ahead down to
        // 94, and a second fire at once is ignored while the animation runs.
        hold('9', 1);
        enemy.x = p.x + 3000;
        hold(FIRE, 1);
        assertEquals(94, enemy.health);
        hold(FIRE, 1);
        assertEquals(94, enemy.health);
        // Three ticks end the animation, so fire works again.
        ticks(3);
        hold('9', 1);
        enemy.x = p.x + 3000;
        hold(FIRE, 1);
        assertEquals(88, enemy.health);
        assertNull(flying(3));
        ticks(3);
        // Turned to 90 degrees, the same command launches a group 3 projectile instead of a direct
        // hit.
        p.heading = 90;
        hold(FIRE, 1);
        assertNotNull(flying(3));
        ticks(3);
        hold('9', 1);
        hold(FIRE, 1);
        assertNotNull(flying(4));
        // '7' steps back: (3 + 5) % 6 = 2.
        hold('7', 1);
        assertEquals(2, game.command);
    }

    @Test
    public void projectilesBurstOnTheFirstUnitTheyReachOrOnAWall() throws Exception {
        Unit enemy = game.units[2];
        enemy.heading = 180;
        place(4, 10, 0);
        // Command 3 sends a group 4 projectile at the enemy that faces the player: within five
        // ticks it bursts (state 3) and the enemy loses 11 health, and eight more ticks end the
        // burst. Fired at the wall from (1,1), it bursts after one tick.
        game.command = 3;
        hold(FIRE, 1);
        Unit shot = flying(4);
        ticks(5);
        assertEquals(89, enemy.health);
        assertEquals(3, shot.state);
        ticks(8);
        assertFalse(shot.active);
        place(1, 1, 180);
        hold(FIRE, 1);
        shot = flying(4);
        ticks(1);
        assertEquals(3, shot.state);
    }

    @Test
    public void enemiesTurnOnThePlayerStandStunnedAndDie() throws Exception {
        Game.level = 4;
        game.loadLevel();
        // Units 3 and 4 on level 4 start with 1200 and 400 health.
        assertEquals(1200, game.units[3].health);
        assertEquals(400, game.units[4].health);
        Game.level = 2;
        game.loadLevel();
        Unit enemy = game.units[1];
        // On level 2 the first enemy turns to about 90 degrees within one tick, stands frozen for
        // five ticks after a small hit, and is dead within ten ticks of a fatal one, after which
        // it no longer moves.
        place(11, 10, 270);
        ticks(1);
        assertTrue(Math.abs(Game.angleDiff(enemy.heading, 90)) < 5);
        enemy.takeDamage(10);
        int x = enemy.x, y = enemy.y, heading = enemy.heading;
        ticks(5);
        assertEquals(x, enemy.x);
        assertEquals(y, enemy.y);
        assertEquals(heading, enemy.heading);
        enemy.takeDamage(500);
        ticks(10);
        assertTrue(enemy.isDead());
        ticks(1);
        assertEquals(x, enemy.x);
    }

    @Test
    public void enemyFireHurtsThePlayerUntilTheGameIsOverAndAKeyRestartsTheLevel() throws Exception {
        Game.level = 2;
        game.loadLevel();
        Unit enemy = game.units[1];
        // These values let the enemy fire on the first tick, which sets lastShotTime to now.
        enemy.idleTimer = 30;
        enemy.lastShotTime = game.now - 3000;
        Unit p = place(4, 10, 270);
        p.health = 10;
        ticks(1);
        assertEquals(game.now, enemy.lastShotTime);
        assertNotNull(flying(3));
        ticks(6);
        // One shot costs 6 health, from 10 down to 4, and the status line follows. lastShotTime
        // lies six ticks back, so no second shot was fired.
        assertEquals(4, p.health);
        assertTrue(Game.status.startsWith("H4 "));
        assertEquals(game.now - 6 * Game.TICK, enemy.lastShotTime);
        p.health = 1;
        enemy.lastShotTime = game.now - 3000;
        // With 1 health, further shots end the game; any key then reloads level 2 with a fresh
        // player on 99.
        ticks(20);
        assertEquals(Game.DEAD, Game.gameState);
        hold(FIRE, 1);
        assertEquals(Game.PLAY, Game.gameState);
        assertEquals(99, Game.playerUnit.health);
        assertEquals(2, Game.level);
    }

    @Test
    public void companionBombsTheEnemyItFacesButNeverThroughThePlayer() throws Exception {
        walkInto(game.units[5]);
        Unit c = Game.companion, enemy = game.units[2];
        Game.bombs = 2;
        // Each case gives the player's column, the companion's column and the bombs left, with the
        // enemy at column 12 on the same row. With the player between them (player 10, companion
        // 8) no bomb is thrown; with the companion nearer the enemy, one is.
        int[][] cases = {{10, 8, 2}, {8, 10, 1}};
        for (int i = 0; i < cases.length; i++) {
            Unit p = place(4, cases[i][0], 0);
            c.x = cases[i][1] * 4096 + 2048;
            c.y = enemy.y = p.y;
            enemy.x = 12 * 4096 + 2048;
            // Setting lastShotTime 3000 ms back lets the companion attack on this tick.
            c.lastShotTime = game.now - 3000;
            ticks(1);
            assertEquals(cases[i][2], Game.bombs);
        }
        assertNotNull(flying(6));
    }

    @Test
    public void bearingOnASharedRowAndAShotAtOneEightyGoWest() throws Exception {
        Unit u = game.units[Game.spawnStart];
        u.x = u.y = 5 * 4096 + 2048;
        // bearingTo gives 0 for a point one tile lower in x and 180 for one higher.
        assertEquals(0, u.bearingTo(u.x - 4096, u.y));
        assertEquals(180, u.bearingTo(u.x + 4096, u.y));
        assertTrue(Math.abs(Game.angleDiff(u.bearingTo(u.x + 4096, u.y + 8), 180)) < 2);
        u.heading = 180;
        u.bumpWall();
        // bumpWall at heading 180 takes the unit back 1024 units in x, one collision cell.
        assertEquals(5 * 4096 + 1024, u.x);
    }
}
