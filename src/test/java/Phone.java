import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real GameUtil MIDlet in MicroEmulator's headless runner, in this JVM (one JVM a test
 * class), and presses keys as a phone sends them.
 */
final class Phone {
    /**
     * Key codes as phones send them: negative for arrows, fire and soft keys, and digits as their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;

    static GameUtil midlet;
    static GameCanvas canvas;
    static GameEngine engine;
    /** The slides shown while the MIDlet started, in order */
    static java.util.List<Integer> slidesSeen = new java.util.ArrayList<>();

    /** Starts the MIDlet once, and waits for the title list */
    static void start() throws Exception {
        start("memory");
    }

    /** Starts the MIDlet once with record stores in memory or in files, and waits for the title list */
    static void start(String rms) throws Exception {
        // The MIDlet can be started only once a JVM, so later calls reuse it.
        if (midlet != null) {
            return;
        }
        // The system class loader makes the classes read here the same ones the MIDlet runs,
        // statics included.
        Headless.main(new String[] { "--appclassloader", "system", "--rms", rms, "GameUtil" });
        // One 20 s limit covers both the start and the slides.
        long end = System.currentTimeMillis() + 20000;
        while ((midlet = (GameUtil) MIDletBridge.getCurrentMIDlet()) == null || midlet.canvas == null) {
            check(System.currentTimeMillis() < end, "the MIDlet did not start");
            Thread.sleep(20);
        }
        canvas = midlet.canvas;
        engine = canvas.engine;
        while (canvas.screenState != GameCanvas.ENTER_NAME) {
            check(System.currentTimeMillis() < end, "no title list");
            // Polled every 5 ms, so a slide shown more briefly could be missed. -1 means no slide.
            if (canvas.screenState == GameCanvas.SLIDESHOW && GameCanvas.splashIndex != -1
                    && !slidesSeen.contains(GameCanvas.splashIndex)) {
                slidesSeen.add(GameCanvas.splashIndex);
            }
            Thread.sleep(5);
        }
    }

    /**
     * Lays out the board: one array a column, its types from the top row down (15 + colour is a
     * special cell). Cells come from the engine's pool; the next row is left as it is.
     */
    static void board(int[]... columns) {
        // Ten columns, each a ring of 17 slots. Columns not given are emptied.
        for (int c = 0; c < 10; c++) {
            int[] types = c < columns.length ? columns[c] : new int[0];
            for (int i = 0; i < engine.columnCount[c]; i++) {
                // Returns the old cells to the pool first, so the pool cannot run dry.
                engine.cellPool[engine.poolSize++] = engine.columnCells[c][(engine.columnTop[c] + i) % 17];
            }
            java.util.Arrays.fill(engine.columnCells[c], null);
            engine.columnCount[c] = (byte) types.length;
            engine.columnTop[c] = 0;
            // The write index is one past the last cell, and 17 cells wrap it to 0.
            engine.columnWrite[c] = (byte) (types.length % 17);
            for (int row = 0; row < types.length; row++) {
                PieceCell cell = engine.cellPool[--engine.poolSize];
                int type = types[row];
                // The type modulo 15 is the colour, and 15 or more marks a special cell. For
                // example, 17 gives a special cell of colour 2.
                cell.init((byte) (type % 15), (byte) c, (short) (row * 13), type >= 15, false);
                // Row 0 goes to the highest index, so cell(c, 0) reads it back at write - 1.
                engine.columnCells[c][types.length - 1 - row] = cell;
            }
        }
    }

    /** The cell of column c, row from the top */
    static PieceCell cell(int c, int row) {
        // Adding 17 keeps the index non-negative. For example, write 0 and row 0 give slot 16.
        return engine.columnCells[c][(engine.columnWrite[c] - 1 - row + 17) % 17];
    }

    /**
     * Back to the title list, with the game's images released as after a game, the records of
     * levels, saved game, tables and last name cleared, and every tutorial seen.
     */
    static void toTitle() throws Exception {
        show(GameCanvas.ENTER_NAME);
        // On the event thread, so no frame draws while the images go.
        onEventThread(() -> engine.releaseSprites());
        // Records 1 to 6 only. Record 0, the options, is kept.
        for (int r = 1; r < 7; r++) {
            Settings.clearNumbers(r);
            Settings.clearNames(r);
        }
        for (int row = 0; row < 12; row++) {
            // Rows 0 to 11 of record 5 mark each tutorial as seen, so no message box opens.
            Settings.put(5, row, 0, 1);
        }
    }

    /** Moves the title list's cursor to an entry and chooses it with the soft key */
    static void choose(int entry) throws Exception {
        while (GameCanvas.nameCursor != entry) {
            press(GameCanvas.nameCursor < entry ? DOWN : UP);
        }
        press(SOFT_LEFT);
    }

    /** Title list entry 0 (level mode) or 1 (endless mode), then a character, into the game */
    static void startGame(int entry, int character) throws Exception {
        choose(entry);
        waitFor(GameCanvas.TRY_LOAD, 3000);
        while (GameCanvas.slotCursor != character) {
            press(GameCanvas.slotCursor < character ? RIGHT : LEFT);
        }
        press(FIRE);
        waitFor(GameCanvas.IN_GAME, 3000);
    }

    /** Grabs the lowest cell of column 0 and throws it under three of its colour in column 1 */
    static void playMatch() throws Exception {
        onEventThread(() -> {
            board(new int[] { 2, 1 }, new int[] { 3, 1, 1, 1 }, new int[] { 0, 2 });
            engine.cursorColumn = 0;
        });
        press(DOWN);
        waitUntil("the cell in hand", 2000, () -> engine.landedCount == 1);
        press(RIGHT, UP);
    }

    /** Presses a key, as the phone does, on the MIDlet's event thread */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            onEventThread(() -> canvas.keyPressed(key));
            // A frame or two, so the queued key is handled
            Thread.sleep(80);
        }
    }

    /** Runs r on the MIDlet's event thread, between two frames of the game loop */
    static void onEventThread(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        // A failure is caught and rethrown on the test thread. The test fails, and the event
        // thread keeps running.
        midlet.display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        check(done.await(10, TimeUnit.SECONDS), "the event thread is stuck");
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Switches the canvas to a screen, as its own screen changes do */
    static void show(byte screen) throws Exception {
        // setAccessible lets the test call setScreen whatever its access.
        Method setScreen = GameCanvas.class.getDeclaredMethod("setScreen", byte.class);
        setScreen.setAccessible(true);
        onEventThread(() -> {
            try {
                setScreen.invoke(canvas, screen);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Polls every 20 ms until the canvas shows the screen. On timeout the message gives both
     * screen values.
     */
    static void waitFor(byte screen, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (canvas.screenState != screen) {
            check(System.currentTimeMillis() < end,
                    "screen " + canvas.screenState + " instead of " + screen);
            Thread.sleep(20);
        }
    }

    /** Waits until the engine's own loop makes cond true */
    static void waitUntil(String what, long ms, java.util.function.BooleanSupplier cond)
            throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            check(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new AssertionError(message);
        }
    }
}
