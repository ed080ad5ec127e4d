/*
 * Calls GameCanvas helpers that need no level data by reflection on the canvas the emulator
 * created: key mapping, text wrapping, list selection, anchor offsets, indexed resource lookup and
 * distance. The tests share only the started MIDlet, but the list test writes the canvas's list
 * fields and keysPressed.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules that need no game data, through GameCanvas as the emulator loads it. */
class RulesTest {
    @BeforeAll
    static void start() throws Exception {
        Emu.start();
    }

    private static int map(int keyCode) throws Exception {
        // mapKeyCode turns a device key code into a game bit.
        return ((Integer) Emu.call("mapKeyCode", keyCode)).intValue();
    }

    @Test
    void keyCodesMapToTheGameBits() throws Exception {
        // the device's arrows and select key, then the soft keys, then the keypad
        assertEquals(4, map(-1));
        assertEquals(8, map(-2));
        assertEquals(1, map(-3));
        assertEquals(2, map(-4));
        assertEquals(16, map(-5));
        assertEquals(32, map(-7));
        assertEquals(64, map(-6));
        assertEquals(128, map('1'));
        assertEquals(256, map('3'));
        assertEquals(512, map('7'));
        assertEquals(1024, map('9'));
        assertEquals(2048, map('0'));
        assertEquals(4096, map('*'));
        assertEquals(8192, map('#'));
        // '5' may set the FIRE bit, 16, but no other bit.
        assertEquals(0, map('5') & ~16);
    }

    @Test
    void wrapTextBreaksAtTheSeparatorAndTheWidth() throws Exception {
        Font font = (Font) Emu.get("font");
        // '^' is the separator, so "ab^cd" splits there although 200 pixels would fit both halves.
        String[] lines = (String[]) Emu.call("wrapText", "ab^cd", font, 200, '^');
        assertArrayEquals(new String[] {"ab", "cd"}, lines);
        String longLine = "\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57";
        // Eight wide characters in a width of three give at least three lines, none wider than the
        // limit, and the lines joined give the text back, so no character is lost at a break.
        lines = (String[]) Emu.call("wrapText", longLine, font, font.charWidth('\u5b57') * 3, '^');
        assertTrue(lines.length >= 3);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= font.charWidth('\u5b57') * 3);
            joined.append(lines[i]);
        }
        assertEquals(longLine, joined.toString());
    }

    @Test
    void listSelectionWrapsBothWays() throws Exception {
        Emu.call("setListItems", new String[] {"a", "b", "c", "d", "e"}, 10, 100, 30);
        Emu.set("scrollOffsetX", 0);
        Emu.set("scrollOffsetY", 0);
        // Zeroed offsets select row 0, and keysPressed 4 is the UP bit in the key map above.
        Emu.set("keysPressed", 4);
        assertTrue(((Boolean) Emu.call("updateListSelection")).booleanValue());
        // up from the first row: the last page, its last row
        assertEquals(4, Emu.getInt("scrollOffsetX") + Emu.getInt("scrollOffsetY"));
        Emu.set("keysPressed", 8);
        // 8 is the DOWN bit: from the last row, index 4, the selection wraps to row 0, read as the
        // sum of the two offsets.
        Emu.call("updateListSelection");
        assertEquals(0, Emu.getInt("scrollOffsetX") + Emu.getInt("scrollOffsetY"));
        Emu.set("keysPressed", 0);
        // With no key bit set, updateListSelection returns false.
        assertFalse(((Boolean) Emu.call("updateListSelection")).booleanValue());
    }

    @Test
    void anchorOffsetsFollowTheAnchorAndTheRotation() throws Exception {
        // The result packs x in the high 16 bits and y in the low ones: anchor 1|2 gives half of
        // 40 by 20, which is 20 and 10, while 8|32 gives the full 40 and 20.
        assertEquals(20 << 16 | 10, ((Integer) Emu.call("computeAnchorOffset", 1 | 2, 0, 40, 20)).intValue());
        assertEquals(40 << 16 | 20, ((Integer) Emu.call("computeAnchorOffset", 8 | 32, 0, 40, 20)).intValue());
        // a 90-degree transform swaps width and height
        assertEquals(20 << 16 | 40, ((Integer) Emu.call("computeAnchorOffset", 8 | 32, 5, 40, 20)).intValue());
        // Anchor 64 is refused: the IllegalArgumentException arrives wrapped in the reflective
        // call's InvocationTargetException.
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> Emu.call("computeAnchorOffset", 64, 0, 4, 4));
        assertTrue(e.getCause() instanceof IllegalArgumentException);
    }

    private static byte[] entry(String path, int index) throws Exception {
        // openResourceAt returns a stream placed at an entry, and its first 64 bytes stand for
        // that entry in the comparisons.
        DataInputStream in = (DataInputStream) Emu.call("openResourceAt", path, index);
        byte[] bytes = new byte[64];
        in.readFully(bytes);
        return bytes;
    }

    @Test
    void indexedFilesFindEntriesAndRedirects() throws Exception {
        // level 3 is the town; the levels the data does not hold redirect to it
        assertArrayEquals(entry("/map", 3), entry("/map", 50));
        assertArrayEquals(entry("/s", 3), entry("/s", 97));
        // Level 0 and level 11 differ from the town, so they have entries of their own.
        assertFalse(java.util.Arrays.equals(entry("/map", 0), entry("/map", 3)));
        assertFalse(java.util.Arrays.equals(entry("/map", 11), entry("/map", 3)));
    }

    @Test
    void distanceIsTheIntegerLength() throws Exception {
        // Points 0,0 and 3,4 give 5, equal points give 0, and a straight offset of 100 gives 100.
        assertEquals(5, ((Integer) Emu.call("distance", 0, 0, 3, 4)).intValue());
        assertEquals(0, ((Integer) Emu.call("distance", 7, 7, 7, 7)).intValue());
        assertEquals(100, ((Integer) Emu.call("distance", 10, 10, 10, 110)).intValue());
    }
}
