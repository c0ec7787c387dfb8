import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Runs the MIDlet in MicroEmulator's headless runner, in this JVM, and reads and drives its canvas.
 */
class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2;
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    // While stepping, each repaint of the screen waits for step(), so the game moves one frame at a time.
    private static volatile boolean stepping;
    private static final Semaphore painted = new Semaphore(0), allowed = new Semaphore(0);

    interface Check {
        boolean holds();
    }

    Main midlet;
    MountainCanvas canvas;

    /**
     * Starts Main in the emulator: the first call starts the emulator, later ones start Main again
     * in it, with the record stores it keeps.
     */
    static Phone launch() throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
            EmulatorContext context = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
            DisplayComponent display = context.getDisplayComponent();
            display.addDisplayRepaintListener(new DisplayRepaintListener() {
                public void repaintInvoked(MutableImage image) {
                    if (stepping) {
                        painted.release();
                        allowed.acquireUninterruptibly();
                    }
                }
            });
        } else {
            stepping = false;
            allowed.release();
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        Phone phone = new Phone();
        phone.midlet = (Main) MIDletBridge.getCurrentMIDlet();
        phone.canvas = (MountainCanvas) get(phone.midlet, "mainScreen");
        return phone;
    }

    /**
     * Launches, and plays the stage from the main menu: stage 0 by "new game", a later one by
     * "continue" after the game saves it and is launched again. Frames then wait for step().
     */
    static Phone startAt(int stage) throws Exception {
        Phone phone = launch();
        phone.await("gameState", 1, 10000);
        if (stage > 0) {
            phone.set("stageNumber", (byte) stage);
            phone.call("saveProgress");
            phone = launch();
            phone.await("gameState", 1, 10000);
        }
        phone.press(SOFT_LEFT);
        phone.await("gameState", 3, 10000);
        phone.holdFrames();
        return phone;
    }

    static int saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("action", true);
        int stage = store.getRecord(1)[0];
        store.closeRecordStore();
        return stage;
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

    /** From the next repaint on, the game waits for step() after each repaint. */
    void holdFrames() throws InterruptedException {
        allowed.drainPermits();
        painted.drainPermits();
        stepping = true;
        if (!painted.tryAcquire(10, TimeUnit.SECONDS)) {
            throw new AssertionError("no repaint");
        }
    }

    /** Lets the game go on without waiting. */
    void letRun() {
        stepping = false;
        allowed.release();
    }

    /** Lets the game run on to its next repaint. */
    void step() throws InterruptedException {
        allowed.release();
        if (!painted.tryAcquire(10, TimeUnit.SECONDS)) {
            throw new AssertionError("no repaint");
        }
    }

    void step(int repaints) throws InterruptedException {
        for (int i = 0; i < repaints; i++) {
            step();
        }
    }

    /** Steps until the check holds, and fails after max repaints. */
    void until(String what, int max, Check check) throws InterruptedException {
        for (int i = 0; !check.holds(); i++) {
            if (i == max) {
                throw new AssertionError("no " + what + " within " + max + " repaints");
            }
            step();
        }
    }

    /** Presses and waits for a menu to take the key. */
    void press(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(150);
    }

    /** Presses and releases between two frames, as a jump wants. */
    void tap(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Jumps, then holds the key from the first frame of the flight on. */
    void jumpHolding(int key) throws InterruptedException {
        tap(KEY_5);
        step();
        canvas.keyPressed(key);
    }

    /** From play: pauses, takes "main menu" and waits for the menu. */
    void leaveToMainMenu() throws Exception {
        canvas.keyPressed(SOFT_LEFT);
        step();
        canvas.keyPressed(UP);
        letRun();
        press(SOFT_LEFT);
    }

    int number(String field) {
        return ((Number) get(canvas, field)).intValue();
    }

    int at(String field, int i, int j) {
        return ((int[][]) get(canvas, field))[i][j];
    }

    void set(String field, Object value) {
        try {
            field(canvas.getClass(), field).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls one of the canvas's own private methods. */
    Object call(String name, Object... args) throws Exception {
        for (Method m : canvas.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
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
