/*
 * Drives the character menu of a running game through the emulator by key presses, and reads the
 * game's fields back by reflection after each step. The class setup starts a new game past the
 * prologue, and the ordered tests then share that one game: each leaves the screens as the next
 * one expects. The third test starts a second new game to reach the town, and the last test saves
 * there, returns to the main menu and loads the slot back. The helpers read item counts from the
 * canvas's items array and move the menu cursor down until a given row is selected.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The character menu, the bag and the equipment, then a save, a return to the menu and a load. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CharacterTest {

    @BeforeAll
    static void start() throws Exception {
        // LevelTest.newGame leaves the player in level 0 with no screen open, which the first test
        // relies on.
        LevelTest.newGame();
    }

    static Object item(int id) throws Exception {
        // Items are indexed by id in the canvas's items array, and each entry has its own count,
        // equipped and level fields, read here and below.
        return ((Object[]) Emu.get("items"))[id];
    }

    static int count(int id) throws Exception {
        return ((Number) Emu.get(item(id), "count")).intValue();
    }

    static void row(int row) throws Exception {
        // At most six DOWN presses are made, so a row the cursor never reaches fails the assertion
        // below instead of looping forever.
        for (int i = 0; i < 6 && Emu.getInt("selectedOption") != row; i++) {
            Emu.key(Emu.DOWN);
        }
        assertEquals(row, Emu.getInt("selectedOption"));
        // CONFIRM opens the selected row, and each caller checks what it opened.
        Emu.key(Emu.CONFIRM);
    }

    @Test
    @Order(1)
    void townAndSaveRowsDoNothingOnLevelZero() throws Exception {
        // the prologue's screens are gone, so the menu rows are drawn again
        assertTrue(((Boolean) Emu.get("drawOptions")).booleanValue());
        Emu.key(Emu.CONFIRM);
        // CONFIRM in the level opens the character menu, state 22, and waitState also waits for
        // active2 to clear.
        Emu.waitState(22, 5000);
        row(4);
        row(5);
        // On level 0, rows 4 and 5 open no component and leave both the state and the level
        // unchanged.
        assertNull(Emu.call("getTopComponent"));
        assertEquals(22, Emu.getInt("currentState"));
        assertEquals(0, Emu.getInt("currentLevel"));
    }

    @Test
    @Order(2)
    void aStatPointIsSpent() throws Exception {
        // goldBonus acts as the stock of unspent stat points: one confirm on the stat screen takes
        // one point, adds one stamina and adds ten to scoreC.
        int points = Emu.getInt("goldBonus");
        int stamina = Emu.getInt("stamina");
        int score = Emu.getInt("scoreC");
        row(0);
        assertNotNull(Emu.call("getTopComponent"));
        Emu.key(Emu.CONFIRM);
        assertEquals(points - 1, Emu.getInt("goldBonus"));
        assertEquals(stamina + 1, Emu.getInt("stamina"));
        assertEquals(score + 10, Emu.getInt("scoreC"));
        // BACK closes the stat screen, so the next test starts from the bare menu.
        Emu.key(Emu.BACK);
        assertNull(Emu.call("getTopComponent"));
    }

    @Test
    @Order(3)
    void equippingAWeaponChangesTheSkinAndTheSkills() throws Exception {
        // the flame sword, bought in the town's shop with the 500 gold of a new game
        Emu.key(Emu.BACK);
        Emu.waitState(10, 5000);
        Emu.call("newGame", false);
        // A second new game is started by a direct call rather than through the menu, and
        // waitLevel(3) waits until it reaches the town.
        LevelTest.waitLevel(3);
        TownTest.buy(4);
        // After the purchase, the asserts show that the bought item is item 9 and that it cost all
        // of the gold.
        assertEquals(1, count(9));
        assertEquals(0, Emu.getInt("gold"));
        Emu.key(Emu.CONFIRM);
        Emu.waitState(22, 5000);
        row(1);
        Emu.key(Emu.CONFIRM);
        // the item menu: 装备 is the first row
        Emu.key(Emu.FIRE);
        // currentArea and the player's skin follow the equipped weapon: both are 29 with the sword
        // on, and currentArea is back to 28 once it is taken off.
        assertEquals(29, Emu.getInt("currentArea"));
        assertEquals(29, ((Number) Emu.get(LevelTest.player(), "skin")).intValue());
        // assertSame checks that skillsForClass returns the very entry of levelStats, index 1 with
        // the weapon on and index 0 without it.
        assertSame(((Object[]) Emu.get("levelStats"))[1], Emu.call("skillsForClass"));
        assertTrue(((Boolean) Emu.get(item(9), "equipped")).booleanValue());
        // taken off again: the default skin and skills
        Emu.key(Emu.CONFIRM);
        Emu.key(Emu.FIRE);
        assertEquals(28, Emu.getInt("currentArea"));
        assertSame(((Object[]) Emu.get("levelStats"))[0], Emu.call("skillsForClass"));
        // a weapon of a higher grade than the player's level is refused with a message
        item(9).getClass().getField("level").setInt(item(9), 5);
        Emu.key(Emu.CONFIRM);
        Emu.key(Emu.FIRE);
        assertFalse(((Boolean) Emu.get(item(9), "equipped")).booleanValue());
        Emu.key(Emu.BACK);
        Emu.key(Emu.BACK);
        Emu.key(Emu.BACK);
        // Three BACK presses are needed before no component is left open.
        assertNull(Emu.call("getTopComponent"));
    }

    @Test
    @Order(4)
    void aPotionIsUsedAndAnAmountDiscarded() throws Exception {
        // Three of item 70 are added by a direct call, so the bag has a potion to use.
        Emu.call("addItemAmount", 70, 3, false);
        Object player = LevelTest.player();
        // HP is lowered to 100 so that the potion's effect shows: after one use it is 400, and the
        // count drops from 3 to 2.
        player.getClass().getField("hp").setInt(player, 100);
        row(2);
        Emu.key(Emu.CONFIRM);
        Emu.key(Emu.FIRE);
        assertEquals(400, LevelTest.of(player, "hp"));
        assertEquals(2, count(70));
        Emu.key(Emu.CONFIRM);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        // Two DOWN presses pick the third row of the item menu, the one that opens the amount
        // menu.
        Emu.key(Emu.FIRE);
        // the amount menu starts at one
        Emu.key(Emu.CONFIRM);
        assertEquals(1, count(70));
        Emu.key(Emu.BACK);
        assertNull(Emu.call("getTopComponent"));
    }

    @Test
    @Order(5)
    void withNoQuestTheListSaysSo() throws Exception {
        row(3);
        assertNotNull(Emu.call("getTopComponent"));
        // activeList is the list the quest screen shows, and its size is zero when no quest has
        // been taken.
        assertEquals(0, ((Number) Emu.get(Emu.get("activeList"), "size")).intValue());
        Emu.key(Emu.BACK);
        assertNull(Emu.call("getTopComponent"));
        Emu.key(Emu.BACK);
        // A second BACK leaves the character menu for the level, state 10.
        Emu.waitState(10, 5000);
    }

    @Test
    @Order(6)
    void aSaveInTownLoadsBackFromTheMainMenu() throws Exception {
        Emu.call("newGame", false);
        LevelTest.waitLevel(3);
        // The 777 gold is a marker: it is saved, overwritten with 1 after the save, and must come
        // back on load.
        Emu.set("gold", 777);
        Object player = LevelTest.player();
        int level = LevelTest.of(player, "level");
        int stamina = Emu.getInt("stamina");
        Emu.key(Emu.CONFIRM);
        Emu.waitState(22, 5000);
        row(5);
        // Row 5 saves outside level 0, and CONFIRM picks a slot in the slot picker.
        Emu.key(Emu.CONFIRM);
        // the success box closes the slot picker with it
        Emu.key(Emu.CONFIRM);
        assertNull(Emu.call("getTopComponent"));
        Emu.key(Emu.BACK);
        Emu.waitState(10, 5000);
        Emu.set("gold", 1);
        // Gold and the potion count change after the save, so the checks after the load only pass
        // if the saved values were restored.
        Emu.call("addItemAmount", 70, 5, false);
        Emu.key(Emu.BACK);
        Emu.waitState(20, 5000);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.CONFIRM);
        Emu.waitState(4, 10000);
        // BACK from the level opens the options, state 20, and DOWN with CONFIRM picks the row
        // that returns to the main menu, state 4; menuIndex 1 shows the cursor starting on
        // continue.
        assertEquals(1, Emu.getInt("menuIndex"));
        // the slot summary: name and level
        assertEquals(Emu.get("playerName"), ((String[]) Emu.get("recordNames"))[0]);
        assertEquals(level, ((short[]) Emu.get("recordLevels"))[0]);
        // as on a fresh start, no player is left from the game before
        Emu.type("Actor").getField("player").set(null, null);
        Emu.key(Emu.FIRE);
        // Two FIRE presses continue and load the slot.
        Emu.key(Emu.FIRE);
        LevelTest.waitLevel(3);
        Object loaded = LevelTest.player();
        assertEquals(777, Emu.getInt("gold"));
        assertEquals(level, LevelTest.of(loaded, "level"));
        assertEquals(stamina, Emu.getInt("stamina"));
        assertEquals(1, count(70));
        assertEquals(1, count(9));
        // the weapon's grade comes back with its count
        assertEquals(5, ((Number) Emu.get(item(9), "level")).intValue());
        assertTrue(LevelTest.of(loaded, "hp") > 0);
        assertEquals(Emu.get("playerName"), Emu.get(loaded, "name"));
        // The loaded player is a new Actor object, so its hp, name and imageSet must have been set
        // by the load itself.
        assertNotNull(Emu.get(loaded, "imageSet"));
    }
}
