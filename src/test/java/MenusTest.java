/*
 * Checks the start slides and the title list's screens: settings, help, the info pages and about,
 * whose reset clears every record but the options. Each test starts from the title list, reached
 * by switching screens directly with no records cleared, so settings carry over between tests.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start and the screens of the title list */
public class MenusTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Before
    public void toTitle() throws Exception {
        Phone.show(GameCanvas.ENTER_NAME);
    }

    @Test
    public void startShowsThreeSlidesThenTheTitleList() throws Exception {
        // Phone.start recorded each slide index seen on the slideshow before the title list came
        // up.
        assertEquals(Arrays.asList(0, 1, 2), Phone.slidesSeen);
        assertTrue(Phone.engine.started);
        assertNotNull(Phone.canvas.background);
        assertEquals(8, GameUtil.rowCount);
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(0, GameCanvas.nameCursor);
        // Keypad 8 moves down as DOWN does and 2 moves up: DOWN gives 1, 8 twice gives 3, and 2
        // gives 2.
        Phone.press(Phone.DOWN, '8', '8');
        assertEquals(3, GameCanvas.nameCursor);
        Phone.press('2');
        assertEquals(2, GameCanvas.nameCursor);
    }

    @Test
    public void settingsToggleSoundAndVibration() throws Exception {
        Phone.choose(4);
        Phone.waitFor(GameCanvas.SETTINGS, 2000);
        // Record 0 row 0 keeps sound in field 0 and vibration in field 1; FIRE flips the selected
        // one and swaps its label.
        boolean sound = Settings.isSet(0, 0, 0);
        Phone.press(Phone.FIRE);
        assertEquals(!sound, Settings.isSet(0, 0, 0));
        assertSame(sound ? Settings.optionOff[0] : Settings.optionOn[0], GameCanvas.settingsLabels[0]);
        boolean vibration = Settings.isSet(0, 0, 1);
        // On the vibration line, key 5 toggles it as FIRE does.
        Phone.press(Phone.DOWN, '5');
        assertEquals(!vibration, Settings.isSet(0, 0, 1));
        assertSame(vibration ? Settings.optionOff[1] : Settings.optionOn[1], GameCanvas.settingsLabels[1]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
    }

    /** Scrolls down to the last page and back up, by page, stopping at both ends */
    static void scroll(java.util.function.IntSupplier scrolled, int pages) throws Exception {
        // At least two pages are needed to see both stops.
        assertTrue("more than one page", pages > 1);
        // DOWN is pressed pages times: with 3 pages the scroll reads 1, 2, 2, as the last press
        // meets the bottom.
        for (int i = 1; i <= pages; i++) {
            Phone.press(Phone.DOWN);
            assertEquals(Math.min(i, pages - 1), scrolled.getAsInt());
        }
        // Key 2 then scrolls up pages times: with 3 pages it reads 1, 0, 0.
        for (int i = pages - 2; i >= -1; i--) {
            Phone.press('2');
            assertEquals(Math.max(i, 0), scrolled.getAsInt());
        }
    }

    @Test
    public void helpScrollsByPage() throws Exception {
        Phone.choose(6);
        Phone.waitFor(GameCanvas.HELP, 2000);
        scroll(() -> GameCanvas.helpScroll, GameCanvas.helpPages);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
    }

    @Test
    public void infoPagesScrollAndReturn() throws Exception {
        Phone.choose(5);
        Phone.waitFor(GameCanvas.OPTIONS, 2000);
        // The soft key opens the first info page; after each page, DOWN then FIRE in the options
        // list opens the next.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(GameCanvas.STAGE_SELECT, 2000);
        assertTrue(GameCanvas.stageLines[0].length() > 0);
        scroll(() -> GameCanvas.stageScroll, GameCanvas.stagePages);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(GameCanvas.OPTIONS, 2000);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(GameCanvas.GOAL_SELECT, 2000);
        scroll(() -> GameCanvas.levelScroll, GameCanvas.levelPages);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(GameCanvas.OPTIONS, 2000);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(GameCanvas.SCORE_SELECT, 2000);
        scroll(() -> GameCanvas.scoreScroll, GameCanvas.scorePages);
        // The first SOFT_RIGHT returns to the options list and the second to the title list.
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
    }

    @Test
    public void aboutScrollsAndItsResetKeepsTheOptions() throws Exception {
        // A value goes in each record from 0 to 6, to see which ones the reset clears.
        Settings.put(0, 0, 0, 1);
        Settings.put(1, 2, 0, 3);
        Settings.put(2, 0, 0, 9);
        Settings.put(3, 0, 0, "ANNA      ".getBytes());
        Settings.put(3, 0, 1, 500);
        Settings.put(4, 7, 1, 60000);
        Settings.put(5, 11, 0, 1);
        Settings.put(6, 0, 0, "ANNA      ".getBytes());
        Phone.choose(3);
        Phone.waitFor(GameCanvas.ABOUT_MENU, 2000);
        // Scrolls to its end, where down reaches its menu, on No
        for (int i = 0; i < GameCanvas.aboutPages; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(GameCanvas.aboutPages - 1, GameCanvas.aboutScroll);
        // The menu's cursor lands on entry 1, No, which keeps the records.
        assertEquals(1, GameCanvas.aboutMenu.selectedIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
        assertEquals(500, Settings.readInt(3, 0, 1));

        // Back at the top, up reaches Yes
        Phone.choose(3);
        Phone.waitFor(GameCanvas.ABOUT_MENU, 2000);
        // DOWN then UP scrolls back to the top, where the cursor is still on No and one more UP
        // reaches Yes.
        Phone.press(Phone.DOWN, Phone.UP);
        assertEquals(0, GameCanvas.aboutScroll);
        assertEquals(1, GameCanvas.aboutMenu.selectedIndex);
        Phone.press(Phone.UP);
        assertEquals(0, GameCanvas.aboutMenu.selectedIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
        // Yes zeroes records 1 to 6, names included, while record 0, the options, keeps its value.
        assertEquals(1, Settings.readInt(0, 0, 0));
        assertEquals(0, Settings.readInt(1, 2, 0));
        assertEquals(0, Settings.readInt(2, 0, 0));
        assertEquals(0, Settings.readBytes(3, 0, 0)[0]);
        assertEquals(0, Settings.readInt(3, 0, 1));
        assertEquals(0, Settings.readInt(4, 7, 1));
        assertEquals(0, Settings.readInt(5, 11, 0));
        assertEquals(0, Settings.readBytes(6, 0, 0)[0]);
    }
}
