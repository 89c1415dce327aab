/*
 * Drives the applet through the page's script: it chooses audio channel 2, turns audio on, then
 * reads the raw sound in target/audio.raw and checks its pitch. It then turns audio off and checks
 * that the file stops growing.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The chosen channel's u-law audio is played while audio is on, and stops when off. */
class AudioTest {
    @Test
    void playsTheChosenChannelWhileOn() throws Exception {
        File sound = new File("target/audio.raw");
        // The file is deleted first, so its length counts only this run's sound.
        sound.delete();
        try (Rig rig = new Rig("stubs/live.properties", Rig.quiet())) {
            rig.untilPlaying();
            rig.call("SetAudioChannel 2");
            rig.untilHeard("SET_PARAMETER audio_ch: 2");
            rig.call("AudioOn 0");
            Rig.until("sound played", () -> sound.length() >= 8000, 15000);
            byte[] pcm = Files.readAllBytes(sound.toPath());
            int crossings = 0;
            // Counts sign changes between neighbouring bytes; a tone crosses zero twice per cycle.
            for (int i = 1; i < pcm.length; i++) if ((pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++;
            // crossings / 2 cycles over pcm.length bytes at 8000 per second gives the frequency:
            // 1200 crossings in 8000 bytes gives 600 * 8000 / 8000 = 600 Hz, and 30 either side
            // passes.
            assertEquals(600, crossings / 2 * 8000 / pcm.length, 30, "channel 2's tone: 600 Hz");

            rig.call("AudioOff 0");
            // The length is taken only after this wait, and the next 3 s must then add nothing.
            Thread.sleep(2500);
            long played = sound.length();
            Thread.sleep(3000);
            assertEquals(played, sound.length(), "silence when off");
        }
    }
}
