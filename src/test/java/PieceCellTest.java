/*
 * Checks the board cell rules against the shared engine: neighbours, group counting and the linked
 * ring, explosions of colours, bombs, stones and special cells, the virus countdown and spreading,
 * and locked colours. Phone.board lays out one int array per column of type codes, bottom row
 * first, and cell(column, row) reads them back. Group counts link and mark cells, so unlink must
 * clear them before another count on the same board. Tests that change engine timers or limits
 * leave them set for the next test, except the lock test, which resets its timer in a finally
 * block.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of the board's cells, on the engine of the running MIDlet (not ticking: title list) */
public class PieceCellTest extends GameSession {
    /**
     * Helper that reads a cell by column and row through Phone.cell, which keeps the tests short.
     */
    static PieceCell cell(int c, int row) {
        return Phone.cell(c, row);
    }

    @Test
    public void neighboursFollowColumnsAndRows() {
        // Two columns with heights 2 and 3: neighbour 3 is the next column on the same row, 2 the
        // row above, 1 the row below and 0 the previous column.
        Phone.board(new int[] { 0, 1 }, new int[] { 2, 3, 4 });
        PieceCell top = cell(0, 0);
        assertSame(cell(1, 0), top.neighbor(3));
        assertNull(top.neighbor(0));
        assertSame(cell(0, 1), top.neighbor(2));
        assertNull(top.neighbor(1));
        assertSame(top, cell(0, 1).neighbor(1));
        assertNull(cell(0, 1).neighbor(2));
        // Column 0 has only two rows, so row 2 of column 1 has nothing at index 0.
        assertNull(cell(1, 2).neighbor(0));
    }

    @Test
    public void groupCountsTouchingRestingCellsOfOneTypeAndLinksThemInARing() {
        // The type-0 cells are (0,1), (0,2), (1,0), (1,1) and (2,1); from (0,2) they all touch
        // through (1,1), giving 5, and no special cell leaves groupTag at -1.
        Phone.board(new int[] { 1, 0, 0 }, new int[] { 0, 0, 2 }, new int[] { 2, 0, 2 });
        PieceCell start = cell(0, 2);
        assertEquals(5, start.countGroup(-1));
        assertEquals(-1, start.groupTag);
        int walked = 0;
        // The ring closes back on start, so walking from start.next reaches the other four
        // members, each marked and of type 0.
        for (PieceCell c = start.next; c != start; c = c.next) {
            assertTrue(c.marked);
            assertEquals(0, c.type);
            walked++;
        }
        assertEquals(4, walked);
        // Marks and next links stay set after a count, so they are cleared before counting again.
        unlink(start);

        // A marked or exploding cell splits the group
        cell(1, 1).state = PieceCell.EXPLODING;
        // With (1,1) exploding, (0,2) reaches only (0,1), so the count drops to 2.
        assertEquals(2, start.countGroup(-1));
        unlink(start);
    }

    @Test
    public void groupWithSpecialCellTagsItsColour() {
        // Type 3 sits at (0,0) and (1,0), with type 18 at (0,1); the count of 3 takes those three
        // cells and groupTag takes the colour 3.
        Phone.board(new int[] { 3, 18 }, new int[] { 3, 1 });
        PieceCell start = cell(0, 0);
        assertEquals(3, start.countGroup(-1));
        assertEquals(3, start.groupTag);
        unlink(start);
    }

    @Test
    public void specialExplosionTakesEveryRestingCellOfItsColour() {
        Phone.board(new int[] { 2, 2 }, new int[] { 1 }, new int[] { 1, 2 }, new int[] { 2 });
        // The argument is the colour to clear: (2,1) and (3,0) do not touch (0,0) but still
        // explode, while the type-1 cells keep resting.
        cell(0, 0).startExplosion((byte) 2);
        assertEquals(PieceCell.EXPLODING, cell(2, 1).state);
        assertEquals(PieceCell.EXPLODING, cell(3, 0).state);
        assertEquals(PieceCell.RESTING, cell(1, 0).state);
        assertEquals(PieceCell.RESTING, cell(2, 0).state);
    }

    @Test
    public void bombExplodesItsFourNeighbours() {
        // A type-8 cell in the centre of a 3 by 3 board explodes its four side neighbours but not
        // the corner at (0,0).
        Phone.board(new int[] { 0, 1, 2 }, new int[] { 3, 8, 0 }, new int[] { 1, 2, 3 });
        cell(1, 1).explode();
        assertEquals(PieceCell.EXPLODING, cell(1, 0).state);
        assertEquals(PieceCell.EXPLODING, cell(1, 2).state);
        assertEquals(PieceCell.EXPLODING, cell(0, 1).state);
        assertEquals(PieceCell.EXPLODING, cell(2, 1).state);
        assertEquals(PieceCell.RESTING, cell(0, 0).state);
        // A colour explodes alone
        Phone.board(new int[] { 0, 1 }, new int[] { 1, 2 });
        cell(0, 0).explode();
        assertEquals(PieceCell.RESTING, cell(0, 1).state);
        assertEquals(PieceCell.RESTING, cell(1, 0).state);
    }

    @Test
    public void stonesAndVirusBreakBesideAnExplosionHardStoneInTwoHits() {
        // Exploding (0,1) hits (0,0), a 12, which explodes, and (0,2), a 13, which only turns into
        // a 12 and keeps resting, so it needs a second hit.
        Phone.board(new int[] { 12, 0, 13 }, new int[] { 14, 1, 12 }, new int[] { 12 });
        cell(0, 1).startExplosion((byte) -1);
        assertEquals(PieceCell.EXPLODING, cell(0, 0).state);
        assertEquals(12, cell(0, 2).type);
        assertEquals(PieceCell.RESTING, cell(0, 2).state);
        assertEquals(PieceCell.RESTING, cell(1, 1).state);
        // A stone's own explosion hits nothing
        assertEquals(PieceCell.RESTING, cell(1, 0).state);
        // (1,1) is beside the virus at (1,0) and the stone at (1,2), so both explode; (2,0) is
        // only diagonal and keeps resting.
        cell(1, 1).startExplosion((byte) -1);
        assertEquals(PieceCell.EXPLODING, cell(1, 0).state);
        assertEquals(PieceCell.EXPLODING, cell(1, 2).state);
        assertEquals(PieceCell.RESTING, cell(2, 0).state);
    }

    @Test
    public void everyExplosionEndsAtTheSameTime() {
        // One colour cell and one bomb; the bomb is given frame type 3 and the colour keeps type
        // 0.
        Phone.board(new int[] { 0, 8 });
        PieceCell colour = cell(0, 0), bomb = cell(0, 1);
        colour.startExplosion((byte) -1);
        bomb.startExplosion((byte) 3);
        assertEquals(3, bomb.frameType);
        assertEquals(0, colour.frameType);
        // Both run for 400 in total: the colour cell is at frame 3 after 250, at -1 after 350 and
        // done at 400, and the bomb is done at 250 + 150.
        assertFalse(colour.updateExplosion(250));
        assertFalse(bomb.updateExplosion(250));
        assertEquals(3, colour.frame);
        assertFalse(colour.updateExplosion(100));
        assertEquals(-1, colour.frame);
        assertTrue(colour.updateExplosion(50));
        assertTrue(bomb.updateExplosion(150));
    }

    @Test
    public void virusInfectsColoursOnlyAndTheCellTurnsAfterItsCountdown() {
        Phone.board(new int[] { 0, 15, 12 });
        PieceCell plain = cell(0, 0);
        // A second spread on an already infected cell fails, and types 15 and 12 refuse infection.
        assertTrue(plain.trySpread());
        assertFalse(plain.trySpread());
        assertFalse(cell(0, 1).trySpread());
        assertFalse(cell(0, 2).trySpread());
        assertEquals(3000, plain.countdown);
        // 600 of the 3000 countdown changes nothing, and the cell turns into a virus (type 14)
        // once the remaining 2400 have passed, taking the engine's virus delay.
        assertTrue(plain.update(600));
        assertEquals(0, plain.type);
        plain.update(2400);
        assertEquals(14, plain.type);
        assertEquals(engine.virusDelay, plain.delay);
        // Stopped by a skill's mark
        Phone.board(new int[] { 1 });
        cell(0, 0).trySpread();
        // A countdown of -1 halts the infection, so even 5000 later the cell keeps type 1.
        cell(0, 0).countdown = -1;
        cell(0, 0).update(5000);
        assertEquals(1, cell(0, 0).type);
    }

    @Test
    public void virusSpreadsToANeighbourAfterItsDelay() {
        // Sets the engine state the virus needs to spread, with room for 5 infected cells and a
        // delay of 1000.
        engine.timerRunning = true;
        engine.freezeTimer = 0;
        engine.virusLimit = 5;
        engine.virusDelay = 1000;
        Phone.board(new int[] { 14 }, new int[] { 2 });
        PieceCell virus = cell(0, 0);
        assertEquals(1000, virus.delay);
        // Nothing spreads at 999; the last 1 starts the neighbour's 3000 countdown.
        virus.update(999);
        assertEquals(0, cell(1, 0).countdown);
        virus.update(1);
        assertEquals(3000, cell(1, 0).countdown);
        // Past the level's limit of infected cells nothing spreads
        engine.virusLimit = 0;
        Phone.board(new int[] { 14 }, new int[] { 2 });
        cell(0, 0).update(1000);
        assertEquals(0, cell(1, 0).countdown);
    }

    @Test
    public void lockedColourIsFixedAndLooksLocked() {
        Phone.board(new int[] { 4 });
        assertFalse(PieceCell.isFixed((byte) 4));
        assertTrue(PieceCell.isFixed((byte) 12));
        assertTrue(PieceCell.isFixed((byte) 14));
        assertFalse(PieceCell.isFixed((byte) 8));
        // A nonzero lock timer makes a plain colour fixed; it is reset in finally because the
        // engine is shared with the other tests.
        engine.lockTimers[4] = 15000;
        try {
            assertTrue(PieceCell.isFixed((byte) 4));
            // update reports a change for the locked cell and sets its frame to 6.
            assertTrue(cell(0, 0).update(10));
            assertEquals(6, cell(0, 0).frame);
        } finally {
            engine.lockTimers[4] = 0;
        }
    }

    /**
     * Clears marks and breaks the ring link by link: the start's next is nulled first, so the walk
     * stops with null when it comes back round to start.
     */
    static void unlink(PieceCell start) {
        for (PieceCell c = start, n; c != null; c = n) {
            c.marked = false;
            n = c.next;
            c.next = null;
        }
    }
}
