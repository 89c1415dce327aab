import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

/** The DVR's detection mask is shown, a drag toggles cells and saving writes it back. */
class MotionRegionTest {
    /**
     * The mask is twenty-four comma-separated hex bytes; the two %s fill bytes 13 and 18, counting
     * from 0.
     */
    static final String MASK = "00,00,00,00,00,00,00,00,00,00,00,00,00,%s,00,00,00,00,%s,00,00,00,00,00";

    @Test
    void dragTogglesCellsAndSaveWritesTheMask() throws Exception {
        try (Rig rig = new Rig("stubs/detection.properties", "ch1.mask=" + String.format(MASK, "20", "00"))) {
            // cell (5, 6) from the DVR, blended over channel 1's picture
            rig.untilShown("the DVR's masked cell", 113, 123, 18, 16, 0x908050);
            rig.mouse(MouseEvent.MOUSE_PRESSED, 300, 180);
            rig.mouse(MouseEvent.MOUSE_DRAGGED, 340, 200);
            rig.mouse(MouseEvent.MOUSE_RELEASED, 340, 200);
            // The drag from (300, 180) to (340, 200) marks these cells, and on saving byte 18
            // turns from 00 to e0 while byte 13 keeps 20.
            rig.untilShown("the dragged cells (13..15, 9)", 289, 183, 62, 16, 0x908050);
            rig.call("SetMotDetInfo Save Region=YES");
            rig.untilHeard("mask of channel 1 saved: " + String.format(MASK, "20", "e0"));
            assertEquals(String.format(MASK, "20", "e0"), rig.dvrCfg.getProperty("ch1.mask"));

            rig.call("SetMotDetInfo Set Region=ALL_OFF");
            rig.call("SetMotDetInfo Save Region=YES");
            // ALL_OFF saves every byte as ff, and ALL_ON below saves them as 00.
            rig.untilHeard("mask of channel 1 saved: " + "ff,".repeat(23) + "ff");
            rig.call("SetMotDetInfo Set Region=ALL_ON");
            rig.call("SetMotDetInfo Save Region=YES");
            rig.untilHeard("mask of channel 1 saved: " + "00,".repeat(23) + "00");
        }
    }
}
