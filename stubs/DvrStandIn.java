/*
 * Stand-in DVR: a plain replacement for the 4-channel DVR (a device) that the applet logs into
 * and streams from, so that the applet can run and be tested on one machine. It answers the CGI
 * calls, the RTSP requests tunnelled over HTTP and sends RTP/JPEG pictures and u-law audio, all
 * from the settings in a properties file, and prints what the applet sends it.
 *   java -cp target/classes:target/test-classes DvrStandIn stubs/dvr.properties
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Serves pictures and sound made up on the spot, not taken from cameras: each picture is a flat
 * colour field with the channel number and the clock drawn on it, and the audio is a sine tone
 * whose pitch rises with the selected audio channel.
 */
public class DvrStandIn {
    private static final int W = 352, H = 240; // picture size
    private static final int[] COLOURS = {0x208020, 0xC0C000, 0x00A0C0, 0xA040A0};
    private static final String[] FLAGS = {"RECORD", "MOTION", "ALARM", "ONEWAY", "SCHANGE", "VFENCE", "VLOSS", "VCOVER"};

    private final Properties cfg;
    private final ServerSocket server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    /** What the stand-in printed, in order. */
    public final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    /** One tunnelled RTSP session: the GET connection that carries answers and the stream. */
    private static class Session {
        final OutputStream out;
        final boolean audio;
        volatile int[] video;
        volatile int audioCh = 1;
        int seq;
        double phase;
        byte[] countsSent;

        Session(OutputStream out, boolean audio, int channels) {
            this.out = out;
            this.audio = audio;
            video = new int[channels];
            for (int i = 0; i < channels; i++) video[i] = i + 1;
        }

        synchronized void send(byte[] data) throws IOException {
            out.write(data);
            out.flush();
        }
    }

    public DvrStandIn(Properties cfg) throws IOException {
        this.cfg = cfg;
        server = new ServerSocket(Integer.parseInt(cfg.getProperty("port")), 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "dvr-accept").start();
    }

    public static void main(String[] args) throws IOException {
        Properties cfg = new Properties();
        try (Reader r = new FileReader(args[0])) {
            cfg.load(r);
        }
        System.out.println("Stand-in DVR on 127.0.0.1:" + new DvrStandIn(cfg).port());
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Stops listening and drops every connection, as a DVR that is switched off. */
    public void stop() throws IOException {
        server.close();
        for (Socket s : sockets) s.close();
    }

    private void say(String s) {
        heard.add(s);
        System.out.println("DVR: " + s);
    }

    private String get(int ch, String key) {
        return cfg.getProperty("ch" + ch + "." + key, "").trim();
    }

    private int channels() {
        return Integer.parseInt(cfg.getProperty("channels"));
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "dvr-connection");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String head = readHead(in);
            if (head.startsWith("GET /live/")) {
                String cookie = header(head, "x-sessioncookie");
                Session ses = new Session(s.getOutputStream(), head.startsWith("GET /live/mjpeg_ulaw "), channels());
                sessions.put(cookie, ses);
                ses.send(ascii("HTTP/1.0 200 OK\r\nContent-Type: application/x-rtsp-tunnelled\r\nCache-Control: no-cache\r\n\r\n"));
                try {
                    while (in.read() != -1) { }
                } finally {
                    sessions.remove(cookie);
                }
            } else if (head.startsWith("POST /live/")) {
                tunnel(in, sessions.get(header(head, "x-sessioncookie")));
            } else {
                s.getOutputStream().write(ascii(cgi(head.split(" ")[1], head)));
            }
        } catch (Exception e) {
            // the connection ended
        } finally {
            sockets.remove(s);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c == -1) throw new IOException("closed");
            sb.append((char) c);
        }
        return sb.toString();
    }

    private static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) return line.substring(name.length() + 1).trim();
        }
        return null;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- CGI
    private String cgi(String path, String head) {
        String auth = Base64.getEncoder().encodeToString(ascii(cfg.getProperty("user") + ":" + cfg.getProperty("password")));
        if (!path.contains("/nobody/") && !("Basic " + auth).equals(header(head, "Authorization"))) {
            say("refused " + path);
            return "HTTP/1.1 401 Unauthorized\r\n\r\n";
        }
        StringBuilder body = new StringBuilder();
        int n = channels();
        if (path.contains("/Login.cgi")) {
            say("login " + cfg.getProperty("user"));
            body.append("Product-ID-Minor=").append(cfg.getProperty("product")).append('\n');
            body.append("User-Level=").append(cfg.getProperty("level")).append('\n');
        } else if (path.contains("/Machine.cgi")) {
            body.append("Video.Input.Num=").append(n).append('\n');
        } else if (path.contains("/Capability.cgi")) {
            for (int ch = 1; ch <= n; ch++) {
                body.append("Capability.DeviceID.CH").append(ch).append('=').append(get(ch, "device")).append('\n');
                body.append("Capability.Protocol.CH").append(ch).append('=').append(get(ch, "protocol")).append('\n');
                body.append("Capability.PTZ.CH").append(ch).append('=').append(get(ch, "ptz")).append('\n');
            }
        } else if (path.contains("category=DVR.Camera.")) {
            for (int ch = 1; ch <= n; ch++) {
                body.append("DVR.Camera.CH").append(ch).append(".Title=").append(get(ch, "title")).append('\n');
            }
        } else if (path.contains("DVR.Detection.CH")) {
            int ch = Integer.parseInt(path.replaceAll(".*Detection\\.CH(\\d+).*", "$1"));
            if (path.contains("action=set&")) {
                String mask = path.substring(path.indexOf("MaskArea=") + 9);
                cfg.setProperty("ch" + ch + ".mask", mask);
                say("mask of channel " + ch + " saved: " + mask);
            } else {
                body.append("DVR.Detection.CH").append(ch).append(".MaskArea=").append(get(ch, "mask")).append('\n');
            }
        } else if (path.contains("/Serial.cgi")) {
            serial(path);
        }
        return "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n" + body;
    }

    private void serial(String path) {
        String[] b = path.substring(path.indexOf("data=") + 5).replace("%20", " ").trim().split(" ");
        if (path.contains("device=MASTER")) {
            int ch = Arrays.asList(TypeDefine.DVR_COM).indexOf(b[1]);
            say("MASTER key " + b[1] + ": channel " + ch);
            for (Session ses : sessions.values()) ses.video = new int[] {ch};
            return;
        }
        int[] v = new int[b.length];
        int sum = 0;
        for (int i = 0; i < b.length; i++) v[i] = Integer.parseInt(b[i], 16);
        for (int i = 1; i <= 6; i++) sum += v[i];
        String channel = path.replaceAll(".*channel=(\\d+).*", "$1");
        say("SLAVE channel " + channel + ": hot point, device " + v[2] + ", column " + (v[5] & 0x0F) + ", row " + (v[5] >> 4)
                + ", checksum " + ((sum & 0xFF) == v[7] ? "ok" : "wrong"));
    }

    // ---------------------------------------------------------------- RTSP over the tunnel
    /** Decodes the POST connection's Base64 as it comes and answers each whole RTSP request. */
    private void tunnel(InputStream in, Session ses) throws IOException {
        byte[] quad = new byte[4];
        int n = 0;
        StringBuilder text = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            quad[n++] = (byte) c;
            if (n < 4) continue;
            n = 0;
            text.append(new String(Base64.getDecoder().decode(quad), StandardCharsets.ISO_8859_1));
            while (true) {
                while (text.indexOf("\r\n") == 0) text.delete(0, 2);
                int end = text.indexOf("\r\n\r\n");
                if (end < 0) break;
                String head = text.substring(0, end + 4);
                String len = header(head, "Content-length");
                int size = end + 4 + (len == null ? 0 : Integer.parseInt(len));
                if (text.length() < size) break;
                String body = text.substring(end + 4, size);
                text.delete(0, size);
                request(ses, head, body);
            }
        }
    }

    private void request(Session ses, String head, String body) throws IOException {
        String method = head.substring(0, head.indexOf(' '));
        String answer = "RTSP/1.0 200 OK\r\nCSeq: " + header(head, "CSeq") + "\r\n";
        if (method.equals("DESCRIBE")) {
            String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=Live\r\nt=0 0\r\n"
                    + "m=video 0 RTP/AVP 26\r\na=control:track1\r\n"
                    + (ses.audio ? "m=audio 0 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=control:track2\r\n" : "");
            ses.send(ascii(answer + "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp));
            return;
        }
        ses.send(ascii(answer + "Session: 4711\r\n\r\n"));
        if (method.equals("SET_PARAMETER")) {
            say("SET_PARAMETER " + body.trim());
            String value = body.substring(body.indexOf(':') + 1).trim();
            if (body.startsWith("audio_ch:")) {
                ses.audioCh = Integer.parseInt(value);
            } else if (body.startsWith("video_ch:")) {
                ses.video = Arrays.stream(value.split(";")).map(String::trim).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
            }
        } else if (method.equals("PLAY")) {
            say("PLAY " + head.split(" ")[1]);
            Thread t = new Thread(() -> stream(ses), "dvr-stream");
            t.setDaemon(true);
            t.start();
        }
    }

    // ---------------------------------------------------------------- the stream
    /** Every 100 ms 800 bytes of audio (mjpeg_ulaw), every 200 ms a picture of the next selected channel. */
    private void stream(Session ses) {
        try {
            long next = System.currentTimeMillis();
            for (int tick = 0; sessions.containsValue(ses); tick++) {
                if (ses.audio) ses.send(audio(ses));
                if (tick % 2 == 0) {
                    int[] video = ses.video;
                    ses.send(frame(ses, video[tick / 2 % video.length]));
                }
                next += 100;
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            }
        } catch (Exception e) {
            // the connection ended
        }
    }

    private static void rtp(ByteArrayOutputStream out, int interleave, int b0, int b1, int seq, byte[] ext, byte[] payload) {
        int len = 12 + ext.length + payload.length;
        out.write('$');
        out.write(interleave);
        out.write(len >> 8);
        out.write(len);
        // The RTP timestamp is zero in every packet, audio and video alike, and the source id is
        // the same fixed value. Standard RTP senders advance the timestamp with the media clock,
        // so a receiver cannot use it here to time or sync the stream.
        out.writeBytes(new byte[] {(byte) b0, (byte) b1, (byte) (seq >> 8), (byte) seq, 0, 0, 0, 0, 0, 0, 0x47, 0x11});
        out.writeBytes(ext);
        out.writeBytes(payload);
    }

    private byte[] audio(Session ses) {
        byte[] u = new byte[800];
        for (int i = 0; i < u.length; i++) {
            ses.phase += 2 * Math.PI * 300 * ses.audioCh / 8000;
            u[i] = ulaw((int) (8000 * Math.sin(ses.phase)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rtp(out, 2, 0x80, 0x00, ses.seq++, new byte[0], u);
        return out.toByteArray();
    }

    /** G.711 u-law code of a 16-bit sample. */
    private static byte ulaw(int pcm) {
        int sign = pcm < 0 ? 0x80 : 0;
        pcm = Math.min(Math.abs(pcm), 32635) + 0x84;
        int exp = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exp > 0; mask >>= 1) exp--;
        return (byte) ~(sign | (exp << 4) | ((pcm >> (exp + 3)) & 0x0F));
    }

    /** A picture of the channel as RFC 2435 packets: tables and extension in the first one. */
    private byte[] frame(Session ses, int ch) throws IOException {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(COLOURS[(ch - 1) % COLOURS.length]));
        g.fillRect(0, 0, W, H);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString("CH" + ch, 10, 28);
        g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), 10, 56);
        g.dispose();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpg);
        byte[] j = jpg.toByteArray();

        byte[] tables = new byte[128];
        int scan = 0;
        for (int p = 2; scan == 0; ) {
            int marker = j[p + 1] & 0xFF, len = ((j[p + 2] & 0xFF) << 8) | (j[p + 3] & 0xFF);
            if (marker == 0xDB) {
                for (int t = p + 4; t < p + 2 + len; t += 65) System.arraycopy(j, t + 1, tables, 64 * (j[t] & 0x0F), 64);
            } else if (marker == 0xDA) {
                scan = p + 2 + len;
            }
            p += 2 + len;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = scan; off < j.length; off += 1400) {
            int fo = off - scan, size = Math.min(1400, j.length - off);
            boolean first = fo == 0, last = off + size == j.length;
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            p.writeBytes(new byte[] {0, (byte) (fo >> 16), (byte) (fo >> 8), (byte) fo, 1, (byte) 255, W / 8, H / 8});
            if (first) {
                p.writeBytes(new byte[] {0, 0, 0, (byte) 128});
                p.writeBytes(tables);
            }
            p.write(j, off, size);
            rtp(out, 0, first ? 0x90 : 0x80, last ? 0x9A : 0x1A, ses.seq++, first ? extension(ses, ch) : new byte[0], p.toByteArray());
        }
        return out.toByteArray();
    }

    /** The header extension: channel, time, status and, on a change, the people counting. */
    private byte[] extension(Session ses, int ch) {
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        element(e, 0x00, new byte[] {0, 0, 0, 0, 0, 0, 0, (byte) ch});
        long t = System.currentTimeMillis() / 1000;
        element(e, 0x01, new byte[] {(byte) (t >> 24), (byte) (t >> 16), (byte) (t >> 8), (byte) t});
        StringBuilder status = new StringBuilder();
        for (String flag : FLAGS) {
            char[] v = "0000000000000000".toCharArray();
            for (int c = 1; c <= channels(); c++) {
                if (Arrays.asList(get(c, "status").split("[ ,]+")).contains(flag)) v[16 - c] = '1';
            }
            status.append(flag).append(':').append(v).append(';');
        }
        element(e, 0x02, ascii(status.toString()));
        if (ses.audio) {
            byte[] counts = counts();
            if (!Arrays.equals(counts, ses.countsSent)) element(e, 0x0F, counts);
            ses.countsSent = counts;
        }
        e.writeBytes(new byte[16 + (4 - e.size() % 4) % 4]);
        byte[] x = e.toByteArray();
        int words = x.length / 4;
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.writeBytes(new byte[] {0, 0, (byte) (words >> 8), (byte) words});
        r.writeBytes(x);
        return r.toByteArray();
    }

    private static void element(ByteArrayOutputStream e, int subtype, byte[] payload) {
        int len = payload.length + 4;
        e.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) (len >> 8), (byte) len, 0x0F, (byte) subtype});
        e.writeBytes(payload);
    }

    /** People counting: per channel with a line, its line entry and its count entry. */
    private byte[] counts() {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0);
        for (int ch = 1; ch <= channels(); ch++) {
            if (get(ch, "line").isEmpty()) continue;
            int ltor = Integer.parseInt(get(ch, "ltor")), in = Integer.parseInt(get(ch, "in")), out = Integer.parseInt(get(ch, "out"));
            p.writeBytes(new byte[] {0x10, (byte) ch, (byte) Integer.parseInt(get(ch, "display")), (byte) ltor});
            for (String v : get(ch, "line").split(" +")) {
                int c = Integer.parseInt(v);
                p.writeBytes(new byte[] {(byte) (c >> 8), (byte) c});
            }
            int left = ltor == 1 ? in : out, right = ltor == 1 ? out : in;
            p.writeBytes(new byte[] {0x11, (byte) ch, (byte) (left >> 24), (byte) (left >> 16), (byte) (left >> 8), (byte) left,
                (byte) (right >> 24), (byte) (right >> 16), (byte) (right >> 8), (byte) right});
        }
        byte[] b = p.toByteArray();
        b[0] = (byte) ((b.length - 1) / 22);
        return b;
    }
}
