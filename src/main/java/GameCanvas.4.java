import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布类
 */
public final class GameCanvas extends Canvas implements Runnable{
    public static String binPath = "/bin";
    public static String pathB = "/a";
    public static String soundPath = "/s";

    public static String mapPath = "/map";
    public static String imagePath = "/i";
    public static Font font;   // 游戏界面字体对象
    public XConnection connection;
    public boolean busyFlag;
    public boolean fadeEnabled;
    public int loadProgress = 0;
    public static String playerName;
    public static int currentArea;
    public static int livesLeft;
    public static int itemCount;
    public static Actor playerObject;

    public static boolean inGame;
    public static short savedMap,  savedStage;
    public static boolean flagSelect,  dialogShown;
    public static short[] itemCounts;
    public static boolean[] areaVisited;
    public static int spawnCount;
    public static Actor bossView;
    public static short[] enemyHp;
    public static Actor[] actors;
    public static Actor[] effects;
    // 可见对象数量
    public static int loadedCount;
    public static int actorCount;
    public static int maxObjects;
    public static int nextActorIndex;
    public static int objectsAdded;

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
    // 屏幕中的一个点     
    private int anchorY;
    // 边框限位X方向最小位置值     
    public int minX;
    // 边框限位X方向最大位置值     
    public int maxX;
    // 边框限位Y方向最小位置值     
    public int minY;
    // 边框限位y方向最大位置值     
    public int maxY;
    // 是否正在震屏
    private boolean hasOffset = false;
    // 震屏效果持续时间
    private int shakeTime;
    //震屏类型
    private int shakeDir;
    //震屏幅度 
    private int shakeAmp = 4;
    //X轴补偿值
    public byte offsetX;
    //Y轴补偿值
    public byte offsetY;
    // 震屏补偿值组: [0]:(0,w) [1]:(w,0) [2]:(w,-w) 
    private int[][] shakeOffsets = {
        {0, shakeAmp},
        {shakeAmp, 0},
        {shakeAmp, -shakeAmp}
    };

    /**
     * 单元格宽度的位移值
     * 单元格高度的位移值
     */
    public static int tileShiftX, tileShiftY;

    //是否开启内存地图缓存
    public static boolean soundEnabled;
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
    //地图卷轴单元格图片宽度组
    public static short[] tileImgW;
    //地图卷轴单元格图片高度组
    public static short[] tileImgH;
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
    //第三层卷轴的行数、列数、单元格宽高
    public static int gridRows;
    public static int colsB;
    public static int isoTileW;
    public static int isoTileH;
    public static int countB;
    //游戏时间
    public static long[] playTimes;
    //开始时间
    public static long[] playStarts;
    //贴图文件名
    public static String[] fileNames2;
    //每个地图使用的贴图编号
    public static short[][] imageIndexes;
    //普通游戏事件列表
    public static ObjectList activeList;
    //当前地图编号
    public static short currentLevel;
    public static short currentLayer;
    public static int coinCount2;
    public static int keyCount;
    //离屏缓冲中已绘制的起始列
    public static int drawLeft;
    //离屏缓冲中已绘制的结束列
    public static int drawRight;
    //离屏缓冲中已绘制的起始行
    public static int drawTop;
    //离屏缓冲中已绘制的结束行
    public static int drawBottom;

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
    public static byte[] mapBytes;
    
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
        actor.info.flags |= (parent.info.flags & 0x4) == 4 ? 4 : 0;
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
            for (int j = index; j < actorCount && index < actorCount; j++) {
                if (actors[j].slot > -1) {
                    actors[j + 1].slot--;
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
        if ((actor = actors[index]).slot > -1 && !actor.hasFlag(80) && actor.info != null && (actor.info.flags & 1) == 0) {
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
        if (320 > offscreenH) {
            vh = offscreenH;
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
    public final int getHeight() {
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
    public final int getWidth() {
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
        // The off-screen buffer exists only when soundEnabled is set; otherwise drawFrame takes
        // the direct path.
        if (soundEnabled) {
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
        if (soundEnabled) {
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
            for (int j = 0; j < itemCounts.length; j++) {
                out.writeShort(itemCounts[j]);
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
                out.writeBoolean(item3.triggered);
                out.writeBoolean(item3.active);
                out.writeBoolean(item3.completed);
                out.writeBoolean(item3.hidden);
            }
            // Only the ids of active events are stored.
            out.writeShort(activeList.size);
            for (int j = 0; j < activeList.size; j++) {
                out.writeShort(((Item2) activeList.elementAt(j)).id);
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
            out.writeInt(Actor.player.health);
            out.writeInt(Actor.player.maxHealth);
            out.writeInt(Actor.player.energy);
            out.writeInt(currentEnergy);
            out.writeInt(hpLimit);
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
            out.writeShort(enemyHp.length);
            for (int j = 0; j < enemyHp.length; j++) {
                out.writeShort(enemyHp[j]);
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
}
