/*
 * Plays level 0 and the town through the emulator: keys and touches go in through Emu, and the
 * game's state is read back by reflection from the canvas and from the static Actor.player. The
 * ordered tests share one MIDlet and one game, and each starts where the last one left off. They
 * run from a new game on the main menu through a fight, the clearing of the level and the walk to
 * the town, then death, pause, the options and finally the exit. The static helpers waitLevel,
 * newGame, passPrologue and place are also used by CharacterTest to reach a level in a known
 * state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** Playing a level: from a new game on the main menu to the town, death, pause and options. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LevelTest {

    @BeforeAll
    static void start() throws Exception {
        Emu.start();
        // State 4 is the main menu, from which the first test's FIRE starts a new game; the 25
        // seconds cover the intro.
        Emu.waitState(4, 25000);
    }

    static Object player() throws Exception {
        // player is a static field of Actor, so Emu.get reads it with a null target.
        return Emu.get(Emu.type("Actor"), "player");
    }

    static int of(Object actor, String field) throws Exception {
        return ((Number) Emu.get(actor, field)).intValue();
    }

    /**
     * Moves an actor by writing its public x, y and baseY fields directly, without walking.
     */
    static void place(Object actor, int x, int y) throws Exception {
        Class c = actor.getClass();
        c.getField("x").setInt(actor, x);
        c.getField("y").setInt(actor, y);
        c.getField("baseY").setInt(actor, y);
    }

    /** The level's enemies, in the order of their records. */
    static Object enemy(int i) throws Exception {
        // objectList is called through its get(int) method, so index 0 is the first enemy.
        return Emu.callOn(Emu.get("objectList"), "get", i);
    }

    static void waitLevel(int level) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // A level counts as ready only in state 10, with neither active2 nor cutscene set, and
        // only after 300 ms more so that a few frames run before the test acts.
        while (Emu.getInt("currentLevel") != level || Emu.getInt("currentState") != 10 || Boolean.TRUE.equals(Emu.get("active2"))
                || Boolean.TRUE.equals(Emu.get("cutscene"))) {
            // After 15 seconds the assertion fails and reports the level the game is on.
            assertTrue(System.currentTimeMillis() < end, "level " + Emu.getInt("currentLevel"));
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    /** From the main menu: a new game, past the prologue of level 0. */
    static void newGame() throws Exception {
        Emu.start();
        Emu.waitState(4, 25000);
        // FIRE on the main menu's first row, menuIndex 0, starts a new game.
        Emu.key(Emu.FIRE);
        waitLevel(0);
        passPrologue();
    }

    /** The prologue of a first visit to level 0: two story pages, then two key prompts. */
    static void passPrologue() throws Exception {
        waitTop(true);
        Emu.key(Emu.CONFIRM);
        waitTop(true);
        // a player reads the prompt; the enemies, as far as they are, would reach him by now
        Thread.sleep(7000);
        // The key is held for 700 ms, far longer than the 150 ms tap of Emu.key.
        Emu.hold(Emu.UP, 700);
        waitTop(true);
        Emu.hold(Emu.FIRE, 700);
        waitTop(false);
    }

    static void waitTop(boolean open) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        // The loop also waits out any cutscene, so open false means no component and no cutscene.
        while ((Emu.call("getTopComponent") != null) != open || Boolean.TRUE.equals(Emu.get("cutscene"))) {
            assertTrue(System.currentTimeMillis() < end, open ? "no screen opened" : "the screen stays open");
            Thread.sleep(50);
        }
    }

    @Test
    @Order(1)
    void aNewGameEntersLevelZeroWithTheHud() throws Exception {
        Emu.key(Emu.FIRE);
        waitLevel(0);
        passPrologue();
        Object player = player();
        assertEquals(of(player, "maxHp"), of(player, "hp"));
        assertEquals(64, of(player, "x"));
        assertEquals(96, of(player, "y"));
        // A new game puts the player at full HP at 64, 96, on level 1.
        assertEquals(1, of(player, "level"));
        // HP bar (red) under the top bar, and the top bar itself
        assertEquals(0xFF1F20, Emu.pixel(Emu.screen(), 35, 6));
        assertNotEquals(0, Emu.pixel(Emu.screen(), 200, 10));
        // Level 0's objectList holds four enemies, which the later tests use as indices 0 to 3.
        assertEquals(4, ((Number) Emu.get(Emu.get("objectList"), "size")).intValue());
    }

    @Test
    @Order(2)
    void thePlayerWalksAndAWallStopsIt() throws Exception {
        Object player = player();
        Emu.hold(Emu.RIGHT, 400);
        assertTrue(of(player, "x") > 64);
        // the border wall is the top row of tiles, y 0..15
        Emu.hold(Emu.UP, 2500);
        int y = of(player, "y");
        assertTrue(y >= 16 && y < 24, "y " + y);
        Emu.hold(Emu.UP, 500);
        // Holding UP walks into the wall, which stops the player in the first row below it;
        // holding UP again moves it no further.
        assertEquals(y, of(player, "y"));
    }

    @Test
    @Order(3)
    void anAttackKillsAnEnemyAndPaysGoldAndExperience() throws Exception {
        Object player = player();
        Object enemy = enemy(0);
        int gold = Emu.getInt("gold");
        int exp = Emu.getInt("currentExp");
        // The player is placed 20 pixels left of the enemy on the same row, and FIRE is pressed up
        // to ten times until the enemy's hp reaches 0.
        place(player, of(enemy, "x") - 20, of(enemy, "y"));
        for (int i = 0; i < 10 && of(enemy, "hp") > 0; i++) {
            Emu.key(Emu.FIRE);
        }
        assertEquals(0, of(enemy, "hp"));
        assertEquals(gold + 30, Emu.getInt("gold"));
        // One kill pays 30 gold and 15 experience.
        assertEquals(exp + 15, Emu.getInt("currentExp"));
        assertTrue(Emu.getInt("comboCount") >= 1);
        // The wait lets the dead enemy's removal run before flag 16 is checked.
        Thread.sleep(1500);
        // the dead enemy is taken off the screen
        assertTrue(((Boolean) Emu.callOn(enemy, "hasFlag", 16)).booleanValue());
    }

    @Test
    @Order(4)
    void aSkillAndAPotionSpendWhatTheyCost() throws Exception {
        Object player = player();
        Object enemy = enemy(1);
        place(player, of(enemy, "x") - 50, of(enemy, "y"));
        int mp = of(player, "mp");
        int enemyHp = of(enemy, "hp");
        // The keypad '3' fires the skill, which costs 30 MP.
        Emu.key('3');
        assertEquals(mp - 30, of(player, "mp"));
        // the skill reaches twice as far as an attack
        assertTrue(of(enemy, "hp") < enemyHp);
        Thread.sleep(800);
        // After 800 ms lastKey is back to 0, so the key press has been used up.
        assertEquals(0, of(player, "lastKey"));
        // Two potions are added: one for the '*' key below and one for the touch in the next test.
        Emu.call("addItemAmount", 70, 2, true);
        // out of the enemies' sight
        place(player, 250, 60);
        Thread.sleep(300);
        player.getClass().getField("hp").setInt(player, 100);
        Emu.key('*');
        assertEquals(400, of(player, "hp"));
        // The '*' key uses a potion: HP goes from 100 to 400, and the two potions become one.
        assertEquals(1, ((Number) Emu.get(((Object[]) Emu.get("items"))[70], "count")).intValue());
    }

    @Test
    @Order(5)
    void anEnemyInSightChasesAndHitsThePlayer() throws Exception {
        Object player = LevelTest.player();
        Object enemy = enemy(1);
        int hp = of(player, "hp");
        place(player, of(enemy, "x") + 60, of(enemy, "y"));
        Thread.sleep(3000);
        assertTrue(of(enemy, "x") > of(player, "x") - 60);
        // Placed 60 pixels right of enemy 1, the player is chased: after three seconds the enemy
        // has closed part of the gap and hurt the player.
        assertTrue(of(player, "hp") < hp);
        // the HUD slot of the potion by touch
        player.getClass().getField("hp").setInt(player, 100);
        int potions = ((Number) Emu.get(((Object[]) Emu.get("items"))[70], "count")).intValue();
        // A touch at 50, 305 hits the HUD's potion slot and uses one potion.
        Emu.display().pointerPressed(50, 305);
        Thread.sleep(150);
        Emu.display().pointerReleased(50, 305);
        Thread.sleep(250);
        assertEquals(potions - 1, ((Number) Emu.get(((Object[]) Emu.get("items"))[70], "count")).intValue());
    }

    @Test
    @Order(6)
    void sparksStayWhenAnEarlierOneEnds() throws Exception {
        Object player = player();
        // hideNotify pauses the game, so all three sparks are added before a frame runs, and BACK
        // then resumes it.
        Emu.call("hideNotify");
        int live = Emu.getInt("actorCount");
        // two sparks that outlast the one added last, which joins first
        for (int i = 0; i < 2; i++) {
            Object spark = Emu.call("addObject", 2, 0, player);
            // Setting frameTime to -1000 makes these two sparks last longer than the third.
            spark.getClass().getField("frameTime").setInt(spark, -1000);
        }
        Emu.call("addObject", 2, 0, player);
        Emu.key(Emu.BACK);
        Thread.sleep(800);
        assertEquals(live + 2, Emu.getInt("actorCount"));
    }

    @Test
    @Order(7)
    void clearingTheLevelLevelsUpAndOpensTheExitToTown() throws Exception {
        Object player = player();
        int points = Emu.getInt("goldBonus");
        for (int i = 1; i < 4; i++) {
            // Enemies 1 to 3 take 1000 damage each, since enemy 0 already died in test 3.
            Emu.callOn(enemy(i), "hurt", 1000);
        }
        Thread.sleep(1500);
        assertTrue(of(player, "level") >= 2);
        // Each level gained adds two points to goldBonus; going from level 1 to level 3, for
        // example, adds 4.
        assertEquals(points + 2 * (of(player, "level") - 1), Emu.getInt("goldBonus"));
        assertTrue(((Boolean) Emu.get("mapVisible")).booleanValue());
        Object[] actors = (Object[]) Emu.get("actors");
        Object exit = actors[5];
        // The exit is the sixth entry of actors, and its state is 1 once the level is cleared.
        assertEquals(1, of(exit, "state"));
        // Standing 8 pixels above the exit's point takes the player to the town.
        place(player, of(exit, "x"), of(exit, "y") - 8);
        waitLevel(3);
        assertEquals(0, Emu.getInt("currentLayer"));
    }

    @Test
    @Order(8)
    void deathLeadsToTheGameOverScreenAndBackToTown() throws Exception {
        Emu.callOn(player(), "hurt", 100000);
        // Damage far above any HP kills the player, and state 34 is the game-over screen.
        Emu.waitState(34, 10000);
        Emu.key(Emu.FIRE);
        waitLevel(3);
        // FIRE on the game-over screen returns the player to the town with hp above zero.
        assertTrue(of(player(), "hp") > 0);
    }

    @Test
    @Order(9)
    void hidingTheGamePausesItAndBackResumes() throws Exception {
        Emu.call("hideNotify");
        assertTrue(((Boolean) Emu.get("paused")).booleanValue());
        int x = of(player(), "x");
        Emu.hold(Emu.RIGHT, 400);
        // While the game is paused, holding RIGHT leaves x unchanged.
        assertEquals(x, of(player(), "x"));
        Emu.key(Emu.BACK);
        assertFalse(((Boolean) Emu.get("paused")).booleanValue());
    }

    @Test
    @Order(10)
    void theOptionsReturnToTheGameOrToTheMainMenu() throws Exception {
        Emu.key(Emu.BACK);
        // BACK in a level opens the options, state 20.
        Emu.waitState(20, 5000);
        // the first row by touch
        Emu.display().pointerPressed(120, Emu.getInt("listY") + 5);
        Thread.sleep(150);
        Emu.display().pointerReleased(120, Emu.getInt("listY") + 5);
        Emu.waitState(10, 5000);
        Emu.key(Emu.BACK);
        Emu.waitState(20, 5000);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.CONFIRM);
        // The second row, chosen by keys, leaves the level for the main menu.
        Emu.waitState(4, 10000);
    }

    @Test
    @Order(11)
    void exitInTheOptionsEndsTheMidlet() throws Exception {
        // entering the town saved to slot 1: the menu starts on continue, and a new game asks first
        assertEquals(1, Emu.getInt("menuIndex"));
        Emu.key(Emu.UP);
        // UP moves from continue to new game, and FIRE opens the warning instead of starting at
        // once.
        Emu.key(Emu.FIRE);
        assertTrue(Emu.call("getTopComponent") != null);
        // back closes the warning and keeps the save
        Emu.key(Emu.BACK);
        assertTrue(Emu.call("getTopComponent") == null);
        assertTrue(((boolean[]) Emu.get("recordOk"))[1]);
        Emu.key(Emu.FIRE);
        // The first FIRE reopens the warning and the second confirms it.
        Emu.key(Emu.FIRE);
        // confirmed: both slots are wiped
        assertFalse(((boolean[]) Emu.get("recordOk"))[1]);
        waitLevel(0);
        // a new game clears the switches, so the prologue runs again
        passPrologue();
        Emu.key(Emu.BACK);
        Emu.waitState(20, 5000);
        Emu.key(Emu.UP);
        // BACK opens the options, UP wraps from the first row to the last one, and CONFIRM there
        // ends the MIDlet.
        Emu.key(Emu.CONFIRM);
        long end = System.currentTimeMillis() + 5000;
        // The loop ends once the emulator's current MIDlet is no longer XConnection, or after five
        // seconds.
        while (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("XConnection") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotEquals("XConnection", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
