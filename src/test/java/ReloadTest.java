import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A refused login or a lost DVR asks the page to reload, and the applet logs in again;
 * closing the page ends the applets' threads.
 */
class ReloadTest {
    @Test
    void reloadsAndLogsInAgain() throws Exception {
        try (Rig rig = new Rig("stubs/live.properties", "password=secret")) {
            Rig.until("reload asked after the refused login", () -> rig.host.shown.contains("javascript:reloadApplet()"), 10000);
            rig.dvrCfg.setProperty("password", "admin");
            String play = "PLAY rtsp://127.0.0.1:" + rig.dvr.port() + "/live/mjpeg_ulaw";
            rig.untilHeard(play);

            int asked = rig.host.shown.size();
            rig.dvrCfg.setProperty("port", "" + rig.dvr.port());
            rig.dvr.stop();
            rig.untilShown("the loading circle", 306, 221, 8, 8, 0x1C4170);
            Rig.until("reload asked after the DVR stopped", () -> rig.host.shown.size() > asked, 10000);
            rig.dvr = new DvrStandIn(rig.dvrCfg);
            rig.untilHeard(play);

            rig.host.close();
            Rig.until("the applets' threads end with the page", () -> Thread.getAllStackTraces().values().stream()
                    .flatMap(Arrays::stream).noneMatch(f -> f.getClassName().matches("DVR4CH|PlayWave|FullSequence")), 5000);
        }
    }
}
