import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Full boards, the champions tables and the retries, in both modes */
public class GameOverTest {
    static GameEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        engine = Phone.engine;
    }

    @Before
    public void toTitle() throws Exception {
        Phone.show(GameCanvas.ENTER_NAME);
        Phone.onEventThread(() -> engine.releaseSprites());
        for (int r = 1; r < 7; r++) {
            Settings.clearStats(r);
            Settings.clearBest(r);
        }
        for (int row = 0; row < 12; row++) {
            Settings.put(5, row, 0, 1);
        }
    }

    /** Title list entry 0 (level mode) or 1 (endless), first character */
    static void startGame(int entry) throws Exception {
        while (GameCanvas.nameCursor != entry) {
            Phone.press(GameCanvas.nameCursor < entry ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.TRY_LOAD, 3000);
        while (GameCanvas.slotCursor != 0) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.IN_GAME, 3000);
    }

    /** Lets the rows come without a pause until the board is full */
    static void fillBoard() throws Exception {
        Phone.waitUntil("a full board", 15000, () -> {
            try {
                Phone.onEventThread(() -> engine.penaltyTimer = 1000000);
                Thread.sleep(30);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return engine.introCountdown != -1;
        });
    }

    /** A match of four at the bottom of columns 0 and 1 */
    static void playMatch() throws Exception {
        Phone.onEventThread(() -> {
            Phone.board(new int[] { 2, 1 }, new int[] { 3, 1, 1, 1 }, new int[] { 0, 2 });
            engine.cursorColumn = 0;
        });
        Phone.press(Phone.DOWN);
        Phone.waitUntil("the cell in hand", 2000, () -> engine.landedCount == 1);
        Phone.press(Phone.RIGHT, Phone.UP);
        Phone.waitUntil("the match", 3000, () -> engine.totalCleared > 0);
    }

    static String typed() {
        return new String(GameCanvas.nameEntry.toBytes()).trim();
    }

    @Test
    public void levelModeTopResultTakesANameThenRetry() throws Exception {
        startGame(0);
        playMatch();
        fillBoard();
        Phone.waitFor(GameCanvas.UPDATE_CHAMP_NAME, 4000);
        assertEquals(GameCanvas.CHAMP_STATS, GameCanvas.endMode);
        assertEquals(0, GameCanvas.minColumn);
        // Saved game dropped
        assertEquals(0, Settings.readInt(2, 0, 0));
        Phone.press('5', '5', '5', '2', '6', '6', '6', Phone.SOFT_RIGHT, '6', '6');
        assertEquals("LAN", typed());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(GameCanvas.CHAMP_STATS, 3000);
        assertEquals("LAN", new String(Settings.readBytes(3, 0, 0)).trim());
        assertEquals(engine.score, Settings.readInt(3, 0, 1));
        assertEquals("LAN", new String(Settings.readBytes(6, 0, 0)).trim());
        assertEquals(Integer.toString(engine.score), GameCanvas.statScore);

        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.BUY_LEVEL, 2000);
        assertEquals(1, GameCanvas.levelNumber);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.IN_GAME, 3000);
        assertEquals(1, engine.startLevel);
        assertEquals(-1, engine.introCountdown);

        // The next top result offers the last name again, and goes in above a lower score
        playMatch();
        Phone.onEventThread(() -> engine.score = 5);
        fillBoard();
        Phone.waitFor(GameCanvas.UPDATE_CHAMP_NAME, 4000);
        assertEquals(1, GameCanvas.minColumn);
        assertEquals("LAN", typed());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(GameCanvas.CHAMP_STATS, 3000);
        assertEquals(5, Settings.readInt(3, 1, 1));

        // The champions table: level mode first, endless mode on the right
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.BUY_LEVEL, 2000);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
        while (GameCanvas.nameCursor != 2) {
            Phone.press(GameCanvas.nameCursor < 2 ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.SHOW_CHAMPS, 2000);
        assertEquals(0, GameCanvas.tableTab);
        assertEquals("LAN", GameCanvas.easyNames[0].trim());
        assertEquals("5", GameCanvas.easyScores[1]);
        assertEquals("", GameCanvas.easyNames[2]);
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, GameCanvas.tableTab);
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(0, GameCanvas.tableTab);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
    }

    @Test
    public void levelModeWithoutTopResultGoesToItsStats() throws Exception {
        for (int row = 0; row < 8; row++) {
            Settings.put(3, row, 1, 1000000);
        }
        startGame(0);
        fillBoard();
        Phone.waitFor(GameCanvas.CHAMP_STATS, 4000);
        assertEquals("1", GameCanvas.statCleared);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.BUY_LEVEL, 2000);
        // Back returns to the stats, and Quit to the title list
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(GameCanvas.CHAMP_STATS, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.BUY_LEVEL, 2000);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
    }

    @Test
    public void endlessGameOverAndRetry() throws Exception {
        startGame(1);
        assertEquals(0, engine.startLevel);
        // The clock waits for the first clear
        Thread.sleep(300);
        assertEquals(0, engine.timeElapsed);
        fillBoard();
        Phone.waitFor(GameCanvas.UPDATE_CHAMP, 4000);
        assertEquals("0:00", GameCanvas.bestTime);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.SELL_LEVEL, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.IN_GAME, 3000);
        assertEquals(0, engine.startLevel);

        // With the clock running, the time goes in the endless table
        playMatch();
        Phone.waitUntil("a second of play", 5000, () -> engine.timeElapsed > 1000);
        fillBoard();
        Phone.waitFor(GameCanvas.UPDATE_CHAMP_NAME, 4000);
        assertEquals(GameCanvas.UPDATE_CHAMP, GameCanvas.endMode);
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.press('9', Phone.SOFT_LEFT);
        Phone.waitFor(GameCanvas.UPDATE_CHAMP, 3000);
        assertEquals(engine.timeElapsed, Settings.readInt(4, 0, 1));
        assertEquals(engine.timeElapsed, Settings.readInt(1, 0, 2));
        assertEquals("W", new String(Settings.readBytes(4, 0, 0)).trim());
        assertEquals(GameUtil.formatTime(engine.timeElapsed / 1000), GameCanvas.bestTime);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.SELL_LEVEL, 2000);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
        Phone.press(Phone.DOWN);
        while (GameCanvas.nameCursor != 2) {
            Phone.press(GameCanvas.nameCursor < 2 ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE, Phone.RIGHT);
        assertEquals(GameUtil.formatTime(engine.timeElapsed / 1000), GameCanvas.hardScores[0]);
    }
}
