import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * All texts of the game, and the saved records.
 * 
 * Texts come from /strings.txt (UTF-8, line n is strings[n], "\n" in a line starts a new line).
 * The named arrays are slices of strings, so menu entries can be matched by identity.
 * 
 * Records: record r is the record store "r" + r, and row n of it is its record n + 1, holding five
 * fields, each a number or a name. Layout: 0 options (row 0: f0 sound, f1 vibration); 1 per
 * character (f0 level, f1 best score, f2 best endless time in ms, f3 skill hint shown); 2 saved game
 * (f0 level to continue, f1 character, f2 score, f3 tries, f4 skill charge %); 3 score table rows
 * 0-7 (f0 name, f1 score); 4 endless table rows 0-7 (f0 name, f1 ms); 5 tutorial shown, rows 0-11;
 * 6 last name.
 */
public final class Settings {
    private static final int ROWS = 12;
    private static final int FIELDS = 5;

    public static String[] strings;
    public static String[] optionOn;
    public static String[] optionOff;
    /** The three characters */
    public static String[] characterNames;
    /** Their skills */
    public static String[] skillNames;
    public static String[] skillHints;
    public static String[] tutorialTitles;
    public static String[] tutorialTexts;
    /** The title list */
    public static String[] titleEntries;

    /** Rows read so far, by record * ROWS + row: Object[FIELDS] of Integer or byte[] */
    private static Hashtable rows;

    /** Reads the texts and forgets the rows read so far */
    public static void load() {
        // Clears the row cache, so rows are read again from the stores.
        rows = new Hashtable();
        Vector lines = new Vector();
        try {
            InputStreamReader in = new InputStreamReader(
                    Settings.class.getResourceAsStream("/strings.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            // Reads one character at a time. A backslash followed by n becomes a line break, and
            // '\r' is dropped so CRLF files read the same.
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c == 'n' && line.length() > 0
                        && line.charAt(line.length() - 1) == '\\') {
                    line.setCharAt(line.length() - 1, '\n');
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // The last line counts even without a trailing newline, so a trailing newline adds an
            // empty last string.
            lines.addElement(line.toString());
            in.close();
        } catch (Exception e) {
            // On failure, strings keeps the lines read so far. The slices below need at least 44
            // lines, or they throw.
            e.printStackTrace();
        }
        strings = new String[lines.size()];
        lines.copyInto(strings);
        optionOn = slice(9, 2);
        optionOff = slice(11, 2);
        characterNames = slice(13, 3);
        skillNames = slice(16, 3);
        skillHints = slice(19, 3);
        tutorialTitles = slice(22, 10);
        tutorialTexts = slice(32, 12);
        // strings[3] is not a title entry. The list has 8 rows, which is GameUtil.rowCount.
        titleEntries = new String[] { strings[0], strings[1], strings[2], strings[4],
                strings[5], strings[6], strings[7], strings[8] };
    }

    private static String[] slice(int from, int count) {
        String[] part = new String[count];
        System.arraycopy(strings, from, part, 0, count);
        return part;
    }

    /** Text id with its first %U replaced by arg */
    public static String format(int id, String arg) {
        return GameCanvas.replaceFirst(strings[id], "%U", arg);
    }

    /** Text id with its %U placeholders replaced by args, in order */
    public static String format(int id, String[] args) {
        String s = strings[id];
        for (int i = 0; i < args.length; i++) {
            s = GameCanvas.replaceFirst(s, "%U", args[i]);
        }
        return s;
    }

    /** A number; 0 when unset */
    public static int readInt(int record, int row, int field) {
        Object value = row(record, row)[field];
        // A name stored in a number field also reads as 0.
        return value instanceof Integer ? ((Integer) value).intValue() : 0;
    }

    /** A name; zero bytes when unset */
    public static byte[] readBytes(int record, int row, int field) {
        Object value = row(record, row)[field];
        // The name returned is the cached array itself, so changing it changes the cache without
        // saving. The default is 10 zero bytes, a new array on each call.
        return value instanceof byte[] ? (byte[]) value : new byte[10];
    }

    public static boolean isSet(int record, int row, int field) {
        return readInt(record, row, field) != 0;
    }

    public static void put(int record, int row, int field, int value) {
        Object[] fields = row(record, row);
        // Each put rewrites the whole row in the store at once.
        fields[field] = new Integer(value);
        save(record, row, fields);
    }

    public static void put(int record, int row, int field, byte[] value) {
        Object[] fields = row(record, row);
        fields[field] = value;
        save(record, row, fields);
    }

    /** Sets the numbers of record r to 0 */
    public static void clearNumbers(int record) {
        clear(record, false);
    }

    /** Blanks the names of record r */
    public static void clearNames(int record) {
        clear(record, true);
    }

    private static void clear(int record, boolean names) {
        for (int row = 0; row < ROWS; row++) {
            Object[] fields = row(record, row);
            for (int f = 0; f < FIELDS; f++) {
                // With names true, only names are cleared; with false, numbers are cleared and
                // unset fields stay unset. All 12 rows are written, so the store grows to 12
                // records.
                if (fields[f] instanceof byte[] == names) {
                    fields[f] = null;
                }
            }
            save(record, row, fields);
        }
    }

    private static Object[] row(int record, int row) {
        // row must be under ROWS, or the key runs into the next record's rows.
        Integer key = new Integer(record * ROWS + row);
        Object[] fields = (Object[]) rows.get(key);
        if (fields == null) {
            fields = new Object[FIELDS];
            try {
                RecordStore store = RecordStore.openRecordStore("r" + record, true);
                // Record ids start at 1, so row n is record n + 1, and rows past the last record
                // are unset. An empty record, which getRecord returns as null, is also unset.
                byte[] data = row < store.getNumRecords() ? store.getRecord(row + 1) : null;
                store.closeRecordStore();
                if (data != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    for (int f = 0; f < FIELDS; f++) {
                        int kind = in.readByte();
                        if (kind == 1) {
                            fields[f] = new Integer(in.readInt());
                        } else if (kind == 2) {
                            // The length is one unsigned byte, so from 0 to 255.
                            byte[] name = new byte[in.readUnsignedByte()];
                            in.readFully(name);
                            fields[f] = name;
                        }
                    }
                }
            } catch (Exception e) {
                // A failed read still caches the empty row, and it is not read again until load.
                e.printStackTrace();
            }
            rows.put(key, fields);
        }
        return fields;
    }

    private static void save(int record, int row, Object[] fields) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int f = 0; f < FIELDS; f++) {
                if (fields[f] instanceof Integer) {
                    out.writeByte(1);
                    out.writeInt(((Integer) fields[f]).intValue());
                } else if (fields[f] instanceof byte[]) {
                    byte[] name = (byte[]) fields[f];
                    out.writeByte(2);
                    out.writeByte(name.length);
                    out.write(name);
                } else {
                    out.writeByte(0);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("r" + record, true);
            // New records get the next id, so empty ones are added until record row + 1 exists.
            while (store.getNumRecords() <= row) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(row + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
