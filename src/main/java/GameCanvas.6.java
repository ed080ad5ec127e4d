import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  public static String binPath = "/bin";
  public static String pathB = "/a";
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
  public static Font font;
  public static final int charWidth;
  public static final int accentColor;
  private int currentState;
  public int frame;
  public Actor loadingView;
  public static final int[] colors;
  public int actionFlags;
  public static String[] labels;
  public int frameCount;
  public static short[] actionQueue;
  public static final short[] buttonCoords;
  public byte difficulty;
  public String messageText;
  public boolean confirmFlag;
  public boolean cancelFlag;
  public boolean dialogConfirmed;
  public int messageTimer;
  public int messageX;
  public int cursor;
  public Actor musicPanel;
  public static Actor bossView;
  public static final short[] enemyHp;
  public static ObjectList activeList;
  public static int gold;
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
  public Menu[] components = new Menu[4];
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
  public static int bottomOffset;
  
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
    unlockItem(quest.id);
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
    unlockItem(quest.id);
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
    boolean result = true;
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
        if (!quest.available)
        {
          result = false;
          break;
        }
        if (Actor.player.level < quest.requiredLevel)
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
      enemyHp[index] = ((short)(result ? 1 : 0));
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
          item.rarity = reader.readByte();
          item.price = reader.readShort();
          item.power = reader.readShort();
          item.defense = reader.readShort();
          item.speed = reader.readShort();
          item.hp = reader.readShort();
          item.mp = reader.readShort();
          item.value = reader.readUnsignedShort();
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
        updateTransition2();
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
    // Sets active only while currentState is 10 and active is not already set.
    if ((!this.active) && (this.currentState == 10)) {
      this.active = true;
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
    drawText(g, "确定", 240 - measureText("确定") + 1, offsetY2 + 320 - bottomOffset + 1, 0);
    g.setColor(16777215);
    drawText(g, "确定", 240 - measureText("确定"), offsetY2 + 320 - bottomOffset, 0);
  }
  
  private static void drawBackButton(Graphics g)
  {
    g.setColor(0);
    drawText(g, "返回", 1, offsetY2 + 320 - bottomOffset + 1, 0);
    g.setColor(16777215);
    drawText(g, "返回", 0, offsetY2 + 320 - bottomOffset, 0);
  }
  
  public static void drawCancelButton(Graphics g)
  {
    g.setColor(0);
    drawText(g, "取消", 1, offsetY2 + 320 - bottomOffset + 1, 0);
    g.setColor(16777215);
    drawText(g, "取消", 0, offsetY2 + 320 - bottomOffset, 0);
  }
  
  public static void drawCloseButton(Graphics g)
  {
    g.setColor(0);
    drawText(g, "关闭", 1, offsetY2 + 320 - bottomOffset + 1, 0);
    g.setColor(16777215);
    drawText(g, "关闭", 0, offsetY2 + 320 - bottomOffset, 0);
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
    int totalWidth = textLen * charWidth + spacing;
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
        itemCounts2[i] = 0;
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
    itemCounts2[queueTail] = ks;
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
    int result = itemCounts2[queueHead];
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
}
