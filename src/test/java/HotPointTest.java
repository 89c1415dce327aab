import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

/** A click on a single channel with HotPoint sends the hot-point command of that cell. */
class HotPointTest {
    @Test
    void clickSendsTheCellAndShowsTheIcon() throws Exception {
        try (Rig rig = new Rig("stubs/live.properties", Rig.quiet())) {
            rig.untilPlaying();
            rig.call("SetDeviceCmd 0 1"); // channel 2: no HotPoint
            rig.untilShown("channel 2 alone", 200, 200, 300, 200, 0xC0C000);
            rig.mouse(MouseEvent.MOUSE_CLICKED, 100, 110);
            rig.call("SetDeviceCmd 0 0");
            rig.untilShown("channel 1 alone", 200, 200, 300, 200, 0x208020);
            rig.mouse(MouseEvent.MOUSE_CLICKED, 100, 110);
            rig.untilHeard("SLAVE channel 1: hot point, device 1, column 2, row 2, checksum ok");
            // The icon's 16 by 16 square starts 7 pixels up and left of the click at (100, 110).
            rig.untilShown("hot-point icon at the click", 93, 103, 16, 16, 0x00FF00);
            rig.call("SetResizeResolution 0 0"); // the picture 352x240 in the middle
            rig.mouse(MouseEvent.MOUSE_CLICKED, 50, 50);
            // The picture starts at x 176 and y 20 + 120; the click is 70 pixels into it each way,
            // and cells of 352 / 16 = 22 by 240 / 12 = 20 give column 70 / 22 = 3 and row 70 / 20
            // = 3.
            rig.mouse(MouseEvent.MOUSE_CLICKED, 176 + 70, 20 + 120 + 70);
            rig.untilLast("SLAVE channel 1: hot point, device 1, column 3, row 3, checksum ok");
            // There are exactly two SLAVE lines, because the click at (50, 50) lies outside the
            // half-size picture.
            assertEquals(2, rig.dvr.heard.stream().filter(s -> s.startsWith("SLAVE")).count(), "no hot point outside the picture");
            assertTrue(rig.dvr.heard.stream().noneMatch(s -> s.startsWith("SLAVE channel 2")), "no hot point without HotPoint");
        }
    }
}
