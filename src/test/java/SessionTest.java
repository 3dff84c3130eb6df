/*
 * These tests check the session's life cycle against a real server process. They cover a login
 * through the lookup port, including one whose packets arrive in fragments through a relay. They
 * also cover wrong-password, no-server and parallel-login errors, keep-alive timing and exit.
 * Several tests rebind or replace the lookup port to change what the MIDlet finds there.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Logging in through the lookup service, the session's errors, keep-alives and exit. */
public class SessionTest extends MidletHarness {

    @Test
    public void loginShowsTheUnreadCountAndSavesTheLogin() throws Exception {
        startServer(30);
        HomeScreen home = login("alice@mail.example", "alice");
        assertEquals("Новых писем:3", home.menuItems[0]);
        awaitServer("login alice@mail.example");
        assertEquals("alice@mail.example", new String(midlet.loadRecord("login", 1)));
        assertEquals("alice", new String(midlet.loadRecord("login", 2)));
    }

    @Test
    public void loginWorksWhenTheServersPacketsArriveInPieces() throws Exception {
        startServer(30);
        // The real chat port is read before lookupPort is pointed at the relay.
        int chatPort = chatPort();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket relayLookup = new ServerSocket(0, 50, loopback); ServerSocket relay = new ServerSocket(0, 50, loopback)) {
            // a relay that passes each of the server's packets on as two bytes, a pause longer than
            // the MIDlet's poll, then the rest a byte at a time
            Thread relaying = new Thread(() -> {
                try {
                    try (Socket lookup = relayLookup.accept()) {
                        // The relay's lookup answers once, naming the relay port, so the MIDlet
                        // connects through the relay.
                        lookup.getOutputStream().write(("127.0.0.1:" + relay.getLocalPort() + "\n").getBytes());
                    }
                    Socket client = relay.accept(), server = new Socket("127.0.0.1", chatPort);
                    // The client-to-server direction is copied unchanged, byte by byte.
                    Thread up = new Thread(() -> {
                        try {
                            InputStream in = client.getInputStream();
                            for (int b; (b = in.read()) >= 0;) server.getOutputStream().write(b);
                        } catch (IOException e) {
                        }
                    });
                    up.setDaemon(true);
                    up.start();
                    DataInputStream in = new DataInputStream(server.getInputStream());
                    OutputStream out = client.getOutputStream();
                    while (true) {
                        // A server packet has a 44-byte header whose fifth int, bytes 16 to 19,
                        // holds the payload length. The 0x1004 login reply is therefore 44 bytes,
                        // and the 0x1002 keep-alive reply, with one int, is 48.
                        byte[] packet = new byte[44];
                        in.readFully(packet);
                        packet = Arrays.copyOf(packet, 44 + MacCommand.bytesToInt(Arrays.copyOfRange(packet, 16, 20)));
                        in.readFully(packet, 44, packet.length - 44);
                        for (int k = 0; k < packet.length; k++) {
                            out.write(packet[k]);
                            out.flush();
                            Thread.sleep(k == 1 ? 700 : 5);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // the test is over
                }
            });
            relaying.setDaemon(true);
            relaying.start();
            // This must come before login, which passes the port to the MIDlet through
            // startMidlet.
            lookupPort = relayLookup.getLocalPort();
            assertEquals("Новых писем:3", login("alice@mail.example", "alice").menuItems[0]);
            await(() -> midlet.session.contacts.size() == 1, "the contact list");
        }
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        startServer(30);
        LoginForm form = (LoginForm) startMidlet().currentScreen();
        form.loginField.setString("alice@mail.example");
        form.passwordField.setString("wrong");
        command(MailList.okLoginCommand);
        assertEquals("Ошибка", awaitAlert("Имя пользователя или пароль неверны").title);
        awaitServer("login alice@mail.example refused");
    }

    @Test
    public void noServerShowsError110AndRetryConnectsOnceTheServerIsUp() throws Exception {
        LoginForm form = (LoginForm) startMidlet().currentScreen();
        form.loginField.setString("alice@mail.example");
        form.passwordField.setString("alice");
        command(MailList.okLoginCommand);
        assertEquals(StringConstants.attentionTitle, awaitAlert("Ошибка 110").title);

        // a lookup that closes without naming a server is given up as well
        try (ServerSocket lookup = new ServerSocket(lookupPort, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    lookup.accept().close();
                } catch (IOException e) {
                }
            }).start();
            command(MailList.retryCommand);
            // Retry shows the server-search alert before the failed lookup brings back error 110.
            awaitAlert("Поиск сервера");
            awaitAlert("Ошибка 110");
        }

        // The try block has already closed its socket, so the server can now bind the same lookup
        // port.
        startServer(30);
        command(MailList.retryCommand);
        await(() -> midlet.currentScreen() instanceof HomeScreen, "the home screen");
        awaitServer("login alice@mail.example");
    }

    @Test
    public void parallelLoginShowsItsCode() throws Exception {
        startServer(30);
        login("alice@mail.example", "alice");
        // A second login as alice makes the server send the MIDlet's older connection a 0x1013
        // with code 1, then close it.
        new Peer("alice@mail.example", "alice");
        awaitAlert("Осуществлен параллельный вход.Код ошибки:1");
    }

    @Test
    public void keepAlivesFollowTheServersPeriod() throws Exception {
        // The server returns this period in its 0x1002 reply, so at 2 seconds three keep-alives
        // arrive well within the 40-second wait.
        startServer(2);
        login("alice@mail.example", "alice");
        await(() -> serverLines("keep-alive alice@mail.example") >= 3, "three keep-alives");
    }

    @Test
    public void exitDisconnectsAndEndsTheMidlet() throws Exception {
        startServer(30);
        login("alice@mail.example", "alice");
        MailSession session = midlet.session;
        command(MailList.exitCommand);
        awaitServer("logout alice@mail.example");
        assertFalse(session.connected);
        // After exit the headless launcher no longer reports this MailList as its current MIDlet.
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
