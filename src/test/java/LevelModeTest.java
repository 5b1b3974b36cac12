/*
 * Drives level mode through Phone: matching four cells, throws that fall short, the tables that
 * set each level, the tutorial message, the in-game menu, cleared levels, bonus stages and
 * character unlocks. Many tests lay out the board and set engine fields on the event thread, so
 * the game loop never sees a half-made state, and then let that loop do the rest. Board arrays
 * list the types of each column from the top row down.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level mode, played from the title list with the keys a phone sends */
public class LevelModeTest extends GameSession {
    @Test
    public void grabThrowAndMatchScore() throws Exception {
        Phone.startGame(0, 0);
        assertEquals(1, engine.startLevel);
        assertEquals(0, engine.gameMode);
        // Column 0 holds 2 over 1 and column 1 holds 3 over three 1s, so the grabbed 1 makes four
        // of a colour.
        Phone.playMatch();
        Phone.waitUntil("the match to score", 3000, () -> engine.progressCount == 4);
        // Four cells scored give 40, leaving the 2 in column 0 and the 3 on top of column 1.
        assertEquals(40, engine.score);
        assertEquals(1, engine.columnCount[0]);
        assertEquals(1, engine.columnCount[1]);
        assertEquals(3, Phone.cell(1, 0).type);
    }

    @Test
    public void cellsThatLandShortOfAMatchJoinTheNextThrow() throws Exception {
        Phone.startGame(0, 0);
        Phone.onEventThread(() -> {
            // Column 1 has only two 1s under its 3, and column 3 holds a second 1 under a 2 for
            // the next throw.
            Phone.board(new int[] { 2, 1 }, new int[] { 3, 1, 1 }, new int[0], new int[] { 2, 1 });
            engine.cursorColumn = 0;
        });
        Phone.press(Phone.DOWN);
        Phone.waitUntil("the cell in hand", 2000, () -> engine.landedCount == 1);
        Phone.press(Phone.RIGHT, Phone.UP);
        Phone.waitUntil("the cell to land", 3000,
                () -> engine.columnCount[1] == 4 && engine.stackCount[1] == 0);
        assertEquals(0, engine.progressCount);
        for (int row = 1; row < 4; row++) {
            assertFalse(Phone.cell(1, row).marked);
        }
        // From column 1, two RIGHTs reach column 3, whose lowest 1 is grabbed and thrown back to
        // column 1 to make four.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
        Phone.waitUntil("the cell in hand", 2000, () -> engine.landedCount == 1);
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.UP);
        Phone.waitUntil("the four to score", 3000, () -> engine.progressCount == 4);
    }

    @Test
    public void levelParametersComeFromThePackTables() throws Exception {
        Phone.startGame(0, 0);
        int[][] seen = new int[3][];
        Phone.onEventThread(() -> {
            short[] levels = { 1, 40, 0 };
            for (int i = 0; i < 3; i++) {
                // resetGame sets each parameter from the level number; endless games start at
                // level 0.
                engine.resetGame(levels[i]);
                seen[i] = new int[] { engine.pushInterval, engine.clearGoal, engine.virusLimit,
                        engine.virusDelay, engine.dropWeights[4][0], engine.colorCount };
            }
        });
        // Row interval, cells to clear, virus limit, virus delay, stone weight, colours
        assertArrayEquals(new int[] { 11040, 50, 0, 9600, 0, 4 }, seen[0]);
        // Level 40 pushes rows twice as often as level 1, asks for 125 cells, allows 8 viruses and
        // uses 6 colours.
        assertArrayEquals(new int[] { 5520, 125, 8, 6000, 41, 6 }, seen[1]);
        assertArrayEquals(new int[] { 9000, 300, 0, 9600, 45, 4 }, seen[2]);
    }

    @Test
    public void tutorialMessageScrollsAndTheSoftKeyClosesIt() throws Exception {
        // Marks tutorial 0 unseen, since the return to the title list marks all twelve as seen.
        Settings.put(5, 0, 0, 0);
        Phone.startGame(0, 0);
        // menuState 0 means the message box is open, and -1 that it is closed.
        Phone.waitUntil("the message box to open", 2000, () -> engine.menuState == 0);
        assertTrue(engine.pageCount > 1);
        Phone.press(Phone.DOWN);
        assertEquals(1, engine.selectedLine);
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(0, engine.selectedLine);
        // Keys do not reach the board while the message is open
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(0, engine.landedCount);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(-1, engine.menuState);
        assertEquals(GameCanvas.IN_GAME, Phone.canvas.screenState);
        assertTrue(Settings.isSet(5, 0, 0));
    }

    @Test
    public void inGameMenuResumesShowsSettingsAndInfoAndQuitsWithSave() throws Exception {
        Phone.startGame(0, 0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(GameCanvas.MAIN_MENU, 2000);
        // The menu opens on its first entry, which resumes the game.
        assertEquals(0, GameCanvas.gameMenu.selectedIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.IN_GAME, 2000);
        // A short wait shows the game stays on and no exit is asked for.
        Thread.sleep(200);
        assertEquals(GameCanvas.IN_GAME, Phone.canvas.screenState);
        assertFalse(engine.exitRequested);

        // Hiding the game opens the menu too
        Phone.onEventThread(() -> Phone.canvas.hideNotify());
        Phone.waitFor(GameCanvas.MAIN_MENU, 2000);
        // The menu keeps its place between visits, so each DOWN moves on one entry: settings, then
        // info, then save and quit.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(GameCanvas.SETTINGS, 2000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(GameCanvas.MAIN_MENU, 2000);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(GameCanvas.OPTIONS, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(GameCanvas.MAIN_MENU, 2000);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(GameCanvas.SAVE_QUIT, 2000);
        // UP moves to Yes before FIRE saves and quits.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
        assertNull(engine.bottomBar);
        // Field 4 of the saved game keeps the charge left as a whole percent: a total of 1000 with
        // 250 used stores 75.
        assertEquals(100 * (engine.chargeTotal - engine.chargeTime) / engine.chargeTotal,
                Settings.readInt(2, 0, 4));
    }

    @Test
    public void clearedLevelOffersTheNextLevel() throws Exception {
        Phone.startGame(0, 0);
        // Four short of the goal, so the match's four cells clear the level.
        Phone.onEventThread(() -> engine.progressCount = (short) (engine.clearGoal - 4));
        Phone.playMatch();
        Phone.waitFor(GameCanvas.LEVEL_MENU, 8000);
        assertEquals(Integer.toString(engine.levelScore), GameCanvas.scoreText);
        // One match gives a combo of 1, and the menu's only entry goes on to level 2.
        assertEquals("1", GameCanvas.comboText);
        assertEquals(1, GameCanvas.levelMenu.items.length);
        assertEquals(Settings.format(83, "2"), GameCanvas.levelMenu.items[0]);
        // Saved at the start of the next level
        assertEquals(2, Settings.readInt(2, 0, 0));
        assertEquals(0, Settings.readInt(2, 0, 3));

        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.IN_GAME, 2000);
        assertEquals(2, engine.startLevel);
        assertEquals(0, engine.progressCount);
        assertEquals(4, engine.columnCount[0]);
        // Level 2 brings its new cell under column 5
        assertEquals(7, engine.columnCells[5][engine.columnTop[5]].type);
    }

    @Test
    public void bonusStageFollowsLevelThreeAndEndsWithItsStats() throws Exception {
        Phone.startGame(0, 0);
        Phone.onEventThread(() -> {
            // Level 3's tables, again four cells short of the goal.
            engine.resetGame((short) 3);
            engine.progressCount = (short) (engine.clearGoal - 4);
        });
        Phone.playMatch();
        // startLevel -1 marks the first bonus stage, whose goal is the number of cells left on the
        // board.
        Phone.waitUntil("the bonus stage", 8000, () -> engine.startLevel == -1);
        assertEquals(GameCanvas.IN_GAME, Phone.canvas.screenState);
        assertEquals(5000 * GameEngine.presetBonuses[0], engine.presetBonus);
        assertTrue(engine.cellsRemaining > 0);
        assertEquals(engine.cellsRemaining, engine.clearGoal);
        Phone.press(Phone.SOFT_LEFT);
        // * gives the stage up
        int left = engine.cellsRemaining;
        Phone.press('*');
        Phone.waitFor(GameCanvas.LV_STATS, 3000);
        assertEquals(Settings.format(95, Integer.toString(left)), GameCanvas.bonusText);
        // The penalty is a twentieth of the bonus for each cell left, capped at the bonus: a bonus
        // of 10000 with 7 left takes 3500, leaving 6500, and 25 left would take all of it.
        int penalty = Math.min(engine.presetBonus, left * (engine.presetBonus / 20));
        assertEquals(Integer.toString(engine.presetBonus - penalty), GameCanvas.remainingText);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.LEVEL_MENU, 2000);
        // After this bonus stage the next entry is level 4.
        assertEquals(Settings.format(83, "4"), GameCanvas.levelMenu.items[0]);
    }

    @Test
    public void clearedBonusStageDoublesTheBonus() throws Exception {
        Phone.startGame(0, 0);
        Phone.onEventThread(() -> {
            // -2 starts the second bonus stage, with the second preset bonus; menuState -1 closes
            // its message.
            engine.resetGame((short) -2);
            engine.menuState = -1;
            // Four cells left: one to throw under the other three
            Phone.board(new int[] { 1 }, new int[] { 1, 1, 1 });
            engine.cellsRemaining = 4;
            engine.cursorColumn = 0;
        });
        Phone.press(Phone.DOWN);
        Phone.waitUntil("the cell in hand", 2000, () -> engine.landedCount == 1);
        Phone.press(Phone.RIGHT, Phone.UP);
        Phone.waitFor(GameCanvas.LV_STATS, 3000);
        assertEquals(5000 * GameEngine.presetBonuses[1], engine.presetBonus);
        assertEquals(Integer.toString(2 * engine.presetBonus), GameCanvas.remainingText);
    }

    @Test
    public void clearingLevelFourRaisesTheCharacterAndUnlocksTheNext() throws Exception {
        Phone.startGame(0, 0);
        // The second character is locked
        assertEquals(0, Settings.readInt(1, 0, 0));
        Phone.onEventThread(() -> {
            engine.resetGame((short) 8);
            // Character level 1; clearing level 8 raises it to 2, which is written to record 1 and
            // shown on the game over screen with the second character's name.
            engine.level = 1;
            engine.progressCount = (short) (engine.clearGoal - 4);
        });
        Phone.playMatch();
        Phone.waitFor(GameCanvas.GAME_OVER, 8000);
        assertEquals(2, engine.level);
        assertEquals(2, Settings.readInt(1, 0, 0));
        assertEquals(Settings.format(116, Settings.characterNames[1]), GameCanvas.statusLine);
        assertEquals(Settings.format(118, Settings.skillNames[0]), GameCanvas.detailLine);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.LEVEL_MENU, 2000);
        assertEquals(Settings.format(83, "9"), GameCanvas.levelMenu.items[0]);
    }

    @Test
    public void lockedCharactersCannotBeChosen() throws Exception {
        Phone.choose(0);
        Phone.waitFor(GameCanvas.TRY_LOAD, 3000);
        while (GameCanvas.slotCursor != 0) {
            Phone.press(Phone.LEFT);
        }
        // FIRE on slots 1 and 2 leaves the screen as it is, so both are locked.
        Phone.press(Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(GameCanvas.TRY_LOAD, Phone.canvas.screenState);
        assertEquals(2, GameCanvas.slotCursor);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
        // Character 0 at level 2 unlocks the second
        Settings.put(1, 0, 0, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.TRY_LOAD, 3000);
        // The cursor comes back on slot 2, so LEFT reaches slot 1; gameMode 1 shows it was taken.
        Phone.press(Phone.LEFT, Phone.FIRE);
        Phone.waitFor(GameCanvas.IN_GAME, 3000);
        assertEquals(1, engine.gameMode);
    }
}
