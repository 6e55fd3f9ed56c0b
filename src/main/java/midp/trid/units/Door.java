/*
 * Models the doors of a grid level: countMarkers sizes the array, then linkDoors scans the byte
 * grid for marker cells, pairs each with an adjacent cell found by findNeighbor, and builds one
 * Door per pair while zeroing the partner cell in the grid. Each Door holds both coordinate pairs,
 * swapSides exchanges which one is current, and advance counts calls until the door turns from
 * shown to hidden.
 */
package midp.trid.units;

public final class Door {

    private static final int HIDE = 1;
    private static final int SHOW = 3;

    public int state;
    public int row;
    public int col;
    public int otherRow;
    public int otherCol;
    public int steps;
    public boolean movable;
    public boolean flipped;

    private Door(int id, int row, int col, int orow, int ocol, boolean movable) {
        this.row = row;
        this.col = col;
        this.otherRow = orow;
        this.otherCol = ocol;
        this.movable = movable;
        steps = 0;
        state = SHOW;
        flipped = true;
    }

    /**
     * Returns true only on the sixteenth call, when state becomes hidden; earlier and later calls
     * return false while steps keeps growing.
     */
    public final boolean advance() {
        steps++;

        if (steps == 16) {
            state = HIDE;
            return true;
        } else { return false; }
    }

    public final boolean isDone() {
        return state == HIDE;
    }

    public final boolean isActive() {
        return state == SHOW;
    }

    /**
     * Exchanges the current and other coordinates and toggles flipped, so two calls restore the
     * door.
     */
    public final void swapSides() {
        int temprow = row;
        row = otherRow;
        otherRow = temprow;
        int tempcol = col;
        col = otherCol;
        otherCol = tempcol;
        flipped = !flipped;
    }

    public static int countMarkers(byte[][] level, int size) {
        int count = 0;

        for (int l = 0; l < size; l++) {
            for (int k = 0; k < size; k++) {
                // Marker cells hold 11 to 19; linkDoors uses the same test, so its doors array
                // needs at least this many slots.
                if (level[l][k] > 10 && level[l][k] < 20) {
                    count++;
                }
            }
        }
        return count;
    }

    // Creates a door for every marker cell, pairing it with its neighbouring cell and clearing that cell.
    public static void linkDoors(byte[][] level, int size, Door[] doors, int stage) {
        int index = 0;

        for (int l = 0; l < size; l++) {
            for (int k = 0; k < size; k++) {
                if (level[l][k] > 10 && level[l][k] < 20) {
                    int next = findNeighbor(l, k, level);
                    if (next == 0) {
                        System.out.println("nextDoor Error:" + l + ":" + k);
                        return;
                    }
                    int row_n = next / 1024;
                    int col_n = next % 1024;

                    // Of values 11 to 19, only 11 leaves a remainder of 1, so only that marker is
                    // movable, and only before stage 4.
                    doors[index] = new Door(index, l, k, row_n, col_n,
                                           level[l][k] % 10 == 1 && stage < 4);
                    // The partner cell held a value above 20, so zeroing it stops a later marker
                    // from claiming it too.
                    level[row_n][col_n] = 0;
                    index++;
                }
            }
        }
    }

    // Returns the adjacent cell with a value above 20, encoded as row * 1024 + col, or 0 if none.
    private static int findNeighbor(int row, int col, byte[][] level) {
        // Checks above, below, left, then right and takes the first match, so a marker on the grid
        // border would index outside the array.
        if (level[row - 1][col] > 20) { return (row - 1) * 1024 + col; } else if (level[row + 1][col] > 20) { return (row + 1) * 1024 + col; } else if (
                (level[row][col - 1] > 20)) { return row * 1024 + (col - 1); } else if (level[row][col + 1] > 20) {
            return row * 1024 + (col + 1);
        }
        return 0;

    }


}
