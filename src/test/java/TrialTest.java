import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrialTest {

    /**
     * Each launch on a phone starts a new VM, so Main's static flag is cleared before each start.
     */
    @Test
    public void theLaunchAfterTheLastOfTheTrialShowsNoScreen() throws Exception {
        for (int launch = 1; launch <= 5; launch++) {
            Phone.field(Main.class, "isMasTrialStarted").set(null, false);
            Phone phone = Phone.launch();
            assertEquals(phone.canvas, phone.current());
        }
        Phone.field(Main.class, "isMasTrialStarted").set(null, false);
        assertNull(Phone.launch().current());
    }
}
