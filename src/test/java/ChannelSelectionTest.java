import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The page picks one channel; a DVR-HD product gets the master key instead. */
class ChannelSelectionTest {
    @Test
    void oneChannelFullSize() throws Exception {
        try (Rig rig = new Rig("stubs/live.properties", Rig.quiet())) {
            rig.untilPlaying();
            rig.call("SetDeviceCmd 0 1");
            rig.untilHeard("SET_PARAMETER video_ch: 2");
            // The colour must fill 660 by 320 pixels from (20, 150), far beyond channel 2's
            // top-right quarter in the quad.
            rig.untilShown("channel 2 over the whole panel", 20, 150, 660, 320, 0xC0C000);
            assertEquals("2", rig.call("GetDeviceInfo 6 0 0"));
            rig.call("SetDeviceCmd 0 34");
            rig.untilLast("SET_PARAMETER video_ch: 3");
            Rig.until("channel 3 on screen", () -> rig.call("GetDeviceInfo 6 0 0").equals("3"), 5000);
            rig.call("SetDeviceCmd 0 35");
            // untilLast is needed here because video_ch: 2 was already heard earlier, so only the
            // latest line shows the current choice.
            rig.untilLast("SET_PARAMETER video_ch: 2");
            rig.call("SetDeviceCmd 0 18");
            rig.untilLast("SET_PARAMETER video_ch:1;2;3;4");
            rig.untilShown("channel 4 back in the quad", 453, 320, 120, 100, 0xA040A0);
        }
        // A fresh rig whose DVR reports product 999; the same code 1 is sent.
        try (Rig rig = new Rig("stubs/live.properties", Rig.quiet("product=999"))) {
            rig.untilPlaying();
            rig.call("SetDeviceCmd 0 1");
            rig.untilHeard("MASTER key 01: channel 2");
        }
    }
}
