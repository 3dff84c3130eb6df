/*
 * Base class for every test here; it starts the real MailList MIDlet headless and drives it as a
 * user would. Its helpers follow one order: startServer, if a test needs the server, then
 * startMidlet or login, then command and the await helpers. Commands go through
 * MailList.commandAction, and text goes straight into the shown form's fields. Every wait polls a
 * condition, because the MIDlet and the server each run their own threads. The @After method
 * closes the session, the peers and the server process.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the real MailList MIDlet in MicroEmulator's headless launcher, acts as its user through
 * MailList.commandAction and the fields of the shown form, and starts the chat-server stand-in of
 * stubs/ on free ports of this machine.
 */
public abstract class MidletHarness {
    /**
     * Set by startMidlet and read by every helper that acts on the MIDlet.
     */
    protected MailList midlet;
    /**
     * A fresh port per test instance. Tests may replace it before startMidlet, which hands it to
     * the MIDlet, or before startServer, which binds it.
     */
    protected int lookupPort = freePort();
    private Process server;
    /**
     * Filled by the server's output reader thread. serverLines locks it because streaming a
     * synchronized list is not itself synchronized.
     */
    private final List<String> serverLog = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every Peer adds itself here so that stop closes its socket.
     */
    private final List<Peer> peers = new ArrayList<Peer>();

    protected MailList startMidlet() {
        // The lookup address must be set before launch, so a test that changes lookupPort has to
        // do so before this call.
        System.setProperty("lookup.address", "127.0.0.1:" + lookupPort);
        // Launching with the system class loader lets the test cast the running MIDlet to MailList
        // and compare its static Command objects.
        Headless.main(new String[] {"--appclassloader", "system", "MailList"});
        midlet = (MailList) MIDletBridge.getCurrentMIDlet();
        awaitScreen(LoginForm.class);
        return midlet;
    }

    /** Starts the MIDlet and logs in on its login form; returns once the unread line is shown. */
    protected HomeScreen login(String login, String password) {
        LoginForm form = (LoginForm) startMidlet().currentScreen();
        form.loginField.setString(login);
        form.passwordField.setString(password);
        command(MailList.okLoginCommand);
        // A home screen whose first menu line is still empty has not yet shown the unread count,
        // so the helper waits for both conditions.
        await(() -> midlet.currentScreen() instanceof HomeScreen
                && ((HomeScreen) midlet.currentScreen()).menuItems[0].length() > 0, "the home screen");
        return (HomeScreen) midlet.currentScreen();
    }

    /** Gives the command to MailList.commandAction, as the user does, once the shown screen offers it. */
    protected void command(Command command) {
        Displayable screen = midlet.currentScreen();
        try {
            // Displayable.getCommands is not public, so reflection reads the commands the shown
            // screen offers. A command the user could not choose there fails the test instead of
            // being run.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            assertTrue(command.getLabel() + " is offered", ((Vector) commands.invoke(screen)).contains(command));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        midlet.commandAction(command, screen);
    }

    protected <T extends Displayable> T awaitScreen(Class<T> type) {
        await(() -> type.isInstance(midlet.currentScreen()), type.getName());
        return type.cast(midlet.currentScreen());
    }

    /** Waits for a ContentForm (an alert or error form) whose text holds the given text. */
    protected ContentForm awaitAlert(String text) {
        // The alert text is taken from the form's data bytes, decoded with the platform's default
        // charset.
        await(() -> midlet.currentScreen() instanceof ContentForm
                && new String(((ContentForm) midlet.currentScreen()).data).contains(text), "alert " + text);
        return (ContentForm) midlet.currentScreen();
    }

    protected static String chatText(ChatViewer chat) {
        StringBuilder text = new StringBuilder();
        // Chat items are keyed by Short indexes 0 to itemCount - 1. Each item is a byte array
        // decoded with the default charset.
        for (short i = 0; i < chat.itemCount; i++) text.append(new String((byte[]) chat.items.get(new Short(i))));
        return text.toString();
    }

    protected static void await(BooleanSupplier condition, String what) {
        // The condition is polled every 100 ms for up to 40 seconds. After that, fail throws an
        // AssertionError that names what was awaited.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static int freePort() {
        // Binding port 0 makes the OS choose a port. The socket is closed before the port is
        // returned, so the port is free again for whoever binds it next.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts stubs/ChatServer.java with the given keep-alive period, on lookupPort. */
    protected void startServer(int keepAliveSeconds) throws IOException {
        // The server source runs with the JDK's own java launcher, with UTF-8 output so that the
        // Cyrillic text in its log decodes correctly here. Merging stderr keeps its errors in the
        // same log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "stubs/ChatServer.java", "" + lookupPort, "" + keepAliveSeconds).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    System.out.println("server: " + line);
                    serverLog.add(line);
                }
            } catch (IOException e) {
                // the server stopped
            }
        });
        // A daemon thread does not keep the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        // The server prints this line only after both its sockets are bound. Waiting for it means
        // any lookup made later finds it listening.
        awaitServer("lookup port " + lookupPort);
    }

    /** Asks the stand-in's lookup port for the chat server's port. */
    protected int chatPort() throws IOException {
        try (Socket lookup = new Socket("127.0.0.1", lookupPort)) {
            String address = new BufferedReader(new InputStreamReader(lookup.getInputStream())).readLine();
            return Integer.parseInt(address.substring(address.indexOf(':') + 1));
        }
    }

    protected void awaitServer(String text) {
        await(() -> serverLines(text) > 0, "server: " + text);
    }

    protected int serverLines(String text) {
        synchronized (serverLog) {
            return (int) serverLog.stream().filter(line -> line.contains(text)).count();
        }
    }

    @After
    public void stop() {
        // The session is disconnected before the server is destroyed, so the MIDlet sees a normal
        // close rather than a dropped connection.
        if (midlet != null && midlet.session != null) midlet.session.disconnect();
        for (Peer peer : peers) peer.close();
        if (server != null) server.destroy();
    }

    /**
     * The other account, logged in by a plain client that builds its packets with the MIDlet's own
     * MacCommand and reads them with MailProtocol.readMessage.
     */
    protected class Peer {
        final Socket socket;
        /**
         * Filled by the reader thread. awaitPacket locks it while it searches and removes an
         * entry.
         */
        final List<MacCommand> received = Collections.synchronizedList(new ArrayList<MacCommand>());

        Peer(String login, String password) throws IOException {
            // Each Peer asks the lookup port again, so it follows whichever server is running at
            // the time.
            socket = new Socket("127.0.0.1", chatPort());
            peers.add(this);
            Thread reader = new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    MailProtocol protocol = new MailProtocol(null);
                    while (true) {
                        // The first four bytes of each packet are dropped here, and readMessage
                        // reads the rest. The MailProtocol is built with null because it is used
                        // only to read.
                        in.readFully(new byte[4]);
                        received.add(protocol.readMessage(in));
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            // The server ignores every packet before login except 0x1001 and 0x1038. 0x1001 gets
            // the keep-alive reply. Of 0x1038 it reads only the login and the password.
            send(0x1001);
            send(0x1038, login, password, 1, "peer");
            // Waiting for the login acceptance means a refused login makes the constructor time
            // out.
            awaitPacket(0x1004);
        }

        void send(int code, Object... fields) throws IOException {
            MacCommand command = new MacCommand();
            command.code = code;
            command.payload = new byte[0];
            for (Object field : fields) {
                // Integer fields are appended as ints and every other field is cast to String, so
                // any other type throws ClassCastException.
                if (field instanceof Integer) command.appendInt((Integer) field);
                else command.appendString((String) field);
            }
            socket.getOutputStream().write(command.toBytes());
        }

        /** Waits for, takes and returns the first packet received with that command. */
        MacCommand awaitPacket(int code) {
            // A one-element array lets the lambda hand back the packet it found.
            MacCommand[] found = new MacCommand[1];
            await(() -> {
                synchronized (received) {
                    for (MacCommand command : received) {
                        if (command.code == code) {
                            found[0] = command;
                            // Returning right after remove ends the loop, so the list is never
                            // iterated again after it changes.
                            received.remove(command);
                            return true;
                        }
                    }
                    return false;
                }
            }, "packet 0x" + Integer.toHexString(code));
            return found[0];
        }

        /** Waits for a message (0x1009) and returns its sender and text. */
        String[] awaitMessage() {
            MacCommand message = awaitPacket(0x1009);
            // Skips the message id and the flags that come before the sender and the text.
            message.readInt();
            message.readInt();
            return new String[] {new String(message.readBlock()), new String(message.readBlock())};
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
