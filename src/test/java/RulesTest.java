/*
 * Calls the canvas's private rule methods directly on stage 1. startAt leaves the game thread
 * waiting at a repaint and no test steps, so game frames never change fields between a set and the
 * call that reads them. place and fly write the hero state, and handleLanding then decides
 * nextAction, landingBox, heroAngle and bounceState. The tests share one Phone and the state that
 * earlier calls left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The contact and walking rules, on stage 1 as loaded: walls at x 0 and 176, floor at y 192, boxes
 * 0 and 1 on the low walls (x 0..32 and 144..176, y 160..176), box 2 the platform (x 80..128,
 * y 144..160), a void edge facing higher x at x 32 and one facing lower x at x 144 (y 160..192).
 */
public class RulesTest {
    private static Phone phone;

    @BeforeClass
    public static void stageOne() throws Exception {
        phone = Phone.startAt(0);
    }

    /**
     * Returns two bytes: a side code, 0 for no contact, and a box index, -1 for walls, floor and
     * void edges.
     */
    private byte[] contact(int x, int y) throws Exception {
        return (byte[]) phone.call("classifyCollision", x, y);
    }

    /** Puts the body, hand and foot at (x, y) and the head point at (headX, headY). */
    private void place(int x, int y, int headX, int headY) {
        // Body, hand and foot go to the same point so no grab point lies elsewhere.
        for (String point : new String[] {"hero", "hand", "foot"}) {
            phone.set(point + "X", x);
            phone.set(point + "Y", y);
        }
        phone.set("headX", headX);
        phone.set("headY", headY);
    }

    /** Applies the contact rules to a hero flying at the angle, stuckFrames after its last bounce. */
    private void touch(int x, int y, int angle, int stuckFrames) throws Exception {
        place(x, y, x, y);
        fly(angle, stuckFrames);
    }

    private void fly(int angle, int stuckFrames) throws Exception {
        // Puts the hero in flight, phase 2, with a clean nextAction and bounceState, so
        // handleLanding decides from the angle, position and stuckCounter alone.
        phone.set("heroAngle", angle);
        phone.set("heroPhase", (byte) 2);
        phone.set("stuckCounter", stuckFrames);
        phone.set("nextAction", (byte) 0);
        phone.set("bounceState", (byte) 0);
        phone.call("handleLanding");
    }

    @Test
    public void contactsAreWallsAndFloorThenBoxEdgesThenVoidEdges() throws Exception {
        // Past the screen: x −1 gives 4, x 177 gives 2, y −1 gives 3 and y 193 gives 1.
        assertArrayEquals(new byte[] {4, -1}, contact(-1, 100));
        assertArrayEquals(new byte[] {2, -1}, contact(177, 100));
        assertArrayEquals(new byte[] {3, -1}, contact(60, -1));
        assertArrayEquals(new byte[] {1, -1}, contact(60, 193));
        // Box 2 uses the same codes: 3 px above its top gives 1, below its bottom 3, left of it 2,
        // right of it 4.
        assertArrayEquals(new byte[] {1, 2}, contact(100, 141));
        assertArrayEquals(new byte[] {3, 2}, contact(100, 163));
        assertArrayEquals(new byte[] {2, 2}, contact(77, 152));
        assertArrayEquals(new byte[] {4, 2}, contact(131, 152));
        // Void edges give side codes without a box index: (34, 180) past the edge at x 32 gives 4,
        // and (142, 185) before the edge at x 144 gives 2.
        assertArrayEquals(new byte[] {4, -1}, contact(34, 180));
        assertArrayEquals(new byte[] {2, -1}, contact(142, 185));
        // Open air and a point inside the platform's span both give 0.
        assertArrayEquals(new byte[] {0, -1}, contact(60, 100));
        assertArrayEquals(new byte[] {0, -1}, contact(100, 152));
    }

    @Test
    public void landingTakesTheFloorAlwaysABoxTopWhenLevelOrByTheHead() throws Exception {
        // The floor always lands, with landingBox −1.
        touch(60, 193, 100, 0);
        assertEquals(5, phone.number("nextAction"));
        assertEquals(-1, phone.number("landingBox"));
        // A box top lands when the angle is near level, here 175, and landingX keeps the contact
        // x.
        touch(100, 144, 175, 0);
        assertEquals(5, phone.number("nextAction"));
        assertEquals(2, phone.number("landingBox"));
        assertEquals(100, phone.number("landingX"));
        // Here the body is in the air but the head point is on the box top, which still lands.
        place(60, 100, 100, 144);
        fly(100, 0);
        assertEquals(5, phone.number("nextAction"));
        // Body on the top at a steep angle 100: it bounces (4) at stuckCounter 10 but does nothing
        // (0) at 3.
        place(100, 144, 60, 100);
        fly(100, 10);
        assertEquals(4, phone.number("nextAction"));
        fly(100, 3);
        assertEquals(0, phone.number("nextAction"));
    }

    @Test
    public void sideContactsBounceBackAwayFromTheEdge() throws Exception {
        // A side hit at angle 90 bounces and turns 10 degrees away from the edge: 80 with
        // bounceState −1 at the left side, 100 with +1 at the right.
        touch(78, 152, 90, 10);
        assertEquals(4, phone.number("nextAction"));
        assertEquals(80, phone.number("heroAngle"));
        assertEquals(-1, phone.number("bounceState"));
        touch(130, 152, 90, 10);
        assertEquals(4, phone.number("nextAction"));
        assertEquals(100, phone.number("heroAngle"));
        assertEquals(1, phone.number("bounceState"));
        // At angle 60 the right side gives nextAction 3 instead of a bounce.
        touch(130, 152, 60, 10);
        assertEquals(3, phone.number("nextAction"));
    }

    @Test
    public void walkingStopsWithin22PixelsOfAWallOrAVoidEdgeAtItsHeight() throws Exception {
        // heroY 168 lies in the void edges' y range 160..192.
        phone.set("heroY", 168);
        phone.set("heroX", 122);
        // Going right stops within 22 px of the edge at x 144: at 122 the gap is 22 and blocked,
        // at 120 it is 24 and free.
        assertTrue((Boolean) phone.call("isBlocked", (byte) 1));
        phone.set("heroX", 120);
        assertFalse((Boolean) phone.call("isBlocked", (byte) 1));
        assertFalse((Boolean) phone.call("isBlocked", (byte) 0));
        phone.set("heroX", 54);
        // Going left from x 54 is 22 px from the edge at x 32, so blocked.
        assertTrue((Boolean) phone.call("isBlocked", (byte) 0));
        phone.set("heroY", 140);
        // At heroY 140, above the void range, x 54 is free, but x 20 is within 22 of the wall at x
        // 0.
        assertFalse((Boolean) phone.call("isBlocked", (byte) 0));
        phone.set("heroX", 20);
        assertTrue((Boolean) phone.call("isBlocked", (byte) 0));
    }
}
