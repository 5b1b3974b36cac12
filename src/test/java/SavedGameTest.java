/*
 * Walks the level-mode flow for a character with a saved game: continuing it, the confirmation on
 * the third try, dropping the save afterwards, and starting a new game from level 1 or from the
 * highest level reached. Before each test the character's record is written and the name cursor
 * moved to the first character; saveGame then writes the saved game's five fields. Each step
 * presses keys on the running MIDlet and waits for the screen state it should reach.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Level mode's saved game and the restart choice of a trained character */
public class SavedGameTest extends GameSession {
    @Before
    public void records() throws Exception {
        // The first character has cleared level 4 and played up to level 5
        Settings.put(1, 0, 0, 1);
        Settings.put(1, 0, 1, 700);
        // Moves the name cursor back to the first character, whose record was just written.
        while (GameCanvas.nameCursor != 0) {
            Phone.press(Phone.UP);
        }
    }

    static void saveGame(int tries) {
        // Saved game record: level 5, score 1234, the given try count and 50 in its last field.
        Settings.put(2, 0, 0, 5);
        Settings.put(2, 0, 1, 0);
        Settings.put(2, 0, 2, 1234);
        Settings.put(2, 0, 3, tries);
        Settings.put(2, 0, 4, 50);
    }

    /** Level mode from the title list, then Continue */
    static void continueGame() throws Exception {
        Phone.show(GameCanvas.ENTER_NAME);
        // Sprites are released on the event thread before the title list starts a game again.
        Phone.onEventThread(() -> engine.releaseSprites());
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.LOAD_CONFIRM, 2000);
        // UP picks the first entry of the load question, which continues the save.
        Phone.press(Phone.UP, Phone.FIRE);
    }

    @Test
    public void savedGameContinuesAsksOnTheThirdTryAndIsDroppedAfterIt() throws Exception {
        saveGame(0);
        continueGame();
        Phone.waitFor(GameCanvas.IN_GAME, 3000);
        // The continued game starts at level 5 with the saved score, at stage 1, with half the
        // charge time, and the try count rises to 1.
        assertEquals(5, engine.startLevel);
        assertEquals(1234, engine.score);
        assertEquals(1, engine.level);
        assertEquals(engine.chargeTotal / 2, engine.chargeTime);
        assertEquals(1, Settings.readInt(2, 0, 3));

        continueGame();
        Phone.waitFor(GameCanvas.IN_GAME, 3000);
        assertEquals(2, Settings.readInt(2, 0, 3));

        continueGame();
        // The third try asks first.
        Phone.waitFor(GameCanvas.CHAMP_CONFIRM, 2000);
        // "No" goes back to the title list, "Yes" plays the last try
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
        continueGame();
        Phone.waitFor(GameCanvas.CHAMP_CONFIRM, 2000);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitFor(GameCanvas.IN_GAME, 3000);
        assertEquals(5, engine.startLevel);
        assertEquals(3, Settings.readInt(2, 0, 3));

        Phone.show(GameCanvas.ENTER_NAME);
        Phone.onEventThread(() -> engine.releaseSprites());
        Phone.press(Phone.FIRE);
        // After the third try the save is gone: the next start goes straight to the character
        // choice and the saved level reads 0.
        Phone.waitFor(GameCanvas.TRY_LOAD, 2000);
        assertEquals(0, Settings.readInt(2, 0, 0));
    }

    @Test
    public void newGameInsteadOfTheSavedOneAsksWhereToStart() throws Exception {
        saveGame(0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.LOAD_CONFIRM, 2000);
        // DOWN picks a new game instead of continuing.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(GameCanvas.TRY_LOAD, 2000);
        // Moves the slot cursor to the first character.
        while (GameCanvas.slotCursor != 0) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.LOAD_RISK, 2000);
        // The start menu offers level 1 and the highest level reached, 5.
        assertEquals(Settings.format(83, "1"), GameCanvas.overwriteMenu.items[0]);
        assertEquals(Settings.format(83, "5"), GameCanvas.overwriteMenu.items[1]);
        // Back to the characters, then from the highest level reached
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(GameCanvas.TRY_LOAD, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.LOAD_RISK, 2000);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(GameCanvas.IN_GAME, 3000);
        // Starting from level 5 takes the character's stored 700 as the score and no charge time.
        assertEquals(5, engine.startLevel);
        assertEquals(700, engine.score);
        assertEquals(0, engine.chargeTime);

        Phone.show(GameCanvas.ENTER_NAME);
        Phone.onEventThread(() -> engine.releaseSprites());
        // With no saved level, FIRE skips the load question and goes to the character choice.
        Settings.put(2, 0, 0, 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.TRY_LOAD, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.LOAD_RISK, 2000);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitFor(GameCanvas.IN_GAME, 3000);
        // The first entry starts over at level 1 with a score of 0.
        assertEquals(1, engine.startLevel);
        assertEquals(0, engine.score);
    }
}
