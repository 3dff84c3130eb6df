/*
 * Keeps a socket session with a messaging server and runs it on its own threads. The constructor
 * starts the reader thread. On its first pass, run resolves the server address through a lookup
 * socket, connects, sends the hello packet, and then polls the input every 500 ms for packets that
 * begin with MacCommand.MAGIC. The hello acknowledgement triggers the login and starts a Pinger;
 * every other packet goes to protocol.dispatch. Callers queue outgoing bytes with enqueue, and the
 * Sender thread writes them in the order they were queued. Clearing connected and pingerPeriod, as
 * disconnect does, lets the loops of all three threads end.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public class MailSession implements Runnable {
    public StreamConnection connection;
    public volatile boolean connected;
    private Vector outgoing;
    public DataInputStream input;
    public DataOutputStream output;
    Thread thread;
    Sender sender;
    public Account handler;
    public String serverAddress;
    MailList mailList;
    public int sequence;
    public int seed;
    public int version;
    /**
     * The ping interval in milliseconds. Pinger keeps running only while it is above zero.
     */
    public volatile long pingerPeriod;
    public long lastActivity;
    Pinger pinger;
    public Vector groups;
    
    /**
     * Each contact is a Vector holding the target, address, status byte, a Boolean that starts
     * false, seq, id and serial. Lookups match on index 0, and the status sits at index 2.
     */
    public Vector contacts;

    public MailSession(MailList mailList) {
        try {
            this.mailList = mailList;
            sequence = 2;
            outgoing = new Vector();
            seed = 808464432;
            version = 303;
            groups = new Vector();
            contacts = new Vector();
            // The thread starts inside the constructor while connection is still null, so run
            // connects first.
            thread = new Thread(this);
            thread.start();
        } catch (Exception e) {
            System.out.println("Connection error:" + e);
        }
    }

    /**
     * The lookup socket is polled every 200 ms until the reader has data, for at most 10 seconds,
     * so a lookup that closes or stays silent leaves serverAddress null. It is read once, and
     * clearing input ends the loop; the lookup connection is then closed. The last character read
     * is dropped: 15 chars read keeps the first 14 as the address.
     */
    public void resolveServer() {
        try {
            mailList.showAlert((byte) 3, "Поиск сервера. Пожалуйста подождите.");
            // the system property "lookup.address" (host:port) replaces the default lookup service
            String lookupAddress = System.getProperty("lookup.address");
            connection = (SocketConnection) Connector.open("socket://"
                    + (lookupAddress == null ? "mrim.mail.ru:2042" : lookupAddress));
            input = connection.openDataInputStream();

            // the lookup service answers with the address of the server to use
            InputStreamReader streamR = new InputStreamReader(input);
            char buf[] = new char[200];
            int cSize, polls = 0;

            while (input != null && polls++ < 50) {
                if (streamR.ready()) {
                    cSize = streamR.read(buf);
                    serverAddress = new String(buf, 0, cSize - 1);
                    streamR.close();
                    streamR = null;
                    input = null;
                }
                thread.sleep(200L);
            }
            if (input != null) input.close();
            connection.close();
            sender = new Sender(this);
        } catch (Exception e) {
            System.out.println("Connection error:" + e);
        }
    }

    public void connect() {
        try {
            resolveServer();
            // A lookup that stays silent leaves the address null: an alert is shown, connected
            // stays false, and run then offers the retry form.
            if (serverAddress == null) {
                mailList.showAlert((byte) 1, StringConstants.connectionError109);
                return;
            }
            mailList.showAlert((byte) 3, "Подключение к серверу. Пожалуйста подождите.");
            // The text from the lookup reply is used directly as host:port after the socket
            // scheme.
            connection = (StreamConnection) Connector.open("socket://" + serverAddress);
            System.out.println("socket=" + serverAddress);
            output = connection.openDataOutputStream();
            input = connection.openDataInputStream();
            // connected must be true before the Sender starts, because the Sender's loop runs only
            // while it holds.
            connected = true;
            sender = new Sender(this);
        } catch (Exception e) {
            System.out.println("Connection error:" + e);
        }
    }

    public void enqueue(byte data[]) {
        // Takes the same lock the Sender holds while it writes and removes the head, so adding a
        // packet never overlaps a removal.
        synchronized (outgoing) {
            outgoing.addElement(data);
        }
    }

    public void addContact(String target, String addr, byte status, int seq, int id, int serial) {
        Vector vect = new Vector();
        vect.addElement(target);
        vect.addElement(addr);
        // The status is stored plus 5 and wraps within a byte, so 0 becomes 5 and 125 becomes
        // -126.
        vect.addElement(new Byte((byte) (status + 5)));
        vect.addElement(new Boolean(false));
        vect.addElement(new Integer(seq));
        vect.addElement(new Integer(id));
        vect.addElement(new Integer(serial));
        contacts.addElement(vect);
    }

    public boolean hasContact(String target) {
        // Compares targets exactly and in order; an empty list gives false.
        for (int i = 0; i < contacts.size(); i++) {
            Vector contact = (Vector) contacts.elementAt(i);
            if (((String) contact.elementAt(0)).equals(target)) return true;
        }
        return false;
    }

    public void run() {
        if (connection == null) {
            connect();
            if (!connected) {
                // When the connection fails, a form offering retry and back is shown with mailList
                // as its listener, and this thread ends.
                ContentForm form = new ContentForm(mailList, StringConstants.attentionTitle, 
                	StringConstants.connectionError110, (byte) 1);
                form.addCommand(MailList.retryCommand);
                form.addCommand(MailList.backCommand);
                form.setCommandListener(mailList);
                return;
            }            
            // The hello is sent before the loop starts, so the loop below reads its
            // acknowledgement.
            mailList.protocol.sendHello(this);
        }
        byte headerBuffer[] = new byte[4];
        int header;
        while (connected) {
            try {
                if(connection==null)
                {	System.out.println("close connection");
                	disconnect();                
                }
                // Reading only when bytes are available keeps the loop from blocking, so it
                // rechecks connected every 500 ms.
                if (input.available() > 0) {
                    input.readFully(headerBuffer);
                    // The four header bytes are consumed even when they do not equal MAGIC; in
                    // that case they are dropped and the next four are read on a later pass.
                    header = MacCommand.bytesToInt(headerBuffer);
                    // every packet starts with the protocol magic
                    if (header == MacCommand.MAGIC) {
                        MacCommand packet = mailList.protocol.readMessage(input);
                        
                        // The hello answer triggers the login and starts the pinger. Every other
                        // packet goes to dispatch.
                        if (packet.code == MacCommand.CMD_HELLO_ACK) {
                            mailList.protocol.sendLogin(this);
                            // the payload holds the ping interval in seconds
                            pingerPeriod = (MacCommand.bytesToInt(packet.payload) * 1000) - 500;
                            pinger = new Pinger(this);
                            System.out.println("pinger period=" + (pingerPeriod + 500L));
                        } else {
                            mailList.protocol.dispatch(packet);
                        }
                    }
                }
                thread.sleep(500L);
            } catch (Exception e) {
                System.out.println("MAsession " + e);
                disconnect();
            }
        }
    }

    /**
     * Closes input, output and then the connection. If any close throws, the later steps,
     * including clearing connected and pingerPeriod, are skipped and the exception is only
     * printed.
     */
    public void disconnect() {
        try {            
            if (input != null) input.close();
            if (output != null) output.close();            
            if (connection != null) connection.close();
            connected = false;
            pingerPeriod = 0L;
        } catch (Exception e) {
            System.out.println("close " + e);
        }
    }

    /**
     * Stores status as given, without the +5 that addContact adds. Only the first matching
     * target changes.
     */
    public void setContactStatus(String id, byte status) {
        for (int i = 0; i < contacts.size(); i++) {
            Vector contact = (Vector) contacts.elementAt(i);
            if (((String) contact.elementAt(0)).equals(id)) {
                contact.setElementAt(new Byte(status), 2);
                break;
            }
        }
    }

    /**
     * Builds the ping packet once and queues those same bytes on each cycle, starting as soon as
     * the thread runs.
     */
    private class Pinger implements Runnable {
        Thread thread;
        byte[] pingPacket;
        MailSession master;

        public Pinger(MailSession master) {
            MacCommand packet = new MacCommand(master, MacCommand.CMD_PING);
            pingPacket = packet.toBytes();
            thread = new Thread(this);
            this.master = master;
            thread.start();
        }

        public void run() {
            while (master.pingerPeriod > 0L) {
                enqueue(pingPacket);
                try {
                    // Rereads pingerPeriod on every cycle, so a disconnect stops the pings after
                    // the current sleep.
                    thread.sleep(pingerPeriod);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Sends the oldest queued packet first and at most one every 2 seconds. A packet is removed
     * only after its write returns, so a failed write leaves it at the head of the queue.
     */
    private class Sender implements Runnable {
        Thread thread;
        MailSession master;

        public Sender(MailSession master) {
            thread = new Thread(this);
            this.master = master;
            thread.start();
        }

        public void run() {
            System.out.println("sender run=");
            while (connected) {
                try {
                    synchronized (outgoing) {
                        if (outgoing.size() > 0) {
                            output.write((byte[]) outgoing.elementAt(0));
                            outgoing.removeElementAt(0);
                        }
                    }
                    thread.sleep(2000L);
                } catch (Exception e) {
                    System.out.println("sender error" + e);
                    try {
                        // Disconnecting clears connected, which ends this loop after the
                        // sleep-less pass.
                        disconnect();
                    } catch (Exception f) {
                        System.out.println("tCS err=" + f);
                    }
                }
            }
        }
    }
}
