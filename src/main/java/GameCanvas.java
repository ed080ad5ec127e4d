import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also runs as a Runnable. Most game state is held in static fields, so it is shared
 * by every instance. The static block sets fonts, menu texts and layout values, and much of that
 * layout assumes a height of 320 pixels.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String binPath = "/bin";

    public static String pathB = "/a";

    public static String soundPath = "/s";

    public static String mapPath = "/map";

    public static String imagePath = "/i";

    public static String tabPath = "/tabin";

    public static String itemBinPath = "/itbin";

    public static String fResource = "/f";

    public XConnection connection;

    public boolean active;

    public boolean exitRequested;

    public boolean dirtyFlag;

    public boolean continueRequested;

    public boolean busyFlag;

    public boolean errorFlag;

    public static String bannerTextValue;

    public boolean dirty = false;

    public static Font titleFont;

    public static Font font;

    /**
     * This and the other static final values without an initializer are assigned exactly once in
     * the static block. Each one must be set on every path there, or the class will not compile.
     */
    public static final int charWidth;

    public static final int lineHeight;

    public static final int accentColor;

    private int currentState;

    private int previousState;

    private int pendingState;

    public int frame;

    public boolean focused;

    public boolean active2;

    public boolean fadeEnabled;

    public int loadProgress = 0;

    public int progressStep = 1;

    public static int frameDelay;

    public Actor loadingView;

    public static final int[] colors;

    public int actionFlags;

    public static String[] labels;

    public static final int mainMenuCount;

    public int frameCount;

    public static String[] helpMenuItems;

    public static String[] pageTexts;

    public static final int helpMenuCount;

    public byte pageCursor;

    public Actor pageView;

    public Actor hudView;

    public Actor counterView;

    public static String playerName;

    public static ObjectList objectList;

    public static int currentArea;

    public static int goldAmount;

    public static int expAmount;

    public static int waitTicks;

    public static int cameraX;

    public static int cameraY;

    public static int cursorY;

    public static int cursorX;

    public static int cursorTile;

    public static int mapTick;

    public static int coinCount;

    public static boolean fadeDone;

    public static boolean levelWon;

    public static int bonusCount;

    /**
     * Fixed at 64 entries. queueHead and queueTail index into it.
     */
    public static short actionQueue[] = new short[64];

    public String[] profileLog = new String[10];

    public static final short hudIconIds[];

    public static short[][] mapTiles;

    public static boolean[][][] mapVisited;

    public static int mapWidth;

    public static int mapHeight;

    public static int playerCol;

    public static int playerRow;

    public static Image mapImage;

    public static boolean mapVisible;

    public static int livesLeft;

    public static int itemCount;

    public static Actor playerObject;

    public static boolean inGame;

    public static short savedStage;

    public static short savedMap;

    public static boolean flagSelect;

    public static boolean dialogShown;

    public static final String areaNames[];

    public static short[] itemCounts;

    public static short[] areaStartIndex;

    public static boolean[] areaVisited;

    public static final short[] buttonCoords;

    public byte difficulty;

    public String messageText;

    public boolean cancelFlag;

    public boolean confirmFlag;

    public boolean dialogConfirmed;

    public int messageTimer;

    public int messageX;

    public int cursor;

    public Actor musicPanel;

    public static final String[] listItems;

    public static final int listX;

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

    public static boolean soundOn;

    public static int selectedIndex;

    public static int lastIndex;

    /**
     * The array reference is final at 406 slots, but its elements can still be reassigned.
     */
    public static final String[] dialogTexts = new String[406];

    public static int mapTileCount;

    public static byte rawBytes[];

    public static int spawnCount;

    public static short[] spawnTable;

    public static short[] spawnFlags;

    public static int startIndex;

    public static short[] startPosition;

    public static int triggerIndex;

    public static int loadedLevel;
    public static short[] enemyIds;

    public static short[] enemyLevels;

    public static int layerCount;

    public static short[][] layerTiles;

    public static byte[][][] layerData;

    public static int loadedMap;

    public static Actor bossView;

    public static boolean showBoss;

    public static final short[] enemyHp;

    public static final short[] enemyAtk;

    public static int triggerCount;

    public static short[][][] triggerData;

    public static short triggerIds[];

    private static int maxLevel;

    public static boolean autoSave;

    public static boolean musicOn;

    private static int resumeIndex;

    public static Actor transitionTarget;

    public static Image[] images;

    public static short[] imageRefs;

    public static ImageSet[] frameSets;

    public static int imageSetCount;

    public static int[] imageSetSizes;

    public static Actor[] actors;

    public static Actor[] effects;

    public static int loadedCount;

    public static int actorCount;

    public static int maxObjects;

    public static int nextActorIndex;

    public static int objectsAdded;

    public static Actor levelView;

    public int viewWidth;

    public int viewHeight;

    private int speedX;

    private int speedY;

    private int accelX;

    private int accelY;

    private int targetX;

    private int targetY;

    /**
     * Both axes start at 30 steps.
     */
    private int stepsX = 30;

    private int stepsY = 30;

    public int scrollX;

    public int scrollY;

    private int anchorX;

    private int anchorY;

    public int minX;

    public int maxX;

    public int minY;

    public int maxY;

    private boolean hasOffset = false;

    private int shakeTime;

    private int shakeDir;

    public static int offsetIndex;

    public static int offsetStep;

    private int shakeAmp = 4;

    public byte offsetX;

    public byte offsetY;

    /**
     * The three offsets are copied from shakeAmp when an instance is created, giving {0,4}, {4,0}
     * and {4,-4}. shakeAmp must stay declared above this field, and changing it later does not
     * change these offsets.
     */
    private int[][] shakeOffsets = {
            {
                    0, shakeAmp
            }, {
            shakeAmp, 0
    }, {
            shakeAmp, -shakeAmp
    }
    };

    public static int tileShiftX;

    public static int tileShiftY;

    public static boolean soundEnabled;

    public static short[][][] mapLayers;

    public static Image[] tileImages;

    public static byte[] tilesPerRow;

    public static boolean mapDirty;

    public static boolean hasExtraLayer;

    public static int layerCount2;

    public static short[] layerRows;

    public static short[] layerCols;

    public static byte[] tileW;

    public static byte[] tileH;

    public static byte[] layerFlags;

    public static Image offscreenImage;

    public static Graphics offscreenGraphics;

    public static int offscreenW;

    public static int offscreenH;

    public static int mapHeight2;

    public static int mapCols;

    public static int tileWidth;

    public static int tileHeight;

    public static int mapPixelW;

    public static int mapPixelH;

    public static int viewTileRows;

    public static int viewTileCols;

    public static int drawLeft;

    public static int drawRight;

    public static int drawTop;

    public static int drawBottom;

    public static int gridRows;

    public static int colsB;

    public static int isoTileW;

    public static int isoTileH;

    public static int countB;

    public static short[] tileImgW;

    public static short[] tileImgH;

    /**
     * This and the next four arrays are parallel and sized 2, with one slot per record. They must
     * be resized together.
     */
    public static String recordNames[] = new String[2];

    public static short[] recordSizes = new short[2];

    public static long[] playTimes = new long[2];

    public static boolean[] recordOk = new boolean[2];

    public static long[] playStarts = new long[2];

    /**
     * Seeded with the current time, so each run produces a different sequence.
     */
    public static Random random = new Random(System.currentTimeMillis());

    public static String fileNames1[];

    public static String fileNames2[];

    public static short[][] imageIndexes;

    public static ObjectList activeList;

    public static short currentLevel;

    public static short currentLayer;

    public static int coinCount2;

    public static int keyCount;

    public static int currentEnergy;

    public static int hpLimit;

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

    public Menu components[] = new Menu[4];

    public int componentCount;

    public static int keysHeld;

    public static int keysPressed;

    public static int keysReleased;

    public static int keysRepeat;

    public static int lastPressed;

    public static int pressCount;

    public static int keyState;

    public static int[] itemCounts2;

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

    public static int bottomOffset;

    public static int wideGlyphWidth;

    public static int narrowGlyphWidth;

    public static int baseGlyphSize;

    public static int animFrame;

    public static int[] colorCycle;

    public static int cycleLength;

    public static Actor cachedTable;

    public static String bannerText;

    public static String[] bannerLines;

    public static int bannerLine;

    public static int bannerLineCount;

    public static int bannerImageIndex;

    public static final int boxHeight;

    public static final int boxY;

    public static final int hudLeft;

    public static final int boxRowHeight;

    public static final int hudBottom;

    public static final int imageIndices[];

    public static boolean fadeBack;

    public static int textScrollOffset;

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
        accentColor = 60 / "0123456789".length();
        frameDelay = 300;
        colors = new int[]{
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
        itemCounts = new short[6];
        // Six ascending start indices, one for each of the six areaNames. itemCounts and
        // areaVisited are sized 6 to match, so a new area needs an entry in all four arrays.
        areaStartIndex = new short[]{0, 11, 19, 41, 64, 97};
        areaVisited = new boolean[6];
        buttonCoords = new short[]{-999, -999, 180, 216, 133, 146, 43, 230, 20, 136, 114, 46};
        listItems = new String[]{
                "\u56de\u5230\u6e38\u620f", "\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"
        };
        // Holds the entry count (3), not a pixel position. pauseMenuHeight below uses it as its
        // row count.
        listX = listItems.length;
        // Centres listItems.length rows of 21 pixels within 320 pixels, using integer division:
        // (320 - 3 * 21) / 2 = 128. The row pitch here is the fixed 21, not lineHeight.
        listY = (320 - listItems.length * 21) / 2;
        // Room for seven glyphs plus a 2-pixel border. With charWidth 12 this is 86.
        pauseMenuWidth = charWidth * 7 + 2;
        // One lineHeight per entry plus 2. With lineHeight 14 and three entries this is 44.
        pauseMenuHeight = lineHeight * listX + 2;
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
        enemyHp = new short[100];
        enemyAtk = new short[100];
        maxLevel = 5;
        musicOn = true;
        resumeIndex = 0;
        // The object cap starts at 180.
        maxObjects = 180;
        offsetIndex = 0;
        offsetStep = 1;
        soundEnabled = true;
        activeList = new ObjectList();
        currentLevel = 0;
        currentLayer = 0;
        // coinCount2 and keyCount start at -1 rather than 0, which is outside any count reached by
        // adding to zero.
        coinCount2 = -1;
        keyCount = -1;
        health = (short) 2;
        mana = (short) 1;
        attack = (short) 10;
        defense = (short) 5;
        agility = (short) 1;
        intellect = (short) 1;
        goldBonus = (short) 2;
        gold = 500;
        equipSlots = new Item[6];
        itemSlots = new short[3];
        offsetY2 = 0;
        itemCounts2 = new int[32];
        leftSoftKey = 7;
        rightSoftKey = 6;
        // The wide glyph width is twice the narrow one (12 against 6). baseGlyphSize matches the
        // wide width.
        bottomOffset = 12;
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
        // 46, boxY 320 - 46 - 1 = 273, hudLeft 183, boxRowHeight 16 and hudBottom 273 - 16 - 2 =
        // 255. All five values come from lineHeight, so a different font moves all of them
        // together.
        boxHeight = lineHeight * 3 + 4;
        boxY = 320 - boxHeight - 1;
        hudLeft = boxY - 90;
        boxRowHeight = lineHeight + 2;
        hudBottom = boxY - boxRowHeight - 2;
        // Holds each of 10 to 18 exactly once, in a fixed order. Keep that when editing, so no
        // index is repeated or lost.
        imageIndices = new int[]{
                14, 10, 16, 12, 18, 15, 11, 17, 13
        };
    }
}
