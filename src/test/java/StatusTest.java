/*
 * Gives channel 1 the RECORD and MOTION flags, channel 3 VLOSS and channel 4 VCOVER. It checks the
 * icons drawn for channel 1, and that channels 3 and 4 leave their pictures undrawn but show white
 * text. It also checks for red trigger text on the title bar.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** The DVR's status shows as icons, a red trigger text and a lost channel left undrawn. */
class StatusTest {
    @Test
    void iconsTriggerAndVideoLoss() throws Exception {
        try (Rig rig = new Rig("stubs/live.properties", Rig.quiet("ch1.status=RECORD MOTION", "ch3.status=VLOSS", "ch4.status=VCOVER"))) {
            rig.untilShown("channel 2", 453, 80, 120, 100, 0xC0C000);
            rig.untilShown("channel 1", 100, 80, 120, 100, 0x208020);
            // Waiting for channel 4's frame first means its black area below is not just a frame
            // still to come.
            Rig.until("a frame of channel 4", () -> rig.call("GetDeviceInfo 6 0 0").equals("4"), 5000);
            rig.untilShown("record icon of channel 1", 332, 239, 16, 16, 0xFF6000);
            rig.untilShown("motion icon of channel 1", 284, 239, 16, 16, 0x00E0E0);
            BufferedImage p = rig.panel();
            // This is the same row as channel 1's record icon, 332 + 352 = 684, in channel 2's
            // quarter, where no icon may show.
            assertEquals(0, Rig.count(p, 684, 239, 16, 16, 0xFF6000), "no record icon on channel 2");
            // All 100 * 60 = 6000 pixels stay black although channel 3's frames arrive.
            assertEquals(100 * 60, Rig.count(p, 20, 280, 100, 60, 0x000000), "channel 3's picture not drawn");
            assertTrue(Rig.count(p, 120, 270, 100, 120, 0xFFFFFF) > 20, "VLOSS on channel 3");
            assertEquals(100 * 60, Rig.count(p, 380, 280, 100, 60, 0x000000), "channel 4's picture not drawn");
            assertTrue(Rig.count(p, 472, 270, 100, 120, 0xFFFFFF) > 20, "COV. on channel 4");
            assertTrue(Rig.count(p, 150, 4, 300, 14, 0xFF0000) > 20, "Motion Trigger! in red");
        }
    }
}
