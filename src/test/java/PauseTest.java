/*
 * Checks pause. The shown time stays fixed while paused, and the pause menu opens help and comes
 * back at index 0. Resuming lets the time grow again, and the pause menu's main menu item leaves
 * play. shownTime rebuilds the displayed clock from three canvas fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    /**
     * The sum elapsedBase + pauseTime − startTime must stay equal while paused and grow by at
     * least the real time slept after resuming.
     */
    private long shownTime(Phone phone) {
        return (Long) Phone.get(phone.canvas, "elapsedBase") + (Long) Phone.get(phone.canvas, "pauseTime")
                - (Long) Phone.get(phone.canvas, "startTime");
    }

    @Test
    public void pauseFreezesTheTimerAndItsMenuResumesShowsHelpAndLeaves() throws Exception {
        final Phone phone = Phone.startAt(0);
        phone.step(5);
        // Keys go in with keyPressed and a step, not press, because frames are held and the game
        // only handles a key when a frame runs.
        phone.canvas.keyPressed(Phone.SOFT_LEFT);
        phone.step(2);
        assertEquals(4, phone.number("gameState"));
        long frozen = shownTime(phone);
        Thread.sleep(300);
        phone.step(2);
        // 300 ms of real time and two frames leave the shown time unchanged.
        assertEquals(frozen, shownTime(phone));

        phone.canvas.keyPressed(Phone.DOWN);
        // DOWN then SOFT_LEFT opens help, item 1 of the pause menu; SOFT_RIGHT returns to the
        // pause menu with menuIndex 0.
        phone.canvas.keyPressed(Phone.SOFT_LEFT);
        phone.step();
        assertEquals(6, phone.number("gameState"));
        phone.canvas.keyPressed(Phone.SOFT_RIGHT);
        phone.step();
        assertEquals(4, phone.number("gameState"));
        assertEquals(0, phone.number("menuIndex"));

        // Item 0 of the pause menu resumes play, gameState 3.
        phone.canvas.keyPressed(Phone.SOFT_LEFT);
        phone.step();
        assertEquals(3, phone.number("gameState"));
        Thread.sleep(300);
        phone.step(2);
        assertTrue(shownTime(phone) >= frozen + 300);

        // Pauses, moves UP to wrap to the last item, releases the frame hold and confirms with the
        // left soft key.
        phone.leaveToMainMenu();
        assertEquals(1, phone.number("gameState"));
    }
}
