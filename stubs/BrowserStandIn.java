/*
 * Stand-in for the applet's host, a Java-enabled browser; it is not a browser. Given a page URL it
 * reads the page, takes the first <applet code width height> tag and its <param> tags, creates
 * that applet class from the class path, gives it this stub and context (document base = the page
 * URL, code base = the codebase attribute or the page's folder, parameter names case-insensitive),
 * shows it in a Frame of the tag's size and calls init() then start(); closing the window calls
 * stop() and destroy(). showStatus prints the text.
 * Usage: java -cp target/classes BrowserStandIn http://localhost:8000/index.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowserStandIn implements AppletStub, AppletContext {
    private static final Pattern ATTRIBUTE =
        Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private final URL page;
    private URL codeBase;
    private final Map<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Applet applet;

    public static void main(String[] args) throws Exception {
        open(new URL(args[0]));
    }

    /** Opens the page's applet in a window, as a browser would, and returns it once started. */
    public static Applet open(URL page) throws Exception {
        BrowserStandIn host = new BrowserStandIn(page);
        Applet applet = host.applet;
        Frame frame = new Frame(page.toString());
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                frame.dispose();
            }
        });
        applet.setPreferredSize(new Dimension(Integer.parseInt(host.attributes.get("width")),
                                              Integer.parseInt(host.attributes.get("height"))));
        frame.add(applet);
        frame.pack();
        applet.setVisible(false);
        applet.init();
        applet.start();
        applet.setVisible(true);
        frame.setVisible(true);
        return applet;
    }

    private BrowserStandIn(URL page) throws Exception {
        this.page = page;
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes());
        }
        Matcher tag = Pattern.compile("<applet\\s([^>]*)>(.*?)(</applet>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        if (!tag.find()) throw new IllegalArgumentException("No <applet> tag in " + page);
        read(tag.group(1), attributes);
        Matcher param = Pattern.compile("<param\\s([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
        while (param.find()) {
            Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            read(param.group(1), p);
            if (p.containsKey("name")) parameters.put(p.get("name"), p.get("value"));
        }
        String codebase = attributes.get("codebase");
        codeBase = new URL(page, codebase == null ? "." : codebase.endsWith("/") ? codebase : codebase + "/");
        String code = attributes.get("code").replaceAll("\\.class$", "");
        applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
    }

    private static void read(String text, Map<String, String> into) {
        Matcher a = ATTRIBUTE.matcher(text);
        while (a.find()) {
            String value = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
            into.put(a.group(1), value);
        }
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return page; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return parameters.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { applet.setSize(width, height); }

    public void showStatus(String status) { System.out.println("Status: " + status); }
    public Image getImage(URL url) { return null; }
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
