import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    public static String binPath = "/bin";

    public static String imageSetPath = "/a";

    public static String soundPath = "/s";

    public static String mapPath = "/map";

    public static String imagePath = "/i";

    public XConnection connection;

    public boolean active;

    public boolean exitRequested;

    public boolean dirtyFlag;

    public boolean continueRequested;

    public boolean busyFlag;

    public boolean errorFlag;

    public static String bannerTextValue;

    public boolean dirty = false;

    public static Font font;

    public static final int charWidth;

    public static final int lineHeight;

    public static final int bannerHeight;

    private int currentState;

    private int previousState;

    public int frame;

    public boolean focused;

    public boolean active2;

    public boolean fadeEnabled;

    public Actor hudView;

    public static ObjectList actorList;

    public static int currentArea;

    public static int goldAmount;

    public static int expAmount;

    public static int cameraX;

    public static int cameraY;

    public static int cursorTile;

    public static int cursorY;

    public static int cursorX;

    public static int mapTick;

    public static int coinCount;

    public static boolean fadeDone;

    public static boolean levelWon;

    public static int bonusCount;

    public static short[] actionQueue;

    public String[] profileLog = new String[10];

    public static final short[] hudIconIds;

    public static short[][] mapTiles;

    public static boolean[][][] mapVisited;

    public static int mapWidth;

    public static int mapHeight;

    public static int playerRow;

    public static int playerCol;

    public static Image tileImage;

    public static boolean mapVisible;

    /**
     * First column of the 3x3 map window; see clampCamera.
     */
    public static int livesLeft;

    /**
     * First row of the 3x3 map window; see clampCamera.
     */
    public static int itemCount;

    public static Actor playerObject;

    public static boolean inGame;

    public static short savedMap;

    public static short savedStage;

    public static boolean flagSelect;

    public static final String[] areaNames;

    public static short[] itemCounts;

    public static short[] areaStartIndex;

    public static boolean[] areaVisited;

    public static final short[] buttonCoords;

    /**
     * Area index selected on the main menu.
     */
    public byte difficulty;

    public String messageText;

    public boolean confirmFlag;

    public boolean cancelFlag;

    public boolean dialogConfirmed;

    public int messageTimer;

    public int messageX;

    /**
     * Top y of the message box.
     */
    public int cursor;

    public static int bottomOffset;

    public Actor musicPanel;

    public static final String[] listItems;

    public static final int listY;

    public static int optionIndex;

    public static boolean blockInput;

    public static String[] statusMenuItems;

    public static final int optionCount;

    public static final int optionsY;

    public static int selectedOption;

    public Actor previewView;

    public static boolean soundOn;

    public static final String[] dialogTexts;

    public static int mapTileCount;

    public static byte[] mapBytes;

    public static int spawnCount;

    public static int spawnTableLength;

    public static short[] spawnTable;

    public static short[] spawnData;

    public static int startPositionCount;

    public static short[] startPosition;

    public static int dialogTextCount;

    public static int layerCount;

    public static short[] layerIds;

    public static short[] layerEntryCounts;

    public static short[][] layerEntryIds;

    public static byte[][][] layerEntryData;

    public static final short[] enemyHp;

    /**
     * Holds the enemyHp values saved by initMainMenu.
     */
    public static final short[] enemyAtk;

    public static int triggerCount;

    public static short[][][] triggerActions;

    public static short[] triggerIds;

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

    public static Actor[] actors;

    public static int loadedCount;

    public static int actorCount;

    public static int maxObjects;

    public static String[] fileNames1;

    public static short currentLevel;

    public static short currentLayer;

    public static byte[] loadBuffer;

    public boolean drawOptions = true;

    public static boolean fadeBack;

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
     * Keeps a 3x3 window around the player. livesLeft is its first column and itemCount its first
     * row, each one cell before the player and held within 0..size-3. With mapWidth 10, playerRow
     * 9 gives 8, clamped to 7, so columns 7 to 9 show. On a map under three cells wide or high the
     * upper clamp can go negative; drawMap clamps again.
     */
    private static void clampCamera(int playerCol, int playerRow) {
        GameCanvas.playerRow = playerRow;
        GameCanvas.playerCol = playerCol;
        livesLeft = playerRow - 1;
        itemCount = playerCol - 1;
        if (livesLeft < 0) {
            livesLeft = 0;
        } else if (livesLeft >= mapWidth - 3) {
            livesLeft = mapWidth - 3;
        }
        if (itemCount < 0) {
            itemCount = 0;
            return;
        }
        if (itemCount >= mapHeight - 3) {
            itemCount = mapHeight - 3;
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
        mapTiles = (short[][]) null;
        playerObject = null;
        discardImageSet(55);
        releaseImageSet(55);
        mapWidth = 0;
        mapHeight = 0;
        playerRow = 0;
        playerCol = 0;
        livesLeft = 0;
        itemCount = 0;
    }

    private static void drawMap(Graphics graphics) {
        if (!mapVisible) {
            return;
        }
        playerObject.hideActors();
        playerObject.paint(graphics, 240, 0, false, false);
        // The window covers columns livesLeft..livesLeft+2 and rows itemCount..itemCount+2. endRow
        // bounds the columns and endCol the rows.
        int startCol = livesLeft;
        int endRow = livesLeft + 2;
        int startRow = itemCount;
        int endCol = itemCount + 2;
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
                // Columns start at x = 202 and step 12 pixels, so with livesLeft 4, column 5 is
                // drawn at 214. srcX is the vertical position, 0, 12 or 24 for the window's three
                // rows. drawY is the tile's x offset in the strip of 12-pixel cells in tileImage.
                int drawX = 204 + col * 12 - livesLeft * 12 - 2;
                int srcX = (int) ((long) 0 +
                          (long) row * 12L) - itemCount * 12;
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
        active = false;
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

    private void initMainMenu() {
        difficulty = 1;
        // The default selection is 1 plus the number of unlocked areas among indices 2 to 5.
        for (int idx = 2; idx < 6; idx++) {
            if (areaVisited[idx]) {
                difficulty++;
            }
        }
        for (int idx = 0; idx < enemyHp.length; idx++) {
            // Snapshot of enemyHp. newGame(false) copies it back, restoring the values from when
            // this menu opened.
            enemyAtk[idx] = enemyHp[idx];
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

    private static void startGame() {
        loadLevel();
    }

    private void handleMenuInput() {
        if (isKeyPressed(1)) {
            byte count = 1;
            // The upper limit is the number of unlocked areas among indices 1 to 5. With none
            // unlocked, a press sets the selection to 0.
            for (int idx = 1; idx < 6; idx++) {
                if (areaVisited[idx]) {
                    count++;
                }
            }
            difficulty++;
            if (difficulty + 1 > count) {
                difficulty = (byte) (count - 1);
                return;
            }
        } else if (isKeyPressed(2)) {
            difficulty--;
            if (difficulty < 1) {
                difficulty = 1;
                return;
            }
        } else if (isKeyPressed(48)) {
            // Only an unlocked area can be entered. Its start stage comes from areaStartIndex.
            if (areaVisited[difficulty]) {
                inGame = true;
                savedStage = areaStartIndex[difficulty];
                savedMap = (short) difficulty;
                flagSelect = false;
                resetTransition();
                getGame().requestState(10, 7, (Object[]) null);
                return;
            }
        } else if (isKeyPressed(64)) {
            newGame(false);
        }
    }

    public static void unlockItem(int index) {
        areaVisited[index] = true;
    }

    private void drawMainMenu(Graphics graphics) {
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
            if (itemCounts[idx] > 0) {
                for (int count = 0; count < itemCounts[idx]; count++) {
                    // Draws one icon per itemCounts unit, 11 pixels apart and 28 pixels below the
                    // area's button. buttonCoords holds an x,y pair per area index.
                    graphics.drawImage(getImage(3), buttonCoords[idx * 2] + count * 11,
                                       buttonCoords[idx * 2 + 1] + 28, 0);
                }
            }
            if (difficulty == idx) {
                // The marker sits 2 pixels left of and 11 pixels above the selected button.
                graphics.drawImage(getImage(7),
                                   buttonCoords[idx * 2] - 2,
                                   buttonCoords[idx * 2 + 1] - 11, 0);
            }
        }
        graphics.setColor(16777215);
        drawText(graphics, areaNames[difficulty], 120, 281, 17);
        // Right-aligned to the 240-pixel edge by subtracting the measured width.
        drawText(graphics, "进入", 240 - measureText("进入"),
                 (int) (320L - bottomOffset), 0);
        drawText(graphics, "回主城镇", 0, 320 - bottomOffset, 0);
    }

    private void drawHpBar(Graphics graphics) {
        Actor selected = null;
        // The last actor in the list with showHpBar set wins. If none has it, no bar is drawn.
        for (int idx = 0; idx < actorList.size; idx++) {
            Actor candidate;
            if ((candidate = (Actor) actorList.get(idx)).showHpBar) {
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
        dialogConfirmed = hasButton;
        messageTimer = 0;
        messageText = text;
        cancelFlag = true;
        confirmFlag = autoHide;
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
        cancelFlag = false;
    }

    private void updateMessage() {
        // Auto-hiding messages disappear on the 31st update, when the timer passes 30.
        if (confirmFlag) {
            messageTimer++;
            if (messageTimer > 30) {
                hideMessage();
            }
        }
    }

    private void dismissMessage() {
        // Key 16 can dismiss only messages that have buttons and do not auto-hide.
        if (dialogConfirmed && !confirmFlag && isKeyPressed(16)) {
            hideMessage();
            resetKeyState();
        }
    }

    private void drawMessage(Graphics graphics) {
        // cancelFlag marks a message as shown. showMessage sets it together with messageText,
        // which the width calculation needs non-null.
        if (!cancelFlag) {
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
        if (dialogConfirmed) {
            drawConfirmButton(graphics);
            drawBackButton(graphics);
        }
    }

    private void openMusicMenu() {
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
                // musicPanel must have been created by openMusicMenu before this draws. Rows are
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
            // Without keepProgress, enemyHp is restored from the enemyAtk snapshot taken in
            // initMainMenu.
            for (int idx = 0; idx < enemyHp.length; idx++) {
                enemyHp[idx] = enemyAtk[idx];
            }
        }
        flagSelect = false;
        difficulty = 0;
        requestState(10, 7, (Object[]) null);
    }

    private void openSaveMenu() {
        selectedOption = 0;
        previewView = new Actor().init(-1, 54, 0);
        resetKeyState();
    }

    private void openItemMenu() {
        requestState(22, 4, (Object[]) null);
        resetKeyState();
    }

    private void openMainMenuFromSub() {
        requestState(10, 2, (Object[]) null);
    }

    private static void repaintScreen() {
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
            getTopComponent().handleInput();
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
                        showItemList(this);
                        return;
                    case 1:
                        showEquipmentScreen(this);
                        return;
                    case 2:
                        showSkillScreen(this);
                        return;
                    case 3:
                        showItemMenu(this, -1, null, null, -1, null, null, false);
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
                            showSaveScreen(this, true);
                        }
                        break;
                }
                return;
            }
            if (isKeyPressed(64)) {
                resetKeyState();
                openMainMenuFromSub();
            }
        }
    }

    private static void loadMap(int index) {
        try {
            DataInputStream stream = openResource(mapPath, index);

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
            loadBuffer = null;
        } catch (Exception ignored) {
        }
    }

    private static void readMapHeader(DataInputStream stream)
            throws Exception {
        // Layout, in order:
        mapTileCount = stream.readUnsignedByte();
        startPositionCount = stream.readUnsignedByte();
        mapBytes = new byte[mapTileCount];
        for (int idx = 0; idx < mapTileCount; idx++) {
            mapBytes[idx] = stream.readByte();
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
        mapBytes = null;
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
        layerEntryIds = (short[][]) null;
        layerEntryData = (byte[][][]) null;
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
                stream.read(layerEntryData[idx][idx1]);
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
        coinCount = 0;
    }

    public static void startFadeOut(Actor target) {
        transitionMode = 2;
        transitionStep = 5;
        transitionIdle = false;
        cutscene = true;
        fadeBack = false;
        transitionTarget = target;
        fadeDone = false;
        coinCount = 0;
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
                imageSetCount = (int) (stream = openFile(binPath))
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
                DataInputStream stream = openFile(imageSetPath + index);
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
            new StringBuffer().append("!!").append(imageSetPath).append(index).toString();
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

}
