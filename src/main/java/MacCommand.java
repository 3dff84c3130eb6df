/*
 * Builds and reads the binary packets exchanged with the server. A packet is seven little-endian
 * ints (magic, version, sequence, code, payload length, flags, status), then 16 reserved bytes,
 * then the payload, so toBytes emits 44 header bytes before the data. Outgoing commands are filled
 * with the append methods, each of which rebuilds the payload. Incoming payloads are consumed from
 * the front by the read methods, which replace the payload with whatever is left.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MacCommand {
    public static String banner = "Mobile MAgent ver 0.1";
    public int sequence;
    public int dataLength;
    public byte[] payload;
    public int flags;
    public int header = MAGIC;
    public byte[] reserved = new byte[16];
    public int code;
    public int status;
    public int unusedCounter;
    public int versionField = VERSION_CODE;

    public static final int VERSION_MAJOR = 1;
    public static final int VERSION_MINOR = 10;
    /**
     * Equals (1 << 16) + 10: the major version sits in the high 16 bits and the minor version in
     * the low 16.
     */
    public static final int VERSION_CODE = 65546;
    public static final int MAGIC = 0xDEADBEEF;
    public static final int CMD_HELLO = 0x1001;
    public static final int CMD_HELLO_ACK = 0x1002;
    public static final int CMD_LOGIN_ACK = 0x1004;
    public static final int CMD_LOGIN_REJECTED = 0x1005;
    public static final int CMD_PING = 0x1006;
    public static final int CMD_0100 = 0x0100;
    public static final int CMD_LOGIN = 0x1038;
    public static final int CMD_USER_STATUS = 0x100F;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_LIST = 3;
    public static final int FLAG_ERROR = 0x80000000;
    public static final int CMD_USER_INFO = 0x1015;
    public static final int CMD_SEND_MESSAGE = 0x1008;
    public static final int FLAG_BIT0 = 0x0001;
    public static final int FLAG_NO_ACK = 0x0004;
    public static final int FLAG_AUTHORIZE = 0x0008;
    public static final int FLAG_BIT6 = 0x0040;
    public static final int FLAG_BIT7 = 0x0080;
    public static final int FLAG_BIT9 = 0x0200;
    public static final int FLAG_BIT10 = 0x0400;
    public static final int FLAG_BIT12 = 0x1000;
    public static final int COUNT_50 = 50;
    public static final int CODE_13992 = 13992;
    public static final int CMD_MESSAGE = 0x1009;
    public static final int CMD_MESSAGE_RECEIVED = 0x1011;
    public static final int CMD_SMS = 0x1039;
    public static final int CMD_CONTACT_LIST = 0x1037;
    public static final int CMD_PARALLEL_LOGIN = 0x1013;
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int MODE_1 = 1;
    public static final int CMD_AUTHORIZE = 0x1020;
    public static final int CMD_AUTHORIZED = 0x1021;
    public static final int CMD_OFFLINE_MESSAGE = 0x101D;
    public static final int CMD_DELETE_OFFLINE_MESSAGE = 0x101E;
    public static final int CMD_ADD_CONTACT = 0x1019;
    public static final int OPTION_BIT0 = 1;
    public static final int OPTION_BIT1 = 2;
    public static final int OPTION_BIT2 = 4;
    public static final int OPTION_BIT3 = 8;
    public static final int OPTION_BIT4 = 16;
    public static final int OPTION_BIT5 = 32;
    public static final int CMD_ADD_CONTACT_ACK = 0x101A;

    public MacCommand() {
    }

    public MacCommand(MailSession session, int code) {
        // Takes the session's current sequence number and advances the session counter, so
        // commands built from one session carry increasing sequence numbers until the int wraps.
        this.sequence = session.sequence++;
        this.code = code;
        this.dataLength = 0;
        this.flags = session.seed;
        this.status = session.version;
        this.payload = new byte[0];
    }

    // Little-endian encoding
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static int bytesToInt(byte[] bytes) {
        // Each byte is masked with 255 before shifting so a negative byte does not sign-extend;
        // bytes {1, 2, 0, 0} give 1 + 512 = 513.
        return (bytes[0] & 255) + ((bytes[1] & 255) << 8) + ((bytes[2] & 255) << 16) + ((bytes[3] & 255) << 24);
    }

    public byte[] toBytes() {
        // The length field is refreshed from the payload here, so appends made after construction
        // are counted.
        this.dataLength = this.payload.length;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            outStream.write(intToBytes(this.header));
            outStream.write(intToBytes(this.versionField));
            outStream.write(intToBytes(this.sequence));
            outStream.write(intToBytes(this.code));
            outStream.write(intToBytes(this.dataLength));
            outStream.write(intToBytes(this.flags));
            outStream.write(intToBytes(this.status));
            outStream.write(this.reserved);
            outStream.write(this.payload);
        } catch (IOException e) {
        }
        return outStream.toByteArray();
    }

    // Maps Cyrillic letters U+0410..U+044F to single-byte Windows-1251 codes
    public static byte[] encodeText(String text) {
        char[] chars = text.toCharArray();
        byte[] result = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // Characters outside that range keep only their low 8 bits; for example U+0410 (1040)
            // becomes 1040 - 848 = 192.
            if (chars[i] < 1040 || chars[i] > 1103) {
                result[i] = (byte) chars[i];
            } else {
                result[i] = (byte) (chars[i] - 848);
            }
        }
        return result;
    }

    public void appendBytes(byte[] data) {
        // Each append copies the whole existing payload into a fresh stream, so building a payload
        // from many pieces costs time quadratic in its size.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            if (this.payload.length > 0) {
                outStream.write(this.payload);
            }
            outStream.write(data);
        } catch (IOException e) {
            System.out.println("MACmd add2data err=" + e);
        }
        this.payload = outStream.toByteArray();
    }

    public void appendString(String text) {
        // The prefix counts encoded bytes, which equals the character count because encodeText
        // emits one byte per char; an empty string writes only a 4-byte zero length.
        byte[] encoded = encodeText(text);
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        try {
            if (this.payload.length > 0) {
                blob.write(this.payload);
            }
            blob.write(intToBytes(encoded.length));
            blob.write(encoded);
        } catch (IOException e) {
            System.out.println("MACmd add2data err=" + e);
        }
        this.payload = blob.toByteArray();
    }

    public void appendInt(int value) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            if (this.payload.length > 0) {
                outStream.write(this.payload);
            }
            outStream.write(intToBytes(value));
        } catch (IOException e) {
            System.out.println("MACmd add2data err=" + e);
        }
        this.payload = outStream.toByteArray();
    }

    public int readInt() {
        byte[] value = new byte[4];
        // Requires at least 4 payload bytes; with fewer the array size is negative and a
        // NegativeArraySizeException is thrown.
        byte[] remaining = new byte[(this.payload.length - 4)];
        System.arraycopy(this.payload, 0, value, 0, 4);
        System.arraycopy(this.payload, 4, remaining, 0, remaining.length);
        this.payload = remaining;
        return bytesToInt(value);
    }

    public byte[] readHeaderBytes() {
        byte[] head = new byte[8];
        int length = this.payload.length - 8;
        // The remainder length is clamped at zero, but the 8-byte copy below still needs the
        // payload to hold at least 8 bytes.
        byte[] remaining = new byte[(length < 0 ? 0 : length)];
        System.arraycopy(this.payload, 0, head, 0, 8);
        System.arraycopy(this.payload, 8, remaining, 0, remaining.length);
        this.payload = remaining;
        return head;
    }

    // Reads a block prefixed by its 4-byte length
    public byte[] readBlock() {
        byte[] lengthBuf = new byte[4];
        System.arraycopy(this.payload, 0, lengthBuf, 0, 4);
        int len = bytesToInt(lengthBuf);
        byte[] block = new byte[len];
        // The rest is the payload length minus the 4-byte prefix minus len. For a 12-byte payload
        // with len 4, it is 12 - 4 - 4 = 4 bytes, copied from offset 8. The block copy needs len +
        // 4 payload bytes.
        int remaining = this.payload.length - len;
        int i = len;
        if (remaining < 4) {
            remaining = 4;
        }
        byte[] rest = new byte[(remaining - 4)];
        System.arraycopy(this.payload, 4, block, 0, block.length);
        System.arraycopy(this.payload, i + 4, rest, 0, rest.length);
        this.payload = rest;
        return block;
    }
}
