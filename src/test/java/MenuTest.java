import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class MenuTest {
    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = Phone.launch();
        phone.await("gameState", 1, 10000);
    }

    @Test
    public void launchShowsTheCanvasAtTheMainMenu() throws Exception {
        assertEquals(phone.canvas, phone.current());
        assertEquals(0, phone.number("menuIndex"));
    }

    @Test
    public void menuWithoutSaveWrapsOverThreeItems() throws Exception {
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
        assertEquals(6, phone.number("gameState"));
        phone.press(Phone.KEY_2);
        assertEquals(0, phone.number("menuIndex"));
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.KEY_8);
        }
        assertEquals(3, phone.number("menuIndex"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, phone.number("gameState"));
        assertEquals(0, phone.number("menuIndex"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone.press(Phone.UP);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
