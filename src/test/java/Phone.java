import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless runner, in this JVM, and reads and drives its canvas.
 */
class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    Main midlet;
    MountainCanvas canvas;

    /**
     * Starts Main in the emulator: the first call starts the emulator, later ones start Main again
     * in it, with the record stores it keeps.
     */
    static Phone launch() throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        return attach();
    }

    private static Phone attach() {
        Phone phone = new Phone();
        phone.midlet = (Main) MIDletBridge.getCurrentMIDlet();
        phone.canvas = (MountainCanvas) get(phone.midlet, "mainScreen");
        return phone;
    }

    /** The MIDlet's screen, once the display has taken it, or null after 2 s without one. */
    Object current() throws InterruptedException {
        for (int i = 0; i < 200 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.sleep(10);
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the canvas field has the value, and fails after the timeout. */
    void await(String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (number(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " stayed " + number(field) + ", expected " + value);
            }
            Thread.sleep(10);
        }
    }

    void press(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(150);
    }

    void release(int key) {
        canvas.keyReleased(key);
    }

    int number(String field) {
        return ((Number) get(canvas, field)).intValue();
    }

    void set(String field, Object value) {
        try {
            field(canvas.getClass(), field).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Field field(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
