/*
 * Runs the game's whole user interface as a byte-coded screen state machine on one canvas, which
 * draws every screen and collects every key. begin() schedules run() through Display.callSerially,
 * and each frame run() handles at most one queued key, calls updateScreen for timed animation,
 * then asks for a repaint. When a frame picks a new screen, setScreen swaps the soft-key commands
 * from commandTable and calls onScreenEntered to prepare that screen's labels and images. Keys
 * from keyPressed and commandAction go into a small ring queue, and handleKey later turns each one
 * into the next screen. paint() draws a full-screen status message if one is set, and otherwise
 * calls paintScreen, which uses the shared needsRepaint and needsRedraw flags to choose between a
 * full redraw and repainting only a menu strip; the in-game screen is passed to GameEngine.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single-canvas game application.
 * Manages all screen rendering and input handling
 * through a screen-state machine.
 */
public final class GameCanvas extends Canvas implements Runnable,
        CommandListener, InputHandler {
    // ===== Constants =====
    static final int WIDTH = 240;
    /**
     * Layout uses these fixed sizes rather than the canvas's reported size, so every centred
     * position below assumes a 240 by 299 drawing area. For example, HEIGHT / 2 = 149 is the
     * baseline row for the full-screen messages in paint.
     */
    static final int HEIGHT = 299;
    /**
     * Milliseconds each slideshow image stays up before updateScreen moves on. A FIRE or 5 key
     * sets slideTimer to 0 to skip the rest of the wait.
     */
    private static final int SLIDE_DURATION = 2000;
    /**
     * Length in milliseconds of the cursor slide on the title list. The offsets in paintScreen
     * assume this is 200: at that value the text offset starts at 0.
     */
    private static final int CURSOR_FLASH_TIME = 200;

    // Screen states
    static final byte SPLASH = 0;
    /**
     * The screen codes double as row indexes into commandTable and as case labels in handleKey,
     * onScreenEntered, updateScreen and paintScreen. A new screen needs a row there and a case in
     * each switch where it behaves differently.
     */
    static final byte SLIDESHOW = 1;
    static final byte ENTER_NAME = 2;
    static final byte IN_GAME = 3;
    static final byte MAIN_MENU = 4;
    static final byte SETTINGS = 5;
    static final byte LEVEL_MENU = 6;
    static final byte LV_STATS = 7;
    static final byte CHAMP_STATS = 8;
    static final byte UPDATE_CHAMP = 9;
    static final byte UPDATE_CHAMP_NAME = 10;
    static final byte CHAMP_CONFIRM = 11;
    static final byte SHOW_CHAMPS = 12;
    static final byte OPTIONS = 13;
    static final byte HELP = 14;
    static final byte ABOUT_MENU = 15;
    static final byte QUIT_CONFIRM = 16;
    static final byte TRY_LOAD = 17;
    static final byte LOAD_CONFIRM = 18;
    static final byte LOAD_RISK = 19;
    static final byte SAVE_QUIT = 20;
    static final byte GAME_OVER = 21;
    /**
     * Codes 22 to 25 are not assigned here, so their commandTable rows stay null and setScreen
     * would add no soft keys for them.
     */
    static final byte BUY_LEVEL = 26;
    static final byte SELL_LEVEL = 27;
    static final byte STAGE_SELECT = 28;
    static final byte GOAL_SELECT = 29;
    static final byte SCORE_SELECT = 30;

    /** Marks that no return screen has been set. */
    private static final byte NO_ACTION = -1;

    /**
     * Owner of the Display used for callSerially, and the target of destroyApp on quit.
     */
    public GameUtil midlet;

    // Resource images
    public Image background;
    /**
     * Three character portraits, one for each slot on the slot screen. They are loaded lazily in
     * onScreenEntered(ENTER_NAME) and dropped by releaseImages.
     */
    public Image[] portraits = new Image[3];
    /**
     * Only indexes 1 and 2 are ever filled. Slot 0 always shows portraits[0], so index 0 stays
     * null.
     */
    public Image[] lockedPortraits = new Image[3];
    public Image arrowImage;

    /**
     * Set by releaseImages and cleared after the images are reloaded. While it is true, the
     * TRY_LOAD painter draws nothing, so it never reaches for a portrait that has been set to
     * null.
     */
    public boolean paused;
    /**
     * While true, paint covers the whole screen with message 136. handleKey sets it only between a
     * forced repaint and the record writes, so it shows while the table is being saved.
     */
    private boolean showingError = false;
    /**
     * Static so other classes can raise the loading message. onScreenEntered sets it around the
     * blocking image loads and paints it at once with serviceRepaints.
     */
    public static boolean loading = false;
    /**
     * Raised only while saved data is wiped from the about screen, so message 141 covers the
     * display during the Settings writes.
     */
    public static boolean showingWarning = false;

    // Fonts
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * smallFont and normalFont are built from the same face, style and size, so this height is
     * used interchangeably with lineHeight when centring title-list rows and spacing titles.
     */
    public static final int smallFontHeight = smallFont.getHeight();
    public static Font normalFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font bigFont = Font.getFont(Font.FACE_MONOSPACE,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Vertical step for every text row, table row and scroll step. The scroll offset in
     * paintScreen is scroll times lineHeight.
     */
    public static final int lineHeight = normalFont.getHeight();
    /**
     * One pixel less than a line. The page counts in the static block divide by this value and
     * round up, so a remainder of even one pixel adds another scroll step.
     */
    public static final byte scrollLine = (byte) (lineHeight - 1);
    /**
     * Filled by begin() and set to null once the slideshow ends, so the images can be collected.
     * Nothing reloads them later.
     */
    public static Image[] slideshowImages = new Image[3];
    /**
     * The command currently drawn on the left soft key. addCommand puts commands with priority 1
     * here and commands with priority 2 into rightCommand.
     */
    private Command leftCommand;
    private Command rightCommand;

    // Soft-key rendering
    public static final short softKeyHeight = (short) lineHeight;
    /**
     * Soft-key labels sit on the bottom text row. With a line height of 16 that row is y = 283.
     */
    public static final short softKeyY = (short) (HEIGHT - softKeyHeight);
    /**
     * Ring buffer of pending key codes, including the two pseudo codes for soft keys. One slot
     * always stays empty so that head == tail can mean empty, which leaves room for five keys
     * before queueKey starts dropping them.
     */
    private int[] keyQueue;
    /**
     * Index of the next key to handle. pollKeys advances it only when handleKey accepts the key,
     * and setScreen resets it and queueTail to empty the queue.
     */
    private byte queueHead;
    private byte queueTail;
    /**
     * The priority chooses the side in addCommand. With keyStyle 0, play and select get priority 1
     * (left) while back and cancel get 2 (right); with keyStyle 1, play and select get 2 and back
     * and cancel get 1, so the sides swap.
     */
    public static final Command playCommand = new Command(
            Settings.strings[70], 1, GameUtil.keyStyle + 1);
    /**
     * The ternary mirrors the forward commands. Whatever keyStyle is, back and cancel should land
     * on the opposite soft key from select, but this holds only for keyStyle 0 and 1.
     */
    public static final Command backCommand = new Command(
            Settings.strings[76], 1, (GameUtil.keyStyle == 0) ? 2 : 1);
    public static final Command selectCommand = new Command(
            Settings.strings[79], 1, GameUtil.keyStyle + 1);
    public static final Command cancelCommand = new Command(
            Settings.strings[80], 1, (GameUtil.keyStyle == 0) ? 2 : 1);

    // Application state
    public byte screenState;
    /**
     * Created and started in the constructor. The slideshow waits for engine.started before it
     * leaves for the title list.
     */
    public GameEngine engine;
    /**
     * Request for a full redraw of the current screen: background, title and body. setScreen and
     * many key handlers set it, and paint clears it after each frame that is not IN_GAME.
     */
    public static boolean needsRepaint;
    /**
     * Lighter request that repaints only the part that changed, usually the menu strip through
     * clipPaint or the title-list rows marked in dirtyRows. Like needsRepaint, paint clears it
     * outside IN_GAME.
     */
    public static boolean needsRedraw;
    /**
     * Bottom of the static part of a screen, saved during a full redraw. Partial redraws in later
     * frames use it to place the menu again without repainting the title and text above it.
     */
    public static short contentY;
    /**
     * One row per screen code. Column 0 holds the forward command and column 1 the back or cancel
     * command; either may be null. getCommand and commandAction look commands up by identity in
     * the current row.
     */
    public static final Command[][] commandTable;

    // Slideshow
    public static Image splashImage;
    /**
     * -1 means no slide has been shown yet, and 0 to 2 index slideshowImages and splashColors.
     * updateScreen plays the opening sound only when it moves on from -1.
     */
    public static int splashIndex;
    /**
     * Milliseconds left on the current slide. The value 0 means "advance on the next frame" and is
     * also what a FIRE key or resetSlides sets.
     */
    public static int slideTimer;
    public static long lastFrameTime;
    /**
     * Background fill colour for each slide, indexed by splashIndex, painted behind the centred
     * slide image.
     */
    public static int[] splashColors;

    // Title list cursor and dirty-row tracking for partial repaints
    public static byte nameCursor;
    /**
     * Counts down from CURSOR_FLASH_TIME to 0 in milliseconds while the selected title row slides
     * into place. paintScreen turns its value into horizontal offsets.
     */
    public static short cursorFlashTimer;
    /**
     * Time of the previous ENTER_NAME frame. updateScreen uses it to work out how much to take off
     * cursorFlashTimer.
     */
    public static long lastSplashTime;
    /**
     * One flag per title-list row. A set flag makes the row be redrawn, and paintScreen clears the
     * flag after drawing it.
     */
    public static boolean[] dirtyRows;

    // ---- Menus ----
    public static Menu gameMenu;
    public static String[] gameMenuItems;
    /**
     * Screen to go back to when the select soft key is pressed on SETTINGS. Both routes into
     * SETTINGS set it first.
     */
    public static byte settingsReturn;
    public static Menu settingsMenu;
    public static String[] settingsLabels;
    public static Menu levelMenu;
    public static String scoreText;
    public static String comboText;
    public static String timeText;
    /**
     * Level offered as the first LEVEL_MENU item, worked out in updateResultLabels and passed to
     * engine.resetGame when that item is picked.
     */
    public static short levelChoice;
    /**
     * Level for the optional second LEVEL_MENU item. It is meaningful only when updateResultLabels
     * built a menu with two items.
     */
    public static short levelTarget;
    public static Menu statsMenu;
    public static String levelText;
    public static String bonusText;
    public static String penaltyText;
    public static String speedText;
    public static String remainingText;
    public static Menu buyMenu;
    public static String statLevel;
    public static String statScore;
    public static String statChain;
    public static String statTime;
    /**
     * Level number shown in the BUY_LEVEL text, 4 * engine.level + 1; for example, engine.level 2
     * gives 9.
     */
    public static short levelNumber;
    public static Menu sellMenu;
    public static String bestTime;
    public static String bestScore;
    public static String bestChain;
    /**
     * Screen that UPDATE_CHAMP_NAME returns to. It also picks the record: CHAMP_STATS means the
     * score text, and any other value means the time text.
     */
    public static byte nameReturn;
    /**
     * Table position from 0 to 7 where the new record is inserted; entries at and below it move
     * down one place.
     */
    public static byte newRank;
    public static NameEntry nameEntry;
    public static Menu confirmMenu;
    /**
     * 0 shows the score table and 1 shows the time table; the left and right keys keep it within
     * that range.
     */
    public static byte tableTab;
    public static String[] scoreTableNames;
    public static String[] scoreTableValues;
    public static String[] timeTableNames;
    public static String[] timeTableValues;
    /**
     * Set whenever records change so that the next entry into SHOW_CHAMPS reads all eight rows of
     * both tables again. Otherwise the cached strings are reused.
     */
    public static boolean recordsDirty;
    public static Menu infoMenu;
    /**
     * Screen that the back key on OPTIONS returns to. Both routes into OPTIONS set it.
     */
    public static byte infoReturn;
    /**
     * The three info pages (stage, goal and score) keep their own return screens, and both routes
     * set all three to OPTIONS.
     */
    public static byte stageReturn;
    /**
     * Visible height in pixels of the scrolling text area. paintScreen clips the text to this
     * height under the title.
     */
    public static short stageViewHeight;
    public static String[] stageLines;
    public static short stageContentHeight;
    /**
     * Number of scroll positions. stageScroll runs from 0 to stagePages - 1, and the arrows hide
     * at either end.
     */
    public static short stagePages;
    /**
     * Current scroll position in lines. It is reset to 0 when the page is opened from a menu and
     * when the back key leaves it.
     */
    public static short stageScroll;
    public static byte levelReturn;
    public static short levelViewHeight;
    public static String[] levelLines;
    public static short levelContentHeight;
    public static short levelPages;
    public static short levelScroll;
    public static byte goalReturn;
    public static short scoreViewHeight;
    public static String[] scoreLines;
    public static short scoreContentHeight;
    public static short scorePages;
    public static short scoreScroll;
    public static short viewHeight;
    public static String[] helpLines;
    public static short helpContentHeight;
    public static short helpPages;
    public static short helpScroll;
    public static Menu aboutMenu;
    public static String[] aboutLines;
    public static short aboutContentHeight;
    /**
     * Largest scroll step for the about text plus its menu. It can come out zero or negative when
     * everything fits, which is why aboutPages clamps it.
     */
    public static short aboutMaxScroll;
    public static short aboutPages;
    public static short aboutScroll;
    public static Menu exitMenu;
    /**
     * 1 when the slot screen was opened through title entry 0 and 0 when it came through entry 1.
     * It picks both the FIRE action and the last line drawn on TRY_LOAD; -2 means neither has been
     * chosen yet.
     */
    public static byte loadMode;
    /**
     * Level reached in each of the three slots, read from record 1 field 0 each time entry 0 or 1
     * is chosen on the title list. Slots 1 and 2 unlock once slots 0 and 1 reach 2 and 4.
     */
    public static byte[] slotLevels;
    /**
     * Time for each slot in whole seconds, since the stored millisecond value is divided by 1000
     * when it is read.
     */
    public static int[] slotTimes;
    /**
     * Slot shown on TRY_LOAD, from 0 to 2. It is not reset when the screen is entered, so the last
     * slot viewed stays selected.
     */
    public static byte slotCursor;
    public static Menu continueMenu;
    /**
     * Level of the saved game, read from record 2 field 0. Zero there means there is no saved game
     * to continue.
     */
    public static short savedLevel;
    /**
     * Slot that the saved game belongs to, read from record 2 field 1 and used to index slotLevels
     * when that game is resumed.
     */
    public static byte selectedSlot;
    public static Menu overwriteMenu;
    /**
     * Slot chosen on TRY_LOAD and kept for LOAD_RISK, which starts the game in this slot whichever
     * option is picked.
     */
    public static byte pendingSlot;
    public static Menu resultMenu;
    public static Menu endMenu;
    public static String statusLine;
    public static String detailLine;
    public static String summaryLine;

    static {
        // Both flags start true so that the first frame of any screen draws completely.
        needsRepaint = true;
        needsRedraw = true;

        // Command table; [screen][0]=primary, [screen][1]=secondary
        commandTable = new Command[31][2];
        // Start before the first slide so that the first updateScreen frame shows slide 0 and
        // plays the opening sound.
        splashIndex = -1;
        // One colour per slide, and the array length must match slideshowImages.
        splashColors = new int[] { 0, 13434880, 0 };
        // Sized to GameUtil.rowCount, the same count that bounds nameCursor and the row loop in
        // paintScreen.
        dirtyRows = new boolean[GameUtil.rowCount];
        commandTable[ENTER_NAME][0] = selectCommand;
        commandTable[IN_GAME][0] = playCommand;

        // Main menu
        gameMenu = Menu.createCentered((short) WIDTH, normalFont);
        gameMenuItems = new String[4];
        // Rows that are never given a command stay null. setScreen skips nulls when it adds
        // commands and removeCommand ignores them, so a screen can have one soft key or none.
        commandTable[MAIN_MENU][0] = selectCommand;
        gameMenuItems[0] = Settings.strings[75];
        gameMenuItems[1] = Settings.strings[5];
        gameMenuItems[2] = Settings.strings[6];
        gameMenuItems[3] = Settings.strings[69];
        // Menu.handleKey hands back the item string itself, and handleKey compares it with ==
        // against the same Settings.strings entries. Each item must be that exact String object,
        // not an equal copy.
        gameMenu.items = gameMenuItems;
        settingsReturn = NO_ACTION; // Track where SETTINGS was called from

        // Settings menu
        settingsMenu = Menu.createCentered((short) WIDTH, normalFont);
        settingsLabels = new String[2];
        commandTable[SETTINGS][0] = selectCommand;
        // The labels start from the stored state, record 0, field i, where 0 means off, so the
        // menu matches the saved sound and vibration choices before any toggle.
        for (int i = 0; i < 2; i++) {
            settingsLabels[i] = Settings.readInt(0, 0, i) == 0 ? Settings.optionOff[i]
                    : Settings.optionOn[i];
        }
        settingsMenu.items = settingsLabels;

        // Level selection menu
        levelMenu = Menu.createCentered((short) WIDTH, normalFont);
        commandTable[LEVEL_MENU][0] = selectCommand;

        // Stats menu for level screen
        statsMenu = Menu.createCentered((short) WIDTH, normalFont);
        // A single item, so any key this menu acts on returns something other than null, and
        // LV_STATS then moves on to LEVEL_MENU.
        statsMenu.items = new String[] { Settings.strings[79] };
        commandTable[LV_STATS][0] = selectCommand;
        // BUY_LEVEL's commands are set up here, next to LV_STATS, but they only take effect
        // through commandTable when setScreen enters BUY_LEVEL.
        commandTable[BUY_LEVEL][0] = selectCommand;
        commandTable[BUY_LEVEL][1] = backCommand;

        // Buy level menu
        buyMenu = Menu.create((short) WIDTH, normalFont);
        commandTable[CHAMP_STATS][0] = selectCommand;
        buyMenu.items = new String[] { Settings.strings[74],
                Settings.strings[69]
        };

        // Sell level menu
        sellMenu = Menu.create((short) WIDTH, normalFont);
        commandTable[UPDATE_CHAMP][0] = selectCommand;
        sellMenu.items = new String[] { Settings.strings[74],
                Settings.strings[69]
        };
        commandTable[SELL_LEVEL][0] = selectCommand;
        commandTable[SELL_LEVEL][1] = backCommand;

        // Name entry dialog
        nameEntry = NameEntry.create(boldFont, 10, 230);
        commandTable[UPDATE_CHAMP_NAME][0] = selectCommand;
        commandTable[UPDATE_CHAMP_NAME][1] = cancelCommand;

        // Confirm dialog
        confirmMenu = Menu.create((short) WIDTH, normalFont);
        commandTable[CHAMP_CONFIRM][0] = selectCommand;
        confirmMenu.items = new String[] { Settings.strings[72],
                Settings.strings[73]
        };

        // Champions table
        scoreTableNames = new String[8];
        scoreTableValues = new String[8];
        timeTableNames = new String[8];
        timeTableValues = new String[8];
        // Starting dirty makes the first visit to the champions screen fill these arrays from
        // Settings. Before that they hold nulls.
        recordsDirty = true; // Load on first view
        commandTable[SHOW_CHAMPS][0] = backCommand;

        // Options screen
        infoMenu = Menu.createCentered((short) WIDTH, normalFont);
        infoReturn = NO_ACTION; // Track where OPTIONS was called from
        commandTable[OPTIONS][0] = selectCommand;
        commandTable[OPTIONS][1] = backCommand;
        infoMenu.items = new String[] { Settings.strings[142],
                Settings.strings[143],
                Settings.strings[144]
        };

        // Stage info screen
        stageReturn = NO_ACTION;
        commandTable[STAGE_SELECT][0] = backCommand;
        // All four scrolling pages get their visible height from GameUtil.fitHeight with the same
        // font and 232-pixel limit, so they share one layout.
        stageViewHeight = GameUtil.fitHeight(normalFont, (short) 232);
        stageLines = null;
        // The text substitutes a different string for the %U token depending on keyStyle,
        // alongside the soft-key sides chosen for that style.
        if (GameUtil.keyStyle == 0) {
            stageLines = GameUtil.wrapText(normalFont, replaceFirst(
                    Settings.strings[145], "%U", Settings.strings[149]),
                    230, 0);
        } else {
            stageLines = GameUtil.wrapText(normalFont, replaceFirst(
                    Settings.strings[145], "%U", Settings.strings[150]),
                    230, 0);
        }
        // Full height of the wrapped text. Lines are wrapped to 230 pixels so that, drawn at x =
        // 5, they leave a 5-pixel margin on each side of the 240-pixel screen.
        stageContentHeight = (short) (stageLines.length * lineHeight);
        // Scroll positions = 1 + ceiling((content - view) / scrollLine); adding scrollLine - 1
        // before the integer division rounds up. With lineHeight 16 (scrollLine 15), 20 lines (320
        // px) and a 224 px view: (320 - 224 + 14) / 15 = 7, so 8 positions.
        stagePages = (short) (1 + ((stageContentHeight - stageViewHeight + (scrollLine - 1)) / scrollLine));

        // Goal info screen
        levelReturn = NO_ACTION;
        commandTable[GOAL_SELECT][0] = backCommand;
        levelViewHeight = GameUtil.fitHeight(normalFont, (short) 232);
        levelLines = GameUtil.wrapText(normalFont, Settings.strings[146],
                230, 0);
        levelContentHeight = (short) (levelLines.length * lineHeight);
        // Same page count as the stage page, for the goal text.
        levelPages = (short) (1 + ((levelContentHeight - levelViewHeight + (scrollLine - 1)) / scrollLine));

        // Score info screen
        goalReturn = NO_ACTION;
        commandTable[SCORE_SELECT][0] = backCommand;
        scoreViewHeight = GameUtil.fitHeight(normalFont, (short) 232);
        scoreLines = GameUtil.wrapText(normalFont, Settings.strings[147],
                230, 0);
        scoreContentHeight = (short) (scoreLines.length * lineHeight);
        // Same page count again, for the score text.
        scorePages = (short) (1 + ((scoreContentHeight - scoreViewHeight + (scrollLine - 1)) / scrollLine));

        // Help screen
        commandTable[HELP][0] = backCommand;
        viewHeight = GameUtil.fitHeight(normalFont, (short) 232);
        helpLines = GameUtil.wrapText(normalFont, Settings.strings[57],
                230, 0);
        helpContentHeight = (short) (helpLines.length * lineHeight);
        // The help page uses the shared viewHeight, which the about page also reuses.
        helpPages = (short) (1 + ((helpContentHeight - viewHeight + (scrollLine - 1)) / scrollLine));

        // About menu
        aboutMenu = Menu.create((short) WIDTH, normalFont);
        aboutLines = GameUtil.wrapText(normalFont, Settings.strings[54],
                230, 0);
        // The about page scrolls the text and its menu together, so the content height adds the
        // menu's height and one extra small-font line to the wrapped text.
        aboutContentHeight = (short) (aboutLines.length * lineHeight
                + aboutMenu.height() + smallFontHeight);
        // Same ceiling division as the other pages, but kept as the largest scroll step so it can
        // be clamped below.
        aboutMaxScroll = (short) ((aboutContentHeight - viewHeight + (scrollLine - 1)) / scrollLine);
        // Clamped so that at least one position exists when the text and menu fit inside
        // viewHeight. Without the clamp a negative maximum would give zero or fewer positions.
        aboutPages = (short) (1 + ((aboutMaxScroll > 0) ? aboutMaxScroll : 0));
        commandTable[ABOUT_MENU][0] = selectCommand;
        aboutMenu.items = new String[] { Settings.strings[72], // reset data
                Settings.strings[73]
        };

        // Quit confirmation menu
        exitMenu = Menu.create((short) WIDTH, normalFont);
        commandTable[QUIT_CONFIRM][0] = selectCommand;
        exitMenu.items = new String[] { Settings.strings[72],
                Settings.strings[73]
        };

        // Load/slot select screen
        commandTable[TRY_LOAD][0] = selectCommand;
        commandTable[TRY_LOAD][1] = backCommand;
        // -2 is neither of the two real modes (0 and 1), so nothing can treat the slot screen as
        // entered before a title-list choice sets the mode.
        loadMode = -2;
        slotLevels = new byte[3];
        slotTimes = new int[3];

        // Load confirmation screen
        continueMenu = Menu.create((short) WIDTH, normalFont);
        commandTable[LOAD_CONFIRM][0] = selectCommand;
        commandTable[LOAD_CONFIRM][1] = backCommand;
        continueMenu.items = new String[] { Settings.strings[77],
                Settings.strings[71]
        };

        // Overwrite confirmation screen
        overwriteMenu = Menu.create((short) WIDTH, normalFont);
        commandTable[LOAD_RISK][0] = selectCommand;
        commandTable[LOAD_RISK][1] = backCommand;
        // Item 0 is fixed text for level 1. Item 1 is a placeholder that TRY_LOAD fills with the
        // slot's restart level before it opens LOAD_RISK.
        overwriteMenu.items = new String[] { Settings.format(83, "1"), "" };
        pendingSlot = -1;

        // Save confirmation screen
        resultMenu = Menu.create((short) WIDTH, normalFont);
        commandTable[SAVE_QUIT][0] = selectCommand;
        resultMenu.items = new String[] { Settings.strings[72],
                Settings.strings[73]
        };

        // End game screen
        endMenu = Menu.createCentered((short) WIDTH, normalFont);
        endMenu.items = new String[] { Settings.strings[79] };
        commandTable[GAME_OVER][0] = selectCommand;
    }

    /** Frees the menu images */
    public final void releaseImages() {
        // Raising paused first makes the TRY_LOAD painter skip its frame instead of drawing
        // portraits that have just been set to null.
        paused = true;
        background = null;
        for (int i = 0; i < 3; i++) {
            portraits[i] = null;
        }
        for (int i = 0; i < 3; i++) {
            lockedPortraits[i] = null;
        }

        // The images are only dropped here. onScreenEntered(ENTER_NAME) loads each null image
        // again and clears paused.
        arrowImage = null;
    }

    /**
     * Sets up the engine, the key queue and the starting screen. Nothing is drawn or scheduled
     * until begin() is called.
     */
    public GameCanvas(GameUtil midlet) {
        this.midlet = midlet;
        // The engine gets this canvas and is started at once, so it can prepare while the
        // slideshow runs; the slideshow checks engine.started before it moves on.
        engine = new GameEngine(this);
        engine.start();

        // Initialize input queue
        keyQueue = new int[6];
        // An empty queue has head equal to tail.
        queueHead = 0;
        queueTail = 0;

        // SPLASH is the idle state. begin() or showNotify switches to SLIDESHOW.
        screenState = SPLASH;
        // Full-screen mode hides the platform's own command area, which is why this class draws
        // its own soft keys and reads them as raw key codes.
        setFullScreenMode(true);
    }

    /** Loads the slideshow images and starts the frame loop */
    public final void begin() {
        // The frame loop is scheduled before SLIDESHOW is entered, but run() only executes later
        // on the event thread, so setScreen has already happened when the first frame runs. Any
        // failure here is swallowed, and then the loop may never start.
        try {
            // Load slideshow images
            for (int i = 0; i < slideshowImages.length; i++)
                slideshowImages[i] = GameUtil.loadImage(i);

            // Start the frame loop
            midlet.display.callSerially(this);

            // Entering SLIDESHOW through setScreen starts its frame clock in onScreenEntered and
            // installs that screen's soft keys, of which there are none.
            setScreen(SLIDESHOW);

        } catch (Exception e) {
        }
    }

    /**
     * One frame of the loop, run on the display's event thread. Keys are handled before the update
     * so that a screen change made by a key is ticked and painted in the same frame.
     */
    public final void run() {
        // At most one key is handled per frame, so quick presses are spread over later frames
        // while they wait in the queue.
        pollKeys();
        tick();
        // repaint() only asks for a paint. paint sleeps 20 ms, and the slideshow update sleeps 30
        // ms, which sets the pace of the loop.
        repaint();

        // Repeat indefinitely
        midlet.display.callSerially(this);
    }

    /** Called per frame to update the current screen */
    private void tick() {
        // updateScreen returns the current screen unless a timer or the engine asks for a change,
        // and only a real change reaches setScreen.
        byte nextScreen;
        if ((nextScreen = updateScreen()) != screenState) {
            setScreen(nextScreen);
        }
    }

    /**
     * Switches to a new screen, swapping the soft-key commands to match
     * commandTable[screen][].
     */
    private void setScreen(byte screen) {
        // Reset keypress queue
        queueHead = 0;
        // Keys pressed for the old screen are dropped so they cannot act on the new one.
        queueTail = 0;

        // Remove old commands
        for (int i = 0; i < 2; i++) {
            // The old commands must be removed before screenState changes, because the lookup is
            // indexed by the screen being left.
            removeCommand(commandTable[screenState][i]);
        }

        // Update the current screen and add its commands
        screenState = screen;
        // Commands are added only after screenState holds the new screen, so addCommand and
        // commandAction both see the new row.
        for (int i = 0; i < 2; i++) {
            Command command;
            if ((command = commandTable[screenState][i]) != null) {
                addCommand(command);
            }
        }
        // Screen preparation, such as labels, loading images or starting timers, runs after the
        // commands are in place and before the forced repaint, so the first full paint already
        // sees the prepared values.
        onScreenEntered();

        // Flush all repaints
        serviceRepaints();

        // Full repaint
        needsRepaint = true;
    }

    /** Reads and responds to key events */
    private void pollKeys() {
        // Check if a key is in the queue
        if (queueHead == queueTail) {
            // An empty queue has head equal to tail, so the frame goes on without handling a key.
            return;
        }

        // Get key from queue
        byte nextScreen;
        // Any result other than -1 consumes the key. A -1 leaves it at the head, so the same key
        // is offered to handleKey again on the next frame.
        if ((nextScreen = handleKey(keyQueue[queueHead])) != -1) {
            // Advance queue
            queueHead = (byte) ((queueHead + 1) % 6);

            // Update current screen
            if (nextScreen != screenState) {
                // setScreen empties the queue, so any keys still waiting behind this one are
                // dropped when the screen changes.
                setScreen(nextScreen);
            }
        }
    }

    /**
     * The system calls this when the canvas leaves the screen. Music stops whatever the screen.
     */
    public final void hideNotify() {
        // Stop music and game
        GameUtil.stopMusic();
        // screenState is set directly rather than through setScreen, so no screen preparation
        // runs. When the canvas is shown again, showNotify sees SPLASH and replays the slideshow
        // from the start.
        if (screenState == SLIDESHOW) {
            screenState = SPLASH;
        }
        // The engine is not stopped here. It gets only its exit request, which an IN_GAME entry
        // clears again.
        if (screenState == IN_GAME && engine != null) {
            // Hiding during play only raises the engine's exit request, which opens the in-game
            // menu. Entering IN_GAME again clears it (see onScreenEntered).
            engine.exitRequested = true;
        }
    }

    /**
     * Runs when the canvas is shown again and always asks for a full redraw, since what was on
     * screen before cannot be relied on.
     */
    public final void showNotify() {
        // SPLASH is true only before the first slideshow or after hiding during one, so a return
        // to the title list or a game does not replay it.
        if (screenState == SPLASH) {
            setScreen(SLIDESHOW);
            resetSlides(); // Replay slideshow
        }
        needsRepaint = true;
    }

    /**
     * Puts the slideshow back before its first slide. On the next SLIDESHOW frame the zero timer
     * makes it show slide 0 and play the opening sound again.
     */
    public final void resetSlides() {
        // Slide timer
        splashIndex = -1;
        // A zero timer means "advance now", so slide 0 appears on the very next frame rather than
        // after a full SLIDE_DURATION.
        slideTimer = 0;

        // Refresh screen
        repaint();
    }

    /** Soft keys are drawn by the canvas; commands are sorted by priority */
    public final void addCommand(Command command) {
        // This replaces Canvas.addCommand and does not call it, so commands are never given to the
        // platform. They are only remembered for drawing and matched against soft-key codes in
        // keyPressed.
        if (command != null) {
            int priority;
            // Priority 1 puts the command on the left key and 2 on the right; any other priority
            // is ignored and nothing is drawn for it.
            if ((priority = command.getPriority()) == 1) {
                leftCommand = command;
            } else if (priority == 2) {
                rightCommand = command;
            }
            repaint();
        }
    }

    /**
     * Clears a soft key only when it holds this exact command object. A null argument clears only
     * sides that are already empty.
     */
    public final void removeCommand(Command command) {
        if (leftCommand == command) {
            leftCommand = null;
        }
        if (rightCommand == command) {
            rightCommand = null;
        }
        repaint();
    }

    /** Commands are dispatched by the canvas itself */
    public final void setCommandListener(CommandListener listener) {
    }

    /**
     * Draws the current soft-key labels on the bottom row. paint calls it only outside IN_GAME and
     * only on frames that redraw something.
     */
    public final void paintCommands(Graphics g) {
        // Paint left soft-key
        if (leftCommand != null) {
            drawSoftKey(
                    g,
                    true,
                    leftCommand.getLabel(),
                    softKeyY,
                    normalFont.stringWidth(leftCommand.getLabel()),
                    false);
        }

        // Paint right soft-key
        if (rightCommand != null) {
            drawSoftKey(
                    g,
                    false,
                    rightCommand.getLabel(),
                    softKeyY,
                    normalFont.stringWidth(rightCommand.getLabel()),
                    false);
        }
    }

    /**
     * Draws one soft-key label. The box behind it is drawn only when enterMode is true, and
     * paintCommands always passes false, so there only the white label is drawn.
     */
    public static final void drawSoftKey(Graphics g, boolean left,
            String label, int y, int softKeyWidth, boolean enterMode) {
        // Four pixels of padding on each side of the label.
        int w = softKeyWidth + 8;
        // Three-pixel inset from the screen edge: with a label 40 px wide, w = 48 and the right
        // key's box starts at 240 - 51 = 189, with its label centred at 213.
        int x = (left ? 3 : (WIDTH - (3 + w)));
        if (enterMode) {
            GameUtil
                    .drawBox(g, true, x, y, w, softKeyHeight, 0x80A0FF, 255, 0, 1, 0);
        }
        // White is set again here, since the highlight box may have changed the colour.
        g.setColor(0xFFFFFF);
        g.drawString(label, x + w / 2, y, Graphics.HCENTER
                | Graphics.TOP);
    }

    /**
     * Kept for the CommandListener interface and reached from keyPressed with the soft key's
     * command. The command is turned into a pseudo key code so that soft keys share the key queue
     * and its order with normal keys.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // For left/right soft-keys
        int keyCode = -1;
        // Matches by identity against the current screen's row, so a command that belongs only to
        // another screen is ignored.
        if (commandTable[screenState][0] == command) {
            // Integer.MIN_VALUE and MIN_VALUE + 1 cannot collide with key characters or game
            // actions. getCommand turns these two codes back into the command.
            keyCode = Integer.MIN_VALUE;
        } else if (commandTable[screenState][1] == command) {
            keyCode = Integer.MIN_VALUE + 1;
        }

        // Add to key queue
        if (keyCode != -1) {
            queueKey(keyCode);
        }
    }

    /**
     * Runs on the event thread and only queues work, so the state machine itself runs inside
     * run().
     */
    public final void keyPressed(int key) {
        try {
            // Get soft key press
            Command command = null;
            // Both the negative and positive forms of these codes are read as the left and right
            // soft keys.
            if (key == -21 || key == 21) {
                command = leftCommand;
            } else if (key == -22 || key == 22) {
                command = rightCommand;
            }

            // Handle command press
            if (command != null) {
                // Soft keys go through the same path as platform commands and are queued as pseudo
                // codes rather than as raw keys.
                commandAction(command, this);
                return;
            }

            // Get keypad number press
            int action = (key >= '0' && key <= '9' || key == '#' || key == '*') ? key
                    : getGameAction(key);

            // Skip slideshow images on fire
            if ((action == FIRE || action == KEY_NUM5)
                    && screenState == SLIDESHOW) {
                // Skipping is done by clearing the slide timer at once. The key is still queued,
                // and the slideshow does nothing with it.
                slideTimer = 0;
            }

            // Add to queue to be handled later
            if (action != 0) {
                // 0 means the key is neither a digit, '#' or '*' nor a game action, so it is
                // dropped. Digits keep their character codes, which are the Canvas KEY_NUM
                // constants.
                queueKey(action);
            }
        } catch (Throwable _ex) {
        }
    }

    /** Adds a key to the input queue unless the queue is full */
    private void queueKey(int key) {
        // The queue counts as full when advancing the tail would meet the head. A key that arrives
        // then is dropped.
        if ((queueTail + 1) % 6 != queueHead) {
            keyQueue[queueTail] = key;
            queueTail = (byte) ((queueTail + 1) % 6);
        }
    }

    /**
     * A held key repeats as separate presses, so menus keep moving and text keeps scrolling while
     * a direction key is held.
     */
    public final void keyRepeated(int key) {
        keyPressed(key);
    }

    /**
     * Public wrapper so that other classes can force pending paints to finish before they block.
     */
    public final void flushRepaints() {
        serviceRepaints();
    }

    /** Paint screen with extra delay time between frames */
    public final void paint(Graphics g) {
        // The engine's level-complete banner takes priority over every other drawing. It paints
        // only a black box behind the text, so the game picture around it stays as it was.
        if (GameEngine.showLevelComplete) {
            g.setColor(0);
            int w = normalFont.stringWidth(Settings.strings[148]);
            // The box is centred on x = 120 (WIDTH / 2) and starts at y = 148, one pixel above the
            // text drawn at HEIGHT / 2 = 149.
            g.fillRect(120 - (w >> 1) - 1, 148, w + 1, lineHeight + 1);
            g.setColor(16711680);
            g.drawString(Settings.strings[148], WIDTH / 2, HEIGHT / 2,
                    Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Error, loading and warning screens fill the whole display and return early, so neither
        // the current screen nor the soft keys are drawn beneath them.
        if (showingError) {
            g.setColor(0);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.setColor(16711680);
            g.drawString(Settings.strings[136], WIDTH / 2, HEIGHT / 2,
                    Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Checked after the error screen and before the warning screen, so if both flags were set
        // the loading message would win.
        if (loading) {
            g.setColor(0);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.setColor(16711680);
            g.drawString(Settings.strings[138], WIDTH / 2, HEIGHT / 2,
                    Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (showingWarning) {
            g.setColor(0);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.setColor(16711680);
            g.drawString(Settings.strings[141], WIDTH / 2, HEIGHT / 2,
                    Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // Screen painters that switch to a bold or monospace font set normalFont back themselves.
        // This line sets it again at the start of every frame.
        g.setFont(normalFont);

        // Paint the current screen
        paintScreen(g);

        // Reset the graphics clip
        g.setClip(0, 0, WIDTH, HEIGHT);

        // The game screen draws its own soft keys
        if (screenState != IN_GAME && (needsRepaint || needsRedraw)) {
            // Soft keys are drawn only on frames that redraw something, after the clip has been
            // reset so the painter's clip cannot hide them.
            paintCommands(g);
        }

        // Clear flags
        if (screenState != IN_GAME) {
            // The flags are cleared only after a non-game frame. During play the engine decides
            // when they are reset.
            needsRepaint = false;
            needsRedraw = false;
        }
        try {
            // A 20 ms pause after each paint limits the frame rate and gives the engine thread and
            // other tasks time to run.
            Thread.sleep(20L);
        } catch (InterruptedException _ex) {
        }
    }

    /** Return the command for the given soft key on the given screen */
    public static final Command getCommand(int keyCode, byte screen) {
        // Turns the pseudo key codes from commandAction back into the command in the given
        // screen's row, or null for ordinary keys.
        if (keyCode == Integer.MIN_VALUE) {
            return commandTable[screen][0];
        }
        if (keyCode == Integer.MIN_VALUE + 1) {
            return commandTable[screen][1];
        }
        return null;
    }

    /** Handles one queued key and returns the screen to show next */
    private byte handleKey(int i) {
        // Handle soft key presses
        Command command;
        // The select soft key acts as FIRE, so menus that only react to FIRE also react to it.
        // command keeps the soft-key identity for the checks below.
        if ((command = getCommand(i, screenState)) == selectCommand) {
            i = FIRE;
        }

        // The 5 key acts as fire except while typing a name
        if (i == KEY_NUM5 && screenState != UPDATE_CHAMP_NAME) {
            // KEY_NUM5 is kept as itself only on the name-entry screen, where NameEntry.handleKey
            // needs the real digit.
            i = FIRE;
        }

        // Handle screen-specific logic
        String option = null;
        // Each case returns the screen to show next; falling out of the switch keeps the current
        // screen. Menu.handleKey, as used here, returns "" when the highlight moved and a redraw
        // is needed, and otherwise the picked item string or null.
        switch (screenState) {

        // The title list: up and down move the highlighted row, and FIRE acts on the entry under
        // it.
        case ENTER_NAME: {
            int step = 0;
            // The cursor stops at the first and last rows, and the 2 and 8 keys act as up and
            // down.
            if ((i == DOWN || i == KEY_NUM8) && nameCursor != GameUtil.rowCount - 1) {
                step = 1;
            } else if ((i == UP || i == KEY_NUM2) && nameCursor != 0) {
                step = -1;
            }

            // Update the cursor position
            if (step != 0) {
                // Clear old cursor before redrawing
                GameUtil.playSound(2);
                // The old row is marked dirty before the cursor moves so that it is drawn again at
                // its resting position without the arrow.
                dirtyRows[nameCursor] = true;
                needsRedraw = true;

                // Move the cursor row
                nameCursor += step;

                // Refresh cursor
                cursorFlashTimer = CURSOR_FLASH_TIME;
                // Restarting the timer makes the new row slide in from x = 40, and marking it
                // dirty makes it draw on the next frame.
                dirtyRows[nameCursor] = true;
                needsRedraw = true;
                break;
            }

            // Get the selected entry
            if (i == FIRE) {
                // Entries are compared by identity with Settings.strings below, so titleEntries
                // must hold those exact String objects.
                option = Settings.titleEntries[nameCursor];
            }
            // A key other than FIRE leaves option null, which passes this test, matches nothing
            // below and ends at the break. Entries 0 and 1 skip this block and go on to the slot
            // setup.
            if (option != Settings.strings[0]
                    && option != Settings.strings[1]) {
                if (option == Settings.strings[2]) {
                    // Go to champions table
                    tableTab = 0;
                    return SHOW_CHAMPS;
                }
                if (option == Settings.strings[5]) {
                    // Go to settings screen
                    settingsReturn = ENTER_NAME;
                    settingsMenu.selectedIndex = 0;
                    return SETTINGS;
                }
                if (option == Settings.strings[6]) {
                    infoReturn = ENTER_NAME;
                    stageReturn = OPTIONS;
                    levelReturn = OPTIONS;
                    goalReturn = OPTIONS;
                    infoMenu.selectedIndex = 0;
                    stageScroll = 0;
                    levelScroll = 0;
                    scoreScroll = 0;
                    return OPTIONS;
                }
                // The about screen opens with its second menu item selected and its text scrolled
                // to the top.
                if (option == Settings.strings[4]) {
                    aboutMenu.selectedIndex = 1;
                    aboutScroll = 0;
                    return ABOUT_MENU;
                }
                if (option == Settings.strings[7]) {
                    // Show help screen
                    helpScroll = 0;
                    return HELP;
                }
                if (option == Settings.strings[8]) {
                    exitMenu.selectedIndex = 1;
                    return QUIT_CONFIRM;
                }
                break;
            }

            // Prepare to load the slots
            for (int k = 0; k < 3; k++) {
                // Each slot's level and time are read again every time entry 0 or 1 is picked, so
                // TRY_LOAD reflects the latest saved progress.
                slotLevels[k] = (byte) Settings.readInt(1, k, 0);
                // Stored times are in milliseconds, and whole seconds are kept for
                // GameUtil.formatTime.
                slotTimes[k] = Settings.readInt(1, k, 2) / 1000;
            }
            // loading is cleared here so that no stale loading message covers the next screen.
            loading = false;
            if (option == Settings.strings[0]) {
                loadMode = 1;

                // Drop the saved game after too many attempts
                if (Settings.readInt(2, 0, 3) >= 3) {
                    // Field 3 of record 2 counts something, and once it reaches 3 the saved level
                    // in field 0 is set to 0. The check below then finds no saved game and goes
                    // straight to TRY_LOAD.
                    Settings.put(2, 0, 0, 0);
                }

                // See if previous game exists
                short saved;
                // A non-zero saved level means a game can be continued, so the player is asked
                // first instead of being sent to pick a slot.
                if ((saved = (short) Settings.readInt(2, 0, 0)) != 0) {
                    savedLevel = saved;
                    selectedSlot = (byte) Settings.readInt(2, 0, 1);
                    return LOAD_CONFIRM;
                }
            } else if (option == Settings.strings[1]) {
                // Mode 0 leads to TRY_LOAD, where FIRE starts the chosen slot at level 0 with its
                // stored level.
                loadMode = 0;
            }

            // Go to game slot screen
            return TRY_LOAD;
        }

        case IN_GAME:
            // During play every key, together with any soft-key command, goes to the engine, and
            // the engine's result becomes the next screen.
            return engine.handleKey(i, command);

        case MAIN_MENU: {
            // A move inside the menu only needs the menu strip redrawn. A pick falls through to
            // the identity checks below.
            if ((option = gameMenu.handleKey(i)) == "") {
                needsRedraw = true;
                break;
            }
            // The first item goes back into the running game. IN_GAME entry clears the engine's
            // exit request and restarts its clock.
            if (option == Settings.strings[75]) {
                return IN_GAME;
            }
            if (option == Settings.strings[5]) {
                // Go to settings screen
                settingsReturn = MAIN_MENU;
                settingsMenu.selectedIndex = 0;
                return SETTINGS;
            }
            if (option == Settings.strings[6]) {
                infoReturn = MAIN_MENU;
                stageReturn = OPTIONS;
                levelReturn = OPTIONS;
                goalReturn = OPTIONS;
                infoMenu.selectedIndex = 0;
                stageScroll = 0;
                levelScroll = 0;
                scoreScroll = 0;
                return OPTIONS;
            }
            if (option == Settings.strings[69]) {
                resultMenu.selectedIndex = 1;
                return SAVE_QUIT;
            }
            break;
        }

        case SETTINGS: {
            // The select soft key leaves SETTINGS before the menu sees the key, so only the FIRE
            // or 5 key toggles an option. The NO_ACTION guard keeps -1 from being returned.
            if (command == selectCommand && settingsReturn != NO_ACTION) {
                return settingsReturn;
            }

            // Toggle the selected option
            if ((option = settingsMenu.handleKey(i)) != null && option != "") {
                // The option is flipped in storage and in its label, and option is then set to ""
                // so that the menu strip is redrawn with the new label.
                toggleOption(settingsMenu.selectedIndex);
                option = "";
            }
            // Covers both a plain highlight move and a toggle that was just made.
            if (option == "") {
                needsRedraw = true;
            }
            break;
        }

        case LEVEL_MENU: {
            // A non-empty result means an item was picked, and selectedIndex tells which of the
            // one or two items it was.
            if ((option = levelMenu.handleKey(i)) != null && option != "") {
                byte choice;
                // Index 0 replays from levelChoice, which updateResultLabels worked out from the
                // finished game.
                if ((choice = levelMenu.selectedIndex) == 0) {
                    engine.resetGame(levelChoice);
                    return IN_GAME;
                }
                if (choice == 1) {
                    // Index 1 exists only when updateResultLabels offered the second level.
                    engine.resetGame(levelTarget);
                    return IN_GAME;
                }
                option = "";
            }
            if (option == "") {
                needsRedraw = true;
            }
            break;
        }

        case LV_STATS:
            // Any key the single-item menu acts on, or the select soft key, leaves the stats
            // screen.
            if (command == selectCommand
                    || statsMenu.handleKey(i) != null) {
                return LEVEL_MENU;
            }
            break;

        case CHAMP_STATS:
            // Any queued key moves from the champion stats to BUY_LEVEL.
            return BUY_LEVEL;

        case UPDATE_CHAMP:
            // Any queued key moves from the time result to SELL_LEVEL.
            return SELL_LEVEL;

        case UPDATE_CHAMP_NAME: {
            // The select soft key stores the typed name, while cancel deletes a letter and other
            // keys go to NameEntry as text input.
            if (command == selectCommand) {
                // Show waiting screen
                showingError = true;
                repaint();
                serviceRepaints();
                showingError = false;

                // Determine table and value to store
                int score = (engine.startLevel > 0) ? engine.score
                        : engine.timeElapsed;
                // Record 3 holds the score table and record 4 the time table. Games with a
                // positive startLevel store their score, and the others store their elapsed time.
                int record = (engine.startLevel > 0) ? 3 : 4;

                // Move lower scores and names down
                for (int index = 6; index >= newRank; index--) {
                    // The shift runs from the bottom up so that no row is overwritten before it
                    // has been copied. With newRank 2, rows 6 to 2 move to 7 to 3, the old row 7
                    // is lost, and row 2 is free for the new entry.
                    Settings.put(record, index + 1, 1,
                            Settings.readInt(record, index, 1));
                    Settings.put(record, index + 1, 0,
                            Settings.readBytes(record, index, 0));
                }

                // Store the new entry
                nameEntry.reset();
                // Field 1 holds the value and field 0 the name bytes, the same layout that
                // SHOW_CHAMPS reads.
                Settings.put(record, newRank, 1, score);
                byte[] name = nameEntry.toBytes();
                // The name bytes are fetched after reset() and written both into the table row
                // and, below, into record 6 as the last name entered.
                Settings.put(record, newRank, 0, name);

                // Remember the last name entered
                Settings.put(6, 0, 0, name);

                // The champions screen must read the tables again because a row has changed.
                recordsDirty = true;
                // nameReturn holds the screen to go back to, and it also picks which result line
                // this screen shows (CHAMP_STATS gives the score line).
                return nameReturn;
            }
            // Cancel deletes the last letter and does not leave the screen.
            if (command == cancelCommand) {
                // Remove the last letter
                nameEntry.backspace();
                needsRedraw = true;
            }
            // The key is still offered to NameEntry. A result of "" means the entry field changed
            // and needs to be redrawn.
            if ((option = nameEntry.handleKey(i)) == "") {
                needsRedraw = true;
            }
            break;
        }

        case CHAMP_CONFIRM: {
            // Confirmation before resuming a saved game: one answer goes back to the title list
            // and the other resumes the game.
            if ((option = confirmMenu.handleKey(i)) == "") {
                needsRedraw = true;
            }
            // Checked after the redraw test because option may be "" or null, and neither matches
            // these entries.
            if (option == Settings.strings[73]) {
                return ENTER_NAME;
            }
            if (option == Settings.strings[72]) {
                // The saved score and charge come from fields 2 and 4 of record 2. The level and
                // slot were loaded when the title list found the saved game.
                int savedScore = Settings.readInt(2, 0, 2);
                int savedCharge = Settings.readInt(2, 0, 4);
                engine.startGame(
                        selectedSlot,
                        savedLevel,
                        slotLevels[selectedSlot],
                        savedScore,
                        savedCharge);
                return IN_GAME;
            }
            break;
        }

        case SHOW_CHAMPS:
            // Right soft-key exits the champions table
            if (command == backCommand) {
                // Only the back soft key leaves the table; FIRE does nothing here.
                return ENTER_NAME;
            }

            // Left and right, or the 4 and 6 keys, switch between the two tables and stop at tab 0
            // and tab 1. A switch needs a full redraw because the heading and all rows change.
            if (i == KEY_NUM6 || i == RIGHT) {
                if (tableTab != 1) {
                    tableTab++;
                    needsRepaint = true;
                }
            } else if (i == KEY_NUM4 || i == LEFT) {
                if (tableTab != 0) {
                    tableTab--;
                    needsRepaint = true;
                }
            }
            break;

        case OPTIONS: {
            // Back returns to whichever screen opened OPTIONS, as stored in infoReturn.
            if (command == backCommand) {
                return infoReturn;
            }
            if (command == selectCommand) {
                // The select soft key picks the highlighted item directly, compared by identity
                // with the three page titles, without going through the menu's own key handling.
                if (infoMenu.items[infoMenu.selectedIndex] == Settings.strings[142]) {
                    return STAGE_SELECT;
                }
                if (infoMenu.items[infoMenu.selectedIndex] == Settings.strings[143]) {
                    return GOAL_SELECT;
                }
                if (infoMenu.items[infoMenu.selectedIndex] == Settings.strings[144]) {
                    return SCORE_SELECT;
                }
            }
            // FIRE and direction keys go to the menu, and a picked item opens its page the same
            // way.
            if ((option = infoMenu.handleKey(i)) == Settings.strings[142]) {
                return STAGE_SELECT;
            }
            if (option == Settings.strings[143]) {
                return GOAL_SELECT;
            }
            if (option == Settings.strings[144]) {
                return SCORE_SELECT;
            }
            if (option == "") {
                needsRedraw = true;
            }
            break;
        }

        case HELP:
            // The help page always returns to the title list. It is only opened from there.
            if (command == backCommand) {
                return ENTER_NAME;
            }

            // Move to next page of text
            if (i == KEY_NUM8 || i == DOWN) {
                // Scrolling stops at the last position, helpPages - 1, and needsRedraw repaints
                // the whole page.
                if (helpScroll != helpPages - 1) {
                    helpScroll++;
                    needsRedraw = true;
                }
                break;
            }

            // Move back previous page of text
            if (i == KEY_NUM2 || i == UP) {
                if (helpScroll != 0) {
                    helpScroll--;
                    needsRedraw = true;
                }
                break;
            }
            break;

        case ABOUT_MENU: {
            // Scroll while not at the end; otherwise the key goes to the menu
            if ((i == KEY_NUM8 || i == DOWN) && aboutScroll != aboutPages - 1) {
                // Up and down scroll the text first. Only at the last position does a down key
                // reach the menu, and only at the first position does an up key.
                aboutScroll++;
                needsRedraw = true;
                break;
            }
            // At the top an up key falls through to the menu, which may move its highlight.
            if ((i == KEY_NUM2 || i == UP) && aboutScroll != 0) {
                aboutScroll--;
                needsRedraw = true;
                break;
            }

            // The menu is painted inside the scrolled text, so a highlight change needs the whole
            // page redrawn, which needsRedraw does here.
            if ((option = aboutMenu.handleKey(i)) == "") {
                needsRedraw = true;
            }

            // Reset the saved data
            if (option == Settings.strings[72]) {
                // The warning message is raised and painted at once so that it covers the screen
                // while the records below are cleared.
                showingWarning = true;
                repaint();
                serviceRepaints();
                // Records 1 to 6 are cleared, which covers slots, the saved game, both champion
                // tables and the last name. Record 0 keeps the sound and vibration choices.
                for (int s = 0; s < 7; s++) {
                    // Record 0 holds the sound options
                    if (s != 0) {
                        Settings.clearNumbers(s);
                        Settings.clearNames(s);
                    }
                }
                showingWarning = false;
                // The champion tables have just been cleared, so SHOW_CHAMPS must read them again.
                recordsDirty = true;
                return ENTER_NAME;
            }
            if (option == Settings.strings[73]) {
                return ENTER_NAME;
            }
            break;
        }

        case QUIT_CONFIRM: {
            // Quit confirmation: the exitMenu was opened with its second item highlighted.
            if ((option = exitMenu.handleKey(i)) == "") {
                needsRedraw = true;
            }
            if (option == Settings.strings[72]) {
                // destroyApp is asked to end the application and the case then breaks, so no
                // screen change is returned.
                midlet.destroyApp(true);
                break;
            }
            if (option == Settings.strings[73]) {
                return ENTER_NAME;
            }
            break;
        }

        case TRY_LOAD: {
            // Back returns to the title list without starting a game.
            if (command == backCommand) {
                return ENTER_NAME;
            }
            // Left and right, or the 4 and 6 keys, move across slots 0 to 2, and a full repaint
            // changes the name, arrows and portrait.
            if ((i == KEY_NUM6 || i == RIGHT) && slotCursor != 2) {
                slotCursor++;
                needsRepaint = true;
                break;
            }
            if ((i == KEY_NUM4 || i == LEFT) && slotCursor != 0) {
                slotCursor--;
                needsRepaint = true;
                break;
            }
            // FIRE first checks that the slot is unlocked, using the same rule the painter uses to
            // choose the locked portrait.
            if (i == FIRE) {
                // Do not pick locked slots
                if (slotCursor == 1 && slotLevels[0] < 2
                        || slotCursor == 2 && slotLevels[1] < 4) {
                    // A locked slot plays a sound and stays on this screen.
                    GameUtil.playSound(1);
                    break;
                }
                // Mode 1, reached through title entry 0, starts a new game in the slot.
                if (loadMode == 1) {
                    pendingSlot = slotCursor;
                    byte level;
                    // A slot that has never progressed starts at level 1 at once, with nothing to
                    // overwrite.
                    if ((level = slotLevels[pendingSlot]) == 0) {
                        // Arguments are slot, starting level, slot level, score and charge. A
                        // fresh slot starts with all of these at their lowest.
                        engine.startGame(slotCursor, (short) 1, (byte) 0, 0, 0);
                        return IN_GAME;
                    }
                    // Otherwise LOAD_RISK is shown and its second item names the level the slot
                    // can restart from, slot level * 4 + 1; a slot at level 2 offers level 9.
                    overwriteMenu.items[1] = Settings.format(83,
                            Integer.toString(level * 4 + 1));
                    return LOAD_RISK;
                }
                // In mode 0 the game starts with level argument 0 and the slot's stored level,
                // without asking.
                engine.startGame(slotCursor, (short) 0,
                        slotLevels[slotCursor], 0, 0);
                return IN_GAME;
            }
            break;
        }

        case LOAD_CONFIRM: {
            // Back abandons the continue question and returns to the title list.
            if (command == backCommand) {
                return ENTER_NAME;
            }
            // A highlight move only needs the menu strip redrawn, and the identity checks below
            // handle a pick.
            if ((option = continueMenu.handleKey(i)) == "") {
                needsRedraw = true;
            }

            // Start a new game
            if (option == Settings.strings[71]) {
                // Choosing to start a new game goes to slot selection. loadMode is still 1, so the
                // chosen slot will go through the overwrite question.
                return TRY_LOAD;
            }
            if (option == Settings.strings[77]) {
                // When field 3 of record 2 equals 2, resuming needs one more confirmation on
                // CHAMP_CONFIRM, which then starts the same saved game.
                if (Settings.readInt(2, 0, 3) == 2) {
                    return CHAMP_CONFIRM;
                }
                // The same saved values that CHAMP_CONFIRM uses, so both routes resume the game
                // identically.
                int savedScore = Settings.readInt(2, 0, 2);
                int savedCharge = Settings.readInt(2, 0, 4);
                engine.startGame(
                        selectedSlot,
                        savedLevel,
                        slotLevels[selectedSlot],
                        savedScore,
                        savedCharge);
                return IN_GAME;
            }
            break;
        }

        case LOAD_RISK: {
            // Back returns to slot selection, and pendingSlot is simply chosen again there.
            if (command == backCommand) {
                return TRY_LOAD;
            }
            // A non-empty result means an item was picked, and selectedIndex tells which.
            if ((option = overwriteMenu.handleKey(i)) != null && option != "") {
                byte choice;
                // Index 0 starts the slot from level 1 with no score or charge, while keeping the
                // slot's stored level.
                if ((choice = overwriteMenu.selectedIndex) == 0) {
                    engine.startGame(
                            pendingSlot,
                            (short) 1,
                            slotLevels[pendingSlot],
                            0,
                            0);
                    return IN_GAME;
                }
                if (choice == 1) {
                    // Index 1 restarts at slot level * 4 + 1; for example, slot level 3 gives
                    // level 13.
                    short restartLevel = (short) (slotLevels[pendingSlot] * 4 + 1);
                    // The slot's best score, from record 1 field 1, becomes the starting score,
                    // and the charge starts full at 100.
                    int levelBest = Settings.readInt(1, pendingSlot, 1);
                    engine.startGame(
                            pendingSlot,
                            restartLevel,
                            slotLevels[pendingSlot],
                            levelBest,
                            100);
                    return IN_GAME;
                }
                option = "";
            }
            if (option == "") {
                needsRedraw = true;
            }
            break;
        }

        case SAVE_QUIT: {
            // Asked when leaving a game from the in-game menu: one answer saves and returns to the
            // title list, the other goes back to MAIN_MENU.
            if ((option = resultMenu.handleKey(i)) == "") {
                needsRedraw = true;
            }
            // Only the charge percentage is written here, into field 4 of record 2.
            if (option == Settings.strings[72]) {
                // Save where user left off
                Settings.put(2, 0, 4,
                        (engine.chargeTotal - engine.chargeTime) * 100
                                / engine.chargeTotal);
                // The engine's sprites are released before the title list loads its own images.
                engine.releaseSprites();
                return ENTER_NAME;
            }
            if (option == Settings.strings[73]) {
                gameMenu.selectedIndex = 0;
                return MAIN_MENU;
            }
            break;
        }

        case GAME_OVER:
            // Any key the single-item menu acts on, or the select soft key, moves on to the replay
            // choices on LEVEL_MENU.
            if (command == selectCommand || endMenu.handleKey(i) != null) {
                return LEVEL_MENU;
            }
            break;

        case BUY_LEVEL: {
            // Back returns to the champion stats screen, which shows the same results again.
            if (command == backCommand) {
                return CHAMP_STATS;
            }
            if ((option = buyMenu.handleKey(i)) == "") {
                needsRedraw = true;
                break;
            }
            if (option == Settings.strings[74]) {
                // Restarts at the first level of the engine's current level group, 4 * level + 1,
                // the same number that CHAMP_STATS put into levelNumber for this screen's text.
                short levelAt = (short) (4 * engine.level + 1);
                int levelBest = Settings.readInt(1, engine.gameMode, 1);
                // Level 0 restarts with no charge, and any later level restarts with a full charge
                // of 100.
                int charge = engine.level == 0 ? 0 : 100;
                engine.startGame(
                        engine.gameMode,
                        levelAt,
                        engine.level,
                        levelBest,
                        charge);
                return IN_GAME;
            }
            if (option == Settings.strings[69]) {
                return ENTER_NAME;
            }
            break;
        }

        case SELL_LEVEL: {
            // Back returns to the time result screen.
            if (command == backCommand) {
                return UPDATE_CHAMP;
            }
            if ((option = sellMenu.handleKey(i)) == "") {
                needsRedraw = true;
                break;
            }
            if (option == Settings.strings[74]) {
                // Starts again in the same mode with level argument 0, no score and no charge.
                engine.startGame(
                        engine.gameMode,
                        (short) 0,
                        engine.level,
                        0,
                        0);
                return IN_GAME;
            }
            if (option == Settings.strings[69]) {
                return ENTER_NAME;
            }
            break;
        }

        case STAGE_SELECT:
            // Leaving resets the scroll, so the page opens at the top next time.
            if (command == backCommand) {
                // Go to previous menu
                stageScroll = 0;
                return stageReturn;
            }

            // Move to next page of text
            if (i == KEY_NUM8 || i == DOWN) {
                // Scrolling stops at the last position, stagePages - 1, and needsRedraw repaints
                // the whole page.
                if (stageScroll != stagePages - 1) {
                    stageScroll++;
                    needsRedraw = true;
                }
                break;
            }

            // Move back previous page of text
            if (i == KEY_NUM2 || i == UP) {
                if (stageScroll != 0) {
                    stageScroll--;
                    needsRedraw = true;
                }
                break;
            }
            break;

        case GOAL_SELECT:
            // Same scrolling behaviour as the stage page, using the goal text's own position and
            // page count.
            if (command == backCommand) {
                // Go to previous menu
                levelScroll = 0;
                return levelReturn;
            }

            // Move to next page of text
            if (i == KEY_NUM8 || i == DOWN) {
                // levelPages gives the last position, levelPages - 1.
                if (levelScroll != levelPages - 1) {
                    levelScroll++;
                    needsRedraw = true;
                }
                break;
            }

            // Move back previous page of text
            if (i == KEY_NUM2 || i == UP) {
                if (levelScroll != 0) {
                    levelScroll--;
                    needsRedraw = true;
                }
                break;
            }
            break;

        case SCORE_SELECT:
            // Same scrolling behaviour for the score page.
            if (command == backCommand) {
                // Go to previous menu
                scoreScroll = 0;
                return goalReturn;
            }

            // Move to next page of text
            if (i == KEY_NUM8 || i == DOWN) {
                // scorePages gives the last position, scorePages - 1.
                if (scoreScroll != scorePages - 1) {
                    scoreScroll++;
                    needsRedraw = true;
                }
                break;
            }

            // Move back previous page of text
            if (i == KEY_NUM2 || i == UP) {
                if (scoreScroll != 0) {
                    scoreScroll--;
                    needsRedraw = true;
                }
                break;
            }
            break;

        default:
            break;
        }
        // Reached whenever a case breaks, so the key is used up and the current screen stays.
        return screenState;
    }

    /** Prepares the screen that has just become current */
    private void onScreenEntered() {
        // Called by setScreen after the commands change and before the forced repaint. Each case
        // fills in the fields its painter and key handler will read.
        switch (screenState) {

        case SLIDESHOW:
            // Start the timer
            lastFrameTime = System.currentTimeMillis();
            // The slideshow clock starts now, so the first frame's elapsed time does not include
            // time spent before this screen.
            return;

        case ENTER_NAME:
            // Show loading screen
            loading = true;
            // The loading message is forced onto the screen before the blocking image loads.
            // repaint alone would only draw it after they finish.
            repaint();
            serviceRepaints();
            // The cursor animation timer starts from the moment of entry.
            lastSplashTime = System.currentTimeMillis();

            // Images are loaded only when missing, so they are kept between visits and come back
            // after releaseImages.
            if (background == null) {
                background = GameUtil.loadImage(3);
            }

            // Portraits use images 7, 8 and 9, one for each slot.
            for (int i = 0; i < 3; i++) {
                if (portraits[i] == null) {
                    portraits[i] = GameUtil.loadImage(7 + i);
                }
            }

            // Only entries 1 and 2 of lockedPortraits are loaded, because slot 0 never shows a
            // locked image.
            for (int i = 0; i < 2; i++) {
                if (lockedPortraits[i + 1] == null) {
                    lockedPortraits[i + 1] = GameUtil.loadImage(10 + i);
                }
            }

            // The arrow is needed by the title-list painter, which reads its height to centre it
            // in a row.
            if (arrowImage == null) {
                arrowImage = GameUtil.loadImage(15);
            }

            // With every image back in place, the slot screen may draw again.
            paused = false;

            // Hide loading screen
            loading = false;
            return;

        case IN_GAME:
            // Start intro animation effect
            engine.introTimer = 2200;

            // Make sure game is running
            engine.exitRequested = false;

            // Make sure clock starts ticking
            engine.lastTime = System.currentTimeMillis() - 1L;
            // The engine's clock is set to 1 ms before now, so its first frame sees a small
            // positive elapsed time rather than the whole time spent away from the game.
            return;

        case LV_STATS:
            // levelText shows the full bonus. The branches below fill only the labels that
            // LV_STATS paints for their case.
            levelText = Integer.toString(engine.presetBonus);

            // With cells remaining, the screen shows the count and a deduction. The remaining
            // amount is the bonus minus that deduction.
            if (engine.cellsRemaining > 0) {
                bonusText = Settings.format(
                        95,
                        Integer.toString(engine.cellsRemaining));

                // Deduction, capped at the earned amount
                int penalty;
                // The deduction is cellsRemaining times one twentieth of presetBonus, rounded down,
                // and never more than presetBonus. With 100 and 3 penalties that is 15, leaving 85.
                // With a bonus of 10 the share is 0, so nothing is taken.
                if ((penalty = engine.cellsRemaining * (engine.presetBonus / 20)) > engine.presetBonus) {
                    penalty = engine.presetBonus;
                }
                // The deduction is shown as a negative number next to the remaining-cells line.
                penaltyText = "-" + Integer.toString(penalty);
                remainingText = Integer.toString(engine.presetBonus
                        - penalty);
                return;
            }
            // With no cells remaining, the bonus is shown on its own line and the total is
            // doubled. With a bonus of 40 the total is 80.
            speedText = Integer.toString(engine.presetBonus);

            // Without penalties the amount is doubled
            remainingText = Integer.toString(2 * engine.presetBonus);
            return;

        case CHAMP_STATS:
            // Result labels for a game with a score. levelNumber is also used by BUY_LEVEL's text
            // on the next screen.
            statLevel = Integer.toString(engine.startLevel);
            statScore = Integer.toString(engine.score);
            statChain = Integer.toString(engine.chainBest);
            statTime = GameUtil.formatTime(engine.timeElapsed / 1000);
            // The first level of the current group; engine.level 1 gives 5.
            levelNumber = (short) (4 * engine.level + 1);
            return;

        case UPDATE_CHAMP:
            // Result labels for a timed game. The time is in milliseconds and is shown in whole
            // seconds.
            bestTime = GameUtil.formatTime(engine.timeElapsed / 1000);
            bestScore = Integer.toString(engine.score);
            bestChain = Integer.toString(engine.chainBest);
            return;

        case UPDATE_CHAMP_NAME:
            // Only the label that this screen's message uses is refreshed, chosen the same way as
            // the record that is saved.
            if (nameReturn == CHAMP_STATS) {
                statScore = Integer.toString(engine.score);
            } else {
                bestTime = GameUtil.formatTime(engine.timeElapsed / 1000);
            }
            // Start the cursor timer
            nameEntry.lastTick = System.currentTimeMillis();
            return;

        case SHOW_CHAMPS:
            // The tables are rebuilt from Settings only when a record has changed since the last
            // visit.
            if (recordsDirty) {
                recordsDirty = false;
                // Rows whose stored value is 0 or less show empty strings in both columns.
                String noName = "";
                for (int i = 0; i < 8; i++) {
                    // Score table from record 3: field 1 is the score and field 0 the name bytes.
                    int score = Settings.readInt(3, i, 1);
                    scoreTableNames[i] = score > 0 ? new String(Settings.readBytes(3, i, 0))
                            : noName;
                    scoreTableValues[i] = score > 0 ? Integer.toString(score)
                            : noName;

                    // Time table from record 4, stored in milliseconds and shown in whole seconds.
                    int time = Settings.readInt(4, i, 1);
                    timeTableNames[i] = time > 0 ? new String(Settings.readBytes(4, i, 0))
                            : noName;
                    timeTableValues[i] = time > 0 ? GameUtil
                            .formatTime(time / 1000) : noName;
                }
            }
            // Clears any loading message left from an earlier screen.
            loading = false;
            return;

        case GAME_OVER:
            // A notice naming character 1 or 2 appears after level 2 in mode 0 or level 4 in mode
            // 1. These are the same numbers that unlock slots 1 and 2 on TRY_LOAD.
            if (engine.gameMode == 0 && engine.level == 2) {
                statusLine = Settings.format(
                        116,
                        Settings.characterNames[1]);
            } else if (engine.gameMode == 1 && engine.level == 4) {
                statusLine = Settings.format(
                        116,
                        Settings.characterNames[2]);
            } else {
                statusLine = null;
            }

            // Get stage-specific tip
            if (engine.level <= 8) {
                // Each tip is a Settings format string filled with the mode's skill name and, for
                // some levels, a number.
                String mode = Settings.skillNames[engine.gameMode];
                // Modes 0 to 2 each have their own tip for levels 1 to 8. For level 0, or a mode
                // outside 0 to 2, no case matches and detailLine keeps whatever it held before.
                switch (engine.gameMode) {

                case 0: {
                    // Mode 0 rotates through formats 118, 119 and 120, and the 119 tips carry the
                    // numbers 4, 5 and 6.
                    switch (engine.level) {
                    case 1:
                        detailLine = Settings.format(
                                119,
                                new String[] {
                                        mode,
                                        Integer.toString(4)
                                });
                        break;

                    case 2:
                        detailLine = Settings.format(
                                118,
                                mode);
                        break;

                    case 3:
                        detailLine = Settings.format(
                                120,
                                mode);
                        break;

                    case 4:
                        detailLine = Settings.format(
                                119,
                                new String[] {
                                        mode,
                                        Integer.toString(5)
                                });
                        break;

                    case 5:
                        detailLine = Settings.format(
                                120,
                                mode);
                        break;

                    case 6:
                        detailLine = Settings.format(
                                118,
                                mode);
                        break;

                    case 7:
                        detailLine = Settings.format(
                                120,
                                mode);
                        break;

                    case 8:
                        detailLine = Settings.format(
                                119,
                                new String[] {
                                        mode,
                                        Integer.toString(6)
                                });
                        break;

                    default:
                        break;
                    }
                    break;
                }

                case 1: {
                    // Mode 1 mostly uses format 121 with a number that grows with the level.
                    switch (engine.level) {
                    case 1:
                        detailLine = Settings.format(
                                121,
                                new String[] {
                                        mode,
                                        Integer.toString(10)
                                });
                        break;

                    case 2:
                        detailLine = Settings.format(
                                121,
                                new String[] {
                                        mode,
                                        Integer.toString(18)
                                });
                        break;

                    case 3:
                        detailLine = Settings.format(
                                118,
                                mode);
                        break;

                    case 4:
                        detailLine = Settings.format(
                                121,
                                new String[] {
                                        mode,
                                        Integer.toString(24)
                                });
                        break;

                    case 5:
                        detailLine = Settings.format(
                                121,
                                new String[] {
                                        mode,
                                        Integer.toString(28)
                                });
                        break;

                    case 6:
                        detailLine = Settings.format(
                                118,
                                mode);
                        break;

                    case 7:
                        detailLine = Settings.format(
                                121,
                                new String[] {
                                        mode,
                                        Integer.toString(31)
                                });
                        break;

                    case 8:
                        detailLine = Settings.format(
                                121,
                                new String[] {
                                        mode,
                                        Integer.toString(35)
                                });
                        break;

                    default:
                        break;
                    }
                    break;
                }

                case 2: {
                    // Mode 2 uses formats 122 to 125 once each and 118 for the rest.
                    switch (engine.level) {
                    case 1:
                        detailLine = Settings.format(
                                122,
                                mode);
                        break;

                    case 2:
                        detailLine = Settings.format(
                                123,
                                mode);
                        break;

                    case 3:
                        detailLine = Settings.format(
                                118,
                                mode);
                        break;

                    case 4:
                        detailLine = Settings.format(
                                124,
                                mode);
                        break;

                    case 5:
                        detailLine = Settings.format(
                                118,
                                mode);
                        break;

                    case 6:
                        detailLine = Settings.format(
                                125,
                                mode);
                        break;

                    case 7:
                        detailLine = Settings.format(
                                118,
                                mode);
                        break;

                    case 8:
                        detailLine = Settings.format(
                                118,
                                mode);
                        break;

                    default:
                        break;
                    }
                    break;
                }

                default:
                    break;
                }
            } else {
                // Past level 8 there is no tip, and the painter skips a null line.
                detailLine = null;
            }
            // The summary always names the mode's character and the game's start level.
            summaryLine = Settings.format(
                    117,
                    new String[] {
                            Settings.characterNames[engine.gameMode],
                            Integer.toString(engine.startLevel)
                    });
            break;

        default:
            break;
        }
    }

    /** Called per frame to animate the current screen */
    private byte updateScreen() {
        // Per-frame timers that do not depend on keys. It returns the current screen unless a
        // timer or the engine asks for another.
        switch (screenState) {

        case SLIDESHOW: {
            // Find elapsed time since last frame
            long currentTime;
            // Elapsed time since the last frame, fitted into an int. The gap stays small because
            // the loop sleeps only a few milliseconds.
            int deltaTime = (int) ((currentTime = System.currentTimeMillis()) - lastFrameTime);

            // A zero timer is left alone, so a skip or reset is not turned into a negative time
            // that would delay the next slide.
            if (slideTimer != 0) {
                slideTimer -= deltaTime;
            }

            // Update to next slide
            if (slideTimer <= 0) {
                // The last slide stays up until the engine reports that it has started, however
                // long that takes.
                if (splashIndex == 2) {
                    // Leave the slideshow once the engine is ready
                    if (engine.started) {
                        // Free all slideshow resources
                        slideshowImages = null;
                        // The slide images are released and garbage collection is requested before
                        // the title list loads its own images.
                        Runtime.getRuntime().gc();
                        splashImage = null;
                        return ENTER_NAME;
                    }

                    // The timer stays at 0 so that the engine check is made again on every frame.
                    slideTimer = 0;
                } else {
                    // Play sound at the first slide
                    if (splashIndex == -1) {
                        // The sound plays once, on the move from -1 to slide 0.
                        GameUtil.playSound(0);
                    }

                    // The index moves before it is used, so slides 0, 1 and 2 are shown in turn.
                    splashImage = slideshowImages[++splashIndex];
                    slideTimer = SLIDE_DURATION;
                    needsRepaint = true;
                }
            }
            // The clock moves forward on every frame, including frames where the timer is already
            // 0.
            lastFrameTime = currentTime;

            // Minimize CPU usage
            try {
                // The slideshow needs no speed, so this extra sleep lowers CPU use while it runs.
                Thread.sleep(30L);
            } catch (InterruptedException _ex) {
            }
            break;
        }

        case ENTER_NAME: {
            long currentTime;
            // Elapsed time since the last title-list frame, used to run the cursor slide.
            int deltaTime = (int) ((currentTime = System.currentTimeMillis()) - lastSplashTime);

            // Animate the cursor slide
            if (cursorFlashTimer > 0) {
                // While the slide runs, the highlighted row is redrawn every frame so that its
                // offset moves smoothly.
                dirtyRows[nameCursor] = true;
                needsRedraw = true;

                // The timer is clamped at 0 so that the painter's resting formulas see a value
                // between 0 and 20.
                cursorFlashTimer -= deltaTime;
                if (cursorFlashTimer < 0) {
                    cursorFlashTimer = 0;
                }
            }

            // The clock is updated even when no animation runs, so the next slide does not begin
            // with a large elapsed time.
            lastSplashTime = currentTime;
            break;
        }

        case IN_GAME:
            // During play the engine's tick decides the next screen, for example leaving for a
            // menu or a result screen.
            return engine.tick();

        case UPDATE_CHAMP_NAME:
            // Update the cursor
            if (nameEntry.update()) {
                // NameEntry.update reports when its display changed, for example when the text
                // cursor blinks, and only then is the field redrawn.
                needsRedraw = true;
            }
            break;

        default:
            break;
        }
        return screenState;
    }

    /** Draw the current screen to canvas */
    private void paintScreen(Graphics g) {
        // Draws the current screen. Most cases draw the static part only when needsRepaint is set
        // and redraw only the menu strip when just needsRedraw is set.
        switch (screenState) {

        case SLIDESHOW:
            // Nothing is drawn before the first slide is chosen.
            if (splashIndex != -1) {
                g.setColor(splashColors[splashIndex]);
                g.fillRect(0, 0, WIDTH, HEIGHT);
                g.drawImage(
                        splashImage,
                        WIDTH / 2,
                        HEIGHT / 2,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
            return;

        case ENTER_NAME:
            try {
                // needsRepaint is forced true, so this screen draws its background and every row
                // on each frame, and the row clip below is not used.
                needsRepaint = true;
                if (needsRepaint) {
                    paintBackground(g);
                }

                // The rows are centred vertically as a block: top = (299 - rowCount * rowHeight) /
                // 2.
                int vOffset = (HEIGHT - GameUtil.rowCount * smallFontHeight) / 2;
                // yOffset centres the arrow image inside a row's height.
                int yOffset = (smallFontHeight - arrowImage.getHeight()) / 2;
                for (int i = 0; i < GameUtil.rowCount; i++) {
                    // Only draw the changed rows
                    if (dirtyRows[i] || needsRepaint) {
                        // The top of row i inside the centred block.
                        int y = i * smallFontHeight + vOffset;

                        // Clip to only the row region
                        if (!needsRepaint) {
                            // The clip covers just this row minus the arrow margins, so only that
                            // strip of background is repainted.
                            clipPaint(g, 0, y + yOffset, WIDTH, smallFontHeight
                                    - 2 * yOffset);
                        }

                        // Draw arrow beside the selected row
                        int xOffset = 0;
                        // Only the highlighted row gets the arrow and the sliding offset, and the
                        // other rows sit at x = 40.
                        if (i == nameCursor) {
                            int cursorX = 0;
                            // During the first 180 ms the text moves left from x = 40. After that
                            // the arrow settles over the last 20 ms.
                            if (cursorFlashTimer > 20) {
                                // The two negatives cancel, so the offset is about (timer - 200) /
                                // 10: timer 200 gives 0, timer 110 gives -9 and timer 30 gives
                                // -17.
                                xOffset = (cursorFlashTimer - CURSOR_FLASH_TIME) * -18 / -180;
                                // Once the text is within 16 px of x = 24, the arrow is pulled
                                // left by the same amount; an offset of -17 gives cursorX -1.
                                if (40 + xOffset <= 24) {
                                    cursorX = 40 + xOffset - 24;
                                }
                            } else {
                                int step;
                                // In the last 20 ms the step grows from 0 to 2, so the arrow ends
                                // at cursorX 0 and the text ends at 40 - 16 = 24.
                                cursorX = (step = (20 - cursorFlashTimer) * 2 / 20) - 2;
                                xOffset = -18 + step;
                            }
                            // The arrow is right-aligned 5 px before x = 24 + cursorX, which puts
                            // its right edge at x = 19 when the cursor is at rest.
                            g.drawImage(
                                    arrowImage,
                                    24 + cursorX - 5,
                                    y + yOffset,
                                    Graphics.TOP | Graphics.RIGHT);
                        }

                        g.setColor(0xFFFFFF);
                        // Text is drawn in the row's own y, while the arrow uses the centring
                        // offset.
                        g.drawString(
                                Settings.titleEntries[i],
                                40 + xOffset,
                                y,
                                Graphics.TOP | Graphics.LEFT);
                        // The row is clean until a key or the animation marks it dirty again.
                        dirtyRows[i] = false;
                    }
                }
            } catch (Exception e) {
            }
            return;

        case IN_GAME:
            // The engine draws the whole game screen, including its own soft keys.
            engine.paint(g);
            return;

        case MAIN_MENU:
            // The title and background are drawn only on a full repaint, and contentY remembers
            // where the title ends.
            if (needsRepaint) {
                paintBackground(g);
                // drawTitle returns the y below the title, which becomes the top of the area where
                // the menu is centred.
                contentY = (short) drawTitle(
                        g,
                        Settings.strings[70]);
            }

            if (needsRepaint || needsRedraw) {
                // The menu is centred in the space between contentY and the bottom: with contentY
                // 40 and menu height 60, y = (299 - 40 - 60) / 2 + 40 = 139.
                int y = (HEIGHT - contentY - gameMenu.height()) / 2
                        + contentY;
                // Only the menu's strip of background is cleared before the menu draws, so the
                // title above stays as it is on partial redraws.
                clipPaint(
                        g,
                        0,
                        y,
                        WIDTH,
                        gameMenu.height());
                // Drawn after clipPaint has put back the full clip.
                gameMenu.paint(g, y);
            }
            return;

        case SETTINGS:
            if (needsRepaint) {
                paintBackground(g);
                contentY = (short) drawTitle(
                        g,
                        Settings.strings[5]);
            }

            if (needsRepaint || needsRedraw) {
                int y = (HEIGHT - contentY - settingsMenu.height()) / 2
                        + contentY;
                clipPaint(
                        g,
                        0,
                        y,
                        WIDTH,
                        settingsMenu.height());
                settingsMenu.paint(g, y);
            }
            return;

        case LEVEL_MENU:
            // The finished game's score, chain and time come from updateResultLabels, with labels
            // on the left and values right-aligned at x = 235.
            if (needsRepaint) {
                paintBackground(g);
                int y = drawTitle(
                        g,
                        Settings.strings[90]);

                g.setColor(0xFFFFFF);
                // Anchor 0 is accepted by MIDP as TOP | LEFT.
                g.drawString(Settings.strings[88], 5, y, 0);
                g.drawString(scoreText, WIDTH - 5, y,
                        Graphics.RIGHT | Graphics.TOP);
                y += lineHeight;

                g.drawString(Settings.strings[86], 5, y, 0);
                g.drawString(comboText, WIDTH - 5, y,
                        Graphics.RIGHT | Graphics.TOP);
                y += lineHeight;

                g.drawString(Settings.strings[91], 5, y, 0);
                g.drawString(timeText, WIDTH - 5, y,
                        Graphics.RIGHT | Graphics.TOP);
                y += lineHeight;

                g.drawString(Settings.strings[92], 5, y, 0);
                y += lineHeight;
                // The last line is a heading for the level menu, and contentY marks where the menu
                // space starts.
                contentY = (short) y;
            }

            if (needsRepaint || needsRedraw) {
                // Centred below contentY the same way as the main menu.
                int y = (HEIGHT - contentY - levelMenu.height()) / 2
                        + contentY;
                clipPaint(
                        g,
                        0,
                        y,
                        WIDTH,
                        levelMenu.height());
                levelMenu.paint(g, y);
            }
            return;

        case LV_STATS:
            if (needsRepaint) {
                // Music stops each time this screen is fully repainted.
                GameUtil.stopMusic();
                paintBackground(g);
                int y = drawTitle(
                        g,
                        Settings.strings[93]);

                g.setColor(0xFFFFFF);
                g.drawString(Settings.strings[94], 5, y, 0);
                g.drawString(levelText, WIDTH - 5, y,
                        Graphics.RIGHT | Graphics.TOP);
                y += lineHeight;
                y += 4;
                // The penalty layout and the no-penalty layout use different lines. Both end at
                // the separator and the total below.
                if (engine.cellsRemaining > 0) {
                    g.drawString(bonusText, 5, y, 0);
                    g.drawString(penaltyText, WIDTH - 5, y,
                            Graphics.RIGHT | Graphics.TOP);
                    y += lineHeight;
                    y += 4;

                    g.setColor(0xFFA000);
                    g.drawString(
                            Settings.strings[96],
                            WIDTH / 2,
                            y,
                            Graphics.HCENTER
                                    | Graphics.TOP);
                    g.setColor(0xFFFFFF);
                    y += lineHeight;
                } else {
                    g.setColor(0xA800);
                    g.drawString(
                            Settings.strings[98],
                            WIDTH / 2,
                            y,
                            Graphics.HCENTER
                                    | Graphics.TOP);
                    g.setColor(0xFFFFFF);
                    y += lineHeight;
                    y += 4;

                    g.drawString(Settings.strings[99], 5, y, 0);
                    g.drawString(speedText, WIDTH - 5, y,
                            Graphics.RIGHT | Graphics.TOP);
                    y += lineHeight;
                }

                // Separator and total
                y += 4;
                // A 1-pixel line inset 15 px from each side separates the breakdown from the
                // total.
                g.fillRect(
                        15,
                        y,
                        WIDTH - 15 * 2,
                        1);
                y += 4;
                g.drawString(Settings.strings[101], 5, y, 0);
                g.drawString(remainingText, WIDTH - 5, y,
                        Graphics.RIGHT | Graphics.TOP);
                // contentY marks the bottom of the stats, and the single-item menu is centred in
                // the space below it.
                contentY = (short) (y + lineHeight);
                int menuY = (HEIGHT - contentY - buyMenu.height()) / 2
                        + contentY;
                statsMenu.paint(g, menuY);
            }
            return;

        case CHAMP_STATS:
            // A full repaint draws the stats and returns, so the menu below is drawn only on a
            // later frame that sets needsRedraw.
            if (needsRepaint) {
                paintBackground(g);
                int y = drawTitle(
                        g,
                        Settings.strings[85]);

                g.setColor(0xFFFFFF);
                g.drawString(Settings.strings[102], 5, y, 0);
                g.drawString(statLevel, WIDTH - 5, y,
                        Graphics.RIGHT | Graphics.TOP);
                y += lineHeight;

                g.drawString(Settings.strings[88], 5, y, 0);
                g.drawString(statScore, WIDTH - 5, y,
                        Graphics.RIGHT | Graphics.TOP);
                y += lineHeight;

                g.drawString(Settings.strings[86], 5, y, 0);
                g.drawString(statChain, WIDTH - 5, y,
                        Graphics.RIGHT | Graphics.TOP);
                y += lineHeight;

                g.drawString(Settings.strings[87], 5, y, 0);
                g.drawString(statTime, WIDTH - 5, y,
                        Graphics.RIGHT | Graphics.TOP);
                // The early return also leaves contentY at the value an earlier screen set.
                return;
            }

            if (needsRepaint || needsRedraw) {
                // The menu sits 4 px above the centred position.
                int y = -4 + (HEIGHT - contentY - buyMenu.height()) / 2
                        + contentY;
                clipPaint(
                        g,
                        0,
                        y,
                        WIDTH,
                        buyMenu.height());
                buyMenu.paint(g, y);
            }
            return;

        case UPDATE_CHAMP:
            // Same pattern as CHAMP_STATS: a full repaint draws only the results and returns.
            if (needsRepaint) {
                paintBackground(g);
                int y = drawTitle(
                        g,
                        Settings.strings[85]);

                g.setColor(0xFFFFFF);
                g.drawString(Settings.strings[106], 5, y, 0);
                g.drawString(bestTime, WIDTH - 5, y,
                        Graphics.RIGHT | Graphics.TOP);
                y += lineHeight;

                g.drawString(Settings.strings[88], 5, y, 0);
                g.drawString(bestScore, WIDTH - 5, y,
                        Graphics.RIGHT | Graphics.TOP);
                y += lineHeight;

                g.drawString(Settings.strings[86], 5, y, 0);
                g.drawString(bestChain, WIDTH - 5, y,
                        Graphics.RIGHT | Graphics.TOP);
                // The menu below is painted only on a frame where needsRedraw is set but
                // needsRepaint is not.
                return;
            }

            if (needsRepaint || needsRedraw) {
                // Centred below contentY, which is still the value an earlier screen set.
                int y = (HEIGHT - contentY - sellMenu.height()) / 2
                        + contentY;
                clipPaint(
                        g,
                        0,
                        y,
                        WIDTH,
                        sellMenu.height());
                sellMenu.paint(g, y);
            }
            return;

        case UPDATE_CHAMP_NAME:
            // The static part shows the result message and the name prompt, and contentY ends
            // below the prompt.
            if (needsRepaint) {
                paintBackground(g);
                int y = drawTitle(
                        g,
                        Settings.strings[111]);

                // Show the result just reached
                String result = (nameReturn == CHAMP_STATS) ? Settings.format(
                        112,
                        statScore)
                        : Settings.format(
                                113,
                                bestTime);
                g.setColor(0xFFFFFF);
                // drawParagraph returns the y below the wrapped text, so the prompt follows the
                // result with no fixed spacing.
                short textY = GameUtil.drawParagraph(
                        g,
                        result,
                        5,
                        y,
                        230,
                        normalFont);

                // Prompt for the champion's name
                contentY = GameUtil.drawParagraph(
                        g,
                        Settings.strings[114],
                        5,
                        textY,
                        230,
                        normalFont);
            }

            if (needsRepaint || needsRedraw) {
                // The entry field is centred as if it were one text line high.
                int y = (HEIGHT - contentY - lineHeight) / 2
                        + contentY;
                // The clip uses the entry image's height, which may differ from the line height
                // used to place the field.
                clipPaint(
                        g,
                        0,
                        y,
                        WIDTH,
                        nameEntry.image.getHeight());
                g.setColor(0xFFFFFF);
                nameEntry.draw(g, 5, y);
                g.setFont(normalFont);
            }
            return;

        case CHAMP_CONFIRM:
            if (needsRepaint) {
                paintBackground(g);
                int y = drawTitle(
                        g,
                        Settings.strings[66]);

                g.setColor(0xFFFFFF);
                contentY = GameUtil.drawParagraph(
                        g,
                        Settings.strings[65],
                        5,
                        y,
                        230,
                        normalFont);
            }

            if (needsRepaint || needsRedraw) {
                // The menu is centred below the confirmation paragraph.
                int y = (HEIGHT - contentY - confirmMenu.height()) / 2
                        + contentY;
                clipPaint(
                        g,
                        0,
                        y,
                        WIDTH,
                        confirmMenu.height());
                confirmMenu.paint(g, y);
            }
            return;

        case SHOW_CHAMPS:
            // The champion table is drawn only on a full repaint, so switching tabs sets
            // needsRepaint.
            if (needsRepaint) {
                paintBackground(g);
                int y = drawTitle(
                        g,
                        Settings.strings[2]);

                // Draw current table name
                g.setColor(0xFFFFFF);
                // The heading is drawn in bold, and the font is reset to normalFont after the
                // rows.
                g.setFont(boldFont);
                g.drawString(
                        tableTab == 0 ? Settings.strings[67]
                                : Settings.strings[68],
                        WIDTH / 2,
                        y,
                        Graphics.HCENTER | Graphics.TOP);

                // Arrow to previous table
                if (tableTab != 0) {
                    // The left arrow is shown only when a previous tab exists, and the right arrow
                    // only when a next one does.
                    GameUtil.drawBox(
                            g,
                            false,
                            11,
                            y,
                            6,
                            11,
                            0xCFCFFF,
                            0x80FF,
                            1,
                            -1,
                            0);
                }

                // Arrow to next table
                if (tableTab != 1) {
                    GameUtil.drawBox(
                            g,
                            false,
                            WIDTH - 11,
                            y,
                            6,
                            11,
                            0xCFCFFF,
                            0x80FF,
                            1,
                            1,
                            0);
                }

                // Show the champion table list
                y += boldFont.getHeight();
                y += 3;
                g.setColor(0xFF00);
                // The names and values come from the cache filled when the screen was entered,
                // chosen by tab.
                String[] names = tableTab == 0 ? scoreTableNames
                        : timeTableNames;
                String[] times = tableTab == 0 ? scoreTableValues
                        : timeTableValues;
                for (int i = 0; i < 8; i++) {
                    g.setFont(normalFont);
                    g.drawString(names[i], 5, y, 0);

                    // Values use the monospace font, which keeps digits lined up in the
                    // right-aligned column.
                    g.setFont(bigFont);
                    g.drawString(
                            times[i],
                            WIDTH - 5,
                            y,
                            Graphics.RIGHT | Graphics.TOP);

                    y += lineHeight;
                }
                g.setFont(normalFont);
            }
            return;

        case OPTIONS:
            // Same title and centred menu pattern as the main menu.
            if (needsRepaint) {
                paintBackground(g);
                contentY = (short) drawTitle(
                        g,
                        Settings.strings[6]);
            }

            if (needsRepaint || needsRedraw) {
                int y = (HEIGHT - contentY - infoMenu.height()) / 2
                        + contentY;
                clipPaint(
                        g,
                        0,
                        y,
                        WIDTH,
                        infoMenu.height());
                infoMenu.paint(g, y);
            }
            return;

        case HELP:
            // The help page is redrawn whole even for a scroll step, since the arrows and all the
            // text move.
            if (needsRepaint || needsRedraw) {
                paintBackground(g);
                int y = drawTitle(
                        g,
                        Settings.strings[7]);

                // Scroll arrows
                if (helpScroll != 0) {
                    // The up arrow is drawn just below the title when there is text above.
                    GameUtil.drawBox(
                            g,
                            true,
                            WIDTH / 2 - 6,
                            y + 5 + 6,
                            11,
                            6,
                            0xCFCFFF,
                            0x80FF,
                            1,
                            -1,
                            0);
                }
                // The text area starts 16 px below the title, leaving room for the up arrow.
                y += 16;
                // textBottom marks the bottom of the visible text, and the down arrow sits 5 px
                // below it.
                int textBottom = y + viewHeight;
                // The down arrow is shown until the last scroll position is reached.
                if (helpScroll != helpPages - 1) {
                    GameUtil.drawBox(
                            g,
                            true,
                            WIDTH / 2 - 6,
                            textBottom + 5,
                            11,
                            6,
                            0xCFCFFF,
                            0x80FF,
                            1,
                            1,
                            0);
                }
                // The same y as before the view height was added, kept as the top of the clipped
                // text window.
                int textTop = textBottom - viewHeight;

                // Set clip region for the text lines
                g.setClip(0, textTop, WIDTH, viewHeight);
                // Moving the origin up by scroll * lineHeight puts line helpScroll at the top of
                // the window while drawing starts at textTop; position 3 with 16 px lines moves
                // the text up by 48 px.
                g.translate(0, -(helpScroll * lineHeight));

                g.setColor(0xFFFFFF);
                // All lines are drawn and the clip hides those outside the window.
                GameUtil.drawLines(
                        g,
                        helpLines,
                        5,
                        textTop,
                        normalFont);

                // Move text back to old position
                g.translate(0, helpScroll * lineHeight);

                // Reset the clip region
                g.setClip(0, 0, WIDTH, HEIGHT);
            }
            return;

        case ABOUT_MENU:
            // The about text and its menu scroll together inside the clipped window.
            if (needsRepaint || needsRedraw) {
                paintBackground(g);
                int y = drawTitle(
                        g,
                        Settings.strings[4]);

                // Scroll arrows
                if (aboutScroll != 0) {
                    GameUtil.drawBox(
                            g,
                            true,
                            WIDTH / 2 - 6,
                            y + 5 + 6,
                            11,
                            6,
                            0xCFCFFF,
                            0x80FF,
                            1,
                            -1,
                            0);
                }
                y += 16;
                int textBottom = y + viewHeight;
                // The down arrow is shown until the last position, aboutPages - 1.
                if (aboutScroll != aboutPages - 1) {
                    GameUtil.drawBox(
                            g,
                            true,
                            WIDTH / 2 - 6,
                            textBottom + 5,
                            11,
                            6,
                            0xCFCFFF,
                            0x80FF,
                            1,
                            1,
                            0);
                }
                int textTop = textBottom - viewHeight;

                // Set clip region for the text lines
                g.setClip(0, textTop, WIDTH, viewHeight);
                g.translate(0, -(aboutScroll * lineHeight));

                g.setColor(0xFFFFFF);
                // The paragraph is wrapped again every frame rather than using the lines stored in
                // aboutLines, and contentY becomes the y below it in the moved coordinates.
                contentY = GameUtil.drawParagraph(
                        g,
                        Settings.strings[54],
                        5,
                        textTop,
                        230,
                        normalFont);
                // The menu sits 4 px below the text and scrolls with it, so it comes into view as
                // the end of the page is reached.
                int menuY = contentY + 4;

                // Show dialog options at bottom
                aboutMenu.paint(g, menuY);

                // Move text back to old position
                g.translate(0, aboutScroll * lineHeight);

                // Reset the clip region
                g.setClip(0, 0, WIDTH, HEIGHT);
            }
            return;

        case QUIT_CONFIRM:
            // Same title, paragraph and centred menu pattern as the other confirmation screens.
            if (needsRepaint) {
                paintBackground(g);
                int y = drawTitle(
                        g,
                        Settings.strings[8] + "?");

                g.setColor(0xFFFFFF);
                contentY = GameUtil.drawParagraph(
                        g,
                        Settings.strings[64],
                        5,
                        y,
                        230,
                        normalFont);
            }

            if (needsRepaint || needsRedraw) {
                int y = (HEIGHT - contentY - exitMenu.height()) / 2
                        + contentY;
                clipPaint(
                        g,
                        0,
                        y,
                        WIDTH,
                        exitMenu.height());
                exitMenu.paint(g, y);
            }
            return;

        case TRY_LOAD:
            // Nothing is drawn while the menu images are released, since the portraits below would
            // be null.
            if (paused) {
                return;
            }
            // The whole slot view is redrawn on every cursor move, which sets needsRepaint.
            if (needsRepaint) {
                paintBackground(g);
                int y = drawTitle(
                        g,
                        Settings.strings[89]);
                g.setFont(boldFont);
                g.setColor(0xFFFFFF);
                // The slot's character name is the heading, with arrows for the slots on either
                // side.
                g.drawString(
                        Settings.characterNames[slotCursor],
                        WIDTH / 2,
                        y,
                        Graphics.HCENTER | Graphics.TOP);
                if (slotCursor != 0) {
                    GameUtil.drawBox(g, false, 11, y, 6, 11, 0xCFCFFF,
                            0x80FF, 1, -1, 0);
                }
                if (slotCursor != 2) {
                    GameUtil.drawBox(g, false, WIDTH - 11, y, 6, 11,
                            0xCFCFFF, 0x80FF, 1, 1, 0);
                }
                g.setColor(0xFFFFFF);
                g.setFont(normalFont);
                y += boldFont.getHeight();

                // Locked slots show the small image
                Image image;
                // Slot 0 is never locked, so it always shows its portrait.
                if (slotCursor == 0) {
                    image = portraits[0];
                } else {
                    // Slots 1 and 2 show their portrait only when unlocked, using the same rule as
                    // the FIRE check in handleKey, and otherwise the locked image.
                    image = slotCursor == 1 && slotLevels[0] >= 2
                            || slotCursor == 2 && slotLevels[1] >= 4 ? portraits[slotCursor]
                                    : lockedPortraits[slotCursor];
                }
                g.drawImage(image, WIDTH / 2, y,
                        Graphics.HCENTER | Graphics.TOP);
                // A fixed 108 px step below the portrait, so the layout assumes portraits no
                // taller than that.
                y += 108;
                // The displayed level is capped at 8 and shown out of 8, even if the stored level
                // is higher.
                int shownLevel = Math.min(slotLevels[slotCursor], 8);
                g.drawString(Settings.skillNames[slotCursor] + ": "
                        + shownLevel + "/" + 8, WIDTH / 2, y,
                        Graphics.HCENTER | Graphics.TOP);
                y += lineHeight;
                // Mode 1 shows four times the slot level, and mode 0 shows the slot's time
                // instead.
                if (loadMode == 1) {
                    g.drawString(Settings.strings[108] + ": "
                            + 4 * slotLevels[slotCursor], WIDTH / 2, y,
                            Graphics.HCENTER | Graphics.TOP);
                    return;
                }
                g.drawString(Settings.strings[110] + ": "
                        + GameUtil.formatTime(slotTimes[slotCursor]),
                        WIDTH / 2, y, Graphics.HCENTER | Graphics.TOP);
            }
            return;

        case LOAD_CONFIRM:
            // The saved game's slot and level are shown in a black bar under the question.
            if (needsRepaint) {
                paintBackground(g);
                int y = drawTitle(
                        g,
                        Settings.strings[77] + "?");

                g.setColor(0xFFFFFF);
                int boxY = GameUtil.drawParagraph(
                        g,
                        Settings.strings[58],
                        5,
                        y,
                        230,
                        normalFont);

                // Show the saved slot and level
                boxY += 4;
                // The bar starts 1 px above the text and is 2 px taller than a line, with a 10 px
                // inset on each side.
                g.setColor(0);
                g.fillRect(
                        10,
                        boxY - 1,
                        WIDTH - 20,
                        lineHeight + 2);
                String savedChamp = Settings.characterNames[selectedSlot];
                g.setColor(0xFF);
                g.setFont(boldFont);
                g.drawString(savedChamp, 11 + 5, boxY, 0);
                g.drawString(
                        Settings.format(
                                59,
                                Integer.toString(savedLevel)),
                        WIDTH - 16,
                        boxY,
                        Graphics.RIGHT | Graphics.TOP);
                g.setFont(normalFont);
                // The menu starts 12 px below the bar's text, and contentY keeps that position for
                // later frames.
                contentY = (short) (boxY + (boldFont.getHeight() + 12));
            }

            if (needsRepaint || needsRedraw) {
                // This menu is placed directly at contentY rather than centred.
                short y = contentY;
                clipPaint(
                        g,
                        0,
                        y,
                        WIDTH,
                        continueMenu.height());
                continueMenu.paint(g, y);
            }
            return;

        case LOAD_RISK:
            // The title's bottom becomes the paragraph's top, and contentY is then moved below the
            // paragraph.
            if (needsRepaint) {
                paintBackground(g);
                // contentY is set twice: first to the title's bottom, then to the bottom of the
                // paragraph drawn from there.
                contentY = (short) drawTitle(
                        g,
                        Settings.strings[62]);
                g.setColor(0xFFFFFF);
                // The menu below is centred under this paragraph, and its second item names the
                // restart level filled in by TRY_LOAD.
                contentY = GameUtil.drawParagraph(
                        g,
                        Settings.strings[61],
                        5,
                        contentY,
                        230,
                        normalFont);
            }

            if (needsRepaint || needsRedraw) {
                int y = (HEIGHT - contentY - overwriteMenu.height()) / 2
                        + contentY;
                clipPaint(
                        g,
                        0,
                        y,
                        WIDTH,
                        overwriteMenu.height());
                overwriteMenu.paint(g, y);
            }
            return;

        case SAVE_QUIT:
            // The explanation is drawn in bold, unlike the other confirmation screens.
            if (needsRepaint) {
                paintBackground(g);
                int y = drawTitle(g, Settings.strings[78] + "?");

                g.setColor(0xFFFFFF);
                // contentY is the bottom of the bold paragraph, and the menu is centred below it.
                contentY = GameUtil.drawParagraph(
                        g,
                        Settings.strings[63],
                        5,
                        y,
                        230,
                        boldFont);
            }

            if (needsRepaint || needsRedraw) {
                int y = (HEIGHT - contentY - resultMenu.height()) / 2
                        + contentY;
                clipPaint(g, 0, y,
                        WIDTH, resultMenu.height());
                resultMenu.paint(g, y);
            }
            return;

        case GAME_OVER:
            // Up to three blocks are stacked: the optional notice, the optional tip and the
            // summary. Each one starts where the previous one ended.
            if (needsRepaint) {
                paintBackground(g);
                int y = drawTitle(g,
                        Settings.strings[115]);

                // The notice is set only for the two cases onScreenEntered names, and otherwise it
                // is null and skipped.
                if (statusLine != null) {
                    g.setColor(0xFFFFFF);
                    g.drawString(statusLine, 5, y, 0);
                    y += lineHeight;
                    y += 4;
                }

                // Tips are shown in a different colour and wrapped to the 230 px text width.
                if (detailLine != null) {
                    g.setColor(0xA800);
                    y = GameUtil.drawParagraph(
                            g,
                            detailLine,
                            5,
                            y,
                            230,
                            normalFont);
                    y += 4;
                }

                g.setColor(0xFFFFFF);
                contentY = GameUtil.drawParagraph(
                        g,
                        summaryLine,
                        5,
                        y,
                        230,
                        normalFont);
                // The single-item menu is centred below the summary and drawn only with the full
                // repaint.
                int menuY = (HEIGHT - contentY - endMenu.height()) / 2
                        + contentY;
                endMenu.paint(g, menuY);
            }
            return;

        // Unlike most screens, the menu below is drawn on every frame, not only on repaint or
        // redraw.
        case BUY_LEVEL: {
            if (needsRepaint) {
                paintBackground(g);
                int titleY = drawTitle(
                        g,
                        Settings.strings[74] + "?");
                g.setColor(0xFFFFFF);

                // The question names levelNumber, which CHAMP_STATS set to the group's first
                // level.
                contentY = GameUtil.drawParagraph(
                        g,
                        Settings.format(
                                103,
                                Integer.toString(levelNumber)),
                        5,
                        titleY,
                        230,
                        normalFont);
            }

            // The menu is placed 4 px above the centred position, the same as on CHAMP_STATS, so
            // both screens put buyMenu in the same place.
            int y = -4 + (HEIGHT - contentY - buyMenu.height()) / 2
                    + contentY;
            clipPaint(
                    g,
                    0,
                    y,
                    WIDTH,
                    buyMenu.height());
            buyMenu.paint(g, y);
            return;
        }

        // Like BUY_LEVEL, the menu is repainted on every frame.
        case SELL_LEVEL: {
            if (needsRepaint) {
                paintBackground(g);
                int titleY = drawTitle(
                        g,
                        Settings.strings[74] + "?");

                g.setColor(0xFFFFFF);
                contentY = GameUtil.drawParagraph(
                        g,
                        Settings.strings[107],
                        5,
                        titleY,
                        230,
                        normalFont);
            }

            // Centred below the paragraph with no extra offset.
            int y = (HEIGHT - contentY - sellMenu.height()) / 2
                    + contentY;
            clipPaint(
                    g,
                    0,
                    y,
                    WIDTH,
                    sellMenu.height());
            sellMenu.paint(g, y);
            return;
        }

        // The stage page scrolls the same way as the help page, using its own view height, lines
        // and position.
        case STAGE_SELECT:
            // Any scroll step redraws the whole page.
            if (needsRepaint || needsRedraw) {
                paintBackground(g);
                int y = drawTitle(
                        g,
                        Settings.strings[142]);

                // Scroll arrows
                if (stageScroll != 0) {
                    GameUtil.drawBox(
                            g,
                            true,
                            WIDTH / 2 - 6,
                            y + 5 + 6,
                            11,
                            6,
                            0xCFCFFF,
                            0x80FF,
                            1,
                            -1,
                            0);
                }
                y += 16;
                int textBottom = y + stageViewHeight;
                if (stageScroll != stagePages - 1) {
                    GameUtil.drawBox(
                            g,
                            true,
                            WIDTH / 2 - 6,
                            textBottom + 5,
                            11,
                            6,
                            0xCFCFFF,
                            0x80FF,
                            1,
                            1,
                            0);
                }
                int textTop = textBottom - stageViewHeight;

                // Set clip region for the text lines
                g.setClip(0, textTop, WIDTH, stageViewHeight);
                g.translate(0, -(stageScroll * lineHeight));

                g.setColor(0xFFFFFF);
                GameUtil.drawLines(
                        g,
                        stageLines,
                        5,
                        textTop,
                        normalFont);

                // Move text back to old position
                g.translate(0, stageScroll * lineHeight);

                // Reset the clip region
                g.setClip(0, 0, WIDTH, HEIGHT);
            }
            return;

        // The goal page uses the same scrolling layout with levelLines and levelScroll.
        case GOAL_SELECT:
            if (needsRepaint || needsRedraw) {
                paintBackground(g);
                int y = drawTitle(
                        g,
                        Settings.strings[143]);

                // Scroll arrows
                if (levelScroll != 0) {
                    GameUtil.drawBox(
                            g,
                            true,
                            WIDTH / 2 - 6,
                            y + 5 + 6,
                            11,
                            6,
                            0xCFCFFF,
                            0x80FF,
                            1,
                            -1,
                            0);
                }
                y += 16;
                int textBottom = y + levelViewHeight;
                if (levelScroll != levelPages - 1) {
                    GameUtil.drawBox(
                            g,
                            true,
                            WIDTH / 2 - 6,
                            textBottom + 5,
                            11,
                            6,
                            0xCFCFFF,
                            0x80FF,
                            1,
                            1,
                            0);
                }
                int textTop = textBottom - levelViewHeight;

                // Set clip region for the text lines
                g.setClip(0, textTop, WIDTH, levelViewHeight);
                g.translate(0, -(levelScroll * lineHeight));

                g.setColor(0xFFFFFF);
                GameUtil.drawLines(
                        g,
                        levelLines,
                        5,
                        textTop,
                        normalFont);

                // Move text back to old position
                g.translate(0, levelScroll * lineHeight);

                // Reset the clip region
                g.setClip(0, 0, WIDTH, HEIGHT);
            }
            return;

        // The score page uses the same scrolling layout with scoreLines and scoreScroll.
        case SCORE_SELECT:
            if (needsRepaint || needsRedraw) {
                paintBackground(g);
                int y = drawTitle(
                        g,
                        Settings.strings[144]);

                // Scroll arrows
                if (scoreScroll != 0) {
                    GameUtil.drawBox(
                            g,
                            true,
                            WIDTH / 2 - 6,
                            y + 5 + 6,
                            11,
                            6,
                            0xCFCFFF,
                            0x80FF,
                            1,
                            -1,
                            0);
                }
                y += 16;
                int textBottom = y + scoreViewHeight;
                if (scoreScroll != scorePages - 1) {
                    GameUtil.drawBox(
                            g,
                            true,
                            WIDTH / 2 - 6,
                            textBottom + 5,
                            11,
                            6,
                            0xCFCFFF,
                            0x80FF,
                            1,
                            1,
                            0);
                }
                int textTop = textBottom - scoreViewHeight;

                // Set clip region for the text lines
                g.setClip(0, textTop, WIDTH, scoreViewHeight);
                g.translate(0, -(scoreScroll * lineHeight));

                g.setColor(0xFFFFFF);
                GameUtil.drawLines(
                        g,
                        scoreLines,
                        5,
                        textTop,
                        normalFont);

                // Move text back to old position
                g.translate(0, scoreScroll * lineHeight);

                // Reset the clip region
                g.setClip(0, 0, WIDTH, HEIGHT);
            }
            return;

        default:
            break;
        }
    }

    /** Redraws the background inside a clip region */
    public final void clipPaint(Graphics g, int x, int y, int width, int height) {
        // Clip the region and update
        g.setClip(x, y, width, height);
        // The background is redrawn only inside the clip, which erases one strip without touching
        // the rest of the screen.
        paintBackground(g);

        // Restore clip to full screen
        g.setClip(0, 0, WIDTH, HEIGHT);
    }

    /** Redraws the background image */
    public final void paintBackground(Graphics g) {
        // Black fill first, so the screen is cleared even when the background image is not loaded.
        g.setColor(0);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        // The image may be null before ENTER_NAME loads it or after releaseImages, and then only
        // black is drawn.
        if (background != null) {
            g.drawImage(
                    background,
                    WIDTH / 2,
                    HEIGHT / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        }

    }

    /** Draws a centered screen title and returns the y below it */
    public final int drawTitle(Graphics g, String text) {
        // The title is centred by measuring its width with smallFont.
        int textW = smallFont.stringWidth(text);
        g.setColor(0xFFFFFF);
        g.drawString(
                text,
                WIDTH / 2 - textW / 2,
                6,
                Graphics.TOP | Graphics.LEFT);
        // The height returned is fixed at a 6 px top margin, one line and a 6 px gap, whatever the
        // text, so all content starts at the same y below every title.
        return smallFontHeight + 6 + 6;
    }

    /** Prepares the result labels and the level choices */
    public final void updateResultLabels() {
        // Fills the labels that LEVEL_MENU paints and chooses the levels its menu offers. It must
        // run before that screen is shown.
        scoreText = Integer.toString(engine.levelScore);
        comboText = Integer.toString(engine.chainMax);
        // The clock is in milliseconds and is shown in whole seconds.
        timeText = GameUtil.formatTime(engine.clockMillis / 1000);

        // Level to play next
        levelChoice = (short) (1 + ((engine.startLevel > 0) ? engine.startLevel
                : 4 * -engine.startLevel - 1));
        // The menu starts with one item that replays levelChoice. startLevel 5 gives 6, and
        // startLevel -2 gives 1 + (8 - 1) = 8.
        levelMenu.items = new String[] { Settings.format(
                83,
                Integer
                        .toString(levelChoice))
        };
        // The group after levelChoice: levelChoice 6 gives 6 / 4 + 1 = 2.
        int levelMax = levelChoice / 4 + 1;
        levelMenu.selectedIndex = 0;
        // A second item is offered only when the engine's level has reached that group; then
        // levelTarget = levelMax * 4, so levelMax 2 offers level 8.
        if (engine.level >= levelMax) {
            // Offer the next level too
            levelTarget = (short) (levelMax * 4);
            // Both items are rebuilt together so that the first one keeps its text and position.
            String[] items = new String[] { Settings.format(
                    83,
                    Integer
                            .toString(levelChoice)),
                    Settings.format(84,
                            Integer.toString(levelTarget))
            };
            levelMenu.items = items;
        }
    }

    /** Toggles one of the sound options and returns its new state */
    public final boolean toggleOption(int index) {
        // Update the option state
        int optionOld = Settings.readInt(0, 0, index);
        // Stored values must be 0 or 1 for 1 - old to flip them; a 0 becomes 1 and a 1 becomes 0.
        Settings.put(0, 0, index, 1 - optionOld);
        // The option is now on exactly when the old value was 0.
        boolean optionNew = (optionOld == 0);

        // Update the menu option
        settingsLabels[index] = optionNew ? Settings.optionOn[index]
                : Settings.optionOff[index];
        // Index 0 is sound and index 1 is vibration, matching the order of settingsLabels. A test
        // sound or vibration confirms each change.
        if (index == 0) {
            // Start/stop the sound
            if (!optionNew) {
                GameUtil.stopMusic();
            }
            GameUtil.setSoundOn(optionNew);

            // Play confirmation
            GameUtil.playSound(32);
        } else if (index == 1) {
            // Start/stop the audio/vibration
            GameUtil.setVibrationOn(optionNew);
            // A 500 ms vibration is requested as feedback.
            GameUtil.vibrate(500);
        }
        return optionNew;
    }

    /**
     * Replace the first matching token within a string.
     * 
     * @param s
     *                    The input string.
     * @param token
     *                    The search token within the input string.
     * @param value
     *                    The value that will replace the search token.
     * @return A new string with the first token replaced, or the input
     *         string if the token is not found.
     */
    public static final String replaceFirst(String s, String token,
            String value) {
        String newString;
        int first;

        // Only the first match is replaced. With s = "a%Ub%U", token "%U" and value "X", the
        // result is "aXb%U". An empty token matches at index 0, so the value is put in front.
        if (((first = s.indexOf(token)) != -1)) {
            // The token's length is skipped after the match, so tokens of any length work.
            newString = s.substring(0, first) + value
                    + s.substring(first + token.length());
        } else {
            newString = s;
        }
        return newString;
    }
}
