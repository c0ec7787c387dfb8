/*
 * Plays the last stage to its goal by riding a moving block, then checks that the congratulation
 * lasts at least two seconds before the main menu, and that clearing this stage leaves the save at
 * 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndTest {

    @Test
    public void clearingTheLastStageCongratulatesForTwoSecondsThenShowsTheMenu() throws Exception {
        final Phone phone = Phone.startAt(7);
        // Waits up to 400 repaints until block 0's x column reads 96 and its direction byte is 1,
        // so the jump that follows lands on the block.
        phone.until("block at x 96, going left", 400, () -> phone.at("movingBlocks", 0, 0) == 96
                && ((byte[]) Phone.get(phone.canvas, "blockDirection"))[0] == 1);
        phone.jumpHolding(Phone.KEY_6);
        phone.until("landing on the block", 60, () -> phone.number("heroPhase") == 6);
        phone.canvas.keyReleased(Phone.KEY_6);
        // The two waits take the block out to x 32 and back to 90, so the second jump starts from
        // the same point of its path on every run.
        phone.until("block back", 300, () -> phone.at("movingBlocks", 0, 0) == 32);
        phone.until("block back", 300, () -> phone.at("movingBlocks", 0, 0) == 90);
        phone.jumpHolding(Phone.KEY_6);
        phone.until("goal", 60, () -> phone.number("heroPhase") == 5);
        // Taken on the goal frame, so the wall-clock gap measures the congratulation screen.
        long cleared = System.currentTimeMillis();
        assertEquals(8, phone.number("stageNumber"));
        // The frame hold is released because the two-second wait runs on the game's own clock.
        phone.letRun();
        phone.await("gameState", 1, 3000);
        assertTrue(System.currentTimeMillis() - cleared >= 2000);
        assertEquals(0, phone.number("stageNumber"));
        // The record still holds the 7 that startAt saved, so clearing this stage leaves the save
        // untouched while stageNumber goes back to 0.
        assertEquals(7, Phone.saved());
    }
}
