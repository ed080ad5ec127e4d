import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu ends the MIDlet through XConnection.close(). */
class ExitTest {
    private static boolean running() {
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("XConnection");
    }

    @Test
    void exitEndsTheMidlet() throws Exception {
        Emu.start();
        // State 4 is the main menu. UP from its first row wraps to the last row, exit, which FIRE
        // then confirms.
        Emu.waitState(4, 25000);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (running() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // the emulator has taken the MIDlet's notifyDestroyed and gone back to its launcher
        assertTrue(!running(), "the MIDlet is still running");
    }
}
