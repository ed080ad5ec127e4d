import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;



/**
 * A Canvas that also runs as a Runnable. Most game state is held in static fields, so it is shared
 * by every instance. The static block sets fonts, menu texts and layout values, and much of that
 * layout assumes a height of 320 pixels.
 */
public final class GameCanvas extends Canvas implements Runnable {
    //resource paths
    public static String binPath = "/bin";

    public static String pathB = "/a";

    public static String soundPath = "/s";

    public static String mapPath = "/map";

    public static String imagePath = "/i";

    public static String tabPath = "/tabin";

    public static String itemBinPath = "/itbin";

    /** File to load the game font from. */
    public static String fResource = "/f";

    /** The connection manager. */
    public XConnection connection;

    /** The game is paused. */
    public boolean paused;

    /** Set when the player chooses to exit from the main menu. */
    public boolean exitRequested;

    /** Restart the level on entering the game state. */
    public boolean dirtyFlag;

    /** Start a new game on entering the game state. */
    public boolean newGameRequested;

    /** Leave the game for state 34 on the next update. */
    public boolean gameOverRequested;

    /** A saved game exists. */
    public boolean hasSaveData;

    public static String bannerTextValue;

    /** Set when no banner text is present; blocks selection in the main menu. */
    public boolean dirty = false;

    public static Font titleFont;

    /** The font to use for all text rendering. */
    public static Font font;

    /**
     * This and the other static final values without an initializer are assigned exactly once in
     * the static block. Each one must be set on every path there, or the class will not compile.
     */
    public static final int charWidth;

    /** The height in pixels of a line of text. */
    public static final int lineHeight;

    public static final int digitWidth;

    /** The current, previous and pending states of a transition. */
    private int currentState;

    private int previousState;

    private int pendingState;

    /** Flags of the current state transition. */
    public int frame;

    /** Indicates if the pending state has been prepared. */
    public boolean focused;

    /** A state transition is in progress. */
    public boolean active2;

    /** Indicates if a loading animation should be shown when transitioning between states. */
    public boolean fadeEnabled;

    /** Progress counter for loading. Ranges from zero to frameDelay. */
    public int loadProgress = 0;

    /** The number of ticks per update when loading. */
    public int progressStep = 1;

    /** The value loadProgress counts up to. */
    public static int frameDelay;

    /** Animation displayed during loading. */
    public Actor loadingView;

    /** Images shown during the intro. */
    public static final int[] introImages;

    /** Counts the frames of the intro. */
    public int introFrame;

    public static String[] labels;

    /** Number of main menu items. */
    public static final int mainMenuCount;

    /** The selected main menu item. */
    public int menuIndex;

    /** Titles of the help pages. */
    public static String[] helpMenuItems;

    /** Texts of the help pages. */
    public static String[] pageTexts;

    /** Number of pages in help. */
    public static final int helpMenuCount;

    /** The selected page in help. */
    public byte pageCursor;

    /** Animation shown behind the help pages. */
    public Actor pageView;

    /** Frame of the in-game HUD. */
    public Actor hudView;

    /** Animation of the combo counter. */
    public Actor counterView;

    public static String playerName;

    public static ObjectList objectList;

    public static int currentArea;

    public static int goldAmount;

    public static int expAmount;

    /** Number of ticks waited after the level has ended. */
    public static int waitTicks;

    public static int cameraX;

    public static int cameraY;

    /** Row of the randomly chosen marked cell, -1 if none. */
    public static int cursorY;

    /** Column of the randomly chosen marked cell, -1 if none. */
    public static int cursorX;

    public static int cursorTile;

    public static int mapTick;

    /** The combo counter shown in the HUD. */
    public static int comboCount;

    public static boolean fadeDone;

    public static boolean levelWon;

    public static int bonusCount;

    /**
     * Fixed at 64 entries. queueHead and queueTail index into it.
     */
    public static short actionQueue[] = new short[64];

    /** Debug timing messages. */
    public String[] profileLog = new String[10];

    /** Image IDs of the skill icons of the HUD. */
    public static final short hudIconIds[];

    /** The tiles of the current map. */
    public static short[][] mapTiles;

    /** The visited status for each cell of every layer. */
    public static boolean[][][] mapVisited;

    /** The width in # of cells of the map. */
    public static int mapWidth;

    /** The height in # of cells of the map. */
    public static int mapHeight;

    /** The current column of the player. */
    public static int playerCol;

    /** The current row of the player. */
    public static int playerRow;

    /** The image of the map's tiles. */
    public static Image tileImage;

    public static boolean mapVisible;

    /**
     * First column of the 3x3 map window; see clampCamera.
     */
    public static int windowCol;

    /**
     * First row of the 3x3 map window; see clampCamera.
     */
    public static int windowRow;

    public static Actor playerObject;

    public static boolean inGame;

    public static short savedStage;

    public static short savedMap;

    public static boolean flagSelect;

    public static boolean dialogShown;

    public static final String areaNames[];

    public static short[] areaStars;

    public static short[] areaStartIndex;

    public static boolean[] areaVisited;

    public static final short[] buttonCoords;

    /**
     * Area index selected on the main menu.
     */
    public byte selectedArea;

    /** The text of the message box. */
    public String messageText;

    /** A message is shown. */
    public boolean messageShown;

    public boolean messageAutoHide;

    /** The message shown is modal. */
    public boolean messageModal;

    public int messageTimer;

    public int messageX;

    /**
     * Top y of the message box.
     */
    public int cursor;

    public Actor musicPanel;

    public static final String[] listItems;

    public static final int listItemCount;

    public static final int listY;

    public static final int pauseMenuWidth;

    public static final int pauseMenuHeight;

    public static int optionIndex;

    public static boolean blockInput;

    public static String statusMenuItems[];

    public static final int optionCount;

    public static final int optionsY;

    public static int selectedOption;

    public Actor previewView;

    /** Sound setting of the main menu. */
    public static boolean soundOn;

    public static int selectedIndex;

    public static int lastIndex;

    /**
     * The array reference is final at 406 slots, but its elements can still be reassigned.
     */
    public static final String[] dialogTexts = new String[406];

    public static int mapTileCount;

    public static byte rawBytes[];

    /** Number of actors spawned when entering a level. */
    public static int spawnCount;

    /** Image sets loaded when entering a level. */
    public static short[] spawnTable;

    public static short[] spawnData;

    public static int startPositionCount;

    public static short[] startPosition;

    public static int dialogTextCount;

    public static int spawnTableLength;
    public static short[] layerIds;

    public static short[] layerEntryCounts;

    public static int layerCount;

    public static short[][] layerEntryIds;

    public static byte[][][] layerEntryData;

    public static int loadedMap;

    /** Actor the camera follows instead of levelView, if set. */
    public static Actor bossView;

    public static boolean showBoss;

    public static final short[] switches;

    /**
     * The switches as enterAreaSelect saved them.
     */
    public static final short[] savedSwitches;

    public static int triggerCount;

    public static short[][][] triggerActions;

    public static short triggerIds[];

    private static int transitionStep;

    public static boolean cutscene;

    public static boolean transitionIdle;

    private static int transitionMode;

    public static Actor transitionTarget;

    public static Image[] images;

    public static short[] imageRefs;

    public static ImageSet[] frameSets;

    public static int imageSetCount;

    public static int[] imageSetSizes;

    /** The list of all the Actors in the game. */
    public static Actor[] actors;

    /** The Actors drawn each frame. */
    public static Actor[] effects;

    /** Number of entries in effects. */
    // 可见对象数量
    public static int loadedCount;

    /** Number of entries in actors. */
    public static int actorCount;

    public static int maxObjects;

    /** Index in actors of next actor to add. */
    public static int nextActorIndex;

    /** Number of actors added since the last update. */
    public static int objectsAdded;

    /** Actor the camera follows by default. */
    //保存当前焦点的对象
    public static Actor levelView;

    // 可视区域宽度
    public int viewWidth;

    // 可视区域高度
    public int viewHeight;

    // X轴滚屏速度
    private int speedX;

    // Y轴滚屏速度
    private int speedY;

    // X轴滚屏加速度
    private int accelX;

    // Y轴滚屏加速度
    private int accelY;

    //目标x轴值
    private int targetX;

    //目标y轴值
    private int targetY;

    /**
     * Both axes start at 30 steps.
     */
    // X轴加速度的周期
    private int stepsX = 30;

    // Y轴加速度的周期
    private int stepsY = 30;

    // 可视区域左上角在地图中的X坐标
    public int scrollX;

    // 可视区域左上角在地图中的Y坐标
    public int scrollY;

    // 屏幕中的一个点
    private int anchorX;

    private int anchorY;

    // 边框限位X方向最小位置值
    public int minX;

    // 边框限位X方向最大位置值
    public int maxX;

    // 边框限位Y方向最小位置值
    public int minY;

    // 边框限位y方向最大位置值
    public int maxY;

    /** Whether the game screen is drawn shifted by offsetX and offsetY. */
    // 是否正在震屏
    private boolean hasOffset = false;

    // 震屏效果持续时间
    private int shakeTime;

    //震屏类型
    private int shakeDir;

    public static int offsetIndex;

    public static int offsetStep;

    //震屏幅度
    private int shakeAmp = 4;

    //X轴补偿值
    public byte offsetX;

    //Y轴补偿值
    public byte offsetY;

    /**
     * The three offsets are copied from shakeAmp when an instance is created, giving {0,4}, {4,0}
     * and {4,-4}. shakeAmp must stay declared above this field, and changing it later does not
     * change these offsets.
     */
    // 震屏补偿值组: [0]:(0,w) [1]:(w,0) [2]:(w,-w)
    private int[][] shakeOffsets = {
            {
                    0, shakeAmp
            }, {
            shakeAmp, 0
    }, {
            shakeAmp, -shakeAmp
    }
    };

    /**
     * 单元格宽度的位移值
     * 单元格高度的位移值
     */
    public static int tileShiftX;

    public static int tileShiftY;

    //是否开启内存地图缓存
    public static boolean mapCacheEnabled;

    //地图数据
    public static short[][][] mapLayers;

    //贴图的图片资源
    public static Image[] tileImages;

    //贴图每行的图块数
    public static byte[] tilesPerRow;

    //是否刷新脏地图
    public static boolean mapDirty;

    public static boolean hasExtraLayer;

    //地图卷轴总层数
    public static int layerCount2;

    //地图卷轴高度组
    public static short[] layerRows;

    //地图卷轴宽度组
    public static short[] layerCols;

    //地图卷轴单元格宽度组
    public static byte[] tileW;

    //地图卷轴单元格高度组
    public static byte[] tileH;

    //地图层标志
    public static byte[] layerFlags;

    //离屏buffer图片
    public static Image offscreenImage;

    //离屏缓冲画笔
    public static Graphics offscreenGraphics;

    //离屏宽度
    public static int offscreenW;

    //离屏高度
    public static int offscreenH;

    //默认VIEW层地图卷轴高度
    public static int mapHeight2;

    //默认VIEW层地图卷轴宽度
    public static int mapCols;

    //默认VIEW层地图卷轴单元格宽度
    public static int tileWidth;

    //默认VIEW层地图卷轴单元格高度
    public static int tileHeight;

    //默认VIEW层地图卷轴总宽度
    public static int mapPixelW;

    //默认VIEW层地图卷轴总高度
    public static int mapPixelH;

    //离屏缓冲的行数
    public static int viewTileRows;

    //离屏缓冲的列数
    public static int viewTileCols;

    //离屏缓冲中已绘制的起始列
    public static int drawLeft;

    //离屏缓冲中已绘制的结束列
    public static int drawRight;

    //离屏缓冲中已绘制的起始行
    public static int drawTop;

    //离屏缓冲中已绘制的结束行
    public static int drawBottom;

    //第三层卷轴的行数、列数、单元格宽高
    public static int gridRows;

    public static int colsB;

    public static int isoTileW;

    public static int isoTileH;

    public static int countB;

    //地图卷轴单元格图片宽度组
    public static short[] tileImgW;

    //地图卷轴单元格图片高度组
    public static short[] tileImgH;

    /**
     * This and the next four arrays are parallel and sized 2, with one slot per record. They must
     * be resized together.
     */
    public static String recordNames[] = new String[2];

    public static short[] recordLevels = new short[2];

    //游戏时间
    public static long[] playTimes = new long[2];

    public static boolean[] recordOk = new boolean[2];

    //开始时间
    public static long[] playStarts = new long[2];

    /**
     * Seeded with the current time, so each run produces a different sequence.
     */
    public static Random random = new Random(System.currentTimeMillis());

    public static String fileNames1[];

    //贴图文件名
    public static String fileNames2[];

    //每个地图使用的贴图编号
    public static short[][] imageIndexes;

    //普通游戏事件列表
    public static ObjectList activeList;

    //当前地图编号
    public static short currentLevel;

    public static short currentLayer;

    public static int coinCount2;

    public static int keyCount;

    /** Current energy. */
    public static int currentExp;

    /** Limitation of energy. */
    public static int nextLevelExp;

    public static int scoreC;

    public static int scoreD;

    public static int scoreE;

    public static int scoreF;

    public static short health;

    public static short mana;

    public static short attack;

    public static short defense;

    public static short agility;

    public static short intellect;

    public static short stamina;

    public static short spirit;

    public static short critRate;

    public static short dodgeRate;

    public static short hitRate;

    public static short expBonus;

    public static short goldBonus;

    public static int gold;

    public static Item[] equipSlots;

    /** The items equipped by the user. Contains IDs that index into items. */
    public static short[] itemSlots;

    public static Item2[] events;

    public static Item[] items;

    public static ResultHolder[][] levelStats;

    public static Image[] images2;

    public static String[] imageNames;

    public static long frameStart;

    public static byte[] mapBytes;

    public static int tableSize;

    public static int offsetY2;

    public static int rowHeight;

    public static int scrollOffsetX;

    public static int listWidth;

    public static int listHeight;

    public static int visibleRows;

    public static int scrollOffsetY;

    public static String[] listItems2;

    public boolean drawOptions = true;

    /** The Components currently shown. */
    public Menu components[] = new Menu[4];

    public int componentCount;

    public static int keysHeld;

    public static int keysPressed;

    public static int keysReleased;

    public static int keysRepeat;

    public static int lastPressed;

    public static int pressCount;

    public static int keyState;

    public static int[] keyQueue;

    public static int queueTail;

    public static int queueHead;

    public static int leftSoftKey;

    public static int rightSoftKey;

    private int scrollIndex = 0;

    private String[] scrollTexts;

    private int contentHeight;

    private int viewWidth2;

    private int viewHeight2;

    private int scrollStep;

    private boolean noScrollbar;

    private boolean autoScroll;

    private int textColor;

    private static byte[] decodeBuffer;

    private static String decodeKey;

    public static int glyphHeight;

    public static int wideGlyphWidth;

    public static int narrowGlyphWidth;

    public static int baseGlyphSize;

    public static int animFrame;

    public static int[] colorCycle;

    public static int cycleLength;

    public static Actor cachedTable;

    public static String speakerName;

    public static String[] bannerLines;

    public static int bannerLine;

    public static int bannerLineCount;

    public static int bannerImageIndex;

    public static final int boxHeight;

    public static final int boxY;

    public static final int portraitY;

    public static final int nameBoxHeight;

    public static final int nameBoxY;

    public static final int imageIndices[];

    /** Skips drawing the game screen. */
    public static boolean dialogActive;

    public static int marqueeOffset;

    static {
        // strings built from bytes at class load; the results are discarded
        new String(new byte[]{47, 99, 104, 101, 99, 107});
        new String(new byte[]{
                47, 88, 77, 101, 115, 115,
                97, 103, 101, 46, 99, 108,
                97, 115, 115
        });
        new String(new byte[]{
                47, 88, 67, 111, 110, 110,
                101, 99, 116, 105, 111, 110,
                46, 99, 108, 97, 115, 115
        });
        new String(new byte[]{
                77, 105, 99, 114, 111, 69,
                100, 105, 116, 105, 111, 110, 45,
                67, 108, 97, 115, 115, 45,
                49
        });
        Font.getFont(0, 0, 8);
        // Both fields point to the same default Font object, so title and body text share metrics
        // until one is reassigned.
        font = titleFont = Font.getDefaultFont();
        // Measured on a CJK ideograph, so that layouts built from charWidth fit the Chinese labels
        // below. Latin glyphs are usually narrower and would undersize the boxes.
        charWidth = font.charWidth('\u5b57');
        // Chosen so CJK rows get two pixels of spacing when the font's glyph width equals its
        // height. With width 12 and height 12 this gives 14. With height 16 and a narrower glyph
        // it gives 16.
        lineHeight = (charWidth == font.getHeight()) ? (charWidth + 2) : font.getHeight();
        // Integer division of 60 by the length of a ten-character string, so the value is 6.
        digitWidth = 60 / "0123456789".length();
        frameDelay = 300;
        introImages = new int[]{
                27, 30, 21
        };
        labels = new String[]{
                "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u58f0\u97f3\u5f00\u5173", "\u9000\u51fa\u6e38\u620f"
        };
        // Taken from labels.length, so adding a label changes the menu count without any other
        // edit.
        mainMenuCount = labels.length;
        helpMenuItems = new String[]{
                "\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u8bf4\u660e", "\u7cfb\u7edf\u8bf4\u660e"
        };
        // The '^' characters inside these texts are part of the data. Keep them when editing the
        // wording.
        pageTexts = new String[]{
                "^\u5723\u5e74\u4ee3\u7eaa3025\u5e74\uff0c\u4f34\u968f\u4e00\u9053\u7a81\u5982\u5176\u6765\u7684\u7d2b\u8272\u5149\u8292\uff0c\u5728\u6bd4\u4e9a\u6b21\u5143\u7684\u683c\u5361\u5927\u9646\u4e0a\u7a7a\u51fa\u73b0\u4e86\u65e0\u6570\u4e2a\u4f20\u9001\u9b54\u6cd5\u9635\u3002\u968f\u7740\u9b54\u6cd5\u9635\u4e00\u8d77\u51fa\u73b0\u7684\u662f\u9b54\u65cf\u76847\u5927\u4f7f\u5f92\u4e0e\u8c61\u5f81\u6b7b\u4ea1\u7684\u9b54\u65cf\u519b\u961f\u3002\u7531\u4e8e\u5404\u5927\u9646\u7684\u4f20\u9001\u95e8\u4e5f\u7a81\u7136\u505c\u6b62\u4e86\u8fd0\u8f6c\uff0c\u63a5\u5230\u9b54\u517d\u65cf\u7684\u6c42\u52a9\u540e\uff0c6\u5757\u5927\u9646\u7684\u8054\u76df\u7acb\u523b\u6d3e\u51fa\u4e86\u5404\u81ea\u5927\u9646\u7684\u52c7\u58eb\u524d\u5f80\u683c\u5361\u5927\u9646\u8c03\u67e5\u7a7a\u95f4\u4e4b\u95e8\u7684\u5f02\u5e38\u3002\u800c\u5404\u5927\u9646\u8d76\u5f80\u8fd9\u91cc\u7684\u52c7\u58eb\uff0c\u5c06\u8054\u624b\u9a71\u9010\u9b54\u65cf\u76847\u5927\u4f7f\u5f92\u3002^\u8eab\u4e3a\u5723\u5251\u6b66\u58eb\u7684\u4e3b\u89d2\u8ddf\u968f\u51a5\u51a5\u4e2d\u7684\u5438\u5f15\u8e0f\u8fdb\u4e86\u8fd9\u5757\u5927\u9646\uff0c\u7b49\u5f85\u4ed6\u7684\u4e0d\u4ec5\u662f\u4e0e\u9b54\u65cf\u65e0\u5c3d\u7684\u6218\u6597\uff0c\u66f4\u91cd\u8981\u7684\u662f\u5b88\u62a4\u4eba\u7c7b\u4e0e\u8054\u76df\u7684\u4f7f\u547d\u3002\u4e0e\u9b54\u65cf\u7684\u9634\u8c0b\u4e0e\u91ce\u5fc3\u6297\u4e89\uff0c\u8fd9\u5c06\u662f\u4e00\u4e2a\u5c5e\u4e8e\u5723\u5251\u6b66\u58eb\u7684\u9b54\u6cd5\u5386\u9669\u8bb0\u3002^^^",
                "^\u65b9\u5411\u952e\uff1a\u6309\u5bfc\u822a\u952e\u2191\uff0c\u2190\uff0c\u2192\uff0c\u2193\u8fdb\u884c\u89d2\u8272\u79fb\u52a8\u548c\u9009\u9879\u9009\u62e9^\u6309\u786e\u5b9a\u952e:\u786e\u5b9a\uff0c\u5bf9\u8bdd\uff0c\u653b\u51fb^\u6309\u89e6\u6478\u533a\u57df\u5206\u522b\u4e3a\uff1a\u6570\u5b57\u952e1\uff0c3\uff1a\u89d2\u8272\u7a81\u523a\u653b\u51fb^\u6570\u5b57\u952e7:\u5728\u6709\u9b54\u529b\u7684\u60c5\u51b5\u4e0b\uff0c\u63097\u952e\u4f7f\u7528\u8f85\u52a9\u6280\u80fd \u201c\u6311\u8d77\u201d^\u6570\u5b57\u952e9:\u5728\u6709\u9b54\u529b\u7684\u60c5\u51b5\u4e0b\uff0c\u63099\u952e\u4f7f\u7528\u6bcf\u628a\u5723\u5251\u81ea\u5e26\u7684\u6280\u80fd^\u6570\u5b57\u952e0:\u5728\u6709\u9b54\u529b\u7684\u60c5\u51b5\u4e0b\uff0c\u63090\u952e\u4f7f\u7528\u6280\u80fd\u201c\u5723\u4e4b\u5370\u8bb0\u201d\u3002\uff08\u9b54\u529b\u53ef\u4ee5\u901a\u8fc7\u6253\u602a\u6216\u8005\u559d\u84dd\u74f6\u83b7\u5f97\uff09^*\u6309\u952e:\u5728\u88c5\u5907\u4e0a\u8840\u74f6\u7684\u60c5\u51b5\u4e0b\u6309*\u952e\u4f7f\u7528\u8840\u74f6\u3002^#\u6309\u952e:\u5728\u88c5\u5907\u4e0a\u84dd\u74f6\u7684\u60c5\u51b5\u4e0b\u6309#\u952e\u4f7f\u7528\u8840\u74f6\u3002",
                "^\u6309\u5de6\u6216\u53f3\u8f6f\u952e\u5206\u522b\u8fdb\u5165\u89d2\u8272\u83dc\u5355\u548c\u7cfb\u7edf\u83dc\u5355\u3002\u89d2\u8272\u83dc\u5355\u7684\u529f\u80fd\u5206\u522b\u4e3a\uff1a^\u5c5e\u6027\u52a0\u70b9\uff1a\u4eba\u7269\u6bcf\u5347\u4e00\u7ea7\u4f1a\u5f97\u5230\u4e24\u4e2a\u5c5e\u6027\u70b9\uff0c\u8fdb\u5165\u5c5e\u6027\u52a0\u70b9\u53ef\u4ee5\u5206\u914d\u70b9\u6570\u3002^\u66f4\u6362\u88c5\u5907\uff1a\u89d2\u8272\u5728\u8fd9\u91cc\u53ef\u4ee5\u66f4\u6362\u8eab\u4e0a\u7684\u88c5\u5907\u7b49\u7ea7\uff0c\u5df2\u88c5\u5907\u7684\u56fe\u6807\u5de6\u4e0a\u89d2\u5e26\u6709\u7ea2\u8272\u7684E\u5b57\u6807\u8bc6\u3002^\u7269\u54c1\u9053\u5177\uff1a\u89d2\u8272\u5728\u8fd9\u91cc\u53ef\u4ee5\u67e5\u770b\u6536\u96c6\u5230\u7684\u7d20\u6750\u4e0e\u8840\u74f6\u548c\u9b54\u74f6\u6570\u91cf\uff0c\u53e6\u5916\u8840\u74f6\u548c\u9b54\u74f6\u5728\u8fd9\u91cc\u53ef\u4ee5\u88c5\u5907\u5230\u5feb\u6377\u952e*\u548c#\u53f7\u952e\u3002^\u67e5\u770b\u4efb\u52a1\uff1a\u5728\u8fd9\u91cc\u53ef\u4ee5\u67e5\u770b\u89d2\u8272\u6240\u63a5\u5230\u7684\u4e3b\u7ebf\u548c\u652f\u7ebf\u4efb\u52a1\u3002^\u56de\u4e3b\u57ce\u9547:\u5f53\u89d2\u8272\u5904\u4e8e\u4e3b\u57ce\u9547\u5916\u7684\u6218\u6597\u5173\u5361\u65f6\uff0c\u6309\u8fd9\u4e2a\u9009\u9879\uff0c\u73a9\u5bb6\u5c06\u4f1a\u56de\u5230\u4e3b\u57ce\u9547\u3002^\u5b58\u50a8\u6e38\u620f:\u5f53\u73a9\u5bb6\u5904\u4e8e\u4e3b\u57ce\u9547\u4e2d\u7684\u65f6\u5019\uff0c\u73a9\u5bb6\u53ef\u4ee5\u9009\u62e9\u624b\u52a8\u5b58\u50a8\u6e38\u620f\u8fdb\u5ea6\u3002\u5b58\u6863\u4e8c\u4e3a\u81ea\u52a8\u5b58\u6863\uff0c\u5f53\u73a9\u5bb6\u8fdb\u51fa\u57ce\u9547\u65f6\uff0c\u5b58\u6863\u4e8c\u5c06\u81ea\u52a8\u5b58\u50a8\u6e38\u620f\u8fdb\u5ea6^\u4efb\u52a1\u7cfb\u7edf:\u5728\u57ce\u9547\u91cc\uff0c\u73a9\u5bb6\u53ef\u4ee5\u4ece\u5404\u4e2aNPC\u8eab\u4e0a\u63a5\u5230\u5404\u79cd\u8d4f\u91d1\u4efb\u52a1\uff0c\u6bcf\u4e2aNPC\u8eab\u4e0a\u4e00\u6b21\u53ea\u80fd\u63a5\u53d7\u4e00\u4e2a\u4efb\u52a1\uff0c\u67e5\u770b\u4efb\u52a1\u548c\u653e\u5f03\u4efb\u52a1\u7684\u9009\u9879\u5728\u67e5\u770b\u4efb\u52a1\u5217\u8868\u91cc\u3002^\u6b66\u5668\u5347\u7ea7:\u73a9\u5bb6\u6240\u6301\u6709\u7684\u6b66\u5668\u53ef\u4ee5\u5728NPC\u5c71\u4e18\u4e4b\u738b\u90a3\u5347\u7ea7\u5c5e\u6027\uff0c\u6bcf\u6b21\u90fd\u5c06\u6d88\u8017\u4e00\u5b9a\u79cd\u7c7b\u7684\u7d20\u6750\u3002^\u5173\u5361\u8bf4\u660e:\u5f53\u73a9\u5bb6\u4ece\u57ce\u9547\u7684\u4efb\u610f\u51fa\u53e3\u51fa\u53bb\u65f6\uff0c\u5c06\u4f1a\u5230\u8fbe\u9009\u62e9\u5173\u5361\u754c\u9762\uff0c\u8fdb\u5165\u5173\u5361\u540e\u5b8c\u6210\u5173\u5361\u5219\u81ea\u52a8\u56de\u5230\u4e3b\u57ce\u9547\uff0c\u5728\u6218\u6597\u5173\u5361\u91cc\uff0c\u6e05\u5149\u6240\u6709\u602a\u7269\u901a\u5f80\u5176\u4ed6\u5730\u56fe\u7684\u4f20\u9001\u95e8\u5c31\u4f1a\u5f00\u542f\uff0c\u8bf7\u914d\u5408\u53f3\u4e0a\u89d2\u7684\u5fae\u7f29\u5730\u56fe\u67e5\u770b\u81ea\u5df1\u7684\u4f4d\u7f6e\u3002\u5728\u6218\u6597\u573a\u666f\u8fd8\u53ef\u4ee5\u9009\u62e9\u83dc\u5355\u4e2d\u7684\u56de\u4e3b\u57ce\u9547\u9000\u51fa\u5173\u5361\u3002\u800c\u5f53\u73a9\u5bb6\u6e05\u5173\u540e\uff0c\u5173\u5361\u4e0a\u5c06\u663e\u793a\u5173\u5361\u661f\u7ea7\u8bc4\u4ef7\u3002^^\u7cfb\u7edf\u83dc\u5355\u5219\u53ef\u8fdb\u884c\u6e38\u620f\u7cfb\u7edf\u8bbe\u7f6e\u548c\u9000\u51fa\u6e38\u620f\u3002"
        };
        // Taken from helpMenuItems.length. The help list has three entries, and pageTexts below
        // also holds three.
        helpMenuCount = helpMenuItems.length;
        playerName = "\u827e\u4e9a";
        objectList = new ObjectList();
        cursorY = -1;
        cursorX = -1;
        // Four icon ids.
        hudIconIds = new short[]{
                32, 22, 19, 26
        };
        mapVisible = false;
        areaNames = new String[]{
                "\u57ce\u5e02", "\u7b2c\u56db\u8857\u9053", "\u5854\u5361\u5bc6\u6797", "\u708e\u9f99\u9886\u57df", "\u54c0\u9e23\u6d1e\u7a74", "\u6df1\u6e0a\u4e4b\u95f4"
        };
        areaStars = new short[6];
        // Six ascending start indices, one for each of the six areaNames. areaStars and
        // areaVisited are sized 6 to match, so a new area needs an entry in all four arrays.
        areaStartIndex = new short[]{0, 11, 19, 41, 64, 97};
        areaVisited = new boolean[6];
        buttonCoords = new short[]{-999, -999, 180, 216, 133, 146, 43, 230, 20, 136, 114, 46};
        listItems = new String[]{
                "\u56de\u5230\u6e38\u620f", "\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"
        };
        // Holds the entry count (3), not a pixel position. pauseMenuHeight below uses it as its
        // row count.
        listItemCount = listItems.length;
        // Centres listItems.length rows of 21 pixels within 320 pixels, using integer division:
        // (320 - 3 * 21) / 2 = 128. The row pitch here is the fixed 21, not lineHeight.
        listY = (320 - listItems.length * 21) / 2;
        // Room for seven glyphs plus a 2-pixel border. With charWidth 12 this is 86.
        pauseMenuWidth = charWidth * 7 + 2;
        // One lineHeight per entry plus 2. With lineHeight 14 and three entries this is 44.
        pauseMenuHeight = lineHeight * listItemCount + 2;
        statusMenuItems = new String[]{
                "\u5c5e\u6027\u52a0\u70b9", "\u66f4\u6362\u88c5\u5907", "\u7269\u54c1\u9053\u5177", "\u67e5\u770b\u4efb\u52a1", "\u56de\u4e3b\u57ce\u9547", "\u5b58\u50a8\u6e38\u620f"
        };
        optionCount = (statusMenuItems.length);
        // The same centring for the six status entries: (320 - 6 * 21) / 2 = 97.
        optionsY = (320 - optionCount * 21) / 2;
        String[] ss = {
                "audio/midi", "audio/x-wav", "audio/mmf", "audio/amr", "audio/x-tone-seq"
        };
        selectedIndex = 0;
        // Starts at -1, which differs from the initial selectedIndex of 0, so the two never match
        // at start.
        lastIndex = -1;
        new ObjectList();
        // Fixed at 100 entries, so valid indices run from 0 to 99. Each array is allocated once
        // because the fields are final.
        switches = new short[100];
        savedSwitches = new short[100];
        transitionStep = 5;
        transitionIdle = true;
        transitionMode = 0;
        // The object cap starts at 180.
        maxObjects = 180;
        offsetIndex = 0;
        offsetStep = 1;
        mapCacheEnabled = true;
        activeList = new ObjectList();
        currentLevel = 0;
        currentLayer = 0;
        // coinCount2 and keyCount start at -1 rather than 0, which is outside any count reached by
        // adding to zero.
        coinCount2 = -1;
        keyCount = -1;
        initRunStats();
        itemSlots = new short[3];
        offsetY2 = 0;
        keyQueue = new int[32];
        leftSoftKey = 7;
        rightSoftKey = 6;
        // The wide glyph width is twice the narrow one (12 against 6). baseGlyphSize matches the
        // wide width.
        glyphHeight = 12;
        wideGlyphWidth = 12;
        narrowGlyphWidth = 6;
        baseGlyphSize = 12;
        animFrame = 0;
        // Each value is 5376 below the previous one, except the last two, which are equal.
        // cycleLength therefore counts 12 steps, with the final value held for two of them.
        colorCycle = new int[]{
                16773376, 16768000, 16762624, 16757248, 16751872, 16746496, 16741120, 16735744, 16730368, 16724992, 16719616, 16719616
        };
        // Follows the array length, so adding or removing values in colorCycle needs no other
        // change.
        cycleLength = colorCycle.length;
        // The bottom box is three text rows plus 4 pixels. With lineHeight 14 this gives boxHeight
        // 46, boxY 320 - 46 - 1 = 273, portraitY 183, nameBoxHeight 16 and nameBoxY 273 - 16 - 2 =
        // 255. All five values come from lineHeight, so a different font moves all of them
        // together.
        boxHeight = lineHeight * 3 + 4;
        boxY = 320 - boxHeight - 1;
        portraitY = boxY - 90;
        nameBoxHeight = lineHeight + 2;
        nameBoxY = boxY - nameBoxHeight - 2;
        // Holds each of 10 to 18 exactly once, in a fixed order. Keep that when editing, so no
        // index is repeated or lost.
        imageIndices = new int[]{
                14, 10, 16, 12, 18, 15, 11, 17, 13
        };
    }

    /** Retrieves the singleton instance of the game canvas instance.
     *
     * @return The game singleton.
     */
    public static GameCanvas getGame() {
        return XConnection.canvas;
    }

    /**
     * Create the game canvas
     *
     * @param connection The singleton of the game connections.
     */
    public GameCanvas(final XConnection connection) {
        super();
        this.setFullScreenMode(true);

        this.connection = connection;
        checkMessageClass();

        // dirty blocks main menu selection when no banner text exists at construction.
        this.dirty = bannerTextValue == null;
        // Index 0 starts at 1; a new game copies it into savedSwitches[0].
        switches[0] = 1;
        loadTextTables();

        loadImageNames();
        // loading font
        try {
            loadFontData(fResource);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // The thread starts last, so the tables and font above are loaded before this canvas's run
        // method begins.
        new Thread(this).start();
    }

    /**
     * The starting stats, points, gold and equipment of a run: set once by the static block, and
     * again by a new game.
     */
    private static void initRunStats() {
        health = (short) 2;
        mana = (short) 1;
        attack = (short) 10;
        defense = (short) 5;
        agility = (short) 1;
        intellect = (short) 1;
        goldBonus = (short) 2;
        gold = 500;
        equipSlots = new Item[6];
    }

    /**
     * Starts a transition to another state.
     *
     * @param state  The state to transition to.
     * @param flags  Flags to control the transition.
     * @param params Parameters used by the next state.
     */
    public final void requestState(final int state, final int flags, final Object[] params) {
        // Keys are cleared first so the key that asked for the transition is not seen again by the
        // next state.
        this.resetKeyState();
        this.frame = flags;
        this.pendingState = state;
        // This is recorded before beginTransition, since exitState and drawLoading work on the
        // state being left.
        this.previousState = this.currentState;
        // Flag bits: 0x1 shows the loading animation, 0x2 leaves the current state, 0x4 enters the
        // new one. For example, 7 does all three, 0x2 alone does not call the enter method, and
        // 0x6 swaps states with no animation.
        this.fadeEnabled = (flags & 1) != 0;

        this.beginTransition();

    }

    /**
     * Called during a transition to a new state, to load resources used by the next state.
     */
    private void enterPendingState() {
        // The game screen is drawn again unless the new state sets dialogActive.
        this.dialogActive = false;
        try {
            switch (this.pendingState) {
                case 1:
                    this.enterIntro();
                    break;
                case 10:
                    this.enterGame();
                    break;
                case 4:
                    this.enterMenu();
                    break;
                case 5:
                    this.showCredits();
                    break;
                case 6:
                    this.enterPageList();
                    break;

                case 20:
                    this.enterOptionsMenu();
                    break;
                case 21:
                    this.enterAreaSelect();
                    break;
                case 22:
                    this.enterSubMenu();
                    break;
                default:
                    break;
            }
        } catch (final Exception e) {
            // A failing enter method is logged and the transition still completes.
            e.printStackTrace();
        }
    }

    /**
     * Called during a transition to free resources used in the state being left.
     *
     * @param state The state being left.
     */
    private void exitState(final int state) {
        switch (state) {
            case 1:
                this.leaveIntro();
                break;
            case 10:
                this.leaveGame();
                break;
            case 4:
                this.leaveMenu();
                break;
            case 5:
                this.leaveCredits();
                break;
            case 6:
                this.leavePageList();
                break;
            case 21:
                this.leaveAreaSelect();
                break;
            case 22:
                this.leaveSubMenu();
                break;
        }
        // This runs after every exit so the freed resources can be collected before the next state
        // loads.
        System.gc();
    }

    /**
     * 游戏状态的外部循环 Called once per cycle, handles the input of the current state.
     */
    private void updateState() {
        // The order of checks sets priority: pause, transition, modal message, cutscene, open
        // component, then the state itself.
        this.updateKeyState();

        if (this.paused) {
            // press pause
            this.handlePauseInput();
            return;
        }

        if (this.active2) {
            // loading anim.
            return;
        }

        // A modal message takes all input until it is dismissed.
        if (this.messageShown && this.messageModal) {
            this.dismissMessage();
            return;
        }

        if (cutscene) {
            return;
        }

        if (this.getTopComponent() != null) {
            this.getTopComponent().update();
            return;
        }

        switch (this.currentState) {
            case 1:
                return;
            case 10:
                this.handleGameInput();
                break;
            case 4:
                this.updateMenu();
                break;
            case 5:
                this.updateCredits();
                break;
            case 6:
                this.updatePageList();
                break;
            case 34:
                this.updateGameOver();
                break;
            case 20:
                this.handleOptionsInput();
                break;
            case 22:
                this.handleSubMenuInput();
                break;
            case 21:
                this.handleAreaSelectInput();
                break;
            default:
                break;
        }
    }

    /**
     * Called once per cycle, updates the transition or the logic of the current state.
     */
    private void updateLogic() {
        if (this.active2) {
            // loading anim.
            this.updateLoading();
            return;
        }

        if (this.paused) {
            // press pause
            return;
        }

        if (cutscene) {
            return;
        }

        if (this.messageShown && this.messageModal) {
            this.updateMessage();
            return;
        }

        switch (this.currentState) {
            case 1:
                this.updateIntro();
                break;
            case 10:
                this.updateGame();
                break;
            case 5:
                this.scrollCredits();
                break;
            case 6:
                this.scrollPageList();
                break;
            default:
                break;
        }

        // A non-modal message updates after the state logic, so the game keeps running under it.
        if (this.messageShown && !this.messageModal) {
            this.updateMessage();
        }
    }

    /**
     * Draws the game screen.
     *
     * @param graphics The graphics context.
     */
    public final void paint(final Graphics graphics) {
        graphics.setFont(font);

        graphics.setClip(0, 0, 240, 340);

        if (this.active2) {
            if (this.fadeEnabled) {
                this.drawLoading(graphics);
            }

        } else {
            if (this.paused) {
                // pause
                this.drawPaused(graphics);
                // A pause returns here, so components and the transition overlay are not drawn
                // while paused.
                return;
            }
            if (this.messageShown && this.messageModal) {
                this.drawMessage(graphics);
            } else {
                switch (this.currentState) {
                    case 1:
                        this.drawIntro(graphics);
                        break;
                    case 10:
                        // Only the game screen is shifted, and the translation is undone so
                        // messages and components stay in place.
                        if (this.hasOffset) {
                            graphics.translate(this.offsetX, this.offsetY);
                            this.drawBackground(graphics);
                            graphics.translate(-this.offsetX, -this.offsetY);
                        } else {
                            this.drawBackground(graphics);
                        }
                        break;
                    case 4:
                        this.drawMenu(graphics);
                        break;

                    case 5:
                        this.drawCredits(graphics);
                        break;

                    case 6:
                        this.drawPageList(graphics);
                        break;

                    case 21:
                        this.drawAreaSelect(graphics);
                        break;

                    case 34:
                        this.drawGameOver(graphics);
                        break;

                    case 22:
                        this.drawSubMenu(graphics);
                        break;

                    case 20:
                        this.drawOptionsMenu(graphics);
                        break;
                    default:
                        break;
                }

                if (this.messageShown && !this.messageModal) {
                    this.drawMessage(graphics);
                }
            }
        }
        // Components are drawn over every state, even during loading.
        for (int i = 0; i < this.componentCount; i++) {
            // draw components if any
            this.components[i].draw(graphics);
        }

        this.drawTransition(graphics);
    }

    /**
     * Prepares a transition to a new state and, if the loading animation is enabled, starts the thread that advances it.
     */
    private void beginTransition() {
        resetTransition();
        this.focused = false;
        this.active2 = true;
        this.loadProgress = 0;
        this.progressStep = 1;

        if (this.fadeEnabled) {
            (new Thread() {
                private final GameCanvas game;

                {
                    this.game = GameCanvas.this;
                }

                public final void run() {
                    // This runs only when fading is enabled. It animates the loading view and
                    // moves loadProgress toward frameDelay every 50 ms, while updateLoading does
                    // the exit and enter work.
                    while (this.game.loadProgress != frameDelay) {
                        if (this.game.loadingView != null) {
                            this.game.loadingView.nextFrame();
                        }

                        this.game.loadProgress += this.game.progressStep;
                        if (this.game.focused) {
                            // This is an integer percentage, so the thread yields only on a pass
                            // that lands exactly on 90 percent.
                            if (((this.game.loadProgress * 100) / frameDelay) == 90) {
                                Thread.yield();
                            }

                            if (this.game.fadeEnabled) {
                                // Once the next state is prepared, each pass adds 4 more to the
                                // step, so the bar speeds up. After focusing at 10, progress goes
                                // 11, 16, 25, 38 with steps 1, 5, 9, 13.
                                this.game.progressStep += 4;
                            } else {
                                this.game.loadProgress = frameDelay;
                            }

                        }

                        // The loop above stops only when loadProgress equals frameDelay exactly,
                        // so any overshoot from the growing step has to be clamped here or the
                        // thread would never end.
                        if (this.game.loadProgress > frameDelay) {
                            this.game.loadProgress = frameDelay;
                        }

                        try {
                            if (this.game.fadeEnabled) {
                                this.game.repaint();
                                this.game.serviceRepaints();
                                Thread.sleep(50L);
                            }
                        } catch (final InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }).start();
            Thread.yield();

        }
    }

    /**
     * Drops the loading animation and releases its images.
     */
    private void resetLoading() {

        this.loadingView = null;

        releaseImageSet(34);

        discardImageSet(34);
    }

    /**
     * Updates a transition between two states.
     */
    private void updateLoading() {

        // This is the first call of a transition. The old state is released before the new one
        // loads, so its resources are freed first. Bit 0x2 runs exitState and loads the loading
        // animation; bit 0x4 runs enterPendingState.
        if (!this.focused) {
            if ((this.frame & 0x2) != 0) {
                this.exitState(this.previousState);

                this.loadImageSet(34);
                // load loading animation
                this.loadingView = new Actor();
                this.loadingView.init(0, 34, 0);
            }

            // Progress jumps to 10 once the work is done, and the fading thread carries it on to
            // frameDelay.
            this.loadProgress = 10;

            if ((this.frame & 0x4) != 0) {
                this.enterPendingState();
            }

            // Without fading, no thread advances loadProgress, so it is set to the end here and
            // the transition completes in this same call.
            if (!this.fadeEnabled) {
                this.loadProgress = frameDelay;
            }

            this.focused = true;
        }

        if (this.focused) {

            if (this.loadProgress >= frameDelay) {
                // finish loading
                this.active2 = false;
                // The state switches only when the bar is full. Until then, updateState and
                // updateLogic return early because active2 is set.
                this.currentState = this.pendingState;

                this.loadProgress = frameDelay;

                this.resetLoading();

                // With active2 cleared, this gives the new state its first update in the same
                // cycle.
                this.updateLogic();

            }
        }
    }

    /**
     * loading anim.
     *
     * @param graphics The graphics context to draw to.
     */
    private void drawLoading(final Graphics graphics) {

        // Coming from state 21, the previous screen is left visible under the loading animation.
        if (this.previousState != 21) {
            fillScreen(graphics, 0);
        }

        if (this.loadingView != null) {
            this.loadingView.draw(graphics, 120, 260, false, false);

            final int width = (120 * this.loadProgress) / frameDelay;

            // This covers the unfilled part of the 120-pixel bar from the right. Halfway through,
            // width is 60 and the rectangle spans x 120 to 180.
            graphics.fillRect(60 + width, 274, 120 - width, 14);
        }
    }

    /**
     * Initializes the intro state and loads its resources.
     */
    private void enterIntro() {
        preloadImages(introImages);
        this.introFrame = 0;
    }

    /**
     * Releases the intro state's resources.
     */
    private static void leaveIntro() {
        releaseImages(introImages);
    }

    /**
     * Updates the intro state and transitions to the main menu state, after a set amount of time.
     */
    private void updateIntro() {
        this.introFrame++;
        // After 90 updates the intro moves to the main menu using all three transition flags.
        if (this.introFrame > 90) {
            this
                    .requestState(4, 7, (Object[]) null);
        }
    }

    /**
     * Draws the intro logos.
     *
     * @param graphics The graphics context to draw to.
     */
    private void drawIntro(final Graphics graphics) {
        fillScreen(graphics, 16777215);

        // The intro shows three logos for 30 updates each.
        if (this.introFrame < 30) {
            graphics.drawImage(getImage(27), 120, 160, 3);
        } else if (this.introFrame < 60) {
            graphics.drawImage(getImage(30), 120, 160, 3);
        } else {
            fillScreen(graphics, 16777215);
            graphics.drawImage(getImage(21), 120, 160, 3);
        }
    }

    /**
     * Initializes the main menu state and loads its resources.
     */
    private void enterMenu() {
        loadQuests();
        loadItems();
        initLevelStats();
        this.verifyRecord(0);
        this.verifyRecord(1);
        this.loadRecordInfo(0);
        this.loadRecordInfo(1);

        getImage(33);
        getImage(24);
        getImage(20);

        this.menuIndex = 0;

        if (this.hasSaveData) {
            // A save exists, so the cursor starts on the load item.
            this.menuIndex = 1;
        }
    }

    /**
     * Releases the main menu state's resources.
     */
    private static void leaveMenu() {
        clearImages();

        releaseImage(33);

        releaseImage(24);
        releaseImage(20);
    }

    /**
     * Draws the main menu.
     *
     * @param graphics The graphics context to draw to.
     */
    private void drawMenu(final Graphics graphics) {

        fillScreen(graphics, 0);
        graphics.drawImage(getImage(33), 0, 0, 0);

        drawImageAtlas(graphics, this.menuIndex, getImage(24), 120, 285, 0, 17, 56, 14);

        if (this.menuIndex == 4) {
            if (soundOn) {
                drawImageAtlas(graphics, 0, getImage(20), 120, 285, 0, 0, 28, 14);
            } else {
                drawImageAtlas(graphics, 1, getImage(20), 120, 285, 0, 0, 28, 14);
            }
        }

        // When item 1 has no save, image 29 is drawn over its label.
        if (this.menuIndex == 1 && !this.hasSaveData) {
            drawImageAtlas(graphics, 0, getImage(29), 120, 285, 0, 17, 56, 14);
        }

        drawConfirmButton(graphics);
    }

    /**
     * Updates the main menu's logic, allowing the user to navigate through menu items. Controls can wrap.
     */
    private void updateMenu() {
        if (isKeyPressed(5)) {
            this.menuIndex--;

            if (this.menuIndex < 0) {
                // This wraps to the last item; the check below still applies if the last item is
                // 4.
                this.menuIndex = (mainMenuCount - 1);
            }

            // Item 4 is stepped over in both directions; moving up from 5 lands on 3.
            if (this.menuIndex == 4) {
                this.menuIndex = 3;
            }
        }

        if (isKeyPressed(10)) {
            this.menuIndex++;

            if (this.menuIndex > mainMenuCount - 1) {
                this.menuIndex = 0;
            }

            // Moving down from 3 lands on 5.
            if (this.menuIndex == 4) {
                this.menuIndex = 5;
            }
        }

        if (isKeyPressed(48)) {
            // Selection is ignored when no banner text was present at construction.
            if (this.dirty) {
                return;
            }

            switch (this.menuIndex) {
                case 0:// 进入游戏
                    if (this.hasSaveData) {
                        // With a save present, nothing is wiped yet; a message asks for
                        // confirmation first.
                        openMessageBox(this, "警告", "已经有存档，重新游戏将会覆盖旧存档确定继续？", -1, 0, true, null,
                                "newGame");
                    } else {
                        getGame().newGameRequested = true;
                        // Both save slots get fresh record tables, both saves are deleted and both
                        // play timers start now, before entering the game with all transition
                        // flags.
                        recordNames = new String[2];
                        recordLevels = new short[2];
                        playTimes = new long[2];
                        recordOk = new boolean[2];

                        deleteSave(0);
                        deleteSave(1);
                        playStarts[0] = playStarts[1] = System.currentTimeMillis();
                        getGame().requestState(10, 0x7, (Object[]) null);
                    }
                    break;
                case 1:// 载入游戏
                    if (this.hasSaveData) {
                        openSaveSlots(this, false);
                    }
                    break;
                case 2:// 游戏帮助
                    this.requestState(6, 0x4, (Object[]) null);
                    break;
                case 3:// 版权声明
                    this.requestState(5, 0x4, (Object[]) null);
                    break;
                case 4:// 音效
                    soundOn = !soundOn;
                    if (soundOn) {

                    }
                    break;
                case 5:// 退出
                    this.exitRequested = true;

                default:
                    break;
            }
        }
    }

    /**
     * 版权声明 Initializes the credits state and prepares to display the game credits.
     */
    private void showCredits() {

        initScroll(
                "本游戏由星河互动发行^全称：星河互动娱乐集团^简称：星河互动^英文名称：StarRiver^客服电话：00000000000^客服邮箱：service@publisher.example",
                16777215, 0, 236, 300, lineHeight, false, false);

    }

    /**
     * Releases the credits state's resources.
     */
    private void leaveCredits() {
        this.scrollTexts = null;
        System.gc();
    }

    /**
     * Handles input in the credits state, sending the player back to the main menu on key 64.
     */
    private void updateCredits() {

        if (isKeyPressed(64)) {

            // Only bit 0x2 is set, so the credits are released but enterMenu is not run again, and
            // the menu keeps its selected item.
            this.requestState(4, 0x2, (Object[]) null);
            return;
        }

        this.scrollUp();

    }

    /**
     * Advances the scrolling of the credits.
     */
    private void scrollCredits() {
        this.autoScrollStep();
    }

    /**
     * Draws the credits screen.
     *
     * @param graphics The graphics context to draw to.
     */
    private void drawCredits(final Graphics graphics) {
        fillScreen(graphics, 0);
        this.drawScrollPanel(graphics, 0, 0);

        this.drawBackButton(graphics);
    }

    /**
     * 游戏帮助 Initializes the help state with its first page.
     */
    private void enterPageList() {
        this.pageCursor = 0;

        // Each page change restarts the scroll with that page's text.
        initScroll(this.pageTexts[this.pageCursor], 16777215, 0, 232, 262, lineHeight, false, false);
        this.pageView = new Actor().init(0, 54, 21);
    }

    /**
     * Releases the helps state's resources.
     */
    private void leavePageList() {
        this.scrollTexts = null;
        this.pageView = null;
        System.gc();
    }

    /**
     * Handles input in the help state: going back to the main menu, or turning the pages with wrap-around.
     */
    private void updatePageList() {

        if (isKeyPressed(64)) {

            // These are the same flags as when leaving the credits: the help state is released and
            // the main menu resumes as it was.
            this.requestState(4, 0x2, (Object[]) null);

            return;
        }

        if (isKeyPressed(1)) {
            this.pageCursor--;
            if (this.pageCursor < 0) {
                this.pageCursor = (byte) (helpMenuCount - 1);
            }

            initScroll(this.pageTexts[this.pageCursor], 16777215, 0, 232, 262, lineHeight, false, false);
            return;
        }
        if (isKeyPressed(2)) {
            this.pageCursor++;
            // pageCursor is a byte, so the page count must fit in 127.
            if (this.pageCursor > helpMenuCount - 1) {
                this.pageCursor = 0;
            }
            initScroll(this.pageTexts[this.pageCursor], 16777215, 0, 232, 262, lineHeight, false, false);
            return;
        }

        this.scrollUp();
    }

    /**
     * Advances the scrolling of the help page.
     */
    private void scrollPageList() {
        this.autoScrollStep();
    }

    /**
     * Draws the help screen with the title and text of the current page.
     *
     * @param graphics The graphics context to draw to.
     */
    private void drawPageList(final Graphics graphics) {
        fillScreen(graphics, 0);

        this.pageView.draw(graphics, 120, 160, false, false);
        graphics.setColor(16777215);
        graphics.drawString(helpMenuItems[this.pageCursor], 120, 16, 0x11);

        this.drawScrollPanel(graphics, 4, 38);

        this.drawBackButton(graphics);

    }

    /**
     * Handles input in state 34.
     */
    private void updateGameOver() {
        if (isKeyPressed(112)) {
            newGame(false);
        }
    }

    /**
     * Draws state 34.
     *
     * @param graphics The graphics context to draw to.
     */
    private void drawGameOver(final Graphics graphics) {
        graphics.drawImage(getImage(25), 120, 160, 3);
        this.drawBackButton(graphics);
    }

    /**
     * Enters the game state, and initializes the game's resources.
     */
    private void enterGame() {
        comboCount = 0;
        fadeDone = false;
        levelWon = false;
        bonusCount = 0;
        waitTicks = 0;
        objectList.clear();
        transitionIdle = true;

        showBoss = false;
        bossView = null;

        cutscene = false;

        blockInput = false;
        showBoss = false;

        // There are three ways in: dirtyFlag restarts the level and keeps progress,
        // newGameRequested wipes progress, and otherwise the saved level and layer are resumed.
        if (this.dirtyFlag) {
            mapTick = 0;
            resetSkillCooldowns();
            actionQueue = new short[64];
        } else if (this.newGameRequested) {
            // Entries from index 2 on are cleared. Entries 0 and 1 of savedSwitches copy switches,
            // which the constructor sets to 1 at index 0.
            for (int i = 2; i < GameCanvas.switches.length; i++) {
                switches[i] = 0;
                savedSwitches[i] = 0;
            }

            savedSwitches[0] = switches[0];
            savedSwitches[1] = switches[1];

            mapTick = 0;
            resetSkillCooldowns();
            Actor.player = null;

            coinCount2 = -1;
            keyCount = -1;
            cursorY = -1;
            cursorX = -1;

            currentLevel = 0;
            currentLayer = 0;
            currentArea = 28;
            // Dropping the visited grids makes loadMap allocate new ones for every layer.
            mapVisited = null;
            actionQueue = new short[64];

            // A new run: dropping the tables makes the loaders start over, with fresh quest flags
            // and items with no count, equipped flag or upgrade; the rest of the run's values
            // go back to those of the static block.
            events = null;
            items = null;
            loadQuests();
            loadItems();
            clearTasks();
            clearCounters();
            initRunStats();
            areaVisited = new boolean[6];
            areaStars = new short[6];
            currentExp = 0;
            stamina = spirit = critRate = dodgeRate = hitRate = expBonus = 0;
        } else {
            // The game resumes from the save only when in game and no dialog has been shown;
            // otherwise the current level and layer stay as they are.
            if (!dialogShown && inGame) {
                if (savedMap == 0) {
                    this.saveGame(1);
                }

                currentLevel = savedStage;

                currentLayer = savedMap;

                mapTick = 0;
                coinCount2 = -1;
                keyCount = -1;
                // Setting both to -1 tells loadMap to pick a new marked cell.
                cursorY = -1;
                cursorX = -1;
                mapVisited = null;
            }

        }

        // Order matters: loadMap allocates mapVisited for the current layer, and the actor loop
        // below reads it.
        allocObjectList();
        loadMap();
        loadLevel(currentLevel);
        initLevel();

        loadMap(currentLevel);

        // Element 1 of startPosition is passed first and element 0 second.
        clampCamera(startPosition[1], startPosition[0]);

        // Every image set named in spawnTable is loaded before the actors are reset and shown.
        for (int i = 0; i < spawnTable.length; i++) {
            short spawn;
            loadImageSet((int) (spawn = spawnTable[i]));
        }

        setupViewport();

        loadedCount = 0;

        actorCount = 0;
        for (short index = 0; index < GameCanvas.spawnCount; index++) {
            Actor actor = GameCanvas.actors[index];
            actor.reset();
            actor = GameCanvas.actors[index];

            // On a cell already visited, actors with info flag 4 take action 24, and types 35 to
            // 39 move to an odd state: state 2 becomes 3, and state 3 stays 3.
            if (mapVisited[currentLayer][playerCol][playerRow]) {
                if ((actor.imageSet.flags & 4) != 0) {
                    actor.setAnimation(24, true);
                } else {
                    if (actor.type == 35 || actor.type == 36 || actor.type == 37 || actor.type == 38 || actor.type == 39) {

                        // move on to the odd state
                        if (GameCanvas.actors[index].getState() % 2 == 0) {
                            actor.setState(GameCanvas.actors[index].getState() + 1, true);
                        } else {
                            actor.setState(GameCanvas.actors[index].getState(), true);
                        }
                        actor.applyState();
                    }
                }

            } else {
                // On an unvisited cell, actors with flag 256 take action 68 unless the player
                // stands on the marked cell, that is, cursorY equals playerCol and cursorX equals
                // playerRow.
                if (actor.hasFlag(256)) {
                    if ((cursorY != playerCol) || (cursorX != playerRow)) {
                        actor.setAnimation(68, true);
                    }
                }
            }

            addVisibleObject(index);
            actorCount++;
        }

        // After a new game the player is null, so a fresh one is created; otherwise the existing
        // player is kept.
        if (Actor.player == null) {
            Actor.player = new Actor().init(0, 1, 0);
        }

        this.drawFocusObject(Actor.player);
        this.getGame().setTargetX(levelView.x, 0, 0, true);
        this.getGame().setTargetY(levelView.baseY, 0, 0, true);

        this.getGame().updateScroll();
        loadImageSet(2);
        loadImageSet(3);
        loadImageSet(56);

        loadImageSet(51);

        getImage(32);
        getImage(22);
        getImage(19);

        hudView = new Actor().init(0, 55, 0);
        counterView = new Actor().init(0, 3, 5);
        // Both flags are cleared after loading, so the next entry resumes instead of restarting
        // again.
        this.newGameRequested = false;
        this.dirtyFlag = false;
        // switches[2] is 1 only while the game state is active; leaveGame sets it back to 0.
        switches[2] = 1;
        for (int i = 50; i <= 69; i++) {
            switches[i] = 0;
        }

        // One update runs now so the first drawn frame already has the actors and camera in place.
        updateGame();
    }

    /**
     * Updates the running game: adds new actors, updates all actors, removes the dead ones, and moves the camera.
     */
    private void updateGame() {

        System.currentTimeMillis();
        if (cutscene) {
            return;
        }
        // Flags 0x6 leave the game and enter state 34 without the loading animation.
        if (this.gameOverRequested) {
            this.getGame().requestState(34, 0x6, (Object[]) null);

            this.gameOverRequested = false;
            return;
        }

        updateQuestStates();

        // Actors added during the last update are moved into the live range starting at
        // actorCount. actorCount grows only after the loop, so each index is computed from the old
        // count.
        if (objectsAdded > 0) {
            for (int i = 0; i < objectsAdded; i++) {
                short index = (short) (i + actorCount);
                swapObjects(actors, index, nextActorIndex);
                actors[index].index = index;
                actors[nextActorIndex].spawn();
                addVisibleObject(index);
                nextActorIndex++;
            }
            actorCount += objectsAdded;
            objectsAdded = 0;
        }

        // Tick order: type 0 actors first, skipping empty slots and those with flag 8, then the
        // player, then all other actors. The player is excluded from the last pass.
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]) == null) {
                continue;
            }
            if (actor.hasFlag(8)) {
                continue;
            }
            if (actor.type == 0) {
                actor.tick();
            }
        }
        Actor.player.tick();
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]).type == 0) {
                continue;
            }
            if (actor == Actor.player) {
                continue;
            }
            actor.tick();
        }

        // After the level ends, the first tick calls updateActors(false) once. For the first 20
        // ticks each update sleeps 90 ms, about 1.8 s in all, and waitTicks keeps counting after
        // that.
        if (allActorsDead()) {
            if (waitTicks == 0) {
                updateActors(false);
            }

            if (waitTicks < 20) {
                try {
                    Thread.sleep(90L);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }
            waitTicks++;
        } else if (Actor.player.hasFlag(4)) {

            // The same slowdown applies when the player has flag 4.
            if (waitTicks < 20) {
                try {
                    Thread.sleep(90L);
                } catch (final InterruptedException e) {

                    e.printStackTrace();
                }
            }

            waitTicks++;
        }

        // Actors with flag 64 are removed only after every actor has ticked, so none is removed
        // mid-pass.
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]).hasFlag(64)) {
                this.removeObject(actor.index);
            }
        }

        // Sorting each update sets the drawing order that drawBackground uses.
        sortActors(effects, loadedCount);

        // The camera follows bossView when one is set, otherwise levelView.
        if (bossView != null) {
            this.setTargetX(bossView.x, bossView.cameraSpeedX, bossView.cameraAccelX, false);
            this.setTargetY(bossView.y, bossView.cameraSpeedY, bossView.cameraAccelY, false);
        } else {
            this.setTargetX(levelView.x, levelView.cameraSpeedX, levelView.cameraAccelX, false);
            this.setTargetY(levelView.y, levelView.cameraSpeedY, levelView.cameraAccelY, false);
        }

        this.updateScroll();

    }

    /**
     * 画一帧 Draws the game screen: the background, the actors and the HUD.
     *
     * @param g The graphics context to draw to.
     */
    private void drawBackground(final Graphics g) {

        if (dialogActive) {
            return;
        }

        long t = System.currentTimeMillis();

        drawFrame(g);

        t = System.currentTimeMillis() - t;

        this.profileLog[5] = "drawBackground " + t;

        System.currentTimeMillis();

        for (int i = 0; i < loadedCount; i++) {
            effects[i].render(g);
        }

        drawHpBar(g);

        this.hudView.nextFrame();
        // Each bar is the value clamped to its maximum and scaled to 82 pixels; for example, 30 of
        // 120 HP gives 20 pixels. maxHp, maxMp and nextLevelExp must not be 0.
        int lineWidth = ((Actor.player.hp > Actor.player.maxHp ? Actor.player.maxHp : Actor.player.hp) * 82) / Actor.player.maxHp;

        g
                .setColor(0xFF1F20);

        g.fillRect(34, 5, lineWidth, 5);

        // mp
        lineWidth = ((Actor.player.mp > Actor.player.maxMp ? Actor.player.maxMp : Actor.player.mp) * 82) / Actor.player.maxMp;
        g.setColor(0x66FF);
        g.fillRect(34, 15, lineWidth, 5);

        lineWidth = ((currentExp > nextLevelExp ? nextLevelExp : currentExp) * 82) / nextLevelExp;
        g.setColor(0xF1C100);
        g.fillRect(34, 25, lineWidth, 5);

        this.hudView.paintFrame(g, 0, 0, 0, 0, false, false);
        drawNumberText(g, getImage(31), String.valueOf(Actor.player.level),
                "0123456789", 14, 24, digitWidth, 7, 17, 1, 2);

        this.hudView.paintFrame(g, 0, 296, 1, 0, false, false);

        // An ID of 0 or below means an empty slot.
        drawItem(g, itemSlots[0] <= 0 ? null : items[itemSlots[0]], 46, 302, true, true);
        drawItem(g, itemSlots[1] <= 0 ? null : items[itemSlots[1]], 72, 302, true, true);

        g.setColor(255 << 16);
        ResultHolder[] stats = this.skillsForClass();
        for (int slot = 0; slot < stats.length; slot++) {

            ResultHolder stat = stats[slot];
            // An icon is drawn unless mp is short and the skill is already fully charged.
            if (Actor.player.mp >= stat.cost) {
            } else {
                if (stat.cooldown >= stat.cooldownTime) {
                    continue;
                }
            }

            // The clip reveals the icon in proportion to its charge: a charge of 5 of 10 shows 9
            // of the 18 pixels.
            g.setClip(98 + (slot * 26), 302, (stat.cooldown * 18) / stat.cooldownTime, 18);
            g.drawImage(getImage(hudIconIds[slot]), 98 + (slot * 26), 302, 0);
            // The clip is restored for the rest of the HUD.
            g.setClip(0, 0, 240, 320);
        }

        // The counter appears only from a combo of 2.
        if (comboCount > 1) {
            this.counterView.nextFrame();
            // In state 2 the counter is drawn only once its animation finishes, and then it falls
            // back to state 1.
            if (this.counterView.getState() == 2) {
                if (this.counterView.animationDone) {
                    this.counterView.setState(1, true);
                    this.counterView.drawFrame(g, 70, 40, 6, false, false);
                }
            } else {

                this.counterView.drawFrame(g, 70, 40, 5, false, false);
            }
            Image image;
            // The counter image holds the ten digits side by side, so one digit is a tenth of its
            // width.
            int digit = (image = images[counterView.imageSet.imageIds[counterView.getState()]]).getWidth() / 10;
            drawNumberText(g, image, String.valueOf(comboCount),
                    "0123456789", 70, 40, digit, image.getHeight(), 24, 1, 3);
        }

        drawMap(g);

        System.currentTimeMillis();
        System.currentTimeMillis();
    }

    /**
     * 控制改变 Handles input for the running game.
     */
    private void handleGameInput() {
        // With the options drawing off, an open component takes the input instead of the game.
        if (this.getTopComponent() != null && !this.drawOptions) {
            this.getTopComponent().update();
            return;
        }
        if (cutscene || blockInput || this.paused
                || this.messageShown) {
            return;
        }
        if (isKeyPressed(64)) {
            // Keys are cleared so the press that opens the menu is not also taken by the menu.
            this.resetKeyState();
            this.openOptionsMenu();
            return;
        }
        if (isKeyPressed(32)) {
            this.resetKeyState();
            this.openSubMenu();

        }
    }

    /**
     * Releases the game state's resources.
     */
    private void leaveGame() {
        // This undoes the flag set in enterGame.
        switches[2] = 0;
        objectList.clear();
        cachedTable = null;
        this.previewView = null;
        this.musicPanel = null;

        clearMapHeader();

        clearLayers();
        clearImages();
        resetLoadState();
        resetLevel();

        clearObjectList();
        resetScrollState();
        clearMapData();

        releaseResources();

        System.gc();

    }

    /**
     * Loads the current layer's tiles from its resource and, if no marked cell is chosen yet, picks a random one.
     */
    private static void loadMap() {

        // loading graphic map
        tileImage = getImage(28);

        // The array is allocated once; enterGame sets it to null to start over.
        if (mapVisited == null) {
            // There are six layers, so currentLayer must stay within 0 to 5. The grids survive
            // later loads, so visited cells are kept when returning to a layer.
            mapVisited = new boolean[6][][];
        }

        playerObject = new Actor().init(0, 55, 3);
        DataInputStream resourceAsStream;

        try {

            // The header is a byte, the value format byte, two shorts not used here, then width
            // and height. Tiles follow row by row in that format.
            resourceAsStream = openResource("/mm" + currentLayer);
            resourceAsStream.readByte();
            final byte valueFormat = resourceAsStream.readByte();
            resourceAsStream.readShort();
            resourceAsStream.readShort();
            mapWidth = resourceAsStream.readShort();
            mapHeight = resourceAsStream.readShort();

            mapTiles = new short[mapHeight][mapWidth];

            if (mapVisited[currentLayer] == null) {
                mapVisited[currentLayer] = new boolean[mapHeight][mapWidth];
            }

            for (int j = 0; j < mapHeight; j++) {
                for (int k = 0; k < mapWidth; k++) {

                    mapTiles[j][k] = (short) readValue(resourceAsStream, valueFormat, true);
                }

            }

            // This runs only when no marked cell is chosen yet. A second block with the same
            // header layout holds one byte per cell, and any non-zero byte marks a cell.
            if ((cursorY == -1) && (cursorX == -1)) {
                ObjectList list = new ObjectList();
                resourceAsStream.readByte();
                resourceAsStream.readByte();

                resourceAsStream.readShort();
                resourceAsStream.readShort();

                resourceAsStream.readShort();
                resourceAsStream.readShort();

                // The counters are bytes, so this pass relies on maps no taller or wider than 127
                // cells.
                for (byte b = 0; b < mapHeight; b++) {
                    for (byte b2 = 0; b2 < mapWidth; b2++) {

                        if ((resourceAsStream.readByte() - 1) != -1) {
                            list.add(new byte[] {b, b2});
                        }
                    }
                }

                // One marked cell is chosen at random; if there are none, cursorY and cursorX stay
                // -1.
                if (list.size > 0) {
                    byte[] array2;
                    cursorY = (array2 = (byte[]) list.get(randomRange(0, list.size - 1)))[0];
                    cursorX = array2[1];
                }
            }

            resourceAsStream.close();

            mapBytes = null;
            System.gc();

        } catch (final Exception ex) {
        }

    }

    public static void markVisited(boolean visible, boolean all) {
        mapVisible = visible;
        if (mapVisited == null) {
            return;
        }
        if (all) {
            for (int row = 0; row < mapVisited[currentLayer].length; row++) {
                for (int col = 0; col < mapVisited[currentLayer][row].length; col++) {
                    mapVisited[currentLayer][row][col] = true;
                }
            }
        }
        // The player's own cell is always marked. The first index is playerCol, matching drawMap,
        // where playerCol is compared with the row.
        mapVisited[currentLayer][playerCol][playerRow] = true;
    }

    /**
     * Keeps a 3x3 window around the player. windowCol is its first column and windowRow its first
     * row, each one cell before the player and held within 0..size-3. With mapWidth 10, playerRow
     * 9 gives 8, clamped to 7, so columns 7 to 9 show. On a map under three cells wide or high the
     * upper clamp can go negative; drawMap clamps again.
     */
    private static void clampCamera(int playerCol, int playerRow) {
        GameCanvas.playerRow = playerRow;
        GameCanvas.playerCol = playerCol;
        windowCol = playerRow - 1;
        windowRow = playerCol - 1;
        if (windowCol < 0) {
            windowCol = 0;
        } else if (windowCol >= mapWidth - 3) {
            windowCol = mapWidth - 3;
        }
        if (windowRow < 0) {
            windowRow = 0;
            return;
        }
        if (windowRow >= mapHeight - 3) {
            windowRow = mapHeight - 3;
        }
    }

    public static void resetVisited(boolean all) {
        if (mapVisited == null) {
            return;
        }
        if (all) {
            for (int row = 0; row < mapVisited.length; row++) {
                for (int col = 0; col < mapVisited[row].length; col++) {
                    for (int idx = 0; idx < mapVisited[row][col].length; idx++) {
                        mapVisited[row][col][idx] = false;
                    }
                }
            }
        } else {
            for (int row = 0; row < mapVisited[currentLayer].length; row++) {
                for (int col = 0; col < mapVisited[currentLayer][row].length; col++) {
                    mapVisited[currentLayer][row][col] = false;
                }
            }
        }
    }

    private static void resetLevel() {
        tileImage = null;
        releaseImage(28);
        mapTiles = null;
        playerObject = null;
        releaseImageSet(55);
        discardImageSet(55);
        mapWidth = 0;
        mapHeight = 0;
        playerRow = 0;
        playerCol = 0;
        windowCol = 0;
        windowRow = 0;
    }

    private static void drawMap(Graphics graphics) {
        if (!mapVisible) {
            return;
        }
        playerObject.nextFrame();
        playerObject.draw(graphics, 240, 0, false, false);
        // The window covers columns windowCol..windowCol+2 and rows windowRow..windowRow+2. endRow
        // bounds the columns and endCol the rows.
        int startCol = windowCol;
        int endRow = windowCol + 2;
        int startRow = windowRow;
        int endCol = windowRow + 2;
        if (startRow < 0) {
            startRow = 0;
        }
        if (endCol >= mapHeight) {
            endCol = mapHeight - 1;
        }
        if (startCol < 0) {
            startCol = 0;
        }
        if (endRow >= mapWidth) {
            endRow = mapWidth - 1;
        }
        graphics.setColor(2368549);
        for (int row = startRow; row <= endCol; row++) {
            for (int col = startCol; col <= endRow; col++) {
                // lower 12 bits: tile number plus one, upper 4 bits: drawing flag
                short tile = mapTiles[row][col];
                int tileIndex = (tile & 0xfff) - 1;
                int tileFlag = (tile & 0xf000) >> 12;
                // Columns start at x = 202 and step 12 pixels, so with windowCol 4, column 5 is
                // drawn at 214. srcX is the vertical position, 0, 12 or 24 for the window's three
                // rows. drawY is the tile's x offset in the strip of 12-pixel cells in tileImage.
                int drawX = 204 + col * 12 - windowCol * 12 - 2;
                int srcX = row * 12 - windowRow * 12;
                int drawY = tileIndex * 12;
                // Tile value 0 gives index -1 and is skipped. Other tiles show only once visited,
                // while the cursor (strip offset 108) and the player marker (offset 96) are drawn
                // regardless.
                if (tileIndex >= 0 && mapVisited[currentLayer][row][col]) {
                    drawImageRegionCentered(graphics, tileImage, drawY, 0, 12, 12,
                                            tileFlag, drawX, srcX, 0);
                }
                if (cursorX == col && cursorY == row) {
                    drawImageRegionCentered(graphics, tileImage, 108, 0, 12, 12, 0, drawX,
                                            srcX, 0);
                }
                if (playerRow == col && playerCol == row) {
                    drawImageRegionCentered(graphics, tileImage, 96, 0, 12, 12, 0, drawX,
                                            srcX, 0);
                }
            }
        }
    }

    public final void resume() {
        paused = false;
        resetKeyState();
    }

    private void drawPaused(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(0);
        graphics.drawString("游戏暂停", 120, 160, 17);
        graphics.setColor(16777215);
        // White is drawn one pixel right of and below the black copy, leaving a dark edge on the
        // upper left. Anchor 17 is HCENTER | TOP.
        graphics.drawString("游戏暂停", 120 + 1, 160 + 1, 17);
        drawCancelButton(graphics);
    }

    private void handlePauseInput() {
        if (isKeyPressed(64)) {
            resume();
        }
    }

    private void enterAreaSelect() {
        selectedArea = 1;
        // The default selection is 1 plus the number of unlocked areas among indices 2 to 5.
        for (int idx = 2; idx < 6; idx++) {
            if (areaVisited[idx]) {
                selectedArea++;
            }
        }
        for (int idx = 0; idx < switches.length; idx++) {
            // Snapshot of switches. newGame(false) copies it back, restoring the values from when
            // this menu opened.
            savedSwitches[idx] = switches[idx];
        }
        getImage(4);
        getImage(0);
        getImage(6);
        getImage(2);
        getImage(8);
        getImage(5);
        getImage(1);
        getImage(7);
        getImage(3);
    }

    private static void leaveAreaSelect() {
        releaseAllImages();
    }

    private void handleAreaSelectInput() {
        if (isKeyPressed(1)) {
            byte count = 1;
            // The upper limit is the number of unlocked areas among indices 1 to 5. With none
            // unlocked, a press sets the selection to 0.
            for (int idx = 1; idx < 6; idx++) {
                if (areaVisited[idx]) {
                    count++;
                }
            }
            selectedArea++;
            if (selectedArea + 1 > count) {
                selectedArea = (byte) (count - 1);
                return;
            }
        } else if (isKeyPressed(2)) {
            selectedArea--;
            if (selectedArea < 1) {
                selectedArea = 1;
                return;
            }
        } else if (isKeyPressed(48)) {
            // Only an unlocked area can be entered. Its start stage comes from areaStartIndex.
            if (areaVisited[selectedArea]) {
                inGame = true;
                savedStage = areaStartIndex[selectedArea];
                savedMap = (short) selectedArea;
                flagSelect = false;
                resetTransition();
                getGame().requestState(10, 7, (Object[]) null);
                return;
            }
        } else if (isKeyPressed(64)) {
            newGame(false);
        }
    }

    public static void unlockArea(int index) {
        areaVisited[index] = true;
    }

    private void drawAreaSelect(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.drawImage(getImage(4), 0, 0, 0);
        if (areaVisited[0]) {
            graphics.drawImage(getImage(0), buttonCoords[0], buttonCoords[1], 0);
        }
        if (areaVisited[1]) {
            graphics.drawImage(getImage(6), buttonCoords[2], buttonCoords[3], 0);
        }
        if (areaVisited[2]) {
            graphics.drawImage(getImage(2), buttonCoords[4], buttonCoords[5], 0);
        }
        if (areaVisited[3]) {
            graphics.drawImage(getImage(8), buttonCoords[6], buttonCoords[7], 0);
        }
        if (areaVisited[4]) {
            graphics.drawImage(getImage(5), buttonCoords[8], buttonCoords[9], 0);
        }
        if (areaVisited[5]) {
            graphics.drawImage(getImage(1), buttonCoords[10], buttonCoords[11], 0);
        }
        for (byte idx = 0; idx < 6; idx++) {
            if (areaStars[idx] > 0) {
                for (int count = 0; count < areaStars[idx]; count++) {
                    // Draws one icon per star, 11 pixels apart and 28 pixels below the
                    // area's button. buttonCoords holds an x,y pair per area index.
                    graphics.drawImage(getImage(3), buttonCoords[idx * 2] + count * 11,
                                       buttonCoords[idx * 2 + 1] + 28, 0);
                }
            }
            if (selectedArea == idx) {
                // The marker sits 2 pixels left of and 11 pixels above the selected button.
                graphics.drawImage(getImage(7),
                                   buttonCoords[idx * 2] - 2,
                                   buttonCoords[idx * 2 + 1] - 11, 0);
            }
        }
        graphics.setColor(16777215);
        drawText(graphics, areaNames[selectedArea], 120, 281, 17);
        // Right-aligned to the 240-pixel edge by subtracting the measured width.
        drawText(graphics, "进入", 240 - measureText("进入"),
                 320 - glyphHeight, 0);
        drawText(graphics, "回主城镇", 0, 320 - glyphHeight, 0);
    }

    private void drawHpBar(Graphics graphics) {
        Actor selected = null;
        // The last actor in the list with showHpBar set wins. If none has it, no bar is drawn.
        for (int idx = 0; idx < objectList.size; idx++) {
            Actor candidate;
            if ((candidate = (Actor) objectList.get(idx)).showHpBar) {
                selected = candidate;
            }
        }
        if (selected != null) {
            hudView.paintFrame(graphics, 0, 275, 2, 0, false, false);
            int half = selected.maxHp / 2;
            int remaining;
            // Each row of the two-row bar stands for half of maxHp, scaled to 220 pixels. With
            // maxHp 100 and hp 80, half is 50 and remaining is 30, so the lower row is 30 * 220 /
            // 50 = 132 wide under a full upper row. With hp 20 only the upper row is drawn, 20 *
            // 220 / 50 = 88 wide. A maxHp below 2 makes half zero and the division throws.
            int barWidth = ((remaining = selected.hp - half) > 0 ? remaining : selected.hp) * 220 / half;
            graphics.setColor(5303296);
            if (remaining > 0) {
                graphics.fillRect(19, 278, 220, 7);
                graphics.fillRect(19, 288, barWidth, 7);
            } else {
                graphics.fillRect(19, 278, barWidth, 7);
            }
            graphics.setColor(6654423);
            graphics.drawRect(19, 278, 220, 7);
            graphics.drawRect(19, 288, 220, 7);
            graphics.setColor(2766696);
            graphics.drawRect(20, 279, 218, 5);
            graphics.drawRect(20, 289, 218, 5);
        }
    }

    public final void showMessage(String text, boolean hasButton, boolean autoHide) {
        messageModal = hasButton;
        messageTimer = 0;
        messageText = text;
        messageShown = true;
        messageAutoHide = autoHide;
        // Shift binds more loosely than subtraction, so this is (240 - boxWidth) >> 1, which
        // centres a box of text width plus 4 on the 240-pixel screen. A 100-pixel string gives
        // (240 - 104) >> 1 = 68.
        messageX = 240 - (font.stringWidth(messageText) + 4)>>1;
        if (currentState == 10) {
            cursor = 106;
            return;
        }
        // Outside state 10 the same precedence rule centres the box vertically on the 320-pixel
        // screen. In state 10 it sits at y = 106.
        cursor = 320 - (lineHeight + 4) >> 1;
    }

    private void hideMessage() {
        messageText = null;
        messageShown = false;
    }

    private void updateMessage() {
        // Auto-hiding messages disappear on the 31st update, when the timer passes 30.
        if (messageAutoHide) {
            messageTimer++;
            if (messageTimer > 30) {
                hideMessage();
            }
        }
    }

    private void dismissMessage() {
        // Key 16 can dismiss only messages that have buttons and do not auto-hide.
        if (messageModal && !messageAutoHide && isKeyPressed(16)) {
            hideMessage();
            resetKeyState();
        }
    }

    private void drawMessage(Graphics graphics) {
        // messageShown marks a message as shown. showMessage sets it together with messageText,
        // which the width calculation needs non-null.
        if (!messageShown) {
            return;
        }
        int width = font.stringWidth(messageText) + 4;
        int height = lineHeight + 4;
        graphics.setColor(1118992);
        graphics.fillRect(messageX, cursor, width, height);
        graphics.setColor(16777215);
        graphics.drawRect(messageX, cursor, width, height);
        graphics.setColor(16777215);
        graphics.drawString(messageText, messageX + 2, cursor + 2, 0);
        if (messageModal) {
            drawConfirmButton(graphics);
            drawBackButton(graphics);
        }
    }

    private void enterOptionsMenu() {
        blockInput = true;
        optionIndex = 0;
        musicPanel = new Actor().init(-1, 54, 0);
    }

    private void openOptionsMenu() {
        requestState(20, 4, (Object[]) null);
        resetKeyState();
    }

    private void closeOptionsMenu() {
        blockInput = false;
        musicPanel = null;
        requestState(10, 0, (Object[]) null);
        resetKeyState();
    }

    private void drawOptionsMenu(Graphics graphics) {
        drawBackground(graphics);
        if (!drawOptions) {
            return;
        }
        for (int idx = 0; idx < listItems.length; idx++) {
            if (soundOn) {
                // The music label is rewritten in place in the shared listItems array, so it names
                // the action opposite to the current soundOn state.
                if (listItems[idx].endsWith("打开音乐")) {
                    listItems[idx] = "关闭音乐";
                }
            } else if (listItems[idx].endsWith("关闭音乐")) {
                listItems[idx] = "打开音乐";
            }
            if (idx == optionIndex) {
                graphics.setColor(16776960);
                // musicPanel must have been created by enterOptionsMenu before this draws. Rows are
                // 21 pixels apart, with the label 4 pixels below each frame.
                musicPanel.paintFrame(graphics, 120, listY + idx * 21, 1, 17, false, false);
            } else {
                graphics.setColor(16777215);
                musicPanel.paintFrame(graphics, 120, listY + idx * 21, 0, 17, false, false);
            }
            drawText(graphics, listItems[idx], 120, listY + idx * 21 + 4, 17);
        }
        drawConfirmButton(graphics);
        drawCloseButton(graphics);
    }

    private void handleOptionsInput() {
        if (isKeyPressed(4)) {
            optionIndex--;
            // Up and down wrap around at the list ends.
            if (optionIndex < 0) {
                optionIndex = listItems.length - 1;
                return;
            }
        } else if (isKeyPressed(8)) {
            optionIndex++;
            if (optionIndex > listItems.length - 1) {
                optionIndex = 0;
                return;
            }
        } else {
            if (isKeyPressed(48)) {
                resetKeyState();
                switch (optionIndex) {
                    case 0:
                        closeOptionsMenu();
                        return;
                    case 1:
                        closeOptionsMenu();
                        exitState(10);
                        requestState(4, 7, (Object[]) null);
                        return;
                    case 2:
                        exitRequested = true;
                        break;
                }
                return;
            }
            if (isKeyPressed(64)) {
                resetKeyState();
                closeOptionsMenu();
            }
        }
    }

    public final void newGame(boolean keepProgress) {
        resetKeyState();
        resetTransition();
        if (currentState != 21) {
            exitState(previousState);
        }
        savedMap = 0;
        inGame = true;
        currentLayer = 0;
        savedStage = 3;
        currentLevel = 3;
        if (!keepProgress) {
            // Without keepProgress, switches is restored from the savedSwitches snapshot taken in
            // enterAreaSelect.
            for (int idx = 0; idx < switches.length; idx++) {
                switches[idx] = savedSwitches[idx];
            }
        }
        flagSelect = false;
        selectedArea = 0;
        requestState(10, 7, (Object[]) null);
    }

    private void enterSubMenu() {
        selectedOption = 0;
        previewView = new Actor().init(-1, 54, 0);
        resetKeyState();
    }

    private void openSubMenu() {
        requestState(22, 4, (Object[]) null);
        resetKeyState();
    }

    private void closeSubMenu() {
        requestState(10, 2, (Object[]) null);
    }

    private static void leaveSubMenu() {
        resetKeyState();
    }

    private void drawSubMenu(Graphics graphics) {
        drawBackground(graphics);
        if (!drawOptions) {
            return;
        }
        for (int idx = 0; idx < optionCount; idx++) {
            if (idx == selectedOption) {
                graphics.setColor(16776960);
                previewView.paintFrame(graphics, 120, optionsY + idx * 21, 1, 17, false, false);
            } else {
                graphics.setColor(16777215);
                // && binds tighter than ||. "回主城镇" greys out on layer 0. "存储游戏" greys out off
                // layer 0 or on levels 0, 1, 9 and 10. These mirror cases 4 and 5 of
                // handleSubMenuInput, which choose entries by index while this chooses by label.
                // The grey entries match the inactive ones only while those labels stay at indices
                // 4 and 5. The selected row is never greyed.
                if (currentLayer == 0 &&
                    statusMenuItems[idx].equals("回主城镇") ||
                    statusMenuItems[idx]
                    .equals("存储游戏") && (currentLayer != 0 ||
                    currentLevel == 0 || currentLevel == 1 || currentLevel == 9 || currentLevel == 10)) {
                    graphics.setColor(5592405);
                }
                previewView.paintFrame(graphics, 120, optionsY + idx * 21, 0, 17, false, false);
            }
            drawText(graphics, statusMenuItems[idx], 120, optionsY + idx * 21 + 4, 17);
        }
        drawConfirmButton(graphics);
        drawCloseButton(graphics);
    }

    private void handleSubMenuInput() {
        // An open component on top takes all input, so the menu cannot move underneath it.
        if (getTopComponent() != null) {
            getTopComponent().update();
            return;
        }
        if (isKeyPressed(4)) {
            selectedOption--;
            if (selectedOption < 0) {
                selectedOption = optionCount - 1;
                return;
            }
        } else if (isKeyPressed(8)) {
            selectedOption++;
            if (selectedOption > optionCount - 1) {
                selectedOption = 0;
                return;
            }
        } else {
            if (isKeyPressed(48)) {
                resetKeyState();
                switch (selectedOption) {
                    case 0:
                        openStatusScreen(this);
                        return;
                    case 1:
                        showEquipment(this);
                        return;
                    case 2:
                        showItemList(this);
                        return;
                    case 3:
                        openTaskList(this, -1, null, null, -1, null, null, false);
                        return;
                    case 4:
                        // drawSubMenu greys this entry on layer 0, where it does nothing.
                        if (currentLayer != 0) {
                            newGame(false);
                            return;
                        }
                        break;
                    case 5:
                        // These are the same conditions drawSubMenu uses to grey the entry.
                        if (currentLayer == 0 && currentLevel != 0 && currentLevel != 1
                                && currentLevel != 9 && currentLevel != 10) {
                            openSaveSlots(this, true);
                        }
                        break;
                }
                return;
            }
            if (isKeyPressed(64)) {
                resetKeyState();
                closeSubMenu();
            }
        }
    }

    private static void loadMap(int index) {
        try {
            DataInputStream stream = openResourceAt(mapPath, index);

            // The sections are read in order from one stream, each guarded on its own, so a later
            // section is still attempted after an earlier one throws. If opening the resource
            // fails, nothing is read and loadBuffer keeps its value.
            try {
                readMapHeader(stream);
            } catch (Exception ignored) {
            }
            try {
                readLayers(stream);
            } catch (Exception ignored) {
            }
            try {
                readTriggers(stream);
            } catch (Exception ignored) {
            }
            stream.close();
            System.gc();
            mapBytes = null;
        } catch (Exception ignored) {
        }
    }

    private static void readMapHeader(DataInputStream stream)
            throws Exception {
        // Layout, in order:
        mapTileCount = stream.readUnsignedByte();
        startPositionCount = stream.readUnsignedByte();
        rawBytes = new byte[mapTileCount];
        for (int idx = 0; idx < mapTileCount; idx++) {
            rawBytes[idx] = stream.readByte();
        }
        spawnTableLength = (int) stream.readShort();
        spawnTable = new short[spawnTableLength];
        for (int idx = 0; idx < spawnTableLength; idx++) {
            spawnTable[idx] = stream.readShort();
        }
        startPosition = new short[startPositionCount];
        for (int idx = 0; idx < startPositionCount; idx++) {
            startPosition[idx] = stream.readShort();
        }
        dialogTextCount = (int) stream.readShort();
        int[] ids = new int[dialogTextCount];
        for (int idx = 0; idx < dialogTextCount; idx++) {
            ids[idx] = stream.readUnsignedShort();
        }
        for (int idx = 0; idx < dialogTextCount; idx++) {
            // Each text goes to the slot named by its id from the earlier pass, so every id must
            // lie inside dialogTexts.
            dialogTexts[ids[idx]] = stream.readUTF();
        }
        spawnCount = (int) stream.readShort();
        // Four shorts are reserved per spawn; none are filled here.
        spawnData = new short[spawnCount * 4];
        for (short shortIndex = 0; shortIndex < spawnCount; shortIndex++) {
            // actors must already hold at least spawnCount objects. Each reads its own record from
            // the stream.
            actors[(int) shortIndex].load(stream, shortIndex);
        }
        actorCount = spawnCount;
    }

    private static void clearMapHeader() {
        mapTileCount = 0;
        rawBytes = null;
        spawnCount = 0;
        spawnTableLength = 0;
        startPositionCount = 0;
        spawnTable = null;
        spawnData = null;
        startPosition = null;
    }

    private static void clearLayers() {
        layerCount = 0;
        layerIds = null;
        layerEntryCounts = null;
        layerEntryIds = null;
        layerEntryData = null;
    }

    private static void readLayers(DataInputStream stream) throws Exception {
        layerCount = (int) stream.readByte();
        layerIds = new short[layerCount];
        layerEntryCounts = new short[layerCount];
        layerEntryIds = new short[layerCount][];
        layerEntryData = new byte[layerCount][][];
        for (int idx = 0; idx < layerCount; idx++) {
            layerIds[idx] = stream.readShort();
            // Counts are signed bytes, so a value above 127 reads as negative and the allocation
            // throws. Each entry carries count * 10 bytes of data.
            byte readByte = stream.readByte();
            layerEntryCounts[idx] = (short) readByte;
            layerEntryIds[idx] = new short[(int) readByte];
            layerEntryData[idx] = new byte[(int) readByte][];
            for (int idx1 = 0; idx1 < readByte; idx1++) {
                layerEntryIds[idx][idx1] = stream.readShort();
                byte readByte1 = stream.readByte();
                layerEntryData[idx][idx1] = new byte[readByte1 * 10];
                stream.readFully(layerEntryData[idx][idx1]);
            }
        }
    }

    private static void readTriggers(DataInputStream stream) throws Exception {
        triggerCount = (int) stream.readByte();
        triggerActions = new short[triggerCount][][];
        triggerIds = new short[triggerCount];
        for (int idx = 0; idx < triggerActions.length; idx++) {
            triggerIds[idx] = stream.readShort();
            short readShort = stream.readShort();
            triggerActions[idx] = new short[(int) readShort][];
            for (int idx1 = 0; idx1 < readShort; idx1++) {
                byte readByte = stream.readByte();
                // Each action is an opcode byte and an argument-count byte, followed by that many
                // shorts. It is stored as {opcode, args...}, so opcode 5 with arguments a and b
                // becomes {5, a, b}.
                int length = (int) (stream.readByte() + 1);
                triggerActions[idx][idx1] = new short[length];
                triggerActions[idx][idx1][0] = (short) readByte;
                for (int idx2 = 1; idx2 < length; idx2++) {
                    triggerActions[idx][idx1][idx2] = stream.readShort();
                }
            }
        }
    }

    private static void resetTransition() {
        transitionMode = 0;
        // With transitionIdle set, drawTransition does not call drawFade.
        transitionStep = 5;
        transitionIdle = true;
        cutscene = false;
    }

    public static void startFadeIn(Actor target) {
        transitionMode = 1;
        transitionStep = 0;
        transitionIdle = false;
        cutscene = true;
        transitionTarget = target;
        fadeDone = false;
        comboCount = 0;
    }

    public static void startFadeOut(Actor target) {
        transitionMode = 2;
        transitionStep = 5;
        transitionIdle = false;
        cutscene = true;
        dialogActive = false;
        transitionTarget = target;
        fadeDone = false;
        comboCount = 0;
    }

    private static void updateTransition() {
        if (cutscene) {
            if (transitionMode == 1) {
                // Post-increment compares the old value. From step 0 the fade takes five calls and
                // ends at step 5, which drawFade paints as a fully black screen until
                // resetTransition sets transitionIdle.
                if (transitionStep++ >= 4) {
                    cutscene = false;
                    transitionTarget.onTransitionEnd();
                    return;
                }
            } else if (transitionStep-- <= 1) {
                cutscene = false;
                transitionTarget.onTransitionEnd();
            }
        }
    }

    private void drawTransition(Graphics graphics) {
        if (cutscene) {
            // The transition advances one step each time this draws, so its length is counted in
            // draws, not in time.
            updateTransition();
        }
        if (!transitionIdle) {
            drawFade(graphics, 0, 0, 240, 320, transitionMode == 2,
                     Math.abs(transitionStep));
        }
    }

    /**
     * Draws a black grid over the area. Forward (mode 1), the line spacing is 5 - step: steps 1 to
     * 4 give spacing 4, 3, 2, 1, and step 5 fills the area, so the screen closes. Reverse (mode 2)
     * fills at step 4 or 5, then thins to spacing 2, 3, 4 for steps 3, 2, 1, so the screen opens.
     * Returns true only when fully covered going forward or fully clear in reverse.
     */
    private static boolean drawFade(Graphics graphics, int x, int y, int width, int height,
                                    boolean reverse, int step) {
        int lineX = x;
        graphics.setColor(0);
        if (reverse) {
            if (step > 3) {
                graphics.fillRect(x, y, width, height);
            } else {
                if (step <= 0) {
                    return true;
                }
                for (lineX = x; lineX - x < width; lineX += reverse ? 5 - step : step) {
                    graphics.drawLine(lineX, y, lineX, y + height);
                }
                for (lineX = y; lineX - y < height; lineX += reverse ? 5 - step : step) {
                    graphics.drawLine(x, lineX, x + width, lineX);
                }
            }
        } else if (step >= 1) {
            if (step >= 5) {
                graphics.fillRect(x, y, width, height);
                return true;
            }
            for (lineX = x; lineX - x < width; lineX += 5 - step) {
                graphics.drawLine(lineX, y, lineX, y + height);
            }
            for (lineX = y; lineX - y < height; lineX += 5 - step) {
                graphics.drawLine(x, lineX, x + width, lineX);
            }
        }
        return false;
    }

    private static void clearImages() {
        images = null;
        imageRefs = null;
        frameSets = null;
        imageSetCount = 0;
        imageSetSizes = null;
    }

    /**
     * Drops the set without touching imageRefs or its images.
     */
    private static void discardImageSet(int index) {
        if (frameSets == null) {
            return;
        }
        frameSets[index] = null;
        return;
    }

    private static void releaseImageSet(int index) {
        if (frameSets != null && frameSets[index] != null) {
            int imageIndex;
            ImageSet imageSet = frameSets[index];
            for (int idx = 0; idx < imageSet.imageIds.length; idx++) {
                imageIndex = (int) imageSet.imageIds[idx];
                // imageRefs counts holders beyond the first. A positive count is only decremented,
                // and the image is dropped once the count is already zero.
                if (imageRefs[imageIndex] > 0) {
                    imageRefs[imageIndex]--;
                } else {
                    images[imageIndex] = null;
                }
            }
            System.gc();
            return;
        }
    }

    private static void releaseImage2(int index) {
        if (imageRefs[index] > 0) {
            imageRefs[index]--;
        } else {
            images[index] = null;
        }
        System.gc();
    }

    public static ImageSet loadImageSet(int index) {
        try {
            if (frameSets == null) {
                DataInputStream stream;
                imageSetCount = (int) (stream = openResource(binPath))
                        .readShort();
                stream.close();
                frameSets = new ImageSet[imageSetCount];
                imageSetSizes = new int[imageSetCount];
            }
            // Index 28 stands for the current area's set. Any other currentArea is loaded in its
            // place and cached under that area's index.
            if (index == 28 && currentArea != index) {
                index = (short) currentArea;
            }
            // A set stays cached in frameSets after releaseImageSet drops its images. loadImages
            // below recreates any that were nulled.
            if (frameSets[index] == null) {
                DataInputStream stream = openResource(pathB + index);
                ImageSet imageSet;
                (imageSet = new ImageSet()).load(stream);
                stream.close();
                frameSets[index] = imageSet;
                imageSetSizes[index] = imageSet.flags;
            }
            loadImages(index);
        } catch (Exception ignored) {
            // The string built here is discarded. A failed set file leaves frameSets[index] null,
            // and that null is what the caller receives.
            new StringBuffer().append("!!").append(pathB).append(index).toString();
        }
        return frameSets[index];
    }

    private static void loadImages(int index) {
        if (images == null) {
            images = new Image[fileNames1.length];
            imageRefs = new short[fileNames1.length];
        }
        ImageSet imageSet;
        // Sets with bit 0 of flags set get no images loaded here.
        if (((imageSet = frameSets[index]).flags & 0x1) == 0) {
            for (int idx = 0; idx < imageSet.imageIds.length; idx++) {
                int imageIndex = (int) imageSet.imageIds[idx];
                try {
                    // Only empty slots are filled, so an image shared between sets is created
                    // once. An IOException leaves that slot null while the rest still load.
                    if (images[imageIndex] == null) {
                        images[imageIndex] = Image.createImage("/" +
                                fileNames1[imageIndex]
                        );
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void resetLoadState() {
        loadedCount = 0;
        actorCount = 0;
        if (actors != null) {
            // actors must hold at least maxObjects entries. An attachedId of -1 means nothing is
            // attached.
            for (int idx = 0; idx < maxObjects; idx++) {
                actors[idx].reset();
                actors[idx].attached = null;
                actors[idx].attachedId = -1;
            }
        }
    }

    /**
     * Drops both actor arrays; allocObjectList must run before addObject or getObject is used
     * again.
     */
    private static void clearObjectList() {
        loadedCount = 0;
        actorCount = 0;
        effects = null;
        actors = null;
    }

    /**
     * Preallocates maxObjects empty actors with slot -1, which marks them unused for
     * addVisibleObject. addObject fills the array from the top index downward, so nextActorIndex
     * starts at maxObjects.
     */
    private static void allocObjectList() {
        loadedCount = 0;
        actorCount = 0;
        actors = new Actor[maxObjects];
        effects = new Actor[maxObjects];

        for (int i = 0; i < maxObjects; i++) {
            actors[i] = new Actor();
            actors[i].slot = -1;
        }
        nextActorIndex = maxObjects;
        objectsAdded = 0;
    }

    /**
     * Loads the image set for kind, then takes the next lower index. Only maxObjects calls fit
     * after each allocObjectList. parent must not be null, because its flags are read.
     */
    public static Actor addObject(int kind, int extra, Actor parent) {
        loadImageSet(kind);
        nextActorIndex--;
        Actor actor;
        (actor = new Actor().init(nextActorIndex, kind, extra)).parent = parent;
        // The child inherits only bit 4 of the parent's info flags.
        actor.imageSet.flags |= (parent.imageSet.flags & 0x4) == 4 ? 4 : 0;
        actor.refresh();
        actors[nextActorIndex] = actor;
        objectsAdded++;
        return actor;
    }

    private static void swapObjects(Actor[] list, int first, int second) {
        Actor temp = list[second];
        list[second] = list[first];
        list[first] = temp;
    }

    public static Actor getObject(int index) {
        return actors[index];
    }

    private static void removeObject(int index) {        
        // Actors below spawnCount are never taken out of the array. They are only flagged (64
        // cleared, 28 set) and keep their place.
        if (index < spawnCount) {
            actors[index].setFlag(64, false);
            actors[index].setFlag(28, true);
        } else {
            for (int j = index; j < actorCount - 1 && index < actorCount; j++) {
                if (actors[j + 1].slot > -1) {
                    actors[j + 1].slot--;
                    actors[j + 1].index--;
                    actors[j].slot = -1;
                    actors[j].reset();
                    Actor moved = actors[j + 1];
                    actors[j + 1] = actors[j];
                    actors[j] = moved;
                }
            }            
            actorCount--;
        }
        // The visible list is rebuilt after every removal, so it only holds actors that pass the
        // visibility test.
        rebuildVisibleList();
    }

    private static void addVisibleObject(int index) {
        Actor actor;
        // An actor is visible only if its slot is in use, flag 80 is off, it has info, and bit 1
        // of info.flags is clear. effects keeps the same order as actors.
        if ((actor = actors[index]).slot > -1 && !actor.hasFlag(80) && actor.imageSet != null && (actor.imageSet.flags & 1) == 0) {
            effects[loadedCount] = actor;
            loadedCount++;
        }
    }   

    public static void rebuildVisibleList() {
        // Only the count resets; entries in effects past loadedCount are left in place and
        // ignored.
        loadedCount = 0;

        for (int index = 0; index < actorCount; index++) {
            addVisibleObject(index);
        }
    }
   
    /**
     * The view is at most 240x320 and the anchor sits at its centre, so a focused actor stays
     * mid-screen. The scroll bounds cover the whole map in pixels.
     */
    private static void setupViewport() {
        int vw = 240;
        if (240 > mapPixelW) {
            vw = mapPixelW;
        }
        int vh = 320;
        if (320 > mapPixelH) {
            vh = mapPixelH;
        }        
        // setViewSize snaps to 0,0 before drawRect sets the new bounds, so that first snap clamps
        // against the previous bounds.
        getGame().setViewSize(0, 0, vw, vh, vw / 2, vh / 2);
        getGame().drawRect(0, 0, mapPixelW, mapPixelH);
    }

    /**
     * A null focus is replaced with a fresh Actor, so the camera still has coordinates to snap to.
     */
    private static void drawFocusObject(Actor focus) {
        levelView = focus;
        if (levelView == null) {
            levelView = new Actor();
        }
        getGame().setTargetX(levelView.x, 0, 0, true);
        getGame().setTargetY(levelView.y, 0, 0, true);
        // The snap clamps only to the lower bound, and this call applies the upper clamp. mapDirty
        // then forces a full buffer redraw, since a jump can leave no overlap with what was drawn.
        getGame().updateScroll();
        mapDirty = true;
    }

    private void resetScrollState() {
        accelY = 0;
        accelX = 0;
        speedY = 0;
        speedX = 0;
        targetX = 0;
        targetY = 0;
        scrollY = 0;
        scrollX = 0;
        anchorX = 0;
        anchorY = 0;
        maxY = 0;
        minY = 0;
        maxX = 0;
        minX = 0;
        hasOffset = false;
        shakeTime = 0;
        // Never read while hasOffset is false; startShake sets a real index 0..2.
        shakeDir = -1;
        // Resetting shakeAmp does not rebuild shakeOffsets, which took amplitude 4 when the object
        // was created.
        shakeAmp = 4;
        offsetY = 0;
        offsetX = 0;
        levelView = null;
    }

    /**
     * 设置屏幕的起始位置和大小
     * @param   x   游戏地图X轴坐标值
     * @param   y   游戏地图Y轴坐标值
     * @param   viewWidth   View最大宽度值
     * @param   viewHeight  View最大高度值
     * @param   anchorX 焦距X轴
     * @param   anchorY 焦距Y轴
     */
    private void setViewSize(int x, int y, int viewWidth, int viewHeight, int anchorX, int anchorY) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        setTargetX(x, 0, 0, true);
        setTargetY(y, 0, 0, true);
    }

    /**
     * 标记地图的边界
     */
    private void drawRect(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * 滚动地图X轴坐标值
     * @param x 滚动X轴坐标值目标值
     * @param speed X轴滚动速度
     * @param accel X轴滚动加速度
     * @param snap 是否立即跳到目标位置
     */
    public final void setTargetX(int x, int speed, int accel, boolean snap) {
        // The target is the scroll position that puts x on the anchor point. Example: anchorX 120
        // and x 500 give targetX 380.
        targetX = x - anchorX;
        speedX = Math.abs(speed);
        accelX = Math.abs(accel);
        // A snap clamps only against minX here; the maxX - viewWidth limit is applied by the next
        // updateScroll.
        if (snap) {
            int k;
            scrollX = k = x - anchorX;
            if (k < minX) {
                scrollX = minX;
            }
        }
        if (targetX < minX) {
            targetX = minX;
        } else if (targetX >= maxX - viewWidth) {
            targetX = maxX - viewWidth;
        }
        // The test uses the raw arguments, so any pair that sums to zero, such as 3 and -3, also
        // gets the default speed 4 and acceleration 1.
        if (speed + accel == 0) {
            speedX = 4;
            accelX = 1;
        }

    }

    /**
     * 滚动地图Y轴坐标值
     * @param y 滚动Y轴坐标值目标值
     * @param speed Y轴滚动速度
     * @param accel Y轴滚动加速度
     * @param snap 是否立即跳到目标位置
     */
    public final void setTargetY(int y, int speed, int accel, boolean snap) {
        // Same rules as setTargetX, using anchorY, minY, maxY and viewHeight.
        targetY = y - anchorY;
        speedY = Math.abs(speed);
        accelY = Math.abs(accel);
        if (snap) {
            int k;
            scrollY = k = y - anchorY;
            if (k < minY) {
                scrollY = minY;
            }
        }
        if (targetY < minY) {
            targetY = minY;
        } else if (targetY >= maxY - viewHeight) {
            targetY = maxY - viewHeight;
        }
        if (speed + accel == 0) {
            speedY = 4;
            accelY = 1;
        }
    }

    /**
     * 更新画面
     **/
    public final boolean updateScroll() {
        boolean translatedX = false, translatedY = false;
        /**
         * 实现滚屏效果, 
         * 形成的原因是设置了移动的加速度和移动的步数, 
         * 和步步方向影响移动时间
         */
        if (scrollX < targetX) {
            // Each tick moves by speed plus the current acceleration, and the acceleration grows
            // by one, wrapping at stepsX. With speed 4 and acceleration 1 the steps are 5, 6, 7 …
            // 33, then drop back to 4.
            scrollX += speedX + accelX;
            accelX = (accelX + 1) % stepsX;
            // Overshoot is cut back to the target so the view never passes it.
            if (scrollX > targetX) {
                scrollX = targetX;
                accelX = 0;
            }
        } else if (scrollX > targetX) {
            scrollX -= speedX + accelX;
            accelX = (accelX + 1) % stepsX;
            if (scrollX < targetX) {
                scrollX = targetX;
                accelX = 0;
                speedX = 0;
            }
        } else {
            scrollX = targetX;
            accelX = 0;
            speedX = 0;
        }
        // The bound check runs after the move, so a snapped scrollX beyond maxX - viewWidth is
        // pulled back here.
        if (scrollX <= minX) {
            scrollX = minX;
        } else if (scrollX >= maxX - viewWidth) {
            scrollX = maxX - viewWidth;
        }
        if (scrollX == targetX) {
            accelX = 0;
            speedX = 0;
            translatedX = true;
        }
        /**
         * 实现滚屏效果, 
         * 形成的原因是设置了移动的加速度和移动的步数, 
         * 和步步方向影响移动时间
         */
        if (scrollY < targetY) {
            scrollY += speedY + accelY;
            accelY = (accelY + 1) % stepsY;
            if (scrollY > targetY) {
                scrollY = targetY;
                accelY = 0;
            }
        } else if (scrollY > targetY) {
            scrollY -= speedY + accelY;
            accelY = (accelY + 1) % stepsY;
            if (scrollY < targetY) {
                scrollY = targetY;
                accelY = 0;
                speedY = 0;
            }
        } else {
            scrollY = targetY;
            accelY = 0;
            speedY = 0;
        }
        if (scrollY <= minY) {
            scrollY = minY;
        } else if (scrollY >= maxY - viewHeight) {
            scrollY = maxY - viewHeight;
        }
        if (scrollY == targetY) {
            accelY = 0;
            speedY = 0;
            translatedY = true;
        }
        //开启震荡效果
        if (hasOffset) {
            shakeTime--;
            offsetX += (shakeTime % 2 == 0 ? shakeOffsets[shakeDir][0] : -shakeOffsets[shakeDir][0]);
            offsetY += (shakeTime % 2 == 0 ? shakeOffsets[shakeDir][1] : -shakeOffsets[shakeDir][1]);
            if (shakeTime < 0) {
                shakeTime = 0;
                hasOffset = false;
            }
        }
        // Returns true only when both axes have reached their targets; the shake does not affect
        // the result.
        return translatedX && translatedY;
    }

    //取View高度
    public final int getViewHeight() {
        return viewHeight;
    }

    //开始震屏效果
    public final void startShake(int time, int dir) {
        hasOffset = true;
        shakeTime = time;
        shakeDir = dir;
        offsetX = 0;
        offsetY = 0;
    }

    //取View宽度
    public final int getViewWidth() {
        return viewWidth;
    }

    //释放地图数据
    private static void clearMapData() {
        tilesPerRow = null;
        layerRows = null;
        layerCols = null;
        tileW = null;
        tileH = null;
        mapLayers = null;
    }

    //加载地图数据文件
    private static void loadLevel(short level) {
        // Map file layout: an unsigned byte with the layer count, then for each layer a flag byte,
        // the column and row counts (shorts), the tile width and height (bytes), then rows × cols
        // cells row by row. The last layer stores each cell as a signed byte, all other layers as
        // shorts. Any read error is swallowed, so the arrays keep whatever was read before it and
        // currentLevel is already set.
        try {
            currentLevel = level;
            DataInputStream stream;
            layerCount2 = (stream = openResourceAt(soundPath, level)).readUnsignedByte();
            layerFlags = new byte[layerCount2];
            layerRows = new short[layerCount2];
            layerCols = new short[layerCount2];
            tileW = new byte[layerCount2];
            tileH = new byte[layerCount2];
            tileImgW = new short[layerCount2];
            tileImgH = new short[layerCount2];
            mapLayers = new short[layerCount2][][];
            for (int layer = 0; layer < layerCount2; layer++) {
                layerFlags[layer] = stream.readByte();
                layerCols[layer] = stream.readShort();
                layerRows[layer] = stream.readShort();
                tileW[layer] = stream.readByte();
                tileH[layer] = stream.readByte();
                // Columns are read before rows, but the array is indexed [row][col].
                mapLayers[layer] = new short[layerRows[layer]][layerCols[layer]];
                // 最后一层按字节存储, 其余层按short存储
                if (layer + 1 == layerCount2) {
                    for (int row = 0; row < layerRows[layer]; row++) {
                        for (int col = 0; col < layerCols[layer]; col++) {
                            mapLayers[layer][row][col] = (short) stream.readByte();
                        }
                    }
                } else {
                    for (int row = 0; row < layerRows[layer]; row++) {
                        for (int col = 0; col < layerCols[layer]; col++) {
                            mapLayers[layer][row][col] = stream.readShort();
                        }
                    }
                }
            }            
            stream.close();
            mapBytes = null;
            System.gc();
        } catch (Exception ex) {
        }
    }

    //初始化地图相关数据
    private static void initLevel() {
        // Needs at least three layers from loadLevel: layer 0 sets the view map size, layer 2 the
        // third grid.
        mapHeight2 = layerRows[0];
        mapCols = layerCols[0];
        tileWidth = tileW[0];
        tileHeight = tileH[0];
        mapPixelW = mapCols * tileWidth;
        mapPixelH = mapHeight2 * tileHeight;
        gridRows = layerRows[2];
        colsB = layerCols[2];
        isoTileW = tileW[2];
        isoTileH = tileH[2];
        countB = gridRows * isoTileW;
        // The buffer is the 240x320 screen rounded to whole tiles plus one extra tile, so a partly
        // scrolled tile still fits. Example: 16-pixel tiles give 256x336, i.e. 16 columns and 21
        // rows.
        offscreenW = (240 + 240 % tileWidth) / tileWidth * tileWidth + tileWidth;
        offscreenH = (320 + 320 % tileHeight) / tileHeight * tileHeight + tileHeight;
        viewTileRows = offscreenH / tileHeight;
        viewTileCols = offscreenW / tileWidth;
        // The off-screen buffer exists only when mapCacheEnabled is set; otherwise drawFrame takes
        // the direct path.
        if (mapCacheEnabled) {
            offscreenImage = Image.createImage(offscreenW, offscreenH);
            offscreenGraphics = offscreenImage.getGraphics();
        }
        // loadImages writes tileImgW and tileImgH, which loadLevel allocates, so it must run after
        // loadLevel.
        loadImages();
        // The shifts stand for tile sizes: 4 is 16 pixels and 3 is 8 pixels. drawTiles mixes them
        // with tileWidth and tileHeight, so they must agree with layer 0's tile size.
        hasExtraLayer = layerFlags[layerCount2 - 1] == 1 ? true : false;
        if (hasExtraLayer) {
            tileShiftX = 4;
            tileShiftY = 3;
        } else {
            tileShiftX = 4;
            tileShiftY = 4;
        }        
        mapDirty = true;
    }

    //加载地图贴图
    private static void loadImages() {
        // Loads only when tileImages is null; releaseResources clears it so the next level
        // reloads.
        if (tileImages == null) {
            tileImages = new Image[imageIndexes[currentLevel].length];
            tilesPerRow = new byte[tileImages.length];
            for (int index = 0; index < tileImages.length; index++) {
                try {
                    short imageId = imageIndexes[currentLevel][index];
                    // Adjacent entries with the same image id share one Image instead of loading
                    // it twice. Repeats that are not adjacent load again.
                    if (index > 0 && (imageIndexes[currentLevel][index - 1] == imageId)) {
                        tileImages[index] = tileImages[index - 1];
                        // tileImgW and tileImgH have one entry per layer, so a level may use no
                        // more images than it has layers.
                        tileImgW[index] = (short) (tileImages[index - 1].getWidth());
                        tileImgH[index] = (short) (tileImages[index - 1].getHeight());
                    } else {
                        tileImages[index] = Image.createImage(new StringBuffer().append("/").append(fileNames2[imageId]).toString());
                        tileImgW[index] = (short) tileImages[index].getWidth();
                        tileImgH[index] = (short) tileImages[index].getHeight();
                    }
                } catch (IOException ex) {
                    new StringBuffer().append("/").append(fileNames2[imageIndexes[currentLevel][index]]).toString();
                }
                // The image index doubles as a layer index: tilesPerRow uses the tile width of the
                // layer at the same position.
                tilesPerRow[index] = (byte) (tileImages[index].getWidth() / tileW[index]);
            }
        }
    }

    /**
     * 释放存储地图贴图资源相关数据
     **/
    private static void releaseResources() {
        // Unlike clearMapData, this also drops the tile images and the off-screen buffer, so
        // initLevel must run again before drawing.
        mapLayers = null;
        tileImages = null;
        layerRows = null;
        layerCols = null;
        tileW = null;
        tileH = null;
        offscreenImage = null;
        offscreenGraphics = null;
        System.gc();
    }

    /**
     * 绘制地图卷轴
     * @param   graphics   画布引用的画笔
     **/
    private void drawFrame(Graphics graphics) {        
        int clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight();
        //根据焦点中心绘制地图卷轴
        int scrollX = getGame().scrollX, scrollY = getGame().scrollY,
                viewWidth = getGame().viewWidth, viewHeight = getGame().viewHeight;
        // Visible tile range. + binds tighter than >>, so colEnd is (scrollX + viewWidth) >>
        // tileShiftX. Example with 16-pixel tiles: scrollX 100 and width 240 give columns 6 to 21.
        int colStart = scrollX >> tileShiftX, colEnd = scrollX + viewWidth >> tileShiftX, rowStart = scrollY / tileHeight, rowEnd = scrollY + viewHeight >> tileShiftY, srcX0, srcY0, srcX1, srcY1;
        if (rowStart < 0) {
            rowStart = 0;
        }
        // The end indexes are clamped to the map; the start clamps cover a negative scroll.
        if (rowEnd >= mapHeight2) {
            rowEnd = mapHeight2 - 1;
        }
        if (colStart < 0) {
            colStart = 0;
        }
        if (colEnd >= mapCols) {
            colEnd = mapCols - 1;
        }
        if (mapCacheEnabled) {
            // A dirty map redraws the whole visible range. Otherwise only the columns or rows
            // newly exposed since the last frame are drawn into the ring buffer, one side per
            // axis.
            if (mapDirty) {
                drawLeft = colStart;
                drawRight = colEnd;
                drawTop = rowStart;
                drawBottom = rowEnd;
                drawTiles(offscreenGraphics, drawLeft, drawTop, drawRight, drawBottom, true, 0, 0);
                mapDirty = false;
            } else {
                if (colStart != drawLeft || colEnd != drawRight) {
                    if (colEnd > drawRight) {
                        // Scrolled right: draw the columns past the old right edge. Otherwise the
                        // view moved left, and the columns before the old left edge are drawn.
                        drawTiles(offscreenGraphics, drawRight + 1, rowStart, colEnd, rowEnd, true, 0, 0);
                    } else {
                        drawTiles(offscreenGraphics, colStart, rowStart, drawLeft - 1, rowEnd, true, 0, 0);
                    }
                    drawLeft = colStart;
                    drawRight = colEnd;
                }
                // Rows are handled after columns, using the already updated column range.
                if (rowStart != drawTop || rowEnd != drawBottom) {
                    if (rowEnd > drawBottom) {
                        drawTiles(offscreenGraphics, colStart, drawBottom + 1, colEnd, rowEnd, true, 0, 0);
                    } else {
                        drawTiles(offscreenGraphics, colStart, rowStart, colEnd, drawTop - 1, true, 0, 0);
                    }
                    drawTop = rowStart;
                    drawBottom = rowEnd;
                }
            }
            // 离屏缓冲按环形方式使用, 跨越边界时分块绘制
            srcX0 = scrollX % offscreenW;            
            srcY0 = scrollY % offscreenH;            
            // Example: offscreenW 256, scrollX 100, viewWidth 240 give srcX0 100 and srcX1 84.
            // Because srcX1 is not past srcX0 the view wraps: 156 pixels come from x 100 and 84
            // pixels from x 0, drawn at screen x 156.
            srcX1 = (scrollX + viewWidth) % offscreenW;            
            srcY1 = (scrollY + viewHeight) % offscreenH;
            // Up to four blits cover the cases of no wrap, a wrap on one axis, and a wrap on both
            // axes.
            if (srcX1 > srcX0) {
                if (srcY1 > srcY0) {                    
                    drawImageRegionCentered(graphics, offscreenImage, srcX0,
                            srcY0, viewWidth, viewHeight, 0, 0,
                            0, 0);
                } else {                    
                    drawImageRegionCentered(graphics, offscreenImage, srcX0,
                            srcY0, viewWidth, viewHeight - srcY1, 0,
                            0, 0,
                            0);
                    drawImageRegionCentered(graphics, offscreenImage, srcX0,
                            0, viewWidth, srcY1, 0,
                            0, 0 + (viewHeight - srcY1),
                            0);
                }
            } else {
                if (srcY1 > srcY0) {                    
                    drawImageRegionCentered(graphics, offscreenImage, srcX0,
                            srcY0, viewWidth - srcX1,
                            viewHeight, 0, 0,
                            0, 0);
                    drawImageRegionCentered(graphics, offscreenImage, 0,
                            srcY0, srcX1, viewHeight, 0,
                            0 + (viewWidth - srcX1), 0, 0);
                } else {                    
                    drawImageRegionCentered(graphics, offscreenImage, srcX0,
                            srcY0, viewWidth - srcX1,
                            viewHeight - srcY1, 0, 0,
                            0, 0);
                    drawImageRegionCentered(graphics, offscreenImage, srcX0,
                            0, viewWidth - srcX1, srcY1, 0,
                            0, 0 + (viewHeight - srcY1),
                            0);
                    drawImageRegionCentered(graphics, offscreenImage, 0,
                            srcY0, srcX1, viewHeight - srcY1,
                            0, 0 + (viewWidth - srcX1), 0, 0);
                    drawImageRegionCentered(graphics, offscreenImage, 0,
                            0, srcX1, srcY1, 0, 0 + (viewWidth - srcX1),
                            0 + (viewHeight - srcY1), 0);
                }
            }
        } else {
            // Without the buffer, every visible tile is drawn straight to the screen each frame,
            // offset by the scroll position.
            drawTiles(graphics, colStart, rowStart, colEnd, rowEnd, false, scrollX, scrollY);
        }
        // Resets the clip to the size read on entry, anchored at 0,0.
        graphics.setClip(0, 0, clipWidth, clipHeight);        
    }

    /**
     * For each cell in the inclusive range, draws the base layer (0) and then the object layer
     * (1). With cached set, tiles go to offscreenGraphics at their ring position, and the graphics
     * argument is used only for setColor.
     */
    private static void drawTiles(Graphics graphics, int colStart, int rowStart, int colEnd, int rowEnd, boolean cached, int scrollX, int scrollY) {
        graphics.setColor(0);
        if (cached) {
            for (int row = rowStart; row <= rowEnd; row++) {
                for (int col = colStart; col <= colEnd; col++) {                    
                        // 获取卷轴基层地图编号
                        int tile0, flip0, dstX, dstY, srcX0, srcY0, tile1, flip1, srcX1, srcY1;
                        short packed;
                        // A cell packs the tile number plus one in its low 12 bits and a 4-bit
                        // transform in the top bits. An empty cell (0) gives -1 and is skipped.
                        // The int mask keeps the transform in 0..15 even for negative shorts.
                        // Example: 0x2005 is tile 4 with transform 2.
                        tile0 = ((packed = mapLayers[0][row][col]) & 0x0FFF) - 1;
                        flip0 = (packed & 0xF000) >> 12;                    

                        // 计算在离屏缓冲中的目标坐标
                        dstX = col % viewTileCols << tileShiftX;
                        dstY = row % viewTileRows << tileShiftY;                    
                        // 设置卷轴基层地图图片文件坐标系，用这个坐标来定位贴图文件，以便抽取图片元素
                        srcX0 = tile0 % tilesPerRow[0] << tileShiftX;                    
                        srcY0 = tile0 / tilesPerRow[0] << tileShiftY;
                        if (tile0 >= 0) {
                            drawImageRegionCentered(offscreenGraphics, tileImages[0],
                                    srcX0, srcY0, tileWidth, tileHeight,
                                    flip0, dstX, dstY,
                                    0);
                        }                                            
                        // 获取卷轴物件层地图编号
                        short packed2;
                        tile1 = ((packed2 = mapLayers[1][row][col]) & 0x0FFF) - 1;
                        flip1 = (packed2 & 0xF000) >> 12;                    
                        // 设置卷轴物件层地图图片文件坐标系，用这个坐标来定位贴图文件，以便抽取图片元素     
                        srcX1 = tile1 % tilesPerRow[1] << tileShiftX;                    
                        srcY1 = tile1 / tilesPerRow[1] << tileShiftY;
                        // 判断是否为有效的图片文件列表编号
                        if (tile1 >= 0) {
                            drawImageRegionCentered(offscreenGraphics, tileImages[1],
                                    srcX1, srcY1, tileWidth, tileHeight,
                                    flip1, dstX, dstY,
                                    0);
                        }                    
                }
            }
        } else {
            for (int row = rowStart; row <= rowEnd; row++) {
                for (int col = colStart; col <= colEnd; col++) {                    
                        //获取卷轴基层地图编号
                        int tile0, flip0, dstX, dstY, srcX0, srcY0, tile1, flip1, srcX1, srcY1, dstX1, dstY1;
                        short packed;
                        tile0 = ((packed = mapLayers[0][row][col]) & 0x0FFF) - 1;

                        flip0 = (packed & 0xF000) >> 12;                    
                        // 计算在屏幕上的目标坐标
                        dstX = col * tileWidth - scrollX;                    
                        dstY = row * tileHeight - scrollY;                    
                        // 设置卷轴基层地图图片文件坐标系，用这个坐标来定位贴图                    
                        // 文件，以便抽取图片元素
                        srcX0 = tile0 % tilesPerRow[0] << tileShiftX;                    
                        srcY0 = tile0 / tilesPerRow[0] << tileShiftY;
                        if (tile0 >= 0) {
                            drawImageRegionCentered(graphics, tileImages[0],
                                    srcX0, srcY0, tileWidth, tileHeight,
                                    flip0, dstX, dstY, 0);
                        }                                            
                        // 获取卷轴物件层地图编号
                        short packed2;
                        tile1 = ((packed2 = mapLayers[1][row][col]) & 0x0FFF) - 1;                    
                        flip1 = (packed2 & 0xF000) >> 12;                    

                        // The object layer places cells with the shifts rather than the tile size;
                        // both give the same result when the shifts match tileWidth and
                        // tileHeight.
                        dstX1 = (col << tileShiftX) - scrollX;                    
                        dstY1 = (row << tileShiftY) - scrollY;                    
                        // 设置卷轴物件层地图图片文件坐标系，用这个坐标来定位贴图文件，以便抽取图片元素     
                        srcX1 = tile1 % tilesPerRow[1] << tileShiftX;                    
                        srcY1 = tile1 / tilesPerRow[1] << tileShiftY;
                        if (tile1 >= 0) {
                            drawImageRegionCentered(graphics, tileImages[1],
                                    srcX1, srcY1, tileWidth, tileHeight, flip1,
                                    dstX1, dstY1, 0);
                        }                    
                }
            }
        }
    }

    /**
     * 保存游戏数据
     **/
    public static void saveGame(int slot) {
        // Each slot has two record stores. "FYSY2INFO" + slot holds the name, player level and
        // play seconds; "FYSY2" + slot holds the full state. Each block catches its own errors, so
        // the second store is still written if the first fails.
        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("FYSY2INFO").append(slot).toString(), true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeUTF(playerName);
            out.writeShort(Actor.player.level);
            // Adds whole seconds since the last start and restarts the clock, so repeated saves
            // don't count time twice. Example: a start at 10,000 ms and a save at 75,500 ms add 65
            // seconds, and the remaining 500 ms are dropped.
            playTimes[slot] += (System.currentTimeMillis() - playStarts[slot]) / 1000L;
            playStarts[slot] = System.currentTimeMillis();
            out.writeLong(playTimes[slot]);
            byte[] bytes = buffer.toByteArray();
            // Each store keeps a single record. The first addRecord in a new store gets ID 1,
            // which later saves overwrite.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, (bytes).length);
            } else {
                store.addRecord(bytes, 0, (bytes).length);
            }

            store.closeRecordStore();
            out.close();
        } catch (Exception ex) {
            new StringBuffer().append(" srs info").append(slot).toString();
        }
        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("FYSY2").append(slot).toString(), true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeShort(6);
            for (int j = 0; j < areaStars.length; j++) {
                out.writeShort(areaStars[j]);
            }

            out.writeShort(6);
            for (int j = 0; j < areaVisited.length; j++) {
                out.writeBoolean(areaVisited[j]);
            }

            out.writeShort(items.length);
            for (int j = 0; j < items.length; j++) {
                Item item = items[j];
                out.writeShort(item.id);
                out.writeByte(item.level);
                out.writeBoolean(item.equipped);
                out.writeShort(item.count);
            }
            out.writeShort(equipSlots.length);
            Item item2;
            for (int j = 0; j < equipSlots.length; j++) {
                item2 = equipSlots[j];
                // An empty equipment slot is written as -1.
                if (item2 == null) {
                    out.writeShort(-1);
                } else {
                    out.writeShort(item2.id);
                }

            }
            out.writeShort(events.length);
            for (int j = 0; j < events.length; j++) {
                Item2 item3 = events[j];
                out.writeShort(item3.id);
                out.writeBoolean(item3.available);
                out.writeBoolean(item3.accepted);
                out.writeBoolean(item3.completed);
                out.writeBoolean(item3.hidden);
            }
            // Only the ids of active events are stored.
            out.writeShort(activeList.size);
            for (int j = 0; j < activeList.size; j++) {
                out.writeShort(((Item2) activeList.get(j)).id);
            }
            out.writeShort(itemSlots.length);
            for (int j = 0; j < itemSlots.length; j++) {
                out.writeShort(itemSlots[j]);
            }
            out.writeUTF(playerName);
            out.writeShort(currentArea);
            out.writeShort(currentLayer);
            out.writeShort(currentLevel);
            out.writeShort(coinCount2);
            out.writeShort(keyCount);
            // The player level is written again here as an int, while the info record holds it as
            // a short.
            out.writeInt(Actor.player.level);
            out.writeInt(Actor.player.experience);
            out.writeInt(Actor.player.hp);
            out.writeInt(Actor.player.maxHp);
            out.writeInt(Actor.player.mp);
            out.writeInt(currentExp);
            out.writeInt(nextLevelExp);
            out.writeInt(scoreC);
            out.writeInt(scoreD);
            out.writeInt(scoreE);
            out.writeInt(scoreF);
            out.writeShort(health);
            out.writeShort(mana);
            out.writeShort(attack);
            out.writeShort(defense);
            out.writeShort(agility);
            out.writeShort(intellect);
            out.writeShort(stamina);
            out.writeShort(spirit);
            out.writeShort(critRate);
            out.writeShort(dodgeRate);
            out.writeShort(hitRate);
            out.writeShort(expBonus);
            out.writeShort(goldBonus);
            out.writeInt(gold);
            out.writeShort(switches.length);
            for (int j = 0; j < switches.length; j++) {
                out.writeShort(switches[j]);
            }
            byte[] bytes = buffer.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, (bytes).length);
            } else {
                store.addRecord(bytes, 0, (bytes).length);
            }

            store.closeRecordStore();
            out.close();
        } catch (Exception ex) {
        }
    }

    /**
     * 删除游戏记录
     **/
    public static void deleteSave(int slot) {
        try {
            // Only the "FYSY2INFO" store for the slot is deleted; the "FYSY2" store is kept.
            // Errors are ignored.
            RecordStore.deleteRecordStore(new StringBuffer().append("FYSY2INFO").append(slot).toString());
            return;
        } catch (Exception ex) {
            new StringBuffer().append(" del ").append(slot).toString();
            return;
        }
    }

  
  
  private static void loadRecordInfo(int slot) {
    RecordStore recordStore = null;
    try {
      byte[] data;
      // Opening with create=false makes a missing store throw, so that slot's entries keep their
      // previous values.
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data=(recordStore=RecordStore.openRecordStore(new StringBuffer().append("FYSY2INFO").append(slot).toString(), false)).getRecord(1));
      DataInputStream dataStream = new DataInputStream(byteStream);
      recordNames[slot]=dataStream.readUTF();
      recordLevels[slot] = dataStream.readShort();
      playTimes[slot] = dataStream.readLong();
      recordStore.closeRecordStore();
      dataStream.close();
      mapBytes = null;
      System.gc();
    } catch (Exception e) { 
      new StringBuffer().append(" lrsi ").append(slot).toString(); 
      try { recordStore.closeRecordStore(); } catch (Exception ignored) { }
    }
  }
  
  
  public static void loadState(int slot) {
    RecordStore recordStore = null;
    try {
      byte[] data;
      // Fields must be read in exactly the order the save record was written. Counts come from the
      // stream and index arrays sized elsewhere. Any exception, including a count larger than its
      // array, returns silently with the state partly overwritten.
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data=(recordStore=RecordStore.openRecordStore(new StringBuffer().append("FYSY2").append(slot).toString(), false)).getRecord(1));
      DataInputStream dataStream;
      short count = (dataStream = new DataInputStream(byteStream)).readShort();
      int i;
      short count2;
      for (i = 0; i < count; i++) areaStars[i] = dataStream.readShort();
      count2 = dataStream.readShort();
      for (i = 0; i < count2; i++) 
        areaVisited[i] = dataStream.readBoolean();
      count = dataStream.readShort();
      Item item;
      for (i = 0; i < count; i++) {
        item = items[i];
        // The leading short of each entry is read only to advance the stream.
        dataStream.readShort();
        item.level = dataStream.readByte();
        item.equipped = dataStream.readBoolean();
        item.count = dataStream.readShort();
      }
      count = dataStream.readShort();
      short index;
      // An index of -1 leaves that equip slot as it already was.
      for (i = 0; i < count; i++) if ((index=dataStream.readShort())!= -1) equipSlots[i]=items[index]; 
      count = dataStream.readShort();
      Item2 item2;
      for (i = 0; i < count; i++) {
        item2 = events[i];
        dataStream.readShort();
        item2.available = dataStream.readBoolean();
        item2.accepted = dataStream.readBoolean();
        item2.completed = dataStream.readBoolean();
        item2.hidden = dataStream.readBoolean();
      }
      count = dataStream.readShort();
      // The list is emptied first so loaded tasks replace the current ones rather than adding to
      // them.
      activeList.clear();
      for (i = 0; i < count; i++) {
        index = dataStream.readShort();
        activeList.add(events[index]);
      }
      // This count only advances the stream. Exactly itemSlots.length shorts are read.
      count = dataStream.readShort();
      for (i = 0; i < itemSlots.length; i ++) itemSlots[i]=dataStream.readShort(); 
      playerName = dataStream.readUTF();
      currentArea=dataStream.readShort();
      currentLayer = dataStream.readShort();
      currentLevel=dataStream.readShort();
      coinCount2 = dataStream.readShort();
      keyCount = dataStream.readShort();
      // The saved player block goes into the player, made here when no game has run yet.
      if (Actor.player == null) Actor.player = new Actor().init(0, currentArea, 0);
      Actor.player.name = playerName;
      Actor.player.level = dataStream.readInt();
      Actor.player.experience = dataStream.readInt();
      Actor.player.hp = dataStream.readInt();
      Actor.player.maxHp = dataStream.readInt();
      Actor.player.mp = dataStream.readInt();
      currentExp = dataStream.readInt();
      nextLevelExp = dataStream.readInt();
      scoreC = dataStream.readInt();
      scoreD = dataStream.readInt();
      scoreE = dataStream.readInt();
      scoreF = dataStream.readInt();
      health = dataStream.readShort();
      mana = dataStream.readShort();
      attack = dataStream.readShort();
      defense = dataStream.readShort();
      agility = dataStream.readShort();
      intellect = dataStream.readShort();
      stamina = dataStream.readShort();
      spirit = dataStream.readShort();
      critRate = dataStream.readShort();
      dodgeRate = dataStream.readShort();
      hitRate = dataStream.readShort();
      expBonus = dataStream.readShort();
      goldBonus = dataStream.readShort();
      gold = dataStream.readInt();
      count = dataStream.readShort();
      for (i = 0;i < count;i++)switches[i] = dataStream.readShort();
      recalcStats();
      recordStore.closeRecordStore();
      dataStream.close();
      mapBytes = null;
      System.gc();
      return;
    } catch (Exception e) {
      try { recordStore.closeRecordStore(); } catch (Exception ignored) { }
      return;
    }
  }
  
  
  /**
   * recordOk[slot] is true only when the info store opens and record 1 can be read.
   */
  private void verifyRecord(int slot) {
    RecordStore recordStore = null;
    try {
      (recordStore=RecordStore.openRecordStore(new StringBuffer().append("FYSY2INFO").append(slot).toString(), false)).getRecord(1);
      recordStore.closeRecordStore();
      System.gc();
      hasSaveData=true;
      recordOk[slot]=true;
    } catch (Exception e) {
      recordOk[slot] = false;
      try { recordStore.closeRecordStore(); } catch (Exception ignored) { }
    }
  }
  
  
  
  private static int isoTileAt(int x, int y) {
    // pixel → isometric tile index
    int isoTileIndex = 0;
    int rowCellIndex = 0;
    int cellX = x / isoTileW * isoTileW + isoTileW / 2;
    int cellY = y / isoTileH * isoTileH + isoTileH / 2;
    int isoDeltaX = (x - cellX) * isoTileH / 2;
    int isoDeltaY = (y - cellY) * isoTileW / 2;
    // inside the diamond of the cell, or in one of the offset rows between them
    if (Math.abs(isoDeltaX) + Math.abs(isoDeltaY) <= isoTileW * isoTileH / 4) {
      isoTileIndex = x / isoTileW;
      // Diamond cells take even row indices and the offset cells between them take odd ones, so
      // the row count is twice the pixel rows.
      rowCellIndex = y / isoTileH * 2;
    } else {
      int adjX = x - isoTileW / 2;
      int adjY = y - isoTileH / 2;
      isoTileIndex = (adjX + isoTileW) / isoTileW - 1;
      rowCellIndex = ((adjY + isoTileH) / isoTileH - 1) * 2 + 1;
    }
    // Packs the column into the high 16 bits and the row into the low 16 bits. Callers unpack with
    // an arithmetic shift and a 0xffff mask.
    return (isoTileIndex << 16) | (rowCellIndex);
  }
 
  
  private static int tileIndexOf(int x, int y) {// pixel → regular tile index
    int tileCol=x/tileWidth;
    int tileRow=y/tileHeight;
    return (tileCol << 16) | (tileRow);
  }
  
  
  public static int isoTileIndexOf(int x,int y){// pixel → flat isometric cell index
    // Shifting by the map pixel size keeps the offsets non-negative before dividing.
    int columnOffset=x+mapPixelW;
    int rowOffset=y+(mapPixelH+(isoTileH>>1));
    int halfTileWidth=isoTileW>> 1;
    int halfColumnOffset=(columnOffset>>1);
    // Rotates pixels into diamond-grid axes: col = (y' + x'/2) / (W/2), row = (y' - x'/2) / (W/2).
    // With W=32, H=16 and zero map size, (32,8) gives rowOffset 16 and halfColumnOffset 16, so col
    // 2, row 0.
    int colIndex=(rowOffset+halfColumnOffset)/halfTileWidth;
    int rowIndex=(rowOffset-halfColumnOffset)/halfTileWidth;
    return (colIndex<<16)+rowIndex;
  }
  
  
  public static int tileValueAt(int x,int y,int layer,boolean useIsometric,boolean cellCoords){
    int cellCol,cellRow,index;
    if(cellCoords){// x and y are already cell coordinates
      if(x>=0&&y>=0&&x<mapCols&&y<mapHeight2){
        // Stored tile values are 1-based. A stored 0 comes back as -1, the same result as an
        // out-of-range cell.
        return mapLayers[layer][y][x]-1;
      }
      return-1;
    }
    // Only layer 2 uses the colsB/gridRows grid and may use isometric picking. The other layers
    // always use the flat tile grid.
    if(layer==2){
      index=tileIndexOf(x,y);
      if(useIsometric)index=isoTileAt(x,y);
      // A negative row ORs sign bits over the column half, so the column reads as -1 and fails the
      // bound check below.
      cellCol=(index&0xffff0000)>> 16;
      cellRow=index&0xffff;
      if(cellCol>=0&&cellRow>=0&&cellCol<colsB&&cellRow<gridRows)return mapLayers[layer][cellRow][cellCol]-1;
      return-1;
    }
    index=tileIndexOf(x,y);
    cellCol=(index&0xffff0000)>>16;
    cellRow=index&0xffff;
    if(cellCol>=0&&cellRow>=0&&cellCol<mapCols&&cellRow<mapHeight2) return mapLayers[layer][cellRow][cellCol]-1;
    return-1;
  }
  
  
  /**
   * Merge sort over the first count entries, in ascending priority*weight order. Entries past
   * count are left untouched, and a null entry within count throws in isEarlier.
   */
  private void sortActors(Actor[] actorArray,int count) {
    if (count>1) {
      Actor[] leftActorArray=new Actor[count>> 1];
      Actor[] rightActorArray=new Actor[count-(count>>1)];
      for (int i=0;i<count>>1;i++) leftActorArray[i]=actorArray[i]; 
      for (int i=count>>1;i<count;i++) rightActorArray[i-(count>>1)]=actorArray[i];
      sortActors(leftActorArray,count>>1);
      sortActors(rightActorArray,count-(count>>1));
      mergeActors(actorArray,leftActorArray,rightActorArray,count>> 1,count-(count>>1));
    }
  }
  
  
  private void mergeActors(Actor[] out,Actor[] leftActors,Actor[] rightActors,int leftCount,int rightCount) {
    int leftIndex=0;
    int rightIndex=0;
    for (int i=0;i<leftCount+rightCount;i++) {
      // The first two branches need both halves non-empty. The last two drain whichever half
      // remains.
      if (leftIndex<leftCount&&rightIndex<rightCount&&isEarlier(leftActors[leftIndex],rightActors[rightIndex])) {
        out[i]=leftActors[leftIndex];
        leftIndex++;
      } else if (leftIndex<leftCount&&rightIndex<rightCount&&!isEarlier(leftActors[leftIndex],rightActors[rightIndex])) {
        out[i]=rightActors[rightIndex];
        rightIndex++;
      } else if (leftIndex>=leftCount) {
        out[i]=rightActors[rightIndex];
        rightIndex++;
      } else if (rightIndex>=rightCount) {
        out[i]=leftActors[leftIndex];
        leftIndex++;
      }
    }
  }
  
  
  private static boolean isEarlier(Actor actor1, Actor actor2) {
    // Using <= makes ties take the left element, which keeps the sort stable.
    if ((actor1.priority*actor1.weight)<=(actor2.priority*actor2.weight)) return true; 
    return false; 
  }
  
  
  public static int randomRange(int low, int high) { 
    // The >>>1 clears the sign bit so the modulus is non-negative. The result lies in [low, high]
    // inclusive: randomRange(3,5) takes mod 3 and yields 3..5. high+1 == low divides by zero.
    return (random.nextInt()>>>1)%(high+1-low)+low; 
  }
  
  
  public static final int distance(int startX,int startY,int endX,int endY) {
    int dx=endX-startX, dy=endY-startY;
    // dx*dx overflows int once a delta exceeds 46340.
    int val1=dx*dx+dy*dy;  
    if (val1==0) return 0;
    // integer square root by Newton iteration
    int val2=2,val3=0;
    for (int i=0;i<25;i++){
      // The shift binds looser than +, so this is (val2 + val1/val2) / 2. For dx=3, dy=4: 25 gives
      // 7, then 5, then 5 again, which stops the loop and returns 5.
      val2=val2+val1/val2>>1;
      // Stops once the estimate no longer decreases. The first pass always continues because val3
      // has not been set yet.
      if (val3<=val2&&i!=0) break;
      val3=val2;
    }
    return val2;
  }
  
  
  public static int abs(int value) { 
    if (value<0) value=-value; 
    return value; 
  }
  
  
  
  private static void loadTextTables() {
    DataInputStream dataStream = openResource(imagePath);
    try {
      int i;
      short count;
      fileNames1 = new String[count=dataStream.readShort()]; 
      for (i=0;i<count;i ++) { 
        fileNames1[i]=dataStream.readUTF();
        // Every file name must contain '.'. Otherwise indexOf returns -1 and substring throws an
        // unchecked exception, which the IOException handler does not catch.
        fileNames1[i]=fileNames1[i].substring(0,fileNames1[i].indexOf('.'));
      }
      fileNames2 = new String[count=dataStream.readShort()];
      for (i=0;i<count;i++){
        fileNames2[i]=dataStream.readUTF();
        fileNames2[i]=fileNames2[i].substring(0,fileNames2[i].indexOf('.'));
      }
      imageIndexes = new short[count=dataStream.readShort()][];
      // The stored byte is one more than the frames per row, and every row has the same length.
      int frameCount=dataStream.readByte()-1;
      for (i=0;i<count;i++) {
        imageIndexes[i]=new short[frameCount];
        for (int j=0;j<frameCount;j++) imageIndexes[i][j]=(short)dataStream.readUnsignedByte(); 
      }
    } catch (IOException e) { 
    }
    // The close runs even when the reads above failed part way.
    try { 
      dataStream.close(); 
      mapBytes=null; 
      System.gc(); 
    } catch (IOException ex) { }
  }
  
  
  public static void clearCounters() { 
    for (int i=0;i<itemSlots.length;i++) itemSlots[i]=0; 
  }
  
  
  public static void useSkill(int skillIndex) {
    ResultHolder skillData; 
    // Usable only when no skill is active, mana covers the cost, and the cooldown has counted up
    // to cooldownTime. A successful use resets the cooldown to 0.
    if (canUseSkill(skillData=skillsForClass()[skillIndex])) {
      if (skillIndex==0){
        Actor.player.playSound((byte)17);
      } else if (skillIndex==1){
        Actor.player.playSound((byte)20);
      } else if (skillIndex==2){ 
        Actor.player.playSound((byte)19);
      } else if (skillIndex==3){ 
        Actor.player.playSound((byte)21); 
      }
      skillData.cooldown=0;
      Actor.player.mp-=skillsForClass()[skillIndex].cost;
    }
  }
  
  
  private static boolean canUseSkill(ResultHolder skillData) {
    ResultHolder skillNow; 
    if ((skillNow=currentSkill())==null&&Actor.player.mp>=skillData.cost&&skillData.cooldown>=skillData.cooldownTime) return true; 
    return false;
  }
  
  
  public static void tickSkills(){
    ResultHolder[] skillList=skillsForClass();
    for (int i=0;i<skillList.length;i++) if(skillList[i].cooldown<skillList[i].cooldownTime) skillList[i].cooldown++;
  }
  
  
  private static void resetSkillCooldowns() {
    for (int i=0;i<levelStats.length;i++) for (int j=0;j<levelStats[i].length;j++)  levelStats[i][j].cooldown=0;
  }
  
  
  public static ResultHolder currentSkill(){
    ResultHolder[] skills=skillsForClass();
    // Key codes map to skills as 17→0, 20→1, 19→2, 21→3, matching the sounds played in useSkill.
    if (Actor.player.lastKey==21) return skills[3]; 
    if (Actor.player.lastKey==20) return skills[1]; 
    if (Actor.player.lastKey==19) return skills[2]; 
    if (Actor.player.lastKey==17) return skills[0]; 
    return null;
  }
  
  
  /**
   * The weapon kind selects the skill table: 9, 10, 13 and 14 map to tables 1–4, and anything else
   * to table 0. equipItem maps the same kinds to areas 29–32.
   */
  private static ResultHolder[] skillsForClass(){
    Item equipped;
    if ((equipped=equipSlots[0])==null) return levelStats[0]; 
    if (equipped.id==9) return levelStats[1]; 
    if (equipped.id==10) return levelStats[2]; 
    if (equipped.id==13) return levelStats[3]; 
    if (equipped.id==14) return levelStats[4]; 
    return levelStats[0];
  }
  
  
  public static boolean addGold(int amount) {
    // Returns false only when gold is already at the 999999 cap. For example, 999990 + 20 clamps
    // to 999999 and returns true.
    if (gold==999999) return false; 
    gold+=amount; 
    if (gold>=999999) gold=999999; 
    return true; 
  }
  
  
  private static boolean enqueueTask(Item2 task) {
    if (activeList==null) activeList=new ObjectList();
    if (canTrigger(task,task.group,-1)){ 
      activeList.add(task);
      return true; 
    }
    return false; 
  }
  
  
  public static Item2 peekTask() {
    int top;
    if ((top=activeList.size-1)<0) return null; 
    Item2 task;
    return task=(Item2)activeList.get(top);
  }
  
  
  /**
   * Removes only the first task of that type. The result is always false.
   */
  private static boolean removeTaskType(byte taskType){
    for(int i=0;i<activeList.size;i++){
      Item2 task;
      if((task=(Item2)activeList.get(i)).id==taskType){
        activeList.removeAt(i);
        break; 
      }
    }
    return false; 
  }
  
  
  public static boolean clearTasks(){ 
    activeList.clear(); 
    return true; 
  }
  
  
  public static Item2[] tasksArray(){
    Item2[] result=new Item2[activeList.size];
    for(int i=0;i<activeList.size;i++) result[i]=(Item2)activeList.get(i);
    return result; 
  }
  
  
  public static boolean addItemAmount(int kindIndex,int amount,boolean autoEquip) {
    // Equipping happens before the clamp, so it still runs when the stack overflows. Returns false
    // when the count was clamped to 99.
    items[kindIndex].count+=amount;
    if (autoEquip) equipItem(items[kindIndex]); 
    if (items[kindIndex].count>99){ 
      items[kindIndex].count=99; 
      return false;
    }
    return true;
  }
  
  
  public static boolean removeItemAmount(int kindIndex, int amount) {
    // Returns false both when the count was already zero and when this call empties it. Emptied
    // equipment is unequipped.
    if (items[kindIndex].count==0) return false; 
    items[kindIndex].count-=amount;
    if (items[kindIndex].count<=0){
      items[kindIndex].count=0;
      if (items[kindIndex].isEquipment()) unequipItem(items[kindIndex]);
      items[kindIndex].equipped=false;
      return false; 
    } 
    return true;
  }
  
  
  public static void clearItemStates() { 
    for (int i=0;i<items.length;i++){ items[i].equipped=false; items[i].count=0; } 
  }
  
  
  public static boolean useConsumable(Item item) {
    // Only category 7 is consumable. It is refused when it would restore a stat that is already
    // full.
    if (item.category!=7) return false;
    if (Actor.player.hp==Actor.player.maxHp&&item.hpBonus>0) return false;
    if (Actor.player.mp==Actor.player.maxMp&&item.mpBonus>0) return false;
    if (item.count<=0) return false; 
    item.count--;
    Actor.player.addHp(item.hpBonus);
    Actor.player.addMana(item.mpBonus); 
    return true; 
  }
  
  
  public static boolean equipItem(Item item) {
    // Category 7 items only go into the quick slots: slot 0 for hp items, slot 1 otherwise. They
    // are never flagged equipped and stats are not recalculated.
    if (item.category==7){
      if (item.hpBonus!=0) itemSlots[0]=(short)item.id;
      else itemSlots[1]=(short)item.id; 
      return true; 
    }
    if (!item.isEquipment()) return false;
    // Only one item per category stays equipped. equipSlots is indexed by category.
    for (int i=0;i<items.length;i++) 
      if (items[i].equipped&&items[i].category==item.category) items[i].equipped=false;
    if (item.category==0){
      equipSlots[0]=item;
      int areaIndex=28;
      if (item.id==9) areaIndex=29;
      else if (item.id==10) areaIndex=30; 
      else if (item.id==13) areaIndex=31; 
      else if (item.id==14) areaIndex=32;
      if (currentArea!=areaIndex) {
        // The old skin image is released before its set is discarded and the new set is loaded.
        releaseImage2(frameSets[currentArea].imageIds[1]);
        discardImageSet(currentArea);
        currentArea=areaIndex;
        ImageSet imgSet=loadImageSet(areaIndex);
        Actor.player.setSkin(areaIndex);
        Actor.player.skin=areaIndex;
        Actor.player.imageSet=imgSet;
        // Cooldowns are reset because the weapon kind may have switched the skill table.
        resetSkillCooldowns();
        System.gc();
      }
    } else equipSlots[item.category]=item; 
    item.equipped=true;
    recalcStats();
    return true;
  }
  
  
  public static boolean unequipItem(Item item) {
    if (item.equipped) {
      // Removing a weapon returns the player to the default skin area 28.
      if (item.category==0&&currentArea!=28) {
        discardImageSet(currentArea);
        currentArea=28;
        ImageSet imgSet=loadImageSet(28);
        int slot=Actor.player.imageSet.imageIds[1];
        images[slot]=null;
        Actor.player.setSkin(28);
        Actor.player.imageSet=imgSet;
        System.gc();
      } 
      item.equipped=false;
      equipSlots[item.category]=null;
    }
    // Stats are recalculated even when the item was not equipped.
    recalcStats();
    return true;
  }
  
  
 

  public static void recalcStats(){
    int sumBaseHp=0, sumBaseMp=0, sumMaxHp=0, sumMaxMp=0;
    for (int i=0;i<equipSlots.length;i++){
      if(equipSlots[i]!=null){
        sumBaseHp+=equipSlots[i].hpBonus;
        sumBaseMp+=equipSlots[i].mpBonus;
        sumMaxHp+=equipSlots[i].hpMaxBonus;
        sumMaxMp+=equipSlots[i].mpMaxBonus;
      }
    }
    scoreC=sumBaseHp+(health+stamina)*10+scoreE;
    scoreD=sumBaseMp+(mana+spirit)*5+(attack+critRate)/4+scoreF;
    // With no bonuses, attack 10 and critRate 5 give 1000 + 15*20 = 1300.
    Actor.player.maxHp=1000+(sumMaxHp+attack+critRate)*20;
    Actor.player.maxMp=100+(sumMaxMp+defense+dodgeRate)*10;
    // Level 5 gives 25 + 15 + 40 = 80.
    nextLevelExp=Actor.player.level*Actor.player.level+3*Actor.player.level+40;
  }
  
  
  public static boolean hasItemType(int kind) {
    for (int i=0;i<items.length;i++) {
      Item item;
      if ((item=items[i]).count>0&&item.id==kind) return true; 
    }
    return false;
  }
  
  
  public static Item[] itemsOfKind(int category, boolean onlyEquipped){
    ObjectList list=new ObjectList();
    for (int i=0;i<items.length;i++) {
      Item item;
      if ((item=items[i]).count>0) {
        if (onlyEquipped) {
          if (item.category==category&&item.equipped) list.add(item);
        } else if (item.category == category) list.add(item); 
      }
    }
    Item[] result=new Item[list.size];
    list.copyTo(result);
    return result;
  }
  
  
  public static Item[] ownedItems(){
    ObjectList list=new ObjectList();
    for (int i=0;i<items.length;i++) {
      Item item;
      if ((item=items[i]).count>0) list.add(item);
    }
    Item[] result=new Item[list.size];
    list.copyTo(result);
    return result;
  }
  
  
  public static Item[] getInventory(boolean equipmentOnly){
    ObjectList list=new ObjectList();
    for (int i=0;i<items.length;i++) {
      Item item;
      if ((item=items[i]).count>0) {
        if (equipmentOnly) {
          if (item.isEquipment()) list.add(item);
        } else if (!item.isEquipment()) list.add(item); 
      }
    }
    Item[] result=new Item[list.size];
    list.copyTo(result);
    return result;
  }
  
  
  public static final Item[] itemsInLevelRange(Item[] src,int minLevel,int maxLevel){
    ObjectList bucket=new ObjectList();
    for (int i=0;i<src.length;i++){
      Item item;
      if((item=src[i]).level>=minLevel&&item.level<=maxLevel) bucket.add(item);
    }
    Item[] result=new Item[bucket.size];
    bucket.copyTo(result);
    return result;
  }
  
  
  public static final Item[] itemsForFilter(int filter,short[] indices){
    ObjectList bucket=new ObjectList();
    // Filter 4 lists the given item indices, skipping -1. Other filters skip locked items: 0 means
    // all, 1 means equipment other than category 0, 2 means category 0, and 3 means categories 6
    // and 7. Any other value gives an empty array.
    if (filter==4) {
      for (int i=0;i<indices.length;i++) { if (indices[i]!=-1) bucket.add(items[indices[i]]); }
    }else {
      for (int i=0;i<items.length;i++) {
        Item item; if ((item=items[i]).unlocked==0) {
          continue; 
        }

        switch (filter) { 
        case 0: 
          bucket.add(item); 
          break; 
        case 1: 
          if (item.isEquipment()&&item.category!=0)bucket.add(item); 
          break; 
        case 2: 
          if(item.category==0)bucket.add(item); 
          break; 
        case 3: if(item.category==6||item.category==7) bucket.add(item); 
          break; 
        }
      }
    }
    Item[] result=new Item[bucket.size];
    bucket.copyTo(result);
    return result;
  }
  
  

  public static void updateActors(boolean includeBusy){
    for(int i=0;i<actorCount;i++){
      Actor actor;
      // Only actors whose image set has flag 0x4 are ticked. Status flag 0x100 skips an actor
      // unless includeBusy is set.
      if ((actor=actors[i])!=null&&actor.imageSet!=null&&(actor.imageSet.flags&0x4)!=0){
        if ((actor.statusFlags&0x100)==0||includeBusy) actor.tick();
      }
    }
  }
  
  
  public static void hideActors(){
    for(int i=0;i<actorCount;i++){
      Actor actor;
      if((actor=actors[i])!=null&&actor.imageSet!=null&&(actor.imageSet.flags&0x4)!=0) actor.setFlag(8,true);
    }
  }
  
  
  public static void showActors(){
    for(int i=0;i<actorCount;i++){
      Actor actor;
      if ((actor=actors[i])!=null&&actor.imageSet!=null&&(actor.imageSet.flags&0x4)!=0) actor.setFlag(8, false);
    }
  }
  
  
  private static boolean allActorsDead(){
    int deadCount=0; 
    for (int i=0;i<objectList.size;i++){
      Actor actor; if ((actor=(Actor)objectList.get(i)).hp<=0) { deadCount++;}
    } if(deadCount==objectList.size&&deadCount>0) return true;
    return false; 
  }

  private static void loadQuests()
  {
    // Quests are loaded only once; a non-null events array prevents any reload.
    if (events != null) {
      return;
    }
    try
    {
      DataInputStream stream = openResource(tabPath);
      long skipBytes = stream.readUnsignedByte();
      stream.skip(skipBytes);
      int count = stream.readUnsignedShort();
      events = new Item2[count];
      byte i = 0;
      for (;;)
      {
        if (i < count)
        {
          Item2 e = new Item2();
          // The id equals the position in events; resetQuest relies on this by indexing events
          // with quest.id.
          e.id = i;
          e.name = stream.readUTF();
          e.description = stream.readUTF();
          e.requiredLevel = stream.readShort();
          e.kind = stream.readByte();
          e.requiredCount = stream.readByte();
          e.actionSlot = stream.readShort();
          e.goldReward = stream.readShort();
          // Up to three required items; an id of 0 marks an empty slot
          ObjectList requiredIdList = new ObjectList();
          ObjectList requiredAmountList = new ObjectList();
          for (int j = 0; j < 3; j++)
          {
            // Ids are stored one higher than the item index: a stored 1 means item 0, and a stored
            // 0 becomes -1 and is skipped.
            short itemId = (short)(stream.readShort() - 1);
            byte amount = stream.readByte();
            if (itemId >= 0)
            {
              requiredIdList.add(new Short(itemId));
              requiredAmountList.add(new Byte(amount));
            }
          }
          // The arrays are compacted, so they hold between 0 and 3 entries and the id and amount
          // at the same index belong together.
          e.requiredIds = new short[requiredIdList.size];
          e.requiredAmounts = new byte[requiredIdList.size];
          for (int j = 0; j < requiredIdList.size; j++)
          {
            e.requiredIds[j] = (short)requiredIdList.intValueAt(j);
            e.requiredAmounts[j] = (byte)requiredAmountList.intValueAt(j);
          }
          // Up to three reward items, stored the same way
          ObjectList rewardIdList = new ObjectList();
          ObjectList rewardAmountList = new ObjectList();
          for (int j = 0; j < 3; j++)
          {
            short itemId = (short)(stream.readShort() - 1);
            byte amount = stream.readByte();
            if (itemId >= 0)
            {
              rewardIdList.add(new Short(itemId));
              rewardAmountList.add(new Byte(amount));
            }
          }
          e.rewardIds = new short[rewardIdList.size];
          e.rewardAmounts = new byte[rewardIdList.size];
          for (int j = 0; j < rewardIdList.size; j++)
          {
            e.rewardIds[j] = (short)rewardIdList.intValueAt(j);
            e.rewardAmounts[j] = (byte)rewardAmountList.intValueAt(j);
          }
          e.group = stream.readByte();
          e.repeatable = (stream.readByte() == 1);
          events[i] = e;
          i += 1;
          continue;
        }
        stream.close();
        // The table buffer and stream are no longer needed, so both are released before asking for
        // a collection.
        mapBytes = null;
        System.gc();
        break;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static Item2[] getQuestsByGroup(int group, boolean includeHidden)
  {
    // With includeHidden, every quest of the group is returned in table order. Without it, only
    // quests that are available and not yet accepted are returned.
    ObjectList visible = new ObjectList();
    int i;
    Item2 q;
    if (includeHidden)
    {
      i = 0;
      for (;;)
      {
        if (i >= events.length) {
          break;
        }
        q = events[i];
        if (q.group == group) {
          visible.add(q);
        }
        i += 1;
      }
    }
    else
    {
      i = 0;
      for (;;)
      {
        if (i >= events.length) {
          break;
        }
        q = events[i];
        if ((q.available) && (!q.accepted) && (q.group == group)) {
          visible.add(q);
        }
        i += 1;
      }
    }
    Item2[] result = new Item2[visible.size];
    i = 0;
    for (;;)
    {
      if (i >= result.length) {
        break;
      }
      result[i] = ((Item2)visible.get(i));
      i += 1;
    }
    return result;
  }
  
  public static int indexOfQuest(Item2 quest)
  {
    // The index returned is a position within the full group list, not within events.
    Item2[] all = getQuestsByGroup(quest.group, true);
    int i = 0;
    for (;;)
    {
      if (i < all.length)
      {
        if (all[i].id == quest.id) {
          return i;
        }
        i += 1;
        continue;
      }
      return -1;
    }
  }
  
  public static boolean startQuest(Item2 quest)
  {
    enqueueTask(quest);
    quest.accepted = true;
    quest.completed = false;
    // Resets the counter that kind-0 quests compare against requiredCount.
    actionQueue[quest.actionSlot] = 0;
    actionQueue[quest.actionSlot] = 0;
    return true;
  }
  
  public static boolean resetQuest(Item2 quest)
  {
    removeTaskType(quest.id);
    events[quest.id].accepted = false;
    actionQueue[quest.actionSlot] = 0;
    return true;
  }
  
  public static boolean advanceQuest(int group)
  {
    Item2[] all = getQuestsByGroup(group, true);
    Item2 q = null;
    int i = 0;
    for (;;)
    {
      if (i < all.length)
      {
        Item2 e = all[i];
        // Finishes at most one quest: the first one in the group that is available, completed and
        // accepted.
        if ((e.available) && (e.completed) && (e.accepted))
        {
          q = e;
          break;
        }
      }
      else
      {
        break;
      }
      i += 1;
    }
    if (q != null) {
      finishQuest(q);
    }
    return true;
  }
  
  public static boolean finishQuest(Item2 quest)
  {
    quest.completed = true;
    quest.accepted = false;
    actionQueue[quest.actionSlot] = 0;
    // A repeatable quest stays available so it can be taken again.
    if (!quest.repeatable) {
      quest.available = false;
    } else {
      quest.available = true;
    }
    removeTaskType(quest.id);
    int i = 0;
    for (;;)
    {
      if (i >= quest.requiredIds.length) {
        break;
      }
      // Required items are taken before rewards are given, so an item that is both required and
      // rewarded ends with the reward amount added after the deduction.
      removeItemAmount(quest.requiredIds[i], quest.requiredAmounts[i]);
      i += 1;
    }
    gold += quest.goldReward;
    i = 0;
    for (;;)
    {
      if (i >= quest.rewardIds.length) {
        break;
      }
      addItemAmount(quest.rewardIds[i], quest.rewardAmounts[i], false);
      i += 1;
    }
    return true;
  }
  
  private static boolean canTrigger(Item2 quest, int flag, int index)
  {
    boolean result = quest.available && Actor.player.level >= quest.requiredLevel;
    int i = 0;
    for (;;)
    {
      if (i < activeList.size)
      {
        Item2 q = (Item2)activeList.get(i);
        if (q.group == flag)
        {
          result = false;
          break;
        }
        i += 1;
        continue;
      }
      break;
    }
    // An index of -1 skips recording the result.
    if (index != -1) {
      switches[index] = ((short)(result ? 1 : 0));
    }
    return result;
  }
  
  public static boolean hasActiveQuest(int group)
  {
    Item2[] all = getQuestsByGroup(group, true);
    int i = 0;
    for (;;)
    {
      if (i < all.length)
      {
        // Any accepted quest counts, whether or not it is completed or available.
        if (all[i].accepted) {
          return true;
        }
        i += 1;
        continue;
      }
      return false;
    }
  }
  
  public static Item2 findActiveQuest(short group)
  {
    Item2 q = null;
    Item2[] all = getQuestsByGroup(group, true);
    int i = 0;
    for (;;)
    {
      if (i < all.length)
      {
        Item2 e = all[i];
        if ((e.available) && (e.completed) && (e.accepted))
        {
          q = e;
          break;
        }
      }
      else
      {
        break;
      }
      i += 1;
    }
    return q;
  }
  
  private static void updateQuestStates()
  {
    int i = 0;
    for (;;)
    {
      if (i < events.length)
      {
        Item2 e = events[i];
        if ((e.accepted) && (e.available) && (!e.completed)) {
          // Kind 0 completes when the counter at actionSlot reaches requiredCount. Kind 1
          // completes when every required item is held in the needed amount; with no required
          // items it completes at once. Other kinds never complete here.
          if (e.kind != 0)
          {
            if (e.kind == 1)
            {
              int j = 0;
              boolean ok = true;
              for (;;)
              {
                if (j < e.requiredIds.length)
                {
                  // requiredIds must index into items, so loadItems must have run before this.
                  if (items[e.requiredIds[j]].count < e.requiredAmounts[j]) {
                    ok = false;
                  }
                }
                else
                {
                  if (!ok) {
                    break;
                  }
                  e.completed = true;
                  break;
                }
                j += 1;
              }
            }
          }
          else if (actionQueue[e.actionSlot] >= e.requiredCount) {
            e.completed = true;
          }
        }
        i += 1;
        continue;
      }
      break;
    }
  }
  
  private static void loadItems()
  {
    if (items != null) {
      return;
    }
    getImage(23);
    try
    {
      DataInputStream reader = openResource(itemBinPath);
      int headerLength = reader.readUnsignedByte();
      int i = 0;
      for (;;)
      {
        if (i >= headerLength) {
          break;
        }
        reader.readByte();
        i += 1;
      }
      int count = reader.readUnsignedShort();
      items = new Item[count];
      byte id = 0;
      for (;;)
      {
        if (id < count)
        {
          Item item = new Item();
          // The id equals the position in items, which is how quests look up required items.
          item.id = id;
          item.name = reader.readUTF();
          item.description = reader.readUTF();
          item.category = reader.readByte();
          item.type = reader.readByte();
          item.unlocked = reader.readByte();
          item.price = reader.readShort();
          item.power = reader.readShort();
          item.defense = reader.readShort();
          item.speed = reader.readShort();
          item.hpBonus = reader.readShort();
          item.mpBonus = reader.readShort();
          item.icon = reader.readUnsignedShort();
          items[id] = item;
          id += 1;
          continue;
        }
        reader.close();
        mapBytes = null;
        System.gc();
        break;
      }
    }
    catch (Exception e) {}
  }
  
  private static void initLevelStats()
  {
    if (levelStats != null) {
      return;
    }
    levelStats = (ResultHolder[][])null;
    // A fixed 5 by 4 table, built only once.
    levelStats = new ResultHolder[5][4];
    levelStats[0][0] = new ResultHolder(30, 100, 30);
    levelStats[0][1] = new ResultHolder(30, 150, 30);
    levelStats[0][2] = new ResultHolder(50, 300, 60);
    levelStats[0][3] = new ResultHolder(50, 200, 50);
    levelStats[1][0] = new ResultHolder(30, 100, 40);
    levelStats[1][1] = new ResultHolder(30, 200, 30);
    levelStats[1][2] = new ResultHolder(60, 280, 100);
    levelStats[1][3] = new ResultHolder(60, 200, 70);
    levelStats[2][0] = new ResultHolder(30, 150, 40);
    levelStats[2][1] = new ResultHolder(40, 250, 50);
    levelStats[2][2] = new ResultHolder(80, 350, 200);
    levelStats[2][3] = new ResultHolder(60, 250, 100);
    levelStats[3][0] = new ResultHolder(30, 150, 50);
    levelStats[3][1] = new ResultHolder(40, 250, 60);
    levelStats[3][2] = new ResultHolder(60, 300, 300);
    levelStats[3][3] = new ResultHolder(50, 280, 70);
    levelStats[4][0] = new ResultHolder(30, 150, 60);
    levelStats[4][1] = new ResultHolder(50, 300, 60);
    levelStats[4][2] = new ResultHolder(80, 500, 800);
    levelStats[4][3] = new ResultHolder(60, 300, 100);
  }
  
  private static void loadImageNames()
  {
    DataInputStream reader = openResource("/in");
    try
    {
      int count = reader.readUnsignedShort();
      imageNames = new String[count];
      // Images are created lazily by getImage, one slot per name.
      images2 = new Image[count];
      int i = 0;
      for (;;)
      {
        if (i < count)
        {
          imageNames[i] = reader.readUTF();
          // Keep the name without its file extension
          imageNames[i] = imageNames[i].substring(0, imageNames[i].indexOf('.'));
          i += 1;
          continue;
        }
        reader.close();
        break;
      }
    }
    catch (IOException e) {}
  }
  
  public static Image getImage(int index)
  {
    // Loaded images are cached. If loading fails, the slot stays null, null is returned, and the
    // next call tries again.
    if (images2[index] == null) {
      try
      {
        images2[index] = Image.createImage(new StringBuffer().append("/").append(imageNames[index]).toString());
      }
      catch (IOException e)
      {
        new StringBuffer().append("!!! ").append(imageNames[index]).toString();
      }
    }
    return images2[index];
  }
  
  private static void preloadImages(int[] indices)
  {
    int i = 0;
    for (;;)
    {
      if (i < indices.length)
      {
        getImage(indices[i]);
        i += 1;
        continue;
      }
      break;
    }
  }
  
  private static void releaseImages(int[] indices)
  {
    int i = 0;
    for (;;)
    {
      if (i < indices.length)
      {
        // Clearing the slot lets the image be collected; a later getImage reloads it.
        images2[indices[i]] = null;
        i += 1;
        continue;
      }
      break;
    }
  }
  
  public static void releaseImage(int index)
  {
    images2[index] = null;
  }
  
  private static void releaseAllImages()
  {
    int i = 0;
    for (;;)
    {
      if (i < images2.length)
      {
        images2[i] = null;
        i += 1;
        continue;
      }
      break;
    }
  }
  
  public final void run()
  {
    requestState(1, 4, null);
    while (!this.exitRequested)
    {
      try
      {
        frameStart = System.currentTimeMillis();
        updateState();
        updateLogic();
        repaint();
        serviceRepaints();
        // Wait out the rest of the 50 ms frame, stopping early if the clock goes backwards
        do
        {
          Thread.yield();
        } while ((System.currentTimeMillis() < frameStart + 50L) && (System.currentTimeMillis() >= frameStart));
      }
      catch (Exception e)
      {
        // A failing frame is printed and the loop goes on, so one error does not stop the game.
        e.printStackTrace();
      }
    }
    // Runs only after an exit is requested.
    this.connection.close();
  }
  
  public final void hideNotify()
  {
    // Sets paused only while currentState is 10 and paused is not already set.
    if ((!this.paused) && (this.currentState == 10)) {
      this.paused = true;
    }
  }
  
  public final void showNotify() {}
  
  private static DataInputStream openResource(String path)
  {
    // path.getClass() is String.class, so the paths are resolved as absolute resources from the
    // root of the archive.
    return new DataInputStream(path.getClass().getResourceAsStream(path));
  }
  
  // The resource starts with a table of 6-byte entries (4-byte offset, 2-byte redirect index);
  // the returned stream is positioned at the data of the requested entry.
  private static DataInputStream openResourceAt(String path, int index)
    throws Exception
  {
    // The resource opens with an unsigned short entry count, then one 6-byte entry per resource: a
    // 4-byte big-endian offset and a 2-byte redirect index. The stream is left past that table, so
    // every offset is counted from the end of the table.
    DataInputStream reader = new DataInputStream(path.getClass().getResourceAsStream(path));
    tableSize = reader.readUnsignedShort();
    // The table is kept in the static mapBytes; the loaders set it to null once they are done
    // reading.
    mapBytes = new byte[tableSize * 6];
    reader.readFully(mapBytes, 0, tableSize * 6);
    int prevOffset = 0;
    // The cast to short turns a stored 0xFFFF into -1, which means the entry has no redirect and
    // its own slot is used.
    short entryIndex = (short)readBigEndian(mapBytes, index * 6 + 4, 2);
    if (entryIndex != -1)
    {
      // Entry n's data starts where entry n-1's offset points, and entry 0 starts at offset 0. For
      // example, if entry 2 holds 400, asking for entry 3 skips 400 bytes past the table.
      if (entryIndex > 0) {
        prevOffset = readBigEndian(mapBytes, (entryIndex - 1) * 6, 4);
      }
      int i = entryIndex - 1;
      // An offset of -1 (all four bytes 0xFF) marks an empty entry, so the walk moves back until
      // it finds a real offset.
      while (prevOffset == -1)
      {
        prevOffset = readBigEndian(mapBytes, i * 6, 4);
        i -= 1;
      }
    }
    else
    {
      if (index > 0) {
        prevOffset = readBigEndian(mapBytes, (index - 1) * 6, 4);
      }
      int i = index - 1;
      while (prevOffset == -1)
      {
        prevOffset = readBigEndian(mapBytes, i * 6, 4);
        i -= 1;
      }
    }
    reader.skip(prevOffset);
    return reader;
  }
  
  private static int readBigEndian(byte[] data, int offset, int length)
  {
    int result = 0;
    int i = 0;
    for (;;)
    {
      if (i < length)
      {
        // Masking with 0xFF stops a negative byte from sign-extending. Bytes {0x01, 0x2C} give
        // 300, and four 0xFF bytes give -1.
        result = result << 8 | data[(offset + i)] & 0xFF;
        i += 1;
        continue;
      }
      break;
    }
    return result;
  }
  
  private static int readValue(DataInputStream reader, int size, boolean unsigned)
    throws IOException
  {
    if (size == 1)
    {
      if (unsigned) {
        return reader.readUnsignedByte();
      }
      return reader.readByte();
    }
    if (size == 0)
    {
      if (unsigned) {
        return reader.readUnsignedShort();
      }
      return reader.readShort();
    }
    return reader.readInt();
  }
  
  public static void drawConfirmButton(Graphics g)
  {
    // Black text one pixel down and right acts as a shadow under the white text. The screen is
    // taken as 240 by 320.
    g.setColor(0);
    drawText(g, "确定", 240 - measureText("确定") + 1, offsetY2 + 320 - glyphHeight + 1, 0);
    g.setColor(16777215);
    drawText(g, "确定", 240 - measureText("确定"), offsetY2 + 320 - glyphHeight, 0);
  }
  
  private static void drawBackButton(Graphics g)
  {
    g.setColor(0);
    drawText(g, "返回", 1, offsetY2 + 320 - glyphHeight + 1, 0);
    g.setColor(16777215);
    drawText(g, "返回", 0, offsetY2 + 320 - glyphHeight, 0);
  }
  
  public static void drawCancelButton(Graphics g)
  {
    g.setColor(0);
    drawText(g, "取消", 1, offsetY2 + 320 - glyphHeight + 1, 0);
    g.setColor(16777215);
    drawText(g, "取消", 0, offsetY2 + 320 - glyphHeight, 0);
  }
  
  public static void drawCloseButton(Graphics g)
  {
    g.setColor(0);
    drawText(g, "关闭", 1, offsetY2 + 320 - glyphHeight + 1, 0);
    g.setColor(16777215);
    drawText(g, "关闭", 0, offsetY2 + 320 - glyphHeight, 0);
  }
  
  private static void checkMessageClass()
  {
    try
    {
      Class.forName(new String(new byte[] { 88, 77, 101, 115, 115, 97, 103, 101 }));
      return;
    }
    catch (Exception e)
    {
      bannerTextValue = "";
    }
  }
  
  private static String getSelectedItem()
  {
    // scrollOffsetX is the first visible row and scrollOffsetY is the highlighted row within the
    // window, so their sum is the selected index.
    int index = scrollOffsetY + scrollOffsetX;
    return listItems2[index];
  }
  
  public static void setListItems(String[] items, int itemHeight, int width, int height)
  {
    listItems2 = items;
    rowHeight = itemHeight;
    listWidth = width;
    listHeight = height;
    // rowHeight must be non-zero. For example, height 100 with rows of 20 shows 5 rows.
    visibleRows = listHeight / rowHeight;
  }
  
  public static void drawList(Graphics g, int x, int y)
  {
    if (listItems2.length == 0) {
      return;
    }
    int startRow = scrollOffsetX;
    int endRow;
    if (visibleRows > listItems2.length)
    {
      endRow = listItems2.length;
    }
    else
    {
      endRow = visibleRows;
      endRow += scrollOffsetX;
    }
    g.setColor(9474192);
    g.fillRect(x, y + rowHeight * scrollOffsetY + 2, listWidth, rowHeight);
    g.setColor(16777215);
    // The highlight bar is drawn before the clip is set, and the clip is reset to the full screen
    // afterwards.
    g.setClip(x, y, listWidth, listHeight);
    int row = 0;
    int i = startRow;
    for (;;)
    {
      if (i < endRow)
      {
        String item = listItems2[i];
        if (scrollOffsetY == row) {
          item = getSelectedItem();
        }
        g.drawString(item, x + 10, y + rowHeight * row + 2, 0);
        i += 1;
        row += 1;
        continue;
      }
      break;
    }
    g.setClip(0, 0, 240, 320);
    drawScrollBar(g, x + listWidth - 2, y, 2, listHeight, scrollOffsetX, visibleRows, listItems2.length);
  }
  
  private static void drawScrollBar(Graphics g, int x, int y, int width, int height, int current, int pageSize, int total)
  {
    // No bar is drawn when every item fits on one page.
    int maxScroll = total - pageSize;
    if (maxScroll <= 0) {
      return;
    }
    // For example, height 100, page 5 and total 20 give a bar of 25. At current 15 (the maximum),
    // barY = 75 * 15 / 15 = 75, so the bar sits at the bottom.
    int barHeight = height * pageSize / total;
    if (barHeight == 0) {
      barHeight = 2;
    }
    int barY = (height - barHeight) * current / maxScroll;
    g.setColor(13065490);
    g.fillRect(x, y, width, height);
    g.setColor(16765440);
    g.fillRect(x, y + barY, width, barHeight);
  }
  
  public static void clearList()
  {
    listItems2 = null;
  }
  
  public static boolean updateListSelection()
  {
    boolean moved = false;
    if (listItems2.length == 0) {
      return false;
    }
    if (isKeyPressed(4))
    {
      scrollOffsetY -= 1;
      moved = true;
    }
    else if (isKeyPressed(8))
    {
      scrollOffsetY += 1;
      moved = true;
    }
    int maxVisible;
    if (visibleRows < listItems2.length) {
      maxVisible = visibleRows;
    } else {
      maxVisible = listItems2.length;
    }
    // Moving past the last visible row scrolls the window down by one instead.
    if (scrollOffsetY > maxVisible - 1)
    {
      scrollOffsetX += 1;
      scrollOffsetY = (byte)(maxVisible - 1);
    }
    if (scrollOffsetY < 0) {
      if (scrollOffsetX > 0)
      {
        scrollOffsetY = 0;
        scrollOffsetX -= 1;
      }
      else
      {
        // Moving up from the very first item wraps to the last page. With 20 items and 5 visible,
        // this gives offset 15 and row 4, which is item 19.
        scrollOffsetX = (listItems2.length - maxVisible);
        scrollOffsetY = (maxVisible - 1);
      }
    }
    // Moving down past the last item wraps to the top.
    if (scrollOffsetX + scrollOffsetY > listItems2.length - 1)
    {
      scrollOffsetX = 0;
      scrollOffsetY = 0;
    }
    return moved;
  }
  
  private void addComponent(Menu component)
  {
    // Null and duplicate components (by equals) are ignored. The array grows by 4 when full, and
    // the last component added is the top one.
    if (component == null) {
      return;
    }
    int i = 0;
    for (;;)
    {
      if (i < this.componentCount)
      {
        if (component.equals(this.components[i])) {
          return;
        }
        i += 1;
        continue;
      }
      break;
    }
    if (this.components.length == this.componentCount)
    {
      Menu[] newComponents = new Menu[this.componentCount + 4];
      System.arraycopy(this.components, 0, newComponents, 0, this.componentCount);
      this.components = newComponents;
    }
    component.owner = this;
    this.components[this.componentCount] = component;
    this.componentCount += 1;
  }
  
  public final void removeComponent(Menu component)
  {
    int i = 0;
    for (;;)
    {
      if (i < this.componentCount)
      {
        if (this.components[i] == component)
        {
          removeComponentAt(i);
          break;
        }
        i += 1;
        continue;
      }
      break;
    }
  }
  
  private void removeComponentAt(int index)
  {
    int numMoved = this.componentCount - 1 - index;
    System.arraycopy(this.components, index + 1, this.components, index, numMoved);
    this.componentCount -= 1;
    // Nulls the freed slot so the removed component can be collected.
    this.components[this.componentCount] = null;
  }
  
  private void setFocus(Menu component, boolean showOptions, boolean clearOthers)
  {
    if (clearOthers) {
      for (int i = 0; i < this.componentCount; i += 1) {
        this.components[i].focused = false;
      }
    }
    component.focused = true;
    this.drawOptions = showOptions;
  }
  
  public final Menu getTopComponent()
  {
    if (this.componentCount >= 1) {
      return this.components[(this.componentCount - 1)];
    }
    return null;
  }
  
  public static void drawImageRegion(Graphics g, Image srcImg, int x_src, int y_src, int width, int height, int rotate, int x_dest, int y_dest, int anchor)
  {
    int offsets = computeAnchorOffset(anchor, rotate, width, height);
    int x = x_dest - ((short)(offsets >> 16) & 0xFFFF);
    int y = y_dest - (short)(offsets & 0xFFFF);
    // The anchor offset has already been subtracted, so the region is drawn with TOP|LEFT (20).
    g.drawRegion(srcImg, x_src, y_src, width, height, rotate, x, y, 20);
  }
  
  public static void drawImageRegionCentered(Graphics g, Image srcImg, int x_src, int y_src, int width, int height, int transform, int xDrawCenter, int yDrawCenter, int anchor)
  {
    drawImageRegion(g, srcImg, x_src, y_src, width, height, transform, xDrawCenter, yDrawCenter, anchor);
  }
  
  private static void drawImageAtlas(Graphics g, int atlasIndex, Image atlas, int x, int y, int transform, int anchor, int spriteWidth, int spriteHeight)
  {
    if (atlasIndex == -1) {
      return;
    }
    int cols = atlas.getWidth() / spriteWidth;
    // Frames are laid out row by row. For example, a 64-wide atlas with 16-wide frames has 4
    // columns, so index 6 is at (32, 16). An index of -1 draws nothing.
    int atlasX = atlasIndex % cols * spriteWidth;
    int atlasY = atlasIndex / cols * spriteHeight;
    atlas.getWidth();
    atlas.getHeight();
    drawImageRegionCentered(g, atlas, atlasX, atlasY, spriteWidth, spriteHeight, transform, x, y, anchor);
  }
  
  public static void drawNumberText(Graphics g, Image image, String number, String digits, int x, int y, int charWidth, int charHeight, int anchor, int spacing, int minDigits)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(number);
    int length = sb.length();
    // Left-pads with zeros, so "7" with minDigits 3 becomes "007".
    while (length < minDigits)
    {
      sb.insert(0, "0");
      length += 1;
    }
    String text = sb.toString();
    int textLen = text.length();
    int totalWidth = textLen * charWidth + (textLen - 1) * spacing;
    int textHeight = charHeight;
    int sizeOffset = computeAnchorOffset(anchor, 0, totalWidth, textHeight);
    // The high half of the packed offset is the x shift, and the low half is the y shift.
    int startX = x - ((sizeOffset & ~0xFFFF) >> 16);
    int startY = y - (sizeOffset & 0xFFFF);
    image.getWidth();
    image.getHeight();
    int i = 0;
    for (;;)
    {
      if (i >= textLen) {
        break;
      }
      // Glyph k of digits sits at x = k * charWidth in a one-row strip. A character not found in
      // digits draws nothing but still advances the pen.
      int idx = digits.indexOf(text.charAt(i));
      if (idx != -1) {
        drawImageRegionCentered(g, image, idx * charWidth, 0, charWidth, charHeight, 0, startX, startY, 0);
      }
      i += 1;
      startX += charWidth + spacing;
    }
  }
  
  private static void fillScreen(Graphics g, int color)
  {
    g.setColor(color);
    g.fillRect(0, 0, 240, 320);
  }
  
  // Returns the anchor's x offset in the high 16 bits and its y offset in the low 16 bits
  public static int computeAnchorOffset(int anchor, int transform, int width, int height)
  {
    int tx = 0;
    int ty = 0;
    // Bit 0x4 is set in all four Sprite transforms that rotate by 90 or 270 degrees, so width and
    // height swap before the anchor is measured.
    if ((transform & 0x4) != 0)
    {
      int t = width;
      width = height;
      height = t;
    }
    // Graphics.BASELINE (0x40) has no meaning for an image region, so it is rejected.
    if ((anchor & 0x40) != 0) {
      throw new IllegalArgumentException();
    }
    if ((anchor & 0x1) != 0) {
      tx = width >> 1;
    } else if ((anchor & 0x8) != 0) {
      tx = width;
    }
    if ((anchor & 0x2) != 0) {
      ty = height >> 1;
    } else if ((anchor & 0x20) != 0) {
      ty = height;
    }
    // For example, width 40, height 20 and HCENTER|VCENTER (1|2) give tx 20 and ty 10, returned as
    // 0x0014000A.
    return tx << 16 | ty;
  }
  
  public static void resetKeyState()
  {
    // Keys pressed this frame are reported as released instead of being left pending. Keys still
    // physically down must be pressed again to register.
    keysReleased |= keysPressed;
    lastPressed = 0;
    keysRepeat = 0;
    keysPressed = 0;
    keysHeld = 0;
    pressCount = 0;
    keyState = 0;
    int i = 0;
    for (;;)
    {
      if (i < 32)
      {
        // Empties the ring buffer together with the head and tail reset below.
        keyQueue[i] = 0;
        i += 1;
        continue;
      }
      break;
    }
    queueHead = 0;
    queueTail = 0;
  }
  
  // Key states are buffered in a 32-slot ring so no press is lost between frames
  private static boolean enqueueKey(int ks)
  {
    // One slot always stays empty so that a full ring can be told apart from an empty one; the
    // ring therefore holds 31 states, and a snapshot arriving when it is full is dropped.
    int nextTail = (queueTail + 1) % 32;
    if (nextTail == queueHead) {
      return false;
    }
    keyQueue[queueTail] = ks;
    queueTail = nextTail;
    return true;
  }
  
  private static int dequeueKey()
  {
    if (queueTail == queueHead) {
      // With nothing queued, the live state is returned, so keys that are still down keep reading
      // as held.
      return keyState;
    }
    int result = keyQueue[queueHead];
    queueHead = (queueHead + 1) % 32;
    return result;
  }
  
  private static void updateKeyState()
  {
    int keyState = dequeueKey();
    // Pressed holds only the bits newly set since the last frame, and released holds only the bits
    // newly cleared.
    keysPressed = (~keysHeld & keyState);
    keysReleased = (keysHeld & ~keyState);
    keysHeld = keyState;
    pressCount += 1;
    if (keysPressed != 0)
    {
      // pressCount is incremented on every update and reset on a fresh press. Pressing the same
      // keys again before it reaches 4 (for example press, release, press on frames 0, 1 and 2)
      // sets keysRepeat. Clearing lastPressed makes a third press start over.
      if ((lastPressed != 0) && (pressCount < 4) && (lastPressed == keysPressed))
      {
        keysRepeat = keysPressed;
        lastPressed = 0;
      }
      else
      {
        pressCount = 0;
        keysRepeat = 0;
        lastPressed = keysPressed;
      }
    }
    else if (keysRepeat != 0) {
      keysRepeat = 0;
    }
  }
  
  public static boolean isKeyHeld(int keyCode)
  {
    if ((keysHeld & keyCode) != 0) {
      return true;
    }
    return false;
  }
  
  public static boolean isAnyKeyPressed()
  {
    if (keysPressed != 0) {
      return true;
    }
    return false;
  }
  
  public static boolean isKeyPressed(int keyCode)
  {
    if ((keysPressed & keyCode) != 0) {
      return true;
    }
    return false;
  }
  
  public static boolean isKeyReleased(int keyCode)
  {
    if ((keysReleased & keyCode) != 0) {
      return true;
    }
    return false;
  }
  
  public final void keyPressed(int keyCode)
  {
    pressKeyBit(mapKeyCode(keyCode));
  }
  
  public final void keyReleased(int keyCode)
  {
    releaseKeyBit(mapKeyCode(keyCode));
  }
  
  private static void pressKeyBit(int ks)
  {
    // A full snapshot is queued on every change, so a press and release inside one frame still
    // reach updateKeyState as two separate states.
    keyState |= ks;
    enqueueKey(keyState);
  }
  
  private static void releaseKeyBit(int ks)
  {
    keyState &= ~ks;
    enqueueKey(keyState);
  }

	/**
	 * Builds the input bit mask. LEFT is 1, RIGHT 2, UP 4, DOWN 8 and FIRE 16. The left soft key
	 * is 32 and the right one 64. Keypad 1, 3, 7, 9, 0, * and # map to 128 through 8192.
	 */
	private int mapKeyCode(int keyCode) {
		int bit = 0;
		int gameActionCode = 0;

		try {
			// getGameAction throws for key codes the device does not know. Such keys fall through
			// as no game action.
			gameActionCode = this.getGameAction(keyCode);
		} catch (Exception ignored) {
		}

		switch (gameActionCode) {
		case Canvas.UP:
			bit = 4;
			break;
		case Canvas.LEFT:
			bit = 1;
			break;
		case Canvas.RIGHT:
			bit = 2;
			break;
		case Canvas.DOWN:
			bit = 8;
			break;
		case Canvas.FIRE:
			bit = 16;
			break;
		default:
			break;
		}

		// Soft keys are matched on the absolute value, so leftSoftKey and rightSoftKey must be
		// stored as positive numbers.
		int normCode = Math.abs(keyCode);
		// && binds tighter than ||, so codes 20 and 26 always count as fire, while code 5 counts
		// as fire only when no game action matched.
		if (bit == 0 && normCode == 5 || normCode == 20 || normCode == 26) {
			return 16;
		}
		if (normCode == leftSoftKey) {
			return 32;
		}
		if (normCode == rightSoftKey) {
			return 64;
		}
		// Keypad digits count only when no game action matched. The raw code is used, so negative
		// codes never match, and 2, 4, 6 and 8 reuse the direction bits.
		if (bit == 0) {
			switch (keyCode) {
			case '#':
				bit = 8192;
				break;
			case '*':
				bit = 4096;
				break;
			case '0':
				bit = 2048;
				break;
			case '1':
				bit = 128;
				break;
			case '2':
				bit = 4;
				break;
			case '3':
				bit = 256;
				break;
			case '4':
				bit = 1;
				break;
			case '6':
				bit = 2;
				break;
			case '7':
				bit = 512;
				break;
			case '8':
				bit = 8;
				break;
			case '9':
				bit = 1024;
				break;
			default:
				break;
			}
		}

		return bit;
	}

	/**
	 * Break points are spaces, commas, every wide character and the separator. For example,
	 * "ab^cd" with '^' gives {"ab", "cd"}, and an empty text gives one empty line.
	 */
	public static String[] wrapText(String text, Font textFont, int maxWidth, char separator) {
		ObjectList wrappedLines = new ObjectList();
		StringBuffer normalized = new StringBuffer();
		int tokenIndex;
		StringBuffer buffer;
		// substitute the stored name for every occurrence of the default one
		if (playerName != "\u827e\u4e9a") {
			// The literal is two characters long, hence the skip of tokenIndex + 2.
			while ((tokenIndex = text.indexOf("\u827e\u4e9a")) != -1) {
				buffer = new StringBuffer(text.substring(0, tokenIndex));
				normalized.append(buffer.append(playerName).toString());
				text = text.substring(tokenIndex + 2);
			}
			normalized.append(text);
			text = normalized.toString();
		}

		try {
			buffer = new StringBuffer(text);
			// The trailing separator makes the explicit-split branch flush the last line.
			buffer.append(separator);
			text = buffer.toString();
			int lineStart = 0;
			tokenIndex = 0;

			for (int pos = 0; pos < text.length(); ++pos) {
				char charAt = text.charAt(pos);
				boolean explicitSplit = charAt == separator;
				if (charAt == ' ' || charAt == ',') {
					if (isNarrowChar(charAt)) {
						tokenIndex = pos;
					}
				}

				if (explicitSplit || !isNarrowChar(charAt)) {
					tokenIndex = pos;
				}

				// This re-measures the whole pending line on every character. On overflow, the
				// line ends just before the current character.
				boolean shouldSplit = textFont.stringWidth(text.substring(lineStart, pos + 1)) > maxWidth;
				if (shouldSplit || explicitSplit) {
					if (shouldSplit) {
						tokenIndex = pos;
					}

					wrappedLines.add(text.substring(lineStart, tokenIndex));
					if (explicitSplit) {
						// An explicit split drops the separator; an overflow split keeps the
						// character to start the next line.
						lineStart = tokenIndex + 1;
					} else {
						lineStart = tokenIndex;
					}
				}
			}
		} catch (Exception ignored) {
		}

		String[] lines = new String[wrappedLines.size];
		wrappedLines.copyTo(lines);
		return lines;
	}

	private void initScroll(String text, int color, int startOffset, int width, int height, int scrollPerFrame,
			boolean canAutoscroll, boolean hideScrollbar) {
		this.scrollIndex = startOffset;
		// Two pixels are kept free at the right for the scrollbar.
		this.scrollTexts = wrapText(text, font, width - 2, '^');
		this.viewWidth2 = width;
		this.viewHeight2 = height;
		// One spare line is added. For example, 5 lines at a height of 16 give 96.
		this.contentHeight = (this.scrollTexts.length + 1) * lineHeight;
		this.scrollStep = scrollPerFrame;
		this.autoScroll = canAutoscroll;
		this.textColor = color;
		this.noScrollbar = hideScrollbar;
	}

	private void scrollUp() {
		int d = this.scrollStep;
		// UP scrolls back and is clamped at 0. DOWN scrolls only when the content is taller than
		// the view, and is clamped at contentHeight - viewHeight2.
		if (isKeyPressed(4) && this.scrollIndex > 0) {
			this.scrollIndex -= d;
			if (this.scrollIndex <= 0) {
				this.scrollIndex = 0;
			}
		} else if (isKeyPressed(8) && this.contentHeight > this.viewHeight2) {
			this.scrollIndex += d;
			if (this.isAtScrollEnd()) {
				this.scrollIndex = this.contentHeight - this.viewHeight2;
			}
		}

	}

	private void autoScrollStep() {
		if (this.autoScroll) {
			this.scrollIndex += this.scrollStep;
			if (this.isAtScrollEnd()) {
				this.scrollIndex = this.contentHeight - this.viewHeight2;
			}
		}

	}

	private boolean isAtScrollEnd() {
		return this.scrollIndex >= this.contentHeight - this.viewHeight2;
	}

	private void drawScrollPanel(Graphics g, int x, int y) {
		// The thumb is as much of the track as the view is of the content. For example, a view of
		// 100 over content of 200 gives a thumb of 50, placed at offset 50 when scrollIndex is
		// 100.
		int barHeight = this.viewHeight2 * this.viewHeight2 / this.contentHeight;
		g.setClip(x, y, this.viewWidth2, this.viewHeight2);
		g.setColor(this.textColor);

		for (int i = 0; i < this.scrollTexts.length; ++i) {
			g.drawString(this.scrollTexts[i], x, y - this.scrollIndex + i * lineHeight, 0);
		}

		if (this.contentHeight > this.viewHeight2 && !this.noScrollbar) {
			g.setColor(9605778);
			g.fillRect(x + this.viewWidth2 - 2, y, 1, this.viewHeight2 + 1);
			g.setColor(2257151);
			g.fillRect(x + this.viewWidth2 - 2, y + this.viewHeight2 * this.scrollIndex / this.contentHeight, 1,
					barHeight);
		}

		// The clip is reset to the full 240x320 screen, not to the caller's clip.
		g.setClip(0, 0, 240, 320);
	}

	public final void pointerPressed(int px, int py) {
		// The soft key areas are checked before any state-specific target.
		if (this.isLeftSoftKeyHit(px, py)) {
			pressKeyBit(32);
			return;
		}
		if (this.isHit(px, py)) {
			pressKeyBit(64);
			return;
		}
		if (this.currentState == 21 && this.getTopComponent() == null) {
			for (byte i = 0; i < 6; i++) {
				// Only area buttons with at least one star react. buttonCoords holds x,y
				// pairs.
				if (areaStars[i] > 0 && isPointInRect(px, py, buttonCoords[i * 2], buttonCoords[i * 2 + 1], 55, 40)) {
					this.selectedArea = i;
					pressKeyBit(16);
					return;
				}
			}
		} else if (this.currentState == 20 && this.getTopComponent() == null) {
			for (int i = 0; i < listItems.length; ++i) {
				if (isPointInRect(px, py, 0, listY + i * 21, 240, 18)) {
					optionIndex = i;
					pressKeyBit(16);
					return;
				}
			}
		} else if (this.currentState == 22 && this.getTopComponent() == null) {
			for (int i = 0; i < optionCount; ++i) {
				if (isPointInRect(px, py, 0, optionsY + i * 21, 240, 18)) {
					selectedOption = i;
					pressKeyBit(16);
					return;
				}
			}
		} else if (this.currentState == 10 || this.currentState == 22 || this.currentState == 20) {
			if (isPointInRect(px, py, 46, 300, 18, 18)) {
				pressKeyBit(4096);
			} else if (isPointInRect(px, py, 72, 300, 18, 18)) {
				pressKeyBit(8192);
			} else if (isPointInRect(px, py, 98, 300, 18, 18)) {
				pressKeyBit(256);
			} else if (isPointInRect(px, py, 124, 300, 18, 18)) {
				pressKeyBit(512);
			} else if (isPointInRect(px, py, 150, 300, 18, 18)) {
				pressKeyBit(1024);
			} else if (isPointInRect(px, py, 176, 300, 18, 18)) {
				pressKeyBit(2048);
			}
		}
	}

	public final void pointerReleased(int px, int py) {
		// Releases every bit that is still held.
		releaseKeyBit(keyState);
	}

	private boolean isLeftSoftKeyHit(int px, int py) {
		// With a component on top, the area is the bottom-right corner of its box; otherwise it is
		// the screen's bottom-right corner.
		if (this.getTopComponent() != null && isPointInRect(px, py,
				this.getTopComponent().x + this.getTopComponent().getBoxWidth() - 4 - wideGlyphWidth * 2,
				this.getTopComponent().y + this.getTopComponent().getBoxHeight() - glyphHeight - 4,
				wideGlyphWidth * 2, glyphHeight)) {
			return true;
		} else {
			return isPointInRect(px, py, 208, 300, 32, 21);
		}
	}

	private boolean isHit(int px, int py) {
		// With a component on top, the area is the bottom-left corner of its box; otherwise it is
		// the screen's bottom-left corner.
		if (this.getTopComponent() != null && isPointInRect(px, py,
				this.getTopComponent().x + 4,
				this.getTopComponent().y + this.getTopComponent().getBoxHeight() - glyphHeight - 4,
				wideGlyphWidth * 2, glyphHeight)) {
			return true;
		} else {
			return isPointInRect(px, py, 0, 300, 32, 21);
		}
	}

	private static boolean isPointInRect(int px, int py, int rx, int ry, int rw, int rh) {
		// Edges are inclusive, so a width of w covers w + 1 pixels.
		return ry + rh >= py & ry <= py + 0 & rx + rw >= px & rx <= px + 0;
	}

	/**
	 * File layout: a UTF string of the covered characters in glyph order, one byte for the glyph
	 * size, an int length, then the bitmaps. For example, a size of 12 gives a narrow width of 6
	 * and 24 bytes per glyph.
	 */
	private static void loadFontData(String path) throws Exception {
		String key = null;
		byte[] data = null;
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(path));
		key = dis.readUTF();
		baseGlyphSize = dis.readByte();
		glyphHeight = baseGlyphSize;
		wideGlyphWidth = baseGlyphSize;
		narrowGlyphWidth = baseGlyphSize / 2;
		int length = dis.readInt();
		data = new byte[length];
		dis.readFully(data);
		dis.close();
		decodeKey = key;
		decodeBuffer = data;
	}

	public static void drawNumber(Graphics g, int num, int x, int y, int anchor) {
		drawText(g, String.valueOf(num), x, y, anchor, false, false);
	}

	public static void drawText(Graphics g, String str, int x, int y, int anchor) {
		drawText(g, str, x, y, anchor, false, false);
	}

	private static void drawText(Graphics g, String s, int x, int y, int anchor, boolean animated,
			boolean triggerAnimFrame) {
		if (anchor != 0) {
			int offset = computeAnchorOffset(anchor, 0, measureText(s), lineHeight);
			// The offset packs the x shift in its upper 16 bits and the y shift in its lower 16
			// bits.
			x -= (short) (offset >> 16) & 0xffff;
			y -= (short) (offset & 0xffff);
		}

		if (animated) {
			for (int i = 0; i < s.length(); ++i) {
				char letter = s.charAt(i);
				boolean narrow = isNarrowChar(letter);
				// wide glyphs are drawn two pixels lower
				if (drawColorGlyph(g, letter, x, y + (narrow ? 0 : 2))) {
					x += narrow ? narrowGlyphWidth : wideGlyphWidth;
				} else {
					x += font.charWidth(letter);
				}
			}

			// Only the caller that sets triggerAnimFrame advances the shared colour cycle, once
			// per string.
			if (triggerAnimFrame) {
				++animFrame;
				if (animFrame >= cycleLength) {
					animFrame = 0;
				}
			}
		} else {
			for (int i = 0; i < s.length(); ++i) {
				char letter = s.charAt(i);
				boolean narrow = isNarrowChar(letter);
				if (drawGlyph(g, letter, x, y)) {
					x += narrow ? narrowGlyphWidth : wideGlyphWidth;
				} else {
					x += font.charWidth(letter);
				}
			}
		}

	}

	private static boolean isNarrowChar(char letter) {
		return letter < '\u00ff';
	}

	public static int measureText(String text) {
		int width = 0;

		for (int i = 0; i < text.length(); ++i) {
			char letter = text.charAt(i);
			// Requires loadFontData to have run. The widths must match the advances drawText uses.
			if (decodeKey.indexOf(letter) == -1) {
				width += font.charWidth(letter);
			} else if (isNarrowChar(letter)) {
				width += narrowGlyphWidth;
			} else {
				width += wideGlyphWidth;
			}
		}

		return width;
	}

	// each glyph row is stored as two bytes holding a 16-pixel bitmap
	private static boolean drawGlyph(Graphics g, char letter, int x, int y) {
		// A character missing from decodeKey makes the product negative and falls back to the
		// system font.
		int startIndex = decodeKey.indexOf(letter) * (glyphHeight << 1);
		if (startIndex < 0) {
			g.drawChar(letter, x, y, 0);
			return false;
		}

		int tempy = y;
		for (int row = 0; row < glyphHeight; row++, tempy++) {
			int tempx = x;
			for (int col = 0; col < glyphHeight; col++, tempx++) {
				if (col < 8 ? (1 << 7 - col & decodeBuffer[startIndex + (row << 1)]) != 0
						: (1 << 15 - col & decodeBuffer[startIndex + (row << 1) + 1]) != 0) {
					g.drawLine(tempx, tempy, tempx, tempy);
				}
			}
		}

		return true;
	}

	private static boolean drawColorGlyph(Graphics g, char letter, int x, int y) {
		int index = decodeKey.indexOf(letter) * (glyphHeight << 1);
		if (index < 0) {
			g.drawChar(letter, x, y, 0);
			return false;
		}

		for (int row = 0; row < glyphHeight; row++) {
			for (int col = 0; col < glyphHeight; col++) {
				// Column 0 to 7 test the first byte of the row, most significant bit first, and
				// columns 8 to 15 the second byte, so glyphHeight may not exceed 16. For example,
				// column 3 tests 0x10 of the first byte.
				if (col < 8 ? (1 << 7 - col & decodeBuffer[index + (row << 1)]) != 0
						: (1 << 15 - col & decodeBuffer[index + (row << 1) + 1]) != 0) {
					// The index is taken modulo 12, not cycleLength, so colorCycle must hold at
					// least 12 colours. Adding animFrame shifts the colour bands down a row each
					// animation step.
					g.setColor(colorCycle[(row + animFrame) % 12]);
					g.drawLine(col + x, row + y, col + x, row + y);
				}
			}
		}

		return true;
	}

	public static final int getCellWidth(int cell) {
		loadImageSet(54);
		if (cachedTable == null) {
			cachedTable = new Actor();
			cachedTable.init(0, 54, 0);
		}

		// Records are 5 bytes long, with the width at offset 1, read unsigned. For example, cell 3
		// reads byte 16.
		return cachedTable.imageSet.bytes[1 + cell * 5] & 255;
	}

	public static final int getCellHeight(int cell) {
		loadImageSet(54);
		if (cachedTable == null) {
			cachedTable = new Actor();
			cachedTable.init(0, 54, 0);
		}

		// The height sits at offset 2 of each 5-byte record. For example, cell 3 reads byte 17.
		return cachedTable.imageSet.bytes[2 + cell * 5] & 255;
	}

	public static void openMessageScreen(GameCanvas parent, String speaker, String message, int imageIndex,
			final boolean portraitRight, final Object callbackTarget, final String widgetName) {
		if (imageIndices == null) {
			// An index of -1 means no portrait is drawn or released.
			GameCanvas.bannerImageIndex = -1;
		} else {
			GameCanvas.bannerImageIndex = imageIndex;
		}
		bannerLine = 0;
		// A null speaker keeps the previous speakerName.
		if (speaker != null) {
			if (playerName != "\u827e\u4e9a" && speaker.equals("\u827e\u4e9a")) {
				GameCanvas.speakerName = playerName;
			} else {
				GameCanvas.speakerName = speaker;
			}
		}

		bannerLines = wrapText(message, GameCanvas.font, 237, '^');
		bannerLineCount = bannerLines.length;
		resetKeyState();
		Menu messageWidget = new Menu(parent, widgetName, 0, 0, 240, 320) {
			public short tick;
			public int lineIndex;
			public StringBuffer shown;
			public int shownLength;
			private final Object userObj;
			private final String callbackName;
			private final boolean nameOnLeft;

			{
				this.userObj = callbackTarget;
				this.callbackName = widgetName;
				this.nameOnLeft = portraitRight;
				shown = new StringBuffer();
			}

			public final void update() {
				if (GameCanvas.isKeyPressed(16)) {
					// bannerLine is the page number and each page shows three wrapped lines. For
					// example, 7 lines give 7 / 3 + 1 = 3 pages, and on the last page the
					// remainder of 1 puts lineIndex at 0.
					int currentLine = GameCanvas.bannerLine * 3 + lineIndex;
					boolean hasHiddenCharacters = shown.length() < GameCanvas.bannerLines[currentLine].length();
					int remainingLineOffset = GameCanvas.bannerLineCount % 3;
					boolean hasRemainingLines = GameCanvas.bannerLine + 1 < (remainingLineOffset == 0 ? 0 : 1)
							+ GameCanvas.bannerLineCount / 3;
					if (hasHiddenCharacters) {
						// The first press reveals the whole page: typing jumps to the page's last
						// row, and the rows above it are drawn from bannerLines.
						lineIndex = 2;
						if (!hasRemainingLines) {
							lineIndex = remainingLineOffset == 0 ? 2 : remainingLineOffset - 1;
						}

						shown = new StringBuffer(GameCanvas.bannerLines[GameCanvas.bannerLine * 3 + lineIndex]);
						shownLength = shown.length();
					} else if (hasRemainingLines) {
						lineIndex = 0;
						shownLength = 0;
						shown.delete(0, shown.capacity());
						++GameCanvas.bannerLine;
						tick = 0;
					} else {
						// Closing clears the shared banner state and then notifies the callback:
						// an Actor resumes, and a Menu gets onChildClosed.
						close();
						GameCanvas.bannerLine = 0;
						GameCanvas.bannerLineCount = 0;
						GameCanvas.speakerName = null;
						GameCanvas.bannerLines = null;
						if (GameCanvas.bannerImageIndex != -1) {
							GameCanvas.releaseImage(GameCanvas.imageIndices[GameCanvas.bannerImageIndex]);
						}

						if (this.userObj != null) {
							if (this.userObj instanceof Actor) {
								((Actor) this.userObj).resume();
							} else {
								((Menu) this.userObj).onResult(this.callbackName, this.index);
							}
						}
					}
				}

			}

			public final void draw(Graphics graphics) {
				int savedColor = graphics.getColor();
				++this.tick;
				int textLineIndex = GameCanvas.bannerLine * 3 + this.lineIndex;
				// A row moves on one character before its end. This loses nothing, because
				// finished rows are drawn in full from bannerLines below. An empty line never
				// advances by itself; only the fire key moves past it.
				if (this.shownLength == GameCanvas.bannerLines[textLineIndex].length() - 1 && this.lineIndex < 2
						&& textLineIndex + 1 < GameCanvas.bannerLines.length) {
					this.lineIndex++;
					this.shown.delete(0, this.shown.capacity());
					this.shownLength = 0;
				} else if (this.tick % 2 == 0
						&& this.shownLength < GameCanvas.bannerLines[textLineIndex].length()) {
					this.shown.append(GameCanvas.bannerLines[textLineIndex].charAt(this.shownLength));
					++this.shownLength;
				}

				if (this.nameOnLeft) {
					if (GameCanvas.speakerName != null) {
						int nameWidth = GameCanvas.font.stringWidth(GameCanvas.speakerName) + 4;
						int nameOffset = 0;
						graphics.setColor(790318);
						graphics.fillRect(this.x + 2, this.y + GameCanvas.nameBoxY, nameWidth,
								GameCanvas.nameBoxHeight);
						graphics.setColor(16777215);
						graphics.drawRect(this.x + 2, this.y + GameCanvas.nameBoxY, nameWidth,
								GameCanvas.nameBoxHeight);
						graphics.drawString(GameCanvas.speakerName, this.x + 4,
								this.y + GameCanvas.nameBoxY + 2, 0);
					}

					if (GameCanvas.bannerImageIndex != -1) {
						Image image = GameCanvas
								.getImage(GameCanvas.imageIndices[GameCanvas.bannerImageIndex]);
						Image portrait = GameCanvas
								.getImage(GameCanvas.imageIndices[GameCanvas.bannerImageIndex]);
						image.getWidth();
						image.getHeight();
						GameCanvas.drawImageRegionCentered(graphics, portrait, 0, 0, image.getWidth(),
								image.getHeight(), 2, this.x + this.w - 70,
								this.y + GameCanvas.portraitY, 0);
					}
				} else {
					if (GameCanvas.speakerName != null) {
						int nameWidth = GameCanvas.font.stringWidth(GameCanvas.speakerName) + 4;
						int textX = this.w - nameWidth - 4;
						graphics.setColor(790318);
						graphics.fillRect(this.x + textX, this.x + GameCanvas.nameBoxY, nameWidth,
								GameCanvas.nameBoxHeight);
						graphics.setColor(16777215);
						graphics.drawRect(this.x + textX, this.x + GameCanvas.nameBoxY, nameWidth,
								GameCanvas.nameBoxHeight);
						graphics.drawString(GameCanvas.speakerName, this.x + textX + 2,
								this.y + GameCanvas.nameBoxY + 2, 0);
					}

					if (GameCanvas.bannerImageIndex != -1) {
						graphics.drawImage(
								GameCanvas.getImage(GameCanvas.imageIndices[GameCanvas.bannerImageIndex]),
								this.x + 0, this.y + GameCanvas.portraitY, 0);
					}
				}

				graphics.setColor(790318);
				graphics.fillRect(this.x + 0, this.x + GameCanvas.boxY, this.y + 239, GameCanvas.boxHeight);
				graphics.setColor(16777215);
				graphics.drawRect(this.x + 0, this.x + GameCanvas.boxY, this.y + 239, GameCanvas.boxHeight);
				graphics.setColor(16777215);

				for (int row = 0; row < 3; ++row) {
					int lineNumber = GameCanvas.bannerLine * 3 + row;
					if (this.lineIndex == row) {
						graphics.drawString(this.shown.toString(), this.x + 0 + 2,
								this.y + GameCanvas.boxY + GameCanvas.lineHeight * row + 2, 0);
					} else if (row < this.lineIndex && lineNumber < GameCanvas.bannerLines.length) {
						graphics.drawString(GameCanvas.bannerLines[lineNumber], this.x + 0 + 2,
								this.y + GameCanvas.boxY + GameCanvas.lineHeight * row + 2, 0);
					}
				}

				graphics.setColor(savedColor);
			}
		};
		parent.addComponent(messageWidget);
		parent.setFocus(messageWidget, false, false);
	}

	public static void openDialogScreen(GameCanvas parent, final String[] messages, final Actor sceneActor,
			final int portraitPage, final boolean needCloseImages, final Object callbackTarget,
			final String callbackMethod) {
		dialogActive = true;
		Menu dialogScreen;
		(dialogScreen = new Menu(parent, callbackMethod, 0, 0, 240, 320) {
			public int fgLevel;
			public int bgLevel;
			public int bgStep;
			public int fgStep;
			public boolean showImage;
			public boolean finished;
			public boolean skipRequested;
			public int pageIndex;
			public String[] upperLines;
			public String[] lowerLines;
			private final String[] pages;
			private final boolean clearImages;
			private final Actor actor;
			private final Object onDone;
			private final String callbackName;
			private final int imageIndex;

			{
				pages = messages;
				clearImages = needCloseImages;
				actor = sceneActor;
				onDone = callbackTarget;
				callbackName = callbackMethod;
				imageIndex = portraitPage;
				fgLevel = 210;
				bgLevel = 40;
				bgStep = -8;
				fgStep = 8;
				pageIndex = -1;
				upperLines = GameCanvas.wrapText(pages[index], GameCanvas.font, 238, '^');
				lowerLines = new String[0];
			}

			public final void update() {
				// Input is ignored while another component sits above this one.
				if (GameCanvas.getGame().getTopComponent() != this) {
					return;
				}
				if (GameCanvas.isKeyPressed(16)) {
					this.skipRequested = false;
					return;
				}
				if (GameCanvas.isKeyPressed(48)) {
					GameCanvas.resetKeyState();
					this.finish();
					return;
				}
				if (GameCanvas.isKeyPressed(64)) {
					GameCanvas.resetKeyState();
					this.skipRequested = false;
				}

			}

			private void finish() {
				this.finished = true;
				this.close();
				// Drops every image of the actor's frame set from the shared cache, so actor must
				// be non-null whenever needCloseImages is set.
				if (this.clearImages) {
					ImageSet imageSet = GameCanvas.frameSets[this.actor.skin];

					for (int i = 0; i < imageSet.imageIds.length; ++i) {
						int imageId = imageSet.imageIds[i];
						GameCanvas.images[imageId] = null;
					}
				}

				if (this.onDone != null) {
					if (this.onDone instanceof Actor) {
						((Actor) this.onDone).resume();
					} else {
						((Menu) this.onDone).onResult(this.callbackName, this.index);
					}
				}

			}

			public final void draw(Graphics graphics) {
				int savedColor = graphics.getColor();
				int upperHeight = GameCanvas.lineHeight * this.upperLines.length;
				int lowerHeight = GameCanvas.lineHeight * this.lowerLines.length;
				int upperTop = this.h - upperHeight >> 1;
				int lowerTop = this.h - lowerHeight >> 1;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				if (this.actor != null) {
					// A portrait page at or past the page count shows the actor only after
					// finishing, and -1 never shows it. Once set, showImage stays on.
					if (this.imageIndex >= this.pages.length) {
						if (this.finished && this.imageIndex != -1) {
							this.showImage = true;
						}
					} else if (this.imageIndex != -1 && this.imageIndex == this.pageIndex) {
						this.showImage = true;
					}

					if (this.showImage) {
						this.actor.nextFrame();
						this.actor.draw(graphics, this.x + 120, this.y + 160, false, false);
					}
				}

				if (this.pages != null && !this.finished) {
					// Whichever layer is darker is drawn first, so the brighter text always lands
					// on top.
					if (this.fgLevel < this.bgLevel) {
						graphics.setColor(this.fgLevel, this.fgLevel, this.fgLevel);
						for (int line = 0; line < this.upperLines.length; ++line) {
							graphics.drawString(this.upperLines[line], this.x + this.w / 2,
									this.y + upperTop + line * GameCanvas.lineHeight, 17);
						}

						graphics.setColor(this.bgLevel, this.bgLevel, this.bgLevel);
						for (int line = 0; line < this.lowerLines.length; ++line) {
							graphics.drawString(this.lowerLines[line], this.x + this.w / 2,
									this.y + lowerTop + line * GameCanvas.lineHeight, 17);
						}
					} else {
						graphics.setColor(this.bgLevel, this.bgLevel, this.bgLevel);
						for (int line = 0; line < this.lowerLines.length; ++line) {
							graphics.drawString(this.lowerLines[line], this.x + this.w / 2,
									this.y + lowerTop + line * GameCanvas.lineHeight, 17);
						}

						graphics.setColor(this.fgLevel, this.fgLevel, this.fgLevel);
						for (int line = 0; line < this.upperLines.length; ++line) {
							graphics.drawString(this.upperLines[line], this.x + this.w / 2,
									this.y + upperTop + line * GameCanvas.lineHeight, 17);
						}
					}

					// the two text layers fade in and out in opposite directions
					if (!this.skipRequested && !this.finished) {
						this.fgLevel += this.fgStep;
						this.bgLevel += this.bgStep;
						if (this.fgLevel <= GameCanvas.abs(this.bgStep) || this.fgLevel >= 240) {
							this.fgStep = -this.fgStep;
						}

						if (this.bgLevel <= GameCanvas.abs(this.bgStep) || this.bgLevel >= 240) {
							this.bgStep = -this.bgStep;
						}

						// When the upper layer peaks, the next page is loaded into the lower
						// layer. When the upper layer bottoms out, the next page goes into the
						// upper layer, and reaching the last page finishes the dialog.
						if (this.fgLevel >= 240) {
							if (this.pageIndex < this.pages.length - 1) {
								++this.pageIndex;
								this.lowerLines = GameCanvas.wrapText(this.pages[this.pageIndex], GameCanvas.font, 238,
										'^');
							}

							if (this.index != 0) {
								// After a peak past the first page, fading pauses and the close
								// button is shown until fire or the right soft key clears it.
								this.skipRequested = true;
							}
						} else if (this.fgLevel <= GameCanvas.abs(this.bgStep)) {
							if (this.index < this.pages.length - 1) {
								++this.index;
								this.upperLines = GameCanvas.wrapText(this.pages[this.index], GameCanvas.font, 238,
										'^');
							}

							if (this.index + 1 >= this.pages.length) {
								this.finish();
							}
						}

						if (this.bgLevel >= 240) {
							if (this.index < this.pages.length - 1) {
								++this.index;
								this.upperLines = GameCanvas.wrapText(this.pages[this.index], GameCanvas.font, 238,
										'^');
							}

							if (this.index != 0) {
								this.skipRequested = true;
							}
						} else if (this.bgLevel <= GameCanvas.abs(this.bgStep) && this.pageIndex < this.pages.length - 1) {
							++this.pageIndex;
							this.lowerLines = GameCanvas.wrapText(this.pages[this.pageIndex], GameCanvas.font, 238,
									'^');
						}
					}
				}

				graphics.setColor(savedColor);
				if (this.skipRequested) {
					GameCanvas.drawCloseButton(graphics);
				}
			}
		}).index = 0;
		parent.addComponent(dialogScreen);
		parent.setFocus(dialogScreen, false, true);
	}

    public static void openMessageBox(final GameCanvas canvas, final String title, final String body, final int callbackIndex, final int buttonMode, final boolean multiLine, final Object callback, final String callbackName) {
        int cellW = getCellWidth(8);
        int cellH = getCellHeight(8);
        if (multiLine) { cellW = getCellWidth(20); cellH = getCellHeight(20); }
        final int panelW = cellW;
        final int panelH = cellH;
        // The panel is centred on the 240x320 screen. For example, a width of 200 gives x = (240 -
        // 200) >> 1 = 20.
        Menu menu = new Menu(canvas, callbackName, (240 - panelW) >> 1, (320 - panelH) >> 1, 240, 320) {
            // Starting at half the panel width centres the text on the panel's right edge. Each
            // frame moves it 3 px left, and it restarts at panelWidth once its whole width has
            // scrolled past.
            public int textOffset = panelW / 2;
            public final void onResult(String s, short i) { }
            public final void update() {
                boolean pressed = false;
                // In mode 0 both keys answer. Mode 1 reacts only to key 48 and yields index 1.
                // Mode 2 reacts only to key 64 and yields index 0.
                if (buttonMode == 0) {
                    if (isKeyPressed(48)) { resetKeyState(); this.index = 1; pressed = true; }
                    else if (isKeyPressed(64)) { resetKeyState(); this.index = 0; pressed = true; }
                } else if (buttonMode == 1) {
                    if (isKeyPressed(48)) { resetKeyState(); this.index = 1; pressed = true; }
                } else if (buttonMode == 2) {
                    if (isKeyPressed(64)) { resetKeyState(); this.index = 0; pressed = true; }
                }
                if (pressed) {
                    close();
                    if (callback != null) {
                        if (callback instanceof Actor) {
                            // A callbackIndex of -1 stores nothing. Only Actor callbacks get the
                            // choice written to choices; Menu callbacks receive it through
                            // onResult instead.
                            if (callbackIndex != -1) switches[callbackIndex] = this.index;
                            ((Actor) callback).resume();
                        } else {
                            ((Menu) callback).onResult(callbackName, this.index);
                        }
                    }
                    // confirming a new game wipes both save slots
                    if (this.index == 1 && callbackName != null && callbackName.equals("newGame")) {
                        // A new game empties the two slot summaries, deletes both stored saves and
                        // restarts both play clocks before the state change is requested.
                        GameCanvas.getGame().newGameRequested = true;
                        recordNames = new String[2];
                        recordLevels = new short[2];
                        playTimes = new long[2];
                        recordOk = new boolean[2];
                        deleteSave(0);
                        deleteSave(1);
                        // playStarts is reused rather than reallocated, so it must already hold at
                        // least two entries.
                        playStarts[0] = playStarts[1] = System.currentTimeMillis();
                        GameCanvas.getGame().requestState(10, 7, null);
                    }
                }
            }
            public final void draw(Graphics graphics) {
                cachedTable.setAnimation(multiLine ? 20 : 8, false);
                int prevColor = graphics.getColor();
                cachedTable.nextFrame();
                cachedTable.draw(graphics, x + 0, y + 0, false, false);
                graphics.setColor(0xFFFFFF);
                drawText(graphics, titleText, x + panelWidth / 2, y + 2, 17);
                if (multiLine) {
                    String[] lines = wrapText(bodyText, font, panelWidth - 8, '^');
                    for (int i = 0; i < lines.length; i++) {
                        graphics.drawString(lines[i], x + panelWidth / 2, y + 30 + i * lineHeight, 17);
                    }
                } else if (font.stringWidth(bodyText) > panelWidth - charWidth) {
                    System.out.println(new StringBuffer().append(x).append(" ").append(y).append(" ").append(panelWidth).append(" ").append(panelHeight).toString());
                    // The clip keeps the scrolling body inside the panel. It is reset to the full
                    // 240x320 screen right after the draw so the buttons are not clipped.
                    graphics.setClip(x + 4, y + 30, panelWidth - 4, panelHeight);
                    graphics.drawString(bodyText, x + textOffset + panelWidth / 2, y + 30, 17);
                    graphics.setClip(0, 0, 240, 320);
                    textOffset -= 3;
                    if (textOffset + font.stringWidth(bodyText) < 0) textOffset = panelWidth;
                } else {
                    graphics.drawString(bodyText, x + panelWidth / 2, y + 30, 17);
                }
                if (buttonMode == 0) {
                    super.drawCancelButton(graphics);
                    super.drawConfirmButton(graphics);
                } else if (buttonMode == 1) {
                    super.drawCancelButton(graphics);
                } else if (buttonMode == 2) {
                    super.drawConfirmButton(graphics);
                }
                graphics.setColor(prevColor);
            }
            private final int panelWidth = panelW;
            private final String titleText = title;
            private final String bodyText = body;
            private final int panelHeight = panelH;
        };
        canvas.addComponent(menu);
        canvas.setFocus(menu, false, true);
    }

    public static void openDirectionMenu(final GameCanvas canvas, final String label, final int pos,
                                         final int bitIndex, final Object callbackObj, final String title) {
        resetKeyState();
        final Actor lh = new Actor().init(-1, 63, 0);
        // Only one bit of mask is ever set, so at most one branch below applies. Bits 5 and 6 (32
        // and 64) match no branch and leave lh at its init position.
        int mask = 1 << bitIndex;

        // Vertical offsets differ: the marker sits 40 px above the player for bit 2 but only 20 px
        // below for bit 3. Sideways offsets are 40 px either way.
        if ((mask &  4) ==  4) { lh.setAnimation( 0, true); lh.x = Actor.player.x;       lh.y = Actor.player.y - 40; lh.baseY = lh.y; }
        if ((mask &  8) ==  8) { lh.setAnimation( 3, true); lh.x = Actor.player.x;       lh.y = Actor.player.y + 20; lh.baseY = lh.y; }
        if ((mask &  1) ==  1) { lh.setAnimation( 1, true); lh.x = Actor.player.x - 40;  lh.y = Actor.player.y;      lh.baseY = lh.y; }
        if ((mask &  2) ==  2) { lh.setAnimation( 2, true); lh.x = Actor.player.x + 40;  lh.y = Actor.player.y;      lh.baseY = lh.y; }
        if ((mask & 16) == 16) { lh.setAnimation( 6, true); lh.x = Actor.player.x;       lh.y = Actor.player.y;      lh.baseY = lh.y; }
        if ((mask &128) ==128) { lh.setAnimation( 4, true); lh.x = Actor.player.x;       lh.y = Actor.player.y;      lh.baseY = lh.y; }
        if ((mask &256) ==256) { lh.setAnimation( 5, true); lh.x = Actor.player.x;       lh.y = Actor.player.y;      lh.baseY = lh.y; }
        if ((mask &512) ==512) { lh.setAnimation( 7, true); lh.x = Actor.player.x;       lh.y = Actor.player.y;      lh.baseY = lh.y; }

        if ((mask & 1024) == 1024) { lh.setAnimation( 8, true); lh.x = Actor.player.x; lh.y = Actor.player.y; lh.baseY = lh.y; }
        if ((mask & 2048) == 2048) { lh.setAnimation( 9, true); lh.x = Actor.player.x; lh.y = Actor.player.y; lh.baseY = lh.y; }
        if ((mask & 4096) == 4096) { lh.setAnimation(10, true); lh.x = Actor.player.x; lh.y = Actor.player.y; lh.baseY = lh.y; }
        if ((mask & 8192) == 8192) { lh.setAnimation(11, true); lh.x = Actor.player.x; lh.y = Actor.player.y; lh.baseY = lh.y; }

        Menu menu = new Menu(canvas, title, 0, 0, 240, 320) {
            public int holdFrames;
            public int holdMask;
            public boolean confirmed;
            public final void update() {
                // A hold starts only when none is running. Any other key press, including a repeat
                // of the held key, marks the prompt confirmed.
                if (isKeyPressed(1 << bitIndex) && holdMask == 0) {
                    holdFrames = 0;
                    holdMask = 1 << bitIndex;
                } else if (isAnyKeyPressed()) {
                    resetKeyState();
                    confirmed = true;
                }
                if (holdMask != 0) {
                    holdFrames++;
                    // The player is hidden from the 8th frame of the hold onward.
                    Actor.player.setVisible(holdFrames < 8);
                }
                if (isKeyReleased(holdMask)) confirmed = true;
                // Closing needs both a confirmation and more than 8 held frames. A confirmation
                // made before the hold starts stays pending until at least 9 frames into the next
                // hold.
                if (confirmed && holdFrames > 8) {
                    Actor.player.setMode((byte) 0);
                    holdMask = 0;
                    confirmed = false;
                    holdFrames = 0;
                    close();
                    ((Actor) callbackObj).resume();
                }
            }
            public final void draw(Graphics graphics) {
                int prevColor = graphics.getColor();
                int rowY = 80;
                // With lineHeight 16, pos 1 gives rowY (320 - 32) >> 1 = 144, and pos 2 gives 320
                // - 32 - 80 = 208. Any other pos keeps the band at 80.
                if (pos == 1) rowY = (320 - lineHeight * 2) >> 1;
                else if (pos == 2) rowY = 320 - lineHeight * 2 - 80;
                graphics.setColor(0);
                graphics.fillRect(x + 0, y + rowY, 240, lineHeight * 2);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(x - 1, y + rowY, 241, lineHeight * 2);
                // the label scrolls from right to left
                graphics.drawString(label, x + this.index, y + rowY + ((lineHeight * 2 - lineHeight) >> 1), 0);
                lh.nextFrame();
                // lh is held in world coordinates, so the camera scroll is subtracted to place it
                // on screen.
                lh.draw(graphics, x + lh.x - getGame().scrollX, y + lh.baseY - getGame().scrollY, false, false);
                graphics.setColor(prevColor);
                // index is reused as the label's x offset here. It starts at 240, at the right
                // edge, moves 3 px per frame, and returns to 240 once the label has fully left on
                // the left.
                this.index -= 3;
                if (this.index + measureText(label) < 0) this.index = 240;
            }

            { this.index = 240; holdFrames = 0; holdMask = 0; }
        };
        canvas.addComponent(menu);
        canvas.setFocus(menu, false, true);
    }

    private static void openSaveSlots(final GameCanvas canvas, final boolean isSave) {
        loadRecordInfo(0);
        loadRecordInfo(1);
        Menu menu = new Menu(canvas, null, 0, 0, 240, 320) {
            public int step;
            public int blink;
            public final void onResult(String s, short i) {
                if (s != null && s.equals("tipSaveFinish")) close();
            }
            public final void update() {
                if (isKeyPressed(4)) index = 0;
                else if (isKeyPressed(8)) index = 1;
                if (step == 0) {
                    if (saveMode) {
                        // The success box names this menu as its callback, and onResult closes the
                        // slot menu when the tipSaveFinish tag comes back.
                        if (isKeyPressed(48)) { resetKeyState(); saveGame(index); openMessageBox(canvas, "\u63d0\u793a", "\u4fdd\u5b58\u6210\u529f", -1, 1, false, this, "tipSaveFinish"); }
                        else if (isKeyPressed(64)) { index = 0; close(); }
                    } else if (isKeyPressed(48)) {
                        resetKeyState();
                        // Slots whose record is not marked ok ignore the confirm key, and the menu
                        // stays open.
                        if (recordOk[index]) {
                            getGame().dirtyFlag = true;
                            // Every slot resumes with stage 3, map 0, level 3 and layer 0, which
                            // are set after loadState. Play clocks restart from now.
                            loadState(index);
                            savedStage = 3;
                            savedMap = 0;
                            currentLevel = 3;
                            currentLayer = 0;
                            playStarts[0] = playStarts[1] = System.currentTimeMillis();
                            getGame().requestState(10, 7, null);
                            close();
                        }
                    } else if (isKeyPressed(64)) { index = 0; close(); }
                }
            }
            public final void draw(Graphics graphics) {
                int slotW = getCellWidth(19);
                int slotH = getCellHeight(19);
                // Subtraction binds tighter than the shift, so this is (w - slotW) >> 1, which
                // centres the slot horizontally; the same reading applies to the x offsets on
                // lines 268 and 269.
                int slotX = w - slotW >> 1;
                // Slot 0 ends 10 px above the screen's mid line at 160, and slot 1 starts 10 px
                // below it at 170. For example, slotH 100 gives slotY 50.
                int slotY = 160 - slotH - 10;
                graphics.setColor(0);
                graphics.fillRect(x, y + 0, 240, 320);
                cachedTable.setAnimation(19, false);
                int prevColor = graphics.getColor();
                cachedTable.nextFrame();
                cachedTable.draw(graphics, x + (w - slotW >> 1), y + slotY, false, false);
                cachedTable.draw(graphics, x + (w - slotW >> 1), y + 170, false, false);
                graphics.setColor(0xFFFFFF);
                drawText(graphics, "\u9009\u62e9\u5b58\u6863", x + 120, y + 2, 17);
                // The highlight alternates black and white every frame. On the black background
                // this makes the selected slot's frame blink.
                if (blink++ % 2 == 0) graphics.setColor(0); else graphics.setColor(0xFFFFFF);
                if (index == 0) graphics.drawRect(x + slotX, y + slotY, slotW, slotH);
                else graphics.drawRect(x + slotX, y + 170, slotW, slotH);
                graphics.setColor(0xFFFFFF);
                // A slot with no name shows only its empty frame.
                if (recordNames[0] != null) {
                    graphics.drawString(recordNames[0], x + slotX + 130, y + slotY + 2, 17);
                    drawNumber(graphics, recordLevels[0], x + slotX + 130, y + slotY + 30, 17);
                    // The stored time is split by 60 into quotient and remainder, so 135 shows as
                    // 2 and 15.
                    drawText(graphics, new StringBuffer().append(playTimes[0] / 60L).append("\u5206\u949f").append(playTimes[0] % 60L).append("\u79d2").toString(), x + slotX + 130, y + slotY + 48, 17);
                }
                if (recordNames[1] != null) {
                    graphics.drawString(recordNames[1], x + slotX + 130, y + 170 + 2, 17);
                    drawNumber(graphics, recordLevels[1], x + slotX + 130, y + 170 + 30, 17);
                    drawText(graphics, new StringBuffer().append(playTimes[1] / 60L).append("\u5206\u949f").append(playTimes[1] % 60L).append("\u79d2").toString(), x + slotX + 130, y + 170 + 48, 17);
                }
                GameCanvas.drawConfirmButton(graphics);
                GameCanvas.drawCancelButton(graphics);
                graphics.setColor(prevColor);
            }
            private final boolean saveMode = isSave;
        };
        canvas.addComponent(menu);
        canvas.setFocus(menu, false, true);
    }

    public static void openChoiceList(final GameCanvas canvas, final String[] items, final int cbIndex, final Object cbTarget) {
        final int width = getCellWidth(0);
        int height = getCellHeight(0);
        // Rows are 4 px taller than the cell, and the whole list is centred vertically. Three
        // items with a cell height of 20 give rows of 24, a total of 72, and a top at (320 - 72)
        // >> 1 = 124.
        final int rowH = height + 4;
        int totalH = rowH * items.length;
        Menu menu = new Menu(canvas, null, (240 - width) >> 1, (320 - totalH) >> 1, 240, 320) {
            private final String[] options = items;
            private final Object callbackTarget = cbTarget;
            private final int callbackIdx = cbIndex;
            private final int rowHeight = rowH;
            private final int itemWidth = width;
            public final void update() {
                if (isKeyPressed(4)) {
                    index--;
                    // Moving up from the first row wraps to the last, and moving down past the
                    // last wraps to the first.
                    if (index == -1) index = (short) (byte) (options.length - 1);
                } else if (isKeyPressed(8)) {
                    index++;
                    if (index == options.length) index = 0;
                } else if (isKeyPressed(48)) {
                    getGame().getTopComponent().close();
                    if (callbackTarget != null) {
                        // callbackIdx must be a valid index into choices whenever a target is
                        // given. Nothing is stored when the target is null.
                        switches[callbackIdx] = index;
                        if (callbackTarget != null) {
                            if (callbackTarget instanceof Actor)
                                ((Actor) callbackTarget).resume();
                            else
                                ((Menu) callbackTarget).onResult(null, index);
                        }
                    }
                } else if (isKeyPressed(64)) {
                    close();
                    if (callbackTarget != null) {
                        if (callbackTarget instanceof Actor) {
                            // Cancelling with an Actor target records the last option's position,
                            // so the final entry of items doubles as the cancel choice. A Menu
                            // target instead receives the highlighted index.
                            switches[callbackIdx] = (short)(options.length - 1);
                            ((Actor) callbackTarget).resume();
                        } else {
                            ((Menu) callbackTarget).onResult(null, index);
                        }
                    }
                }
            }
            public final void draw(Graphics graphics) {
                cachedTable.setAnimation(0, false);
                cachedTable.nextFrame();
                int prevColor = graphics.getColor();
                graphics.setColor(0xFFFFFF);
                for (int i = 0; i < options.length; i++) {
                    if (this.index == i) cachedTable.setAnimation(1, true);
                    else cachedTable.setAnimation(0, true);
                    cachedTable.draw(graphics, x + 0, y + i * rowHeight, false, false);
                    drawText(graphics, options[i], x + itemWidth / 2, y + 4 + i * rowHeight, 17);
                }
                graphics.setColor(prevColor);
            }
        };
        canvas.addComponent(menu);
        canvas.setFocus(menu, false, false);
    }

    public static void openQuestDialog(final GameCanvas canvas, final String title, final Item2 quest, final int mode, final int advanceCode, final String text, final String[] optionTexts, final int callbackIdx, final Object callbackTarget, final String callbackTag) {
        final int panelW = getCellWidth(11);
        int panelH = getCellHeight(11);
        Menu menu = new Menu(canvas, null, (240 - panelW) >> 1, (320 - panelH) >> 1, 240, 320) {
            public int scrollTimer;
            public int scrollRow;
            // Results from this dialog's own message boxes arrive here. In mode 2 a 1 means the
            // abandon box was confirmed. Other modes only forward the result, because update has
            // already closed the dialog.
            public final void onResult(String s, short i) {
                if (mode == 2) {
                    // A quest with status 2 is never reset. The abandon prompt and the back button
                    // are also withheld for that status.
                    if (i == 1 && questRef.status != 2) {
                        resetQuest(questRef);
                        scrollOffsetX = 0;
                        scrollOffsetY = 0;
                        if (targetRef instanceof Menu) ((Menu) targetRef).index = 0;
                    }
                    if (targetRef != null) {
                        if (targetRef instanceof Actor)
                            ((Actor) targetRef).resume();
                        else
                            ((Menu) targetRef).onResult(tagRef, index);
                    }
                    close();
                    return;
                }
                if (targetRef != null) {
                    if (targetRef instanceof Actor)
                        ((Actor) targetRef).resume();
                    else
                        ((Menu) targetRef).onResult(tagRef, index);
                }
            }
            public final void update() {
                if (isKeyPressed(48)) {
                    resetKeyState();
                    if (mode_ == 0) {
                        close();
                        // The index is set to 1 before the message box opens because the box's
                        // onResult forwards this dialog's index, not the box's, to the target. The
                        // target therefore always sees 1 after an accept.
                        index = 1;
                        openMessageBox(canvasRef, "\u63d0\u793a", "\u63a5\u53d7\u6210\u529f", -1, 1, false, this, null);
                        startQuest(questRef);
                        scrollOffsetX = 0;
                        scrollOffsetY = 0;
                        if (targetRef instanceof Menu) ((Menu) targetRef).index = 0;
                    } else if (mode_ == 1) {
                        advanceQuest(callbackIndex);
                        close();
                        // This local shadows the menu's index field, which is why the fallback
                        // branch writes this.index explicitly.
                        int index;
                        // optionList needs an entry for every index indexOfQuest can return. When
                        // that index is -1 the target is notified straight away and no message
                        // screen opens.
                        if ((index = indexOfQuest(questRef)) != -1)
                            openMessageScreen(getGame(), questText, optionList[index], advance, false, this, null);
                        else
                            onResult(callbackTag, this.index);
                    } else {
                        close();
                        onResult(callbackTag, this.index);
                    }
                } else if (isKeyPressed(64)) {
                    resetKeyState();
                    if (mode_ == 0) {
                        close();
                    } else if (mode_ == 2 && questRef.status != 2)
                        openMessageBox(canvasRef, "\u63d0\u793a", "\u786e\u5b9a\u653e\u5f03?", -1, 0, false, this, null);
                }
            }
            public final void draw(Graphics graphics) {
                cachedTable.setAnimation(11, false);
                cachedTable.nextFrame();
                cachedTable.nextFrame();
                cachedTable.draw(graphics, x + 0, y + 0, false, false);
                int prevColor = graphics.getColor();
                graphics.setColor(0xFFFFFF);
                graphics.drawString(dialogTitle, x + panelWidth / 2, y + 3, 17);
                String[] lines = wrapText(questRef.description, font, panelWidth - 10, '^');
                // The description window holds as many whole lines as fit in 100 px. With
                // lineHeight 16 that is 6 rows and a clip 96 px high.
                int rows = 100 / lineHeight;
                int clipH = rows * lineHeight;
                graphics.setClip(x + 6, y + 44, w, clipH);
                // every 30 frames the description scrolls up one line while more text remains
                if (scrollTimer >= 30) {
                    // Scrolling stops once the remaining lines fit in the window, and the last
                    // lines then stay in view.
                    if (lines.length - scrollRow > rows) {
                        scrollRow++;
                        scrollTimer = 0;
                    }
                }
                for (int line = 0; line < lines.length; line++) {
                    int lineY = 44 + line * lineHeight - scrollRow * lineHeight;
                    graphics.drawString(lines[line], x + 10, y + lineY, 0);
                }
                scrollTimer++;
                graphics.setClip(0, 0, 240, 320);
                drawNumber(graphics, questRef.goldReward, x + 136, y + 164, 0);
                // rewardItems holds indexes into items, and rewardCounts must be at least as long
                // as rewardItems.
                for (int i = 0; i < questRef.rewardIds.length; i++) {
                    Item slot;
                    (slot = items[questRef.rewardIds[i]].copy()).count = questRef.rewardAmounts[i];
                    drawItem(graphics, slot, x + 12 + i * 20, y + 160, false, true);
                }
                graphics.setColor(prevColor);
                if (mode_ == 0) {
                    super.drawCancelButton(graphics);
                    super.drawConfirmButton(graphics);
                } else if (mode_ == 2) {
                    super.drawCancelButton(graphics);
                    if (questRef.status != 2) super.drawBackButton(graphics);
                } else {
                    super.drawCancelButton(graphics);
                }
            }
            private final int mode_ = mode;
            private final Item2 questRef = quest;
            private final Object targetRef = callbackTarget;
            private final String tagRef = callbackTag;
            private final GameCanvas canvasRef = canvas;
            private final int callbackIndex = callbackIdx;
            private final String questText = text;
            private final String[] optionList = optionTexts;
            private final int advance = advanceCode;
            private final String dialogTitle = title;
            private final int panelWidth = panelW;
        };
        canvas.addComponent(menu);
        canvas.setFocus(menu, false, true);
    }

    private static void openStatusScreen(final GameCanvas canvas) {
        int panelW = getCellWidth(3);
        int panelH = getCellHeight(3);
        final Actor lh = new Actor().init(0, 54, 4);
        Menu menu = new Menu(canvas, null, (240 - panelW) >> 1, (320 - panelH) >> 1, 240, 320) {
            public final void update() {
                // Each branch returns so only one key is handled per frame. Cancel is checked
                // first.
                if (isKeyPressed(64)) { getGame().getTopComponent().close(); return; }
                if (isKeyPressed(4)) {
                    index--;
                    // The six rows wrap around in both directions.
                    if (index < 0) index = 5;
                    return;
                }
                if (isKeyPressed(8)) {
                    index++;
                    if (index > 5) index = 0;
                    return;
                }
                if (isKeyPressed(48)) {
                    // goldBonus serves as a pool of points here. Each confirm spends one point on
                    // the stat of the highlighted row and then recalculates. Without points, the
                    // confirm does nothing and the key state is left as is.
                    if (goldBonus > 0) {
                        resetKeyState();
                        goldBonus--;
                        // Row order follows the right-hand column drawn below, from stamina down
                        // to expBonus. The cursor sits at 102 + index * 15, beside those rows.
                        switch (index) {
                            case 0: stamina++; break;
                            case 1: spirit++; break;
                            case 2: critRate++; break;
                            case 3: dodgeRate++; break;
                            case 4: hitRate++; break;
                            case 5: expBonus++; break;
                        }
                        recalcStats();
                    }
                }
            }
            public final void draw(Graphics graphics) {
                cachedTable.setAnimation(3, false);
                cachedTable.nextFrame();
                lh.nextFrame();
                cachedTable.nextFrame();
                cachedTable.draw(graphics, x + 0, y + 0, false, false);
                int prevColor = graphics.getColor();
                graphics.setColor(0xFFFFFF);
                drawText(graphics, Actor.player.name, x + 88, y + 10, 0);
                drawText(graphics, new StringBuffer().append(Actor.player.hp).append("/").append(Actor.player.maxHp).toString(), x + 88, y + 10 + 15, 0);
                drawText(graphics, new StringBuffer().append(Actor.player.mp).append("/").append(Actor.player.maxMp).toString(), x + 88, y + 10 + 30, 0);
                drawText(graphics, new StringBuffer().append(currentExp).append("/").append(nextLevelExp).toString(), x + 88, y + 10 + 45, 0);
                drawNumber(graphics, scoreC, x + 44, y + 74, 0);
                drawNumber(graphics, scoreD, x + 118, y + 74, 0);
                drawNumber(graphics, health, x + 72, y + 104, 0);
                drawNumber(graphics, stamina, x + 124, y + 104, 0);
                drawNumber(graphics, mana, x + 72, y + 104 + 15, 0);
                drawNumber(graphics, spirit, x + 124, y + 104 + 15, 0);
                drawNumber(graphics, attack, x + 72, y + 104 + 30, 0);
                drawNumber(graphics, critRate, x + 124, y + 104 + 30, 0);
                drawNumber(graphics, defense, x + 72, y + 104 + 45, 0);
                drawNumber(graphics, dodgeRate, x + 124, y + 104 + 45, 0);
                drawNumber(graphics, agility, x + 72, y + 104 + 60, 0);
                drawNumber(graphics, hitRate, x + 124, y + 104 + 60, 0);
                drawNumber(graphics, intellect, x + 72, y + 104 + 75, 0);
                drawNumber(graphics, expBonus, x + 124, y + 104 + 75, 0);
                lh.draw(graphics, x + 18, y + 102 + index * 15, false, false);
                drawNumber(graphics, goldBonus, x + 124, y + 198, 0);
                graphics.setColor(prevColor);
                super.drawCancelButton(graphics);
                super.drawConfirmButton(graphics);
            }
        };
        canvas.addComponent(menu);
        canvas.setFocus(menu, false, true);
    }

	//显示玩家的道具背包
	private static void showItemList(final GameCanvas canvas) {
		int leftX = 240;
        int leftWidth = getCellWidth(2);
        int topY = 320;
        int topHeight = getCellHeight(2);
		int iconSize = 6;
		final Actor cursor = new Actor().init(0, 54, iconSize);
		// The menu is centred on a 240x320 screen from the cell width and height of layout 2.
		final Menu itemMenu = new Menu(canvas, null, (leftX - leftWidth) >> 1,
				(topY - topHeight) >> 1, 240, 320) {
            public int rowCount;
            public int colCount;
            public int cellSize;
            public int visibleRows;
            public int cursorRow;
            public int cursorCol;

            {
				// The grid is 10 rows by 7 columns, which gives 70 cells of 20 pixels. Three rows
				// are visible at a time.
				rowCount = 10;
				colCount = 7;
				cellSize = 20;
				visibleRows = 3;
			}

			public final void update() {
				if (GameCanvas.isKeyPressed(64)) {
					GameCanvas.getGame().getTopComponent().close();
				} else if (GameCanvas.isKeyPressed(4)) {
					cursorRow--;
					clampScroll();
				} else if (GameCanvas.isKeyPressed(8)) {
					cursorRow++;
					clampScroll();
				} else if (GameCanvas.isKeyPressed(1)) {
					cursorCol--;
					if (cursorCol < 0)
						cursorCol = (short) (colCount - 1);
					index = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(2)) {
					cursorCol++;
					if (cursorCol > colCount - 1)
						cursorCol = 0;
					index = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(48)
						&& index < GameCanvas.getInventory(false).length) {
					// Confirm opens the item menu only when the cursor is on an occupied slot.
					GameCanvas.openItemMenu(canvas, GameCanvas.getInventory(false)[this.index]);
					return;
				}
			}

            // Keeps the cursor inside the visible window and scrolls the list instead. With
            // rowCount 10 and visibleRows 3, moving past visible row 2 adds one to scroll and pins
            // the cursor at 2. Moving above row 0 at scroll 0 wraps to scroll 7, row 2, which is
            // grid row 9. Going past row 9 wraps back to the top.
            private void clampScroll() {
				int rows = this.visibleRows < this.rowCount
						? this.visibleRows
						: this.rowCount;
				if (this.cursorRow > rows - 1) {
					this.scroll++;
					this.cursorRow = (byte) (rows - 1);
				}
				if (this.cursorRow < 0)
					if (this.scroll > 0) {
						this.cursorRow = 0;
						this.scroll--;
					} else {
						this.scroll = (short) (this.rowCount - rows);
						this.cursorRow = (short) (rows - 1);
					}
				if (this.scroll + this.cursorRow > this.rowCount - 1) {
					this.scroll = 0;
					this.cursorRow = 0;
				}
				// A grid cell maps to a flat index as (scroll + cursorRow) * colCount + cursorCol.
				// For example, scroll 7, row 2, col 3 gives 9 * 7 + 3 = 66. The index can point
				// past the end of the inventory, so every read of it first checks selected <
				// length.
				this.index = (short) ((this.scroll + this.cursorRow) * this.colCount + this.cursorCol);
			}

			public final void draw(Graphics graphics) {
				Item[] vault = GameCanvas.getInventory(false);
				cachedTable.setAnimation(2, false);
				// The caller's colour is saved here and restored at the end of draw.
				int oldColor = graphics.getColor();
				cachedTable.nextFrame();
				cachedTable.draw(graphics, this.x + 0,
						this.y + 0, false, false);
				cursor.nextFrame();

				graphics.setColor(0xFFFFFF);
				GameCanvas.drawNumber(graphics, GameCanvas.gold, this.x
						+ 110, this.y + 4, 0);

				GameCanvas.drawItemGrid(graphics, vault, this.x
						+ 8, this.y + 18, this.visibleRows,
						this.rowCount, this.colCount, this.cellSize, this.scroll);
				// 绘制操作光标
				cursor.draw(graphics, this.x
						+ 8 + this.cursorCol
						* this.cellSize, this.y + 18
						+ this.cursorRow
						* this.cellSize, false, false);
				// 绘制道具信息
				if (this.index < vault.length) {
					// The item list shows the sale value of the whole stack: price * count / 2,
					// using integer division.
					GameCanvas.drawNumber(graphics, vault[this.index].price
							* vault[this.index].count / 2, this.x + 96, this.y + 123, 0);
					// If the description is null or empty, the name is shown instead.
					GameCanvas.drawMarquee(graphics, (vault[this.index].description == null || vault[this.index].description
							.equals(""))
							? vault[this.index].name
							: vault[this.index].description, this.x
							+ 8, this.y + 18
							+ this.visibleRows * this.cellSize + 8, this.colCount
							* this.cellSize);
				}
				super.drawSoftKeys(graphics);
				super.drawTitle(graphics);
				graphics.setColor(oldColor);
			}
		};
		canvas.addComponent(itemMenu);
		canvas.setFocus(itemMenu, false, true);
	}
	/*    * 道具菜单    */
	public static void openItemMenu(final GameCanvas canvas, final Item item) {
		int size = 4;
		final int width = getCellWidth(0);
        int unit = getCellHeight(0);
		String[] options = null;
		if (item == null)
			return;
		// Items with price 0 never get the discard option. The shop also refuses to sell them.
		if (item.price == 0) {
			if (item.isEquipment())
				options = item.equipped
						? new String[] { "卸下", "返回" }
						: new String[] { "装备", "返回" };
			else if (item.category == 7)
				options = new String[] { "使用", "装备", "返回" };
			else
				options = new String[] { "返回" };
		} else if (item.isEquipment())
			options = item.equipped
					? new String[] { "卸下", "丢弃", "返回" }
					: new String[] { "装备", "丢弃", "返回" };
		else if (item.category == 7)
			options = new String[] { "使用", "装备", "丢弃", "返回" };
		else
			options = new String[] { "丢弃", "返回" };
		final String[] menuOptions = options;

		// Each option row is unit + size pixels tall. The menu's y position centres all rows on
		// the 320-pixel screen.
		final int rowHeight = unit + size;
		final Menu menu = new Menu(canvas, null, (240 - width) >> 1,
				(320 - unit * options.length - size * options.length)
						>> 1, 240, 320) {

            public final void update() {
				if (GameCanvas.isKeyPressed(4)) {
					index--;
					if (index < 0)
						index = (short) (menuOptions.length - 1);
				} else if (GameCanvas.isKeyPressed(8)) {
					index++;
					if (index > menuOptions.length - 1)
						index = 0;
				} else if (GameCanvas.isKeyPressed(16)) {
					if (menuOptions[index].equals("使用")) {
						GameCanvas.useConsumable(item);
						this.close();
					} else if (menuOptions[index].equals("装备")) {
						// If the level is too low, only a message opens and this menu stays open.
						// The item is not equipped.
						if (Actor.player.level < item.level) {
							GameCanvas.openMessageBox(this.owner,
                                    "提示", "等级不足", -1, 2, false, null, null);
							return;
						}
						// 装备道具
						GameCanvas.equipItem(item);
						this.close();
					} else if (menuOptions[index].equals("卸下")) {
						GameCanvas.unequipItem(item);
						this.close();
					} else if (menuOptions[index].equals("丢弃")) {
						GameCanvas.openAmountMenu(canvas, this, item, 0, null);
						GameCanvas.getGame().getTopComponent().index = 1;
					} else if (menuOptions[index].equals("返回"))
						this.close();
				} else if (GameCanvas.isKeyPressed(64))
					this.close();
			}

			public final void draw(Graphics graphics) {
				cachedTable.setAnimation(0, false);
				cachedTable.nextFrame();
				int oldColor = graphics.getColor();
				graphics.setColor(0xFFFFFF);
				// The highlighted row uses animation 1 and all other rows use animation 0. Both
				// are drawn at the same offset, rowHeight apart.
				for (int i = 0; i < menuOptions.length; i++) {
					// 绘制光标
					if (this.index == i)
						cachedTable.setAnimation(1, true);
					else
						cachedTable.setAnimation(0, true);
					cachedTable.draw(graphics, this.x + 0,
							this.y + i * rowHeight, false, false);
					// Each option label is centred horizontally in the menu width.
					GameCanvas.drawText(graphics, menuOptions[i], this.x
							+ width / 2, this.y + 4
							+ i * rowHeight, Graphics.HCENTER
							| Graphics.TOP);
				}
				graphics.setColor(oldColor);
			}
		};
		canvas.addComponent(menu);
		canvas.setFocus(menu, false, true);
	}
	/*    * 选择购买、出售或丢弃的数量    */
	public static void openAmountMenu(
			final GameCanvas canvas,
			final Menu parent,
			final Item item,
			final int mode,
			final String title) {
		int size = 7;
        int width = getCellWidth(size);
        int unit = getCellHeight(size);
		final Menu menu = new Menu(canvas, title, (240 - width) >> 1,
				(320 - unit) >> 1, 240, 320) {
            public int ticks;

			public final void update() {
				if (GameCanvas.isKeyPressed(4)) {
					// Limits for the amount. Discard (mode 0) and sell (mode 2) can take at most
					// the stack the player owns. Buy (mode 1) is capped so the stack stays within
					// 99: owning 40 allows at most 59.
					int count = mode == 2
                            || mode == 0
							? item.count
							: 99 - item.count;
					if (this.index < count)
						this.index++;
				} else if (GameCanvas.isKeyPressed(8)) {
					if (this.index > 1)
						this.index--;
				} else if (GameCanvas.isKeyHeld(4)) {
					int count = mode == 2
                            || mode == 0
							? item.count
							: 99 - item.count;
					// While the key is held, the count changes only on even ticks, so it moves at
					// half the frame rate.
					if (this.index < count && this.ticks % 2 == 0)
						this.index++;
					this.ticks++;
				} else if (GameCanvas.isKeyHeld(8)) {
					if (this.index > 1 && this.ticks % 2 == 0)
						this.index--;
					this.ticks++;
				} else if (GameCanvas.isKeyPressed(48)) {
					GameCanvas.resetKeyState();
					// 购买物品
					if (mode == 1)
						if (GameCanvas.gold < item.price * this.index)
							GameCanvas.openMessageBox(canvas,
                                    "提示", "金钱不足", -1, 1, false, null, null);
						else {
							GameCanvas.gold -= item.price * this.index;
							GameCanvas.addItemAmount(
									item.id,
									this.index,
									false);
							parent.onResult(title,
									(short) 0);
						}
					else if (mode == 2) {
						// Selling pays half the unit price times the amount, using integer
						// division. Price 15 times 3 pays 22. The gold is added before the items
						// are removed, and the parent is told with mode 0.
						GameCanvas.addGold(item.price
								* this.index / 2);
						GameCanvas.removeItemAmount(
								item.id,
								this.index);
						parent.onResult(title,
								(short) 0);
					} else if (mode == 0) {
						GameCanvas.removeItemAmount(
								item.id,
								this.index);
						// After a discard the parent item menu is closed too, because the item it
						// shows may no longer exist.
						if (parent != null)
							parent.close();
					}
					this.close();
				} else if (GameCanvas.isKeyPressed(64))
					this.close();
			}

			public final void draw(Graphics graphics) {
				cachedTable.setAnimation(7, false);
				cachedTable.nextFrame();
				int oldColor = graphics.getColor();
				cachedTable.draw(graphics, this.x + 0,
						this.y + 0, false, false);
				graphics.setColor(0xFFFFFF);

				GameCanvas.drawText(graphics, "" + this.index, this.x
						+ 64, this.y + 40, 0);
				if (mode == 1)
					GameCanvas.drawText(graphics, (item.price * this.index)
							+ "", this.x + 50, this.y + 66, 0);
				else if (mode == 2)
					GameCanvas.drawText(graphics, (item.price
							* this.index / 2)
							+ "", this.x + 50, this.y + 66, 0);

				super.drawTitle(graphics);
				super.drawSoftKeys(graphics);
				graphics.setColor(oldColor);
			}
		};
		// The amount starts at 1, and the decrement step never goes below 1.
		menu.index = 1;
		canvas.addComponent(menu);
		canvas.setFocus(menu, false, true);
	}
	/*    * 装备列表    */
	private static void showEquipment(final GameCanvas canvas) {
		int leftX = 240;
        int leftWidth = getCellWidth(5);
        int topY = 320;
        int topHeight = getCellHeight(5);
		int iconSize = 6;
		final Actor cursor = new Actor().init(0, 54, iconSize);
		final Menu equipMenu = new Menu(canvas, null, (leftX - leftWidth) >> 1,
				(topY - topHeight) >> 1, 240, 320) {
            public int rowCount;
            public int colCount;
            public int cellSize;
            public int visibleRows;
            public int cursorRow;
            public int cursorCol;
            {
                // The grid is 6 rows by 7 columns, and two rows are visible below the equipment
                // slots.
                rowCount = 6;
                colCount = 7;
                cellSize = 20;
                visibleRows = 2;
            }

			public final void update() {
				if (GameCanvas.isKeyPressed(64))
					GameCanvas.getGame().getTopComponent().close();
				else if (GameCanvas.isKeyPressed(4)) {
					cursorRow--;
					clampScroll();
				} else if (GameCanvas.isKeyPressed(8)) {
					cursorRow++;
					clampScroll();
				} else if (GameCanvas.isKeyPressed(1)) {
					cursorCol--;
					if (cursorCol < 0)
						cursorCol = (short) (colCount - 1);
					index = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(2)) {
					cursorCol++;
					if (cursorCol > colCount - 1)
						cursorCol = 0;
					index = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(48)) {
					// Key state is cleared before the item menu opens.
					GameCanvas.resetKeyState();
					Item inventory[] = GameCanvas.getInventory(true);
					if (index < inventory.length) {
						// 打开装备菜单
						GameCanvas.openItemMenu(canvas, inventory[index]);
					}
					return;
				}
			}

            private void clampScroll() {
				int visibleRowsd = this.visibleRows < this.rowCount
						? this.visibleRows
						: this.rowCount;
				if (this.cursorRow > visibleRowsd - 1) {
					this.scroll++;
					this.cursorRow = (byte) (visibleRowsd - 1);
				}
				if (this.cursorRow < 0)
					if (this.scroll > 0) {
						this.cursorRow = 0;
						this.scroll--;
					} else {
						this.scroll = (short) (this.rowCount - visibleRowsd);
						this.cursorRow = (short) (visibleRowsd - 1);
					}
				if (this.scroll + this.cursorRow > this.rowCount - 1) {
					this.scroll = 0;
					this.cursorRow = 0;
				}
				this.index = (short) ((this.scroll + this.cursorRow) * this.colCount + this.cursorCol);
			}

			public final void draw(Graphics graphics) {
				Item vault[] = GameCanvas.getInventory(true);
				Item equipment[] = GameCanvas.equipSlots;
				Item selectItem = null;
				if (index < vault.length)
					selectItem = vault[index];
				cachedTable.setAnimation(5, false);
				int oldColor = graphics.getColor();
				cachedTable.nextFrame();
				cachedTable.draw(graphics, x + 0, y + 0, false, false);
				cursor.nextFrame();

				// Equipment slots are laid out in two columns. Slots 0, 4 and 5 go down the left
				// at x + 39; slots 1, 2 and 3 go down the right at x + 128. Rows are 20 pixels
				// apart.
				GameCanvas.drawItem(graphics, equipment[0], x
						+ 39, y + 7, true, false);
				GameCanvas.drawItem(graphics, equipment[1], x
						+ 128, y + 7, true, false);
				GameCanvas.drawItem(graphics, equipment[4], x
						+ 39, y + 27, true, false);
				GameCanvas.drawItem(graphics, equipment[2], x
						+ 128, y + 27, true, false);
				GameCanvas.drawItem(graphics, equipment[5], x
						+ 39, y + 47, true, false);
				GameCanvas.drawItem(graphics, equipment[3], x
						+ 128, y + 47, true, false);

				// 绘制道具
				graphics.setColor(0xFFFFFF);
				GameCanvas.drawItemGrid(graphics, vault, x + 10, y + 71,
						visibleRows, rowCount, colCount, cellSize, scroll);
				// 绘制列表光标
				cursor.draw(graphics, x + 10 + cursorCol * cellSize,
						y + 71 + cursorRow * cellSize, false, false);
				// 绘制道具属性
				if (selectItem != null) {
					graphics.drawString(selectItem.name + "", x + (getCellWidth(5)
									- GameCanvas.font.stringWidth(selectItem.name)
									>> 1), y + 110,
							0);
					GameCanvas.drawText(graphics,
							selectItem.power + "", x + 52, y + 136, 0);
					GameCanvas.drawText(graphics, selectItem.speed
							+ "", x + 124, y + 136, 0);
					GameCanvas.drawText(graphics,
							selectItem.fireDamage + "", x + 52, y + 152, 0);
					GameCanvas.drawText(graphics, selectItem.defense
							+ "", x + 124, y + 152, 0);
					GameCanvas.drawText(graphics,
							selectItem.iceDamage + "", x + 52, y + 166, 0);
					GameCanvas.drawText(graphics, selectItem.moveSpeed
							+ "", x + 124, y + 166, 0);
					// 等级
					GameCanvas.drawText(graphics,
							selectItem.level + "", x + 131, y + 179, 0);
				}
				super.drawSoftKeys(graphics);
				super.drawTitle(graphics);
				graphics.setColor(oldColor);
			}
		};
		canvas.addComponent(equipMenu);
		canvas.setFocus(equipMenu, false, true);
	}
	/*    * 商店：购买或出售道具    */
	public static final void openShop(
			final GameCanvas canvas,
			final boolean isWeapon,
			final int magicCategory,
			final short allowedLevels[],
			final Object command,
			final String origin) {
		int size = 12;
        final int width = getCellWidth(size);
        int unit = getCellHeight(size);
		final Actor cursor = new Actor().init(0, 54, 6);
		final Menu menu = new Menu(canvas, origin, (240 - width) >> 1,
				(320 - unit) >> 1, 240, 320) {
			public int rowCount;
			public int colCount;
			public int cellSize;
			public int visibleRows;
			public int cursorRow;
			public int cursorCol;
            {
                // The grid is 8 rows by 7 columns, and four rows are visible at a time.
                rowCount = 8;
                colCount = 7;
                cellSize = 20;
                visibleRows = 4;
            }

            // Left empty so the shop stays open when the amount menu reports a finished buy or
            // sale.
            public final void onResult(String targetName, short mode) {}

			public final void update() {
				if (GameCanvas.isKeyPressed(64)) {
					this.close();
					// On close, the caller is handed back control. An Actor is resumed; a Menu
					// gets onResult with the origin and the current index.
					if (command != null)
						if (command instanceof Actor)
							((Actor) command).resume();
						else
							((Menu) command).onResult(
                                    origin,
									this.index);
				} else if (GameCanvas.isKeyPressed(4)) {
					cursorRow--;
					this.clampScroll();
				} else if (GameCanvas.isKeyPressed(8)) {
					cursorRow++;
					this.clampScroll();
				} else if (GameCanvas.isKeyPressed(1)) {
					cursorCol--;
					if (cursorCol < 0)
						cursorCol = (short) (colCount - 1);
					index = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(2)) {
					cursorCol++;
					if (cursorCol > colCount - 1)
						cursorCol = 0;
					index = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(48)) {
					GameCanvas.resetKeyState();
					// The list is fetched again on every confirm and in every draw, so it reflects
					// items bought or sold since the last frame. The buy list comes from
					// itemsForFilter and the sell list from getSellableItems.
					Item areaSells[] = isWeapon
							? GameCanvas.itemsForFilter(
									magicCategory, allowedLevels)
							: GameCanvas.ownedItems();
					// In the buy list every entry opens the amount menu in mode 1. In the sell
					// list an item with price 0 only gets a message, and any other item opens the
					// amount menu in mode 2.
					if (this.index < areaSells.length)
						if (isWeapon)
							GameCanvas.openAmountMenu(
									canvas, this, areaSells[this.index], 1, null);
						else if (areaSells[this.index].price == 0)
							GameCanvas.openMessageBox(canvas,
                                    "提示", "无法出售", -1, 1, false, null, null);
						else
							GameCanvas.openAmountMenu(
									canvas, this, areaSells[this.index], 2, null);
				}
			}

            private void clampScroll() {
				int visibleRows = this.visibleRows < this.rowCount
						? this.visibleRows
						: this.rowCount;
				if (this.cursorRow > visibleRows - 1) {
					this.scroll++;
					this.cursorRow = (byte) (visibleRows - 1);
				}
				if (this.cursorRow < 0)
					if (this.scroll > 0) {
						this.cursorRow = 0;
						this.scroll--;
					} else {
						this.scroll = (short) (this.rowCount - visibleRows);
						this.cursorRow = (short) (visibleRows - 1);
					}
				if (this.scroll + this.cursorRow > this.rowCount - 1) {
					this.scroll = 0;
					this.cursorRow = 0;
				}
				this.index = (short) ((this.scroll + this.cursorRow) * this.colCount + this.cursorCol);
			}

			public final void draw(Graphics graphics) {
				Item vault[] = isWeapon ? GameCanvas.itemsForFilter(
						magicCategory, allowedLevels) : GameCanvas.ownedItems();
				Item vaultItem = null;
				if (index < vault.length)
					vaultItem = vault[index];

				cachedTable.setAnimation(12, false);
				int oldColor = graphics.getColor();
				cachedTable.nextFrame();
				cachedTable.draw(graphics, x + 0, y + 0, false, false);
				cursor.nextFrame();

				// 绘制道具
				graphics.setColor(0xFFFFFF);
				GameCanvas.drawItemGrid(graphics, vault, x + 8, y + 44,
						visibleRows, rowCount, colCount, cellSize, scroll);
				// 绘制列表光标
				cursor.draw(graphics, x + 8 + cursorCol * cellSize,
						y + 44 + cursorRow * cellSize, false, false);
				// 金钱
				GameCanvas.drawNumber(graphics, GameCanvas.gold, x + 102, y + 26, 0);
				// 绘制道具属性
				if (vaultItem != null) {
					graphics.drawString(vaultItem.name, x + width / 2, y + 128, 1 | 16);

					if (vaultItem.description != null)
						graphics.drawString(vaultItem.description, x + 12,
                            y + 144, 0);
					// 等级
					GameCanvas.drawNumber(graphics, vaultItem.level,
							x + 45, y + 173, 0);
					// The buy view shows the unit price. The sell view shows the whole stack at
					// half price, the same amount the item list shows.
					if (isWeapon) {
						// 购买价格
						GameCanvas.drawNumber(graphics, vaultItem.price,
								x + 108, y + 173, 0);
					} else
						// 出售价格
						GameCanvas.drawNumber(graphics, vaultItem.price
								* vaultItem.count / 2,
								x + 108, y + 173, 0);
				}
				super.drawSoftKeys(graphics);
				super.drawTitle(graphics);
				graphics.setColor(oldColor);
			}
		};
		canvas.addComponent(menu);
		canvas.setFocus(menu, false, true);
	}
	/*    * 武器升级    */
	public static final void openWeaponUpgrade(final GameCanvas canvas, final Object command, final String origin) {
		int size = 18;
        final int width = getCellWidth(size);
        int unit = getCellHeight(size);
		final Actor cursor = new Actor().init(0, 54, 6);
		// Material ids and their required counts are parallel arrays and must stay the same
		// length.
		final int[] materialIds = new int[] { 65, 78 };
		final int[] materialCounts = new int[] { 1, 4 };
		final Menu menu = new Menu(canvas, origin, (240 - width) >> 1,
				(320 - unit) >> 1, 240, 320) {
			public int rowCount;
			public int colCount;
			public int cellSize;
			public int visibleRows;
			public int cursorRow;
			public int cursorCol;
			public String[] messageText;
            {
                rowCount = 8;
                colCount = 7;
                cellSize = 20;
                visibleRows = 4;
            }

            // Returns true only if each material id is held and its count in items is at least the
            // matching entry of materialCounts. items is indexed directly by material id.
            private boolean hasMaterials() {
				boolean hasAll = true;
				for (int i = 0; i < materialIds.length; i++) {
					if (!GameCanvas.hasItemType(materialIds[i])) {
						hasAll = false;
						break;
					}
					if (GameCanvas.hasItemType(materialIds[i])
							&& GameCanvas.items[materialIds[i]].count < materialCounts[i]) {
						hasAll = false;
						break;
					}
				}
				return hasAll;
			}

            // Mode 1 arrives from the confirmation screen opened with this menu as its listener.
            // Every material is consumed first. Then the selected weapon gains one grade and 100
            // attack.
            public final void onResult(String targetName, short mode) {
				if (mode == 1) {
					for (int i = 0; i < materialIds.length; i++)
						GameCanvas.removeItemAmount(
								materialIds[i], materialCounts[i]);
					Item weapons[] = GameCanvas.itemsOfKind(0, false);
					weapons[this.index].level++;
					weapons[this.index].power += 100;
					GameCanvas.openMessageBox(canvas,
                            "恭喜", "升级成功!", -1, 2, false, null, null);
				}
			}

			public final void update() {
				if (GameCanvas.isKeyPressed(64)) {
					this.close();
					if (command != null)
						if (command instanceof Actor)
							((Actor) command).resume();
						else
							((Menu) command).onResult(
                                    origin,
									this.index);
				} else if (GameCanvas.isKeyPressed(4)) {
					cursorRow--;
					clampScroll();
				} else if (GameCanvas.isKeyPressed(8)) {
					cursorRow++;
					clampScroll();
				} else if (GameCanvas.isKeyPressed(1)) {
					cursorCol--;
					if (cursorCol < 0)
						cursorCol = (short) (colCount - 1);
					index = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(2)) {
					cursorCol++;
					if (cursorCol > colCount - 1)
						cursorCol = 0;
					index = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(48)) {
					GameCanvas.resetKeyState();
					Item weapons[] = GameCanvas.itemsOfKind(0, false);
					// Checks run in this order: a weapon must be in slot 0, the selected weapon
					// must be below the top grade, and the materials must be enough. Only then is
					// confirmation asked.
					if (this.index < weapons.length)
						if (GameCanvas.equipSlots[0] == null)
							GameCanvas.openMessageBox(canvas,
                                    "提示", "没有武器!", -1, 2, false, null, null);
						else if (weapons[this.index].level >= 7)
							GameCanvas.openMessageBox(canvas,
                                    "提示", "已经是终级!", -1, 2, false, null, null);
						else if (this.hasMaterials())
							GameCanvas.openMessageBox(canvas,
                                    "提示", "确定升级?", -1, 0, false, this, null);
						else
							GameCanvas.openMessageBox(canvas,
                                    "提示", "请检查材料!", -1, 2, false, null, null);
				}
			}

            private void clampScroll() {
				int visibleRows = this.visibleRows < this.rowCount
						? this.visibleRows
						: this.rowCount;
				if (this.cursorRow > visibleRows - 1) {
					this.scroll++;
					this.cursorRow = (byte) (visibleRows - 1);
				}
				if (this.cursorRow < 0)
					if (this.scroll > 0) {
						this.cursorRow = 0;
						this.scroll--;
					} else {
						this.scroll = (short) (this.rowCount - visibleRows);
						this.cursorRow = (short) (visibleRows - 1);
					}
				if (this.scroll + this.cursorRow > this.rowCount - 1) {
					this.scroll = 0;
					this.cursorRow = 0;
				}
				this.index = (short) ((this.scroll + this.cursorRow) * this.colCount + this.cursorCol);
			}

			public final void draw(Graphics graphics) {
				Item weapons[] = GameCanvas.itemsOfKind(0, false);
				Item item1 = null;
				if (this.index < weapons.length)
					item1 = weapons[this.index];
				cachedTable.setAnimation(18, false);
				int oldColor = graphics.getColor();
				cachedTable.nextFrame();
				cachedTable.draw(graphics, x + 0, y + 0, false, false);
				cursor.nextFrame();

				// 绘制道具
				graphics.setColor(0xFFFFFF);
				GameCanvas.drawItemGrid(graphics, weapons, x + 8, y + 26,
						visibleRows, rowCount, colCount, cellSize, scroll);
				// 绘制列表光标
				cursor.draw(graphics, x + 8 + cursorCol * cellSize,
						y + 26 + cursorRow * cellSize, false, false);
				// 绘制道具属性
				if (item1 != null) {
					graphics.drawString(item1.name, x + width / 2, y + 110, 1 | 16);
					// The materials text is built and wrapped only once and then cached in
					// messageText. It lists every material as nameXcount, separated by commas.
					// Lines are wrapped to width - 10 pixels.
					if (messageText == null) {
						StringBuffer message = new StringBuffer("将剑提高一个等级.需要");
						for (int i = 0; i < materialIds.length - 1; i++)
							message.append(
									GameCanvas.items[materialIds[i]].name
											+ "X" + materialCounts[i] + ",");
						message.append(
								GameCanvas.items[materialIds[materialIds.length - 1]].name
										+ "X" + materialCounts[materialIds.length - 1]);
						messageText = GameCanvas.wrapText(
								message.toString(),
								GameCanvas.font,
                                width - 10, '^');
					}
					// Each wrapped line is drawn one lineHeight lower than the previous one.
					for (int line = 0; line < messageText.length; line++)
						graphics.drawString(
								messageText[line],
								this.x + 6,
                                this.y + 128
										+ line
										* GameCanvas.lineHeight,
                                0);
				}
				super.drawSoftKeys(graphics);
				super.drawTitle(graphics);
				graphics.setColor(oldColor);
			}
		};
		canvas.addComponent(menu);
		canvas.setFocus(menu, false, true);
	}

    public static void openTaskList(final GameCanvas canvas, final int npcId, final Actor boss, String title, final int type, final String subTitle, final String[] msg, final boolean bool) {
        final int width = GameCanvas.getCellWidth(10);
        int height = GameCanvas.getCellHeight(10);
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        // With the player's own list (npcId -1) and no accepted tasks, only a message is shown and
        // no menu is opened.
        if (npcId == -1 && activeList.size == 0) {
            GameCanvas.openMessageBox(canvas, "\u63d0\u793a", "\u672a\u63a5\u53d7\u4efb\u52a1", -1, 2, false, null, null);
            return;
        }
        // Centres the menu on the 240x320 screen; for example, a width of 200 gives a left edge of
        // (240 - 200) >> 1 = 20.
        Menu menu = new Menu(canvas, title, (240 - width) >> 1, (320 - height) >> 1, 240, 320) {
            public Item2[] tasks;
            public String[] dialogs;
            public int scrollTimer;
            public int scrollLine;
            public String[] descLines;

            {
                tasks = loadTasks();
            }

            // Reloads the shown tasks and collects the dialog lines of started, unfinished tasks
            private Item2[] loadTasks() {
                // An npcId of -1 lists the player's accepted tasks; any other value lists that
                // NPC's tasks.
                tasks = npcId == -1 ? GameCanvas.tasksArray() : GameCanvas.getQuestsByGroup(npcId, false);
                Item2[] allTasks = GameCanvas.getQuestsByGroup(npcId, true);
                ObjectList lines = new ObjectList();
                // msg is indexed in step with the NPC's full task list, so it needs at least
                // allTasks.length entries.
                for (int i = 0; i < allTasks.length; i++) {
                    Item2 task;
                    if ((task = allTasks[i]).available && !task.accepted) {
                        lines.add(msg[i]);
                    }
                }
                dialogs = new String[lines.size];
                for (int i = 0; i < dialogs.length; i++) {
                    dialogs[i] = lines.get(i).toString();
                }
                return tasks;
            }

            public final void onResult(String id, short count) {
                // Reloads after every dialog, so changes to started or completed flags show in the
                // list.
                tasks = loadTasks();
                if (id != null) {
                    if (npcId != -1) {
                        if (id.equals("dialog")) {
                            GameCanvas.openQuestDialog(canvas, "\u4efb\u52a1\u63d0\u793a", tasks[index], 0, -1, null, null, npcId, this, "taskTip");
                            return;
                        }
                        if (id.equals("taskTip")) {
                            index = 0;
                            return;
                        }
                    } else {
                        id.equals("showTask");
                    }
                }
            }

            public final void update() {
                // Key 64 closes the menu and resumes the boss actor, if one was given.
                if (GameCanvas.isKeyPressed(64)) {
                    close();
                    if (boss != null && boss instanceof Actor) {
                        boss.resume();
                    }
                    GameCanvas.resetKeyState();
                    return;
                }
                if (tasks != null && tasks.length != 0) {
                    Item2 task = tasks[index];
                    if (GameCanvas.isKeyPressed(48)) {
                        // Clears the keys before any dialog opens, so this press is not handled
                        // again by it.
                        GameCanvas.resetKeyState();
                        if (npcId == -1) {
                            visible = false;
                            GameCanvas.openQuestDialog(canvas, "\u4efb\u52a1\u67e5\u770b", task, 2, -1, null, null, npcId, this, "showTask");
                            return;
                        }
                        if (GameCanvas.hasActiveQuest(npcId)) {
                            GameCanvas.openMessageBox(canvas, "\u63d0\u793a", "\u5df2\u6709\u6307\u5b9a\u4eba\u7269\u4efb\u52a1", -1, 1, false,
                                    null, null);
                            return;
                        }
                        // The level check comes after the one-NPC-task check, so that message
                        // takes priority.
                        if (task.requiredLevel > Actor.player.level) {
                            GameCanvas.openMessageBox(canvas, "\u63d0\u793a", "\u7b49\u7ea7\u4e0d\u8db3", -1, 1, false, null, null);
                            return;
                        }
                        // Only the first dialogs.length entries have an NPC line; later tasks go
                        // straight to the task tip with a null id.
                        if (index < dialogs.length) {
                            GameCanvas.openMessageScreen(canvas, subTitle, dialogs[index], type, bool, this, "dialog");
                            return;
                        }
                        GameCanvas.openQuestDialog(canvas, "\u4efb\u52a1\u63d0\u793a", task, 0, -1, null, null, npcId, this, null);
                        return;
                    }
                    if (GameCanvas.updateListSelection()) {
                        scrollLine = 0;
                        scrollTimer = 0;
                        // listTop + listCursor gives the absolute index into tasks; the
                        // description scroll restarts for the new selection.
                        index = (short) (GameCanvas.scrollOffsetX + GameCanvas.scrollOffsetY);
                    }
                    return;
                }
            }

            public final void draw(Graphics graphics) {
                int color = graphics.getColor();
                graphics.setColor(16777215);
                cachedTable.setAnimation(10, false);
                cachedTable.nextFrame();
                cachedTable.draw(graphics, x + 0, y + 0, false, false);
                if (tasks != null && tasks.length != 0) {
                    int visibleLines;
                    // The clip is cut to whole lines; with a 13px font, 84 / 13 = 6 lines and a
                    // 78px clip.
                    int clipHeight = (visibleLines = 84 / GameCanvas.lineHeight) * GameCanvas.lineHeight;
                    String[] names = new String[tasks.length];
                    Item2 task = tasks[index];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = tasks[i].name;
                    }
                    GameCanvas.setListItems(names, GameCanvas.lineHeight, width - 12, 82);
                    GameCanvas.drawList(graphics, x + 6, y + 6);
                    descLines = GameCanvas.wrapText(task.description, GameCanvas.font, width - 10, '^');
                    graphics.setClip(x + 6, y + 109, w, clipHeight);
                    // Scroll the description by one line every 30 frames while lines remain hidden
                    if (scrollTimer >= 30 && descLines.length - scrollLine > visibleLines) {
                        scrollLine++;
                        scrollTimer = 0;
                    }
                    for (int i = 0; i < descLines.length; i++) {
                        // Each step of scrollLine moves every line up by one font height.
                        int lineY = 109 + i * GameCanvas.lineHeight - scrollLine * GameCanvas.lineHeight;
                        graphics.drawString(descLines[i], x + 6, y + lineY, 0);
                    }
                    scrollTimer++;
                    // Restores the full-screen clip before the rewards are drawn.
                    graphics.setClip(0, 0, 240, 320);
                    for (int i = 0; i < task.rewardIds.length; i++) {
                        // A negative item id marks an unused reward slot; slots are 20px apart.
                        if (task.rewardIds[i] >= 0) {
                            Item item = GameCanvas.items[task.rewardIds[i]].copy();
                            item.count = task.rewardAmounts[i];
                            GameCanvas.drawItem(graphics, item, x + 8 + 20 * i, y + 213, false, true);
                        }
                    }
                    GameCanvas.drawNumber(graphics, task.goldReward, x + 162, y + 218, 0);
                    GameCanvas.drawNumber(graphics, task.requiredLevel, x + 178, y + 201, 0);
                }
                graphics.setColor(color);
                // With no tasks, only the border is drawn and there is no selection highlight.
                if (tasks.length == 0) {
                    super.paintBorder(graphics);
                    return;
                }
                super.paintSelection(graphics);
                super.paintBorder(graphics);
            }
        };
        canvas.addComponent(menu);
        canvas.setFocus(menu, false, true);
    }

    public static void openTaskWindow(GameCanvas canvas, Actor boss, String title) {
        int width = GameCanvas.getCellWidth(13);
        int height = GameCanvas.getCellHeight(13);
        // HP share in thirds, floored and raised to at least 1; hp 50 of 100 gives 1 and full hp
        // gives 3.
        int t1 = Actor.player.hp * 3 / Actor.player.maxHp;
        if (t1 < 1) t1 = 1;
        // A combo of 30 or more adds one point, so with hp at most maxHp the total passed on is 1
        // to 5.
        int t2 = comboCount >= 30 ? 1 : 0;
        int t3 = 1;
        // t3 stays 1 only when every non-empty tile of the current map has been explored
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                short grid = GameCanvas.mapTiles[y][x];
                // The low 12 bits hold the tile index plus one; 0 marks an empty cell, which gives
                // index -1 and is skipped.
                int index = (grid & 0x0FFF) - 1;
                // exploredTiles is indexed by map id first, then row and column.
                if (index != -1 && !mapVisited[currentLayer][y][x]) {
                    t3 = 0;
                }
            }
        }
        // The last argument tells the window whether the whole map was explored.
        TaskWindow window = new TaskWindow(canvas, title, (240 - width) >> 1, (320 - height) >> 1, 240, 320, t1 + t2 + t3, boss, t3 == 1);
        canvas.addComponent(window);
        canvas.setFocus(window, false, true);
    }

    public static int[] drawItemGrid(Graphics graphics, Item[] items, int x, int y, int visibleRows, int totalRows, int columns, int cellSize, int firstRow) {
        int color = graphics.getColor();
        int[] result = new int[2];
        int barHeight = visibleRows * cellSize;
        // When every row fits, the loop ends at totalRows; otherwise it draws visibleRows rows
        // from firstRow.
        int endRow = visibleRows > totalRows ? totalRows : visibleRows + firstRow;
        int row = firstRow;
        int line = 0;
        while (row < endRow) {
            for (int col = 0; col < columns; col++) {
                int index;
                // Cells past the end of items are drawn with empty-slot frame 100.
                if ((index = row * columns + col) < items.length) {
                    drawImageAtlas(graphics, items[index].icon, getImage(23), x + col * cellSize, y + line * cellSize, 0, 0, 18, 18);
                    // The count is anchored at the cell's bottom-right corner; the digit string
                    // maps each character to its glyph in image 31.
                    drawNumberText(graphics, getImage(31), new StringBuffer().append("").append(items[index].count).toString(), "0123456789",
                            x + col * cellSize + cellSize, y + line * cellSize + cellSize, 6, 7, 40, 0, 0);
                    if (items[index].equipped) {
                        drawImageAtlas(graphics, 99, getImage(23), x + col * cellSize, y + line * cellSize, 0, 0, 18, 18);
                    }
                } else {
                    // Empty slot
                    drawImageAtlas(graphics, 100, getImage(23), x + col * cellSize, y + line * cellSize, 0, 0, 18, 18);
                }
            }
            row++;
            line++;
        }
        // A 4px scroll bar is added to the right of the last column only when the rows overflow.
        if (totalRows > visibleRows) {
            drawScrollBar(graphics, x + columns * cellSize, y, 4, barHeight, firstRow, visibleRows, totalRows);
        }
        graphics.setColor(color);
        return result;
    }

    public static void drawItem(Graphics graphics, Item item, int x, int y, boolean drawEmpty, boolean showCount) {
        if (item != null) {
            drawImageAtlas(graphics, item.icon, getImage(23), x, y, 0, 0, 18, 18);
            if (showCount) {
                drawNumberText(graphics, getImage(31), new StringBuffer().append("").append(item.count).toString(), "0123456789", x + 7, y + 7,
                        6, 7, 40, 0, 0);
                return;
            }
        } else if (drawEmpty) {
            drawImageAtlas(graphics, 100, getImage(23), x, y, 0, 0, 18, 18);
        }
    }

    // Draws the text, scrolling it sideways when it is wider than maxWidth
    public static void drawMarquee(Graphics graphics, String text, int x, int y, int maxWidth) {
        graphics.setColor(16777215);
        if (font.stringWidth(text) > maxWidth) {
            // marqueeOffset is static and shared by every marquee, and it moves 4px per call.
            marqueeOffset += 4;
            // The text enters from the right edge and wraps once it has fully left on the left;
            // with maxWidth 100 and a 150px text, it resets at an offset of 252.
            if (marqueeOffset - maxWidth >= font.stringWidth(text)) {
                marqueeOffset = 0;
            }
            graphics.setClip(x, y, maxWidth, lineHeight);
            graphics.drawString(text, x + maxWidth - marqueeOffset, y, 0);
            graphics.setClip(0, 0, 240, 320);
            return;
        }
        graphics.drawString(text, x, y, 0);
    }
}
