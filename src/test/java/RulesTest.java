/*
 * Checks the record store through Settings (reading, writing, reloading and clearing fields), the
 * string table and its placeholders, the Menu's key handling and the multi-tap NameEntry field.
 * The MIDlet is started once for the class, and all tests share its records. Fields are addressed
 * by three numbers; integers read 0 and byte fields read ten zero bytes until they are written.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saved records and texts, menus and the name field, inside the running MIDlet */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        // Starts the MIDlet once, and every test here uses its Settings, fonts and record store.
        Phone.start();
    }

    @Test
    public void recordsReadBackAfterReloadAndUnsetFieldsReadEmpty() {
        // Fields that were never written read as 0, as ten zero bytes, or as not set.
        assertEquals(0, Settings.readInt(3, 5, 1));
        assertArrayEquals(new byte[10], Settings.readBytes(3, 5, 0));
        assertFalse(Settings.isSet(5, 7, 0));
        Settings.put(3, 5, 1, 4321);
        Settings.put(3, 5, 0, "BOB       ".getBytes());
        Settings.put(5, 7, 0, 1);
        // Reloading from the store must give back the values just written.
        Settings.load();
        assertEquals(4321, Settings.readInt(3, 5, 1));
        assertEquals("BOB       ", new String(Settings.readBytes(3, 5, 0)));
        assertTrue(Settings.isSet(5, 7, 0));
        // The record beside the one written keeps reading 0.
        assertEquals(0, Settings.readInt(3, 4, 1));
    }

    @Test
    public void clearNumbersZeroesNumbersAndClearNamesBlanksNames() {
        Settings.put(4, 2, 0, "EVE       ".getBytes());
        Settings.put(4, 2, 1, 90000);
        Settings.put(2, 0, 4, 80);
        // Clearing numbers for group 4 zeroes its score field but keeps its name and leaves the
        // field in group 2.
        Settings.clearNumbers(4);
        assertEquals(0, Settings.readInt(4, 2, 1));
        assertEquals("EVE", new String(Settings.readBytes(4, 2, 0)).trim());
        assertEquals(80, Settings.readInt(2, 0, 4));
        Settings.put(4, 2, 1, 70000);
        // Clearing names zeroes the name's bytes, keeps the number, and the change survives a
        // reload.
        Settings.clearNames(4);
        assertEquals(0, Settings.readBytes(4, 2, 0)[0]);
        assertEquals(70000, Settings.readInt(4, 2, 1));
        Settings.load();
        assertEquals(0, Settings.readBytes(4, 2, 0)[0]);
    }

    @Test
    public void textsFillPlaceholdersInOrderAndNamedListsAreTheSameTexts() {
        // Placeholders are filled in order, from a single value or from an array.
        assertEquals("Start at level 7", Settings.format(83, "7"));
        assertEquals("Pip has cleared level 4 and grows stronger.",
                Settings.format(117, new String[] { "Pip", "4" }));
        // The named lists hold the same String objects as the table, so assertSame passes.
        assertSame(Settings.strings[9], Settings.optionOn[0]);
        assertSame(Settings.strings[12], Settings.optionOff[1]);
        assertSame(Settings.strings[15], Settings.characterNames[2]);
        assertSame(Settings.strings[43], Settings.tutorialTexts[11]);
        assertSame(Settings.strings[4], Settings.titleEntries[3]);
        assertSame(Settings.strings[8], Settings.titleEntries[7]);
        // A written backslash-n in text 57 has become a real newline character.
        assertEquals(-1, Settings.strings[57].indexOf("\\n"));
        assertTrue(Settings.strings[57].indexOf('\n') > 0);
    }

    @Test
    public void menuMovesWithinItsEntriesAndReturnsTheChosenOne() {
        Menu menu = Menu.create((short) 240, GameCanvas.normalFont);
        // With no items the menu is 0 high; each item then adds one font line.
        assertEquals(0, menu.height());
        String yes = Settings.strings[72];
        menu.items = new String[] { yes, Settings.strings[73] };
        assertEquals(2 * GameCanvas.normalFont.getHeight(), menu.height());
        // An empty string means the key was handled without a choice, and UP on the first entry
        // stays at index 0.
        assertSame("", menu.handleKey(Canvas.UP));
        assertEquals(0, menu.selectedIndex);
        assertSame("", menu.handleKey(Canvas.KEY_NUM8));
        assertSame("", menu.handleKey(Canvas.DOWN));
        assertEquals(1, menu.selectedIndex);
        // KEY_NUM2 moves back up, so FIRE returns the first item, the same object that was put in.
        assertSame("", menu.handleKey(Canvas.KEY_NUM2));
        assertSame(yes, menu.handleKey(Canvas.FIRE));
        // null means the menu does not use the key.
        assertNull(menu.handleKey(Canvas.LEFT));
        assertNull(menu.handleKey(Canvas.KEY_NUM5));
    }

    static String text(NameEntry entry) {
        // Trims the space padding so only the typed letters are compared.
        return new String(entry.toBytes()).trim();
    }

    @Test
    public void nameFieldTypesWithMultiTap() throws Exception {
        NameEntry entry = NameEntry.create(GameCanvas.boldFont, 10, 230);
        // Repeated presses of one key cycle its letters: two presses give B and five come back to
        // A.
        assertSame("", entry.handleKey('2'));
        assertSame("", entry.handleKey('2'));
        assertEquals("B", text(entry));
        entry.handleKey('2');
        entry.handleKey('2');
        entry.handleKey('2');
        assertEquals("A", text(entry));
        // Another key keeps the letter
        entry.handleKey('3');
        assertEquals("AD", text(entry));
        assertNull(entry.handleKey(Canvas.FIRE));
        // So does a pause
        entry.lastTick = System.currentTimeMillis();
        Thread.sleep(1050);
        assertTrue(entry.update());
        entry.handleKey('3');
        assertEquals("ADD", text(entry));
        entry.backspace();
        // '0' enters a space and four presses of '7' give S, so "AD" becomes "AD S".
        entry.handleKey('0');
        entry.handleKey('7');
        entry.handleKey('7');
        entry.handleKey('7');
        entry.handleKey('7');
        assertEquals("AD S", text(entry));
        // reset keeps the text, and typing goes on after it.
        entry.reset();
        assertEquals("AD S", text(entry));
        entry.handleKey('9');
        assertEquals("AD SW", text(entry));
    }

    @Test
    public void nameFieldHoldsTenLettersPaddedWithSpaces() {
        NameEntry entry = NameEntry.create(GameCanvas.boldFont, 10, 230);
        // Text past ten letters is cut off, and a full field refuses more keys by returning null.
        entry.setText("ABCDEFGHIJKL");
        assertEquals("ABCDEFGHIJ", new String(entry.toBytes()));
        assertNull(entry.handleKey('4'));
        entry.backspace();
        entry.backspace();
        entry.handleKey('4');
        // Two backspaces free room for one G, and the freed last place is padded with a space.
        assertEquals("ABCDEFGHG ", new String(entry.toBytes()));
        entry.setText("");
        assertEquals("          ", new String(entry.toBytes()));
    }
}
