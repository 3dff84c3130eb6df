// Stand-in for the chat server and its lookup service that the MailList MIDlet talks to; the real
// ones can't be had here. Plain JDK Java, written from the client's own packets (MacCommand,
// MailSession, MailProtocol). It logs what it does on standard output.
// Usage: java stubs/ChatServer.java [lookupPort [keepAliveSeconds [accountsFile]]]
// Port 0 takes a free port; the chat port is always a free one, handed out by the lookup port.
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Accounts and contacts are read from a text file, and everything else lives only in memory and is
 * lost when the process ends. The lookup port answers each connection with one line giving the
 * chat address, then closes it. Each chat connection gets its own thread, which reads 44-byte
 * headers and passes each payload to handle. All shared state is changed only under the server's
 * lock. A message sent to someone who is offline is kept and delivered at that account's next
 * login.
 */
public class ChatServer {
    static final Charset CP1251 = Charset.forName("windows-1251");
    static final int MAGIC = 0xDEADBEEF, VERSION = 65546, PARALLEL_LOGIN_CODE = 1;

    final int keepAliveSeconds;
    final Map<String, String[]> accounts = new HashMap<>(); // login -> {password, unread}
    final Map<String, List<String>> contacts = new HashMap<>();
    final Set<String> authorized = new HashSet<>(); // "authorizer>authorized"
    final Map<String, Client> online = new HashMap<>();
    final List<Message> kept = new ArrayList<>(); // messages kept while their recipient was away
    final Map<Long, Message> unacknowledged = new HashMap<>();
    long nextId = 1;

    ChatServer(int keepAliveSeconds, String accountsFile) throws IOException {
        this.keepAliveSeconds = keepAliveSeconds;
        for (String line : Files.readAllLines(Paths.get(accountsFile))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) continue;
            accounts.put(f[0], new String[] {f[1], f[2]});
            List<String> list = new ArrayList<>();
            if (f.length > 3) for (String c : f[3].split(",")) {
                list.add(c);
                authorized.add(c + ">" + f[0]);
            }
            contacts.put(f[0], list);
        }
    }

    public static void main(String[] args) throws IOException {
        int lookupPort = args.length > 0 ? Integer.parseInt(args[0]) : 2042;
        ChatServer server = new ChatServer(args.length > 1 ? Integer.parseInt(args[1]) : 30,
                args.length > 2 ? args[2] : "stubs/accounts.txt");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket chat = new ServerSocket(0, 50, loopback);
        ServerSocket lookup = new ServerSocket(lookupPort, 50, loopback);
        System.out.println("lookup port " + lookup.getLocalPort() + ", chat port " + chat.getLocalPort());
        new Thread(() -> {
            while (true) {
                try {
                    Client client = server.new Client(chat.accept());
                    new Thread(client).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        byte[] address = (loopback.getHostAddress() + ":" + chat.getLocalPort() + "\n").getBytes(CP1251);
        while (true) {
            try (Socket socket = lookup.accept()) {
                socket.getOutputStream().write(address);
            }
        }
    }

    static byte[] packet(int sequence, int command, byte[] payload) {
        Data packet = new Data().i(MAGIC).i(VERSION).i(sequence).i(command).i(payload.length).i(0).i(0);
        packet.write(new byte[16], 0, 16);
        packet.write(payload, 0, payload.length);
        return packet.toByteArray();
    }

    synchronized void push(String login, int command, byte[] payload) {
        Client client = online.get(login);
        if (client != null) client.send(0, command, payload);
    }

    /** Tells the connected accounts that list login of its new status (1 connected, 0 away). */
    synchronized void notifyWatchers(String login, int status) {
        for (Client client : online.values())
            if (contacts.get(client.login).contains(login))
                client.send(0, 0x100f, new Data().i(status).s(login).toByteArray());
    }

    synchronized void deliver(String from, String to, int flags, String text) {
        Message message = new Message(nextId++, from, to, text);
        Client client = online.get(to);
        if (client != null) {
            unacknowledged.put(message.id, message);
            client.send(0, 0x1009, new Data().i((int) message.id).i(flags).s(from).s(text).toByteArray());
            System.out.println("message " + message.id + " " + from + " -> " + to + " delivered: " + text);
        } else if (accounts.containsKey(to)) {
            kept.add(message);
            System.out.println("message " + message.id + " " + from + " -> " + to + " kept: " + text);
        } else {
            System.out.println("message " + from + " -> " + to + " dropped, no such account: " + text);
        }
    }

    synchronized void login(Client client, String login, String password) {
        String[] account = accounts.get(login);
        if (account == null || !account[0].equals(password)) {
            System.out.println("login " + login + " refused");
            client.send(0, 0x1005, new byte[0]);
            client.finish();
            return;
        }
        client.login = login;
        Client older = online.put(login, client);
        if (older != null) {
            System.out.println("parallel login " + login);
            older.send(0, 0x1013, new Data().i(PARALLEL_LOGIN_CODE).toByteArray());
            older.finish();
        }
        System.out.println("login " + login);
        client.send(0, 0x1004, new byte[0]);
        client.send(0, 0x1015, new Data().s("MESSAGES.UNREAD").s(account[1]).toByteArray());
        Data list = new Data().i(0).i(1).s("us").s("uussuus").i(0).s("Contacts");
        for (String contact : contacts.get(login)) {
            String nick = contact.indexOf('@') > 0 ? contact.substring(0, contact.indexOf('@')) : contact;
            list.i(0).i(0).s(contact).s(nick).i(0).i(online.containsKey(contact) ? 1 : 0).s("");
        }
        client.send(0, 0x1037, list.toByteArray());
        for (Message message : kept) {
            if (!message.to.equals(login)) continue;
            String boundary = "b" + message.id;
            String mail = "From: " + message.from + "\nBoundary: " + boundary + "\n\n" + message.text
                    + "\n--" + boundary + "--\n";
            client.send(0, 0x101d, new Data().i((int) message.id).i((int) (message.id >> 32)).s(mail).toByteArray());
        }
        if (older == null) notifyWatchers(login, 1);
    }

    synchronized void logout(Client client) {
        if (client.login == null || online.get(client.login) != client) return;
        online.remove(client.login);
        for (Iterator<Message> i = unacknowledged.values().iterator(); i.hasNext();) {
            Message message = i.next();
            if (message.to.equals(client.login)) {
                kept.add(message);
                i.remove();
            }
        }
        System.out.println("logout " + client.login);
        notifyWatchers(client.login, 0);
    }

    synchronized void handle(Client client, int sequence, int command, Reader in) {
        String login = client.login;
        if (login == null && command != 0x1001 && command != 0x1038) return;
        switch (command) {
        case 0x1001:
            client.send(sequence, 0x1002, new Data().i(keepAliveSeconds).toByteArray());
            break;
        case 0x1038:
            login(client, in.s(), in.s());
            break;
        case 0x1006:
            System.out.println("keep-alive " + login);
            break;
        case 0x1008: {
            int flags = in.i();
            String to = in.s();
            deliver(login, to, flags, in.s());
            break;
        }
        case 0x1011: {
            String from = in.s();
            Message message = unacknowledged.remove((long) in.i());
            if (message != null) System.out.println("acknowledged " + message.id + " by " + login + " from " + from);
            break;
        }
        case 0x101e: {
            long id = (in.i() & 0xffffffffL) | ((long) in.i() << 32);
            if (kept.removeIf(message -> message.id == id && message.to.equals(login)))
                System.out.println("deleted " + id + " for " + login);
            break;
        }
        case 0x1019: {
            in.i();
            in.i();
            String contact = in.s();
            if (!contacts.get(login).contains(contact)) contacts.get(login).add(contact);
            System.out.println("contact " + contact + " added for " + login);
            client.send(sequence, 0x101a, new Data().i(0).toByteArray());
            if (!authorized.contains(contact + ">" + login))
                push(contact, 0x1009, new Data().i((int) nextId++).i(8).s(login).s(" ").toByteArray());
            break;
        }
        case 0x1020: {
            String contact = in.s();
            authorized.add(login + ">" + contact);
            System.out.println("authorized " + contact + " by " + login);
            push(contact, 0x1021, new Data().s(login).toByteArray());
            break;
        }
        case 0x1039: {
            in.i();
            String number = in.s();
            // In this stub an SMS packet is only logged, and nothing is sent to the number. A
            // server with an SMS gateway would pass the text on.
            System.out.println("SMS to " + number + " (no gateway here): " + in.s());
            break;
        }
        default:
            System.out.println("unknown packet 0x" + Integer.toHexString(command) + " from " + login);
        }
    }

    /** One client connection: reads its packets and writes the server's. */
    class Client implements Runnable {
        final Socket socket;
        String login;

        Client(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[44];
                while (true) {
                    in.readFully(header);
                    Reader head = new Reader(header);
                    if (head.i() != MAGIC || head.i() != VERSION) break;
                    int sequence = head.i(), command = head.i();
                    byte[] payload = new byte[head.i()];
                    in.readFully(payload);
                    handle(this, sequence, command, new Reader(payload));
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                close();
                logout(this);
            }
        }

        void send(int sequence, int command, byte[] payload) {
            write(packet(sequence, command, payload));
        }

        synchronized void write(byte[] packet) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(packet);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        /**
         * Closes the server's side once what was sent has gone; what the client still sends is read
         * and dropped, so that no reset can overtake the last packet.
         */
        void finish() {
            login = null;
            try {
                socket.shutdownOutput();
            } catch (IOException e) {
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    static class Message {
        final long id;
        final String from, to, text;

        Message(long id, String from, String to, String text) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    /** A payload being written: little-endian ints and length-prefixed Cp1251 strings. */
    static class Data extends ByteArrayOutputStream {
        Data i(int value) {
            write(value);
            write(value >> 8);
            write(value >> 16);
            write(value >> 24);
            return this;
        }

        Data s(String text) {
            byte[] bytes = text.getBytes(CP1251);
            i(bytes.length);
            write(bytes, 0, bytes.length);
            return this;
        }
    }

    /** A payload being read, in the layout Data writes. */
    static class Reader {
        final byte[] bytes;
        int position;

        Reader(byte[] bytes) {
            this.bytes = bytes;
        }

        int i() {
            int value = 0;
            for (int k = 0; k < 4; k++) value |= (bytes[position++] & 255) << (8 * k);
            return value;
        }

        String s() {
            int length = i();
            position += length;
            return new String(bytes, position - length, length, CP1251);
        }
    }
}
