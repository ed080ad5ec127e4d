import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's canvas. Among its duties it builds the dialog and menu screens: message boxes,
// direction prompts, save-slot selection, choice lists, quest dialogs and the status screen.

public final class GameCanvas extends Canvas implements Runnable {
    public static String binPath = "/bin";
    public static String animPath = "/a";
    public static String soundPath = "/s";
    public static String mapPath = "/map";
    public static String imagePath = "/i";
    public static String tabPath = "/tabin";
    public static String itemBinPath = "/itbin";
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
    public static final int charWidth;
    public static final int lineHeight;
    public static final int colorMode;
    public int progressStep = 1;
    public static short savedMap;
    public static short savedStage;
    public static final int listX;
    public static final int listY;
    public static final int pauseMenuWidth;
    public static final int pauseMenuHeight;
    public static int optionIndex;
    public static final short[] choices;

    public int scrollX;
    public int scrollY;
    public static String[] recordNames;
    public static short[] recordSizes;
    public static long[] playTimes;
    public static boolean[] recordOk;
    public static long[] playStarts;
    public static short currentLevel;
    public static short currentLayer;
    public static int currentEnergy;
    public static int hpLimit;
    public static int scoreC;
    public static int scoreD;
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
    public static Item[] items;

    public static int scrollOffsetX;
    public static int scrollOffsetY;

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
                            if (callbackIndex != -1) choices[callbackIndex] = this.index;
                            ((Actor) callback).trigger();
                        } else {
                            ((Menu) callback).onResult(callbackName, this.index);
                        }
                    }
                    // confirming a new game wipes both save slots
                    if (this.index == 1 && callbackName != null && callbackName.equals("newGame")) {
                        // A new game empties the two slot summaries, deletes both stored saves and
                        // restarts both play clocks before the state change is requested.
                        GameCanvas.getGame().continueRequested = true;
                        recordNames = new String[2];
                        recordSizes = new short[2];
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
                Painter.setFrame(multiLine ? 20 : 8, false);
                int prevColor = graphics.getColor();
                Painter.reset();
                Painter.draw(graphics, x + 0, y + 0, false, false);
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
        if ((mask &  4) ==  4) { lh.setAnim( 0, true); lh.x = Actor.player.x;       lh.y = Actor.player.y - 40; lh.baseY = lh.y; }
        if ((mask &  8) ==  8) { lh.setAnim( 3, true); lh.x = Actor.player.x;       lh.y = Actor.player.y + 20; lh.baseY = lh.y; }
        if ((mask &  1) ==  1) { lh.setAnim( 1, true); lh.x = Actor.player.x - 40;  lh.y = Actor.player.y;      lh.baseY = lh.y; }
        if ((mask &  2) ==  2) { lh.setAnim( 2, true); lh.x = Actor.player.x + 40;  lh.y = Actor.player.y;      lh.baseY = lh.y; }
        if ((mask & 16) == 16) { lh.setAnim( 6, true); lh.x = Actor.player.x;       lh.y = Actor.player.y;      lh.baseY = lh.y; }
        if ((mask &128) ==128) { lh.setAnim( 4, true); lh.x = Actor.player.x;       lh.y = Actor.player.y;      lh.baseY = lh.y; }
        if ((mask &256) ==256) { lh.setAnim( 5, true); lh.x = Actor.player.x;       lh.y = Actor.player.y;      lh.baseY = lh.y; }
        if ((mask &512) ==512) { lh.setAnim( 7, true); lh.x = Actor.player.x;       lh.y = Actor.player.y;      lh.baseY = lh.y; }

        if ((mask & 1024) == 1024) { lh.setAnim( 8, true); lh.x = Actor.player.x; lh.y = Actor.player.y; lh.baseY = lh.y; }
        if ((mask & 2048) == 2048) { lh.setAnim( 9, true); lh.x = Actor.player.x; lh.y = Actor.player.y; lh.baseY = lh.y; }
        if ((mask & 4096) == 4096) { lh.setAnim(10, true); lh.x = Actor.player.x; lh.y = Actor.player.y; lh.baseY = lh.y; }
        if ((mask & 8192) == 8192) { lh.setAnim(11, true); lh.x = Actor.player.x; lh.y = Actor.player.y; lh.baseY = lh.y; }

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
                    ((Actor) callbackObj).complete();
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
                lh.reset();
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
                Painter.setFrame(19, false);
                int prevColor = graphics.getColor();
                Painter.reset();
                Painter.draw(graphics, x + (w - slotW >> 1), y + slotY, false, false);
                Painter.draw(graphics, x + (w - slotW >> 1), y + 170, false, false);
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
                    drawNumber(graphics, recordSizes[0], x + slotX + 130, y + slotY + 30, 17);
                    // The stored time is split by 60 into quotient and remainder, so 135 shows as
                    // 2 and 15.
                    drawText(graphics, new StringBuffer().append(playTimes[0] / 60L).append("\u5206\u949f").append(playTimes[0] % 60L).append("\u79d2").toString(), x + slotX + 130, y + slotY + 48, 17);
                }
                if (recordNames[1] != null) {
                    graphics.drawString(recordNames[1], x + slotX + 130, y + 170 + 2, 17);
                    drawNumber(graphics, recordSizes[1], x + slotX + 130, y + 170 + 30, 17);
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
                        choices[callbackIdx] = index;
                        if (callbackTarget != null) {
                            if (callbackTarget instanceof Actor)
                                ((Actor) callbackTarget).trigger();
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
                            choices[callbackIdx] = (short)(options.length - 1);
                            ((Actor) callbackTarget).trigger();
                        } else {
                            ((Menu) callbackTarget).onResult(null, index);
                        }
                    }
                }
            }
            public final void draw(Graphics graphics) {
                Painter.setFrame(0, false);
                Painter.reset();
                int prevColor = graphics.getColor();
                graphics.setColor(0xFFFFFF);
                for (int i = 0; i < options.length; i++) {
                    if (this.index == i) Painter.setFrame(1, true);
                    else Painter.setFrame(0, true);
                    Painter.draw(graphics, x + 0, y + i * rowHeight, false, false);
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
                        ((Menu) targetRef).index = 0;
                    }
                    if (targetRef != null) {
                        if (targetRef instanceof Actor)
                            ((Actor) targetRef).trigger();
                        else
                            ((Menu) targetRef).onResult(tagRef, index);
                    }
                    close();
                    return;
                }
                if (targetRef != null) {
                    if (targetRef instanceof Actor)
                        ((Actor) targetRef).trigger();
                    else
                        ((Menu) targetRef).onResult(tagRef, index);
                }
            }
            public final void update() {
                if (isKeyPressed(48)) {
                    resetKeyState();
                    // In mode 0, targetRef must be a Menu because it is cast to Menu below. A null
                    // or an Actor target fails at that cast.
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
                        ((Menu) targetRef).index = 0;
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
                Painter.setFrame(11, false);
                Painter.reset();
                Painter.reset();
                Painter.draw(graphics, x + 0, y + 0, false, false);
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
                drawNumber(graphics, questRef.rewardGold, x + 136, y + 164, 0);
                // rewardItems holds indexes into items, and rewardCounts must be at least as long
                // as rewardItems.
                for (int i = 0; i < questRef.rewardItems.length; i++) {
                    Item slot;
                    (slot = items[questRef.rewardItems[i]].copy()).count = questRef.rewardCounts[i];
                    drawItemSlot(graphics, slot, x + 12 + i * 20, y + 160, false, true);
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
                Painter.setFrame(3, false);
                Painter.reset();
                lh.reset();
                Painter.reset();
                Painter.draw(graphics, x + 0, y + 0, false, false);
                int prevColor = graphics.getColor();
                graphics.setColor(0xFFFFFF);
                drawText(graphics, Actor.player.name, x + 88, y + 10, 0);
                drawText(graphics, new StringBuffer().append(Actor.player.hp).append("/").append(Actor.player.maxHp).toString(), x + 88, y + 10 + 15, 0);
                drawText(graphics, new StringBuffer().append(Actor.player.mp).append("/").append(Actor.player.maxMp).toString(), x + 88, y + 10 + 30, 0);
                drawText(graphics, new StringBuffer().append(currentEnergy).append("/").append(hpLimit).toString(), x + 88, y + 10 + 45, 0);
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
}
