/*
 * Drives afMailMe as its browser would, through the host stand-in (stubs/BrowserStandIn.java), on
 * pages served over http by the test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Each test must finish within 20 seconds. Pages are served by an in-process HTTP server, mail is
 * caught by GreenMail, and each test opens the applet through BrowserStandIn.open, so it is inited
 * and started as on a web page.
 */
@Timeout(20)
class afMailMeTest {
    /**
     * Maps a request path to its body. It is a concurrent map because the server's handler reads
     * it on its own thread while tests add pages. Entries are never removed, so its size also
     * yields fresh page names.
     */
    static final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * SMTP listens on a dynamic port, which open() reads for each applet. The checks for zero
     * received messages and the get(0) lookups rely on each test starting with empty mailboxes.
     */
    @RegisterExtension
    static final GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());
    static HttpServer http;
    static String base;
    /**
     * The applet under test; open() closes the previous one first, so at most one window and
     * repaint thread are live.
     */
    afMailMe applet;

    @BeforeAll
    static void serve() throws Exception {
        pages.put("/message.txt", "Line one\nLine two\n");
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound, ending in "/" so page paths can be appended.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0] : page.getBytes();
            // An unknown path gets a 404. A length of -1 tells HttpServer there is no body at all,
            // which is used whenever the body is empty.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopServing() {
        // A delay of 0 stops the server without waiting for open exchanges.
        http.stop(0);
    }

    static String param(String name, String value) {
        // The value is inserted unescaped, so values must not contain a double quote.
        return "<param name=\"" + name + "\" value=\"" + value + "\">\n";
    }

    /**
     * Writes a new 300x70 page holding the given params and loads it over http, so the applet's
     * document base is an http URL.
     */
    afMailMe open(String params) throws Exception {
        if (applet != null) close();
        // Page names come from the map's size. With only message.txt stored, the first page is
        // page1.html and the next is page2.html, so no name is reused across tests.
        String path = "page" + pages.size() + ".html";
        pages.put("/" + path, "<html><body>\n<applet code=\"afMailMe.class\" width=\"300\" height=\"70\">\n"
            + params + "</applet>\n</body></html>\n");
        applet = (afMailMe) BrowserStandIn.open(new URL(base + path));
        // This is set after BrowserStandIn.open returns, that is after init() and start(), but
        // before any send.
        applet.smtpPort = mail.getSmtp().getPort();
        return applet;
    }

    /** Types the address and presses Send. */
    void send(String address) throws Exception {
        // dispatchEvent hands the event straight to the button's listeners instead of queueing it,
        // so they have run by the time invokeAndWait returns and the caller can assert at once.
        EventQueue.invokeAndWait(() -> {
            applet.emailaddress.setText(address);
            applet.sendButton.dispatchEvent(
                new ActionEvent(applet.sendButton, ActionEvent.ACTION_PERFORMED, "Send"));
        });
    }

    @AfterEach
    void close() {
        // stop() ends the repaint thread, as the thread test shows. The parent is the Frame built
        // by BrowserStandIn.open, and clearing the field keeps open() from closing it twice.
        applet.stop();
        ((Window) applet.getParent()).dispose();
        applet = null;
    }

    @Test
    void initLoadsMessageAndScrollerLabel() throws Exception {
        open(param("Message", base + "message.txt") + param("ScrollExtend", "Type below"));
        // Each \n in the served file becomes \r\n, after a leading \n.
        assertTrue(applet.messageBody.endsWith("\nLine one\r\nLine two\r\n"), applet.messageBody);
        assertEquals("MailMe by Sample Applets! Type below", applet.disp.label);
    }

    @Test
    void sendMailsTheMessage() throws Exception {
        String message = param("Message", base + "message.txt");
        // Three cases follow. MailFrom sets the Return-Path; without it the Return-Path is the
        // recipient; and ShowSilk false drops the Sample Applets footer while keeping the text.
        open(message + param("MailFrom", "shop@example.org") + param("MailHeader", "Our news"));
        send("a@example.org");
        assertEquals("Sent!", applet.sendButton.getLabel());
        MimeMessage m = received("a@example.org");
        assertEquals("<shop@example.org>", m.getHeader("Return-Path")[0]);
        // The subject is trimmed because only its text is checked here, not any surrounding
        // whitespace.
        assertEquals("Our news", m.getSubject().trim());
        String whole = GreenMailUtil.getWholeMessage(m);
        assertTrue(whole.contains("Line one\r\nLine two\r\nThis message was sent from: "
            + applet.getDocumentBase()), whole);
        assertTrue(whole.contains("Sample Applets http://applets.example/"), whole);

        open(message);
        send("b@example.org");
        assertEquals("<b@example.org>", received("b@example.org").getHeader("Return-Path")[0]);

        open(message + param("ShowSilk", "false"));
        send("c@example.org");
        whole = GreenMailUtil.getWholeMessage(received("c@example.org"));
        assertTrue(whole.contains("Line two") && !whole.contains("Sample Applets"), whole);
    }

    /** The one message in the address's mailbox. */
    MimeMessage received(String address) throws Exception {
        // GreenMail creates the user on delivery. get(0) expects exactly one message in that
        // inbox.
        GreenMailUser user = mail.getUserManager().getUserByEmail(address);
        return mail.getManagers().getImapHostManager().getInbox(user).getMessages().get(0).getMimeMessage();
    }

    @Test
    void repaintThreadRunsUntilStopAndOnAfterSend() throws Exception {
        open(param("Message", base + "message.txt"));
        Thread first = applet.thread;
        assertScrolling();
        applet.stop();
        // Waits at most a second for the repaint thread to end after stop().
        first.join(1000);
        assertFalse(first.isAlive());
        applet.start();
        send("a@example.org");
        assertScrolling();
    }

    /** The repaint thread is alive and the scroller's label goes on moving. */
    void assertScrolling() throws Exception {
        int x = applet.disp.labelX;
        // 300 ms must be long enough for the repaint thread to move the label at least once.
        Thread.sleep(300);
        assertTrue(applet.thread.isAlive());
        assertNotEquals(x, applet.disp.labelX);
    }

    @Test
    void initKeepsOrReplacesBodyWhenMessageCannotBeRead() throws Exception {
        // An unreadable http URL yields an error body naming that URL. The relative name on the
        // next open yields a different, not-found body instead.
        open(param("Message", base + "missing.txt"));
        assertTrue(applet.messageBody.startsWith("Error in reading information;"), applet.messageBody);
        assertTrue(applet.messageBody.endsWith("There is no information at: " + base + "missing.txt\n"));
        open(param("Message", "message.txt"));
        assertTrue(applet.messageBody.startsWith("The Message file was not found"), applet.messageBody);
    }

    @Test
    void scrollerColourMotionAndNewLabel() throws Exception {
        // Both "#00ff00" and "0000ff" parse as hex colours, while "green" is not hex and falls
        // back to red.
        open(param("ScrollColor", "#00ff00"));
        assertEquals(Color.green, applet.disp.scCol);
        open(param("ScrollColor", "0000ff"));
        assertEquals(Color.blue, applet.disp.scCol);
        open(param("ScrollColor", "green"));
        assertEquals(Color.red, applet.disp.scCol);

        Thread repaint = applet.thread;
        // The repaint thread is stopped and joined so that only the explicit paint calls below
        // move the label.
        applet.stop();
        repaint.join();
        afMail2 disp = applet.disp;
        Graphics g = new BufferedImage(300, 30, BufferedImage.TYPE_INT_RGB).getGraphics();
        EventQueue.invokeAndWait(() -> { // on the event thread, so no pending repaint moves it too
            int x = disp.labelX, x2 = disp.labelX2;
            disp.paint(g);
            // Each paint moves both copies of the label 2 pixels left.
            assertEquals(x - 2, disp.labelX);
            assertEquals(x2 - 2, disp.labelX2);
            // Starting from 1 - labelWidth, a single paint wraps labelX round to labelWidth.
            disp.labelX = 1 - disp.labelWidth;
            disp.paint(g);
            assertEquals(disp.labelWidth, disp.labelX);

            // A new label restarts at the panel's right edge, with its second copy one labelWidth
            // further right.
            disp.setLabel("New text");
            assertEquals(disp.getWidth(), disp.labelX);
            assertEquals(disp.labelWidth + disp.getWidth(), disp.labelX2);
        });
    }

    @Test
    void invalidAddressIsNotSent() throws Exception {
        open(param("Message", base + "message.txt"));
        // The addresses tried are one without @, one with an empty local part, and one carrying a
        // line break and an SMTP command. None is sent, the button keeps "Send" and no message
        // arrives.
        for (String address : new String[] {"a.example.org", "@example.org", "a@example.org\r\nDATA"}) {
            send(address);
            assertEquals("This email address is invalid, please check and try again! ", applet.disp.label);
        }
        assertEquals("Send", applet.sendButton.getLabel());
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    void pageNotOnTheWebSendsNothing() throws Exception {
        // A file: page is not on the web, though its message is still fetched over http. The
        // applet is stored directly so that close() still disposes of it.
        Path page = Files.createTempFile("afMailMe", ".html");
        Files.writeString(page, "<applet code=\"afMailMe.class\" width=\"300\" height=\"70\">"
            + param("Message", base + "message.txt") + "</applet>");
        applet = (afMailMe) BrowserStandIn.open(page.toUri().toURL());
        assertEquals("\nLine one\r\nLine two\r\n", applet.messageBody);
        send("a@example.org");
        assertEquals("This applet must be on an Internet Webpage before it can send any email", applet.disp.label);
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    void sendFailureShowsError() throws Exception {
        open(param("Message", base + "message.txt"));
        // Binding to port 0 and then closing the socket leaves a port with nothing listening, so
        // connecting to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        applet.smtpPort = closed.getLocalPort();
        send("a@example.org");
        assertEquals("Error!", applet.sendButton.getLabel());
        assertTrue(applet.disp.label.startsWith("An Error has occured the Host MailServer may be down"));
        // After the error the scroller keeps running.
        assertScrolling();

        // A server that refuses the recipient, as one that relays for no one does.
        ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The fake server accepts a single connection on its own thread so the send on the test
        // thread can connect. It answers 220, then 250 to every line except RCPT, which gets 550.
        // try-with-resources closes both sockets.
        new Thread(() -> {
            try (refusing; Socket s = refusing.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                s.getOutputStream().write("220 ready\r\n".getBytes());
                for (String line; (line = in.readLine()) != null; )
                    s.getOutputStream().write((line.startsWith("RCPT") ? "550 No relay\r\n" : "250 OK\r\n").getBytes());
            } catch (IOException e) {
            }
        }).start();
        open(param("Message", base + "message.txt"));
        applet.smtpPort = refusing.getLocalPort();
        send("a@example.org");
        assertEquals("Error!", applet.sendButton.getLabel());
    }

    @Test
    void unregisteredPagesGetTheBanner() throws Exception {
        // The three cases are no RegistrationID and two unaccepted ones; each body must begin with
        // the unregistered banner.
        for (String id : new String[] {null, "f-123", "f-12a45b7x3M"}) {
            open(param("Message", base + "message.txt") + (id == null ? "" : param("RegistrationID", id)));
            assertTrue(applet.messageBody.startsWith("------------------------------------------------------------"
                + "-------- \n This Message has been sent with an Unregistered Version of MailMe!"), applet.messageBody);
        }
    }
}
