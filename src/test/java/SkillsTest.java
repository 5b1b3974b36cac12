/*
 * Drives each character's skill in endless mode, plus the colour lock that endless mode applies
 * after enough clears, through key presses on the running MIDlet. The records open every character
 * and mark the skill hints as seen; play then starts a game, lays out the board on the event
 * thread and sets the charge so the bar fills almost at once. Each test presses '*' and waits for
 * the marks, timers or column counts the skill should leave.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Each character's skill, from a full bar and *, and endless mode's locked colour */
public class SkillsTest extends GameSession {
    @Before
    public void records() throws Exception {
        // All characters open, skill hints seen
        Settings.put(1, 0, 0, 2);
        // Character records for all three modes; a hint field of 1 means its skill hint was
        // already shown.
        Settings.put(1, 1, 0, 4);
        for (int mode = 0; mode < 3; mode++) {
            Settings.put(1, mode, 3, 1);
        }
    }

    /** Starts endless mode with a character, lays out the board and charges the bar */
    static void play(int character, int[]... board) throws Exception {
        Phone.startGame(1, character);
        Phone.onEventThread(() -> {
            Phone.board(board);
            // With no cells remaining, the cursor on column 1 and the clock running, a charge time
            // of 1 runs out on the next update and fills the bar.
            engine.cellsRemaining = 0;
            engine.cursorColumn = 1;
            engine.timerRunning = true;
            engine.clockStarted = true;
            engine.chargeTime = 1;
        });
        Phone.waitUntil("a full bar", 2000, () -> engine.chargeTime == 0);
        // A power timer of 0 means no skill is running yet.
        assertEquals(0, engine.powerTimer);
    }

    @Test
    public void drillBreaksTheLowestCellAndItsSides() throws Exception {
        // Clearing the first character's hint field makes its first skill use show the hint.
        Settings.put(1, 0, 3, 0);
        play(0, new int[] { 0, 1, 2 }, new int[] { 2, 3, 0 }, new int[] { 3, 2, 1 });
        Phone.press('*');
        // The first use explains the skill
        Phone.waitUntil("the hint", 2000, () -> engine.menuState == 0);
        assertTrue(Settings.isSet(1, 0, 3));
        Phone.press(Phone.SOFT_LEFT);
        // Closing the hint starts the skill.
        assertTrue(engine.powerTimer > 0);
        Phone.press(Phone.DOWN);
        // At character level 2 the cell below on the left goes too
        Phone.waitUntil("the drill", 3000, () -> engine.progressCount == 4);
        // Of the 9 cells, 4 go: columns keep 1, 2 and 2 cells, and nothing is in hand.
        assertEquals(1, engine.columnCount[0]);
        assertEquals(2, engine.columnCount[1]);
        assertEquals(2, engine.columnCount[2]);
        assertEquals(0, engine.landedCount);
    }

    @Test
    public void stormExplodesTheMarkedCells() throws Exception {
        // The storm marks (0,1), (0,2) and (2,0).
        play(1, new int[] { 0, 1, 2 }, new int[] { 2, 3, 0 }, new int[] { 3, 2 });
        Phone.press('*');
        Phone.waitUntil("the marks", 2000, () -> Phone.cell(0, 1).marked);
        assertTrue(Phone.cell(0, 2).marked);
        assertTrue(Phone.cell(2, 0).marked);
        // Grabbing waits while the skill runs
        Phone.press(Phone.DOWN);
        assertEquals(0, engine.landedCount);
        Phone.waitUntil("the storm", 6000, () -> engine.powerTimer == 0);
        Phone.waitUntil("the explosions", 2000, () -> engine.columnCount[2] == 0);
        // Column 2 empties, and the first two columns keep at most one cell each.
        assertTrue(engine.columnCount[0] <= 1);
        assertTrue(engine.columnCount[1] <= 1);
    }

    @Test
    public void blastBreaksMarkedStonesAndFreezesTheRows() throws Exception {
        // Puts the third character at level 1.
        Settings.put(1, 2, 0, 1);
        play(2, new int[] { 12, 0 }, new int[] { 2, 13 }, new int[] { 14, 1 });
        Phone.press('*');
        Phone.waitUntil("the marks", 2000, () -> Phone.cell(0, 0).marked);
        // The stone at (0,0) and the hard stone at (1,1) are marked.
        assertTrue(Phone.cell(1, 1).marked);
        // At level 1 viruses are not marked yet
        assertFalse(Phone.cell(2, 0).marked);
        assertFalse(Phone.cell(0, 1).marked);
        Phone.waitUntil("the blast", 6000, () -> engine.powerTimer == 0);
        // The blast leaves the freeze timer running.
        assertTrue(engine.freezeTimer > 0);
        // The hard stone only cracks at level 1
        assertEquals(12, Phone.cell(1, 1).type);
        Phone.waitUntil("the stone to go", 2000, () -> engine.columnCount[0] == 1);
        // Column 0 is down to one cell, the 0 that was above the broken stone, and the virus at
        // (2,0) is untouched.
        assertEquals(0, Phone.cell(0, 0).type);
        assertEquals(14, Phone.cell(2, 0).type);
    }

    @Test
    public void endlessLocksAColourAfterEnoughClearsAndItCannotBeGrabbed() throws Exception {
        play(0, new int[] { 1 }, new int[] { 3, 1, 1, 1 }, new int[] { 2 });
        Phone.onEventThread(() -> {
            // Progress set to the clear goal, so the next clear locks a colour.
            engine.progressCount = engine.clearGoal;
            engine.cursorColumn = 0;
        });
        // Takes the lone 1 from column 0 and moves right, and UP adds it as a fourth 1 to column
        // 1.
        Phone.press(Phone.DOWN, Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.waitUntil("a locked colour", 3000, () -> {
            for (short t : engine.lockTimers) {
                if (t > 0) {
                    return true;
                }
            }
            return false;
        });
        int locked = 0;
        // Finds the index of the locked colour, the first lock timer above 0.
        while (engine.lockTimers[locked] == 0) {
            locked++;
        }
        int colour = locked;
        Phone.onEventThread(() -> {
            Phone.board(new int[] { 0 }, new int[] { colour, colour });
            engine.cursorColumn = 1;
        });
        // Grabbing the locked colour does nothing: after 300 nothing is in hand and column 1 still
        // has both cells.
        Phone.press(Phone.DOWN);
        Thread.sleep(300);
        assertEquals(0, engine.landedCount);
        assertEquals(2, engine.columnCount[1]);
        // With one unit left on the lock, the grab succeeds within the wait and both cells are
        // taken.
        Phone.onEventThread(() -> engine.lockTimers[colour] = 1);
        Phone.press(Phone.DOWN);
        Phone.waitUntil("the cells in hand", 2000, () -> engine.landedCount == 2);
    }
}
