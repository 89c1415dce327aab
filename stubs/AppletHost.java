/*
 * Host example: does the part of the browser's Java plug-in and the DVR's page that the applet
 * needs, and no more. It hands the applet the page's <param>s from a properties file, shows it
 * in a window, runs init() and start(), answers "javascript:reloadApplet()" by reloading the
 * applet as the page does, and calls the applet's public methods for the lines typed on standard
 * input, as the page's script does, e.g. "SetDeviceCmd 0 2" or "SetMotDetInfo Save Region=YES".
 *   java -cp <classes> AppletHost stubs/live.properties
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;

public class AppletHost implements AppletStub, AppletContext {
    private static boolean javascriptKnown;

    private final Properties params;
    private final ThreadGroup home = Thread.currentThread().getThreadGroup();
    private final JFrame frame = new JFrame("DVR4CH");
    private volatile DVR4CH applet;
    private ThreadGroup group;
    private volatile boolean closed;
    /** The documents the applet asked the page to show, in order. */
    public final List<String> shown = Collections.synchronizedList(new ArrayList<>());

    public AppletHost(Properties params) {
        this.params = params;
        synchronized (AppletHost.class) {
            if (!javascriptKnown) { // the plug-in knows the page's javascript: URLs
                URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("javascript") ? null : new URLStreamHandler() {
                    protected URLConnection openConnection(URL u) throws IOException {
                        throw new IOException("not a document: " + u);
                    }
                });
                javascriptKnown = true;
            }
        }
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                new Thread(home, () -> {
                    close();
                    System.exit(0);
                }).start();
            }
        });
        load();
    }

    public static void main(String[] args) throws IOException {
        Properties params = new Properties();
        try (Reader r = new FileReader(args[0])) {
            params.load(r);
        }
        AppletHost host = new AppletHost(params);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                Object result = host.call(line);
                if (result != null) System.out.println(result);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    public DVR4CH applet() {
        return applet;
    }

    /** Calls the applet's public method named first on the line with the rest as its arguments. */
    public Object call(String line) throws Exception {
        String[] words = line.trim().split(" +");
        for (Method m : DVR4CH.class.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(words[0])) continue;
            if (types.length == 1 && types[0] == String.class) {
                return m.invoke(applet, line.trim().substring(words[0].length()).trim());
            }
            if (types.length == words.length - 1) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < args.length; i++) args[i] = Integer.parseInt(words[i + 1]);
                return m.invoke(applet, args);
            }
        }
        throw new NoSuchMethodException(line);
    }

    /** Shows a new applet and runs its init() and start() on a thread group of its own. */
    private void load() {
        applet = new DVR4CH();
        applet.setStub(this);
        int bar = Integer.parseInt(params.getProperty("PanelBarHeight"));
        applet.setPreferredSize(new Dimension(Integer.parseInt(params.getProperty("DisplayWidth")),
                Integer.parseInt(params.getProperty("DisplayHeight")) + bar));
        frame.getContentPane().add(applet);
        frame.pack();
        frame.setVisible(true);
        DVR4CH a = applet;
        group = new ThreadGroup(home, "applet");
        new Thread(group, () -> {
            a.init();
            a.start();
        }, "applet-start").start();
    }

    /** Closes the page: the applet is stopped and destroyed and reloads no more. */
    public synchronized void close() {
        closed = true;
        unload();
        frame.dispose();
    }

    /** Stops and destroys the applet and ends its threads. */
    private void unload() {
        applet.stop();
        applet.destroy();
        group.interrupt();
        frame.getContentPane().remove(applet);
    }

    // ---------------------------------------------------------------- AppletStub
    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        try {
            return new File("web").toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public URL getCodeBase() {
        return getDocumentBase();
    }

    public String getParameter(String name) {
        return params.getProperty(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // ---------------------------------------------------------------- AppletContext
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(List.of(applet));
    }

    /** The page reloads the applet when asked for javascript:reloadApplet(), a second later. */
    public void showDocument(URL url) {
        shown.add(url.toString());
        if (closed || !url.toString().equals("javascript:reloadApplet()")) return;
        new Thread(home, () -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (closed) return;
                unload();
                load();
            }
        }, "page-reload").start();
    }

    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    public void showStatus(String status) {
        System.out.println(status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
