/*
 * Selects channel 1, then starts the full sequence with code 66 and waits for channels 2 and 3 in
 * turn. Each gets 7 s, to cover the 6 s step. Code 18 then returns to the quad, and the test
 * checks that the DVR hears no more lines over the next 7 s.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Full sequence steps to the next channel every 6 seconds until another command. */
class FullSequenceTest {
    @Test
    void stepsEverySixSecondsUntilAnotherCommand() throws Exception {
        try (Rig rig = new Rig("stubs/live.properties", Rig.quiet())) {
            rig.untilPlaying();
            rig.call("SetDeviceCmd 0 0");
            Rig.until("channel 1 on screen", () -> rig.call("GetDeviceInfo 6 0 0").equals("1"), 5000);
            rig.call("SetDeviceCmd 0 66");
            Rig.until("channel 2 on screen", () -> rig.call("GetDeviceInfo 6 0 0").equals("2"), 7000);
            Rig.until("channel 3 on screen", () -> rig.call("GetDeviceInfo 6 0 0").equals("3"), 7000);
            rig.call("SetDeviceCmd 0 18");
            rig.untilLast("SET_PARAMETER video_ch:1;2;3;4");
            // This is the number of lines heard after the quad command; another sequence step
            // within the sleep would add to it.
            int heard = rig.dvr.heard.size();
            Thread.sleep(7000);
            assertEquals(heard, rig.dvr.heard.size(), "no more steps");
        }
    }

}
