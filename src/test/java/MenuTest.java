/*
 * Checks the main menu as launch leaves it. The canvas is current at index 0, and the three items
 * wrap both ways. Help pages clamp, and exit returns the emulator to its launcher. A second canvas
 * loads every image pack even through resource streams capped at 64 bytes a read. The @Before
 * method waits for gameState 1, so every test starts at the menu with frames running freely.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class MenuTest {
    private Phone phone;

    @Before
    public void launch() throws Exception {
        // launch, not startAt, so no frame hold is in place and press works on the game's own
        // timing.
        phone = Phone.launch();
        phone.await("gameState", 1, 10000);
    }

    @Test
    public void launchShowsTheCanvasAtTheMainMenu() throws Exception {
        assertEquals(phone.canvas, phone.current());
        assertEquals(0, phone.number("menuIndex"));
    }

    /**
     * A second canvas, loaded anew with resource streams that hand over at most 64 bytes a read,
     * as a jar's inflating stream may, still builds every image of the packs.
     */
    @Test
    public void packsLoadFromStreamsThatReadInParts() throws Exception {
        // Delegates every class except MountainCanvas to Main's loader and defines MountainCanvas
        // itself, so that class's resource reads go through this loader's getResourceAsStream.
        ClassLoader parts = new ClassLoader(Main.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("MountainCanvas")) {
                    return super.loadClass(name, resolve);
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = getParent().getResourceAsStream("MountainCanvas.class")) {
                    // The class bytes come straight from the parent's stream, outside the capped
                    // wrapper.
                    for (int b; (b = in.read()) >= 0; ) {
                        bytes.write(b);
                    }
                } catch (IOException e) {
                    // An unreadable class file surfaces as ClassNotFoundException with the IO
                    // cause attached.
                    throw new ClassNotFoundException(name, e);
                }
                return defineClass(name, bytes.toByteArray(), 0, bytes.size());
            }

            public InputStream getResourceAsStream(String name) {
                // Only the bulk read is capped: a request for 1000 bytes returns at most 64, so
                // loader code must loop until its buffer is full; single-byte reads pass through
                // unchanged.
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 64));
                    }
                };
            }
        };
        Constructor<?> make = parts.loadClass("MountainCanvas").getConstructor(Main.class);
        make.setAccessible(true);
        Object canvas = make.newInstance(phone.midlet);
        // Polls for up to about 5 s (500 × 10 ms) for the new canvas to reach the menu; a timeout
        // does not fail here, but the null checks below would.
        for (int i = 0; i < 500 && ((Number) Phone.get(canvas, "gameState")).intValue() != 1; i++) {
            Thread.sleep(10);
        }
        for (String pack : new String[] {"menuImages", "heroImages", "tileImages"}) {
            Object[] images = (Object[]) Phone.get(canvas, pack);
            // tileImages is checked from index 1, so its slot 0 is not required to hold an image.
            for (int i = pack.equals("tileImages") ? 1 : 0; i < images.length; i++) {
                assertNotNull(pack + " " + i, images[i]);
            }
        }
    }

    @Test
    public void menuWithoutSaveWrapsOverThreeItems() throws Exception {
        // UP from 0 wraps to 2, KEY_8 from 2 wraps to 0 and DOWN goes to 1, so without a save the
        // menu has three items and KEY_8 acts like DOWN.
        phone.press(Phone.UP);
        assertEquals(2, phone.number("menuIndex"));
        phone.press(Phone.KEY_8);
        assertEquals(0, phone.number("menuIndex"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.number("menuIndex"));
    }

    @Test
    public void helpPagesClampAndTheRightSoftKeyGoesBack() throws Exception {
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        // Item 1 opens help, gameState 6, where menuIndex serves as the page number.
        assertEquals(6, phone.number("gameState"));
        // KEY_2 on page 0 stays at 0, the lower clamp.
        phone.press(Phone.KEY_2);
        assertEquals(0, phone.number("menuIndex"));
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.KEY_8);
        }
        // Five KEY_8 presses stop at page 3, the upper clamp.
        assertEquals(3, phone.number("menuIndex"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, phone.number("gameState"));
        // Leaving help resets menuIndex to 0.
        assertEquals(0, phone.number("menuIndex"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // UP wraps to the last item, which ends the MIDlet and returns control to MicroEmulator's
        // launcher.
        phone.press(Phone.UP);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
