/*
 * Starts the live page with long channel titles. It checks that each of the four channels fills
 * its quarter of the panel in its own colour. It also checks that channel 1's title is drawn in
 * white and that the DVR's date and time appear in black on the title bar.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** The live page shows the four channels with their titles and the DVR's time. */
class LiveViewTest {
    @Test
    void fourChannelsWithTitlesAndTime() throws Exception {
        try (Rig rig = new Rig("stubs/live.properties", Rig.quiet("ch1.title=Front Entrance Camera",
                "ch2.title=" + "Garage ".repeat(700)))) { // the titles' answer over 4800 bytes
            rig.untilShown("channel 1, top left", 100, 80, 120, 100, 0x208020);
            rig.untilShown("channel 2, top right", 453, 80, 120, 100, 0xC0C000);
            rig.untilShown("channel 3, bottom left", 100, 320, 120, 100, 0x00A0C0);
            rig.untilShown("channel 4, bottom right", 453, 320, 120, 100, 0xA040A0);
            BufferedImage p = rig.panel();
            // More than 20 near-white pixels in the strip is enough; the glyphs themselves are not
            // checked.
            assertTrue(Rig.count(p, 100, 244, 80, 14, 0xFFFFFF) > 20, "the DVR's long title of channel 1");
            assertTrue(Rig.count(p, 150, 4, 80, 14, 0x000000) > 20, "date and time on the title bar");
        }
    }
}
