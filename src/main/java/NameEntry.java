import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A name typed with a phone keypad: pressing a digit again cycles through its letters, and
 * another key or a pause of a second keeps the letter shown.
 */
public final class NameEntry {
    private static final String[] LETTERS = { " 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5",
            "MNO6", "PQRS7", "TUV8", "WXYZ9" };
    private static final int COMMIT_TIME = 1000;
    private static final int BLINK_TIME = 500;

    /** The field's buffer; its height is the height of the field on screen */
    public Image image;
    /** When the cursor last blinked */
    public long lastTick;
    private Font font;
    private int maxLength;
    private StringBuffer text = new StringBuffer();
    /** The digit whose letters are cycling, or -1 */
    private int pendingKey = -1;
    private int pendingIndex;
    private long pendingTime;
    private boolean cursorOn;

    public static NameEntry create(Font font, int maxLength, int width) {
        NameEntry entry = new NameEntry();
        entry.font = font;
        entry.maxLength = maxLength;
        // Leaves 2 pixels of margin above and below the text.
        entry.image = Image.createImage(width, font.getHeight() + 4);
        return entry;
    }

    /** Returns "" when the text changed, null otherwise */
    public String handleKey(int key) {
        // Digit keys report the character codes '0' to '9'.
        if (key < '0' || key > '9') {
            return null;
        }
        String letters = LETTERS[key - '0'];
        // Pressing the pending digit again replaces the last character: key 2 gives A, B, C, 2,
        // then A again. No length check is needed because nothing is added.
        if (key == pendingKey) {
            pendingIndex = (pendingIndex + 1) % letters.length();
            text.setCharAt(text.length() - 1, letters.charAt(pendingIndex));
        } else {
            // A different digit leaves the previous letter in place and starts a new one.
            if (text.length() >= maxLength) {
                return null;
            }
            pendingKey = key;
            pendingIndex = 0;
            text.append(letters.charAt(0));
        }
        pendingTime = System.currentTimeMillis();
        return "";
    }

    /** Keeps a cycling letter after a pause and blinks the cursor; true when a redraw is due */
    public boolean update() {
        long now = System.currentTimeMillis();
        boolean redraw = false;
        // A second without a press keeps the letter.
        if (pendingKey != -1 && now - pendingTime >= COMMIT_TIME) {
            pendingKey = -1;
            redraw = true;
        }
        // The cursor toggles every 500 ms.
        if (now - lastTick >= BLINK_TIME) {
            cursorOn = !cursorOn;
            lastTick = now;
            redraw = true;
        }
        return redraw;
    }

    public void backspace() {
        pendingKey = -1;
        if (text.length() > 0) {
            text.setLength(text.length() - 1);
        }
    }

    public void setText(String s) {
        pendingKey = -1;
        text.setLength(0);
        text.append(s.length() > maxLength ? s.substring(0, maxLength) : s);
    }

    /** Ends editing: keeps the letter shown; the text stays */
    public void reset() {
        pendingKey = -1;
    }

    /** The name padded with spaces to the maximum length */
    public byte[] toBytes() {
        // Keypad letters are all ASCII, so typed names give exactly maxLength bytes.
        StringBuffer name = new StringBuffer(text.toString());
        while (name.length() < maxLength) {
            name.append(' ');
        }
        return name.toString().getBytes();
    }

    public void draw(Graphics g, int x, int y) {
        Graphics field = image.getGraphics();
        int w = image.getWidth();
        int h = image.getHeight();
        field.setColor(0x000040);
        field.fillRect(0, 0, w, h);
        field.setColor(0x80A0FF);
        field.drawRect(0, 0, w - 1, h - 1);
        field.setFont(font);
        field.setColor(0xFFFFFF);
        String shown = text.toString();
        field.drawString(shown, 4, 2, Graphics.TOP | Graphics.LEFT);
        if (pendingKey != -1) {
            // The cycling letter is underlined
            int left = 4 + font.stringWidth(shown.substring(0, shown.length() - 1));
            field.fillRect(left, h - 3, font.charWidth(shown.charAt(shown.length() - 1)), 1);
        } else if (cursorOn && text.length() < maxLength) {
            field.fillRect(4 + font.stringWidth(shown), 2, 2, font.getHeight());
        }
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
