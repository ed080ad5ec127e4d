import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static String binPath = "/bin";

    public static String animPath = "/a";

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
    public boolean busyFlag;
    /** A saved game exists. */
    public boolean hasSaveData;

    public static String bannerTextValue;

    /** Set when no banner text is present; blocks selection in the main menu. */
    public boolean dirty = false;

    /** The font to use for all text rendering. */
    public static Font font;

    public static final int imageMax;

    /** The height in pixels of a line of text. */
    public static final int lineHeight;

    public static final int charWidth;

    /** The current, previous and pending states of a transition. */
    private int currentState, previousState;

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
    public static final int[] colors;

    /** Counts the frames of the intro. */
    public int actionFlags;

    public static String[] labels;

    /** The selected main menu item. */
    public int frameCount;

    /** Number of main menu items. */
    public static final int mainMenuCount;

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

    /** Number of ticks waited after the level has ended. */
    public static int waitTicks;

    public static int currentArea;
    public static int goldAmount;

    public static int expAmount;

    public static int cameraX;
    public static int cameraY;

    public static int cursorTile;
    /** Row of the randomly chosen marked cell, -1 if none. */
    public static int cursorY;
    /** Column of the randomly chosen marked cell, -1 if none. */
    public static int cursorX;

    public static int mapTick;

    /** The combo counter shown in the HUD. */
    public static int coinCount;
    public static boolean fadeDone;
    public static boolean levelWon;
    public static int bonusCount;
    public static short[] actionQueue;
    /** Debug timing messages. */
    public String[] profileLog = new String[10];
    /** Image IDs of the skill icons of the HUD. */
    public static final short[] hudIconIds;
    /** The tiles of the current map. */
    public static short[][] mapTiles;
    /** The visited status for each cell of every layer. */
    public static boolean[][][] mapVisited;
    /** The width in # of cells of the map. */
    public static int mapWidth;
    /** The height in # of cells of the map. */
    public static int mapHeight;
    /** The current row of the player. */
    public static int playerRow;
    /** The current column of the player. */
    public static int playerCol;
    /** The image of the map's tiles. */
    public static Image tileImage;
    public static boolean mapVisible;
    public static int livesLeft;
    public static int itemCount;
    public static Actor playerObject;

    public static boolean inGame;

    public static short savedMap;

    public static short savedStage;

    public static boolean dialogShown;

    public static final String[] areaNames;

    public static short[] itemCounts;

    public static short[] areaStartIndex;

    public static boolean[] areaFlags;

    public static final short[] buttonCoords;
    public byte difficulty;
    /** The text of the message box. */
    public String messageText;
    public boolean confirmFlag;
    /** A message is shown. */
    public boolean cancelFlag;
    /** The message shown is modal. */
    public boolean dialogConfirmed;
    public int messageTimer;
    public Actor musicPanel;
    public static final String[] listItems;
    public static final int listX;

    public static boolean blockInput;
    public Actor previewView;
    /** Sound setting of the main menu. */
    public static boolean soundOn;
    /** Number of actors spawned when entering a level. */
    public static int spawnCount;
    /** Image sets loaded when entering a level. */
    public static short[] spawnTable;
    public static short[] startPosition;
    /** Actor the camera follows instead of levelView, if set. */
    public static Actor bossView;
    public static boolean showBoss;
    public static final short[] enemyHp;
    public static final short[] enemyAtk;
    public static boolean cutscene;

    public static boolean levelLoaded;
    public static Image[] images;
    /** The list of all the Actors in the game. */
    public static Actor[] actors;
    /** The Actors drawn each frame. */
    public static Actor[] effects;

    /** Number of entries in effects. */
    public static int loadedCount;

    /** Number of entries in actors. */
    public static int actorCount;
    /** Index in actors of next actor to add. */
    public static int nextActorIndex;

    /** Number of actors added since the last update. */
    public static int objectsAdded;
    /** Actor the camera follows by default. */
    public static Actor levelView;
    /** Whether the game screen is drawn shifted by offsetX and offsetY. */
    private boolean hasOffset = false;
    public byte offsetX;
    public byte offsetY;

    public static String[] recordNames;
    public static short[] recordSizes;
    public static long[] playTimes;

    public static boolean[] recordOk;
    public static long[] playStarts;
    public static short currentLevel;

    public static short currentLayer;

    public static int coinCount2;
    public static int keyCount;
    /** Current energy. */
    public static int currentEnergy;
    /** Limitation of energy. */
    public static int hpLimit;
    /** The items equipped by the user. Contains IDs that index into items. */
    public static short[] itemSlots;
    public static Item[] items;

    public static byte[] mapBytes;
    public boolean drawOptions = true;
    /** The Components currently shown. */
    public Menu[] components = new Menu[4];

    public int componentCount;

    private String[] scrollTexts;

    public static Actor cachedTable;
    /** Skips drawing the game screen. */
    public static boolean fadeBack;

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
        // Index 0 starts at 1; a new game copies it into enemyAtk[0].
        enemyHp[0] = 1;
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
        // The game screen is drawn again unless the new state sets fadeBack.
        this.fadeBack = false;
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
                    this.openMusicMenu();
                    break;
                case 21:
                    this.openMainMenu();
                    break;
                case 22:
                    this.openSaveMenu();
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
                this.startGame();
                break;
            case 22:
                this.repaintScreen();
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
        if (this.cancelFlag && this.dialogConfirmed) {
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
                this.updateConfirm();
                break;
            case 20:
                this.handleOptionsInput();
                break;
            case 22:
                this.handleSubMenuInput();
                break;
            case 21:
                this.handleMenuInput();
                break;
            default:
                break;
        }
    }

    /**
     * Called once per cycle, updates the transition or the logic of the current state.
     */
    private void updateTransition2() {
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

        if (this.cancelFlag && this.dialogConfirmed) {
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
                this.updateCreditsTransition();
                break;
            case 6:
                this.updateSubscreen();
                break;
            default:
                break;
        }

        // A non-modal message updates after the state logic, so the game keeps running under it.
        if (this.cancelFlag && !this.dialogConfirmed) {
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
            if (this.cancelFlag && this.dialogConfirmed) {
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
                        this.drawSplash(graphics);
                        break;

                    case 6:
                        this.drawHud(graphics);
                        break;

                    case 21:
                        this.drawMainMenu(graphics);
                        break;

                    case 34:
                        this.drawConfirm(graphics);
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

                if (this.cancelFlag && !this.dialogConfirmed) {
                    this.drawMessage(graphics);
                }
            }
        }
        // Components are drawn over every state, even during loading.
        for (int i = 0; i < this.componentCount; i++) {
            // draw components if any
            Menu lf;
            (lf = this.components[i]).draw(graphics);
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
                            this.game.loadingView.animate();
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
                // updateTransition2 return early because active2 is set.
                this.currentState = this.pendingState;

                this.loadProgress = frameDelay;

                this.resetLoading();

                // With active2 cleared, this gives the new state its first update in the same
                // cycle.
                this.updateTransition2();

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
        preloadImages(colors);
        this.actionFlags = 0;
    }

    /**
     * Releases the intro state's resources.
     */
    private static void leaveIntro() {
        releaseImages(colors);
    }

    /**
     * Updates the intro state and transitions to the main menu state, after a set amount of time.
     */
    private void updateIntro() {
        this.actionFlags++;
        // After 90 updates the intro moves to the main menu using all three transition flags.
        if (this.actionFlags > 90) {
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
        if (this.actionFlags < 30) {
            graphics.drawImage(getImage(27), 120, 160, 3);
        } else if (this.actionFlags < 60) {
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

        this.frameCount = 0;

        if (this.hasSaveData) {
            // A save exists, so the cursor starts on the load item.
            this.frameCount = 1;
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

        drawImageFrame(graphics, this.frameCount, getImage(24), 120, 285, 0, 17, 56, 14);

        if (this.frameCount == 4) {
            if (soundOn) {
                drawImageFrame(graphics, 0, getImage(20), 120, 285, 0, 0, 28, 14);
            } else {
                drawImageFrame(graphics, 1, getImage(20), 120, 285, 0, 0, 28, 14);
            }
        }

        // When item 1 has no save, image 29 is drawn over its label.
        if (this.frameCount == 1 && !this.hasSaveData) {
            drawImageFrame(graphics, 0, getImage(29), 120, 285, 0, 17, 56, 14);
        }

        drawConfirmButton(graphics);
    }

    /**
     * Updates the main menu's logic, allowing the user to navigate through menu items. Controls can wrap.
     */
    private void updateMenu() {
        if (isKeyPressed(5)) {
            this.frameCount--;

            if (this.frameCount < 0) {
                // This wraps to the last item; the check below still applies if the last item is
                // 4.
                this.frameCount = (mainMenuCount - 1);
            }

            // Item 4 is stepped over in both directions; moving up from 5 lands on 3.
            if (this.frameCount == 4) {
                this.frameCount = 3;
            }
        }

        if (isKeyPressed(10)) {
            this.frameCount++;

            if (this.frameCount > mainMenuCount - 1) {
                this.frameCount = 0;
            }

            // Moving down from 3 lands on 5.
            if (this.frameCount == 4) {
                this.frameCount = 5;
            }
        }

        if (isKeyPressed(48)) {
            // Selection is ignored when no banner text was present at construction.
            if (this.dirty) {
                return;
            }

            switch (this.frameCount) {
                case 0:// 进入游戏
                    if (this.hasSaveData) {
                        // With a save present, nothing is wiped yet; a message asks for
                        // confirmation first.
                        openMessageScreen(this, "警告", "已经有存档，重新游戏将会覆盖旧存档确定继续？", -1, 0, true, null,
                                "newGame");
                    } else {
                        getGame().newGameRequested = true;
                        // Both save slots get fresh record tables, both saves are deleted and both
                        // play timers start now, before entering the game with all transition
                        // flags.
                        recordNames = new String[2];
                        recordSizes = new short[2];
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
                        showConfirmDialog(this, false);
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
    private void updateCreditsTransition() {
        this.autoScrollStep();
    }

    /**
     * Draws the credits screen.
     *
     * @param graphics The graphics context to draw to.
     */
    private void drawSplash(final Graphics graphics) {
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
    private void updateSubscreen() {
        this.autoScrollStep();
    }

    /**
     * Draws the help screen with the title and text of the current page.
     *
     * @param graphics The graphics context to draw to.
     */
    private void drawHud(final Graphics graphics) {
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
    private void updateConfirm() {
        if (isKeyPressed(112)) {
            newGame(false);
        }
    }

    /**
     * Draws state 34.
     *
     * @param graphics The graphics context to draw to.
     */
    private void drawConfirm(final Graphics graphics) {
        graphics.drawImage(getImage(25), 120, 160, 3);
        this.drawBackButton(graphics);
    }

    /**
     * Enters the game state, and initializes the game's resources.
     */
    private void enterGame() {
        coinCount = 0;
        fadeDone = false;
        levelWon = false;
        bonusCount = 0;
        waitTicks = 0;
        objectList.clear();
        levelLoaded = true;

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
            // Entries from index 2 on are cleared. Entries 0 and 1 of enemyAtk copy enemyHp, which
            // the constructor sets to 1 at index 0.
            for (int i = 2; i < GameCanvas.enemyHp.length; i++) {
                enemyHp[i] = 0;
                enemyAtk[i] = 0;
            }

            enemyAtk[0] = enemyHp[0];
            enemyAtk[1] = enemyHp[1];

            mapTick = 0;
            resetSkillCooldowns();
            Actor.player = null;

            coinCount2 = -1;
            keyCount = -1;

            currentLevel = 0;
            currentLayer = 0;
            currentArea = 28;
            // Dropping the visited grids makes loadMap allocate new ones for every layer.
            mapVisited = null;
            actionQueue = new short[64];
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

        loadLevelData(currentLevel);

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
                if ((actor.info.flags & 4) != 0) {
                    actor.setAction(24, true);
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
                        actor.setAction(68, true);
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
        this.getGame().setTargetY(levelView.groundY, 0, 0, true);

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
        // enemyHp[2] is 1 only while the game state is active; leaveGame sets it back to 0.
        enemyHp[2] = 1;
        for (int i = 50; i <= 69; i++) {
            enemyHp[i] = 0;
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
        if (this.busyFlag) {
            this.getGame().requestState(34, 0x6, (Object[]) null);

            this.busyFlag = false;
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
            this.setTargetX(bossView.x, bossView.scrollOffsetX, bossView.scrollSpeedX, false);
            this.setTargetY(bossView.y, bossView.scrollOffsetY, bossView.scrollSpeedY, false);
        } else {
            this.setTargetX(levelView.x, levelView.scrollOffsetX, levelView.scrollSpeedX, false);
            this.setTargetY(levelView.y, levelView.scrollOffsetY, levelView.scrollSpeedY, false);
        }

        this.updateScroll();

    }

    /**
     * 画一帧 Draws the game screen: the background, the actors and the HUD.
     *
     * @param g The graphics context to draw to.
     */
    private void drawBackground(final Graphics g) {

        if (fadeBack) {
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

        this.hudView.animate();
        // Each bar is the value clamped to its maximum and scaled to 82 pixels; for example, 30 of
        // 120 HP gives 20 pixels. maxHp, maxMp and hpLimit must not be 0.
        int lineWidth = ((Actor.player.hp > Actor.player.maxHp ? Actor.player.maxHp : Actor.player.hp) * 82) / Actor.player.maxHp;

        g
                .setColor(0xFF1F20);

        g.fillRect(34, 5, lineWidth, 5);

        // mp
        lineWidth = ((Actor.player.mp > Actor.player.maxMp ? Actor.player.maxMp : Actor.player.mp) * 82) / Actor.player.maxMp;
        g.setColor(0x66FF);
        g.fillRect(34, 15, lineWidth, 5);

        lineWidth = ((currentEnergy > hpLimit ? hpLimit : currentEnergy) * 82) / hpLimit;
        g.setColor(0xF1C100);
        g.fillRect(34, 25, lineWidth, 5);

        this.hudView.drawPart(g, 0, 0, 0, 0, false, false);
        drawNumberText(g, getImage(31), String.valueOf(Actor.player.money),
                "0123456789", 14, 24, charWidth, 7, 17, 1, 2);

        this.hudView.drawPart(g, 0, 296, 1, 0, false, false);

        // An ID of 0 or below means an empty slot.
        drawItemSlot(g, itemSlots[0] <= 0 ? null : items[itemSlots[0]], 46, 302, true, true);
        drawItemSlot(g, itemSlots[1] <= 0 ? null : items[itemSlots[1]], 72, 302, true, true);

        g.setColor(255 << 16);
        ResultHolder[] stats = this.skillsForClass();
        for (int slot = 0; slot < stats.length; slot++) {

            ResultHolder stat = stats[slot];
            // An icon is drawn unless mp is short and the skill is already fully charged.
            if (Actor.player.mp >= stat.cost) {
            } else {
                if (stat.charge >= stat.chargeMax) {
                    continue;
                }
            }

            // The clip reveals the icon in proportion to its charge: a charge of 5 of 10 shows 9
            // of the 18 pixels.
            g.setClip(98 + (slot * 26), 302, (stat.charge * 18) / stat.chargeMax, 18);
            g.drawImage(getImage(hudIconIds[slot]), 98 + (slot * 26), 302, 0);
            // The clip is restored for the rest of the HUD.
            g.setClip(0, 0, 240, 320);
        }

        // The counter appears only from a combo of 2.
        if (coinCount > 1) {
            this.counterView.animate();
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
            int digit = (image = images[counterView.imageIds[counterView.getState()]]).getWidth() / 10;
            drawNumberText(g, image, String.valueOf(coinCount),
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
                || this.cancelFlag) {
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
            this.openItemMenu();

        }
    }

    /**
     * Releases the game state's resources.
     */
    private void leaveGame() {
        // This undoes the flag set in enterGame.
        enemyHp[2] = 0;
        objectList.clear();
        cachedTable = null;
        this.previewView = null;
        this.musicPanel = null;

        clearMapHeader();

        clearLayers();
        clearImages();
        resetLoadState();
        resetAnimations();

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

}
