/*
 * Drags a counting line with mouse events on the applet's panel. It checks the line the page reads
 * back through GetTrackingInfo and the pixels drawn: a red line, and a blue arrow whose side
 * follows SetLtoRFlag. A drag along the top edge draws only a faint line, and once released leaves
 * GetTrackingInfo with the page's own line.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** A dragged counting line, its arrow, and the line the page gets back. */
class CountingLineTest {
    @Test
    void dragDrawsTheLineInPageTerms() throws Exception {
        try (Rig rig = new Rig("stubs/counting.properties")) {
            rig.untilShown("channel 1", 200, 40, 100, 40, 0x208020);
            rig.mouse(MouseEvent.MOUSE_PRESSED, 100, 50);
            rig.mouse(MouseEvent.MOUSE_DRAGGED, 250, 200);
            rig.mouse(MouseEvent.MOUSE_RELEASED, 250, 200);
            // The drag's ends come back in the page's coordinates, not as panel pixels: the press
            // at (100, 50) reads as 200_120.
            assertEquals("4_2_11_10_200_120_500_480", rig.call("GetTrackingInfo"));
            BufferedImage p = rig.panel();
            // More than 100 red pixels anywhere in the picture area is taken as the drawn line.
            assertTrue(Rig.count(p, 0, 0, 354, 242, 0xFF0000) > 100, "the line");
            assertTrue(head(p) > 0, "left to right: the arrow points up and right");
            rig.call("SetLtoRFlag 0");
            // head weighs the blue on opposite sides of the line's middle, so its sign flips with
            // the flag.
            assertTrue(head(rig.panel()) < 0, "right to left: the arrow points down and left");

            rig.mouse(MouseEvent.MOUSE_PRESSED, 100, 5);
            rig.mouse(MouseEvent.MOUSE_DRAGGED, 250, 10); // along the top edge: illegal
            p = rig.panel();
            // While the pointer is held at an illegal place, not a single pixel is solid red.
            assertEquals(0, Rig.count(p, 0, 0, 354, 242, 0xFF0000), "no solid line");
            assertTrue(Rig.count(p, 100, 0, 150, 16, 0x4D661A) > 50, "a faint line");
            rig.mouse(MouseEvent.MOUSE_RELEASED, 250, 10);
            // After an illegal drag is released, the page's own line is reported, not the drag and
            // not the line drawn before.
            assertEquals("2_2_13_10_100_100_600_500", rig.call("GetTrackingInfo"), "the page's own line");
        }
    }

    /** Blue pixels above and right of the line's middle less those below and left of it. */
    static int head(BufferedImage p) {
        // The drag's middle is (175, 125), so column 176 and row 126 split the panel into the two
        // quarters compared; a positive difference means the arrow lies up and to the right.
        return Rig.count(p, 176, 0, 178, 126, 0x0000FF) - Rig.count(p, 0, 126, 176, 116, 0x0000FF);
    }
}
