import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way the emulator does: the XConnection MIDlet by class name in
 * MicroEmulator's headless mode, with the 240x320 device and an in-memory record store. The
 * game's classes then live in the emulator's MIDlet class loader, so the test reaches them by
 * reflection. Each test class runs in a JVM of its own (see pom.xml).
 */
public final class Emu {
    /** The key codes of the 240x320 device: arrows, select, and the two soft keys. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, CONFIRM = -7;

    /**
     * The one canvas shared by every test class in this JVM; start() sets it only once.
     */
    private static Canvas canvas;

    private Emu() {
    }

    /** Starts the MIDlet once and waits for its canvas. */
    public static synchronized Canvas start() throws Exception {
        if (canvas == null) {
            // Headless must be set before the emulator touches AWT.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "XConnection"});
            // Polls for the canvas every 50 ms, at most 200 times, so about ten seconds.
            for (int i = 0; i < 200 && canvas == null; i++) {
                Thread.sleep(50);
                Displayable current = display() == null ? null : display().getCurrent();
                if (current instanceof Canvas) {
                    canvas = (Canvas) current;
                }
            }
            if (canvas == null) {
                throw new IllegalStateException("the MIDlet showed no canvas");
            }
        }
        return canvas;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Another class of the game, from the same loader. */
    public static Class type(String name) throws Exception {
        // The game's classes must come from the canvas's loader. A class loaded through the test's
        // own loader is a different class.
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    public static Object get(String field) throws Exception {
        return get(canvas, field);
    }

    public static Object get(Object target, String field) throws Exception {
        // Given a Class, the field is read as a static one, with no instance.
        Field f = find(target instanceof Class ? (Class) target : target.getClass(), field);
        return f.get(target instanceof Class ? null : target);
    }

    public static void set(String field, Object value) throws Exception {
        Field f = find(canvas.getClass(), field);
        // A static field is set with a null target, an instance field on the canvas.
        f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas, value);
    }

    public static int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    /** Calls a method of the game by name; static or on the canvas. */
    public static Object call(String name, Object... args) throws Exception {
        return callOn(canvas, name, args);
    }

    public static Object callOn(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        // The first method found with that name and argument count wins, so overloads with the
        // same count are not told apart.
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // Exceptions thrown by the game come back wrapped in
                    // InvocationTargetException.
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field find(Class c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Presses and releases a key as the phone sends it, then lets the game run a few ticks. */
    public static void key(int code) throws Exception {
        display().keyPressed(code);
        // The pause keeps the key held long enough for the game loop to see it.
        Thread.sleep(150);
        display().keyReleased(code);
        Thread.sleep(250);
    }

    public static void hold(int code, long millis) throws Exception {
        display().keyPressed(code);
        Thread.sleep(millis);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    /** Waits until the game's current state is the one given. */
    public static void waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A state counts only while active2 is not true.
        while (getInt("currentState") != state || Boolean.TRUE.equals(get("active2"))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + getInt("currentState") + " instead of " + state);
            }
            Thread.sleep(50);
        }
    }

    /** Draws the screen into an image, as the phone would show it. */
    public static Image screen() throws Exception {
        Image image = Image.createImage(240, 320);
        call("paint", image.getGraphics());
        return image;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so results compare against plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }
}
