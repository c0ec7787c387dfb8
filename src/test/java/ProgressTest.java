/*
 * Clears stage 0 and follows the save. stageNumber and the stored record both become 1, and the
 * next stage starts with the hero standing at x 48. The menu then has a fourth item, and its first
 * item continues at stage 1. Continue still works after a relaunch, because the emulator keeps its
 * in-memory record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {

    @Test
    public void clearingAStageSavesTheNextOneWhichContinueStartsAfterARestartToo() throws Exception {
        final Phone phone = Phone.startAt(0);
        phone.jumpHolding(Phone.KEY_6);
        phone.until("landing on the platform", 60, () -> phone.number("heroPhase") == 6);
        // The jump lands on the platform, box 2, and the still-held KEY_6 walks the hero into the
        // goal.
        assertEquals(2, phone.number("landingBox"));
        phone.until("goal", 30, () -> phone.number("heroPhase") == 5);
        phone.canvas.keyReleased(Phone.KEY_6);
        assertEquals(1, phone.number("stageNumber"));
        // saved() reads the first byte of record 1 in the "action" store.
        assertEquals(1, Phone.saved());
        // Within 10 frames play resumes on the next stage with the hero standing, phase 6.
        phone.until("next stage", 10, () -> phone.number("gameState") == 3 && phone.number("heroPhase") == 6);
        assertEquals(48, phone.number("heroX"));

        phone.leaveToMainMenu();
        assertEquals(1, phone.number("gameState"));
        assertTrue((Boolean) Phone.get(phone.canvas, "hasSave"));
        phone.press(Phone.UP);
        // UP from 0 wraps to 3, so with a save the menu has four items.
        assertEquals(3, phone.number("menuIndex"));
        // DOWN from 3 wraps to item 0, which continues the saved stage.
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        phone.await("gameState", 3, 3000);
        assertEquals(1, phone.number("stageNumber"));

        // launch restarts Main in the same emulator; the memory record store survives, so hasSave
        // is true again.
        final Phone again = Phone.launch();
        again.await("gameState", 1, 10000);
        assertTrue((Boolean) Phone.get(again.canvas, "hasSave"));
        again.press(Phone.SOFT_LEFT);
        again.await("gameState", 3, 3000);
        assertEquals(1, again.number("stageNumber"));
    }
}
