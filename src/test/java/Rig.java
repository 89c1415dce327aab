import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/** A test's setting: the stand-in DVR and the applet in its host example, and what a user sees. */
class Rig implements AutoCloseable {
    final Properties dvrCfg = load("stubs/dvr.properties");
    final Properties page;
    DvrStandIn dvr;
    final AppletHost host;

    /** Starts the DVR with some settings changed ("key=value") and the page against it. */
    Rig(String pageFile, String... dvrSettings) throws IOException {
        dvrCfg.setProperty("port", "0");
        for (String s : dvrSettings) dvrCfg.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        dvr = new DvrStandIn(dvrCfg);
        page = load(pageFile);
        page.setProperty("Port", "" + dvr.port());
        host = new AppletHost(page);
    }

    /** Settings with no status flags and no counting lines, and some more. */
    static String[] quiet(String... more) {
        String[] s = new String[8 + more.length];
        for (int ch = 1; ch <= 4; ch++) {
            s[2 * ch - 2] = "ch" + ch + ".status=";
            s[2 * ch - 1] = "ch" + ch + ".line=";
        }
        System.arraycopy(more, 0, s, 8, more.length);
        return s;
    }

    static Properties load(String file) throws IOException {
        Properties p = new Properties();
        try (Reader r = new FileReader(file)) {
            p.load(r);
        }
        return p;
    }

    /** A call of the page's script. */
    String call(String line) {
        try {
            return String.valueOf(host.call(line));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void until(String what, BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) fail("not seen in " + millis + " ms: " + what);
        }
    }

    void untilHeard(String line) throws InterruptedException {
        until("the DVR hears " + line, () -> dvr.heard.contains(line), 10000);
    }

    /** Waits until the line is the last the DVR heard. */
    void untilLast(String line) throws InterruptedException {
        until("the DVR hears " + line + " last", () -> dvr.heard.get(dvr.heard.size() - 1).equals(line), 10000);
    }

    void untilPlaying() throws InterruptedException {
        until("PLAY", () -> dvr.heard.stream().anyMatch(s -> s.startsWith("PLAY ")), 10000);
    }

    /** The panel as the applet paints it. */
    BufferedImage panel() {
        BufferedImage img = new BufferedImage(Integer.parseInt(page.getProperty("DisplayWidth")) + 2,
                Integer.parseInt(page.getProperty("DisplayHeight")) + Integer.parseInt(page.getProperty("PanelBarHeight")) + 2,
                BufferedImage.TYPE_INT_RGB);
        try {
            SwingUtilities.invokeAndWait(() -> {
                Graphics g = img.getGraphics();
                host.applet().paint(g);
                g.dispose();
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return img;
    }

    /** How many pixels of the rectangle are within 40 of the colour in each of red, green, blue. */
    static int count(BufferedImage img, int x, int y, int w, int h, int colour) {
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                int p = img.getRGB(i, j), d = 0;
                for (int s = 0; s < 24; s += 8) d = Math.max(d, Math.abs((p >> s & 0xFF) - (colour >> s & 0xFF)));
                if (d <= 40) n++;
            }
        }
        return n;
    }

    /** Waits until all of the rectangle shows the colour. */
    void untilShown(String what, int x, int y, int w, int h, int colour) throws InterruptedException {
        until(what, () -> count(panel(), x, y, w, h, colour) == w * h, 10000);
    }

    /** A mouse event on the applet's panel, as a user's hand makes it. */
    void mouse(int id, int x, int y) throws Exception {
        Component c = host.applet().getContentPane();
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    public void close() throws IOException {
        host.close();
        dvr.stop();
    }
}
