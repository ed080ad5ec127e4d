import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static String binPath = "/bin";
    public static String animPath = "/a";
    public static String spritePath = "/s";
    public static String mapPath = "/map";
    public static String imagePath = "/i";
    public static String taskBinPath = "/tabin";
    public static String itemBinPath = "/itbin";
    public XConnection m_pXConn;
    public boolean running;
    public boolean paused;
    public boolean loading;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    public boolean networkReady;
    public static String statusText;
    public boolean started = false;
    public static Font largeFont;
    public static Font smallFont;
    public static final int LARGE_FONT_HEIGHT;
    public static final int SMALL_FONT_HEIGHT;
    public static final int LINE_GAP;
    public static int comboCount;
    public static short[][] mapInfo;
    public static boolean[][][] exploredTiles;
    public static int mapW;
    public static int mapH;
    public static final int MAP_TILE_WIDTH;
    public static final int MAP_TILE_HEIGHT;
    public static final int MAP_LAYERS;
    public static ObjectVector taskList;
    public static short currentMapId;
    public static Item[] itemTemplates;
    public static int listCursor;
    public static int listTop;
    public static int marqueeOffset;

    public static void openTaskList(final GameCanvas canvas, final int npcId, final Actor boss, String title, final int type, final String subTitle, final String[] msg, final boolean bool) {
        final int width = GameCanvas.getCellWidth(10);
        int height = GameCanvas.getCellHeight(10);
        listTop = 0;
        listCursor = 0;
        // With the player's own list (npcId -1) and no accepted tasks, only a message is shown and
        // no menu is opened.
        if (npcId == -1 && taskList.size == 0) {
            GameCanvas.showMessage(canvas, "\u63d0\u793a", "\u672a\u63a5\u53d7\u4efb\u52a1", -1, 2, false, null, null);
            return;
        }
        // Centres the menu on the 240x320 screen; for example, a width of 200 gives a left edge of
        // (240 - 200) >> 1 = 20.
        Menu menu = new Menu(canvas, title, (240 - width) >> 1, (320 - height) >> 1, 240, 320) {
            public Task[] tasks;
            public String[] dialogs;
            public int scrollTimer;
            public int scrollLine;
            public String[] descLines;

            {
                tasks = loadTasks();
            }

            // Reloads the shown tasks and collects the dialog lines of started, unfinished tasks
            private Task[] loadTasks() {
                // An npcId of -1 lists the player's accepted tasks; any other value lists that
                // NPC's tasks.
                tasks = npcId == -1 ? GameCanvas.getAcceptedTasks() : GameCanvas.getNpcTasks(npcId, false);
                Task[] allTasks = GameCanvas.getNpcTasks(npcId, true);
                ObjectVector lines = new ObjectVector();
                // msg is indexed in step with the NPC's full task list, so it needs at least
                // allTasks.length entries.
                for (int i = 0; i < allTasks.length; i++) {
                    Task task;
                    if ((task = allTasks[i]).started && !task.completed) {
                        lines.addElement(msg[i]);
                    }
                }
                dialogs = new String[lines.size];
                for (int i = 0; i < dialogs.length; i++) {
                    dialogs[i] = lines.elementAt(i).toString();
                }
                return tasks;
            }

            @Override
            public final void onDialogClosed(String id, short count) {
                // Reloads after every dialog, so changes to started or completed flags show in the
                // list.
                tasks = loadTasks();
                if (id != null) {
                    if (npcId != -1) {
                        if (id.equals("dialog")) {
                            GameCanvas.showTaskDialog(canvas, "\u4efb\u52a1\u63d0\u793a", tasks[selectedIndex], 0, -1, null, null, npcId, this, "taskTip");
                            return;
                        }
                        if (id.equals("taskTip")) {
                            selectedIndex = 0;
                            return;
                        }
                    } else {
                        id.equals("showTask");
                    }
                }
            }

            @Override
            public final void update() {
                // Key 64 closes the menu and resumes the boss actor, if one was given.
                if (GameCanvas.isKeyPressed(64)) {
                    close();
                    if (boss != null && boss instanceof Actor) {
                        boss.resume();
                    }
                    GameCanvas.resetInput();
                    return;
                }
                if (tasks != null && tasks.length != 0) {
                    Task task = tasks[selectedIndex];
                    if (GameCanvas.isKeyPressed(48)) {
                        // Clears the keys before any dialog opens, so this press is not handled
                        // again by it.
                        GameCanvas.clearKeys();
                        if (npcId == -1) {
                            visible = false;
                            GameCanvas.showTaskDialog(canvas, "\u4efb\u52a1\u67e5\u770b", task, 2, -1, null, null, npcId, this, "showTask");
                            return;
                        }
                        if (GameCanvas.hasNpcTask(npcId)) {
                            GameCanvas.showMessage(canvas, "\u63d0\u793a", "\u5df2\u6709\u6307\u5b9a\u4eba\u7269\u4efb\u52a1", -1, 1, false,
                                    null, null);
                            return;
                        }
                        // The level check comes after the one-NPC-task check, so that message
                        // takes priority.
                        if (task.requiredLevel > Actor.player.level) {
                            GameCanvas.showMessage(canvas, "\u63d0\u793a", "\u7b49\u7ea7\u4e0d\u8db3", -1, 1, false, null, null);
                            return;
                        }
                        // Only the first dialogs.length entries have an NPC line; later tasks go
                        // straight to the task tip with a null id.
                        if (selectedIndex < dialogs.length) {
                            GameCanvas.showNpcDialog(canvas, subTitle, dialogs[selectedIndex], type, bool, this, "dialog");
                            return;
                        }
                        GameCanvas.showTaskDialog(canvas, "\u4efb\u52a1\u63d0\u793a", task, 0, -1, null, null, npcId, this, null);
                        return;
                    }
                    if (GameCanvas.updateListCursor()) {
                        scrollLine = 0;
                        scrollTimer = 0;
                        // listTop + listCursor gives the absolute index into tasks; the
                        // description scroll restarts for the new selection.
                        selectedIndex = (short) (GameCanvas.listTop + GameCanvas.listCursor);
                    }
                    return;
                }
            }

            @Override
            public final void paint(Graphics graphics) {
                int color = graphics.getColor();
                graphics.setColor(16777215);
                animation.setAction(10, false);
                animation.nextFrame();
                animation.draw(graphics, left + 0, top + 0, false, false);
                if (tasks != null && tasks.length != 0) {
                    int visibleLines;
                    // The clip is cut to whole lines; with a 13px font, 84 / 13 = 6 lines and a
                    // 78px clip.
                    int clipHeight = (visibleLines = 84 / GameCanvas.SMALL_FONT_HEIGHT) * GameCanvas.SMALL_FONT_HEIGHT;
                    String[] names = new String[tasks.length];
                    Task task = tasks[selectedIndex];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = tasks[i].name;
                    }
                    GameCanvas.setListItems(names, GameCanvas.SMALL_FONT_HEIGHT, width - 12, 82);
                    GameCanvas.drawList(graphics, left + 6, top + 6);
                    descLines = GameCanvas.wrapText(task.description, GameCanvas.smallFont, width - 10, '^');
                    graphics.setClip(left + 6, top + 109, contentWidth, clipHeight);
                    // Scroll the description by one line every 30 frames while lines remain hidden
                    if (scrollTimer >= 30 && descLines.length - scrollLine > visibleLines) {
                        scrollLine++;
                        scrollTimer = 0;
                    }
                    for (int i = 0; i < descLines.length; i++) {
                        // Each step of scrollLine moves every line up by one font height.
                        int lineY = 109 + i * GameCanvas.SMALL_FONT_HEIGHT - scrollLine * GameCanvas.SMALL_FONT_HEIGHT;
                        graphics.drawString(descLines[i], left + 6, top + lineY, 0);
                    }
                    scrollTimer++;
                    // Restores the full-screen clip before the rewards are drawn.
                    graphics.setClip(0, 0, 240, 320);
                    for (int i = 0; i < task.rewardItems.length; i++) {
                        // A negative item id marks an unused reward slot; slots are 20px apart.
                        if (task.rewardItems[i] >= 0) {
                            Item item = GameCanvas.itemTemplates[task.rewardItems[i]].copy();
                            item.count = task.rewardCounts[i];
                            GameCanvas.drawItem(graphics, item, left + 8 + 20 * i, top + 213, false, true);
                        }
                    }
                    GameCanvas.drawNumber(graphics, task.rewardMoney, left + 162, top + 218, 0);
                    GameCanvas.drawNumber(graphics, task.requiredLevel, left + 178, top + 201, 0);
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
        for (int y = 0; y < mapH; y++) {
            for (int x = 0; x < mapW; x++) {
                short grid = GameCanvas.mapInfo[y][x];
                // The low 12 bits hold the tile index plus one; 0 marks an empty cell, which gives
                // index -1 and is skipped.
                int index = (grid & 0x0FFF) - 1;
                // exploredTiles is indexed by map id first, then row and column.
                if (index != -1 && !exploredTiles[currentMapId][y][x]) {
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
                    drawFrame(graphics, items[index].icon, getImage(23), x + col * cellSize, y + line * cellSize, 0, 0, 18, 18);
                    // The count is anchored at the cell's bottom-right corner; the digit string
                    // maps each character to its glyph in image 31.
                    drawImageText(graphics, getImage(31), new StringBuffer().append("").append(items[index].count).toString(), "0123456789",
                            x + col * cellSize + cellSize, y + line * cellSize + cellSize, 6, 7, 40, 0, 0);
                    if (items[index].equipped) {
                        drawFrame(graphics, 99, getImage(23), x + col * cellSize, y + line * cellSize, 0, 0, 18, 18);
                    }
                } else {
                    // Empty slot
                    drawFrame(graphics, 100, getImage(23), x + col * cellSize, y + line * cellSize, 0, 0, 18, 18);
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
            drawFrame(graphics, item.icon, getImage(23), x, y, 0, 0, 18, 18);
            if (showCount) {
                drawImageText(graphics, getImage(31), new StringBuffer().append("").append(item.count).toString(), "0123456789", x + 7, y + 7,
                        6, 7, 40, 0, 0);
                return;
            }
        } else if (drawEmpty) {
            drawFrame(graphics, 100, getImage(23), x, y, 0, 0, 18, 18);
        }
    }

    // Draws the text, scrolling it sideways when it is wider than maxWidth
    public static void drawMarquee(Graphics graphics, String text, int x, int y, int maxWidth) {
        graphics.setColor(16777215);
        if (smallFont.stringWidth(text) > maxWidth) {
            // marqueeOffset is static and shared by every marquee, and it moves 4px per call.
            marqueeOffset += 4;
            // The text enters from the right edge and wraps once it has fully left on the left;
            // with maxWidth 100 and a 150px text, it resets at an offset of 252.
            if (marqueeOffset - maxWidth >= smallFont.stringWidth(text)) {
                marqueeOffset = 0;
            }
            graphics.setClip(x, y, maxWidth, SMALL_FONT_HEIGHT);
            graphics.drawString(text, x + maxWidth - marqueeOffset, y, 0);
            graphics.setClip(0, 0, 240, 320);
            return;
        }
        graphics.drawString(text, x, y, 0);
    }
}
