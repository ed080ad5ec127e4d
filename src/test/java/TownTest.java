import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The prologue, the town's people and their screens, quests, the area select and the rating. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TownTest {

    @BeforeAll
    static void start() throws Exception {
        Emu.start();
        Emu.waitState(4, 25000);
        Emu.key(Emu.FIRE);
        LevelTest.waitLevel(0);
    }

    static short[] switches() throws Exception {
        return (short[]) Emu.get("switches");
    }

    /**
     * null when no screen is open. The tests use this to check that every dialog they opened is
     * closed again.
     */
    static Object top() throws Exception {
        return Emu.call("getTopComponent");
    }

    /** Walks up to a person (placed beside it) and talks with Emu.FIRE. */
    static void talkTo(int x, int y) throws Exception {
        // The player stands 20 px to the left of the person, e.g. at (76,128) for the elder at
        // (96,128).
        LevelTest.place(LevelTest.player(), x - 20, y);
        Emu.key(Emu.FIRE);
        LevelTest.waitTop(true);
    }

    /** Takes the quest giver's first open quest: its line, then its accept dialog. */
    static void acceptQuest() throws Exception {
        talkTo(240, 120);
        for (int i = 0; i < 4; i++) {
            Emu.key(Emu.FIRE);
        }
        // After the four FIREs quest 0 is accepted; the ordered quest test checks it at the same
        // point. CONFIRM and BACK then close what stays open.
        Emu.key(Emu.CONFIRM);
        Emu.key(Emu.BACK);
    }

    /** Through the town's north exit and the area select into area 1's first level. */
    static void enterAreaOne() throws Exception {
        // (160,60) is just below the town's north exit at (160,48), whose target is the area
        // select. FIRE there must take area 1, or the wait for level 11 fails.
        LevelTest.place(LevelTest.player(), 160, 60);
        Emu.waitState(21, 10000);
        Emu.key(Emu.FIRE);
        LevelTest.waitLevel(11);
    }

    /** The place of an item in the owned list that the sell screen shows. */
    static int find(int id) throws Exception {
        // Positions follow the list the sell screen shows, so the index is the number of RIGHT
        // presses from its first item.
        Object[] owned = (Object[]) Emu.call("ownedItems");
        for (int i = 0; i < owned.length; i++) {
            if (((Number) Emu.get(owned[i], "id")).intValue() == id) {
                return i;
            }
        }
        // A missing item fails the test instead of returning a position.
        throw new AssertionError("item " + id + " not owned");
    }

    /** The message bar takes the keys until it hides. */
    static void waitMessageBar() throws Exception {
        // There is no time limit: a bar that stays up keeps the test here.
        while (((Boolean) Emu.get("messageShown")).booleanValue()) {
            Thread.sleep(50);
        }
    }

    /** Buys one of the shop's item at that place of its list. */
    static void buy(int place) throws Exception {
        // Places follow the shop's BUY list in DataGen: 0 red potion, 5 iron sword, 7 magic
        // crystal. Place 5 is row 0, column 5 (no DOWN, five RIGHT); place 7 is row 1, column 0.
        talkTo(80, 232);
        // FIRE takes the shopkeeper's first choice row, Buy.
        Emu.key(Emu.FIRE);
        // seven items a row
        for (int i = 0; i < place / 7; i++) {
            Emu.key(Emu.DOWN);
        }
        for (int i = 0; i < place % 7; i++) {
            Emu.key(Emu.RIGHT);
        }
        // the amount starts at one
        Emu.key(Emu.CONFIRM);
        Emu.key(Emu.CONFIRM);
        Emu.key(Emu.BACK);
        // Every buy ends with all screens closed, so the next talkTo starts from the level.
        assertNull(top());
    }

    static Object quest(int id) throws Exception {
        // A quest's index is its position in the quest table.
        return ((Object[]) Emu.get("events"))[id];
    }

    static boolean flag(Object target, String name) throws Exception {
        return ((Boolean) Emu.get(target, name)).booleanValue();
    }

    @Test
    @Order(1)
    void thePrologueShowsItsPagesAndPromptsThenHandsBackControl() throws Exception {
        assertNotNull(top());
        assertTrue(((Boolean) Emu.get("dialogActive")).booleanValue());
        LevelTest.passPrologue();
        // Switch 3 is the prologue's done switch, set to 1 by the last action of its script.
        assertEquals(1, switches()[3]);
        assertFalse(((Boolean) Emu.get("dialogActive")).booleanValue());
        int x = LevelTest.of(LevelTest.player(), "x");
        // Walking right moves x only once control is back.
        Emu.hold(Emu.RIGHT, 300);
        assertTrue(LevelTest.of(LevelTest.player(), "x") > x);
        // a story page that keeps its images closes as well
        Emu.call("openDialogScreen", Emu.start(), new String[] {"page"}, null, -1, false, null, null);
        Emu.key(Emu.CONFIRM);
        assertNull(top());
    }

    @Test
    @Order(2)
    void theElderTalksAndTheChoiceSetsItsSwitch() throws Exception {
        Emu.call("newGame", false);
        LevelTest.waitLevel(3);
        int gold = Emu.getInt("gold");
        talkTo(96, 128);
        // the talk with a portrait: the first Emu.FIRE shows the whole text, the second closes it
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        // then the choice list: the first row, yes
        assertNotNull(top());
        Emu.key(Emu.FIRE);
        assertNull(top());
        // Row 0 (yes) went to switch 4; the script then unlocked area 1 and paid 100 gold.
        assertEquals(0, switches()[4]);
        assertTrue(((boolean[]) Emu.get("areaVisited"))[1]);
        assertEquals(gold + 100, Emu.getInt("gold"));
        assertNotNull(Emu.get("messageText"));
        // the gift is given once: the next talk only talks
        waitMessageBar();
        // The bar had to hide first, as it takes the keys while shown.
        talkTo(96, 128);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        // Switch 6 is now 1, so the elder's IF skips the choice and the gift; gold stays at +100.
        assertNull(top());
        assertEquals(gold + 100, Emu.getInt("gold"));
    }

    @Test
    @Order(3)
    void aQuestIsAcceptedAndASecondOneFromTheSamePersonRefused() throws Exception {
        talkTo(240, 120);
        // the list of the giver's quests: the first one's line, then its accept dialog
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        assertTrue(flag(quest(0), "accepted"));
        assertEquals(1, ((Number) Emu.get(Emu.get("activeList"), "size")).intValue());
        Emu.key(Emu.CONFIRM);
        // the second quest of the same person is refused with a message
        Emu.key(Emu.FIRE);
        assertNotNull(top());
        assertFalse(flag(quest(1), "accepted"));
        Emu.key(Emu.CONFIRM);
        Emu.key(Emu.BACK);
        assertNull(top());
        // the quest dialog abandons a quest for a caller that waits for no answer
        Emu.call("openQuestDialog", Emu.start(), "", quest(0), 2, -1, null, null, -1, null, null);
        Emu.key(Emu.BACK);
        Emu.key(Emu.CONFIRM);
        assertFalse(flag(quest(0), "accepted"));
        assertNull(top());
        // Quest 0 is taken again, as the next test completes it.
        acceptQuest();
        assertTrue(flag(quest(0), "accepted"));
    }

    @Test
    @Order(4)
    void theAreaSelectEntersAreaOneWhereTheRatingWritesTheStars() throws Exception {
        enterAreaOne();
        // Layer 1 is off the town; the return to level 3 sets it back to 0.
        assertEquals(1, Emu.getInt("currentLayer"));
        for (int i = 0; i < 2; i++) {
            // 1000 damage exceeds the 60 hp of each of level 11's two enemies. Both count into
            // quest 0's kill slot, which needs 2.
            Emu.callOn(LevelTest.enemy(i), "hurt", 1000);
        }
        // The exit opens and runs its rating trigger, which shows a window.
        LevelTest.waitTop(true);
        // the kill-count quest is done
        assertTrue(flag(quest(0), "completed"));
        Emu.key(Emu.CONFIRM);
        assertNull(top());
        short stars = ((short[]) Emu.get("areaStars"))[1];
        assertTrue(stars >= 1 && stars <= 5, "stars " + stars);
        // Actor 3 is level 11's exit, after the player start and the two enemies. Its cell spans
        // 32 px above its feet point, so 8 px above lies inside it, and it leads to the town.
        Object exit = ((Object[]) Emu.get("actors"))[3];
        LevelTest.place(LevelTest.player(), LevelTest.of(exit, "x"), LevelTest.of(exit, "y") - 8);
        LevelTest.waitLevel(3);
        assertEquals(0, Emu.getInt("currentLayer"));
    }

    @Test
    @Order(5)
    void aFinishedQuestIsTurnedInPaysAndLeavesTheList() throws Exception {
        int gold = Emu.getInt("gold");
        // Turning in quest 0 pays 100 gold and two red potions (item 70).
        int potions = CharacterTest.count(70);
        talkTo(240, 120);
        // the turn-in dialog, then the thanks
        Emu.key(Emu.CONFIRM);
        assertEquals(gold + 100, Emu.getInt("gold"));
        assertEquals(potions + 2, CharacterTest.count(70));
        assertEquals(0, ((Number) Emu.get(Emu.get("activeList"), "size")).intValue());
        // The quest is not repeatable, so it is no longer available.
        assertFalse(flag(quest(0), "available"));
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        // the giver's list follows
        assertNotNull(top());
        Emu.key(Emu.BACK);
        assertNull(top());
    }

    @Test
    @Order(6)
    void theShopBuysAndSellsAndRefusesAWorthlessItem() throws Exception {
        int gold = Emu.getInt("gold");
        int potions = CharacterTest.count(70);
        // one of the first item
        buy(0);
        assertEquals(potions + 1, CharacterTest.count(70));
        // The red potion costs 30.
        assertEquals(gold - 30, Emu.getInt("gold"));
        // The old letter has price 0, so the shop must refuse to buy it.
        Emu.call("addItemAmount", 66, 1, false);
        gold = Emu.getInt("gold");
        talkTo(80, 232);
        // DOWN then FIRE picks the second choice row, Sell.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        // the owned items: a potion is sold, the worthless letter refused
        int potion = find(70);
        for (int i = 0; i < potion; i++) {
            Emu.key(Emu.RIGHT);
        }
        int had = CharacterTest.count(70);
        Emu.key(Emu.CONFIRM);
        Emu.key(Emu.CONFIRM);
        assertEquals(had - 1, CharacterTest.count(70));
        // Sold at half price: 30 / 2 = 15.
        assertEquals(gold + 30 / 2, Emu.getInt("gold"));
        // Back from the potion's place to the letter's, one LEFT per place.
        for (int i = find(66); i < potion; i++) {
            Emu.key(Emu.LEFT);
        }
        Emu.key(Emu.CONFIRM);
        // Refused: the letter stays.
        assertEquals(1, CharacterTest.count(66));
        Emu.key(Emu.CONFIRM);
        Emu.key(Emu.BACK);
        assertNull(top());
        // in the bag the letter has a menu of its own, with only the way back
        Emu.key(Emu.CONFIRM);
        Emu.waitState(22, 5000);
        CharacterTest.row(2);
        Object bag = top();
        Object[] owned = (Object[]) Emu.call("getInventory", false);
        // The literal is cast so it boxes to a Byte. A boxed value equals only the same wrapper
        // type, so an int 66 would never match. Without a letter in the bag the index runs past
        // the array.
        for (int i = 0; !Emu.get(owned[i], "id").equals((byte) 66); i++) {
            Emu.key(Emu.RIGHT);
        }
        Emu.key(Emu.CONFIRM);
        // The letter's own menu replaces the bag; FIRE on its one row returns to the same bag
        // object.
        assertTrue(top() != bag);
        Emu.key(Emu.FIRE);
        assertTrue(top() == bag);
        Emu.key(Emu.BACK);
        Emu.key(Emu.BACK);
        Emu.waitState(10, 5000);
    }

    @Test
    @Order(7)
    void theSmithUpgradesOnlyWithMaterials() throws Exception {
        // the sword, bought and worn: the smith upgrades the weapon in hand
        buy(5);
        // Item 0 is the iron sword bought at place 5.
        Object sword = CharacterTest.item(0);
        Emu.call("equipItem", sword);
        int level = ((Number) Emu.get(sword, "level")).intValue();
        int power = ((Number) Emu.get(sword, "power")).intValue();
        talkTo(272, 216);
        Emu.key(Emu.CONFIRM);
        // no materials: a message, closed with back, and the sword stays as it is
        assertEquals(level, ((Number) Emu.get(sword, "level")).intValue());
        // Closing the failed upgrade lets the smith's script go on. UPGRADE comes first, then the
        // one-time gift of one refined iron (65).
        Emu.key(Emu.BACK);
        Emu.key(Emu.BACK);
        assertNull(top());
        // the smith's gift follows, with the message bar
        assertEquals(1, CharacterTest.count(65));
        waitMessageBar();
        for (int i = 0; i < 4; i++) {
            buy(7);
        }
        assertEquals(4, CharacterTest.count(78));
        talkTo(272, 216);
        Emu.key(Emu.CONFIRM);
        Emu.key(Emu.CONFIRM);
        // One upgrade adds 1 to the level and 100 to the power. It uses all four crystals and the
        // refined iron.
        assertEquals(level + 1, ((Number) Emu.get(sword, "level")).intValue());
        assertEquals(power + 100, ((Number) Emu.get(sword, "power")).intValue());
        assertEquals(0, CharacterTest.count(78));
        assertEquals(0, CharacterTest.count(65));
        Emu.key(Emu.BACK);
        Emu.key(Emu.BACK);
        assertNull(top());
        // no second gift
        assertEquals(0, CharacterTest.count(65));
        // with the materials, a flame sword at the top grade beside the sword in hand stays there
        Emu.call("addItemAmount", 9, 1, false);
        Emu.call("addItemAmount", 65, 1, false);
        Emu.call("addItemAmount", 78, 4, false);
        Object flame = CharacterTest.item(9);
        flame.getClass().getField("level").setInt(flame, 7);
        talkTo(272, 216);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.CONFIRM);
        Emu.key(Emu.CONFIRM);
        assertEquals(7, ((Number) Emu.get(flame, "level")).intValue());
        // Refused: the crystals are not taken.
        assertEquals(4, CharacterTest.count(78));
        Emu.key(Emu.BACK);
        Emu.key(Emu.BACK);
        assertNull(top());
    }

    @Test
    @Order(8)
    void anAreaWithStarsIsEnteredByTouchAndBackLeadsToTown() throws Exception {
        LevelTest.place(LevelTest.player(), 160, 60);
        Emu.waitState(21, 10000);
        Emu.key(Emu.BACK);
        LevelTest.waitLevel(3);
        LevelTest.place(LevelTest.player(), 160, 60);
        Emu.waitState(21, 10000);
        // area 1's button, shown with its stars
        Emu.display().pointerPressed(200, 230);
        Emu.display().pointerReleased(200, 230);
        LevelTest.waitLevel(11);
    }

    @Test
    @Order(9)
    void offTheTownLayerTheCharacterMenuReturnsToTown() throws Exception {
        Emu.key(Emu.CONFIRM);
        Emu.waitState(22, 5000);
        // Row 4 of the character menu returns to the town while in level 11 (layer 1).
        CharacterTest.row(4);
        LevelTest.waitLevel(3);
        assertEquals(0, Emu.getInt("currentLayer"));
    }

    @Test
    @Order(10)
    void aNewGameAfterARunStartsFresh() throws Exception {
        // the run so far holds a finished quest, items, an upgrade, gold, area 1 and its stars;
        // it also takes a second quest, spends a stat point and fills a quick slot
        acceptQuest();
        // Quest 0 was turned in, so acceptQuest took the giver's next open quest.
        assertEquals(1, ((Number) Emu.get(Emu.get("activeList"), "size")).intValue());
        Emu.key(Emu.CONFIRM);
        Emu.waitState(22, 5000);
        CharacterTest.row(0);
        Emu.key(Emu.CONFIRM);
        // Row 0 spends the stat point on stamina, from 0 to 1.
        assertEquals(1, Emu.getInt("stamina"));
        Emu.key(Emu.BACK);
        Emu.key(Emu.BACK);
        Emu.waitState(10, 5000);
        // Equipping a potion fills quick slot 0, which the new game must empty.
        Emu.call("equipItem", CharacterTest.item(70));
        // the run ends in area 1, whose minimap marks another cell
        enterAreaOne();
        Emu.key(Emu.BACK);
        // Out to the menu and into a new game, which waits in the same state and level as start().
        Emu.waitState(20, 5000);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.CONFIRM);
        Emu.waitState(4, 10000);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        LevelTest.waitLevel(0);
        assertEquals(0, ((Number) Emu.get(Emu.get("activeList"), "size")).intValue());
        assertTrue(flag(quest(0), "available"));
        // Every item id must be back at count 0.
        Object[] items = (Object[]) Emu.get("items");
        for (int i = 0; i < items.length; i++) {
            assertEquals(0, CharacterTest.count(i));
        }
        assertEquals(0, ((Number) Emu.get(CharacterTest.item(0), "level")).intValue());
        assertEquals(0, ((short[]) Emu.get("itemSlots"))[0]);
        assertNull(((Object[]) Emu.get("equipSlots"))[0]);
        assertEquals(500, Emu.getInt("gold"));
        assertEquals(0, Emu.getInt("currentExp"));
        assertEquals(0, Emu.getInt("stamina"));
        assertEquals(2, Emu.getInt("goldBonus"));
        assertFalse(((boolean[]) Emu.get("areaVisited"))[1]);
        assertEquals(0, ((short[]) Emu.get("areaStars"))[1]);
        // the minimap marks the cell of level 0's area
        assertEquals(2, Emu.getInt("cursorY"));
        assertEquals(2, Emu.getInt("cursorX"));
    }
}
