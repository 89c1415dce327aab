import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The DVR's counting lines and counts in the live view, hidden and shown by the page. */
class CountingLiveTest {
    @Test
    void countsAndLines() throws Exception {
        // Only the status flags are cleared, not the lines as Rig.quiet would, so the DVR's
        // counting lines stay.
        try (Rig rig = new Rig("stubs/live.properties", "ch1.status=", "ch2.status=")) {
            rig.untilPlaying();
            Rig.until("counts of channel 1", () -> rig.call("GetInOutCount 1").equals("12_5"), 10000);
            assertEquals("7_3", rig.call("GetInOutCount 2"), "in_out of a right-to-left line");
            Rig.until("the line of channel 1", () -> red(rig) > 50, 10000);
            rig.call("ShowIvs 1 0 0");
            assertEquals("0", rig.call("GetIsShow 1 0"));
            assertEquals(0, red(rig), "line hidden");
            rig.call("ShowIvs 1 0 1");
            assertTrue(red(rig) > 50, "line shown again");
        }
    }

    static int red(Rig rig) {
        // Red is counted in the 350 by 238 rectangle from (1, 21), where channel 1's line is
        // drawn.
        return Rig.count(rig.panel(), 1, 21, 350, 238, 0xFF0000);
    }
}
