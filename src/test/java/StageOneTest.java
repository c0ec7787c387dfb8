/*
 * Covers stage 1. New game passes through the intro, gameState 2, into play, with three red hearts
 * and a white timer drawn in the top 14 rows of the back buffer. Walking first turns the hero in
 * place and then moves it until it stops short of each void edge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StageOneTest {

    @Test
    public void newGameShowsTheIntroThenPlaysStageOneWithHeartsAndTimer() throws Exception {
        Phone phone = Phone.launch();
        phone.await("gameState", 1, 10000);
        // Pressed by hand instead of startAt so that the intro state can be observed.
        phone.canvas.keyPressed(Phone.SOFT_LEFT);
        phone.await("gameState", 2, 1000);
        assertEquals(0, phone.number("stageNumber"));
        phone.await("gameState", 3, 3000);
        Thread.sleep(1100);
        phone.holdFrames();
        // getRGB copies the top 14 rows of the 176-wide buffer, using a scan length of 176, so
        // pixel (x, y) is at 176·y + x.
        int[] hud = new int[176 * 14];
        ((Image) Phone.get(phone.canvas, "backBuffer")).getRGB(hud, 0, 176, 0, 0, 176, 14);
        for (int heart = 0; heart < 3; heart++) {
            // Row 5 at x 5, 15 and 25 must be the heart red with alpha masked off; x 35, where a
            // fourth heart would sit, must not.
            assertEquals(0xE61E1E, hud[176 * 5 + 5 + heart * 10] & 0xFFFFFF);
        }
        assertTrue(0xE61E1E != (hud[176 * 5 + 35] & 0xFFFFFF));
        boolean timer = false;
        // Any pure white pixel in x 130..175 counts as the timer.
        for (int y = 0; y < 14; y++) {
            for (int x = 130; x < 176; x++) {
                timer |= (hud[176 * y + x] & 0xFFFFFF) == 0xFFFFFF;
            }
        }
        assertTrue("timer drawn", timer);
    }

    @Test
    public void walkingTurnsFirstAndStopsAtTheVoidEdges() throws Exception {
        final Phone phone = Phone.startAt(0);
        phone.canvas.keyPressed(Phone.KEY_4);
        phone.step(5);
        // Five frames holding left leave heroX at 48.
        assertEquals(48, phone.number("heroX"));
        phone.canvas.keyReleased(Phone.KEY_4);
        phone.canvas.keyPressed(Phone.KEY_6);
        // The first right press only flips the hero, flipFlag 1, and x stays 48; walking starts on
        // a later frame.
        phone.until("turn", 5, () -> phone.number("flipFlag") == 1);
        assertEquals(48, phone.number("heroX"));
        phone.until("walk", 5, () -> phone.number("heroX") > 48);
        phone.step(60);
        // After 60 frames walking right, the hero has stopped at x 126.
        assertEquals(126, phone.number("heroX"));
        phone.canvas.keyReleased(Phone.KEY_6);
        phone.canvas.keyPressed(Phone.KEY_4);
        phone.until("turn", 5, () -> phone.number("flipFlag") == 0);
        phone.step(60);
        // Going left it stops at 54, where RulesTest finds left blocked, standing in phase 6.
        assertEquals(54, phone.number("heroX"));
        assertEquals(6, phone.number("heroPhase"));
    }
}
