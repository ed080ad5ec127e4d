import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
  
  public XConnection connection;
  public boolean active;
  public boolean exitRequested;
  public boolean dirtyFlag;
  public boolean continueRequested;
  public boolean busyFlag;
  public boolean errorFlag;
  
  
  //resource paths
  public static String binPath="/bin";
  public static String pathB="/a";
  public static String soundPath="/s";
  public static String mapPath="/map";
  public static String imagePath="/i";
  public static String tabPath="/tabin";
  public static String itemBinPath="/itbin";
  
  public static Font font;
  public static final int accentColor;
  public boolean focused;
  public boolean fadeEnabled;
  public int progressStep=1;
  public static int frameDelay;

  
  
  public static String playerName;
  public static ObjectList actorList;
  public static int currentArea;
  public static int goldAmount;
  public static int expAmount;
  public static int cameraX;
  public static int cameraY;
  public static int cursorTile;
  public static final String[] areaNames;
  public static short[] itemCounts;
  public static short[] areaStartIndex;
  public static boolean[] areaVisited;
  public static final short[] enemyHp;
  public static Image[] images;
  public static ImageSet[] frameSets;
  public static Actor[] actors;
  public static int actorCount;
  public static short[][][] mapLayers;
  public static int mapHeight2;
  public static int mapCols;
  public static int tileWidth;
  public static int tileHeight;
  public static int mapPixelW;
  public static int mapPixelH;
  public static int gridRows;
  public static int colsB;
  public static int isoTileW;
  public static int isoTileH;
  public static String[] recordNames;
  public static short[] recordSizes;
  public static long[] playTimes;
  public static boolean[] recordOk;
  public static Random random;
  public static String[] fileNames1;
  public static String[] fileNames2;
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
  public static byte[] mapBytes;
  
  
  
  private static void loadRecordInfo(int slot) {
    try {
      RecordStore recordStore;
      byte[] data;
      // Opening with create=false makes a missing store throw, so that slot's entries keep their
      // previous values.
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data=(recordStore=RecordStore.openRecordStore(new StringBuffer().append("FYSY2INFO").append(slot).toString(), false)).getRecord(1));
      DataInputStream dataStream = new DataInputStream(byteStream);
      recordNames[slot]=dataStream.readUTF();
      recordSizes[slot] = dataStream.readShort();
      playTimes[slot] = dataStream.readLong();
      recordStore.closeRecordStore();
      dataStream.close();
      mapBytes = null;
      System.gc();
    } catch (Exception e) { 
      new StringBuffer().append(" lrsi ").append(slot).toString(); 
    }
  }
  
  
  public static void loadState(int slot) {
    try {
      RecordStore recordStore;
      byte[] data;
      // Fields must be read in exactly the order the save record was written. Counts come from the
      // stream and index arrays sized elsewhere. Any exception, including a count larger than its
      // array, returns silently with the state partly overwritten.
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data=(recordStore=RecordStore.openRecordStore(new StringBuffer().append("FYSY2").append(slot).toString(), false)).getRecord(1));
      DataInputStream dataStream;
      short count = (dataStream = new DataInputStream(byteStream)).readShort();
      int i;
      short count2;
      for (i = 0; i < count; i++) itemCounts[i] = dataStream.readShort();
      count2 = dataStream.readShort();
      for (i = 0; i < count2; i++) 
        areaVisited[i] = dataStream.readBoolean();
      count = dataStream.readShort();
      Item item;
      for (i = 0; i < count; i++) {
        item = items[i];
        // The leading short of each entry is read only to advance the stream.
        dataStream.readShort();
        item.count = dataStream.readByte();
        item.equipped = dataStream.readBoolean();
        item.hpBonus = dataStream.readShort();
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
        item2.enabled = dataStream.readBoolean();
        item2.accepted = dataStream.readBoolean();
        item2.started = dataStream.readBoolean();
        item2.finished = dataStream.readBoolean();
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
      goldAmount = dataStream.readInt();
      expAmount = dataStream.readInt();
      cameraX = dataStream.readInt();
      cameraY = dataStream.readInt();
      cursorTile = dataStream.readInt();
      currentEnergy = dataStream.readInt();
      hpLimit = dataStream.readInt();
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
      for (i = 0;i < count;i++)enemyHp[i] = dataStream.readShort();
      recordStore.closeRecordStore();
      dataStream.close();
      mapBytes = null;
      System.gc();
      return;
    } catch (Exception e) { return; }
  }
  
  
  /**
   * recordOk[slot] is true only when the info store opens and record 1 can be read.
   */
  private void verifyRecord(int slot) {
    try {
      RecordStore recordStore;
      (recordStore=RecordStore.openRecordStore(new StringBuffer().append("FYSY2INFO").append(slot).toString(), false)).getRecord(1);
      recordStore.closeRecordStore();
      System.gc();
      errorFlag=true;
      recordOk[slot]=true;
    } catch (Exception e) {recordOk[slot] = false; }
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
      isoTileIndex = adjX / isoTileW;
      rowCellIndex = adjY / isoTileH * 2 + 1;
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
      Actor.player.mana-=skillsForClass()[skillIndex].cost;
    }
  }
  
  
  private static boolean canUseSkill(ResultHolder skillData) {
    ResultHolder skillNow; 
    if ((skillNow=currentSkill())==null&&Actor.player.mana>=skillData.cost&&skillData.cooldown>=skillData.cooldownTime) return true; 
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
    if (equipped.kind==9) return levelStats[1]; 
    if (equipped.kind==10) return levelStats[2]; 
    if (equipped.kind==13) return levelStats[3]; 
    if (equipped.kind==14) return levelStats[4]; 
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
    if (canTrigger(task,task.taskTarget,-1)){ 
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
      if((task=(Item2)activeList.get(i)).taskType==taskType){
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
    if (Actor.player.mana==Actor.player.maxMana&&item.mpBonus>0) return false;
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
      if (item.hpBonus!=0) itemSlots[0]=(short)item.kind;
      else itemSlots[1]=(short)item.kind; 
      return true; 
    }
    if (!item.isEquipment()) return false;
    // Only one item per category stays equipped. equipSlots is indexed by category.
    for (int i=0;i<items.length;i++) 
      if (items[i].equipped&&items[i].category==item.category) items[i].equipped=false;
    if (item.category==0){
      equipSlots[0]=item;
      int areaIndex=28;
      if (item.kind==9) areaIndex=29;
      else if (item.kind==10) areaIndex=30; 
      else if (item.kind==13) areaIndex=31; 
      else if (item.kind==14) areaIndex=32;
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
        int slot=Actor.player.frameIndexes[1];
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
    Actor.player.maxMana=100+(sumMaxMp+defense+dodgeRate)*10;
    // Level 5 gives 25 + 15 + 40 = 80.
    hpLimit=Actor.player.level*Actor.player.level+3*Actor.player.level+40;
  }
  
  
  public static boolean hasItemType(int kind) {
    for (int i=0;i<items.length;i++) {
      Item item;
      if ((item=items[i]).count>0&&item.kind==kind) return true; 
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
  
  
  public static Item[] itemsEquipped(boolean equipmentOnly){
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
      if((actor=actors[i])!=null&&actor.imageSet!=null&&(actor.imageSet.flags&0x4)!=0) actor.setStatus(8,true);
    }
  }
  
  
  public static void showActors(){
    for(int i=0;i<actorCount;i++){
      Actor actor;
      if ((actor=actors[i])!=null&&actor.imageSet!=null&&(actor.imageSet.flags&0x4)!=0) actor.setStatus(8, false);
    }
  }
  
  
  private static boolean allActorsDead(){
    int deadCount=0; 
    for (int i=0;i<actorList.size;i++){
      Actor actor; if ((actor=(Actor)actorList.get(i)).hp<=0) { deadCount++;}
    } if(deadCount==actorList.size&&deadCount>0) return true;
    return false; 
  }  
  
}
