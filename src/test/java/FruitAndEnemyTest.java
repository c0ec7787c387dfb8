/*
 * Checks fruit, enemy and retry rules on stage index 2. Ten fruit reset collectedFruit and restore
 * a life only below three, and an enemy hit in a jump costs one life. The loseAllLives helper
 * walks the hero under the enemy and jumps into it until no life is left. It ends at the retry
 * prompt, where the left soft key replays the stage and the right one opens the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FruitAndEnemyTest {

    /** Stage 3 has ten fruit on the floor, an enemy over the middle, then ten fruit more. */
    @Test
    public void tenFruitGiveALifeBackUpToThreeAndAnEnemyInFlightTakesOne() throws Exception {
        final Phone phone = Phone.startAt(2);
        phone.canvas.keyPressed(Phone.KEY_6);
        // Reaching x 192 collects the first ten fruit; with three lives the count resets to 0
        // without a life being added, as the next asserts show.
        phone.until("ten fruit", 200, () -> phone.number("heroX") >= 192);
        phone.canvas.keyReleased(Phone.KEY_6);
        phone.step(3);
        assertEquals(0, phone.number("collectedFruit"));
        assertEquals(3, phone.number("lives"));
        // The jump under the enemy; lives drop during the flight, before the landing phase 6 is
        // reached.
        phone.tap(Phone.KEY_5);
        phone.until("enemy hit", 60, () -> phone.number("lives") < 3);
        phone.until("landing", 60, () -> phone.number("heroPhase") == 6);
        assertEquals(2, phone.number("lives"));
        phone.canvas.keyPressed(Phone.KEY_6);
        // The next ten fruit take lives from 2 back to 3, and collectedFruit resets to 0 again.
        phone.until("ten fruit more", 200, () -> phone.number("lives") == 3);
        assertEquals(0, phone.number("collectedFruit"));
    }

    @Test
    public void theLastLifeLostAsksToRetryLeftReplaysRightGoesToTheMenu() throws Exception {
        final Phone phone = Phone.startAt(2);
        loseAllLives(phone);
        phone.canvas.keyPressed(Phone.SOFT_LEFT);
        // Replay keeps the same stage but restores three lives and the start position x 16.
        phone.until("replay", 100, () -> phone.number("gameState") == 3);
        assertEquals(2, phone.number("stageNumber"));
        assertEquals(3, phone.number("lives"));
        assertEquals(16, phone.number("heroX"));
        loseAllLives(phone);
        // press only sleeps, so frames must run freely for the menu to take the key.
        phone.letRun();
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, phone.number("gameState"));
    }

    private void loseAllLives(final Phone phone) throws Exception {
        phone.canvas.keyPressed(Phone.KEY_6);
        phone.until("walk under the enemy", 200, () -> phone.number("heroX") >= 192);
        phone.canvas.keyReleased(Phone.KEY_6);
        // One jump per life: the waits expect lives to fall to 2, then 1, then 0.
        for (int lives = 2; lives >= 0; lives--) {
            phone.step(3);
            phone.tap(Phone.KEY_5);
            // Copied into a final local so the lambda can read this iteration's value.
            final int left = lives;
            phone.until("enemy hit", 60, () -> phone.number("lives") == left);
            // Accepts any phase from 4 up rather than only the landing phase 6, since the last hit
            // ends play.
            phone.until("landing or the end", 60, () -> phone.number("heroPhase") >= 4);
        }
        phone.until("retry prompt", 10, () -> phone.number("gameState") == 5);
    }
}
