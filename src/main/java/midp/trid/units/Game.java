/*
 * Runs a first-person maze game on a MIDP GameCanvas: a thread calls tick to advance the world and
 * render to draw it every TICK milliseconds, while the key callbacks latch presses into bit masks
 * that tick consumes. loadLevel turns a square text map into the static tiles array and the doors,
 * and builds a fixed Unit array: the companion at index 0, level units up to unitCount, then
 * fifteen projectile slots. Most world state is static and shared with Unit, Door and Command,
 * such as tiles, collisionMap, the player and the supply counters. collisionMap is derived from
 * tiles and nothing updates it on its own, so buildCollision must run again whenever a tile
 * changes; rays and sight lines read tiles directly.
 */
package midp.trid.units;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class Game extends GameCanvas implements Runnable {
    /**
     * messages[gameState - DEAD] gives the text for DEAD (index 0) and WON (index 1), so these two
     * values must stay adjacent.
     */
    static final int PLAY = 1, DEAD = 2, WON = 3, DIALOG = 13;
    /**
     * Milliseconds per frame: run sleeps this long and tick adds it to now, so now is game time
     * that stands still while paused or outside PLAY.
     */
    static final int TICK = 50;
    // the bit of a key that has no game action (0 and *): open or push a door
    static final int ACTION = 1;
    // unit letters in the level files and the kinds that they stand for
    static final String UNIT_CHARS = "ABCDEXTSRMVK";
    /**
     * Parallel to UNIT_CHARS: 'X' maps to kind 15, and 'M', 'V' and 'K' map to 23, 24 and 25;
     * loadLevel treats kinds below 6, and kind 15, as enemies.
     */
    static final int[] UNIT_KINDS = {1, 2, 3, 4, 5, 15, 6, 7, 8, 23, 24, 25};
    /**
     * Indexed by wall tile 1 to 9; door tiles above 10 are drawn in one fixed colour instead.
     */
    static final int[] WALL_COLORS = {0, 0x808080, 0x7070b0, 0x709050, 0xa06040, 0x906090, 0x60a0a0, 0xa0a060, 0x606080, 0xa08080};
    /**
     * Indexed by unit kind, so it needs an entry for every kind up to 25; kind 10 is the
     * projectile colour.
     */
    static final int[] UNIT_COLORS = {0, 0xd02020, 0xe06010, 0xb02070, 0x902020, 0x601010, 0x20b0e0, 0x20d020,
        0xe0e020, 0xf0a020, 0xffffff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xc0a060, 0x40e0ff, 0x505050};

    /**
     * Sine per whole degree; render reads the cosine as sineTable[(a + 90) % 360], so angles must
     * already lie in 0..359.
     */
    public static int[] sineTable = new int[360];
    /**
     * [row][col] values: 0 open, 1-9 walls, 11-19 doors, 21 from '+'. A tile spans 4096 map units,
     * so a coordinate >> 12 is its cell.
     */
    public static byte[][] tiles;
    /**
     * Four cells per tile side, so a coordinate >> 10 is its cell; rebuilt from tiles by
     * buildCollision.
     */
    public static boolean[][] collisionMap;
    public static Unit playerUnit;
    public static Unit companion;
    public static boolean companionActive;
    /**
     * Slots of units[] that hold the companion and level units; projectiles follow from
     * spawnStart, which is set equal to it.
     */
    public static int unitCount;
    public static int spawnStart;
    public static int viewAngle;
    public static int ammo;
    public static int battery;
    public static int bombs;
    public static boolean hasTransport;
    public static int transportMode;
    public static int level;
    public static Font font;
    public static int screenWidth;
    public static int gameState;
    public static WordWrapper dialog;
    public static String[] dialogTexts = {
        "Mrs M, at last. They took the tower while you slept, and the doors no longer answer to the old codes. "
        + "Push the light doors out of their frames, open the others from the side that they face, and find "
        + "the transport on every floor. Take what you find: ammo, batteries, bombs. I have patched you up.",
        "Easy, I am not one of them. I ran from the machines on the lower floors and I know how they fight. "
        + "Take me along and give me bombs, and I will throw them at whatever stands in front of us, "
        + "never at you. Lead on, I will keep close behind you."
    };
    /**
     * First dialog line shown, moved by up and down.
     */
    public static int dialogScroll;
    /**
     * Ticks spent in the dialog; fire closes it only once this exceeds five.
     */
    public static int dialogTimer;
    public static boolean speakerDialogShown;
    public static boolean rogueDialogShown;
    public static String[] messages = {"You are dead: press a key", "You win! Press a key", "", "", "", "",
        "Transport found", "The rogue joins you", "Healed", "Bombs", "Battery +16", "Ammo +1",
        "More bombs", "The rogue is back"};
    public static String message = "";
    /**
     * While set, the status bar shows message instead of status; tick clears it after 40 ticks.
     */
    public static boolean messagePending;
    public static String status = "";
    public static int reloadBase = 2000;
    /**
     * Ticks the pending message has shown; updateStatus resets it, so the next message counts from
     * zero.
     */
    static int messageTicks;

    public Thread gameThread;
    private MrsM midlet;
    private volatile boolean running;
    private volatile boolean paused;
    /**
     * keys holds the bits of the keys now down. pressed latches each press until tick reads and
     * clears it under the object lock, so a press shorter than a tick is not lost.
     */
    private volatile int keys;
    private int pressed;
    private Random random = new Random();
    Unit[] units;
    Door[] doors;
    Command[] commands = new Command[6];
    /**
     * commandFrame is 0 when idle, else the animation frame being shown; fire is ignored until it
     * returns to 0.
     */
    int command;
    int commandFrame;
    long now;
    /**
     * Forward distance of the wall hit in each screen column; the ray pass fills it and the unit
     * pass reads it to hide sprites behind walls.
     */
    private int[] depth;

    static {
        try {
            for (int a = 0; a < 360; a++) {
                sineTable[a] = (int) (Unit.sinFixed(Unit.degToRad(a)) >> 10);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Game(MrsM midlet, Display display) {
        // false: key events still reach keyPressed and keyReleased.
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
        // Not started here; run loops only while running is set.
        gameThread = new Thread(this);
    }

    /**
     * Needs the canvas size: it sizes depth to the screen width, loads the six command strips
     * /command1.png to /command6.png, and resets the companion and the supplies before loading
     * level 1.
     */
    public void init() throws IOException {
        screenWidth = getWidth();
        depth = new int[screenWidth];
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; i < 6; i++) {
            commands[i] = new Command(i + 1, Image.createImage("/command" + (i + 1) + ".png"), 4, 1, 48, 32, 12, true);
        }
        // The companion must exist before loadLevel, which puts it into units[0] and places it.
        companion = new Unit(random, 0, 0, 0, true, 400, 9, 6);
        companionActive = speakerDialogShown = rogueDialogShown = false;
        ammo = battery = bombs = 0;
        level = 1;
        loadLevel();
    }

    // Reads the level file into tiles, links its doors and lays out the units: companion, level units, projectiles.
    void loadLevel() throws IOException {
        InputStream in = getClass().getResourceAsStream("/level" + level + ".txt");
        StringBuffer text = new StringBuffer();
        for (int c = in.read(); c != -1; c = in.read()) {
            // Carriage returns are dropped so that each row is followed by exactly one newline,
            // which the index arithmetic below needs.
            if (c != '\r') {
                text.append((char) c);
            }
        }
        in.close();
        // The map is square: its side is the length of the first line, and row r starts at r *
        // (size + 1).
        int size = text.toString().indexOf('\n');
        tiles = new byte[size][size];
        Vector found = new Vector();
        int rogueX = 0, rogueY = 0;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                char c = text.charAt(row * (size + 1) + col);
                // Cell centre in map units, e.g. col 3 gives 3 * 4096 + 2048 = 14336.
                int x = col * 4096 + 2048, y = row * 4096 + 2048;
                int kind = UNIT_CHARS.indexOf(c) < 0 ? 0 : UNIT_KINDS[UNIT_CHARS.indexOf(c)];
                if (c >= '1' && c <= '9') {
                    tiles[row][col] = (byte) (c - '0');
                } else if (c >= 'a' && c <= 'i') {
                    // Door letters 'a' to 'i' become tiles 11 to 19.
                    tiles[row][col] = (byte) (c - 'a' + 11);
                } else if (c == '+') {
                    tiles[row][col] = 21;
                } else if (c == '@') {
                    // '@' leaves its cell open and creates the player there.
                    playerUnit = new Unit(random, 100, x, y, true, 300, 0, 0);
                } else if (kind > 0) {
                    // Enemy kinds get group kind + 1 (kind 1 gives 2), kind 15 gets group 6 and
                    // friendly kinds group 0. The second argument equals the slot the unit will
                    // take in units, after the companion.
                    boolean enemy = kind < 6 || kind == 15;
                    found.addElement(new Unit(random, found.size() + 1, x, y, enemy, 400, kind,
                                              kind == 15 ? 6 : enemy ? kind + 1 : 0));
                    // Kind 8 ('R') marks where an inactive companion waits on this level.
                    if (kind == 8) {
                        rogueX = x;
                        rogueY = y;
                    }
                }
            }
        }
        // The doors are sized and linked from tiles before the collision map is built from the
        // same tiles.
        doors = new Door[Door.countMarkers(tiles, size)];
        Door.linkDoors(tiles, size, doors, level);
        buildCollision();
        unitCount = found.size() + 1;
        spawnStart = unitCount;
        // The fifteen slots after the level units hold projectiles of kind 10, three per group for
        // groups 2 to 6; e.g. slot unitCount + 7 gets group 2 + 7 / 3 = 4.
        units = new Unit[unitCount + 15];
        units[0] = companion;
        for (int i = 1; i < units.length; i++) {
            units[i] = i < unitCount ? (Unit) found.elementAt(i - 1)
                                     : new Unit(random, i, 0, 0, false, 300, 10, 2 + (i - unitCount) / 3);
        }
        // The companion goes with the player only if it was active and still alive; otherwise it
        // waits at the 'R' cell, or at 0,0 when the level has none.
        companionActive = companionActive && !companion.isDead();
        companion.active = companionActive;
        companion.x = companionActive ? playerUnit.x : rogueX;
        companion.y = companionActive ? playerUnit.y : rogueY;
        viewAngle = playerUnit.heading;
        hasTransport = false;
        transportMode = 0;
        gameState = PLAY;
        updateStatus();
    }

    // A collision cell is blocked where a wall or closed door stands within a quarter tile of it.
    static void buildCollision() {
        int n = tiles.length * 4;
        collisionMap = new boolean[n][n];
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                for (int d = 0; d < 9; d++) {
                    // Each collision cell checks the 3 by 3 collision cells around it, each mapped
                    // to its tile by >> 2, which binds after the additions. Cells on the edge
                    // reach row or column -1 or n, which tileAt reports as wall, so the border is
                    // always blocked.
                    collisionMap[r][c] |= tileAt(r + d / 3 - 1 >> 2, c + d % 3 - 1 >> 2) > 0;
                }
            }
        }
    }

    static int tileAt(int row, int col) {
        // Anything outside the map counts as wall 1, so rays and sight lines stop at the edge.
        return row < 0 || col < 0 || row >= tiles.length || col >= tiles.length ? 1 : tiles[row][col];
    }

    public static boolean isBlocked(boolean[][] map, int row, int col) {
        // Assumes a square map; cells outside it are blocked.
        return row < 0 || col < 0 || row >= map.length || col >= map.length || map[row][col];
    }

    public static int normalizeAngle(int a) {
        // Java's % keeps the sign, so -90 % 360 is -90 and needs 360 added to give 270.
        a %= 360;
        return a < 0 ? a + 360 : a;
    }

    public static int angleDiff(int a, int b) {
        // Signed shortest turn from b to a, in -179..180: angleDiff(10, 350) gives 20, and
        // angleDiff(0, 180) gives 180.
        int d = normalizeAngle(a - b);
        return d > 180 ? d - 360 : d;
    }

    public static int reloadDivisor(int distance, int centring) {
        // Falls with distance and never goes below 1: centring 4 gives 4 at distance 0, and 4 *
        // 256 / 1024 = 1 at distance 768.
        return Math.max(1, centring * 256 / (distance + 256));
    }

    public static Image cropImage(Image image, int x, int y, int w, int h) {
        return Image.createImage(image, x, y, w, h, Sprite.TRANS_NONE);
    }

    public static void preparePixels(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            // Magenta becomes a fully transparent 0, whatever its alpha was.
            if ((pixels[i] & 0xffffff) == 0xff00ff) {
                pixels[i] = 0;
            }
        }
    }

    public static void updateStatus() {
        // E.g. health 99, nothing collected, level 1 gives "H99 A0 B0 M0 L1".
        status = "H" + playerUnit.health + " A" + ammo + " B" + battery + " M" + bombs + " L" + level;
        messageTicks = 0;
    }

    public static void playSound(int n) {
        try {
            // n 0 plays a short high note (84, 80 ms) and any other n a longer low one (40, 200
            // ms); a MediaException is ignored.
            Manager.playTone(n == 0 ? 84 : 40, n == 0 ? 80 : 200, 80);
        } catch (MediaException e) {
        }
    }

    // true when no wall or closed door stands on the line between the two units
    static boolean inSight(Unit from, Unit to) {
        // Samples every 512 units of Manhattan distance and skips both ends: units one tile apart
        // in x give n = 8 and seven checks, and units less than 1024 apart are always in sight. A
        // door tile blocks until it is cleared, even while it opens.
        int n = Math.abs(to.x - from.x) + Math.abs(to.y - from.y) >> 9;
        for (int k = 1; k < n; k++) {
            if (tileAt(from.y + (to.y - from.y) * k / n >> 12, from.x + (to.x - from.x) * k / n >> 12) > 0) {
                return false;
            }
        }
        return true;
    }

    Door doorAt(int row, int col) {
        // Linear search; null when no door stands in the cell.
        for (int i = 0; i < doors.length; i++) {
            if (doors[i].row == row && doors[i].col == col) {
                return doors[i];
            }
        }
        return null;
    }

    // The action key: open the door ahead from its front, or push a movable one from behind.
    void useDoor() {
        // Rounds the heading to the nearest axis: 0 is +x, 1 is +y, 2 is -x and 3 is -y; e.g. 350
        // gives 395 / 90 % 4 = 0. This holds for headings from 0 to 359.
        int dir = (playerUnit.heading + 45) / 90 % 4;
        int row = playerUnit.y >> 12, col = playerUnit.x >> 12;
        int frow = row + (dir == 1 ? 1 : dir == 3 ? -1 : 0), fcol = col + (dir == 0 ? 1 : dir == 2 ? -1 : 0);
        Door d = doorAt(frow, fcol);
        // A door that is already opening is left alone.
        if (d == null || d.steps > 0) {
            return;
        }
        // Standing on the door's other side starts it opening; tick then runs its remaining steps.
        if (d.otherRow == row && d.otherCol == col) {
            d.advance();
        } else if (d.movable && d.otherRow == 2 * frow - row && d.otherCol == 2 * fcol - col) {
            // Any active, living companion or level unit in the target cell stops the push;
            // projectiles are not checked.
            for (int i = 0; i < unitCount; i++) {
                Unit u = units[i];
                if (u.active && !u.isDead() && u.y >> 12 == d.otherRow && u.x >> 12 == d.otherCol) {
                    return;
                }
            }
            // The door tile moves one cell ahead and its old cell opens; swapSides makes the
            // vacated cell its other side, and the collision map is rebuilt.
            tiles[d.otherRow][d.otherCol] = tiles[frow][fcol];
            tiles[frow][fcol] = 0;
            d.swapSides();
            buildCollision();
        }
    }

    // A flying projectile hurts the first fighting unit close to it, and bursts.
    void strike(Unit p) {
        // Index -1 stands for the player and 0 for the companion, which can be hit whatever
        // isGroundUnit reports; other level units are hit only when it is true. Only the first
        // match takes the cost of the projectile's group, and takeDamage(99) ends the projectile.
        for (int i = -1; i < unitCount; i++) {
            Unit u = i < 0 ? playerUnit : units[i];
            if ((i <= 0 || u.isGroundUnit()) && u.active && !u.isDead() && p.distanceCost(u.x, u.y, 256) < 48) {
                u.takeDamage(Command.commandCost(p.group));
                p.takeDamage(99);
                return;
            }
        }
    }

    void tick() throws Exception {
        int hit;
        synchronized (this) {
            // Presses are read and cleared under the same lock as keyPressed, so a press that
            // arrives now lands in the next tick.
            hit = pressed;
            pressed = 0;
        }
        // While paused, the presses just read are dropped and time does not advance.
        if (paused) {
            return;
        }
        if (gameState == DIALOG) {
            dialogTimer++;
            // In the dialog, up and down scroll within 0..lineCount-1 and the world stands still.
            if ((hit & UP_PRESSED) != 0 && dialogScroll > 0) {
                dialogScroll--;
            }
            if ((hit & DOWN_PRESSED) != 0 && dialogScroll < dialog.lineCount - 1) {
                dialogScroll++;
            }
            if ((hit & FIRE_PRESSED) != 0 && dialogTimer > 5) {
                gameState = PLAY;
            }
            return;
        }
        if (gameState != PLAY) {
            // After death any key reloads the level and all its units; after winning any key
            // quits.
            if (hit != 0 && gameState == DEAD) {
                loadLevel();
            } else if (hit != 0) {
                midlet.quit();
            }
            return;
        }
        now += TICK;
        // A message shows for just over 40 ticks, about two seconds.
        if (messagePending && ++messageTicks > 40) {
            messagePending = false;
        }
        for (int i = 0; i < doors.length; i++) {
            Door d = doors[i];
            // Each opening door advances one step per tick; when advance reports true its tile
            // becomes floor and collision is rebuilt.
            if (d.steps > 0 && !d.isDone() && d.advance()) {
                tiles[d.row][d.col] = 0;
                buildCollision();
            }
        }
        // The command animation shows one frame per tick and goes back to 0 after its last frame.
        if (commandFrame > 0 && ++commandFrame >= commands[command].frameCount) {
            commandFrame = 0;
        }
        int px = playerUnit.x, py = playerUnit.y;
        // Sight pass over the companion and the level units: each records its bearing, and becomes
        // a target when it lies within 30 degrees of the view (the half-width that render draws)
        // and in line of sight.
        for (int i = 0; i < unitCount; i++) {
            Unit u = units[i];
            u.resetTarget();
            if (u.active && !u.isDead()) {
                int angle = u.bearingTo(px, py);
                int spread = Math.abs(angleDiff(angle, viewAngle));
                u.aimAngle = angle;
                if (spread <= 30 && inSight(playerUnit, u)) {
                    u.setTarget(u.distanceCost(px, py, 0x7fff), spread, angle);
                }
                if (i > 0) {
                    // Level units also record their distance and bearing to the companion.
                    u.nearestDistance = u.distanceCost(companion.x, companion.y, 0x7fff);
                    u.facing = u.bearingTo(companion.x, companion.y);
                }
            }
        }
        // Held bits and fresh presses are combined, so a tap released within the tick still acts
        // once.
        int held = keys | hit;
        if (!playerUnit.tickDisabled(TICK) && !playerUnit.isDead()) {
            if ((held & (UP_PRESSED | DOWN_PRESSED)) != 0) {
                // Up and down move 512 units a tick along the heading, so eight ticks make one
                // tile.
                playerUnit.pursue((held & UP_PRESSED) != 0, 512, playerUnit.heading, units, unitCount);
            }
            if ((held & (LEFT_PRESSED | RIGHT_PRESSED)) != 0) {
                // Six degrees a tick: fifteen ticks turn 90 degrees.
                playerUnit.turn((held & LEFT_PRESSED) != 0 ? -6 : 6);
            }
            if ((held & (GAME_A_PRESSED | GAME_B_PRESSED)) != 0) {
                playerUnit.advance((held & GAME_B_PRESSED) != 0);
            }
            viewAngle = playerUnit.heading;
            if ((hit & GAME_C_PRESSED) != 0) {
                // Adding 5 mod 6 steps back without a negative remainder, e.g. 0 goes to 5.
                command = (command + 5) % 6;
            }
            if ((hit & GAME_D_PRESSED) != 0) {
                command = (command + 1) % 6;
            }
            if ((hit & ACTION) != 0) {
                useDoor();
            }
            Command c = commands[command];
            // Fire issues the selected command only while no command animation runs. Direct
            // commands act on units[] as it stands; the others are issued from the player's
            // position and heading.
            if ((hit & FIRE_PRESSED) != 0 && commandFrame == 0) {
                if (Command.isDirect(c.type)) {
                    Unit.issueDirectCommand(units, c);
                } else {
                    Unit.issueCommand(units, playerUnit.x, playerUnit.y, playerUnit.heading, c);
                }
                commandFrame = 1;
            }
        }
        // Read again after the player's own move.
        px = playerUnit.x;
        py = playerUnit.y;
        for (int i = 0; i < units.length; i++) {
            Unit u = units[i];
            if (u.tickDisabled(TICK) || !u.active || u.isDead()) {
                continue;
            }
            if (i == 0) {
                // The companion steers after the player and then attacks on its own.
                u.steerTo(u.distanceCost(px, py, 0x7fff), u.bearingTo(px, py), playerUnit.heading, units, unitCount);
                Unit.autoAttack(units, now);
            } else if (i >= spawnStart) {
                if (u.state == 2 && !u.bumpWall()) {
                    strike(u);
                }
            } else if (u.isGroundUnit()) {
                // Ground level units wander and fire, and each shot sets lastShotTime to now.
                int d = u.distanceCost(px, py, 0x7fff);
                int b = playerUnit.bearingTo(u.x, u.y);
                u.wander(d, b, units, unitCount);
                if (u.canFire(d, b, now, u.group)) {
                    Unit.spawnGroup(u, units, u.group);
                    u.lastShotTime = now;
                }
            }
        }
        // The status line is rebuilt every tick unless a message is showing.
        if (!messagePending) {
            updateStatus();
        }
        // Ending a level takes two steps: the first tick with the transport sets transportMode 1,
        // and the level changes only once no message is pending, so a message shown on pickup
        // stays visible. Level 4 is the last.
        if (playerUnit.isDead()) {
            gameState = DEAD;
        } else if (hasTransport && transportMode == 0) {
            transportMode = 1;
        } else if (transportMode == 1 && !messagePending) {
            if (level == 4) {
                gameState = WON;
            } else {
                level++;
                loadLevel();
            }
        }
    }

    void render(Graphics g) {
        // h is the height of the 3D view above a status bar one font line plus two pixels tall;
        // half is the horizon row.
        int w = getWidth(), h = getHeight() - font.getHeight() - 2, half = h / 2;
        int px = playerUnit.x, py = playerUnit.y;
        // cs and sn are the cosine and sine of the view angle.
        int cs = sineTable[(viewAngle + 90) % 360], sn = sineTable[viewAngle];
        // Focal length in pixels for a 60-degree view: half the width over tan 30, e.g. width 240
        // gives 240 * 8192 / 9459 = 207.
        int focal = w * 8192 / 9459;
        g.setColor(0x303040);
        g.fillRect(0, 0, w, half);
        g.setColor(0x504830);
        g.fillRect(0, half, w, h - half);
        // one ray each two columns, across the camera plane (tan 30 = 9459 / 16384), 16 units a step
        for (int col = 0; col < w; col += 2) {
            // p is this column pair's tangent offset scaled by 16384, from about -9459 at the left
            // edge to +9459 at the right. p only adds a sideways part to the ray, so every step
            // covers the same forward distance in every column. k therefore measures forward
            // distance, and walls stay straight.
            int p = (2 * col + 2 - w) * 9459 / w;
            int dx = cs - (sn * p >> 14), dy = sn + (cs * p >> 14);
            int k = 1, t = 0, x = px, y = py;
            // At most 7999 steps; past the map edge tileAt gives 1, which ends the march.
            for (; k < 8000; k++) {
                x = px + (dx * k >> 10);
                y = py + (dy * k >> 10);
                t = tileAt(y >> 12, x >> 12);
                if (t > 10 && t < 20) {
                    Door d = doorAt(y >> 12, x >> 12);
                    // A door opens in 16 slices across its width: the offset inside the cell >> 8
                    // is 0..15, and slices below steps are seen through, so steps 4 opens offsets
                    // 0 to 1023. The offset is taken in x when the door's other side shares its
                    // column, else in y.
                    if ((((d.otherCol == d.col ? x : y) & 4095) >> 8) < d.steps) {
                        t = 0;
                    }
                }
                if (t > 0) {
                    break;
                }
            }
            // Forward distance in map units, stored for both columns of the pair.
            depth[col] = depth[col + 1] = k << 4;
            int color = t > 10 ? 0x996633 : WALL_COLORS[t];
            // If the cell at the previous step's y and this step's x is solid, the ray crossed an
            // x boundary, and that face is drawn at half brightness per channel.
            if (tileAt(py + (dy * (k - 1) >> 10) >> 12, x >> 12) > 0) {
                color = color >> 1 & 0x7f7f7f;
            }
            // A wall 4096 high at forward distance 16k projects to focal * 4096 / (16k) = focal *
            // 256 / k pixels.
            int wh = focal * 256 / k;
            g.setColor(color);
            g.fillRect(col, half - wh / 2, 2, wh);
        }
        // units from the farthest to the nearest
        int[] order = new int[units.length];
        // Insertion sort by Manhattan distance, farthest first, so nearer units paint over farther
        // ones.
        for (int i = 0; i < units.length; i++) {
            int j = i;
            for (; j > 0 && farness(units[order[j - 1]], px, py) < farness(units[i], px, py); j--) {
                order[j] = order[j - 1];
            }
            order[j] = i;
        }
        for (int i = 0; i < units.length; i++) {
            Unit u = units[order[i]];
            // Shifting the offsets by 4 keeps their products with the 16384-scaled sine inside int
            // range; fwd is then the forward distance in map units, the same measure as depth.
            int rx = u.x - px >> 4, ry = u.y - py >> 4;
            int fwd = rx * cs + ry * sn >> 10;
            // Units less than 256 units ahead, including those behind, are skipped.
            if (!u.active || u.isDead() || fwd < 256) {
                continue;
            }
            // The sideways offset projected to a screen column around the centre.
            int sx = w / 2 + (ry * cs - rx * sn >> 10) * focal / fwd;
            // Sizes in map units: a projectile 384, or 1536 while bursting (state 3); kinds above
            // 20 1024; all others 3072.
            int size = focal * (u.kind == 10 ? u.state == 3 ? 1536 : 384 : u.kind > 20 ? 1024 : 3072) / fwd;
            // Projectiles are centred on the horizon; other units stand on the floor, 2048 units
            // below eye level, and rise size pixels from it.
            int top = u.kind == 10 ? half - size / 2 : half + focal * 2048 / fwd - size;
            g.setColor(u.kind == 10 && u.state == 3 ? 0xff8800 : UNIT_COLORS[u.kind]);
            // The sprite is two thirds of size wide, and each of its columns is drawn only where
            // the wall there is farther than the unit.
            for (int c = Math.max(0, sx - size / 3); c < Math.min(w, sx + size / 3); c++) {
                if (depth[c] > fwd) {
                    g.fillRect(c, top, 1, size);
                }
            }
        }
        Command c = commands[command];
        // Current frame of the command strip, at the bottom centre of the view.
        drawPixels(g, c.framePixels, commandFrame * c.frameWidth * c.frameHeight, c.frameWidth, c.frameHeight,
                   (w - c.frameWidth) / 2, h - c.frameHeight);
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, h, w, getHeight() - h);
        g.setColor(0xffffff);
        g.drawString(messagePending ? message : status, 2, h + 1, Graphics.TOP | Graphics.LEFT);
        drawPixels(g, c.iconPixels, 0, c.iconSize, c.iconSize, w - c.iconSize - 2, h + 1);
        if (gameState == DIALOG) {
            g.setColor(0x202060);
            g.fillRect(8, half, w - 16, h - half - 8);
            g.setColor(0xffffff);
            g.drawRect(8, half, w - 16, h - half - 8);
            // Lines from dialogScroll down, as many as fit in the box.
            for (int i = dialogScroll, y = half + 4; i < dialog.lineCount && y + font.getHeight() < h - 8; i++) {
                g.drawString(dialog.lines[i], 12, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight();
            }
        } else if (gameState != PLAY) {
            g.drawString(messages[gameState - DEAD], w / 2, half, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    static int farness(Unit u, int x, int y) {
        return Math.abs(u.x - x) + Math.abs(u.y - y);
    }

    // drawImage of an RGB image, where MicroEmulator's drawRGB would copy the transparent pixels as black
    static void drawPixels(Graphics g, int[] pixels, int offset, int w, int h, int x, int y) {
        // The frame is copied out of a strip of frames because createRGBImage reads from index 0;
        // true keeps the alpha channel.
        int[] frame = new int[w * h];
        System.arraycopy(pixels, offset, frame, 0, w * h);
        g.drawImage(Image.createRGBImage(frame, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void run() {
        Graphics g = getGraphics();
        // Each pass ticks, draws into the canvas buffer, shows it and sleeps. An exception ends
        // only that frame and is printed only while running, so the interrupt from release passes
        // silently.
        while (running) {
            try {
                tick();
                render(g);
                flushGraphics();
                Thread.sleep(TICK);
            } catch (Exception e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Synchronized with tick's read of pressed. '#' quits at once; any other key sets bit 1 <<
     * game action in both keys and pressed.
     */
    protected synchronized void keyPressed(int keyCode) {
        if (keyCode == KEY_POUND) {
            midlet.quit();
            return;
        }
        int bit = 1 << getGameAction(keyCode);
        keys |= bit;
        pressed |= bit;
    }

    protected void keyReleased(int keyCode) {
        // Clears only the held bit; a press already latched in pressed still counts in the next
        // tick.
        keys &= ~(1 << getGameAction(keyCode));
    }

    protected void showNotify() {
        paused = false;
    }

    protected void hideNotify() {
        // Pausing stops tick from moving anything until showNotify.
        paused = true;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    // Stops the loop; with all, also wakes the game thread from its sleep so that it ends at once.
    public void release(boolean all) {
        running = false;
        if (all) {
            gameThread.interrupt();
        }
    }
}
