/*
 * Switches to half size with SetResizeResolution 0 0 and checks that the quad, and then a single
 * channel, are drawn centred. The panel's corner and the area right of the single picture are left
 * black.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** At half size the pictures are drawn in the middle of the panel, quad and single. */
class HalfSizeTest {
    @Test
    void picturesInTheMiddle() throws Exception {
        try (Rig rig = new Rig("stubs/live.properties", Rig.quiet())) {
            rig.untilShown("channel 1, top left", 100, 80, 120, 100, 0x208020);
            rig.call("SetResizeResolution 0 0");
            rig.untilShown("channel 1 at half size", 250, 200, 80, 40, 0x208020);
            // All 100 * 80 = 8000 pixels from (20, 40) must be black, an area that channel 1
            // covered at full size.
            assertEquals(100 * 80, Rig.count(rig.panel(), 20, 40, 100, 80, 0x000000), "the corner is empty");
            rig.call("SetDeviceCmd 0 0");
            rig.untilShown("channel 1 alone at half size", 300, 200, 100, 80, 0x208020);
            // At half size the single 352-pixel-wide picture ends at x 528, so the 100 by 100
            // square from x 560 is wholly black.
            assertEquals(100 * 100, Rig.count(rig.panel(), 560, 100, 100, 100, 0x000000), "right of it is empty");
        }
    }
}
