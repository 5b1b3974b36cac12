/*
 * Runs one match of the column game on its own thread: run() loads the resource packs into images
 * and static byte tables, then startGame/resetGame build a board for a preset stage (negative
 * startLevel), endless mode (0) or a numbered level. Cells come from a fixed pool of 180 PieceCell
 * objects and move between the next-row buffer, ten 17-slot circular columns, per-column falling
 * rings, the flying queue and the hand. removeCell and clearBoard put cells back in the pool.
 * Input arrives through handleKey; tick() calls update() once per frame, and update() advances
 * timers, landings, matches, explosions and row pushes in a fixed order, then returns a GameCanvas
 * state code. Each change raises per-area dirty flags, which collectDirty folds into needsRepaint,
 * and paint() redraws only those areas through an offscreen board image before it clears every
 * flag.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏内核类 - GameEngine
 * 管理游戏主循环、逻辑更新和渲染
 */
public final class GameEngine extends Thread implements InputHandler {

    /** 游戏画布 */
    public GameCanvas canvas;

    // ===== Pack数据 =====
    /** 资源数据块21 */
    public static byte[] blobA;
    /** 资源数据块22 */
    public static byte[] blobB;
    /** 无尽模式参数曲线 */
    public static byte[][] endlessCurves;
    /** 关卡参数曲线 */
    public static byte[][] levelCurves;
    /** 教学关强制方块类型 */
    public static byte[] introducedTypes;
    /** 分数表 */
    public static byte[] pieceScores;
    /** 预设关目标数据 */
    public static byte[] presetBonuses;
    /** 各模式技能充能时间曲线 */
    public static byte[][] rechargeCurves;
    /** 技能持续时间曲线 */
    public static byte[] drillTimes;
    /** 技能标记概率表 */
    public static byte[] markChances;

    /** 关卡完成画面标志 */
    public static boolean showLevelComplete = false;

    // ===== 方块管理 =====
    /** 即将推入的下一行方块 */
    public PieceCell[] activeCells;
    /** 方块对象池 */
    public PieceCell[] cellPool;
    /** 对象池大小 */
    public short poolSize;
    /** 每列的方块数组 */
    public PieceCell[][] columnCells;
    /** 每列顶部索引 */
    public byte[] columnTop;
    /** 每列下一个写入位置 */
    public byte[] columnWrite;
    /** 每列方块数量 */
    public byte[] columnCount;

    // ===== 飞行方块 =====
    /** 正在飞向玩家的方块 */
    public PieceCell[] flyingCells;
    /** 飞行方块数量 */
    public byte flyingCount;
    /** 玩家手中持有的方块 */
    public PieceCell[] landedCells;
    /** 持有方块数量 */
    public byte landedCount;

    // ===== 堆叠 =====
    /** 正在下落的方块 */
    public PieceCell[][] stackCells;
    /** 堆叠头部 */
    public byte[] stackHead;
    /** 堆叠尾部 */
    public byte[] stackTail;
    /** 堆叠数量 */
    public byte[] stackCount;

    // ===== 游戏状态 =====
    /** 关卡号:负数为预设关,0为无尽模式 */
    public short startLevel;

    // ===== 标志位 =====
    /** 方块飞行中 */
    public boolean flyingPending;
    /** 有下落方块着陆待检查 */
    public boolean chainActive;
    /** 爆炸进行中 */
    public boolean explosionRunning;
    /** 新行推入动画进行中 */
    public boolean comboActive;
    /** 新行推入动画进度 */
    public int comboCounter;
    /** 光标列位置 */
    public byte cursorColumn;
    /** 游戏模式 */
    public byte gameMode;
    /** 已消除方块计数 */
    public short progressCount;

    /** 背景滚动偏移 */
    public short scrollOffset;

    /** 背景滚动计时器 */
    public short dropTimer;
    /** 各列振动计时器 */
    public short[] shakeTimers;
    /** 着陆闪光 */
    public short landFlash;
    /** 上次更新时间 */
    public long lastTime;
    /** 冻结计时器 */
    public short freezeTimer;
    /** 推入新行计时 */
    public int pushTimer;
    /** 循环计时器 */
    public short cycleTimer;
    /** 计时器毫秒 */
    public int clockMillis;
    /** 计时器运行标志 */
    public boolean timerRunning;
    /** 使用的颜色数 */
    public byte colorCount;
    /** 堆满警告计时 */
    public short warnTimer;
    /** 奖励行计数 */
    public byte bonusRowsGiven;
    /** 大连锁后生成奖励方块标志 */
    public boolean chainWarn;
    /** 连锁后生成提示方块标志 */
    public boolean chainHint;
    /** 剩余方块数 */
    public short cellsRemaining;
    /** 各颜色锁定计时器 */
    public short[] lockTimers;
    /** 首次消除或使用技能后开始计时 */
    public boolean clockStarted;
    /** 退出请求标志 */
    public boolean exitRequested;
    /** 游戏结束动画计时器 */
    public short gameOverTimer;
    /** 全屏覆盖画面显示标志 */
    public boolean overlayShown;
    /** 结束动画X坐标 */
    public short[] gameOverX;
    /** 结束动画Y坐标 */
    public short[] gameOverY;
    /** 当前分数 */
    public int score;
    /** 本局得分 */
    public int levelScore;
    /** 速度等级 */
    public byte speedLevel;
    /** 预设关目标分数 */
    public int presetBonus;
    /** 本关最大连锁 */
    public byte chainMax;
    /** 最佳连锁 */
    public byte chainBest;
    /** 无尽模式已用时间 */
    public int timeElapsed;
    /** 连锁计数 */
    public byte chainCount;
    /** 上次连锁 */
    public byte lastChain;
    /** 待定分数 */
    public int pendingScore;
    /** 待定连锁状态 */
    public boolean chainPending;
    /** 连锁倍数闪烁计时器 */
    public short comboFlashTimer;
    /** 连锁结算计时器 */
    public short comboTimer;
    /** 当前等级 */
    public byte level;
    /** 技能剩余充能时间 */
    public int chargeTime;
    /** 技能充能总时间 */
    public int chargeTotal;

    /** 充能完成闪动计时器 */
    public short chargeFlashTimer;
    /** 技能剩余时间 */
    public short powerTimer;
    /** 技能总时长 */
    public short powerDuration;
    /** 玩家已操作标志 */
    public boolean playerActed;
    /** 钻孔技能阶段:0=无,1=待钻,2=爆炸中 */
    public byte drillStage;
    /** 模式1技能待标记 */
    public boolean freezePending;
    /** 模式2技能待标记 */
    public boolean blastPending;
    /** 消息框状态:-1关闭,0展开完成 */
    public short menuState;
    /** 教学消息索引 */
    public byte menuIndex;
    /** 消息行数组 */
    public String[] messageLines;
    /** 当前页 */
    public short selectedLine;
    /** 页数 */
    public short pageCount;
    /** 提示显示计时 */
    public short[] countdowns;
    /** 提示文字 */
    public String[] countdownLabels;

    /** 标签滑出距离 */
    public static final short labelSlide = (short) (GameCanvas.HEIGHT - GameCanvas.softKeyY);
    /** 暂停标签宽度 */
    public static final byte pauseLabelWidth = (byte) GameCanvas.normalFont.stringWidth(Settings.strings[70]);
    /** 开始标签宽度 */
    public static final byte startLabelWidth = (byte) GameCanvas.normalFont.stringWidth(Settings.strings[79]);

    /** 标签滑出动画计时器 */
    public short introTimer;
    /** 资源是否加载完成 */
    public boolean started = false;
    /** 概率权重表 */
    public byte[][] dropWeights;
    /** 快速概率 */
    public byte weightFast;
    /** 慢速概率 */
    public byte weightSlow;
    /** 过关所需消除数 */
    public short clearGoal;
    /** 扩散方块上限 */
    public byte virusLimit;
    /** 滴答基数 */
    public short virusDelay;
    /** 推入新行间隔 */
    public short pushInterval;

    /** 放弃预设关标志 */
    public boolean quitRequested;
    /** 需要重绘 */
    public boolean needsRepaint;
    /** 进度条重绘标志 */
    public boolean progressDirty;
    /** HUD整块重绘标志 */
    public boolean hudDirty;
    /** 左侧边框重绘标志 */
    public boolean wallDirtyLeft;
    /** 右侧边框重绘标志 */
    public boolean wallDirtyRight;
    /** 脏标志:着陆闪光(landFlash) */
    public boolean landDirty;
    /** 脏标志:滚动偏移(scrollOffset) */
    public boolean scrollDirty;
    /** 脏标志:新行推入动画(comboCounter) */
    public boolean comboDirty;
    /** 脏标志:震动渲染(shakeTimers动画中) */
    public boolean shakeDirty;
    /** 脏标志:下一行方块变化 */
    public boolean flashDirty;
    /** 脏标志:列内方块变更(按列) */
    public boolean[] dirtyColumns;
    /** 脏标志:下落方块变更(按列) */
    public boolean[] stackDirty;
    /** 脏标志:屏幕列需要重画(按列) */
    public boolean[] cellDirty;
    /** 顶栏整块重绘 */
    public boolean fullRedraw;
    /** 消息框重绘标志 */
    public boolean menuDirty;
    /** 技能特效重绘标志 */
    public boolean effectDirty;
    /** 全屏覆盖画面重绘标志 */
    public boolean overlayDirty;

    /** 棋盘离屏缓冲 */
    public Image frameBuffer;
    /** 各类型方块帧图像 */
    public Image[][] cellImages;
    /** 背景图 */
    public Image wallTile;
    /** 底部栏 */
    public Image bottomBar;
    /** 侧边栏 */
    public Image sideBar;
    /** 警告顶栏 */
    public Image warningBanner;
    /** 冻结顶栏 */
    public Image freezeBanner;
    /** 技能顶栏 */
    public Image skillBanner;
    /** 预设关顶栏 */
    public Image presetBanner;
    /** 充能满进度条 */
    public Image fullSkillBar;
    /** 预设关进度条 */
    public Image presetSkillBar;
    /** 倒计时方块图像[4] */
    public Image[] countdownImages;
    /** 结束动画图像[5] */
    public Image[] gameOverImages;
    /** 模式2技能图片 */
    public Image sweepImage;
    /** 角色图像[3] */
    public Image[] heroImages;
    /** 钻孔动画[3] */
    public Image[] drillImages;
    /** 模式1技能动画[8] */
    public Image[] stormImages;
    /** 技能标记方块图像[3] */
    public Image[] markedImages;
    /** 列高亮颜色 */
    public static final int[] colorPalette = {0x400000, 0x3000, 0x50, 0x404000, 0x400040, 0x4040, 0x404040};
    /** 调试减速倍率 */
    public int speedMultiplier = 1;
    /** 调试:直接过关 */
    public boolean cheatComplete = false;
    /** 调试:增加进度 */
    public boolean cheatProgress = false;
    /** 调试:立即推入新行 */
    public boolean cheatPushRow = false;

    /**
     * Allocates every array once and points PieceCell's static engine reference at this instance.
     * Later games reuse these arrays, so the sizes set the limits of the board: 10 columns of 17
     * slots, 6 flying or held cells, and a pool of 180 cells.
     */
    public GameEngine(GameCanvas canvas) {
        PieceCell.engine = this;
        this.canvas = canvas;
        // The first poolSize entries of cellPool are the free cells. A cell is taken with
        // --poolSize and read from that index, and returned by storing it at poolSize and then
        // incrementing.
        this.cellPool = new PieceCell[180];
        for (int i = 0; i < 180; ++i) this.cellPool[i] = new PieceCell((byte) i);
        this.poolSize = 180;
        this.activeCells = new PieceCell[10];
        // Each column is a ring of 17 slots. columnTop indexes the cell with the largest y, the
        // one facing the player, and columnWrite is the slot after the cell at the screen top,
        // where pushRow inserts. columnCount is the number of occupied slots between them.
        this.columnCells = new PieceCell[10][17];
        this.columnTop = new byte[10];
        this.columnWrite = new byte[10];
        this.columnCount = new byte[10];
        this.flyingCells = new PieceCell[6];
        this.flyingCount = 0;
        this.landedCells = new PieceCell[6];
        this.landedCount = 0;
        // Per-column rings for cells moving toward a column: throwCells adds at stackHead, and
        // updateColumns appends at stackTail when an explosion frees cells.
        this.stackCells = new PieceCell[10][17];
        this.stackHead = new byte[10];
        this.stackTail = new byte[10];
        this.stackCount = new byte[10];
        // Eight rows of drop weights, one per special type group, by three columns chosen by how
        // far progressCount has advanced toward clearGoal (see spawnRow).
        this.dropWeights = new byte[8][3];
        this.introducedTypes = new byte[10];
        this.shakeTimers = new short[10];
        this.dirtyColumns = new boolean[10];
        this.stackDirty = new boolean[10];
        this.cellDirty = new boolean[10];
        // One lock timer per colour index; colorCount never exceeds 6 in the shown code (4 plus
        // one each from levels 17 and 33).
        this.lockTimers = new short[6];
        this.gameOverX = new short[7];
        this.gameOverY = new short[7];
        // Countdown slots used by the code: 0 goal or best-time label, 1 drill hint, 2 milestone
        // or minute label, 3 charge-ready label, 4 board-cleared label. A positive value counts
        // down in updateTimers, and -1 keeps the label until something sets it to 0.
        this.countdowns = new short[5];
        this.countdownLabels = new String[5];
        // Slots 1, 3 and 4 always show the same text, so it is set once here. Slots 0 and 2 are
        // formatted each time they are used.
        this.countdownLabels[3] = Settings.strings[44];
        this.countdownLabels[4] = Settings.strings[45];
        this.countdownLabels[1] = Settings.strings[49];
        this.heroImages = new Image[3];
        this.countdownImages = new Image[4];
        this.gameOverImages = new Image[5];
        this.drillImages = new Image[3];
        this.stormImages = new Image[8];
        this.markedImages = new Image[3];
    }

    /**
     * 游戏线程入口 — 读取rpk资源文件并初始化游戏数据
     */
    public final void run() {
        // Reads the size table from 0.rpk and then the data in the same order from 1.rpk. Section
        // 0 holds palette blocks, section 1 cell images and section 3 the byte tables.
        try {
            byte[][] blocks = null;
            short maxSize = 0;
            // Each of the four sections starts with a short count followed by that many short
            // sizes.
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/0.rpk"));
            short[][] sizes = new short[4][];
            for (int section = 0; section < 4; ++section) {
                short count = dis.readShort();
                sizes[section] = new short[count];
                for (int i = 0; i < count; ++i) {
                    short size = dis.readShort();
                    sizes[section][i] = size;
                    // The largest section-1 size sets the single buffer that loadCellImages
                    // decodes every image from.
                    if (section == 1 && size > maxSize) maxSize = size;
                }
            }
            dis.close();
            DataInputStream dis2 = new DataInputStream(this.getClass().getResourceAsStream("/1.rpk"));
            byte[] buf = new byte[maxSize];
            // blocks must be filled by case 0 before case 1 runs, because the derived colour
            // images patch their PNG bytes with those palette blocks.
            for (int section = 0; section < 4; ++section) switch (section) {
                case 0:
                    blocks = new byte[sizes[section].length][];
                    readBlocks(sizes[section], dis2, blocks);
                    break;
                case 1:
                    loadCellImages(sizes[section], dis2, buf, blocks);
                    break;
                case 3:
                    loadTables(sizes[3], dis2);
            }
            dis2.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // started is set after the try block whether or not loading threw.
        this.started = true;
    }

    /**
     * 读取字节块数据
     * @param sizes 各块大小
     * @param dis 输入流
     * @param blocks 输出数组
     */
    private void readBlocks(short[] sizes, DataInputStream dis, byte[][] blocks) {
        // Allocates each block at its listed size and fills it completely. If one read fails, the
        // trace is printed and the next block is still attempted from the current stream position.
        for (int i = 0; i < sizes.length; ++i) {
            blocks[i] = new byte[sizes[i]];
            try {
                dis.readFully(blocks[i]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 加载图像数据 — 解析并创建游戏中使用的图像资源
     * @param sizes 各图片大小
     * @param dis 输入流
     * @param buf 缓冲区
     * @param blocks 字节块
     * @throws IOException IO异常
     */
    private void loadCellImages(short[] sizes, DataInputStream dis, byte[] buf, byte[][] blocks) throws IOException {
        // idx walks section-1 sizes in the exact order images are read. Any frame that is copied
        // or shared instead of read must not consume a size, or every later image would be decoded
        // from the wrong bytes.
        int idx = 0;
        this.cellImages = new Image[15][];
        for (byte cat = 0; cat < 15; ++cat) {
            int count;
            // Colour categories get 14 frames, categories 6 and 14 get 12, and all others get 6.
            if (PieceCell.isColor(cat)) count = 14;
            else if (cat == 6) count = 12;
            else if (cat == 14) count = 12;
            else count = 6;
            this.cellImages[cat] = new Image[count];
            if (cat == 0) {
                for (int b = 1; b < 6; ++b) this.cellImages[cat + b] = new Image[count];
            }
            for (int i = 0; i < count; ++i) {
                // Frame 0 exists only for categories that PieceCell.isBomb accepts and is left
                // null for all others.
                if (i == 0 && !PieceCell.isBomb(cat)) continue;
                // Frames 1 to 3 of categories that are neither colours nor marked by hasOwnFrames
                // are shared from category 0 instead of read.
                if (PieceCell.isColor(cat) || PieceCell.hasOwnFrames(cat) || i < 1 || i >= 4) {
                    // The last two frames of categories 6 and 14 reuse earlier frames. For i = 10:
                    // group 3, offset 0, srcI = 10 − 2·(0 + 2) = 6. For i = 11: offset 1, srcI =
                    // 11 − 2·(1 + 2) = 5.
                    if (cat == 6 && i >= count - 2) {
                        int group = (i - 4) / 2;
                        int offset = (i - 4) % 2;
                        int srcI = i - 2 * (offset + 2 * (1 + (group - 3)));
                        this.cellImages[cat][i] = this.cellImages[cat][srcI];
                    } else if (cat == 14 && i >= count - 2) {
                        int group = (i - 4) / 2;
                        int offset = (i - 4) % 2;
                        int srcI = i - 2 * (offset + 2 * (1 + (group - 3)));
                        this.cellImages[cat][i] = this.cellImages[cat][srcI];
                    } else {
                        short size = sizes[idx++];
                        dis.readFully(buf, 0, size);
                        this.cellImages[cat][i] = Image.createImage(buf, 0, size);
                        // Each category-0 image read also yields the matching frame of categories
                        // 1 to 5.
                        if (cat == 0) {
                            /* 其余颜色:替换PNG中的调色板后重新生成图像 */
                            for (int b = 1; b < 6; ++b) {
                                // Frames 1 to 3 are the same image for all six colours. Other
                                // frames are decoded again after the category's palette block is
                                // copied over buf starting at byte 41.
                                if (i >= 1 && i < 4) this.cellImages[cat + b][i] = this.cellImages[cat][i];
                                else {
                                    byte[] palette = blocks[b - 1];
                                    System.arraycopy(palette, 0, buf, 41, palette.length);
                                    this.cellImages[cat + b][i] = Image.createImage(buf, 0, size);
                                }
                            }
                        }
                    }
                } else this.cellImages[cat][i] = this.cellImages[0][i];
            }
            // After category 0 the loop continues at 6, since 1 to 5 are already filled.
            if (cat == 0) cat += 5;
        }
        System.gc();
    }

    /** 从RPK加载所有图像资源 */
    private void loadSprites(boolean all) {
        // With all false, only the images for the current gameMode are loaded: the sweep for mode
        // 2, the drill for mode 0, the storm for mode 1, and one hero image.
        this.wallTile = GameUtil.loadImage(4);
        this.bottomBar = GameUtil.loadImage(16);
        this.sideBar = GameUtil.loadImage(19);
        this.warningBanner = GameUtil.loadImage(20);
        this.freezeBanner = GameUtil.loadImage(21);
        this.skillBanner = GameUtil.loadImage(23);
        this.presetBanner = GameUtil.loadImage(22);
        this.fullSkillBar = GameUtil.loadImage(17);
        this.presetSkillBar = GameUtil.loadImage(18);
        // Countdown images 0 to 2 are loaded; slot 3 reuses slot 1, so the digit cycle in
        // renderBoard shows images 0, 1, 2, 1.
        for (int i = 0; i < 4; ++i) {
            if (i < 3) this.countdownImages[i] = GameUtil.loadImage(44 + i);
            else this.countdownImages[i] = this.countdownImages[4 - i];
        }
        for (int i = 0; i < 5; ++i) this.gameOverImages[i] = GameUtil.loadImage(39 + i);
        if (all || this.gameMode == 2) this.sweepImage = GameUtil.loadImage(38);
        for (int i = 0; i < 3; ++i) if (all || this.gameMode == i) this.heroImages[i] = GameUtil.loadImage(12 + i);
        if (all || this.gameMode == 0) {
            for (int i = 0; i < 3; ++i) this.drillImages[i] = GameUtil.loadImage(24 + i);
        }
        if (all || this.gameMode == 1) {
            for (int i = 0; i < 8; ++i) this.stormImages[i] = GameUtil.loadImage(27 + i);
        }
        // Only marked images 1 and 2 are ever loaded. Slot 0 stays null, and renderBoard reads
        // markedImages[gameMode] only when gameMode is 1 or 2.
        for (int i = 0; i < 3; ++i) if (all || this.gameMode == i) if (i == 1 || i == 2) this.markedImages[i] = GameUtil.loadImage(35 + i);
    }

    /** 释放所有图像资源 */
    public final void releaseSprites() {
        // Clears every sprite reference so the images can be collected. startGame notices
        // bottomBar is null and loads them again.
        this.wallTile = null;
        this.bottomBar = null;
        this.sideBar = null;
        this.warningBanner = null;
        this.freezeBanner = null;
        this.skillBanner = null;
        this.presetBanner = null;
        this.fullSkillBar = null;
        this.presetSkillBar = null;
        for (int i = 0; i < 4; ++i) this.countdownImages[i] = null;
        for (int i = 0; i < 5; ++i) this.gameOverImages[i] = null;
        this.sweepImage = null;
        for (int i = 0; i < 3; ++i) this.heroImages[i] = null;
        for (int i = 0; i < 3; ++i) this.drillImages[i] = null;
        for (int i = 0; i < 8; ++i) this.stormImages[i] = null;
        for (int i = 0; i < 3; ++i) this.markedImages[i] = null;
    }

    /**
     * 读取资源数据
     * @param sizes 各数据大小
     * @param dis 输入流
     */
    private void loadTables(short[] sizes, DataInputStream dis) {
        // Maps the table blocks by position: 0–13 level curves, 14–19 endless curves, 20 forced
        // tutorial types, 21–22 raw blobs, 23 per-type scores, 24 preset bonuses, 25–27 recharge
        // curves per mode, 28 drill durations, 29 mark chances.
        byte[][] blocks = new byte[sizes.length][];
        readBlocks(sizes, dis, blocks);
        levelCurves = new byte[14][];
        for (int i = 0; i < 14; ++i) levelCurves[i] = blocks[i];
        endlessCurves = new byte[6][];
        for (int i = 0; i < 6; ++i) endlessCurves[i] = blocks[14 + i];
        introducedTypes = blocks[20];
        blobA = blocks[21];
        blobB = blocks[22];
        pieceScores = blocks[23];
        presetBonuses = blocks[24];
        rechargeCurves = new byte[3][];
        for (int i = 0; i < 3; ++i) rechargeCurves[i] = blocks[25 + i];
        drillTimes = blocks[28];
        markChances = blocks[29];
    }

    /**
     * 开始游戏
     * @param gameMode 游戏模式
     * @param startLevel 起始关卡
     * @param level 当前等级
     * @param score 当前分数
     * @param charge 技能初始充能百分比
     */
    public final void startGame(byte gameMode, short startLevel, byte level, int score, int charge) {
        // Paints the loading screen synchronously before freeing the canvas images, so the screen
        // is shown while sprites and the board are rebuilt.
        GameCanvas.loading = true;
        this.canvas.repaint();
        this.canvas.flushRepaints();
        this.canvas.releaseImages();
        this.gameMode = gameMode;
        this.level = level;
        this.score = score;
        // Adds one to the counter stored at Settings (2,0,3); checkState writes 0 there when a
        // level is completed.
        Settings.put(2, 0, 3, Settings.readInt(2, 0, 3) + 1);
        // The recharge curve entry is multiplied by 15 s; levels above 8 use entry 8. An entry of
        // 4 gives 60 000 ms.
        this.chargeTotal = (15 * rechargeCurves[this.gameMode][Math.min(this.level, 8)]) * 1000;
        // charge is the percentage already charged. For example, 25 against 60000 leaves 45000 ms.
        this.chargeTime = (100 - charge) * this.chargeTotal / 100;
        if (this.bottomBar == null) {
            this.loadSprites(false);
        }
        // resetGame needs gameMode, level and the sprites already set, since it reads them while
        // building the board.
        this.resetGame(startLevel);
        GameCanvas.loading = false;
    }

    /** 清除所有方块并回收到对象池 */
    private void clearBoard() {
        // Returns every cell on the board to the pool and empties all rings.
        for (int c = 0; c < 10; ++c) {
            this.shakeTimers[c] = 0;
            PieceCell cell;
            if ((cell = this.activeCells[c]) != null) {
                this.cellPool[this.poolSize] = cell;
                ++this.poolSize;
                cell.recycle();
            }
            this.activeCells[c] = null;
            PieceCell[] col = this.columnCells[c];
            for (int r = 0; r < 17; ++r) {
                if ((cell = col[r]) != null) {
                    this.cellPool[this.poolSize] = cell;
                    ++this.poolSize;
                    cell.recycle();
                }
                col[r] = null;
            }
            this.columnTop[c] = 0;
            this.columnWrite[c] = 0;
            this.columnCount[c] = 0;
            PieceCell[] stack = this.stackCells[c];
            for (int r = 0; r < 17; ++r) {
                // A falling cell that has already landed is RESTING and also sits in columnCells.
                // That copy has already been returned above, so skipping it here stops the cell
                // from entering the pool twice.
                if ((cell = stack[r]) != null && cell.state != PieceCell.RESTING) {
                    this.cellPool[this.poolSize] = cell;
                    ++this.poolSize;
                    cell.recycle();
                }
                stack[r] = null;
            }
            this.stackHead[c] = 0;
            this.stackTail[c] = 0;
            this.stackCount[c] = 0;
        }
        for (int i = 0; i < 6; ++i) {
            PieceCell cell;
            if ((cell = this.flyingCells[i]) != null) {
                this.cellPool[this.poolSize] = cell;
                ++this.poolSize;
                cell.recycle();
            }
            this.flyingCells[i] = null;
        }
        this.flyingCount = 0;
        for (int i = 0; i < 6; ++i) {
            PieceCell cell;
            if ((cell = this.landedCells[i]) != null) {
                this.cellPool[this.poolSize] = cell;
                ++this.poolSize;
                cell.recycle();
            }
            this.landedCells[i] = null;
        }
        this.landedCount = 0;
    }

    /**
     * 重置游戏到初始状态
     * @param startLevel 起始关卡
     */
    public final void resetGame(short startLevel) {
        // Clears the board first, then zeroes every per-game counter, then builds the board for
        // the mode that startLevel selects.
        this.startLevel = startLevel;
        this.clearBoard();
        // gameOverTimer −1 means no game-over animation is running. checkState starts it at 1800
        // and acts when it reaches 0.
        this.gameOverTimer = -1;
        this.cellsRemaining = 0;
        this.cursorColumn = 5;
        this.clockMillis = 0;
        this.progressCount = 0;
        this.flyingPending = false;
        this.chainActive = false;
        this.explosionRunning = false;
        this.chainBest = 0;
        this.timeElapsed = 0;
        // warnTimer −1 means the stack warning is off (see updateWarning).
        this.warnTimer = -1;
        this.timerRunning = false;
        this.landFlash = 0;
        this.scrollOffset = 0;
        // dropTimer scrolls the background one pixel each time 1000 ms pass.
        this.dropTimer = 1000;
        for (int i = 0; i < this.lockTimers.length; ++i) this.lockTimers[i] = 0;
        this.cycleTimer = 4000;
        this.comboTimer = 0;
        this.comboFlashTimer = 0;
        this.pendingScore = 0;
        this.chainCount = 0;
        this.lastChain = 0;
        this.chainPending = false;
        this.levelScore = 0;
        this.freezeTimer = 0;
        this.comboCounter = 0;
        // menuState −1 means no message box is open. showMessage, called from the setup methods
        // below, can open one at once.
        this.menuState = -1;
        this.overlayShown = false;
        this.clearCountdowns();
        if (this.startLevel < 0) this.loadPresetLevel();
        else {
            this.initStage();
            if (this.startLevel > 0) this.configureLevel(this.startLevel);
            else this.configureDefault();
        }
        GameCanvas.needsRepaint = true;
    }

    /** 清除所有倒计时器 */
    private void clearCountdowns() {
        for (int i = 0; i < 5; ++i) this.countdowns[i] = 0;
    }

    /** 加载预设关卡:从0.dat读取方块布局并设定目标分数 */
    private void loadPresetLevel() {
        // Builds a preset stage from 0.dat and sets its target bonus. Every cell placed counts
        // toward cellsRemaining, which becomes clearGoal.
        this.quitRequested = false;
        // startLevel −1 maps to stage 0, −2 to stage 1, and so on.
        int i = -(this.startLevel + 1);
        // Stages 0–4 read their multiplier from presetBonuses. Later stages use min(100, 20 +
        // 10·(i − 5)); for i = 7 that is 40, so the bonus is 200 000.
        this.presetBonus = 5000 * (((i < 5) ? presetBonuses[i] : Math.min(100, 20 + (i - 5) * 10)));
        // Each layout takes 140 bytes (14 rows × 10 columns), and stage numbers wrap every 33
        // layouts.
        int offset = 140 * (i % 33);
        InputStream is = this.getClass().getResourceAsStream("/0.dat");
        try {
            new DataInputStream(is).readFully(new byte[offset]);
            for (int row = 0; row < 14; ++row) for (int col = 0; col < 10; ++col) {
                byte type;
                // Casting read()'s result to byte turns both end of stream and a stored 0xFF into
                // −1, and either case leaves the cell empty.
                if ((type = (byte) is.read()) != -1) {
                    // The cell is taken from the end of the free region and its pool slot is
                    // cleared afterwards.
                    PieceCell cell = this.cellPool[this.poolSize - 1];
                    placeCell(type, cell, col, row);
                    ++this.cellsRemaining;
                    --this.poolSize;
                    this.cellPool[this.poolSize] = null;
                    // Each row goes one slot before columnTop, so row 0 (y = 0) ends up at
                    // columnWrite − 1 and the last row read is at columnTop.
                    this.columnTop[col] = (byte) ((this.columnTop[col] + 17 - 1) % 17);
                    this.columnCells[col][this.columnTop[col]] = cell;
                    ++this.columnCount[col];
                }
            }
            is.close();
        } catch (IOException e) {
            /* 读取失败时保留已放置的方块 */
        }
        this.clearGoal = this.cellsRemaining;
        this.showMessage(Settings.format(55, Integer.toString(this.presetBonus)), -1);
    }

    /** 写入预设关方块:类型值15及以上表示特殊方块 */
    private void placeCell(byte type, PieceCell cell, int c, int r) {
        // Types 15 and above are stored as the base type plus 15 and set the special flag. Row r
        // is placed at y = 13·r.
        boolean blk = false;
        if (type >= 15) { type -= 15; blk = true; }
        cell.init(type, (byte) c, (short) (r * 13), blk, false);
    }

    /** 关卡切换时重置机制状态 */
    private void initStage() {
        // Resets the skill and push state for a new level or endless run. The first tutorial text
        // is shown once, and the flag at Settings (5,0,0) keeps it from being shown again.
        this.playerActed = false;
        this.drillStage = 0;
        this.freezePending = false;
        this.blastPending = false;
        this.powerTimer = 0;
        this.pushTimer = 0;
        this.comboActive = false;
        this.chainHint = false;
        if (!Settings.isSet(5, 0, 0)) {
            this.showMessage(Settings.tutorialTexts[0], -1);
            Settings.put(5, 0, 0, 1);
        }
    }

    /**
     * 配置等级参数
     * @param level 等级
     */
    private void configureLevel(int level) {
        // Levels above 64 use level 64's values. 64 is also the key that closes every curve in the
        // tables.
        if (level > 64) level = 64;
        this.chainMax = 0;
        this.bonusRowsGiven = 0;
        this.chainWarn = false;
        // Four colours up to level 16, five from 17, six from 33.
        this.colorCount = 4;
        if (level >= 17) ++this.colorCount;
        if (level >= 33) ++this.colorCount;
        // speedLevel = 1 + level/8, capped at 6. Level 20 gives 1 + 2500/1000 = 3.
        this.speedLevel = (byte) (1 + level * 125 / 1000);
        if (this.speedLevel > 6) this.speedLevel = 6;
        // levelCurves 6–13 each hold three curves back to back. Each curve ends with the triple
        // whose key is 64, so the loop skips past that triple to reach the next curve for columns
        // 1 and 2.
        for (int i = 0; i < 8; ++i) {
            byte[] data = levelCurves[i + 6];
            int idx = 0;
            for (int j = 0; j < 3; ++j) {
                this.dropWeights[i][j] = interpolate(data, idx, level, 1);
                if (j < 2) {
                    while (data[idx] != 64) idx += 3;
                    idx += 3;
                }
            }
        }
        // Curves 3 and 4 give the special-cell chances, 5 the goal in steps of 25, 1 the spread
        // limit, 2 the spread delay in units of 1200 ms, and 0 the push interval in units of 1380
        // ms.
        this.weightFast = interpolate(levelCurves[3], 0, level, 1);
        this.weightSlow = interpolate(levelCurves[4], 0, level, 1);
        this.clearGoal = (short) (25 * interpolate(levelCurves[5], 0, level, 1));
        this.virusLimit = interpolate(levelCurves[1], 0, level, 1);
        this.virusDelay = (short) (1200 * interpolate(levelCurves[2], 0, level, 1));
        this.pushInterval = (short) (1380 * interpolate(levelCurves[0], 0, level, 1));
        // Levels 2–11 force their tutorial type into column 5 of the first row. After the four
        // pushes that cell is the lowest cell of column 5, which paintMessage draws as the
        // tutorial icon.
        this.spawnRow(false, level >= 2 && level < 12 ? introducedTypes[level - 2] : -1);
        // Four rows are pushed at once, with no random special cells, and a fifth is left waiting
        // as the next row.
        for (int i = 0; i < 4; ++i) this.pushRow(false);
        if (level >= 2 && level < 12) {
            if (!Settings.isSet(5, level, 0)) {
                this.showMessage(Settings.tutorialTexts[level], level - 2);
                Settings.put(5, level, 0, 1);
            }
        }
        // The goal label uses −1 so it stays up until grabCells clears it.
        this.countdowns[0] = -1;
        this.countdownLabels[0] = Settings.format(50, Integer.toString(this.clearGoal));
    }

    /** 配置默认等级(无尽模式) */
    private void configureDefault() {
        // Endless mode starts at stage 0 of the endless curves. The clock stays stopped until the
        // first clear or skill use sets clockStarted.
        this.clockStarted = false;
        this.colorCount = 4;
        this.speedLevel = 1;
        this.clearGoal = 300;
        this.setSpeedLevel(0);
        // Only column 0 of dropWeights is filled here; bonusChance stays 0 in endless mode, so
        // spawnRow never reads the other columns.
        for (int i = 0; i < 8; ++i) this.dropWeights[i][0] = endlessCurves[5][i];
        this.spawnRow(false, (byte) -1);
        // The first pushed row has no random special cells; the next three may have them.
        for (int i = 0; i < 4; ++i) this.pushRow(i >= 1);
        int best = 0, m;
        // Takes the best stored time, in whole seconds, from Settings (1, mode, 2) across the
        // three modes, and shows it on the start label when it is non-zero.
        for (byte i = 0; i < 3; ++i) if ((m = Settings.readInt(1, i, 2) / 1000) > best) best = m;
        this.countdowns[0] = -1;
        this.countdownLabels[0] = best > 0 ? Settings.format(52, GameUtil.formatTime(best)) : Settings.strings[51];
    }

    /** 显示消息框 */
    private void showMessage(String text, int type) {
        // type −1 is a plain message. Any other value is the index of a tutorial title and icon,
        // which take one line of the text area.
        this.menuIndex = (byte) type;
        // menuState counts down from 360 ms in update() while the box widens; 0 means fully open
        // and ready for input.
        this.menuState = 360;
        this.messageLines = GameUtil.wrapText(GameCanvas.normalFont, text, 216, 0);
        short height = (short) (this.messageLines.length * GameCanvas.lineHeight);
        if (type != -1) {
            // pageCount is the number of one-line scroll positions. With a text area of 200, text
            // 260 high and scrollLine 20, it is 1 + ceil(60/20) = 4.
            this.pageCount = (short) (height > InputHandler.textAreaHeight - Math.max(GameCanvas.lineHeight, 13) ? 1 + (height - (InputHandler.textAreaHeight - Math.max(GameCanvas.lineHeight, 13)) + (GameCanvas.scrollLine - 1)) / GameCanvas.scrollLine : 1);
        } else this.pageCount = (short) (height > InputHandler.textAreaHeight ? 1 + (height - InputHandler.textAreaHeight + (GameCanvas.scrollLine - 1)) / GameCanvas.scrollLine : 1);
        System.out.println(this.messageLines[0] + ": " + this.pageCount + " " + height + " " + InputHandler.textAreaHeight);
        this.selectedLine = 0;
    }

    /**
     * 生成新的一行方块
     * @param flag 是否随机生成特殊方块
     * @param seq 强制放入第5列的方块类型,-1表示无
     */
    public final void spawnRow(boolean flag, byte seq) {
        // In numbered levels bonusChance rises to 1 after a third of clearGoal is cleared and to 2
        // after two thirds. It picks the dropWeights column and limits how many type-6 rows are
        // granted.
        int bonusChance = 0;
        if (this.startLevel > 0 && this.progressCount > this.clearGoal / 3) {
            ++bonusChance;
            if (this.progressCount > 2 * this.clearGoal / 3) ++bonusChance;
        }
        byte forceType = -1;
        int posIndex = -1;
        // Priority of forced cells: a tutorial type in column 5, then type 7 after a chain of 2 or
        // more (endless or level 2+), then for level 3+ one type 6 per third of progress not yet
        // granted, or one after a chain of 4 or more.
        if (seq != -1) {
            forceType = seq;
            posIndex = 5;
        } else if (this.chainHint && (this.startLevel == 0 || this.startLevel >= 2)) {
            forceType = 7; this.chainHint = false;
        } else if (this.startLevel >= 3) {
            if (bonusChance > this.bonusRowsGiven) {
                forceType = 6; ++this.bonusRowsGiven;
            } else if (this.chainWarn) {
                forceType = 6; this.chainWarn = false;
            }
        }
        // Any forced cell other than the tutorial one goes to a random column.
        if (forceType != -1 && posIndex == -1) posIndex = GameUtil.random(10);
        for (int col = 0; col < 10; ++col) {
            byte pieceType = -1;
            boolean isSpecial = false;
            if (posIndex == col) pieceType = forceType;
            else if (flag) {
                int roll = GameUtil.random(101);
                // Right-hand columns get more special cells, since the factor runs from 6/15 at
                // column 0 to 15/15 at column 9. With weightFast 10, column 9 gives range 10.
                int range = (6 + col) * this.weightFast / 15;
                if (roll < range + (6 + col) * this.weightSlow / 15) {
                    pieceType = -1;
                    if (roll < range) {
                        int _roll = GameUtil.random(101);
                        int off = 0;
                        for (int i = 0; i < 4; ++i) {
                            // dropWeights columns 0-2 apply before, past one third and past two
                            // thirds of clearGoal, via bonusChance.
                            if (_roll < (off += this.dropWeights[i][bonusChance])) {
                                pieceType = (byte) (8 + i); break;
                            }
                        }
                        if (pieceType == -1 && _roll < off + this.dropWeights[7][bonusChance]) pieceType = 15;
                    } else {
                        // A roll inside the slow band picks types 12–14 from weight rows 4–6.
                        int _roll2 = GameUtil.random(101);
                        int off2 = 0;
                        for (int i = 0; i < 3; ++i) {
                            if (_roll2 < (off2 += this.dropWeights[4 + i][bonusChance])) {
                                pieceType = (byte) (12 + i); break;
                            }
                        }
                    }
                    // A special type that canPlace refuses falls back to a plain colour.
                    if (pieceType != -1 && !this.canPlace(pieceType, col)) pieceType = -1;
                }
            }
            // Type 15 is not a real type: it becomes a random colour with the special flag set.
            if (pieceType == 15) {
                pieceType = (byte) GameUtil.random(this.colorCount);
                isSpecial = true;
            } else if (pieceType == -1) {
                // A plain colour that would complete a line at once (checkLine) is replaced by
                // another colour chosen at a random offset. If that one fails too, the next colour
                // is tried, skipping the original.
                pieceType = (byte) GameUtil.random(this.colorCount);
                if (!this.checkLine(pieceType, col, 4)) {
                    byte orig = pieceType;
                    pieceType = (byte) ((pieceType + 1 + GameUtil.random(this.colorCount - 1))
                            % this.colorCount);
                    if (!this.checkLine(pieceType, col, 4)
                            && (pieceType = (byte) ((pieceType + 1) % this.colorCount)) == orig) pieceType = (byte) ((pieceType + 1) % this.colorCount);
                }
            }
            --this.poolSize;
            PieceCell cell = this.cellPool[this.poolSize];
            // The new cell starts one row above the board (y −13); pushRow brings it in later.
            cell.init(pieceType, (byte) col, (short) -13, isSpecial, true);
            this.activeCells[col] = cell;
        }
    }

    /**
     * 检查是否可以放置方块
     * @param type 方块类型
     * @param col 列索引
     * @return 是否可以放置
     */
    private boolean canPlace(byte type, int col) {
        // Bombs next to another bomb or special cell, above in the column or to the left in the
        // next row, are refused unless GameUtil.random(25) returns 0.
        if (PieceCell.isBomb(type)) {
            PieceCell prev;
            if (this.columnCount[col] > 0 && (PieceCell.isBomb((prev = this.columnCells[col][(this.columnWrite[col] - 1 + 17) % 17]).type) || prev.special) && GameUtil.random(25) != 0) return false;
            PieceCell cell;
            if (col != 0 && (PieceCell.isBomb((cell = this.activeCells[col - 1]).type) || cell.special) && GameUtil.random(25) != 0) return false;
        }
        // Types 12 and 13 use a spacing of 2 and all other types use 10.
        int minDist = 10;
        if (type == 12 || type == 13) minDist = 2;
        for (int c = 0; c < col; ++c) {
            PieceCell cell;
            if (((cell = this.activeCells[c]).type == type || type == 15 && cell.special) && ((c > cell.column) ? (c - cell.column) : (cell.column - c)) < minDist) return false;
        }
        // For type 14 mY is 0, so on the board only a cell of the same type among the k newest
        // cells of a column refuses it.
        int k = minDist, mY = minDist;
        if (type == 14) mY = 0;
        for (int i2 = 0; i2 < 10; ++i2) {
            PieceCell[] np = this.columnCells[i2];
            for (int j = 0, nc = this.columnCount[i2]; j < nc; ++j) {
                PieceCell cell;
                if (((cell = np[(this.columnWrite[i2] - (j + 1) + 17) % 17]).type == type || type == 15 && cell.special) && (j < k || ((i2 > cell.column) ? (i2 - cell.column) : (cell.column - i2)) < mY)) return false;
            }
        }
        return true;
    }

    /**
     * 检查放入方块后是否会直接形成连线
     * @param type 方块类型
     * @param col 列索引
     * @param dist 距离
     * @return 是否符合条件
     */
    private boolean checkLine(byte type, int col, int dist) {
        // Decides whether a colour may enter column col without forming a line of dist at once.
        int count = 0;
        if (this.columnCount[col] > 0) {
            PieceCell[] np;
            // The cell at columnWrite − 1 is the one the new row will touch when it is pushed in.
            PieceCell cell = (np = this.columnCells[col])[(this.columnWrite[col] - 1 + 17) % 17];
            if (type == cell.type) {
                count = cell.countGroup(-1);
                PieceCell tmp = cell;
                // countGroup marks cells and chains them through next. Both must be cleared here,
                // or later group counts would skip these cells or follow stale links.
                for (int i = 0; i < count; ++i) {
                    tmp.marked = false;
                    PieceCell next = tmp.next;
                    tmp.next = null;
                    tmp = next;
                }
            }
        }
        // With dist 4, a touching group of 3 or more would reach 4 with the new cell, so the
        // colour is refused.
        if (count >= dist - 1) return false;
        // A same-coloured cell to the left in the next row adds to the line. A group of 2 plus
        // that neighbour, or 1 plus two such neighbours, refuses the colour. Otherwise the check
        // recurses on the left column with dist − 1, unless dist is 3.
        if (col != 0 && type == this.activeCells[col - 1].type) {
            if (count == dist - 2) {
                if (col != 0 && type == this.activeCells[col - 1].type) return false;
                return true;
            }
            if (count == dist - 3) {
                if (col != 0 && type == this.activeCells[col - 1].type) {
                    if (col != 1 && type == this.activeCells[col - 2].type) return false;
                    return true;
                }
                return true;
            }
            if (dist != 3) if (!this.checkLine(type, col - 1, dist - 1)) return false;
        }
        return true;
    }

    /**
     * 插值计算
     * @param data 数据数组
     * @param idx 起始索引
     * @param level 当前等级
     * @param base 首段起点
     * @return 插值结果
     */
    private byte interpolate(byte[] data, int idx, int level, int base) {
        // Curves are triples (last level of segment, value at its first level, value at its last
        // level), scanned until the key reaches level. With base 1 and triple (10, 2, 20), level 5
        // gives 2 + 4·18/9 = 10.
        int prev = base - 1, i = idx;
        while (data[i] < level) { prev = data[i]; i += 3; }
        return data[i] != prev + 1 ? (byte) (data[i + 1] + (level - prev - 1) * (data[i + 2] - data[i + 1]) / (data[i] - prev - 1)) : data[i + 1];
    }

    /**
     * 处理按键
     * @param key 按键码
     * @param command 命令
     * @return 处理结果
     */
    public final byte handleKey(int key, Command command) {
        // The play command closes an open message box and resumes timing from now. With no box
        // open it asks update() to leave for the main menu.
        if (command == GameCanvas.playCommand) {
            if (this.menuState != -1) {
                this.menuState = -1;
                this.lastTime = System.currentTimeMillis();
                // introTimer runs the 2200 ms slide-out of the pause label drawn in paint().
                this.introTimer = 2200;
                GameCanvas.needsRepaint = true;
            } else this.exitRequested = true;
        } else {
            // While a box is open, only FIRE (once fully open) and scrolling act, and keys never
            // reach the board.
            if (this.menuState >= 0) {
                switch (this.menuState) {
                    case 0:
                        switch (key) {
                            case Canvas.FIRE:
                                this.menuState = -1;
                                this.lastTime = System.currentTimeMillis();
                                GameCanvas.needsRepaint = true;
                                break;
                            case Canvas.UP:
                            case Canvas.KEY_NUM2:
                                if (this.selectedLine != 0 && this.pageCount != 1) { --this.selectedLine; this.menuDirty = true; }
                                break;
                            case Canvas.DOWN:
                            case Canvas.KEY_NUM8:
                                if (this.selectedLine != this.pageCount - 1 && this.pageCount != 1) { ++this.selectedLine; this.menuDirty = true; }
                        }
                }
                return GameCanvas.IN_GAME;
            }
            // Board keys are ignored during the game-over animation.
            if (this.gameOverTimer != -1) return GameCanvas.IN_GAME;
            switch (key) {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    // −1 is returned only when a flight or row push is running, because
                    // moveCursor, grabCells and throwCells always return true.
                    if (this.flyingPending || this.comboActive || !this.throwCells()) return -1;
                    break;
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    if (this.flyingPending || this.comboActive || !this.moveCursor(-1)) return -1;
                    break;
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    if (this.flyingPending || this.comboActive || !this.moveCursor(1)) return -1;
                    break;
                case Canvas.DOWN:
                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM8:
                    if (this.flyingPending || this.comboActive || !this.grabCells()) return -1;
                    break;
                // In levels and endless mode the star key fires the skill. In preset stages it
                // asks to quit instead.
                case Canvas.KEY_STAR:
                    if (this.startLevel >= 0) {
                        // The skill fires only when fully charged and not already running. Its
                        // hint is shown once per mode, using the flag at Settings (1, mode, 3).
                        if (this.chargeTime == 0 && this.powerTimer == 0) {
                            if (!Settings.isSet(1, this.gameMode, 3)) {
                                this.showMessage(GameCanvas.replaceFirst(Settings.skillHints[this.gameMode], "%U", Settings.skillNames[this.gameMode]), -1);
                                Settings.put(1, this.gameMode, 3, 1);
                            }
                            // Using the skill takes 200 ms off the push timer when more than 200
                            // ms have built up.
                            if (this.pushTimer > 200) this.pushTimer -= 200;
                            GameUtil.playSound(26);
                            switch (this.gameMode) {
                                // The drill lasts drillTimes[min(level, 8)] seconds. playerActed
                                // is cleared so its timer waits until grabCells arms it.
                                case 0:
                                    this.powerDuration = (short) (1000 * drillTimes[Math.min(this.level, 8)]);
                                    this.playerActed = false;
                                    this.countdowns[1] = -1;
                                    GameCanvas.needsRepaint = true;
                                    break;
                                // Modes 1 and 2 have fixed timelines of 4300 and 3800 ms.
                                // updateTimers marks the targets when the pending flag is seen
                                // early in the timeline.
                                case 1:
                                    this.freezePending = true;
                                    this.powerDuration = 4300;
                                    break;
                                case 2:
                                    this.blastPending = true;
                                    this.powerDuration = 3800;
                                    break;
                            }
                            this.chargeFlashTimer = 0;
                            this.timerRunning = true;
                            this.clockStarted = true;
                            this.powerTimer = this.powerDuration;
                            this.hudDirty = true;
                            this.fullRedraw = true;
                        }
                        break;
                    }
                    // Preset stages end at the next settled frame through isPresetOver.
                    this.quitRequested = true;
                    break;
            }
            // Extra keys that only work when GameUtil.cheatsEnabled is set.
            if (GameUtil.cheatsEnabled) switch (key) {
                case Canvas.KEY_NUM0:
                    if (this.startLevel > 0) { this.cheatComplete = true; break; }
                    if (this.startLevel < 0) this.quitRequested = true;
                    break;
                case Canvas.KEY_NUM3:
                    this.cheatProgress = true;
                    break;
                case Canvas.KEY_NUM1:
                    this.timerRunning = true;
                    if (this.startLevel >= 0) { this.chargeTime = 2000; this.hudDirty = true; }
                    break;
                case Canvas.KEY_NUM9:
                    this.timerRunning = true;
                    this.cheatPushRow = true;
                    break;
                case Canvas.KEY_NUM7:
                    if (this.startLevel > 0) this.score = 2000000;
                    else if (this.startLevel == 0) this.timeElapsed = 2400000;
            }
        }
        return GameCanvas.IN_GAME;
    }

    /** 检查是否有列接近顶部并切换警告状态 */
    public final void updateWarning() {
        // warning is the current state and full is whether any column has reached its limit. Work
        // is done only when the two differ.
        int warning = this.warnTimer != -1 ? 1 : 0;
        int full = 0;
        for (int col = 0; col < 10; ++col) {
            // Other columns warn at 14 cells. The cursor column also leaves room for the hand:
            // holding 3 with nothing flying lowers its limit to 17 − 5 = 12.
            int limit = col != this.cursorColumn ? 14 : 17 - (this.landedCount + this.flyingCount + 2);
            if (this.columnCount[col] >= limit) {
                full = 1;
                break;
            }
        }
        if ((warning ^ full) != 0) {
            if (warning == 0) {
                GameUtil.playSound(22);
                GameUtil.vibrate(500);
            }
            // When the warning turns on, warnTimer starts a 1000 ms blink that updateTimers
            // repeats; when it turns off it goes back to −1.
            this.warnTimer = full != 0 ? (short) 1000 : (short) -1;
            this.fullRedraw = true;
        }
    }

    /**
     * 左右移动光标
     * @param dir 方向
     * @return 总是true
     */
    public final boolean moveCursor(int dir) {
        // The cursor wraps around: column 0 moving −1 goes to 9.
        byte target = (byte) ((this.cursorColumn + dir + 10) % 10);
        // The move is refused when the target column's lowest cell, or its lowest falling cell,
        // would overlap the hand. Holding 2 cells lowers the limit to 169.
        int limit = 195 - this.landedCount * 13;
        if ((this.columnCount[target] == 0 || this.columnCells[target][this.columnTop[target]].y + 13 <= limit)
                && (this.stackCount[target] == 0 || this.stackCells[target][this.stackHead[target]].y + 13 <= limit)) {
            // The warning limit depends on which column holds the cursor, so it is checked before
            // and after the move.
            if (this.startLevel >= 0) this.updateWarning();
            // Leaving column 0 or 9 redraws that side wall, which the cursor highlight overlapped.
            this.wallDirtyLeft = this.cursorColumn == 0;
            this.wallDirtyRight = this.cursorColumn == 9;
            if (this.landFlash > 0) this.landDirty = true;
            this.cellDirty[this.cursorColumn] = true;
            this.cursorColumn = target;
            this.cellDirty[this.cursorColumn] = true;
            // Held cells are drawn and thrown in the cursor column, so they follow it.
            for (int i = 0; i < this.landedCount; ++i) this.landedCells[i].column = this.cursorColumn;
            if (this.startLevel >= 0) this.updateWarning();
        }
        return true;
    }

    /**
     * 从光标所在列抓取方块
     * @return 总是true
     */
    public final boolean grabCells() {
        // During a mode 1 or mode 2 skill, grabbing does nothing.
        if (this.startLevel >= 0 && this.powerTimer != 0 && this.gameMode != 0) return true;
        this.timerRunning = true;
        // The first grab starts the timers and hides the goal label.
        if (this.countdowns[0] != 0) {
            this.countdowns[0] = 0;
            GameCanvas.needsRepaint = true;
        }
        this.playerActed = true;
        // While the drill runs, a grab arms it on a non-empty column instead of picking cells;
        // update() fires it once nothing is falling.
        if (this.gameMode == 0 && this.powerTimer > 0) {
            if (this.columnCount[this.cursorColumn] > 0 && this.drillStage == 0 && !this.explosionRunning) {
                this.drillStage = 1;
                if (this.countdowns[1] != 0) {
                    this.countdowns[1] = 0;
                    GameCanvas.needsRepaint = true;
                }
            }
            return true;
        }
        // Cells still falling in this column are taken first. The column itself is reached only
        // when nothing was falling.
        byte falling = this.stackCount[this.cursorColumn];
        this.pickCells(this.stackCells[this.cursorColumn], this.stackHead, this.stackCount, PieceCell.RESTING);
        if (falling == 0) this.pickCells(this.columnCells[this.cursorColumn], this.columnTop, this.columnCount, PieceCell.EXPLODING);
        // A successful grab blocks further input until the cells arrive (flyingPending). An empty
        // grab only plays a different sound.
        if (this.flyingCount > 0) {
            GameUtil.playSound(2);
            this.flyingPending = true;
            this.cellDirty[this.cursorColumn] = true;
        } else GameUtil.playSound(1);
        return true;
    }

    /** 从列底部连续取出同类方块放入飞行队列 */
    private void pickCells(PieceCell[] cells, byte[] heads, byte[] counts, byte stopState) {
        // Picked cells must match the first held cell. With an empty hand the first picked cell
        // sets the type.
        byte lastType = this.landedCount == 0 ? (byte) -1 : this.landedCells[0].type;
        // No more than the free hand slots (6 minus held) are taken.
        int max = Math.min(counts[this.cursorColumn], 6 - this.landedCount);
        for (int i = 0; i < max; ++i) {
            PieceCell cell;
            byte type = (cell = cells[heads[this.cursorColumn]]).type;
            // Picking stops at a bomb already taken, a fixed type, or a non-matching type.
            if (PieceCell.isBomb(lastType) || PieceCell.isFixed(type) || lastType != -1 && !PieceCell.matches(type, lastType)) break;
            // stopState excludes cells that cannot be taken: a falling-ring entry that already
            // landed, or a column cell that is exploding.
            if (cell.state == stopState) return;
            lastType = cell.type;
            // The cell leaves the ring from the head, so the cell nearest the player goes first.
            cells[heads[this.cursorColumn]] = null;
            heads[this.cursorColumn] = (byte) ((heads[this.cursorColumn] + 1) % cells.length);
            counts[this.cursorColumn]--;
            this.flyingCells[this.flyingCount] = cell;
            ++this.flyingCount;
            cell.startFlying();
        }
    }

    /** 钻孔技能:炸开光标列底部方块及周围方块 */
    private void drillColumn() {
        // Explodes the column's player-facing cell and the cells returned by neighbor(0) and
        // neighbor(3).
        GameUtil.playSound(24);
        PieceCell top;
        (top = this.columnCells[this.cursorColumn][this.columnTop[this.cursorColumn]]).explode();
        this.explosionRunning = true;
        PieceCell left;
        if ((left = top.neighbor(0)) != null) left.explode();
        PieceCell right;
        if ((right = top.neighbor(3)) != null) right.explode();
        // Higher levels widen the drill: from level 1 it adds neighbor(1)'s neighbor(0), from 4
        // the neighbor(1) cell itself, and from 8 that cell's neighbor(3).
        if (this.level >= 1 && this.columnCount[this.cursorColumn] > 1) {
            PieceCell below;
            PieceCell belowLeft;
            if ((belowLeft = (below = top.neighbor(1)).neighbor(0)) != null) belowLeft.explode();
            if (this.level >= 4) {
                below.explode();
                PieceCell belowRight;
                if (this.level >= 8 && (belowRight = below.neighbor(3)) != null) belowRight.explode();
            }
        }
    }

    /** 引爆所有被标记的方块 */
    private void explodeMarked() {
        // Runs when the mode 1 skill ends. Every cell markTargets flagged is unmarked and
        // exploded.
        for (int col = 0; col < 10; ++col) {
            PieceCell[] cells = this.columnCells[col];
            for (int i = 0; i < this.columnCount[col]; ++i) {
                PieceCell cell;
                if ((cell = cells[(this.columnTop[col] + i) % 17]).marked) {
                    cell.marked = false;
                    cell.explode();
                    this.explosionRunning = true;
                }
            }
        }
    }

    /** 模式2技能:处理被标记的方块并冻结新行 */
    private void blastMarked() {
        // Runs when the mode 2 skill ends. Marked cells explode, and new rows are then frozen.
        for (int col = 0; col < 10; ++col) {
            PieceCell[] cells = this.columnCells[col];
            for (int i = 0; i < this.columnCount[col]; ++i) {
                PieceCell cell;
                if ((cell = cells[(this.columnTop[col] + i) % 17]).marked) {
                    cell.marked = false;
                    // At level 1 a marked type-13 cell only turns into type 12 and is redrawn.
                    if (this.level == 1 && cell.type == 13) {
                        cell.type = 12;
                        cell.dirty = true;
                    } else {
                        cell.explode();
                        this.explosionRunning = true;
                        // From level 6 each exploded cell also sets off its four neighbours, with
                        // group tag −1.
                        if (this.level >= 6) {
                            for (int dir = 0; dir < 4; ++dir) {
                                PieceCell side;
                                if ((side = cell.neighbor(dir)) != null) side.startExplosion((byte) -1);
                            }
                        }
                    }
                }
            }
        }
        this.freezeRows();
    }

    /** 暂停推入新行一段时间 */
    public final void freezeRows() {
        GameUtil.playSound(29);
        // New rows are frozen for 10 s. While freezeTimer is above 0 the push timer does not
        // advance.
        this.freezeTimer = 10000;
        this.fullRedraw = true;
    }

    /**
     * 将手中方块扔回光标列
     * @return 总是true
     */
    public final boolean throwCells() {
        // During a mode 1 or mode 2 skill, throwing does nothing.
        if (this.startLevel >= 0 && this.powerTimer != 0 && this.gameMode != 0) return true;
        // Held cells are pushed in reverse, so landedCells[0], the one nearest the player, ends up
        // at stackHead and is picked first by grabCells.
        for (int i = this.landedCount - 1; i >= 0; --i) {
            GameUtil.playSound(3);
            PieceCell cell = this.landedCells[i];
            this.landedCells[i] = null;
            this.stackHead[this.cursorColumn] = (byte) ((this.stackHead[this.cursorColumn] - 1 + 17) % 17);
            this.stackCells[this.cursorColumn][this.stackHead[this.cursorColumn]] = cell;
            this.stackCount[this.cursorColumn]++;
            cell.startFalling(false);
        }
        this.landedCount = 0;
        this.cellDirty[this.cursorColumn] = true;
        return true;
    }

    /**
     * 主循环一帧
     * @return 状态码
     */
    public final byte tick() {
        // The elapsed time feeds update(), and collectDirty then tells paint() what changed. The
        // +1 cancels out between ticks and only adds 1 ms after handleKey stores lastTime
        // directly.
        long now = System.currentTimeMillis() + 1L;
        byte result = this.update((int) (now - this.lastTime));
        this.lastTime = now;
        this.collectDirty();
        return result;
    }

    /** 按经过时间更新游戏逻辑 */
    private byte update(int elapsed) {
        byte result = GameCanvas.IN_GAME;
        if (this.introTimer > 0) {
            // The pause label waits 1000 ms and then slides labelSlide pixels over the last 1200
            // ms. HUD redraws happen only when its pixel offset changes.
            int before = this.introTimer > 1200 ? 0 : (1200 - this.introTimer) * labelSlide / 1200;
            this.introTimer -= elapsed;
            if ((this.introTimer > 1200 ? 0 : (1200 - this.introTimer) * labelSlide / 1200) != before) {
                this.hudDirty = true;
            }
        }
        // Leaving resets the game menu's selection and returns the main-menu state code.
        if (this.exitRequested) {
            GameCanvas.gameMenu.selectedIndex = 0;
            return GameCanvas.MAIN_MENU;
        }
        // An open message box freezes all game logic; only its opening animation advances.
        if (this.menuState >= 0) {
            if (this.menuState > 0) {
                this.menuDirty = true;
                if ((this.menuState -= elapsed) < 0) this.menuState = 0;
            }
            return GameCanvas.IN_GAME;
        }
        // Order matters: timers come first, then falling cells. Landings are resolved only when no
        // explosion runs, and game state is checked only when nothing moves.
        this.updateTimers(elapsed);
        // landed is true when every falling cell has landed, including when none were falling.
        boolean landed = this.updateStacks(elapsed);
        if (this.chainActive && landed && !this.explosionRunning) this.resolveLanding();
        if (this.drillStage == 1 && landed) {
            this.drillColumn();
            this.drillStage = 2;
        }
        // A chain is settled 200 ms after the board stops, so a later explosion within that time
        // can still extend it.
        if (landed && !this.explosionRunning && this.chainPending) {
            this.comboTimer = 200;
            this.chainPending = false;
        }
        if (landed && !this.explosionRunning && !this.flyingPending) result = this.checkState();
        // Preset stages have no next row, so it is not animated there.
        if (this.startLevel >= 0) this.updateNextRow(elapsed);
        this.updateFlying(elapsed);
        this.updateHeld(elapsed);
        this.updateColumns(elapsed);
        if (this.comboActive) this.updatePush(elapsed);
        this.updateShake(elapsed);
        this.updateLandFlash(elapsed);
        return result;
    }

    /** 检查过关、游戏结束等状态 */
    private byte checkState() {
        // A push that would overflow (checkPushRow returning true) starts the 1800 ms game-over
        // animation.
        if (this.startLevel >= 0 && this.gameOverTimer == -1 && this.checkPushRow()) {
            GameUtil.playSound(30);
            this.clearCountdowns();
            this.gameOverTimer = 1800;
            for (int i = 0; i < 7; ++i) {
                this.gameOverX[i] = 120;
                this.gameOverY[i] = 149;
            }
            this.overlayShown = true;
            this.overlayDirty = true;
        }
        if (GameUtil.cheatsEnabled && this.cheatComplete) {
            this.cheatComplete = false;
            this.progressCount = this.clearGoal;
        }
        // A level counts as complete only after the goal is reached and any running skill has
        // ended.
        if (this.startLevel > 0 && this.progressCount >= this.clearGoal && this.powerTimer == 0) {
            showLevelComplete = true;
            this.canvas.repaint();
            this.canvas.flushRepaints();
            try {
                // Sleeps 3 s on the calling thread while the completion screen is painted.
                Thread.sleep(3000L);
            } catch (Exception e) {
            }
            showLevelComplete = false;
            // Stores the next level, mode and score at Settings (2,0,0–2) and resets the start
            // counter.
            Settings.put(2, 0, 0, this.startLevel + 1);
            Settings.put(2, 0, 1, this.gameMode);
            Settings.put(2, 0, 2, this.score);
            Settings.put(2, 0, 3, 0);
            this.canvas.updateResultLabels();
            // Levels 3, 7, 11, … lead into a preset stage: level 3 goes to startLevel −1 and level
            // 7 to −2.
            if ((this.startLevel - 3) % 4 == 0) {
                this.resetGame((short) -((this.startLevel - 3) / 4 + 1));
                return GameCanvas.IN_GAME;
            }
            int levelUp = 0;
            // Every fourth level raises the stored mode level if it is higher and updates the best
            // score at Settings (1, mode, 1). A raise returns GAME_OVER instead of LEVEL_MENU.
            if (this.startLevel % 4 == 0) {
                byte newLevel = (byte) (this.startLevel / 4);
                if ((levelUp = this.level < newLevel ? 1 : 0) != 0) {
                    this.level = newLevel;
                    Settings.put(1, this.gameMode, 0, this.startLevel / 4);
                }
                int best = Settings.readInt(1, this.gameMode, 1);
                if (this.score > best) Settings.put(1, this.gameMode, 1, this.score);
            }
            if (levelUp != 0) return GameCanvas.GAME_OVER;
            return GameCanvas.LEVEL_MENU;
        }
        // Preset stages report their statistics screen once isPresetOver holds.
        if (this.startLevel < 0 && this.isPresetOver()) return GameCanvas.LV_STATS;
        // When the game-over animation ends, sprites are released and the result is checked
        // against the record table.
        if (this.gameOverTimer == 0) {
            this.overlayShown = false;
            this.releaseSprites();
            int rank;
            if ((rank = this.findRank()) != -1) GameCanvas.newRank = (byte) rank;
            // Losing a level clears the stored next level. A new record asks for a name, prefilled
            // from Settings (6,0,0) when one is stored.
            if (this.startLevel > 0) {
                Settings.put(2, 0, 0, 0);
                GameUtil.vibrate(500);
                if (rank != -1) {
                    GameCanvas.nameReturn = GameCanvas.CHAMP_STATS;
                    GameCanvas.nameEntry.reset();
                    byte[] name;
                    if ((name = Settings.readBytes(6, 0, 0))[0] != 0) {
                        GameCanvas.nameEntry.setText(new String(name).trim());
                    }
                    return GameCanvas.UPDATE_CHAMP_NAME;
                }
                return GameCanvas.CHAMP_STATS;
            }
            // Endless runs go to the record screen, through name entry when ranked.
            if (rank != -1) {
                GameCanvas.nameReturn = GameCanvas.UPDATE_CHAMP;
                return GameCanvas.UPDATE_CHAMP_NAME;
            }
            return GameCanvas.UPDATE_CHAMP;
        }
        return GameCanvas.IN_GAME;
    }

    /** 更新各类计时器 */
    private void updateTimers(int elapsed) {
        // While the game-over animation runs, no other timer advances.
        if (this.gameOverTimer > 0) {
            short before = this.gameOverTimer;
            if ((this.gameOverTimer -= elapsed) <= 0) {
                this.gameOverTimer = 0;
                return;
            }
            // The animation has 11 frames over 1800 ms, about 164 ms each, and the overlay is
            // redrawn only when the frame changes.
            if ((1800 - before) * 11 / 1800 != (1800 - this.gameOverTimer) * 11 / 1800) {
                this.overlayDirty = true;
            }
            return;
        }
        // The background moves up one pixel per second and wraps at the board height of 221.
        if ((this.dropTimer -= elapsed) <= 0) {
            this.dropTimer = 1000;
            this.scrollOffset = (short) ((this.scrollOffset - 1 + 221) % 221);
            this.scrollDirty = true;
        }
        if (this.freezeTimer > 0 && (this.freezeTimer -= elapsed) <= 0) {
            this.freezeTimer = 0;
            this.fullRedraw = true;
        }
        // In endless mode the clock waits until the first clear or skill use (clockStarted). Frozen
        // rows stop it too.
        if (this.freezeTimer == 0 && this.timerRunning && (this.startLevel != 0 || this.clockStarted)) {
            // The push timer advances normally when no skill runs. In mode 0 it stops for the
            // whole skill.
            if (this.powerTimer == 0) {
                this.pushTimer += elapsed;
            } else if (this.gameMode != 0 && this.playerActed) {
                byte highest = 0;
                for (int col = 0; col < 10; ++col) {
                    if (highest < this.columnCount[col]) highest = this.columnCount[col];
                }
                if (highest < 4) this.pushTimer += elapsed;
            }
            if (GameUtil.cheatsEnabled && this.cheatPushRow) {
                this.pushTimer = 2 * this.pushInterval;
                this.cheatPushRow = false;
            }
        }
        // The skill timer runs from activation in modes 1 and 2, but in mode 0 only after a grab
        // has set playerActed.
        if (this.startLevel >= 0 && this.powerTimer != 0 && (this.gameMode != 0 || this.playerActed)) {
            short before = this.powerTimer;
            // The bar is 75 pixels wide, and the HUD is redrawn only when the bar's length
            // changes.
            int barBefore = this.powerTimer * 75 / this.powerDuration;
            if ((this.powerTimer -= elapsed) <= 0) {
                GameUtil.playSound(25);
                this.powerTimer = 0;
                // After a skill ends, recharge restarts from full time whatever charge was passed
                // to startGame.
                this.chargeTime = 1000 * (15 * rechargeCurves[this.gameMode][Math.min(this.level, 8)]);
                this.hudDirty = true;
                this.fullRedraw = true;
            }
            if (this.powerTimer * 75 / this.powerDuration != barBefore) this.hudDirty = true;
            switch (this.gameMode) {
                // The drill animation changes frame every 75 ms, cycling through 3 frames.
                case 0:
                    if (this.drillStage != 0) {
                        int frameBefore = (this.powerDuration - before) / 75 % 3;
                        if ((this.powerDuration - this.powerTimer) / 75 % 3 != frameBefore) {
                            this.cellDirty[this.cursorColumn] = true;
                            this.effectDirty = true;
                        }
                    }
                    break;
                // Mode 1 timeline: targets are marked 500 ms in (below 3800). The storm image
                // plays from 2200 down to 800, the screen flashes from 400 down to 200, the flash
                // ends below 200, and the marked cells explode at 0.
                case 1:
                    if (this.freezePending && this.powerTimer < 3800) {
                        this.freezePending = false;
                        this.markTargets();
                    }
                    if (this.overlayShown && this.powerTimer < 200) {
                        this.overlayShown = false;
                        GameCanvas.needsRepaint = true;
                        GameUtil.playSound(23);
                    }
                    if (this.powerTimer == 0) this.explodeMarked();
                    // Storm frames are (t − 800)·8/1400, so 2199 gives frame 7 and 800 gives frame
                    // 0.
                    if (this.powerTimer < 2200) {
                        if (this.powerTimer >= 800) {
                            if ((before - 800) * 8 / 1400 != (this.powerTimer - 800) * 8 / 1400) this.effectDirty = true;
                        } else if (this.powerTimer >= 400) {
                            if (before >= 800) this.effectDirty = true;
                        } else if (this.powerTimer >= 200 && !this.overlayShown) {
                            this.overlayShown = true;
                            this.overlayDirty = true;
                        }
                    }
                    if (this.effectDirty) {
                        for (int col = 4; col < 6; ++col) this.cellDirty[col] = true;
                    }
                    break;
                // Mode 2 timeline: targets are marked at 3500, the screen flashes from 1900 to
                // 1800, the sweep redraws every column each frame below 1200, and blastMarked runs
                // at 0.
                case 2:
                    if (this.blastPending && this.powerTimer < 3500) {
                        this.blastPending = false;
                        this.markTargets();
                    }
                    if (this.overlayShown && this.powerTimer < 1800) {
                        this.overlayShown = false;
                        GameCanvas.needsRepaint = true;
                    }
                    if (this.powerTimer == 0) this.blastMarked();
                    if (this.powerTimer >= 1900) break;
                    if (this.powerTimer >= 1800) {
                        if (!this.overlayShown) {
                            this.overlayShown = true;
                            this.overlayDirty = true;
                            GameUtil.playSound(23);
                        }
                        break;
                    }
                    if (this.powerTimer >= 1200) break;
                    this.effectDirty = true;
                    for (int col = 0; col < 10; ++col) this.cellDirty[col] = true;
                    break;
                default:
                    break;
            }
        }
        if (this.startLevel >= 0 && this.chargeTime == 0 && this.chargeFlashTimer > 0) {
            int before = -this.chargeFlashTimer * 75 / 750;
            if ((this.chargeFlashTimer -= elapsed) <= 0) this.chargeFlashTimer = 0;
            if (-this.chargeTime * 75 / 750 != before) this.hudDirty = true;
        }
        // The charge drains only when timing has started, in endless mode only after clockStarted,
        // and never during a skill.
        if (this.startLevel >= 0 && this.timerRunning && this.chargeTime != 0 && (this.startLevel != 0 || this.clockStarted) && this.powerTimer == 0) {
            // With chargeTotal 60 000 and chargeTime 30 000 the bar is 30 000·75/60 000 = 37
            // pixels.
            int before = (this.chargeTotal - this.chargeTime) * 75 / this.chargeTotal;
            if ((this.chargeTime -= elapsed) <= 0) {
                GameUtil.playSound(27);
                GameUtil.vibrate(500);
                // When fully charged, a 2 s label appears, the tutorial text is shown once, and a
                // 750 ms slide-in of the full bar starts.
                this.countdowns[3] = 2000;
                if (!Settings.isSet(5, 1, 0)) {
                    this.showMessage(Settings.tutorialTexts[1], -1);
                    Settings.put(5, 1, 0, 1);
                }
                this.chargeTime = 0;
                this.chargeFlashTimer = 750;
            }
            if ((this.chargeTotal - this.chargeTime) * 75 / this.chargeTotal != before) this.hudDirty = true;
        }
        for (int i = 0; i < 6; ++i) {
            if (this.lockTimers[i] > 0 && (this.lockTimers[i] -= elapsed) < 0) this.lockTimers[i] = 0;
        }
        // cycleTimer loops every 4000 ms and stops while rows are frozen.
        if (this.freezeTimer == 0) this.cycleTimer = (short) ((this.cycleTimer - elapsed + 4000) % 4000);
        // The match clock runs only while timing has started. In endless mode it also needs
        // clockStarted, and in mode 0 it also needs playerActed.
        if (this.timerRunning && (this.startLevel != 0 || this.clockStarted) && (this.startLevel != 0 || this.gameMode != 0 || this.playerActed)) {
            int minuteBefore = this.clockMillis / 60000;
            // Preset stages show the seconds left out of 75, and the HUD is redrawn when that
            // number changes.
            int secondsBefore = (75000 - this.clockMillis) / 1000;
            int minuteShown = this.clockMillis / 60000;
            this.clockMillis += elapsed;
            // In endless mode each new whole minute raises the difficulty stage and shows a minute
            // label for 2 s.
            if (this.startLevel == 0) {
                int minute;
                if ((minute = this.clockMillis / 60000) > minuteBefore) this.setSpeedLevel(minute);
                int minutes = this.clockMillis / 60000;
                if (minuteShown < minutes) {
                    this.countdowns[2] = 2000;
                    this.countdownLabels[2] = minutes == 1 ? Settings.strings[47] : Settings.format(48, Integer.toString(minutes));
                    GameCanvas.needsRepaint = true;
                }
            }
            if (this.startLevel >= 0) this.timeElapsed += elapsed;
            if (this.startLevel <= 0 && (75000 - this.clockMillis) / 1000 != secondsBefore) this.hudDirty = true;
        }
        // When the 200 ms settle time runs out, the chain is scored.
        if (this.comboTimer > 0 && (this.comboTimer -= elapsed) <= 0) this.finishChain();
        // The warning banner shows while warnTimer is above 500, and each time it reaches 0 it
        // restarts at 1000, giving a 1 s blink.
        if (this.warnTimer == 0) {
            this.warnTimer = 1000;
            this.fullRedraw = true;
        } else if (this.warnTimer > 0) {
            short before = this.warnTimer;
            if ((this.warnTimer -= elapsed) < 0) this.warnTimer = 0;
            if (before > 500 && this.warnTimer <= 500) this.fullRedraw = true;
        }
        // The chain multiplier blinks in 333 ms phases for 3000 ms, and the HUD is redrawn only
        // when the phase changes.
        if (this.comboFlashTimer > 0) {
            int phase = (3000 - this.comboFlashTimer) / 333 % 2 == 0 ? 1 : 0;
            if ((this.comboFlashTimer -= elapsed) < 0) this.comboFlashTimer = 0;
            if ((phase ^ ((3000 - this.comboFlashTimer) / 333 % 2 == 0 ? 1 : 0)) != 0) this.hudDirty = true;
        }
        // Positive countdowns expire and trigger a full repaint; −1 entries stay.
        for (int i = 0; i < 5; ++i) {
            if (this.countdowns[i] > 0 && (this.countdowns[i] -= elapsed) <= 0) {
                this.countdowns[i] = 0;
                GameCanvas.needsRepaint = true;
            }
        }
    }

    /** 查找新纪录名次,无则返回-1 */
    private int findRank() {
        // Also keeps the best endless time per mode at Settings (1, mode, 2).
        if (this.startLevel == 0 && this.timeElapsed > Settings.readInt(1, this.gameMode, 2)) {
            Settings.put(1, this.gameMode, 2, this.timeElapsed);
        }
        // Levels rank by score in table 3 and endless runs by time in table 4. The first of the 8
        // stored entries beaten gives the rank.
        int value = this.startLevel > 0 ? this.score : this.timeElapsed;
        int table = this.startLevel > 0 ? 3 : 4;
        for (int rank = 0; rank < 8; ++rank) {
            if (value > Settings.readInt(table, rank, 1)) return rank;
        }
        return -1;
    }

    /** 标记技能作用的方块 */
    private void markTargets() {
        // row counts from columnWrite, so row 0 is each column's cell at the screen top and row
        // count − 1 is the cell facing the player.
        for (int row = 0; row < 17; ++row) {
            for (int col = 0; col < 10; ++col) {
                byte count = this.columnCount[col];
                if (row < count) {
                    PieceCell cell = this.columnCells[col][(this.columnWrite[col] - row - 1 + 17) % 17];
                    int mark = 0;
                    if (this.gameMode == 1) {
                        // Mode 1 always marks the two cells nearest the player. Others are marked
                        // when GameUtil.random(99) is below markChances[min(level, 8)].
                        mark = row < count - 2 && GameUtil.random(99) >= markChances[Math.min(this.level, 8)] ? 0 : 1;
                    } else if (cell.type == 12) {
                        if (this.level >= 1) mark = 1;
                    } else if (cell.type == 13) {
                        if (this.level >= 1) mark = 1;
                    } else if ((cell.type == 14 || cell.countdown > 0) && this.level >= 4) {
                        mark = 1;
                    }
                    // A marked cell's countdown and delay are set to −1 so it is drawn with the
                    // marked image until the skill ends.
                    if (mark != 0) {
                        cell.marked = true;
                        cell.countdown = -1;
                        cell.delay = -1;
                        cell.dirty = true;
                        this.dirtyColumns[col] = true;
                    }
                }
            }
        }
    }

    /** 结算连锁分数 */
    private void finishChain() {
        // pendingScore was already added once by removeCell, so a chain of N adds it N more times.
        // A 3-chain worth 40 gives 40 + 120.
        this.comboTimer = 0;
        if (this.chainCount > 1) {
            this.addScore(this.pendingScore * this.chainCount);
            this.comboFlashTimer = 3000;
        }
        this.pendingScore = 0;
        // lastChain keeps the multiplier that the HUD blinks during comboFlashTimer.
        this.lastChain = this.chainCount;
        this.chainCount = 0;
        this.hudDirty = true;
    }

    /**
     * 检查是否推入新行
     * @return 方块已堆满时为true
     */
    private boolean checkPushRow() {
        int used;
        // used counts cells out of the pool other than the 10 in the next row, and rows is that in
        // whole rows.
        int rows = (used = 180 - this.poolSize - 10) / 10;
        // In endless mode the interval is pushInterval alone. On level 1 each used cell adds 40 ms
        // and on level 2 it adds 20 ms, so a crowded early board gets more time. From level 3 up
        // nothing is added.
        int interval = this.startLevel == 0 ? this.pushInterval : this.pushInterval + used * (this.startLevel < 3 ? 20 * (3 - this.startLevel) : 0);
        // A push waits until the interval is exceeded with no push animation or explosion running.
        if (!this.comboActive && this.pushTimer > interval && !this.explosionRunning) {
            for (int col = 0; col < 10; ++col) {
                // The game ends if pushing would drive the cursor column's lowest cell into the
                // hand, or if any other column already holds 17 cells.
                if (col == this.cursorColumn) {
                    if (this.columnCount[col] > 0 && this.columnCells[col][this.columnTop[col]].y + 26 > 195 - this.landedCount * 13) return true;
                } else if (this.columnCount[col] >= 17) {
                    return true;
                }
            }
            this.pushTimer = 0;
            int chance;
            // A sparse board makes the next push come sooner. With rows 1 the chance is 55, and in
            // that case the timer restarts at 55 % of the interval. From 3 rows up the chance is
            // 5.
            if ((chance = rows < 3 ? 95 - rows * 40 : 5) > GameUtil.random(100)) {
                this.pushTimer = chance * this.pushInterval / 100;
            }
            // comboCounter starts the 13-pixel slide that updatePush animates.
            this.comboActive = true;
            this.comboCounter = 99;
            this.comboDirty = true;
            this.pushRow(true);
            return false;
        }
        return false;
    }

    /** 把下一行推入棋盘并生成新的下一行 */
    private void pushRow(boolean bonus) {
        // Moves every column cell down one row and adds the waiting next-row cell at columnWrite.
        // Callers must make sure no column already holds 17 cells.
        this.cellsRemaining += 10;
        for (int col = 0; col < 10; ++col) {
            byte count = this.columnCount[col];
            for (int i = 0; i < count; ++i) {
                this.columnCells[col][(this.columnTop[col] + i) % 17].y += 13;
            }
            PieceCell cell;
            (cell = this.activeCells[col]).enterColumn();
            this.activeCells[col] = null;
            this.columnCells[col][this.columnWrite[col]] = cell;
            this.columnWrite[col] = (byte) ((this.columnWrite[col] + 1) % 17);
            this.columnCount[col]++;
        }
        // The new next row uses bonus to decide whether random special cells may appear.
        this.spawnRow(bonus, (byte) -1);
    }

    /** 预设关是否结束 */
    private boolean isPresetOver() {
        // A preset stage ends when the player quits, when 74.9 s have passed, or when every column
        // and the hand are empty.
        int over = !this.quitRequested && this.clockMillis < 74900 ? 0 : 1;
        int empty = 1;
        if (over == 0) {
            for (int col = 0; col < 10; ++col) {
                if (this.columnCount[col] > 0) {
                    empty = 0;
                    break;
                }
            }
            empty &= this.landedCount == 0 ? 1 : 0;
        }
        if (over == 0 && empty == 0) return false;
        return true;
    }

    /**
     * 更新下落中的方块
     * @return 全部着陆时为true
     */
    private boolean updateStacks(int elapsed) {
        // Moves each falling cell toward its column. A cell that arrives is added at the
        // player-facing end of the column but stays in its falling ring until resolveLanding
        // clears it.
        boolean allLanded = true;
        for (int col = 0; col < 10; ++col) {
            PieceCell[] cells = this.stackCells[col];
            byte count = this.stackCount[col];
            for (int i = 0; i < count; ++i) {
                PieceCell cell;
                if ((cell = cells[(this.stackTail[col] - (i + 1) + 17) % 17]).state == PieceCell.FALLING) {
                    boolean landed;
                    // A cell stops against the column's lowest cell, or at y 0 when the column is
                    // empty.
                    if (landed = cell.fallTo(elapsed, this.columnCount[col] > 0 ? (short) (this.columnCells[col][this.columnTop[col]].y + 13) : (short) 0)) {
                        // Restarting the shake at 360 − s keeps the current offset: s = 90 and s =
                        // 270 both give 2 pixels.
                        if (this.shakeTimers[col] < 180) this.shakeTimers[col] = (short) (360 - this.shakeTimers[col]);
                        this.chainActive = true;
                        this.columnTop[col] = (byte) ((this.columnTop[col] - 1 + 17) % 17);
                        this.columnCells[col][this.columnTop[col]] = cell;
                        this.columnCount[col]++;
                        cell.state = PieceCell.RESTING;
                        cell.dirty = true;
                        this.dirtyColumns[col] = true;
                    }
                    // allLanded stays true only if every falling cell in every column arrived this
                    // frame.
                    allLanded &= landed;
                    this.stackDirty[col] = true;
                }
            }
        }
        return allLanded;
    }

    /** 着陆后检查消除并清空下落队列 */
    private void resolveLanding() {
        // Checks the new arrivals for matches, then empties every falling ring and unlinks the
        // chains that countGroup built from its cells.
        this.findMatches();
        for (int col = 0; col < 10; ++col) {
            for (int i = 0; i < this.stackCount[col]; ++i) {
                PieceCell next;
                for (PieceCell cell = this.stackCells[col][(this.stackHead[col] + i) % 17]; cell.next != null; cell = next) {
                    cell.marked = false;
                    next = cell.next;
                    cell.next = null;
                }
                this.stackCells[col][(this.stackHead[col] + i) % 17] = null;
            }
            this.stackHead[col] = 0;
            this.stackTail[col] = 0;
            this.stackCount[col] = 0;
        }
        this.chainActive = false;
    }

    /** 检查着陆方块是否引爆或连成4个以上 */
    private void findMatches() {
        // Looks only at cells that just landed, since only they can have made a new group.
        for (int col = 0; col < 10; ++col) {
            PieceCell[] cells = this.stackCells[col];
            for (int i = 0; i < this.stackCount[col]; ++i) {
                PieceCell cell;
                // A bomb that landed in mode 2 explodes on its own and counts as a chain step.
                if ((cell = cells[(this.stackTail[col] - (i + 1) + 17) % 17]).landMode == 2 && PieceCell.isBomb(cell.type) && cell.state != PieceCell.EXPLODING) {
                    cell.explode();
                    this.addChain();
                }
                int size;
                // Skipping marked cells stops a group from being counted twice when several of its
                // cells landed. Groups of 4 or more explode under a shared tag.
                if (PieceCell.isColor(cell.type) && !cell.marked && cell.state != PieceCell.EXPLODING && (size = cell.countGroup(-1)) >= 4) {
                    PieceCell member = cell;
                    for (int j = 0; j < size; ++j) {
                        member.startExplosion(cell.groupTag);
                        member.marked = false;
                        member = member.next;
                    }
                    this.explosionRunning = true;
                    this.addChain();
                }
            }
        }
    }

    /** 连锁数加一 */
    private void addChain() {
        // Any clear starts the endless clock. Each step raises the chain, and the sound index is
        // capped at the seventh step.
        this.clockStarted = true;
        this.chainPending = true;
        this.chainCount++;
        GameUtil.playSound(4 + (Math.min(this.chainCount, 7) - 1));
        if (this.chainCount > this.chainMax) {
            this.chainMax = this.chainCount;
            if (this.chainCount > this.chainBest) this.chainBest = this.chainCount;
        }
        // A chain of 4 or more asks for a type-6 cell in the next row, and one of 2 or more asks
        // for a type-7 hint.
        if (this.chainCount >= 4) this.chainWarn = true;
        if (this.chainCount >= 2) this.chainHint = true;
        this.hudDirty = true;
    }

    /** 更新新行推入动画 */
    private void updatePush(int elapsed) {
        // comboCounter rises by 30 per ms, from 99 to 1300, which takes just over 40 ms. Each
        // hundred is one pixel of the 13-pixel slide.
        int stepBefore = this.comboCounter / 100;
        if (GameUtil.cheatsEnabled) {
            // When cheats are enabled, speedMultiplier slows the slide.
            this.comboCounter += 30 * elapsed / this.speedMultiplier;
        } else {
            this.comboCounter += 30 * elapsed;
        }
        if (this.comboCounter / 100 > stepBefore) {
            // The push ends on the frame the counter reaches 1300. The warning is checked again
            // because every column moved down.
            if (this.comboCounter >= 1300) {
                this.comboCounter = 0;
                this.comboActive = false;
                if (this.startLevel >= 0) this.updateWarning();
            }
            this.comboDirty = true;
        }
    }

    /** 更新各列振动 */
    private void updateShake(int elapsed) {
        // Each shake timer runs from 360 down to 0.
        for (int col = 0; col < 10; ++col) {
            short shake;
            if ((shake = this.shakeTimers[col]) > 0) {
                // The offset peaks at 4 pixels when the timer is at 180 and is 0 at both ends. A
                // timer of 270 gives (360 − 270)·4/180 = 2.
                int before = shake < 180 ? 4 - (180 - shake) * 4 / 180 : (360 - shake) * 4 / 180;
                if (GameUtil.cheatsEnabled) {
                    // When cheats are enabled, speedMultiplier slows the countdown by adding part
                    // of the elapsed time back.
                    this.shakeTimers[col] += (this.speedMultiplier - 1) * elapsed / this.speedMultiplier;
                }
                if ((this.shakeTimers[col] -= elapsed) <= 0) this.shakeTimers[col] = 0;
                short now;
                if (((now = this.shakeTimers[col]) < 180 ? 4 - (180 - now) * 4 / 180 : (360 - now) * 4 / 180) != before) {
                    this.cellDirty[col] = true;
                    this.shakeDirty = true;
                }
            }
        }
    }

    /** 更新角色着陆闪光 */
    private void updateLandFlash(int elapsed) {
        // The hero's bob runs the same curve as the shake, scaled to 160 ms and 1 pixel.
        short flash;
        if ((flash = this.landFlash) > 0) {
            int before = flash < 80 ? 1 - (80 - flash) * 1 / 80 : (160 - flash) * 1 / 80;
            if (GameUtil.cheatsEnabled) {
                this.landFlash += (this.speedMultiplier - 1) * elapsed / this.speedMultiplier;
            }
            if ((this.landFlash -= elapsed) <= 0) this.landFlash = 0;
            if ((this.landFlash < 80 ? 1 - (80 - this.landFlash) * 1 / 80 : (160 - this.landFlash) * 1 / 80) != before) {
                this.landDirty = true;
                this.cellDirty[this.cursorColumn] = true;
            }
        }
    }

    /** 更新下一行方块 */
    private void updateNextRow(int elapsed) {
        // Advances the next-row cells' animation; any change redraws the top bar.
        for (int col = 0; col < 10; ++col) {
            if (this.activeCells[col].update(elapsed)) this.flashDirty = true;
        }
    }

    /** 更新飞行方块,全部到达后转为持有 */
    private void updateFlying(int elapsed) {
        // The i-th flying cell rises to the slot above the held cells: with an empty hand the
        // first stops at 182 and the second at 169.
        for (int i = 0; i < this.flyingCount; ++i) {
            this.flyingPending = !this.flyingCells[i].riseTo(elapsed, (short) (195 - (this.landedCount + (i + 1)) * 13));
            this.cellDirty[this.cursorColumn] = true;
        }
        // Once the flight is over, the cells join the hand in flight order and the hero's bob
        // starts.
        if (!this.flyingPending && this.flyingCount > 0) {
            if (this.landFlash < 80) this.landFlash = (short) (160 - this.landFlash);
            for (int i = 0; i < this.flyingCount; ++i) {
                PieceCell cell = this.flyingCells[i];
                this.flyingCells[i] = null;
                cell.state = PieceCell.HELD;
                this.landedCells[this.landedCount] = cell;
                this.landedCount++;
            }
            this.flyingCount = 0;
        }
    }

    /** 更新持有方块 */
    private void updateHeld(int elapsed) {
        // Advances the held cells' animation; any change redraws the cursor column.
        for (int i = 0; i < this.landedCount; ++i) {
            if (this.landedCells[i].update(elapsed)) this.cellDirty[this.cursorColumn] = true;
        }
    }

    /** 更新列内方块与爆炸 */
    private void updateColumns(int elapsed) {
        boolean allDone = true;
        boolean anyDone = false;
        for (int col = 0; col < 10; ++col) {
            PieceCell[] cells = this.columnCells[col];
            // end may run past 16; slot wraps it back into the ring.
            int end = this.columnTop[col] + this.columnCount[col];
            for (int i = this.columnTop[col]; i < end; ++i) {
                int slot = i % 17;
                PieceCell cell;
                switch ((cell = cells[slot]).state) {
                    case PieceCell.RESTING:
                        if (cell.update(elapsed)) this.dirtyColumns[col] = true;
                        break;
                    case PieceCell.EXPLODING: {
                        boolean done;
                        // When an explosion finishes, every cell between columnTop and the
                        // exploded slot, the cells nearer the player, is detached and sent back
                        // toward the column.
                        if (done = cell.updateExplosion(elapsed)) {
                            int fallen = 0;
                            /* 爆炸方块上方的方块开始下落 */
                            while (this.columnTop[col] != slot) {
                                PieceCell above = cells[this.columnTop[col]];
                                cells[this.columnTop[col]] = null;
                                this.columnTop[col] = (byte) ((this.columnTop[col] + 1) % 17);
                                this.columnCount[col]--;
                                // A detached cell that is already the next entry of the falling
                                // ring is not added again.
                                if (this.stackCount[col] <= fallen || above != this.stackCells[col][(this.stackHead[col] + fallen) % 17]) {
                                    this.stackCells[col][this.stackTail[col]] = above;
                                    this.stackTail[col] = (byte) ((this.stackTail[col] + 1) % 17);
                                    this.stackCount[col]++;
                                }
                                above.startFalling(true);
                                fallen++;
                            }
                            // The loop leaves columnTop at the exploded slot, so removeCell's
                            // advance removes exactly that cell.
                            this.removeCell(cell, col, slot);
                        }
                        allDone &= done;
                        anyDone |= done;
                        break;
                    }
                    default:
                        break;
                }
            }
            // Finished explosions change column heights, so the warning is checked again, and an
            // armed drill goes back to idle.
            if (anyDone) {
                if (this.startLevel >= 0) this.updateWarning();
                if (this.drillStage == 2) {
                    this.drillStage = 0;
                    this.cellDirty[this.cursorColumn] = true;
                }
            }
        }
        if (GameUtil.cheatsEnabled) {
            if (this.startLevel >= 0 && this.cheatProgress) {
                this.cheatProgress = false;
                this.progressCount += 50;
                this.progressDirty = true;
            }
            // When cheats are enabled, this throws if some explosions finished this frame while
            // others did not.
            if (anyDone && !allDone) {
                throw new RuntimeException("explosions finished at different times?");
            }
        }
    }

    /** 移除爆炸完成的方块并计分 */
    private void removeCell(PieceCell cell, int col, int slot) {
        // Scores the cell by type, counts it toward the chain, returns it to the pool and advances
        // progress.
        byte points = pieceScores[cell.type];
        this.pendingScore += points;
        this.addScore(points);
        this.columnCells[col][slot] = null;
        this.columnTop[col] = (byte) ((this.columnTop[col] + 1) % 17);
        this.columnCount[col]--;
        this.cellPool[this.poolSize] = cell;
        this.poolSize++;
        cell.recycle();
        this.cellsRemaining--;
        // Clearing the whole board gives speedLevel·10 000 points, at most 100 000, and forces an
        // immediate push.
        if (this.cellsRemaining == 0) {
            int bonus;
            if ((bonus = this.speedLevel * 10000) > 100000) bonus = 100000;
            this.pushTimer = 2 * this.pushInterval;
            this.countdowns[4] = 2000;
            GameUtil.playSound(31);
            this.addScore(bonus);
        } else if (this.cellsRemaining < 10 && this.pushTimer < 18 * this.pushInterval / 20) {
            this.pushTimer = 18 * this.pushInterval / 20;
        }
        // before lets checkMilestone see whether this clear crossed 25, 50 or 75 %.
        short before = this.progressCount;
        this.progressCount++;
        if (this.startLevel > 0) {
            this.checkMilestone(25, before);
            this.checkMilestone(50, before);
            this.checkMilestone(75, before);
        }
        // Every clearGoal+1 clears in endless mode locks one colour for 15 s. The search tries up
        // to three colours in turn and locks the third even if it is already locked.
        if (this.startLevel == 0 && this.progressCount > this.clearGoal) {
            this.progressCount = 0;
            byte color = (byte) GameUtil.random(this.colorCount);
            if (this.lockTimers[color] != 0) {
                color = (byte) ((color + 1) % this.colorCount);
                if (this.lockTimers[color] != 0) color = (byte) ((color + 1) % this.colorCount);
            }
            this.lockTimers[color] = 15000;
        }
        this.progressDirty = true;
        // Clears explosionRunning after each removal. update() then waits until nothing explodes.
        this.explosionRunning = false;
    }

    /** 进度越过百分比时显示提示 */
    private void checkMilestone(int percent, int before) {
        // A label shows only on the clear that crosses the mark. With clearGoal 200, going from 49
        // to 50 turns 4900 < 5000 into 5000 ≥ 5000 for 25 %.
        if (100 * before < percent * this.clearGoal && 100 * this.progressCount >= percent * this.clearGoal) {
            this.countdowns[2] = 2000;
            this.countdownLabels[2] = Settings.format(46, Integer.toString(percent));
            GameCanvas.needsRepaint = true;
        }
    }

    /** 加分 */
    private void addScore(int points) {
        // Adds to both the running and the per-level score and redraws the HUD.
        this.score += points;
        this.levelScore += points;
        this.hudDirty = true;
    }

    /**
     * 尝试让方块向相邻方块扩散
     * @param source 扩散源方块
     */
    public final void spreadFrom(PieceCell source) {
        // Spreading happens only while timing runs and rows are not frozen.
        if (this.timerRunning && this.freezeTimer <= 0) {
            int left = 10;
            int right = -1;
            int infected = 0;
            // Counts cells of type 14 or with an active countdown and tracks the columns they
            // span.
            for (int col = 0; col < 10; ++col) {
                PieceCell[] cells = this.columnCells[col];
                for (int i = 0; i < this.columnCount[col]; ++i) {
                    PieceCell cell;
                    if ((cell = cells[(this.columnTop[col] + i) % 17]).type == 14 || cell.countdown > 0) {
                        infected++;
                        if (col < left) {
                            left = col;
                        } else if (col > right) {
                            right = col;
                        }
                    }
                }
            }
            // Spreading stops once infected cells exceed virusLimit.
            if (infected > this.virusLimit) return;
            // When the infected span is 3 or more columns wide, a source at its left edge skips
            // direction 0 and one at its right edge skips direction 3.
            int width = right - left + 1;
            // Directions are tried from a random start, and spreading stops at the first neighbour
            // that accepts it.
            int start = GameUtil.random(4);
            for (int i = 0; i < 4; ++i) {
                int dir;
                PieceCell target;
                if (((dir = (start + i) % 4) != 0 || width < 3 || source.column != left) && (dir != 3 || width < 3 || source.column != right)
                        && (target = source.neighbor(dir)) != null && target.trySpread()) {
                    return;
                }
            }
        }
    }

    /** 无尽模式按经过分钟数设定难度 */
    private void setSpeedLevel(int stage) {
        // Stage 5 gives speedLevel 16. The byte overflows past 127, so any value above 100 or
        // negative is set to 100.
        this.speedLevel = (byte) (1 + 3 * stage);
        if (this.speedLevel > 100 || this.speedLevel < 0) this.speedLevel = 100;
        // Exactly at stage 3 one colour is added.
        if (stage == 3) ++this.colorCount;
        // Endless curves use base 0 so stage 0 is a valid first key. The push interval is in units
        // of 1125 ms.
        this.pushInterval = (short) (1125 * interpolate(endlessCurves[0], 0, stage, 0));
        this.virusDelay = (short) (1200 * interpolate(endlessCurves[2], 0, stage, 0));
        this.virusLimit = interpolate(endlessCurves[1], 0, stage, 0);
        this.weightFast = interpolate(endlessCurves[3], 0, stage, 0);
        this.weightSlow = interpolate(endlessCurves[4], 0, stage, 0);
    }

    /** 汇总脏标志 */
    public final void collectDirty() {
        // Column, falling-ring and push-animation changes all become screen-column redraws, and a
        // push also redraws the top bar.
        for (int col = 0; col < 10; ++col) {
            if (this.dirtyColumns[col] || this.stackDirty[col] || this.comboDirty) this.cellDirty[col] = true;
        }
        if (this.comboDirty) this.fullRedraw = true;
        // A canvas-wide repaint request sets every flag so the next paint redraws everything.
        if (GameCanvas.needsRepaint) this.setDirty(true);
        for (int col = 0; col < 10; ++col) {
            if (this.cellDirty[col]) this.needsRepaint = true;
        }
        if (this.progressDirty || this.hudDirty || this.wallDirtyLeft || this.wallDirtyRight || this.landDirty || this.scrollDirty
                || this.comboDirty || this.shakeDirty || this.flashDirty || this.fullRedraw || this.menuDirty || this.effectDirty
                || this.overlayDirty) {
            this.needsRepaint = true;
        }
    }

    /** 统一设置所有脏标志 */
    private void setDirty(boolean flag) {
        // paint() calls this with false after drawing, so every flag covers exactly one frame of
        // changes.
        for (int col = 0; col < 10; ++col) {
            this.stackDirty[col] = flag;
            this.dirtyColumns[col] = flag;
            this.cellDirty[col] = flag;
        }
        this.overlayDirty = flag;
        this.effectDirty = flag;
        this.menuDirty = flag;
        this.fullRedraw = flag;
        this.flashDirty = flag;
        this.shakeDirty = flag;
        this.comboDirty = flag;
        this.scrollDirty = flag;
        this.landDirty = flag;
        this.wallDirtyRight = flag;
        this.wallDirtyLeft = flag;
        this.hudDirty = flag;
        this.progressDirty = flag;
        this.needsRepaint = flag;
    }

    /** 绘制游戏画面 */
    public final void paint(Graphics graphics) {
        // The board buffer is 220 × 221, ten 22-pixel columns by seventeen 13-pixel rows.
        if (this.frameBuffer == null) this.frameBuffer = Image.createImage(220, 221);
        // Nothing is drawn when no dirty flag was raised since the last paint.
        if (!this.needsRepaint) return;
        if (this.overlayShown) {
            this.paintGameOver(graphics);
        } else if (this.exitRequested) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        } else {
            this.paintHud(graphics);
            graphics.translate(0, 16);
            this.renderBoard();
            this.blitBoard(graphics);
            if (this.menuState == -1) this.paintOverlay(graphics);
            graphics.translate(-1, -18);
            if (this.menuState != -1) this.paintMessage(graphics);
            // With a box open the start label is shown; otherwise the pause label slides down
            // during the intro timer.
            if (this.menuState != -1) {
                if (GameUtil.keyStyle == 1) {
                    GameCanvas.drawSoftKey(graphics, false, Settings.strings[79], GameCanvas.softKeyY, startLabelWidth, true);
                } else {
                    GameCanvas.drawSoftKey(graphics, true, Settings.strings[79], GameCanvas.softKeyY, startLabelWidth, true);
                }
            } else if (this.introTimer > 0) {
                int offset = this.introTimer > 1200 ? 0 : (1200 - this.introTimer) * labelSlide / 1200;
                if (GameUtil.keyStyle == 1) {
                    GameCanvas.drawSoftKey(graphics, false, Settings.strings[70], GameCanvas.softKeyY + offset, pauseLabelWidth, true);
                } else {
                    GameCanvas.drawSoftKey(graphics, true, Settings.strings[70], GameCanvas.softKeyY + offset, pauseLabelWidth, true);
                }
            }
        }
        // All flags are cleared, including the canvas-wide request.
        this.setDirty(false);
        GameCanvas.needsRepaint = false;
    }

    /** 绘制技能闪屏与游戏结束动画 */
    private void paintGameOver(Graphics graphics) {
        // Draws only on frames where overlayDirty is set, and the rest of the screen is left as it
        // was.
        if (this.overlayDirty) {
            // White flashes: mode 1 between 0 and 400 ms left, mode 2 between 1800 and 1900.
            if (this.gameMode == 1 && this.powerTimer > 0 && this.powerTimer < 400 || this.gameMode == 2 && this.powerTimer >= 1800 && this.powerTimer < 1900) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
            }
            if (this.gameOverTimer >= 0) {
                // The game-over frame runs 0–10. Images 0–4 are drawn during the first five
                // frames, and the text appears from frame 4.
                int frame = (1800 - this.gameOverTimer) * 11 / 1800;
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
                for (int i = 0; i < 7; ++i) {
                    if (i < 1 && frame >= i && frame < i + 5 && this.gameOverImages[frame - i] != null) {
                        graphics.drawImage(this.gameOverImages[frame - i], this.gameOverX[i], this.gameOverY[i], Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (frame > 3) {
                        graphics.drawString(Settings.strings[56], 120, 13, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
            if (this.exitRequested) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
            }
        }
    }

    /** 绘制HUD、边框与顶栏 */
    public final void paintHud(Graphics graphics) {
        // Each block is redrawn only when its own flag is set.
        if (GameCanvas.needsRepaint) {
            graphics.setColor(12961221);
            graphics.fillRect(1, 0, 221, 2);
        }
        if (this.wallDirtyLeft) {
            GameUtil.drawBox(graphics, false, 0, -6, 1, 245, 12961221, 7566195, 0, 1, 0);
        }
        if (this.wallDirtyRight) {
            graphics.setClip(221, 213, 223, 26);
            graphics.drawImage(this.sideBar, 221, 0, 0);
            graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        }
        if (this.landDirty) {
            graphics.setClip(0, 239, 240, 1);
            graphics.drawImage(this.bottomBar, 0, 239, 0);
            graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        }
        // Black covers the unfilled part of the progress bar: with clearGoal 200 and 50 cleared,
        // 220 − 55 − 2 = 163 pixels.
        if (this.progressDirty) {
            graphics.drawImage(this.sideBar, 221, 0, 0);
            graphics.setColor(0);
            if (this.progressCount == 0) graphics.fillRect(230, 224, 5, 1);
            if (this.progressCount < this.clearGoal) graphics.fillRect(230, 5, 5, 1);
            graphics.fillRect(229, 6, 7, 220 - this.progressCount * 220 / this.clearGoal - 2);
        }
        if (this.hudDirty) {
            graphics.drawImage(this.bottomBar, 0, 239, 0);
            if (this.startLevel >= 0) {
                // The bar shows charge while idle and time left while a skill runs. Black covers
                // from 5 + bar to the 75-pixel end.
                int bar = this.powerTimer == 0 ? (this.chargeTotal - this.chargeTime) * 75 / this.chargeTotal : this.powerTimer * 75 / this.powerDuration;
                graphics.setColor(0);
                if (bar == 75 && this.powerTimer == 0) {
                    // During the 750 ms ready animation the full bar slides in from −75 pixels.
                    int shift = this.chargeFlashTimer > 0 ? -this.chargeFlashTimer * 75 / 750 : 0;
                    graphics.drawImage(this.fullSkillBar, 5 + shift, 242, 0);
                } else {
                    if (bar == 0) graphics.fillRect(5, 243, 1, 55);
                    graphics.fillRect(5 + bar, 242, 75 - bar, 53);
                }
            } else {
                graphics.drawImage(this.presetSkillBar, 5, 242, 0);
            }
            graphics.setColor(0);
            int color = 0;
            String text;
            if (this.startLevel >= 0) {
                // The centre text is the level or endless label, unless a chain is running or its
                // multiplier is blinking.
                if (this.chainCount <= 1 && (this.comboFlashTimer <= 0 || this.lastChain <= 1)) {
                    if (this.startLevel > 0) {
                        text = (this.startLevel < 100 ? Settings.strings[104] : "") + Integer.toString(this.startLevel);
                    } else {
                        text = Settings.strings[105];
                    }
                } else {
                    color = 18432;
                    if (this.chainCount > 1) {
                        text = "x" + this.chainCount;
                    } else {
                        text = (3000 - this.comboFlashTimer) / 333 % 2 == 0 ? "x" + this.lastChain : "";
                    }
                }
            } else {
                // Preset stages show the seconds left instead.
                text = Integer.toString((75000 - this.clockMillis) / 1000);
            }
            graphics.setColor(color);
            graphics.drawString(text, 103, 254, Graphics.TOP | Graphics.HCENTER);
            if (this.startLevel >= 0) {
                graphics.drawString(this.startLevel > 0 ? Integer.toString(this.score) : GameUtil.formatTime(this.timeElapsed / 1000), 233, 254, Graphics.TOP | Graphics.RIGHT);
            }
        }
        // The shift applies to the rest of this frame's drawing, and paint() undoes it.
        graphics.translate(1, 2);
        if (this.flashDirty || this.fullRedraw) this.paintTopBar(graphics);
        if (this.shakeDirty || this.fullRedraw) this.paintTopEdge(graphics);
    }

    /** 将变化的方块绘制到离屏缓冲 */
    public final void renderBoard() {
        // Draws changed column cells into the board buffer, erases the old spots of moving cells,
        // and repaints the scrolled background.
        Graphics graphics = this.frameBuffer.getGraphics();
        for (int col = 0; col < 10; ++col) {
            if (this.dirtyColumns[col] || this.comboDirty) {
                PieceCell[] cells = this.columnCells[col];
                byte count = this.columnCount[col];
                for (int i = 0; i < count; ++i) {
                    PieceCell cell;
                    // Cells are walked from the screen top down. During a push every cell is
                    // redrawn.
                    if ((cell = cells[(this.columnWrite[col] - (i + 1) + 17) % 17]).dirty || this.comboDirty) {
                        // Frames 1–4 are drawn over a fresh background patch.
                        if (cell.frame >= 1 && cell.frame <= 4) {
                            this.drawBackground(graphics, col * 22, cell.y, 22, 13);
                        }
                        byte frame = cell.frame;
                        // During a push cells are lifted by 13 minus the slide progress: a counter
                        // of 599 lifts them 8 pixels.
                        int lift = this.comboDirty && this.comboCounter != 0 ? 13 - this.comboCounter / 100 : 0;
                        if (frame != -1) {
                            // During a mode 1 or mode 2 skill, marked cells use the marked image.
                            if (this.gameMode != 1 && this.gameMode != 2 || this.powerTimer <= 0 || !cell.marked) {
                                byte type = cell.type;
                                if (frame >= 1 && frame < 4) {
                                    type = cell.frameType;
                                    // Frames 1–3 use frameType, and in the cursor column they sit
                                    // on a grey highlight.
                                    if (this.cursorColumn == col) {
                                        graphics.setColor(colorPalette[6]);
                                        graphics.fillRect(col * 22, cell.y - lift, 22, 13);
                                    }
                                }
                                graphics.drawImage(this.cellImages[type][frame], col * 22, cell.y - lift, 0);
                            } else {
                                graphics.drawImage(this.markedImages[this.gameMode], col * 22, cell.y - lift, 0);
                            }
                            if (cell.type != 14 && cell.countdown > 0) {
                                // The digit changes every 600 ms: a countdown of 1500 shows image
                                // 2.
                                int digit = (3000 - cell.countdown) / 600 % 4;
                                graphics.drawImage(this.countdownImages[digit], col * 22, cell.y - lift, 0);
                            }
                        } else {
                            // Frame −1 means the cell is invisible, so only the background is
                            // drawn.
                            this.drawBackground(graphics, col * 22, cell.y, 22, 13);
                        }
                        cell.dirty = false;
                    }
                }
            }
        }
        // Flying and held cells are drawn straight to the screen, so only their old spots in the
        // buffer are cleaned. Falling rings are cleaned only in columns that changed.
        this.clearCells(graphics, this.flyingCells, 0, this.flyingCount, this.flyingCount);
        this.clearCells(graphics, this.landedCells, 0, this.landedCount, this.landedCount);
        for (int col = 0; col < 10; ++col) {
            if (this.stackDirty[col]) {
                this.clearCells(graphics, this.stackCells[col], this.stackHead[col], this.stackCount[col], 17);
            }
        }
        // The background is drawn below each column's cells. Two copies 221 pixels apart make the
        // scroll wrap.
        if (this.scrollDirty) {
            for (int col = 0; col < 10; ++col) {
                int x = col * 22;
                int top = this.columnCount[col] * 13;
                graphics.setClip(x, top, 22, 221 - top);
                graphics.drawImage(this.wallTile, 0, -this.scrollOffset, 0);
                graphics.drawImage(this.wallTile, 0, 221 - this.scrollOffset, 0);
                graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
            }
        }
    }

    /** 擦除移动方块原来的位置 */
    private void clearCells(Graphics graphics, PieceCell[] cells, int start, int count, int size) {
        for (int i = 0; i < count; ++i) {
            PieceCell cell;
            // oldY Short.MIN_VALUE means there is nothing left to erase.
            if ((cell = cells[(start + i) % size]).oldY != Short.MIN_VALUE) {
                this.drawBackground(graphics, cell.column * 22, cell.oldY, 22, 13);
                cell.oldY = Short.MIN_VALUE;
            }
        }
    }

    /** 把离屏缓冲复制到屏幕,变化列少时只复制这些列 */
    private void blitBoard(Graphics graphics) {
        // More than 4 changed columns, or any scroll, copies the whole buffer. Otherwise only the
        // changed columns are copied.
        int dirty = 0;
        for (int col = 0; col < 10; ++col) {
            if (this.cellDirty[col]) dirty++;
        }
        int full;
        if ((full = dirty <= 4 && !this.scrollDirty ? 0 : 1) != 0) {
            graphics.drawImage(this.frameBuffer, 0, 0, 0);
        }
        for (int col = 0; col < 10; ++col) {
            if (this.cellDirty[col] && full == 0) {
                // Each column is copied 26 pixels wide, 2 pixels past each side, to cover the hero
                // image drawn 2 pixels left of the column.
                graphics.setClip(col * 22 - 2, 0, 26, 221);
                graphics.drawImage(this.frameBuffer, 0, 0, 0);
            }
        }
        graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
    }

    /** 绘制振动、光标列、角色、移动方块、技能特效与提示 */
    private void paintOverlay(Graphics graphics) {
        // A shaking column's cells are redrawn from the buffer shifted up by the shake offset.
        for (int col = 0; col < 10; ++col) {
            short shake;
            if ((shake = this.shakeTimers[col]) > 0) {
                graphics.translate(0, -3);
                graphics.setClip(col * 22, 0, 22, 13 * this.columnCount[col]);
                int offset = shake < 180 ? 4 - (180 - shake) * 4 / 180 : (360 - shake) * 4 / 180;
                graphics.drawImage(this.frameBuffer, 0, 3 - offset, 0);
                graphics.translate(0, 3);
                // The strip the shift uncovers is filled with background.
                if (offset > 0) {
                    this.drawBackground(graphics, col * 22, 13 * this.columnCount[col] - offset, 22, offset);
                }
            }
            graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        }
        graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        short shake;
        int cursorShake = (shake = this.shakeTimers[this.cursorColumn]) < 180 ? 4 - (180 - shake) * 4 / 180 : (360 - shake) * 4 / 180;
        int color = colorPalette[6];
        byte heldType;
        // The highlight takes the held colour when the hand holds a plain colour, and grey
        // otherwise.
        if (this.landedCount > 0 && (heldType = this.landedCells[0].type) < this.colorCount) {
            color = colorPalette[heldType];
        }
        int visible = this.columnCount[this.cursorColumn];
        PieceCell cell;
        // Invisible exploding cells at the player-facing end are not counted, so the highlight
        // reaches up to the cells still shown.
        for (int i = 0; i < this.columnCount[this.cursorColumn] && (cell = this.columnCells[this.cursorColumn][(this.columnTop[this.cursorColumn] + i) % 17]).state == PieceCell.EXPLODING && cell.frame == -1; ++i) {
            visible--;
        }
        int top = visible * 13 - cursorShake;
        if (this.comboCounter > 0) top -= 13 - this.comboCounter / 100;
        graphics.setColor(color);
        // The highlight runs from the lowest visible cell down to just above the hero.
        graphics.fillRect(this.cursorColumn * 22 + 1, top, 20, 221 - (top + 26 + 1));
        int bob = this.landFlash < 80 ? 1 - (80 - this.landFlash) * 1 / 80 : (160 - this.landFlash) * 1 / 80;
        graphics.drawImage(this.heroImages[this.gameMode], this.cursorColumn * 22 - 2, 195 + bob, 0);
        // Held, falling and flying cells are drawn straight to the screen each frame, not into the
        // buffer.
        for (int i = 0; i < this.landedCount; ++i) {
            PieceCell held = this.landedCells[i];
            graphics.drawImage(this.cellImages[held.type][held.frame], this.cursorColumn * 22, held.y + bob, 0);
        }
        for (int col = 0; col < 10; ++col) {
            PieceCell[] cells = this.stackCells[col];
            byte count = this.stackCount[col];
            for (int i = 0; i < count; ++i) {
                PieceCell falling = cells[(this.stackHead[col] + i) % 17];
                graphics.drawImage(this.cellImages[falling.type][falling.frame], col * 22, falling.y, 0);
            }
        }
        for (int i = 0; i < this.flyingCount; ++i) {
            PieceCell flying = this.flyingCells[i];
            graphics.drawImage(this.cellImages[flying.type][flying.frame], this.cursorColumn * 22, flying.y, 0);
        }
        if (this.gameMode == 0 && this.drillStage != 0) {
            int show = 1;
            PieceCell bottom;
            // The drill beam is hidden while the bottom cell is invisible or on frame 3.
            if (this.columnCount[this.cursorColumn] > 0 && ((bottom = this.columnCells[this.cursorColumn][this.columnTop[this.cursorColumn]]).frame == -1 || bottom.frame > 2 && bottom.frame <= 3)) {
                show = 0;
            }
            if (show != 0) {
                int frame = (this.powerDuration - this.powerTimer) / 75 % 3;
                graphics.setClip(this.cursorColumn * 22, this.columnCount[this.cursorColumn] * 13, 22, 195 - this.columnCount[this.cursorColumn] * 13);
                graphics.drawImage(this.drillImages[frame], this.cursorColumn * 22, 0, 0);
                graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
            }
        }
        if (this.gameMode == 1 && this.powerTimer >= 800 && this.powerTimer < 2200) {
            int frame = (this.powerTimer - 800) * 8 / 1400;
            if (this.stormImages[frame] != null) {
                graphics.drawImage(this.stormImages[frame], 110, 110, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        if (this.gameMode == 2 && this.powerTimer >= 100 && this.powerTimer < 1200) {
            // The sweep moves from y 220 when 1199 ms are left to −52 when 100 ms are left.
            int offsetY = (this.powerTimer - 100) * 273 / 1100 - 52;
            graphics.setClip(0, 0, 220, 221);
            graphics.drawImage(this.sweepImage, 0, offsetY, 0);
            graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        }
        // Active labels stack upward from y 182, one small-font line each.
        int textY = 182;
        for (int i = 0; i < 5; ++i) {
            if (this.countdowns[i] != 0) {
                textY -= GameCanvas.smallFont.getHeight();
                graphics.setFont(GameCanvas.smallFont);
                graphics.setColor(16777215);
                graphics.drawString(this.countdownLabels[i], 110, textY, Graphics.TOP | Graphics.HCENTER);
                graphics.setFont(GameCanvas.normalFont);
            }
        }
    }

    /** 绘制消息框 */
    private void paintMessage(Graphics graphics) {
        // The box widens from 0 to 224 pixels as menuState runs from 360 to 0: 180 left gives 112
        // pixels.
        int width = (360 - this.menuState) * 224 / 360;
        int x = (GameCanvas.WIDTH - width) / 2;
        graphics.setColor(0);
        graphics.fillRect(x, 18, width, 263);
        graphics.setColor(32928);
        for (int i = 0; i < 2; ++i) {
            graphics.drawRect(x + i, 18 + i, width - 1 - 2 * i, 262 - 2 * i);
        }
        if (this.menuState == 0) {
            int y = 26;
            if (this.menuIndex != -1) {
                String title = Settings.tutorialTitles[this.menuIndex];
                int iconX = 11 + (218 - (26 + GameCanvas.normalFont.stringWidth(title))) / 2;
                int iconY = GameCanvas.lineHeight > 13 ? (GameCanvas.lineHeight - 13) / 2 : 0;
                // The tutorial icon is column 5's player-facing cell, which configureLevel filled
                // with the forced type.
                PieceCell cell = this.columnCells[5][this.columnTop[5]];
                graphics.drawImage(this.cellImages[cell.type][cell.frame], iconX, 31 + iconY, 0);
                int textX = iconX + 26;
                graphics.setColor(16777215);
                graphics.drawString(title, textX, 31, 0);
                y = 31 + Math.max(GameCanvas.lineHeight, 13);
            }
            // Arrows show only when the text can scroll in that direction.
            if (this.selectedLine != 0) {
                GameUtil.drawBox(graphics, true, 114, y + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
            }
            y += 16;
            int bottom;
            if (this.menuIndex != -1) {
                bottom = y + (InputHandler.textAreaHeight - Math.max(GameCanvas.lineHeight, 13));
            } else {
                bottom = y + InputHandler.textAreaHeight;
            }
            if (this.selectedLine != this.pageCount - 1) {
                GameUtil.drawBox(graphics, true, 114, bottom + 5, 11, 6, 13619199, 33023, 1, 1, 0);
            }
            int textTop;
            if (this.menuIndex != -1) {
                textTop = bottom - InputHandler.textAreaHeight + Math.max(GameCanvas.lineHeight, 13);
            } else {
                textTop = bottom - InputHandler.textAreaHeight;
            }
            if (this.menuIndex != -1) {
                graphics.setClip(0, textTop, 240, InputHandler.textAreaHeight - Math.max(GameCanvas.lineHeight, 13));
            } else {
                graphics.setClip(0, textTop, 240, InputHandler.textAreaHeight);
            }
            // Scrolling shifts the text by one line per position, inside the clip of the text
            // area.
            graphics.translate(0, -(this.selectedLine * GameCanvas.lineHeight));
            graphics.setColor(16777215);
            GameUtil.drawLines(graphics, this.messageLines, 11, textTop, GameCanvas.normalFont);
            graphics.translate(0, this.selectedLine * GameCanvas.lineHeight);
            graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        }
    }

    /** 绘制顶栏:状态横幅或下一行方块 */
    private void paintTopBar(Graphics graphics) {
        // Banner priority: skill, then frozen rows, then the warning blink, then the preset
        // banner. Only without any of them is the next row drawn.
        if (this.powerTimer > 0) {
            graphics.drawImage(this.skillBanner, 0, 0, 0);
            return;
        }
        if (this.freezeTimer > 0) {
            graphics.drawImage(this.freezeBanner, 0, 0, 0);
            return;
        }
        if (this.warnTimer > 500) {
            graphics.drawImage(this.warningBanner, 0, 0, 0);
            return;
        }
        if (this.startLevel < 0) {
            graphics.drawImage(this.presetBanner, 0, 0, 0);
            return;
        }
        graphics.setClip(0, 0, 220, 13);
        if (this.startLevel >= 0) {
            for (int col = 0; col < 10; ++col) {
                PieceCell cell = this.activeCells[col];
                // During a push the next row slides from −13 to 0, and each column's screen-top
                // cell is drawn just below it.
                int y = this.comboActive ? this.comboCounter / 100 - 13 : 0;
                if (this.fullRedraw || cell.dirty) {
                    graphics.drawImage(this.cellImages[cell.type][cell.frame], col * 22, y, 0);
                }
                if (this.comboActive && this.columnCount[col] > 0) {
                    PieceCell last = this.columnCells[col][(this.columnWrite[col] - 1 + 17) % 17];
                    graphics.drawImage(this.cellImages[last.type][last.frame], col * 22, y + 13, 0);
                }
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 220, 13);
        }
        graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
    }

    /** 绘制顶栏下边缘 */
    private void paintTopEdge(Graphics graphics) {
        // The 3-pixel edge below the top bar shows the lower part of whichever banner paintTopBar
        // chose.
        GameUtil.drawBox(graphics, true, 0, 13, 220, 3, 9737364, 7566195, 0, 1, 0);
        Image image = null;
        if (this.powerTimer > 0) {
            image = this.skillBanner;
        } else if (this.freezeTimer > 0) {
            image = this.freezeBanner;
        } else if (this.warnTimer > 500) {
            image = this.warningBanner;
        } else if (this.startLevel < 0) {
            image = this.presetBanner;
        }
        if (image != null) {
            graphics.setClip(0, 13, 220, 3);
            graphics.drawImage(image, 0, 0, 0);
            graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        }
    }

    /** 在指定区域重画滚动背景 */
    public final void drawBackground(Graphics graphics, int x, int y, int width, int height) {
        // Saves and restores the caller's clip, so callers that clip, such as paintOverlay, keep
        // their own region.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.drawImage(this.wallTile, 0, -this.scrollOffset, 0);
        graphics.drawImage(this.wallTile, 0, 221 - this.scrollOffset, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
