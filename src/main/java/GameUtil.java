import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game canvas, and holds the drawing, text, image, sound and vibration
 * helpers that the canvas and the engine share.
 */
public final class GameUtil extends MIDlet {
    /** Soft-key layout: 0 puts select on the left soft key and back on the right. */
    public static final int keyStyle = 0;
    /** Debug keys of the engine stay off. */
    public static final boolean cheatsEnabled = false;
    /** Rows of the title list (Settings.titleEntries). */
    public static byte rowCount;

    private static final Random generator = new Random();
    private static GameUtil instance;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static Player player;
    /** Sizes of the images in /2.rpk, from section 2 of the /0.rpk index. */
    private static short[] imageSizes;

    public Display display;
    public GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause. The game is set up only on the first call; later
        // calls just show the canvas again.
        if (display != null) {
            display.setCurrent(canvas);
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        Settings.load();
        rowCount = (byte) Settings.titleEntries.length;
        // Option fields read as 0 when never saved, so sound and vibration start off.
        setSoundOn(Settings.readInt(0, 0, 0) != 0);
        setVibrationOn(Settings.readInt(0, 0, 1) != 0);
        // MicroEmulator calls showNotify before it makes the canvas current, and the canvas then
        // repaints at once, which needs a current screen: a blank one is shown first.
        display.setCurrent(new Form(null));
        canvas = new GameCanvas(this);
        display.setCurrent(canvas);
        canvas.begin();
    }

    protected void pauseApp() {
        stopMusic();
    }

    public void destroyApp(boolean unconditional) {
        stopMusic();
        notifyDestroyed();
    }

    /** A random number from 0 to n - 1 */
    public static int random(int n) {
        // n must be positive, or Random.nextInt throws IllegalArgumentException.
        return generator.nextInt(n);
    }

    /** Seconds as m:ss */
    public static String formatTime(int seconds) {
        // Example: 125 seconds gives "2:05".
        int s = seconds % 60;
        return seconds / 60 + (s < 10 ? ":0" : ":") + s;
    }

    /** The height of the most whole lines of the font that fit in h */
    public static short fitHeight(Font font, short h) {
        // Example: a 15-pixel font and h 221 give 14 lines, so 210.
        return (short) (h / font.getHeight() * font.getHeight());
    }

    /** Breaks text from index from into lines no wider than width; '\n' starts a new line */
    public static String[] wrapText(Font font, String text, int width, int from) {
        Vector lines = new Vector();
        int start = from;
        int length = text.length();
        while (start < length) {
            int end = start;
            int lastSpace = -1;
            // The line grows while the text from start through end still fits and no '\n' is
            // reached.
            while (end < length && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // Only a line stopped by the width is broken. A line stopped by '\n' or by the end of
            // the text is kept whole.
            if (end < length && text.charAt(end) != '\n') {
                // The line is full: break after the last space, or inside a word too long for a
                // line.
                if (lastSpace > start) {
                    end = lastSpace;
                } else if (end == start) {
                    // Not even one character fits, so that character takes the line alone. This
                    // way start always advances and the loop ends.
                    end++;
                }
            }
            lines.addElement(text.substring(start, end));
            start = end;
            // The one space or '\n' at the break is dropped. A second space stays at the start of
            // the next line.
            if (start < length && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
                start++;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void drawLines(Graphics g, String[] lines, int x, int y, Font font) {
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws wrapped text and returns the y below it */
    public static short drawParagraph(Graphics g, String text, int x, int y, int width, Font font) {
        String[] lines = wrapText(font, text, width, 0);
        drawLines(g, lines, x, y, font);
        return (short) (y + lines.length * font.getHeight());
    }

    /**
     * Kind 0: a box shaded from color1 to color2 along the axis (reversed for dir -1). Kind 1: an
     * arrow filled with color1 and edged with color2, its base on the line through (x, y) across
     * the axis, its tip w or h pixels away in direction dir.
     */
    public static void drawBox(Graphics g, boolean vertical, int x, int y, int w, int h,
            int color1, int color2, int kind, int dir, int inset) {
        x += inset;
        y += inset;
        w -= 2 * inset;
        h -= 2 * inset;
        int length = vertical ? h : w;
        if (kind == 0) {
            for (int i = 0; i < length; i++) {
                // dir -1 runs the shade from color2 to color1.
                int t = dir < 0 ? length - 1 - i : i;
                int color = 0;
                for (int shift = 0; shift < 24; shift += 8) {
                    int a = (color1 >> shift) & 0xFF;
                    int b = (color2 >> shift) & 0xFF;
                    // Each 8-bit channel is interpolated on its own: for length 3, t 0, 1 and 2
                    // give color1, the midpoint and color2. Math.max keeps a length of 1 from
                    // dividing by zero.
                    color |= (a + (b - a) * t / Math.max(1, length - 1)) << shift;
                }
                g.setColor(color);
                if (vertical) {
                    g.drawLine(x, y + i, x + w - 1, y + i);
                } else {
                    g.drawLine(x + i, y, x + i, y + h - 1);
                }
            }
            return;
        }
        int x1, y1, x2, y2, tipX, tipY;
        if (vertical) {
            x1 = x;
            x2 = x + w - 1;
            y1 = y2 = y;
            tipX = x + w / 2;
            // dir -1 puts the tip above or to the left of the base.
            tipY = y + dir * h;
        } else {
            y1 = y;
            y2 = y + h - 1;
            x1 = x2 = x;
            tipY = y + h / 2;
            tipX = x + dir * w;
        }
        g.setColor(color1);
        g.fillTriangle(x1, y1, x2, y2, tipX, tipY);
        g.setColor(color2);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1, y1, tipX, tipY);
        g.drawLine(x2, y2, tipX, tipY);
    }

    /** Image n of the /2.rpk pack */
    public static Image loadImage(int n) {
        try {
            // The index is read once, and the sizes are kept for later calls.
            if (imageSizes == null) {
                DataInputStream index = new DataInputStream(GameUtil.class
                        .getResourceAsStream("/0.rpk"));
                // Each section is a count, then that many sizes. Each section replaces the one
                // before, so only section 2 stays.
                for (int section = 0; section < 3; section++) {
                    short[] sizes = new short[index.readShort()];
                    for (int i = 0; i < sizes.length; i++) {
                        sizes[i] = index.readShort();
                    }
                    imageSizes = sizes;
                }
                index.close();
            }
            int offset = 0;
            // Example: sizes 100 and 250 before image 2 give offset 350.
            for (int i = 0; i < n; i++) {
                offset += imageSizes[i];
            }
            byte[] data = new byte[imageSizes[n]];
            DataInputStream pack = new DataInputStream(GameUtil.class
                    .getResourceAsStream("/2.rpk"));
            // The image is reached by reading past the bytes before it.
            pack.readFully(new byte[offset]);
            pack.readFully(data);
            pack.close();
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Plays sound id (a tone of its own pitch; sound 0, the title tune, is longer) */
    public static void playSound(int id) {
        if (!soundOn) {
            return;
        }
        // Only one sound plays at a time.
        stopMusic();
        // At 8000 samples a second, sound 0 gets 12000 samples (1.5 s) and the others get 960
        // (0.12 s).
        int samples = (id == 0 ? 1500 : 120) * 8;
        // Period in samples for a pitch of 300 + 40 * id Hz: id 0 gives 26 (about 307 Hz), id 5
        // gives 16.
        int period = 8000 / (300 + 40 * id);
        byte[] wav = new byte[44 + samples];
        // A 44-byte RIFF header (8 kHz, 8-bit mono PCM), then a square wave.
        int[] fields = { 4, 36 + samples, 16, 16, 20, 1, 22, 1, 24, 8000, 28, 8000, 32, 1,
                34, 8, 40, samples };
        for (int f = 0; f < fields.length; f += 2) {
            for (int b = 0; b < 4; b++) {
                wav[fields[f] + b] = (byte) (fields[f + 1] >> (8 * b));
            }
        }
        String tags = "RIFFWAVEfmt data";
        for (int i = 0; i < 16; i++) {
            // Tags go to offset 0 ("RIFF"), 8 ("WAVEfmt ") and 36 ("data").
            wav[(i < 4 ? 0 : i < 12 ? 4 : 24) + i] = (byte) tags.charAt(i);
        }
        for (int i = 0; i < samples; i++) {
            // 8-bit PCM is unsigned around 128, so 0xA0 and 0x60 swing 32 either way.
            wav[44 + i] = (byte) (i % period < period / 2 ? 0xA0 : 0x60);
        }
        try {
            InputStream in = new ByteArrayInputStream(wav);
            player = Manager.createPlayer(in, "audio/x-wav");
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    public static void stopMusic() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    public static void setSoundOn(boolean on) {
        soundOn = on;
    }

    /** Option 1: vibration */
    public static void setVibrationOn(boolean on) {
        vibrationOn = on;
    }

    public static void vibrate(int ms) {
        // instance is null before startApp.
        if (vibrationOn && instance != null) {
            instance.display.vibrate(ms);
        }
    }
}
