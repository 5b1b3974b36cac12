import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list of entries with a highlight, one font line an entry.
 */
public final class Menu {
    /**
     * Must be set before paint or handleKey is called.
     */
    public String[] items;
    public byte selectedIndex;
    private short width;
    private Font font;
    private boolean centered;

    /** Entries aligned to the left */
    public static Menu create(short width, Font font) {
        Menu menu = new Menu();
        menu.width = width;
        menu.font = font;
        return menu;
    }

    /** Entries centred */
    public static Menu createCentered(short width, Font font) {
        Menu menu = create(width, font);
        menu.centered = true;
        return menu;
    }

    /** 0 until the entries are set */
    public int height() {
        return items == null ? 0 : items.length * font.getHeight();
    }

    public void paint(Graphics g, int y) {
        g.setFont(font);
        for (int i = 0; i < items.length; i++) {
            int textWidth = font.stringWidth(items[i]);
            // Left-aligned entries start at x 10; centred ones are centred in width.
            int x = centered ? (width - textWidth) / 2 : 10;
            int rowY = y + i * font.getHeight();
            if (i == selectedIndex) {
                // Highlighted like a pressed soft key
                GameUtil.drawBox(g, true, x - 4, rowY, textWidth + 8, font.getHeight(),
                        0x80A0FF, 255, 0, 1, 0);
            }
            g.setColor(0xFFFFFF);
            g.drawString(items[i], x, rowY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Up/2 and down/8 move the highlight and return ""; FIRE returns the highlighted entry itself;
     * any other key returns null.
     */
    public String handleKey(int key) {
        // "" and null differ: "" means the key was handled with nothing chosen. The entry returned
        // for FIRE is the same String object as in items, so callers can compare it by identity.
        if (key == Canvas.UP || key == Canvas.KEY_NUM2) {
            if (selectedIndex > 0) {
                selectedIndex--;
            }
            return "";
        }
        if (key == Canvas.DOWN || key == Canvas.KEY_NUM8) {
            if (selectedIndex < items.length - 1) {
                selectedIndex++;
            }
            return "";
        }
        if (key == Canvas.FIRE) {
            return items[selectedIndex];
        }
        return null;
    }
}
