/*
 * Plays games to a full board and checks what follows: the champions entries written to the
 * records, the name typed on the keypad, the stats, the retry menus and the champions table tabs.
 * Level mode ranks by score in record 3 and endless mode by time in record 4, and both keep the
 * last name in record 6. Records start cleared because GameSession returns to the title list
 * before each test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Full boards, the champions tables and the retries, in both modes */
public class GameOverTest extends GameSession {
    /** Lets the rows come without a pause until the board is full */
    static void fillBoard() throws Exception {
        // Each poll sets the row timer far ahead on the event thread, so the next row comes at
        // once, then waits briefly; gameOverTimer leaving -1 marks the end of the game.
        Phone.waitUntil("a full board", 15000, () -> {
            try {
                Phone.onEventThread(() -> engine.pushTimer = 1000000);
                Thread.sleep(30);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return engine.gameOverTimer != -1;
        });
    }

    /**
     * The typed name is trimmed of its padding before it is compared.
     */
    static String typed() {
        return new String(GameCanvas.nameEntry.toBytes()).trim();
    }

    @Test
    public void levelModeTopResultTakesANameThenRetry() throws Exception {
        Phone.startGame(0, 0);
        Phone.playMatch();
        Phone.waitUntil("the match", 3000, () -> engine.levelScore > 0);
        fillBoard();
        Phone.waitFor(GameCanvas.UPDATE_CHAMP_NAME, 4000);
        assertEquals(GameCanvas.CHAMP_STATS, GameCanvas.nameReturn);
        // With the tables cleared, any score ranks first, at row 0.
        assertEquals(0, GameCanvas.newRank);
        // Saved game dropped
        assertEquals(0, Settings.readInt(2, 0, 0));
        // Multi-tap: 555 gives L, 2 gives A and 666 gives O, which SOFT_RIGHT erases before 66
        // gives N, leaving LAN.
        Phone.press('5', '5', '5', '2', '6', '6', '6', Phone.SOFT_RIGHT, '6', '6');
        assertEquals("LAN", typed());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(GameCanvas.CHAMP_STATS, 3000);
        // Row 0 of record 3 holds the name in field 0 and the score in field 1.
        assertEquals("LAN", new String(Settings.readBytes(3, 0, 0)).trim());
        assertEquals(engine.score, Settings.readInt(3, 0, 1));
        assertEquals("LAN", new String(Settings.readBytes(6, 0, 0)).trim());
        assertEquals(Integer.toString(engine.score), GameCanvas.statScore);

        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.BUY_LEVEL, 2000);
        // The retry menu offers level 1 again, and FIRE restarts it with a fresh game over timer.
        assertEquals(1, GameCanvas.levelNumber);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.IN_GAME, 3000);
        assertEquals(1, engine.startLevel);
        assertEquals(-1, engine.gameOverTimer);

        // The next top result offers the last name again, and goes in above a lower score
        Phone.playMatch();
        Phone.waitUntil("the match", 3000, () -> engine.levelScore > 0);
        // A score of 5 puts this result below the first, so it goes in at row 1.
        Phone.onEventThread(() -> engine.score = 5);
        fillBoard();
        Phone.waitFor(GameCanvas.UPDATE_CHAMP_NAME, 4000);
        assertEquals(1, GameCanvas.newRank);
        assertEquals("LAN", typed());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(GameCanvas.CHAMP_STATS, 3000);
        assertEquals(5, Settings.readInt(3, 1, 1));

        // The champions table: level mode first, endless mode on the right
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.BUY_LEVEL, 2000);
        // DOWN then FIRE on the retry menu takes its quit choice back to the title list.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
        Phone.choose(2);
        Phone.waitFor(GameCanvas.SHOW_CHAMPS, 2000);
        assertEquals(0, GameCanvas.tableTab);
        assertEquals("LAN", GameCanvas.scoreTableNames[0].trim());
        assertEquals("5", GameCanvas.scoreTableValues[1]);
        assertEquals("", GameCanvas.scoreTableNames[2]);
        // Two RIGHTs leave the tab at 1 and two LEFTs leave it at 0, so the tabs stop at both
        // ends.
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, GameCanvas.tableTab);
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(0, GameCanvas.tableTab);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
    }

    @Test
    public void levelModeWithoutTopResultGoesToItsStats() throws Exception {
        // Each of the eight level rows gets a score no game reaches, so the board fills without a
        // top result and the name screen is skipped.
        for (int row = 0; row < 8; row++) {
            Settings.put(3, row, 1, 1000000);
        }
        Phone.startGame(0, 0);
        fillBoard();
        Phone.waitFor(GameCanvas.CHAMP_STATS, 4000);
        assertEquals("1", GameCanvas.statLevel);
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
        Phone.startGame(1, 0);
        assertEquals(0, engine.startLevel);
        // The clock waits for the first clear
        Thread.sleep(300);
        assertEquals(0, engine.timeElapsed);
        fillBoard();
        Phone.waitFor(GameCanvas.UPDATE_CHAMP, 4000);
        // With no clear the time stays at zero, and this game over goes straight to the endless
        // stats.
        assertEquals("0:00", GameCanvas.bestTime);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.SELL_LEVEL, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.IN_GAME, 3000);
        assertEquals(0, engine.startLevel);

        // With the clock running, the time goes in the endless table
        Phone.playMatch();
        Phone.waitUntil("the match", 3000, () -> engine.levelScore > 0);
        // More than a second of play, so the recorded time is not zero.
        Phone.waitUntil("a second of play", 5000, () -> engine.timeElapsed > 1000);
        fillBoard();
        Phone.waitFor(GameCanvas.UPDATE_CHAMP_NAME, 4000);
        assertEquals(GameCanvas.UPDATE_CHAMP, GameCanvas.nameReturn);
        // Ten presses erase whatever name is offered; 9 then gives W.
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.press('9', Phone.SOFT_LEFT);
        Phone.waitFor(GameCanvas.UPDATE_CHAMP, 3000);
        assertEquals(engine.timeElapsed, Settings.readInt(4, 0, 1));
        // The same time also goes in row 0 of record 1, the row whose field 0 holds character 0's
        // level.
        assertEquals(engine.timeElapsed, Settings.readInt(1, 0, 2));
        assertEquals("W", new String(Settings.readBytes(4, 0, 0)).trim());
        assertEquals(GameUtil.formatTime(engine.timeElapsed / 1000), GameCanvas.bestTime);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.SELL_LEVEL, 2000);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
        Phone.choose(2);
        Phone.press(Phone.RIGHT);
        assertEquals(GameUtil.formatTime(engine.timeElapsed / 1000), GameCanvas.timeTableValues[0]);
    }
}
