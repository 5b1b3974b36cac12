/**
 * One cell of the board.
 * 
 * The board has 10 columns of 22 px; cells are 13 px tall and hang from the top (y 0 is the top
 * row). The player stands at y 195 and takes cells from the lowest cell of a column. Cells flying
 * to the hand move down (riseTo); thrown and dropped cells move up to their column (fallTo).
 * 
 * Types: 0-5 colours (special: the group also explodes every resting cell of its colour), 6-11
 * bombs (explode with their four neighbours), 12 stone, 13 hard stone, 14 virus. Stones and virus
 * are fixed and are hit when a neighbouring colour or bomb explodes: 12 and 14 explode, 13 becomes
 * 12. A colour is also fixed while the engine locks it.
 * 
 * Frames (engine.cellImages[type][frame]): 1-3 explosion (drawn as frameType), then -1; colours 4
 * normal, 5 special, 6 locked; bombs 0 in the hand, 4 and 5 blinking on the board (type 6 4-11);
 * virus 4-11; stones 4.
 */
public final class PieceCell {
    /** States */
    public static final byte RESTING = 0;
    public static final byte EXPLODING = 1;
    public static final byte FLYING = 2;
    public static final byte HELD = 3;
    public static final byte FALLING = 4;

    /** Every explosion lasts this long: three frames of 100 ms, then 100 ms blank */
    private static final int EXPLOSION_TIME = 400;
    /** Time before an infected colour cell turns into a virus */
    private static final short INFECTION_TIME = 3000;

    public static GameEngine engine;

    public final byte id;
    public byte type;
    public byte column;
    public short y;
    /**
     * Where the cell was last drawn in the board buffer and must be erased; Short.MIN_VALUE for
     * none
     */
    public short oldY;
    public byte state;
    public byte frame;
    /** The type whose explosion frames are drawn */
    public byte frameType;
    public boolean special;
    public boolean inNextRow;
    public boolean dirty;
    public boolean marked;
    /** Next cell of the group found by countGroup */
    public PieceCell next;
    /** The colour whose cells the group explodes, or -1 */
    public byte groupTag;
    /** 2 landed from a throw, 1 dropped after an explosion */
    public byte landMode;
    /** Infection countdown in ms; -1 stopped */
    public short countdown;
    /** Virus: ms until it spreads; -1 stopped */
    public short delay;
    private int explosionTime;

    /** The end of the group being linked, and whether it holds a special cell */
    private static PieceCell groupEnd;
    private static boolean groupSpecial;

    public PieceCell(byte id) {
        this.id = id;
        recycle();
    }

    public static boolean isColor(byte type) {
        return type >= 0 && type <= 5;
    }

    public static boolean isBomb(byte type) {
        return type >= 6 && type <= 11;
    }

    /** Cannot be grabbed: stones, virus, and a colour while it is locked */
    public static boolean isFixed(byte type) {
        // lockTimers is indexed by colour, so only types 0-5 look it up.
        return type >= 12 || isColor(type) && engine.lockTimers[type] > 0;
    }

    /** Bombs have explosion frames of their own */
    public static boolean hasOwnFrames(byte type) {
        return isBomb(type);
    }

    public static boolean matches(byte a, byte b) {
        return a == b;
    }

    public void init(byte type, byte column, short y, boolean special, boolean inNextRow) {
        recycle();
        this.type = type;
        this.column = column;
        this.y = y;
        this.special = special;
        this.inNextRow = inNextRow;
        // A virus waiting in the next row starts spreading only once it enters its column.
        if (type == 14 && !inNextRow) {
            delay = engine.virusDelay;
        }
        frame = lookFrame();
    }

    /** Back to the pool: no links, marks or timers */
    public void recycle() {
        state = RESTING;
        next = null;
        marked = false;
        special = false;
        inNextRow = false;
        countdown = 0;
        delay = 0;
        explosionTime = 0;
        landMode = 0;
        groupTag = -1;
        // A recycled cell has nothing to erase in the board buffer.
        oldY = Short.MIN_VALUE;
        dirty = true;
    }

    /** The next-row cell joins the top of its column */
    public void enterColumn() {
        inNextRow = false;
        y = 0;
        if (type == 14) {
            delay = engine.virusDelay;
        }
        dirty = true;
    }

    public void startFlying() {
        // Only a resting cell has been drawn in the board buffer; in any other state there is
        // nothing to erase.
        oldY = state == RESTING ? y : Short.MIN_VALUE;
        state = FLYING;
        frame = lookFrame();
        dirty = true;
    }

    /** dropped: the cell falls back after an explosion below it; otherwise it was thrown */
    public void startFalling(boolean dropped) {
        if (state == RESTING) {
            oldY = y;
        }
        state = FALLING;
        landMode = (byte) (dropped ? 1 : 2);
        frame = lookFrame();
        dirty = true;
    }

    /** Moves down toward the hand; true on arrival */
    public boolean riseTo(int elapsed, short target) {
        // Moves one pixel per ms, clamped at the target: y 100, target 195 and 50 ms give 150.
        y = (short) Math.min(target, y + elapsed);
        return y == target;
    }

    /** Moves up toward the column; true on landing */
    public boolean fallTo(int elapsed, short target) {
        y = (short) Math.max(target, y - elapsed);
        return y == target;
    }

    /**
     * 0 left, 3 right (same y in the next column), 1 the next cell deeper in the column, 2 the next
     * cell toward the player; null where there is none.
     */
    public PieceCell neighbor(int dir) {
        int col = column + (dir == 0 ? -1 : dir == 3 ? 1 : 0);
        // The row is y / 13, so y 26 is row 2.
        int row = y / 13 + (dir == 1 ? -1 : dir == 2 ? 1 : 0);
        // A cell with negative y has no neighbours.
        if (y < 0 || col < 0 || col > 9 || row < 0 || row >= engine.columnCount[col]) {
            return null;
        }
        // Each column is a ring of 17 slots. Adding 34, two turns of the ring, keeps the index
        // non-negative, because % keeps the sign of a negative operand.
        return engine.columnCells[col][(engine.columnWrite[col] - 1 - row + 34) % 17];
    }

    /**
     * Marks the resting unmarked cells of this type that touch this one, directly or through each
     * other, not stepping back in direction from, and returns how many there are. The group is
     * linked through next in a ring that starts at the first cell, so that walking it from any
     * member reaches them all. The first cell's groupTag is its colour when the group holds a
     * special cell, else -1.
     */
    public int countGroup(int from) {
        // groupEnd and groupSpecial are shared, so only one group can be counted at a time.
        if (from == -1) {
            groupEnd = this;
            groupSpecial = false;
        }
        marked = true;
        groupSpecial |= special;
        int size = 1;
        for (int dir = 0; dir < 4; dir++) {
            PieceCell cell;
            // 3 - dir is the opposite direction (0 and 3, 1 and 2), so the neighbour does not look
            // back at this cell. Marks stay set afterwards, and a cell still marked is left out of
            // the next count.
            if (dir != from && (cell = neighbor(dir)) != null && !cell.marked
                    && cell.state == RESTING && cell.type == type) {
                groupEnd.next = cell;
                groupEnd = cell;
                size += cell.countGroup(3 - dir);
            }
        }
        if (from == -1) {
            // Closes the ring; a lone cell links to itself.
            groupEnd.next = this;
            groupTag = groupSpecial ? type : (byte) -1;
        }
        return size;
    }

    /** Explodes; a bomb also explodes its four neighbours */
    public void explode() {
        // startExplosion sets EXPLODING before the neighbour loop runs, so neighbouring bombs stop
        // here instead of exploding each other forever.
        if (state == EXPLODING) {
            return;
        }
        startExplosion((byte) -1);
        if (isBomb(type)) {
            for (int dir = 0; dir < 4; dir++) {
                PieceCell cell;
                if ((cell = neighbor(dir)) != null) {
                    cell.explode();
                }
            }
        }
    }

    /**
     * Starts the explosion, drawn with the frames of type tag (its own type for -1). A colour or
     * bomb hits the stones and viruses beside it, and tag explodes every resting cell of colour
     * tag.
     */
    public void startExplosion(byte tag) {
        if (state == EXPLODING) {
            return;
        }
        state = EXPLODING;
        explosionTime = 0;
        frame = 1;
        frameType = tag != -1 ? tag : type;
        countdown = 0;
        touch();
        // Only colours and bombs hit their neighbours; an exploding stone or virus does not.
        if (type < 12) {
            for (int dir = 0; dir < 4; dir++) {
                PieceCell cell;
                if ((cell = neighbor(dir)) != null && cell.state == RESTING) {
                    // A hard stone becomes a plain stone instead of exploding.
                    if (cell.type == 13) {
                        cell.type = 12;
                        cell.frame = cell.lookFrame();
                        cell.touch();
                    } else if (cell.type == 12 || cell.type == 14) {
                        cell.startExplosion((byte) -1);
                    }
                }
            }
        }
        if (tag != -1) {
            for (int col = 0; col < 10; col++) {
                for (int i = 0; i < engine.columnCount[col]; i++) {
                    // Walks each column's occupied slots from columnTop around the 17-slot ring.
                    PieceCell cell = engine.columnCells[col][(engine.columnTop[col] + i) % 17];
                    if (cell.state == RESTING && cell.type == tag) {
                        cell.startExplosion((byte) -1);
                    }
                }
            }
        }
    }

    /** True when the explosion is over */
    public boolean updateExplosion(int elapsed) {
        explosionTime += elapsed;
        // 0-99 ms shows frame 1, 100-199 frame 2 and 200-299 frame 3, then -1 (blank) until 400. A
        // long step skips frames.
        byte shown = (byte) (explosionTime < 300 ? 1 + explosionTime / 100 : -1);
        if (shown != frame) {
            frame = shown;
            touch();
        }
        return explosionTime >= EXPLOSION_TIME;
    }

    /** Infects a resting colour cell on the board; true when the infection starts */
    public boolean trySpread() {
        // Special cells, cells in the next row and cells already counting down cannot be infected.
        if (state != RESTING || inNextRow || !isColor(type) || special || countdown != 0) {
            return false;
        }
        countdown = INFECTION_TIME;
        touch();
        return true;
    }

    /** Timers and the resting frame; true (and dirty) when the look changed */
    public boolean update(int elapsed) {
        boolean changed = false;
        if (state == RESTING && !inNextRow) {
            if (countdown > 0) {
                // The look changes every 600 ms of the countdown, so 3000 ms pass through 5
                // stages.
                int before = countdown / 600;
                if ((countdown -= elapsed) <= 0) {
                    countdown = 0;
                    type = 14;
                    special = false;
                    delay = engine.virusDelay;
                }
                changed = countdown / 600 != before;
            } else if (type == 14 && delay > 0 && (delay -= elapsed) <= 0) {
                delay = engine.virusDelay;
                engine.spreadFrom(this);
            }
        }
        byte look = lookFrame();
        if (look != frame || changed) {
            frame = look;
            dirty = true;
            return true;
        }
        return false;
    }

    private byte lookFrame() {
        if (type == 6 || type == 14) {
            if (type == 6 && (state == FLYING || state == HELD)) {
                return 0;
            }
            // An animation over the engine's 4000 ms cycle
            return (byte) (4 + (3999 - engine.cycleTimer) * 8 / 4000);
        }
        if (isBomb(type)) {
            // Blinks between frames 4 and 5 every 500 ms of the cycle.
            return (byte) (state == FLYING || state == HELD ? 0 : 4 + engine.cycleTimer / 500 % 2);
        }
        if (isColor(type)) {
            return (byte) (special ? 5 : engine.lockTimers[type] > 0 ? 6 : 4);
        }
        return 4;
    }

    /** Redraw this cell in the board buffer */
    private void touch() {
        dirty = true;
        // Cells in the next row lie outside the board columns.
        if (!inNextRow) {
            engine.dirtyColumns[column] = true;
        }
    }
}
