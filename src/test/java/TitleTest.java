import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The title screens, from the start of the MIDlet, by key presses. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TitleTest {

    @BeforeAll
    static void start() throws Exception {
        Emu.start();
    }

    @Test
    @Order(1)
    void theIntroLeadsToTheMainMenu() throws Exception {
        // State 1 is the intro.
        Emu.waitState(1, 5000);
        // the first logo is drawn centred while the intro runs
        assertNotEquals(0, Emu.pixel(Emu.screen(), 120, 160));
        Emu.waitState(4, 20000);
        assertEquals(0, Emu.getInt("menuIndex"));
    }

    @Test
    @Order(2)
    void theMenuWrapsAndStepsOverTheSoundItem() throws Exception {
        // UP from row 0 wraps to row 5. The next UP skips row 4, the sound item, and lands on row
        // 3.
        Emu.key(Emu.UP);
        assertEquals(5, Emu.getInt("menuIndex"));
        Emu.key(Emu.UP);
        assertEquals(3, Emu.getInt("menuIndex"));
        Emu.key(Emu.DOWN);
        assertEquals(5, Emu.getInt("menuIndex"));
        // a press and a release inside one frame still count as one press
        Emu.display().keyPressed(Emu.DOWN);
        Emu.display().keyReleased(Emu.DOWN);
        Thread.sleep(300);
        assertEquals(0, Emu.getInt("menuIndex"));
    }

    @Test
    @Order(3)
    void continueWithoutASaveIsGreyAndOpensNothing() throws Exception {
        // The colour at 120,290 while new game is selected; it must change once continue is
        // selected.
        int newGame = Emu.pixel(Emu.screen(), 120, 290);
        Emu.key(Emu.DOWN);
        assertEquals(1, Emu.getInt("menuIndex"));
        // image 29 covers the label
        assertNotEquals(newGame, Emu.pixel(Emu.screen(), 120, 290));
        Emu.key(Emu.CONFIRM);
        assertNull(Emu.call("getTopComponent"));
        assertEquals(4, Emu.getInt("currentState"));
    }

    @Test
    @Order(4)
    void helpTurnsItsThreePagesAndGoesBack() throws Exception {
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitState(6, 5000);
        // LEFT from the first page wraps to the third.
        assertEquals(0, ((Number) Emu.get("pageCursor")).intValue());
        Emu.key(Emu.LEFT);
        assertEquals(2, ((Number) Emu.get("pageCursor")).intValue());
        // the long third page scrolls down and back up
        Emu.key(Emu.DOWN);
        // One DOWN scrolls by one line height.
        assertEquals(Emu.getInt("lineHeight"), Emu.getInt("scrollIndex"));
        Emu.key(Emu.UP);
        assertEquals(0, Emu.getInt("scrollIndex"));
        Emu.key(Emu.RIGHT);
        assertEquals(0, ((Number) Emu.get("pageCursor")).intValue());
        Emu.key(Emu.RIGHT);
        assertEquals(1, ((Number) Emu.get("pageCursor")).intValue());
        // the page background of set 54 stands at the centre
        Image page = Emu.screen();
        assertNotEquals(0, Emu.pixel(page, 120, 160));
        Emu.key(Emu.BACK);
        Emu.waitState(4, 5000);
        // Back on the menu, help, row 2, stays selected.
        assertEquals(2, Emu.getInt("menuIndex"));
    }

    @Test
    @Order(5)
    void aboutScrollsItsTextAndGoesBack() throws Exception {
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitState(5, 5000);
        Emu.key(Emu.BACK);
        Emu.waitState(4, 5000);
        assertEquals(3, Emu.getInt("menuIndex"));
    }

    @Test
    @Order(6)
    void theConfirmCornerIsASoftKeyByTouch() throws Exception {
        // touching the bottom right corner is the confirm soft key: About opens again
        Emu.display().pointerPressed(230, 310);
        Thread.sleep(150);
        Emu.display().pointerReleased(230, 310);
        Emu.waitState(5, 5000);
        // The bottom left corner is the back soft key and closes About.
        Emu.display().pointerPressed(5, 310);
        Thread.sleep(150);
        Emu.display().pointerReleased(5, 310);
        Emu.waitState(4, 5000);
    }
}
