import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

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
	public static final int padding;
	public static final int lineHeight;
	public static final int bannerHeight;
	public int frame;
	public static final int listX;
	public static int gold;
	public static Item[] equipSlots;
	public static Item[] items;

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
					GameCanvas.getInstance().currentMenu().close();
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
					selected = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(2)) {
					cursorCol++;
					if (cursorCol > colCount - 1)
						cursorCol = 0;
					selected = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(48)
						&& selected < GameCanvas.getInventory(false).length) {
					// Confirm opens the item menu only when the cursor is on an occupied slot.
					GameCanvas.openItemMenu(canvas, GameCanvas.getInventory(false)[this.selected]);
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
				this.selected = (short) ((this.scroll + this.cursorRow) * this.colCount + this.cursorCol);
			}

			public final void draw(Graphics graphics) {
				Item[] vault = GameCanvas.getInventory(false);
				Painter.setAnimation(2, false);
				// The caller's colour is saved here and restored at the end of draw.
				int oldColor = graphics.getColor();
				Painter.nextFrame();
				Painter.draw(graphics, this.x + 0,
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
				if (this.selected < vault.length) {
					// The item list shows the sale value of the whole stack: price * count / 2,
					// using integer division.
					GameCanvas.drawNumber(graphics, vault[this.selected].price
							* vault[this.selected].count / 2, this.x + 96, this.y + 123, 0);
					// If the description is null or empty, the name is shown instead.
					GameCanvas.drawWrappedText(graphics, (vault[this.selected].description == null || vault[this.selected].description
							.equals(""))
							? vault[this.selected].name
							: vault[this.selected].description, this.x
							+ 8, this.y + 18
							+ this.visibleRows * this.cellSize + 8, this.colCount
							* this.cellSize);
				}
				super.drawSoftKeys(graphics);
				super.drawTitle(graphics);
				graphics.setColor(oldColor);
			}
		};
		canvas.addMenu(itemMenu);
		canvas.showMenu(itemMenu, false, true);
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
			else if (item.type == 7)
				options = new String[] { "使用", "装备", "返回" };
		} else if (item.isEquipment())
			options = item.equipped
					? new String[] { "卸下", "丢弃", "返回" }
					: new String[] { "装备", "丢弃", "返回" };
		else if (item.type == 7)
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
					selected--;
					if (selected < 0)
						selected = (short) (menuOptions.length - 1);
				} else if (GameCanvas.isKeyPressed(8)) {
					selected++;
					if (selected > menuOptions.length - 1)
						selected = 0;
				} else if (GameCanvas.isKeyPressed(16)) {
					if (menuOptions[selected].equals("使用")) {
						GameCanvas.useItem(item);
						this.close();
					} else if (menuOptions[selected].equals("装备")) {
						// If the level is too low, only a message opens and this menu stays open.
						// The item is not equipped.
						if (Actor.player.level < item.level) {
							GameCanvas.openMessageScreen(this.owner,
                                    "提示", "等级不足", -1, 2, false, null, null);
							return;
						}
						// 装备道具
						GameCanvas.equipItem(item);
						this.close();
					} else if (menuOptions[selected].equals("卸下")) {
						GameCanvas.unequipItem(item);
						this.close();
					} else if (menuOptions[selected].equals("丢弃")) {
						GameCanvas.openAmountMenu(canvas, this, item, 0, null);
						GameCanvas.getInstance().currentMenu().selected = 1;
					} else if (menuOptions[selected].equals("返回"))
						this.close();
				} else if (GameCanvas.isKeyPressed(64))
					this.close();
			}

			public final void draw(Graphics graphics) {
				Painter.setAnimation(0, false);
				Painter.nextFrame();
				int oldColor = graphics.getColor();
				graphics.setColor(0xFFFFFF);
				// The highlighted row uses animation 1 and all other rows use animation 0. Both
				// are drawn at the same offset, rowHeight apart.
				for (int i = 0; i < menuOptions.length; i++) {
					// 绘制光标
					if (this.selected == i)
						Painter.setAnimation(1, true);
					else
						Painter.setAnimation(0, true);
					Painter.draw(graphics, this.x + 0,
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
		canvas.addMenu(menu);
		canvas.showMenu(menu, false, true);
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
					if (this.selected < count)
						this.selected++;
				} else if (GameCanvas.isKeyPressed(8)) {
					if (this.selected > 1)
						this.selected--;
				} else if (GameCanvas.isKeyHeld(4)) {
					int count = mode == 2
                            || mode == 0
							? item.count
							: 99 - item.count;
					// While the key is held, the count changes only on even ticks, so it moves at
					// half the frame rate.
					if (this.selected < count && this.ticks % 2 == 0)
						this.selected++;
					this.ticks++;
				} else if (GameCanvas.isKeyHeld(8)) {
					if (this.selected > 1 && this.ticks % 2 == 0)
						this.selected--;
					this.ticks++;
				} else if (GameCanvas.isKeyPressed(48)) {
					GameCanvas.resetKeys();
					// 购买物品
					if (mode == 1)
						if (GameCanvas.gold < item.price * this.selected)
							GameCanvas.openMessageScreen(canvas,
                                    "提示", "金钱不足", -1, 1, false, null, null);
						else {
							GameCanvas.gold -= item.price * this.selected;
							GameCanvas.addItemAmount(
									item.id,
									this.selected,
									false);
							parent.onResult(title,
									(short) 0);
						}
					else if (mode == 2) {
						// Selling pays half the unit price times the amount, using integer
						// division. Price 15 times 3 pays 22. The gold is added before the items
						// are removed, and the parent is told with mode 0.
						GameCanvas.addGold(item.price
								* this.selected / 2);
						GameCanvas.removeItemAmount(
								item.id,
								this.selected);
						parent.onResult(title,
								(short) 0);
					} else if (mode == 0) {
						GameCanvas.removeItemAmount(
								item.id,
								this.selected);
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
				Painter.setAnimation(7, false);
				Painter.nextFrame();
				int oldColor = graphics.getColor();
				Painter.draw(graphics, this.x + 0,
						this.y + 0, false, false);
				graphics.setColor(0xFFFFFF);

				GameCanvas.drawText(graphics, "" + this.selected, this.x
						+ 64, this.y + 40, 0);
				if (mode == 1)
					GameCanvas.drawText(graphics, (item.price * this.selected)
							+ "", this.x + 50, this.y + 66, 0);
				else if (mode == 2)
					GameCanvas.drawText(graphics, (item.price
							* this.selected / 2)
							+ "", this.x + 50, this.y + 66, 0);

				super.drawTitle(graphics);
				super.drawSoftKeys(graphics);
				graphics.setColor(oldColor);
			}
		};
		// The amount starts at 1, and the decrement step never goes below 1.
		menu.selected = 1;
		canvas.addMenu(menu);
		canvas.showMenu(menu, false, true);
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
					GameCanvas.getInstance().currentMenu().close();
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
					selected = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(2)) {
					cursorCol++;
					if (cursorCol > colCount - 1)
						cursorCol = 0;
					selected = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(48)) {
					// Key state is cleared before the item menu opens.
					GameCanvas.resetKeys();
					Item inventory[] = GameCanvas.getInventory(true);
					if (selected < inventory.length) {
						// 打开装备菜单
						GameCanvas.openItemMenu(canvas, inventory[selected]);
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
				this.selected = (short) ((this.scroll + this.cursorRow) * this.colCount + this.cursorCol);
			}

			public final void draw(Graphics graphics) {
				Item vault[] = GameCanvas.getInventory(true);
				Item equipment[] = GameCanvas.equipSlots;
				Item selectItem = null;
				if (selected < vault.length)
					selectItem = vault[selected];
				Painter.setAnimation(5, false);
				int oldColor = graphics.getColor();
				Painter.nextFrame();
				Painter.draw(graphics, x + 0, y + 0, false, false);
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
					graphics.drawString(selectItem.name + "", x + width()
									- GameCanvas.font.stringWidth(selectItem.name)
									>> 1, y + 110,
							0);
					GameCanvas.drawText(graphics,
							selectItem.attack + "", x + 52, y + 136, 0);
					GameCanvas.drawText(graphics, selectItem.attackSpeed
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
		canvas.addMenu(equipMenu);
		canvas.showMenu(equipMenu, false, true);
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
									this.selected);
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
					selected = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(2)) {
					cursorCol++;
					if (cursorCol > colCount - 1)
						cursorCol = 0;
					selected = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(48)) {
					GameCanvas.resetKeys();
					// The list is fetched again on every confirm and in every draw, so it reflects
					// items bought or sold since the last frame. The buy list comes from
					// itemsForFilter and the sell list from getSellableItems.
					Item areaSells[] = isWeapon
							? GameCanvas.itemsForFilter(
									magicCategory, allowedLevels)
							: GameCanvas.getSellableItems();
					// In the buy list every entry opens the amount menu in mode 1. In the sell
					// list an item with price 0 only gets a message, and any other item opens the
					// amount menu in mode 2.
					if (this.selected < areaSells.length)
						if (isWeapon)
							GameCanvas.openAmountMenu(
									canvas, this, areaSells[this.selected], 1, null);
						else if (areaSells[this.selected].price == 0)
							GameCanvas.openMessageScreen(canvas,
                                    "提示", "无法出售", -1, 1, false, null, null);
						else
							GameCanvas.openAmountMenu(
									canvas, this, areaSells[this.selected], 2, null);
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
				this.selected = (short) ((this.scroll + this.cursorRow) * this.colCount + this.cursorCol);
			}

			public final void draw(Graphics graphics) {
				Item vault[] = isWeapon ? GameCanvas.itemsForFilter(
						magicCategory, allowedLevels) : GameCanvas.getSellableItems();
				Item vaultItem = null;
				if (selected < vault.length)
					vaultItem = vault[selected];

				Painter.setAnimation(12, false);
				int oldColor = graphics.getColor();
				Painter.nextFrame();
				Painter.draw(graphics, x + 0, y + 0, false, false);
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
		canvas.addMenu(menu);
		canvas.showMenu(menu, false, true);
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
					Item weapons[] = GameCanvas.getItemsOfType(0, false);
					weapons[this.selected].grade++;
					weapons[this.selected].attack += 100;
					GameCanvas.openMessageScreen(canvas,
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
									this.selected);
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
					selected = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(2)) {
					cursorCol++;
					if (cursorCol > colCount - 1)
						cursorCol = 0;
					selected = (short) ((scroll + cursorRow) * colCount + cursorCol);
				} else if (GameCanvas.isKeyPressed(48)) {
					GameCanvas.resetKeys();
					Item weapons[] = GameCanvas.getItemsOfType(0, false);
					// Checks run in this order: a weapon must be in slot 0, it must be below the
					// top grade, and the materials must be enough. Only then is confirmation
					// asked.
					if (this.selected < weapons.length)
						if (GameCanvas.equipSlots[0] == null)
							GameCanvas.openMessageScreen(canvas,
                                    "提示", "没有武器!", -1, 2, false, null, null);
						else if (GameCanvas.equipSlots[0].grade >= 7)
							GameCanvas.openMessageScreen(canvas,
                                    "提示", "已经是终级!", -1, 2, false, null, null);
						else if (this.hasMaterials())
							GameCanvas.openMessageScreen(canvas,
                                    "提示", "确定升级?", -1, 0, false, this, null);
						else
							GameCanvas.openMessageScreen(canvas,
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
				this.selected = (short) ((this.scroll + this.cursorRow) * this.colCount + this.cursorCol);
			}

			public final void draw(Graphics graphics) {
				Item weapons[] = GameCanvas.getItemsOfType(0, false);
				Item item1 = null;
				if (this.selected < weapons.length)
					item1 = weapons[this.selected];
				Painter.setAnimation(18, false);
				int oldColor = graphics.getColor();
				Painter.nextFrame();
				Painter.draw(graphics, x + 0, y + 0, false, false);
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
		canvas.addMenu(menu);
		canvas.showMenu(menu, false, true);
	}
}
