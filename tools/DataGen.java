import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Writes every data file the game reads, as classpath resources, into the directory given:
 * <pre>  java tools/DataGen.java src/main/resources</pre>
 * Byte layouts: FORMATS.md of the shared notes (sections in brackets below) and ImageSet.java.
 * Data files have no extension; the name lists in /i and /in carry ".png" because the game cuts
 * every listed name at its first '.'. Art is a placeholder: one flat colour per image, of the size
 * the code draws it.
 */
public class DataGen {

    static File outDir;

    public static void main(String[] args) throws Exception {
        // Set before any AWT class loads, so fonts and images work without a display.
        System.setProperty("java.awt.headless", "true");
        outDir = new File(args.length > 0 ? args[0] : "src/main/resources");
        outDir.mkdirs();
        writeBin();
        writeImageSets();      // before /i: the sets add their sprite sheets to list 1
        // writePanels has filled TRANSLUCENT by now, and png reads it as the sheets are drawn.
        writeImageTable();
        writeUiImages();
        writeFont();
        writeQuests();
        writeItems();
        writeLevels();
        writeMinimaps();
    }

    // ==== /bin [7]: the number of image sets (the highest set the code opens is 63)
    static final int IMAGE_SET_COUNT = 64;

    static void writeBin() throws IOException {
        Out o = new Out();
        o.s16(IMAGE_SET_COUNT);
        o.save("bin");
    }

    // ==== Image sets /a<N> (ImageSet.java). Cells are {image slot, width, height, column, row};
    // frames are {cell, dx, dy, ticks}; dx, dy place the cell's top-left against the actor.

    /** Sprite sheets of /i list 1, in order: {file name, width, height}. Filled by the sets. */
    static final List<Object[]> SHEETS = new ArrayList<Object[]>();

    static void writeImageSets() throws IOException {
        // Player (set 1) and its skins 28..32: imageIds[0] = the body sheet, imageIds[1] = the
        // weapon sheet of that skin (the attack pose comes from it). 28 = no weapon, 29..32 =
        // weapons 9, 10, 13, 14.
        charSet(1, 24, 32, "sp_player");
        // With two sheets the attack cells come from the weapon sheet. Set 1 takes them from its
        // body sheet.
        charSet(28, 24, 32, "sp_player", "sp_weapon_none");
        charSet(29, 24, 32, "sp_player", "sp_weapon_9");
        charSet(30, 24, 32, "sp_player", "sp_weapon_10");
        charSet(31, 24, 32, "sp_player", "sp_weapon_13");
        charSet(32, 24, 32, "sp_player", "sp_weapon_14");
        charSet(40, 24, 32, "sp_enemy");     // enemy
        charSet(41, 48, 48, "sp_boss");      // boss
        charSet(43, 24, 32, "sp_person");    // town person

        // 42 exit: action 0 closed, 1 open; 32x32 cells centred on the feet.
        imageSet(42, new String[] {"sp_exit"},
                new int[][] {{0, 32, 32, 0, 0}, {0, 32, 32, 1, 0}},
                new int[][][] {
                    {{0, -16, -32, 8}},                          // 0 closed
                    {{1, -16, -32, 8}},                          // 1 open
                });

        // 2 hit spark: one action of two 16x16 frames, centred.
        imageSet(2, new String[] {"sp_spark"},
                new int[][] {{0, 16, 16, 0, 0}, {0, 16, 16, 1, 0}},
                new int[][][] {{{0, -8, -8, 2}, {1, -8, -8, 2}}});
        // 51 and 56: loaded when a level starts; one 16x16 cell each, centred.
        imageSet(51, new String[] {"sp_effect_51"}, new int[][] {{0, 16, 16, 0, 0}},
                new int[][][] {{{0, -8, -8, 4}}});
        imageSet(56, new String[] {"sp_effect_56"}, new int[][] {{0, 16, 16, 0, 0}},
                new int[][][] {{{0, -8, -8, 4}}});

        // 34 loading bar: drawn at (120,260), so the cell covers x 60..180, y 274..288.
        imageSet(34, new String[] {"sp_loadbar"}, new int[][] {{0, 120, 14, 0, 0}},
                new int[][][] {{{0, -60, 14, 1}}});

        // 3 combo counter. The HUD reads images[imageIds[state]] as a 10-digit strip (digit =
        // width / 10), so slots 0..6 (one per action/state) are that strip; slot 7 is the label.
        String digits = sheet("sp_combo_digits", 100, 16);
        // sheet() presets the strip to 100x16, ten 10-px digits. The 8x8 dummy cells cannot shrink
        // it, as sheet sizes only grow.
        imageSet(3, new String[] {digits, digits, digits, digits, digits, digits, digits, "sp_combo_label"},
                new int[][] {
                    {0, 8, 8, 0, 0}, {0, 8, 8, 0, 0}, {0, 8, 8, 0, 0},   // 0..2 dummies
                    {0, 8, 8, 0, 0}, {0, 8, 8, 0, 0},                    // 3..4 dummies
                    {7, 40, 16, 0, 0}, {7, 40, 16, 0, 0},                // 5, 6 the label
                },
                frameEach(7, 0, 0, 4));

        // 63 key prompts: actions 0 up, 1 left, 2 right, 3 down, 4 key 1, 5 key 3, 6 FIRE,
        // 7 key 7, 8 key 9, 9 key 0, 10 '*', 11 '#'; cell k = column k of one 192x16 strip.
        int[][] keyCells = new int[12][];
        // Cell k sits at column k, so the sheet grows to (11 + 1) * 16 = 192 px wide.
        for (int k = 0; k < 12; k++) keyCells[k] = new int[] {0, 16, 16, k, 0};
        imageSet(63, new String[] {"sp_keys"}, keyCells, frameEach(12, -8, -8, 4));

        writePanels();
        writeHud();
    }

    /**
     * Set 54, UI panels [14]: cell k is panel k; getCellWidth/Height read its size, so these are
     * the real sizes. Panels are centred on the 240x320 screen (w <= 240, h <= 255).
     * Rows: {cell, width, height}, each its own flat image "ui_<cell>" (unused cells share one).
     */
    static final int[][] PANELS = {
        {0, 100, 19},     // list row, normal
        {1, 100, 19},     // list row, highlighted
        {2, 160, 200},    // item-list panel (7x20 grid at +8,+18, 3 rows; price at +123)
        {3, 200, 230},    // status panel (text down to +198; cursor rows at +102)
        {4, 8, 8},        // status cursor
        {5, 200, 230},    // equipment panel (grid at +10,+71; stats down to +179)
        {6, 20, 20},      // grid cursor over 20-px cells (translucent)
        {7, 160, 100},    // amount panel
        {8, 200, 80},     // one-line message box (title +2, body +30)
        {9, 8, 8},        // unused
        {10, 220, 250},   // task-list panel (description +109, rewards +213)
        {11, 220, 200},   // quest dialog (rewards at +160)
        {12, 180, 190},   // shop panel (grid at +8,+44, 4 rows)
        {13, 200, 160},   // task result window
        {14, 8, 8},       // unused
        {15, 8, 8},       // unused
        {16, 8, 8},       // unused
        {17, 8, 8},       // unused
        {18, 180, 200},   // weapon-upgrade panel (grid at +8,+26, 4 rows)
        {19, 220, 70},    // save-slot frame, drawn twice (h <= 150)
        {20, 220, 160},   // multi-line message box
        {21, 220, 250},   // help-page background, centred at (120,160); cells are u8, so h <= 255
    };
    static final Set<Integer> UNUSED_PANELS = set(9, 14, 15, 16, 17);
    static final Set<Integer> NO_IMAGE_SETS = set(51);        // flag 0x1: the trigger-area marker is not drawn
    static final Set<Integer> SCENE_SETS = set(40, 41);       // flag 0x4: enemies, held still during a story
    static final Set<Integer> TRANSLUCENT_PANELS = set(6);   // the grid cursor shows the icon below

    /**
     * cells[k] and actions[k] are indexed by the panel number, so PANELS must list 0..21 in order
     * with no gap. A gap leaves a null cell, which imageSet cannot write.
     */
    static void writePanels() throws IOException {
        List<String> ids = new ArrayList<String>();
        int[][] cells = new int[PANELS.length][];
        int[][][] actions = new int[PANELS.length][][];
        for (int[] p : PANELS) {
            int k = p[0], w = p[1], h = p[2];
            // Unused panels share one image. Slots run ui_0..ui_8 = 0..8, ui_unused = 9,
            // ui_10..ui_13 = 10..13 and ui_18..ui_21 = 14..17: 18 images in all.
            String name = UNUSED_PANELS.contains(k) ? "ui_unused" : "ui_" + k;
            if (!ids.contains(name)) ids.add(name);
            if (TRANSLUCENT_PANELS.contains(k)) TRANSLUCENT.add(name);
            cells[k] = new int[] {ids.indexOf(name), w, h, 0, 0};
            boolean centred = k == 21;
            // Only the help page is centred on its anchor: 220x250 gives (-110, -125). The others
            // anchor at their top-left.
            actions[k] = new int[][] {{k, centred ? -w / 2 : 0, centred ? -h / 2 : 0, 1}};
        }
        imageSet(54, ids.toArray(new String[0]), cells, actions);
    }

    /** Transparent windows {x, y, w, h} in hud_top: the code draws the three bars under it. */
    static final int[][] HUD_TOP_WINDOWS = {{34, 5, 82, 5}, {34, 15, 82, 5}, {34, 25, 82, 5}};

    /** Set 55, the HUD: action k shows cell k = image k. */
    static void writeHud() throws IOException {
        // The minimap frame's dx of -40 makes its anchor the top-right corner: drawn at (240,0),
        // it covers x 200..239.
        imageSet(55, new String[] {"hud_top", "hud_bottom", "hud_boss", "hud_minimap"},
                new int[][] {
                    {0, 240, 36, 0, 0},      // top bar at (0,0); HP/MP/exp bars show through
                    {1, 240, 24, 0, 0},      // bottom bar at (0,296): item and skill slots
                    {2, 240, 24, 0, 0},      // boss HP frame at (0,275)
                    {3, 40, 40, 0, 0},       // minimap frame, drawn at (240,0)
                },
                new int[][][] {{{0, 0, 0, 1}}, {{1, 0, 0, 1}}, {{2, 0, 0, 1}}, {{3, -40, 0, 1}}});
    }

    /** Character-like set: cells 0,1 = two body frames (slot 0), 2,3 = attack frames (last slot). */
    static void charSet(int n, int w, int h, String... sheets) throws IOException {
        // The anchor is the feet: 24x32 gives dx -12, dy -32. a is the last sheet, which is the
        // body sheet itself when there is only one.
        int a = sheets.length - 1, dx = -w / 2, dy = -h;
        // 22 actions; 5..16 share action 0's array.
        int[][][] actions = new int[22][][];
        actions[0] = new int[][] {{0, dx, dy, 8}};                    // 0 stand
        actions[1] = new int[][] {{0, dx, dy, 4}, {1, dx, dy, 4}};    // 1 walk
        actions[2] = new int[][] {{2, dx, dy, 3}, {3, dx, dy, 3}};    // 2 attack
        actions[3] = new int[][] {{1, dx, dy, 4}};                    // 3 hurt
        actions[4] = new int[][] {{1, dx, dy, 12}};                   // 4 dead
        for (int k = 5; k < 17; k++) actions[k] = actions[0];         // 5..16 not used: stand
        for (int k = 17; k < 22; k++) actions[k] = new int[][] {{2, dx, dy, 6}, {3, dx, dy, 6}};  // 17..21 the skill moves
        imageSet(n, sheets,
                new int[][] {{0, w, h, 0, 0}, {0, w, h, 1, 0}, {a, w, h, 0, 0}, {a, w, h, 1, 0}},
                actions);
    }

    /** n actions, action k = one frame of cell k at (dx, dy). */
    static int[][][] frameEach(int n, int dx, int dy, int ticks) {
        int[][][] actions = new int[n][][];
        for (int k = 0; k < n; k++) actions[k] = new int[][] {{k, dx, dy, ticks}};
        return actions;
    }

    /** Writes /a<n> and registers its sheets in list 1, each sized to hold all its cells. */
    static void imageSet(int n, String[] sheets, int[][] cells, int[][][] actions) throws IOException {
        Out o = new Out();
        // Flag 1 is set for sets whose actors are not drawn, flag 4 for sets held still during a
        // story.
        o.u8((NO_IMAGE_SETS.contains(n) ? 1 : 0) | (SCENE_SETS.contains(n) ? 4 : 0));   // flags
        // Each slot is a sheet's index in list 1 of /i, registered on first use.
        o.u8(sheets.length);
        for (String s : sheets) o.s16(sheetId(s));
        o.u8(cells.length);
        for (int[] c : cells) {
            // Cell fields are one byte each: slot, size, column and row must fit u8.
            for (int v : c) o.u8(v);
            Object[] sheet = SHEETS.get(sheetId(sheets[c[0]]));  // grow the sheet to fit the cell
            // The sheet grows to cover the cell, e.g. column 3 of 16-px cells needs 64 px.
            sheet[1] = Math.max((Integer) sheet[1], (c[3] + 1) * c[1]);
            sheet[2] = Math.max((Integer) sheet[2], (c[4] + 1) * c[2]);
        }
        o.u8(actions.length);
        for (int[][] frames : actions) {
            o.u8(frames.length);
            for (int[] f : frames) {
                // Cell and ticks are u8; the offsets are s16, so they may be negative.
                o.u8(f[0]);
                o.s16(f[1]);
                o.s16(f[2]);
                o.u8(f[3]);
            }
        }
        // The set file is written now, before /i; only the sheet sizes wait for writeImageTable.
        o.save("a" + n);
    }

    static int sheetId(String name) {
        // A linear search keeps list order equal to first-use order, which is the slot number
        // every set writes.
        for (int i = 0; i < SHEETS.size(); i++) if (SHEETS.get(i)[0].equals(name)) return i;
        SHEETS.add(new Object[] {name, 0, 0});
        return SHEETS.size() - 1;
    }

    /** Registers a sheet larger than its cells imply. */
    static String sheet(String name, int w, int h) {
        // Sets the size outright; a later imageSet can still grow it.
        SHEETS.get(sheetId(name))[1] = w;
        SHEETS.get(sheetId(name))[2] = h;
        return name;
    }

    // ==== /i [2]: list 1 sprite sheets, list 2 tile sheets, then per level the tile sheet of map
    // layers 0 and 1.

    /** Tile sheets of list 2: 16x16 tiles, 8 per row. */
    static final String[] TILE_SHEETS = {"tiles_field", "tiles_town", "tiles_objects"};
    static final int FIELD_TILES = 0, TOWN_TILES = 1, OBJECT_TILES = 2;
    static final int TILE_SHEET_W = 128, TILE_SHEET_H = 64;
    static final int LEVEL_ROWS = 98;    // levels 0..97 (area 5 starts at 97)

    /** Tile sheets {layer 0, layer 1} of a level: the combat levels 0 and 11 use the field
     *  sheet; every other level is (or redirects to) the town. */
    static int[] levelSheets(int level) {
        boolean field = level == 0 || level == 11;
        return new int[] {field ? FIELD_TILES : TOWN_TILES, OBJECT_TILES};
    }

    static void writeImageTable() throws IOException {
        Out o = new Out();
        o.s16(SHEETS.size());
        for (Object[] s : SHEETS) {
            // The listed name carries ".png" for the game; the file itself has none.
            o.utf(s[0] + ".png");
            png((String) s[0], (Integer) s[1], (Integer) s[2]);
        }
        o.s16(TILE_SHEETS.length);
        for (String t : TILE_SHEETS) {
            o.utf(t + ".png");
            png(t, TILE_SHEET_W, TILE_SHEET_H);
        }
        o.s16(LEVEL_ROWS);
        o.u8(2 + 1);                    // stored as frameCount + 1: two sheets per level
        // 98 rows of 2 bytes. Rows of unbuilt levels name the town sheet.
        for (int level = 0; level < LEVEL_ROWS; level++) {
            for (int sheet : levelSheets(level)) o.u8(sheet);
        }
        o.save("i");
    }

    // ==== /in [3], [13]: UI images for getImage(index), listed in index order {file name, w, h}.
    static final Object[][] UI_IMAGES = {
        {"area_0.png", 55, 40},       // 0  area 0 (town) button, placed off-screen
        {"area_5.png", 55, 40},       // 1  area 5 button
        {"area_2.png", 55, 40},       // 2  area 2 button
        {"star.png", 10, 10},         // 3  clear-rating star, 11 px apart
        {"area_bg.png", 240, 320},    // 4  area-select background
        {"area_4.png", 55, 40},       // 5  area 4 button
        {"area_1.png", 55, 40},       // 6  area 1 button
        {"area_marker.png", 12, 8},   // 7  area selection marker
        {"area_3.png", 55, 40},       // 8  area 3 button
        {"unused_9.png", 8, 8},       // 9  unused
        {"face_10.png", 70, 90},      // 10..18 portraits (width <= 70, text box below)
        {"face_11.png", 70, 90},
        {"face_12.png", 70, 90},
        {"face_13.png", 70, 90},
        {"face_14.png", 70, 90},
        {"face_15.png", 70, 90},
        {"face_16.png", 70, 90},
        {"face_17.png", 70, 90},
        {"face_18.png", 70, 90},
        {"skill_2.png", 18, 18},      // 19 HUD skill icon, slot 2
        {"sound.png", 56, 14},        // 20 sound on/off, 2 frames of 28x14
        {"logo_3.png", 160, 80},      // 21 intro logo 3
        {"skill_1.png", 18, 18},      // 22 HUD skill icon, slot 1
        {"icons.png", 180, 198},      // 23 item icons, 18x18 frames, 10x11 (99 equipped, 100 empty)
        {"menu_labels.png", 336, 14}, // 24 main-menu labels, 6 frames of 56x14
        {"game_over.png", 160, 80},   // 25 state-34 screen, centred
        {"skill_3.png", 18, 18},      // 26 HUD skill icon, slot 3
        {"logo_1.png", 160, 80},      // 27 intro logo 1
        {"minimap.png", 120, 12},     // 28 minimap strip: tiles 0..7, player marker, marked cell
        {"continue_off.png", 56, 14}, // 29 "continue unavailable" overlay
        {"logo_2.png", 160, 80},      // 30 intro logo 2
        {"digits.png", 60, 7},        // 31 digit strip "0123456789", 6x7 each
        {"skill_0.png", 18, 18},      // 32 HUD skill icon, slot 0
        {"menu_bg.png", 240, 320},    // 33 main-menu background
    };

    static void writeUiImages() throws IOException {
        Out o = new Out();
        // The list index is the getImage index, so rows must not be reordered.
        o.u16(UI_IMAGES.length);
        for (Object[] r : UI_IMAGES) {
            String name = (String) r[0];
            o.utf(name);
            // The file name is the listed name up to its first '.', as the game cuts it.
            png(name.substring(0, name.indexOf('.')), (Integer) r[1], (Integer) r[2]);
        }
        o.save("in");
    }

    // ==== /f [4]: bitmap font. Glyphs are size x size, two bytes per row (MSB = leftmost column).
    // Only these characters are covered; all others fall back to the phone font.
    static final String FONT_KEY = "0123456789/ ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static final int FONT_SIZE = 12;
    static final int NARROW_WIDTH = FONT_SIZE / 2;   // characters below U+00FF use the left half
    static final int BASELINE = 9;                   // leaves 2 rows for descenders

    static void writeFont() throws IOException {
        Font font = new Font(Font.MONOSPACED, Font.PLAIN, FONT_SIZE);
        // 16 columns wide because each glyph row is stored in 16 bits; only the first NARROW_WIDTH
        // are sampled.
        BufferedImage img = new BufferedImage(16, FONT_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // Measured on the unsqueezed font; in a monospaced font 'M' stands for every glyph's
        // width.
        double advance = g.getFontMetrics(font).charWidth('M');
        if (advance > NARROW_WIDTH) {    // squeeze so each glyph fits its 6-px cell
            // E.g. an advance of 7.2 gives an x scale of 6 / 7.2 = 0.83; the height stays 12.
            font = font.deriveFont(AffineTransform.getScaleInstance(NARROW_WIDTH / advance, 1));
        }
        g.setFont(font);
        ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
        for (char ch : FONT_KEY.toCharArray()) {
            g.setColor(Color.BLACK);
            // Cleared for each glyph, so no ink carries over from the one before.
            g.fillRect(0, 0, 16, FONT_SIZE);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(ch), 0, BASELINE);
            for (int y = 0; y < FONT_SIZE; y++) {
                int bits = 0;
                for (int x = 0; x < NARROW_WIDTH; x++) {
                    // The low (blue) byte above 127 counts as ink, white on black. Column x sets
                    // bit 15 - x: x 0 is 0x8000, x 5 is 0x0400.
                    if ((img.getRGB(x, y) & 0xFF) > 127) bits |= 0x8000 >> x;
                }
                // High byte first.
                glyphs.write(bits >> 8);
                glyphs.write(bits & 0xFF);
            }
        }
        g.dispose();
        Out o = new Out();
        o.utf(FONT_KEY);
        o.u8(FONT_SIZE);
        // 64 characters x 12 rows x 2 bytes = 1536 bytes.
        o.s32(glyphs.size());
        o.bytes(glyphs.toByteArray());
        o.save("f");
    }

    // ==== /tabin [5]: quests. Ids are positions; only ids 0..5 may finish (they unlock areaVisited).
    static final int KILL_COUNT = 0, COLLECT = 1;
    static final int NONE = -1;
    static final int VILLAGER_GROUP = 1;     // quest group of the town's quest giver (level 3)
    static final int KILL_SLOT = 1;          // quest counter slot: level 11's enemies count here
    // Item ids the quests and the level scripts use (see ITEMS)
    static final int REFINED_IRON = 65, OLD_LETTER = 66, RED_POTION = 70, BLUE_POTION = 71;
    static final int IRON_SWORD = 0, LEATHER_ARMOUR = 2, FLAME_SWORD = 9, MAGIC_CRYSTAL = 78;

    /**
     * {name, description ('^' breaks a line), requiredLevel, kind, requiredCount, actionSlot,
     *  gold, {required item, amount}, {reward item, amount}, group (giver), repeatable}
     */
    static final Object[][] QUEST_TABLE = {
        // 0 "Clear the monsters": "Kill 2 monsters^come back for the reward"; counter slot 1
        {"\u6e05\u9664\u602a\u7269", "\u6d88\u706d2\u53ea\u602a\u7269^\u56de\u6765\u9886\u53d6\u5956\u52b1",
            1, KILL_COUNT, 2, KILL_SLOT, 100, new int[] {NONE, 0}, new int[] {RED_POTION, 2}, VILLAGER_GROUP, 0},
        // 1 "Collect refined iron": "Bring 2 refined iron^to the villager"
        {"\u6536\u96c6\u7cbe\u94c1", "\u5e26\u67652\u5757\u7cbe\u94c1^\u4ea4\u7ed9\u6751\u6c11",
            1, COLLECT, 0, 0, 200, new int[] {REFINED_IRON, 2}, new int[] {BLUE_POTION, 1}, VILLAGER_GROUP, 0},
    };

    static void writeQuests() throws IOException {
        Out o = new Out();
        // No header bytes follow this length.
        o.u8(0);                                 // header length
        o.u16(QUEST_TABLE.length);
        for (Object[] q : QUEST_TABLE) {
            o.utf((String) q[0]);
            o.utf((String) q[1]);
            // Widths: level s16, kind u8, count u8, counter slot s16, gold s16; group and
            // repeatable are u8.
            o.s16((Integer) q[2]);
            o.u8((Integer) q[3]);
            o.u8((Integer) q[4]);
            o.s16((Integer) q[5]);
            o.s16((Integer) q[6]);
            itemSlots(o, (int[]) q[7]);
            itemSlots(o, (int[]) q[8]);
            o.u8((Integer) q[9]);
            o.u8((Integer) q[10]);
        }
        o.save("tabin");
    }

    /** Three {id + 1, amount} slots; 0 = empty. */
    static void itemSlots(Out o, int[] idAmount) throws IOException {
        for (int k = 0; k < 3; k++) {
            // Only the first of the three slots is ever filled; the other two are written empty.
            boolean used = k == 0 && idAmount[0] != NONE;
            // Stored as id + 1: red potion 70 becomes 71, NONE becomes 0. The amount is u8, so at
            // most 255.
            o.s16(used ? idAmount[0] + 1 : 0);
            o.u8(used ? idAmount[1] : 0);
        }
    }

    // ==== /itbin [6]: 80 items; the id is the position. Categories: 0 weapon, 1..5 armour slots,
    // 6 material, 7 consumable (type is the category). 9, 10, 13, 14 select skins 29..32;
    // 65 and 78 are the upgrade materials.
    static final int ITEM_COUNT = 80;
    static final int WEAPON = 0, HEAD = 1, BODY = 2, FEET = 3, RING = 4, CHARM = 5, MATERIAL = 6,
            CONSUMABLE = 7;

    /** {id, name, description, category, unlocked (0 hides it from lists and shops), price, power, defense, speed, hp, mp} */
    static final Object[][] ITEMS = {
        {0, "\u94c1\u5251", "\u666e\u901a\u7684\u5251", WEAPON, 1, 100, 10, 0, 0, 0, 0},          // iron sword
        {1, "\u76ae\u5e3d", "\u76ae\u9769\u5e3d\u5b50", HEAD, 1, 60, 0, 3, 0, 0, 0},               // leather cap
        {2, "\u76ae\u7532", "\u76ae\u9769\u62a4\u7532", BODY, 1, 80, 0, 5, 0, 0, 0},               // leather armour
        {3, "\u76ae\u9774", "\u76ae\u9769\u9774\u5b50", FEET, 1, 50, 0, 2, 1, 0, 0},               // leather boots
        {4, "\u94dc\u6212", "\u94dc\u5236\u6212\u6307", RING, 1, 90, 2, 0, 0, 20, 0},              // copper ring
        {5, "\u62a4\u7b26", "\u4fdd\u5e73\u5b89", CHARM, 1, 90, 0, 1, 0, 0, 20},                   // amulet
        {6, "\u77ed\u5200", "\u8f7b\u5de7\u7684\u5200", WEAPON, 1, 80, 8, 0, 2, 0, 0},             // dagger
        {7, "\u94c1\u76d4", "\u94c1\u5236\u5934\u76d4", HEAD, 1, 150, 0, 6, 0, 0, 0},              // iron helm
        {8, "\u94c1\u7532", "\u94c1\u5236\u62a4\u7532", BODY, 1, 200, 0, 10, 0, 0, 0},             // iron armour
        {9, "\u70c8\u7130\u5251", "\u706b\u7130\u4e4b\u5251", WEAPON, 1, 500, 25, 0, 0, 0, 0},     // flame sword (skin 29)
        {10, "\u5bd2\u51b0\u5251", "\u51b0\u971c\u4e4b\u5251", WEAPON, 1, 500, 22, 0, 1, 0, 0},    // frost sword (skin 30)
        {11, "\u94c1\u9774", "\u94c1\u5236\u9774\u5b50", FEET, 1, 120, 0, 4, 1, 0, 0},             // iron boots
        {12, "\u94f6\u6212", "\u94f6\u5236\u6212\u6307", RING, 1, 180, 4, 0, 0, 40, 0},            // silver ring
        {13, "\u96f7\u9706\u5200", "\u96f7\u7535\u4e4b\u5200", WEAPON, 1, 600, 28, 0, 2, 0, 0},    // thunder blade (skin 31)
        {14, "\u6697\u5f71\u5203", "\u6697\u5f71\u4e4b\u5203", WEAPON, 1, 800, 32, 0, 3, 0, 0},    // shadow blade (skin 32)
        {65, "\u7cbe\u94c1", "\u5347\u7ea7\u6750\u6599", MATERIAL, 1, 50, 0, 0, 0, 0, 0},          // refined iron
        {66, "\u65e7\u4fe1", "\u4e0d\u80fd\u51fa\u552e", MATERIAL, 1, 0, 0, 0, 0, 0, 0},           // old letter: price 0, cannot sell
        {70, "\u7ea2\u836f\u6c34", "\u6062\u590d300\u751f\u547d", CONSUMABLE, 1, 30, 0, 0, 0, 300, 0}, // red potion
        {71, "\u84dd\u836f\u6c34", "\u6062\u590d50\u6cd5\u529b", CONSUMABLE, 1, 40, 0, 0, 0, 0, 50},  // blue potion
        {78, "\u9b54\u6676", "\u5347\u7ea7\u6750\u6599", MATERIAL, 1, 120, 0, 0, 0, 0, 0},         // magic crystal
    };
    /** Every id not in ITEMS: "Item <id>", "Ordinary item", category 1 + id % 6, price 10. */
    static final String FILLER_NAME = "\u9053\u5177", FILLER_TEXT = "\u666e\u901a\u9053\u5177";

    static void writeItems() throws IOException {
        Object[][] table = new Object[ITEM_COUNT][];
        for (int id = 0; id < ITEM_COUNT; id++) {
            // Filler row: id 20 gets category 1 + 20 % 6 = 3 and price 10.
            table[id] = new Object[] {id, FILLER_NAME + id, FILLER_TEXT, 1 + id % 6, 1, 10, 0, 0, 0, 0, 0};
        }
        // ITEMS rows replace the filler by id; an id of 80 or more throws.
        for (Object[] item : ITEMS) table[(Integer) item[0]] = item;
        Out o = new Out();
        o.u8(0);                                 // header length
        o.u16(ITEM_COUNT);
        for (Object[] it : table) {
            o.utf((String) it[1]);
            o.utf((String) it[2]);
            o.u8((Integer) it[3]);               // category
            o.u8((Integer) it[3]);               // type = category
            o.u8((Integer) it[4]);               // unlocked
            for (int f = 5; f <= 10; f++) o.s16((Integer) it[f]);   // price .. mp
            // The icon frame is the item id, inside image 23's 110 frames.
            o.u16((Integer) it[0]);              // icon: frame of image 23
        }
        o.save("itbin");
    }

    // ==== Levels: /s [9] (tile layers) and /map [10] (actors), indexed files [1] of 98 entries.
    // Real entries: 0, 3, 11; every other entry redirects to 3 (the town).
    static final int MAP_COLS = 20, MAP_ROWS = 25, TILE = 16;
    static final int FLOOR_TILE = 0, WALL_TILE = 8;    // tile numbers in the layer's sheet
    static final int FREE = 0, WALL = 1;               // logic layer (layer 2) values

    // Actor types (the record's first field)
    static final int SCENERY = 0, PLAYER_START = 1, ENEMY = 2, BOSS = 3, EXIT = 4, PERSON = 5,
            TRIGGER_AREA = 6;
    static final int AREA_SELECT = -1;                 // exit target: the area select screen
    static final int TOWN_LEVEL = 3;                   // the hub; every unbuilt level redirects here

    // Script opcodes (Actor.java runs them). A trigger is {{triggerId}, {op, arg...}, ...};
    // "text" arguments are text ids of dialogTexts (0..405, global: level 0 uses 0..19,
    // level 3 20..79, level 11 80..99).
    static final int TALK = 0;       // speaker(text) text portrait(0..8) right(0/1): a person speaks
    static final int STORY = 1;      // text text ...: full-screen story pages
    static final int CHOICE = 2;     // switch text text ...: a choice list; the row index goes to switch
    static final int IF = 3;         // switch value count: unless switch == value, skip count actions
    static final int SET = 4;        // switch value
    static final int BUY = 5;        // itemId itemId ...: shop, buying those items
    static final int SELL = 6;       // shop, selling the player's items
    static final int UPGRADE = 7;    // the smith's weapon upgrade
    static final int QUESTS = 8;     // group title(text) speaker(text) portrait text...: one line per quest of the group
    static final int TURN_IN = 9;    // group speaker(text) portrait text...: one thanks line per quest of the group
    static final int KEY = 10;       // bitIndex text pos: key prompt (hold that key); pos 0/1/2 band position
    static final int GOLD = 11;      // amount text: give gold, message bar text
    static final int ITEM = 12;      // itemId amount text: give an item, message bar text
    static final int UNLOCK = 13;    // area (1..5) of the area select
    static final int RATING = 14;    // title(text): the level's rating window
    static final int HIDE = 15;      // hide the scene actors
    static final int SHOW = 16;      // show them again
    static final int FADE = 17;      // fade the game back in after a story
    /** Argument kinds per opcode, checked by checkScript: n number, t text id, '+' = the previous
     *  kind once or more. */
    static final String[] OP_ARGS = {
        "ttnn", "t+", "nt+", "nnn", "nn", "n+", "", "", "nttnt+", "ntnt+", "ntn", "nt", "nnt", "n", "t", "", "", "",
    };
    static final int FIRST_STORY_SWITCH = 3, LAST_STORY_SWITCH = 49;   // of the 100 switches
    static final int TEXT_ID_COUNT = 406;

    // Story switches
    static final int SW_PROLOGUE_DONE = 3;   // 1 once the prologue has been shown
    static final int SW_ELDER_ANSWER = 4;    // the elder's choice: 0 yes, 1 no
    static final int SW_SHOP_CHOICE = 5;     // the shopkeeper's choice: 0 buy, 1 sell
    static final int SW_ELDER_GIFT = 6;      // 1 once the elder has given his gold
    static final int SW_SMITH_GIFT = 7;      // 1 once the smith has given his refined iron
    // Trigger ids (the actor record's trigger field)
    static final int TRG_PROLOGUE = 1, TRG_ELDER = 10, TRG_VILLAGER = 11, TRG_SHOP = 12, TRG_SMITH = 13,
            TRG_RATING = 20;
    // Script arguments
    static final int KEY_UP = 2, KEY_FIRE = 4;           // key bit indices for KEY
    static final int BAND_MIDDLE = 1;                    // KEY band position
    static final int PORTRAIT_ELDER = 0, PORTRAIT_VILLAGER = 1;
    static final int LEFT = 0;                           // TALK: portrait on the left
    static final int AREA_1 = 1;
    static final int PERSON_SET = 43;                    // town people
    static final int TRIGGER_SET = 51;                   // 16x16 set for trigger areas (never seen)

    /**
     * One built level: the source of its /s and /map entries.
     */
    static class Level {
        int index;
        int[] spawnSets;
        int[] start;          // {minimap column, minimap row}
        int[][] walls;        // inner wall blocks {col, row, w, h}; the border is always wall
        int[][] actors;       // {type, set, x, y, action, flags, hp, trigger, target}
        Object[][] texts;     // {text id, text}
        int[][][] triggers;   // {{trigger id}, {op, arg...}, ...}

        Level(int index, int[] spawnSets, int[] start, int[][] walls, int[][] actors,
                Object[][] texts, int[][][] triggers) {
            this.index = index;
            this.spawnSets = spawnSets;
            this.start = start;
            this.walls = walls;
            this.actors = actors;
            this.texts = texts;
            this.triggers = triggers;
        }
    }

    /**
     * Index is the row in the 98-entry files. Text ids stay inside each level's global range.
     */
    static final Level[] LEVELS = {
        new Level(0, new int[] {28, 40, 41, 42}, new int[] {1, 1},        // first combat level (prologue)
            new int[][] {{8, 4, 2, 2}, {14, 10, 3, 1}, {3, 17, 2, 3}, {16, 20, 2, 2}},
            new int[][] {
                // type        set  x    y    act flags hp  trigger target
                {PLAYER_START, 1,   64,  96,  0,  0,    0,  NONE,   NONE},
                {ENEMY,        40,  200, 120, 0,  0,    60, NONE,   NONE},
                {ENEMY,        40,  96,  220, 0,  0,    60, NONE,   NONE},
                {ENEMY,        40,  240, 260, 0,  0,    60, NONE,   NONE},
                {BOSS,         41,  160, 320, 0,  0,    200, NONE,  NONE},
                {EXIT,         42,  160, 376, 0,  0,    0,  NONE,   TOWN_LEVEL},
                {TRIGGER_AREA, TRIGGER_SET, 48, 48, 0, 0, 0, TRG_PROLOGUE, NONE},   // runs on the first tick
            },
            new Object[][] {
                {0, "\u9b54\u7269\u4fb5\u5165\u4e86\u8fb9\u5883\u7684\u6751\u5e84\u3002"},   // "Monsters have invaded the border village."
                {1, "\u5e74\u8f7b\u7684\u5251\u58eb\u62ff\u8d77\u4e86\u5251\u3002"},         // "A young swordsman takes up his sword."
                {2, "\u6309\u4f4f\u4e0a\u952e\u884c\u8d70"},                                 // "Hold UP to walk"
                {3, "\u6309\u786e\u5b9a\u952e\u653b\u51fb"},                                 // "Press FIRE (the OK key) to attack"
            },
            new int[][][] {
                {{TRG_PROLOGUE},                                   // the prologue, once
                    {IF, SW_PROLOGUE_DONE, 0, 7},                  // already shown: skip the rest
                    {HIDE},
                    {STORY, 0, 1},                                 // two story pages
                    {FADE},                                        // the game fades back in
                    {KEY, KEY_UP, 2, BAND_MIDDLE},                 // "Hold UP to walk"
                    {KEY, KEY_FIRE, 3, BAND_MIDDLE},               // "Press FIRE to attack"
                    {SHOW},                                        // the enemies wait through the prompts
                    {SET, SW_PROLOGUE_DONE, 1}},
            }),
        new Level(3, new int[] {28, 42, 43}, new int[] {0, 0},             // the town
            new int[][] {{3, 3, 4, 3}, {13, 14, 4, 3}, {3, 16, 3, 3}},
            new int[][] {
                // type        set         x    y    act flags hp  trigger       target
                {PLAYER_START, 1,          160, 200, 0,  0,    0,  NONE,         NONE},
                {EXIT,         42,         160, 48,  1,  0,    0,  NONE,         AREA_SELECT},
                {EXIT,         42,         160, 376, 1,  0,    0,  NONE,         AREA_SELECT},
                {PERSON,       PERSON_SET, 96,  128, 0,  0,    0,  TRG_ELDER,    NONE},   // the elder (col 6, row 8)
                {PERSON,       PERSON_SET, 240, 120, 0,  0,    0,  TRG_VILLAGER, NONE},   // the quest giver (col 15, row 7)
                {PERSON,       PERSON_SET, 80,  232, 0,  0,    0,  TRG_SHOP,     NONE},   // the shopkeeper (col 5, row 14)
                {PERSON,       PERSON_SET, 272, 216, 0,  0,    0,  TRG_SMITH,    NONE},   // the smith (col 17, row 13)
            },
            new Object[][] {
                // the elder
                {20, "\u957f\u8001"},                                                      // "Elder"
                {21, "\u9b54\u7269\u5360\u636e\u4e86\u4e1c\u8fb9\u7684\u68ee\u6797\uff0c\u4f60\u613f\u610f\u53bb\u770b\u770b\u5417\uff1f"},
                                                                                           // "Monsters hold the eastern forest. Will you go and look?"
                {22, "\u662f"},                                                            // "Yes"
                {23, "\u5426"},                                                            // "No"
                {24, "\u83b7\u5f97100\u91d1\u5e01"},                                       // "Got 100 gold"
                // the quest giver (group 1)
                {30, "\u6751\u6c11"},                                                      // "Villager"
                {31, "\u6751\u6c11\u7684\u59d4\u6258"},                                    // "The villager's requests"
                {32, "\u68ee\u6797\u91cc\u7684\u602a\u7269\u8d8a\u6765\u8d8a\u591a\u4e86\uff0c\u5e2e\u6211\u6d88\u706d\u4e24\u53ea\u5427\u3002"},
                                                                                           // quest 0: "More and more monsters in the forest; kill two for me."
                {33, "\u6211\u9700\u8981\u4e24\u5757\u7cbe\u94c1\u6765\u4fee\u7406\u519c\u5177\u3002"},
                                                                                           // quest 1: "I need two refined iron to mend my tools."
                {34, "\u8c22\u8c22\u4f60\uff0c\u68ee\u6797\u5b89\u5168\u591a\u4e86\uff01"}, // quest 0 thanks: "Thank you, the forest is much safer!"
                {35, "\u592a\u597d\u4e86\uff0c\u8fd9\u4e9b\u7cbe\u94c1\u6b63\u5408\u7528\u3002"}, // quest 1 thanks: "Great, this iron is just what I needed."
                // the shopkeeper
                {40, "\u8d2d\u4e70"},                                                      // "Buy"
                {41, "\u51fa\u552e"},                                                      // "Sell"
                // the smith
                {50, "\u83b7\u5f97\u7cbe\u94c1"},                                          // "Got refined iron"
            },
            new int[][][] {
                {{TRG_ELDER},
                    {TALK, 20, 21, PORTRAIT_ELDER, LEFT},          // Elder: "... Will you go and look?"
                    {IF, SW_ELDER_GIFT, 0, 5},                     // the gift given: only the talk
                    {CHOICE, SW_ELDER_ANSWER, 22, 23},             // "Yes" / "No"
                    {IF, SW_ELDER_ANSWER, 0, 3},                   // "No": skip the reward
                    {UNLOCK, AREA_1},
                    {GOLD, 100, 24},                               // "Got 100 gold"
                    {SET, SW_ELDER_GIFT, 1}},
                {{TRG_VILLAGER},
                    {TURN_IN, VILLAGER_GROUP, 30, PORTRAIT_VILLAGER, 34, 35},       // thanks for quest 0, 1
                    {QUESTS, VILLAGER_GROUP, 31, 30, PORTRAIT_VILLAGER, 32, 33}},   // lines for quest 0, 1
                {{TRG_SHOP},
                    {CHOICE, SW_SHOP_CHOICE, 40, 41},              // "Buy" / "Sell"
                    {IF, SW_SHOP_CHOICE, 0, 1},
                    {BUY, RED_POTION, BLUE_POTION, REFINED_IRON, OLD_LETTER, FLAME_SWORD, IRON_SWORD,
                        LEATHER_ARMOUR, MAGIC_CRYSTAL},
                    {IF, SW_SHOP_CHOICE, 1, 1},
                    {SELL}},
                {{TRG_SMITH},
                    {UPGRADE},
                    {IF, SW_SMITH_GIFT, 0, 2},                     // the gift given: only the upgrade
                    {ITEM, REFINED_IRON, 1, 50},                   // "Got refined iron"
                    {SET, SW_SMITH_GIFT, 1}},
            }),
        new Level(11, new int[] {28, 40, 42}, new int[] {0, 0},            // area 1, first level
            new int[][] {{6, 9, 6, 1}, {12, 16, 1, 4}},
            new int[][] {
                // type        set  x    y    act flags hp  trigger     target
                {PLAYER_START, 1,   64,  96,  0,  0,    0,  NONE,       NONE},
                {ENEMY,        40,  200, 140, 0,  0,    60, NONE,       KILL_SLOT},   // counts for quest 0
                {ENEMY,        40,  120, 260, 0,  0,    60, NONE,       KILL_SLOT},
                {EXIT,         42,  160, 376, 0,  0,    0,  TRG_RATING, TOWN_LEVEL},  // rating when it opens
            },
            new Object[][] {
                {80, "\u68ee\u6797\u5165\u53e3"},                                          // "Forest entrance"
            },
            new int[][][] {
                {{TRG_RATING},
                    {RATING, 80}},                                 // "Forest entrance"
            }),
    };

    static void writeLevels() throws IOException {
        byte[][] tiles = new byte[LEVEL_ROWS][];
        byte[][] maps = new byte[LEVEL_ROWS][];
        // Only LEVELS fill rows; the others stay null and redirect to the town.
        for (Level lv : LEVELS) {
            boolean[][] wall = wallGrid(lv);
            tiles[lv.index] = tileLayers(wall);
            maps[lv.index] = mapEntry(lv, wall);
        }
        // Entry 0 is level 0, so the container's first entry is a real one.
        save("s", indexed(tiles, TOWN_LEVEL));
        save("map", indexed(maps, TOWN_LEVEL));
    }

    static boolean[][] wallGrid(Level lv) {
        boolean[][] wall = new boolean[MAP_ROWS][MAP_COLS];
        for (int r = 0; r < MAP_ROWS; r++) {
            for (int c = 0; c < MAP_COLS; c++) {
                // Border rows and columns are always wall.
                wall[r][c] = r == 0 || c == 0 || r == MAP_ROWS - 1 || c == MAP_COLS - 1;
            }
        }
        for (int[] b : lv.walls) {
            for (int r = b[1]; r < b[1] + b[3]; r++) {
                // Blocks are {col, row, w, h}; a block past row 24 or column 19 throws.
                for (int c = b[0]; c < b[0] + b[2]; c++) wall[r][c] = true;
            }
        }
        return wall;
    }

    /** 3 layers of 20x25 16x16 cells: floor tiles, object tiles on walls, logic bytes. */
    static byte[] tileLayers(boolean[][] wall) throws IOException {
        Out o = new Out();
        o.u8(3);
        for (int layer = 0; layer < 3; layer++) {
            o.u8(0);                               // flag (1 on the last layer = 16x8 tiles)
            o.s16(MAP_COLS);
            o.s16(MAP_ROWS);
            o.u8(TILE);
            o.u8(TILE);
            // The tile layers take an s16 per cell; the logic layer takes one byte per cell.
            for (int r = 0; r < MAP_ROWS; r++) {
                for (int c = 0; c < MAP_COLS; c++) {
                    if (layer == 0) o.s16(FLOOR_TILE + 1);                  // tile + 1
                    else if (layer == 1) o.s16(wall[r][c] ? WALL_TILE + 1 : 0);  // 0 = empty
                    else o.u8(wall[r][c] ? WALL : FREE);
                }
            }
        }
        return o.toByteArray();
    }

    /** Header, texts, actors [10]; then 0 layers and the trigger scripts. */
    static byte[] mapEntry(Level lv, boolean[][] wall) throws IOException {
        checkScripts(lv);
        Out o = new Out();
        o.u8(0);                                   // tcount: no map bytes
        o.u8(lv.start.length);                     // pcount
        o.s16(lv.spawnSets.length);
        for (int s : lv.spawnSets) o.s16(s);
        for (int p : lv.start) o.s16(p);
        o.s16(lv.texts.length);                    // dcount
        for (Object[] t : lv.texts) o.u16((Integer) t[0]);    // all the ids first,
        for (Object[] t : lv.texts) o.utf((String) t[1]);     // then all the texts
        o.s16(lv.actors.length);
        for (int[] a : lv.actors) {
            // Actors are placed in pixels: (96,128) is column 6, row 8. An x of 320 or more, or a
            // y of 400 or more, throws out of range.
            if (wall[a[3] / TILE][a[2] / TILE]) throw new IllegalStateException("actor in a wall, level " + lv.index);
            // Nine s16 fields each; NONE is written as 0xFFFF.
            for (int v : a) o.s16(v);
        }
        o.u8(0);                                   // readLayers: no entries
        o.u8(lv.triggers.length);                  // readTriggers: s8 count
        for (int[][] trigger : lv.triggers) {
            o.s16(trigger[0][0]);                  // id
            o.s16(trigger.length - 1);             // action count
            for (int k = 1; k < trigger.length; k++) {
                int[] action = trigger[k];
                o.u8(action[0]);                   // op
                o.u8(action.length - 1);           // argc
                // Arguments are s16, which fits the item ids, amounts and text ids.
                for (int j = 1; j < action.length; j++) o.s16(action[j]);
            }
        }
        return o.toByteArray();
    }

    static final Set<Integer> TEXT_IDS_USED = new HashSet<Integer>();

    /** Checks a level's texts and scripts: text ids unique over all levels, every argument of the
     *  kind OP_ARGS gives, text arguments defined in this level, switches in the story range,
     *  IF skips inside the script, one quest text per quest of the group, actor triggers defined. */
    static void checkScripts(Level lv) {
        String where = "level " + lv.index + ": ";
        Set<Integer> texts = new HashSet<Integer>();
        for (Object[] t : lv.texts) {
            int id = (Integer) t[0];
            // TEXT_IDS_USED spans all levels, so ids are unique across the game; checking one
            // level twice would fail.
            if (id < 0 || id >= TEXT_ID_COUNT || !TEXT_IDS_USED.add(id)) throw new IllegalStateException(where + "bad or repeated text id " + id);
            texts.add(id);
        }
        // The count is read back as a signed byte, so 127 is the most.
        if (lv.triggers.length > 127) throw new IllegalStateException(where + "too many triggers");
        Set<Integer> triggerIds = new HashSet<Integer>();
        for (int[][] trigger : lv.triggers) {
            if (!triggerIds.add(trigger[0][0])) throw new IllegalStateException(where + "repeated trigger " + trigger[0][0]);
            String in = where + "trigger " + trigger[0][0] + ": ";
            for (int k = 1; k < trigger.length; k++) {
                int[] a = trigger[k];
                int op = a[0];
                if (op < 0 || op >= OP_ARGS.length) throw new IllegalStateException(in + "bad op " + op);
                String kinds = OP_ARGS[op];
                boolean repeat = kinds.endsWith("+");
                int fixed = repeat ? kinds.length() - 1 : kinds.length();
                int argc = a.length - 1;
                // '+' ops take at least the fixed kinds: "nt+" needs 2 or more arguments. Ops
                // without '+' take exactly as many as their kinds.
                if (repeat ? argc < fixed : argc != fixed) throw new IllegalStateException(in + "op " + op + " takes " + kinds);
                for (int j = 1; j <= argc; j++) {
                    // Past the fixed kinds the last one repeats: in "nt+", argument 4 is a 't'.
                    char kind = kinds.charAt(Math.min(j - 1, fixed - 1));
                    if (kind == 't' && !texts.contains(a[j])) throw new IllegalStateException(in + "text " + a[j] + " not in the level");
                }
                if ((op == CHOICE || op == IF || op == SET) && (a[1] < FIRST_STORY_SWITCH || a[1] > LAST_STORY_SWITCH)) {
                    throw new IllegalStateException(in + "switch " + a[1] + " outside the story switches");
                }
                // An IF at action k that skips a[3] reaches action k + a[3], which must exist. The
                // prologue's IF at 1 skips 7 and reaches action 8 of 8.
                if (op == IF && k + a[3] >= trigger.length) throw new IllegalStateException(in + "IF skips past the end");
                if (op == QUESTS || op == TURN_IN) {
                    // Fixed arguments come before the lines: 4 for QUESTS (group, title, speaker,
                    // portrait), 3 for TURN_IN. The villager's 6-argument QUESTS leaves 2 lines
                    // for the 2 quests of group 1.
                    int lines = argc - (op == QUESTS ? 4 : 3);
                    if (lines != questsInGroup(a[1])) throw new IllegalStateException(in + "one text per quest of group " + a[1]);
                }
            }
        }
        for (int[] actor : lv.actors) {
            int trigger = actor[7];
            // Every actor's trigger must be defined in its own level.
            if (trigger != NONE && !triggerIds.contains(trigger)) throw new IllegalStateException(where + "no trigger " + trigger);
            if (actor[0] == TRIGGER_AREA && actor[1] != TRIGGER_SET) throw new IllegalStateException(where + "trigger area set");
        }
    }

    /**
     * Counts quests by giver group, column 9 of the table.
     */
    static int questsInGroup(int group) {
        int n = 0;
        for (Object[] q : QUEST_TABLE) if ((Integer) q[9] == group) n++;
        return n;
    }

    /**
     * Indexed container [1]: u16 n, n x {s32 end, s16 redirect}, then the data of the real
     * entries in order. Null entries redirect to entry `target`; their own end is the previous
     * end, as entry k+1 starts at entry k's end. Entry 0 must be real.
     */
    static byte[] indexed(byte[][] entries, int target) throws IOException {
        // E.g. entries {A of 40 bytes, null, B of 60} with target 3 give ends 40, 40, 100 and
        // redirects -1, 3, -1.
        Out table = new Out();
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        table.u16(entries.length);
        for (byte[] e : entries) {
            // A null entry adds no data, so its end repeats the previous end.
            if (e != null) blob.write(e);
            table.s32(blob.size());
            // -1 marks a real entry.
            table.s16(e != null ? -1 : target);
        }
        table.bytes(blob.toByteArray());
        return table.toByteArray();
    }

    // ==== /mm0../mm5 [11]: 3x3 minimap per area. Cell = strip tile + 1 (tiles 0..7, 0 = empty);
    // block 2 marks one cell. Levels' startPositions lie inside (level 0 {1,1}, 3 and 11 {0,0}).
    /** Per area: {9 cells row by row}, {marked column, marked row}. */
    static final int[][][] MINIMAPS = {
        {{1, 2, 3, 4, 5, 6, 7, 8, 1}, {2, 2}},    // area 0: town and first level
        {{2, 2, 3, 1, 4, 5, 6, 7, 8}, {2, 0}},    // area 1
        {{3, 1, 2, 4, 4, 5, 6, 7, 8}, {1, 2}},    // area 2
        {{4, 5, 6, 1, 2, 3, 7, 8, 8}, {0, 2}},    // area 3
        {{5, 6, 7, 8, 1, 2, 3, 4, 4}, {2, 1}},    // area 4
        {{6, 7, 8, 1, 2, 3, 4, 5, 5}, {1, 1}},    // area 5
    };
    static final int MM_SIZE = 3, MM_U8 = 1;

    static void writeMinimaps() throws IOException {
        for (int area = 0; area < MINIMAPS.length; area++) {
            Out o = new Out();
            mmHeader(o);
            // Block 1: the 9 cells row by row, each a strip tile + 1.
            for (int v : MINIMAPS[area][0]) o.u8(v);
            mmHeader(o);                                   // block 2: same header, 1 byte per cell
            int[] mark = MINIMAPS[area][1];
            for (int r = 0; r < MM_SIZE; r++) {
                // mark is {column, row}: area 0's {2,2} sets the last cell.
                for (int c = 0; c < MM_SIZE; c++) o.u8(c == mark[0] && r == mark[1] ? 1 : 0);
            }
            o.save("mm" + area);
        }
    }

    static void mmHeader(Out o) throws IOException {
        o.u8(0);           // ignored
        o.u8(MM_U8);       // cell format
        o.s16(0);          // ignored
        o.s16(0);          // ignored
        o.s16(MM_SIZE);    // width
        o.s16(MM_SIZE);    // height
    }

    // ==== Output helpers
    static final Set<String> WRITTEN = new HashSet<String>();
    static final Set<String> TRANSLUCENT = new HashSet<String>();
    static int colourIndex;

    /** A flat PNG, each image its own colour (hues spaced by the golden ratio). */
    static void png(String name, int w, int h) throws IOException {
        // Colours follow call order, so adding or moving an image changes the colour of every
        // later one.
        float hue = (colourIndex * 0.618034f) % 1f;
        int argb = Color.HSBtoRGB(hue, colourIndex % 2 == 0 ? 0.55f : 0.8f, colourIndex % 3 == 0 ? 0.6f : 0.85f);
        colourIndex++;
        // Translucent images get alpha 0x80; all others are opaque.
        argb = TRANSLUCENT.contains(name) ? (argb & 0xFFFFFF) | 0x80000000 : argb | 0xFF000000;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        if (name.equals("hud_top")) {
            for (int[] r : HUD_TOP_WINDOWS) {
                // Pixel value 0 is fully transparent, so the bars drawn under hud_top show through
                // these windows.
                for (int y = r[1]; y < r[1] + r[3]; y++) for (int x = r[0]; x < r[0] + r[2]; x++) img.setRGB(x, y, 0);
            }
        }
        // The file is written without an extension; its name must be new and hold no dot.
        checkName(name);
        // ImageIO.write returns false when no writer exists for the format.
        if (!ImageIO.write(img, "png", new File(outDir, name))) throw new IOException("no PNG writer");
    }

    static void save(String name, byte[] data) throws IOException {
        checkName(name);
        FileOutputStream f = new FileOutputStream(new File(outDir, name));
        f.write(data);
        f.close();
    }

    static void checkName(String name) {
        // Every output file is written once; a repeated name throws instead of overwriting.
        if (name.indexOf('.') >= 0 || !WRITTEN.add(name)) throw new IllegalStateException("bad or repeated name " + name);
    }

    static Set<Integer> set(Integer... values) {
        return new HashSet<Integer>(java.util.Arrays.asList(values));
    }

    /** Big-endian writer. */
    static class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(buf);

        /**
         * Takes signed or unsigned values: writeByte keeps the low 8 bits, so -1 and 255 both
         * write 0xFF.
         */
        void u8(int v) throws IOException { if (v < -128 || v > 255) throw new IllegalArgumentException("byte " + v); d.writeByte(v); }
        /**
         * The same for 16 bits: -1 and 65535 both write 0xFFFF.
         */
        void s16(int v) throws IOException { if (v < -32768 || v > 65535) throw new IllegalArgumentException("short " + v); d.writeShort(v); }
        /**
         * The check is the same as for s16; only the name differs.
         */
        void u16(int v) throws IOException { s16(v); }
        void s32(int v) throws IOException { d.writeInt(v); }
        /**
         * writeUTF writes a u16 byte length, then modified UTF-8; past 65535 encoded bytes it
         * throws.
         */
        void utf(String s) throws IOException { d.writeUTF(s); }
        void bytes(byte[] b) throws IOException { d.write(b); }
        byte[] toByteArray() { return buf.toByteArray(); }
        void save(String name) throws IOException { DataGen.save(name, toByteArray()); }
    }
}
