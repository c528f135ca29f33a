/*
 * Drives afMailMe as its browser would, through the host stand-in (stubs/BrowserStandIn.java), on
 * pages served over http by the test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class afMailMeTest {
    static final Map<String, String> pages = new ConcurrentHashMap<>();
    static HttpServer http;
    static String base;
    afMailMe applet;

    @BeforeAll
    static void serve() throws Exception {
        pages.put("/message.txt", "Line one\nLine two\n");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0] : page.getBytes();
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopServing() {
        http.stop(0);
    }

    static String param(String name, String value) {
        return "<param name=\"" + name + "\" value=\"" + value + "\">\n";
    }

    afMailMe open(String params) throws Exception {
        String path = "page" + pages.size() + ".html";
        pages.put("/" + path, "<html><body>\n<applet code=\"afMailMe.class\" width=\"300\" height=\"70\">\n"
            + params + "</applet>\n</body></html>\n");
        applet = (afMailMe) BrowserStandIn.open(new URL(base + path));
        return applet;
    }

    @AfterEach
    void close() {
        applet.stop();
        ((Window) applet.getParent()).dispose();
    }

    @Test
    void initLoadsMessageAndScrollerLabel() throws Exception {
        open(param("Message", base + "message.txt") + param("ScrollExtend", "Type below"));
        assertTrue(applet.mainMd.endsWith("\nLine one\r\nLine two\r\n"), applet.mainMd);
        assertEquals("MailMe by Sample Applets! Type below", applet.disp.label);
    }
}
