/*
 * Checks swing and carry motion frame by frame. Hand and foot grabs both swing at 12 degrees a
 * frame, in opposite directions, and changing the held key at the top releases the hero toward
 * that side. A held rotating disc keeps turning and carries the hand point with its rim. A moving
 * block moves its rider by the same amount it moves itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovesTest {

    @Test
    public void handThenFootGrabGripsSwingBothWaysAndSteerOntoLedges() throws Exception {
        final Phone phone = Phone.startAt(6);
        // Holding KEY_4 through the jump gives a hand grab, heroPhase 0, at (24, 248).
        phone.jumpHolding(Phone.KEY_4);
        phone.until("hand grab", 30, () -> phone.number("heroPhase") == 0);
        assertEquals(24, phone.number("handX"));
        assertEquals(248, phone.number("handY"));
        int angle = phone.number("heroAngle");
        phone.step();
        // A hand swing adds 12 degrees a frame modulo 360, e.g. 354 becomes 6.
        assertEquals((angle + 12) % 360, phone.number("heroAngle"));
        phone.until("swing up-right", 40, () -> phone.number("heroAngle") == 78);
        // At 78 degrees the held key switches from 4 to 6; two frames later the hero is in flight,
        // phase 2, with swingDir 1.
        phone.canvas.keyReleased(Phone.KEY_4);
        phone.canvas.keyPressed(Phone.KEY_6);
        phone.step(2);
        assertEquals(2, phone.number("heroPhase"));
        assertEquals(1, phone.number("swingDir"));
        phone.until("landing", 60, () -> phone.number("heroPhase") == 6);
        assertEquals(0, phone.number("landingBox"));
        // The release lands the hero on box 0 with heroY 200.
        assertEquals(200, phone.number("heroY"));
        phone.canvas.keyReleased(Phone.KEY_6);
        phone.step(2);
        phone.jumpHolding(Phone.KEY_6);
        // Holding KEY_6 through this jump gives a foot grab, heroPhase 1, at (136, 152).
        phone.until("foot grab", 30, () -> phone.number("heroPhase") == 1);
        assertEquals(136, phone.number("footX"));
        assertEquals(152, phone.number("footY"));
        angle = phone.number("heroAngle");
        phone.step();
        // A foot swing subtracts 12; adding 360 before the modulo keeps the angle non-negative,
        // e.g. 6 becomes 354.
        assertEquals((angle - 12 + 360) % 360, phone.number("heroAngle"));
        // At 102 degrees switching to KEY_4 gives swingDir -1 and a flight that ends at the goal
        // on box 1.
        phone.until("swing up-left", 40, () -> phone.number("heroAngle") == 102);
        phone.canvas.keyReleased(Phone.KEY_6);
        phone.canvas.keyPressed(Phone.KEY_4);
        phone.step(2);
        assertEquals(-1, phone.number("swingDir"));
        phone.until("goal", 80, () -> phone.number("heroPhase") == 5);
        assertEquals(1, phone.number("landingBox"));
    }

    @Test
    public void aHeldDiscTurnsOnPast270AndCarriesTheHero() throws Exception {
        final Phone phone = Phone.startAt(3);
        phone.step(5);
        // Column 3 of disc row 0 is its angle, 270 after five frames.
        assertEquals(270, phone.at("rotatingObstacles", 0, 3));
        phone.tap(Phone.KEY_5);
        phone.step(10);
        phone.canvas.keyPressed(Phone.KEY_4);
        phone.until("rim grab", 20, () -> phone.number("heroPhase") == 0);
        // This rim grab is expected to set targetIndex to 1000.
        assertEquals(1000, phone.number("targetIndex"));
        phone.step(3);
        // Three frames into the hold the angle has moved off 270, and the hand point equals the
        // disc's columns 4 and 5, so the hand follows the turning rim.
        assertTrue(phone.at("rotatingObstacles", 0, 3) < 270);
        assertEquals(phone.at("rotatingObstacles", 0, 4), phone.number("handX"));
        assertEquals(phone.at("rotatingObstacles", 0, 5), phone.number("handY"));
        phone.until("swing up-right", 40, () -> phone.number("heroAngle") == 78);
        phone.canvas.keyReleased(Phone.KEY_4);
        phone.canvas.keyPressed(Phone.KEY_6);
        phone.until("goal", 80, () -> phone.number("heroPhase") == 5);
    }

    @Test
    public void aMovingBlockCarriesItsRider() throws Exception {
        final Phone phone = Phone.startAt(4);
        // Block row 0's column 1 is its y; the jump waits for y 156 with direction byte 0.
        phone.until("block low, going up", 400, () -> phone.at("movingBlocks", 0, 1) == 156
                && ((byte[]) Phone.get(phone.canvas, "blockDirection"))[0] == 0);
        phone.jumpHolding(Phone.KEY_6);
        phone.until("landing", 60, () -> phone.number("heroPhase") == 6);
        phone.canvas.keyReleased(Phone.KEY_6);
        assertEquals(1, phone.number("landingBox"));
        // Over five frames the block rises 5 pixels and heroY falls by the same 5, one pixel a
        // frame, so the rider moves with the block.
        int y = phone.number("heroY"), blockY = phone.at("movingBlocks", 0, 1);
        phone.step(5);
        assertEquals(blockY - 5, phone.at("movingBlocks", 0, 1));
        assertEquals(y - 5, phone.number("heroY"));
        // At the top, y 64, walking right reaches the goal.
        phone.until("top", 120, () -> phone.at("movingBlocks", 0, 1) == 64);
        phone.canvas.keyPressed(Phone.KEY_6);
        phone.until("goal", 60, () -> phone.number("heroPhase") == 5);
    }
}
