/**
 * Holds four groups of byte constants: kinds numbered 1 to 9, codes 1 to 18, sub-values 1 to 3 and
 * modes 1 to 4. Every group starts at 1, so the same byte value appears in several groups and only
 * the group a caller reads from tells them apart.
 */
public class CommandCodes {
    public static final byte KIND_VOID = 1;
    public static final byte KIND_CHANNEL = 2;
    public static final byte KIND_BYTE = 3;
    public static final byte KIND_MESSAGE = 4;
    public static final byte KIND_SESSION = 5;
    public static final byte KIND_OBJECT = 6;
    public static final byte KIND_NULL = 7;
    public static final byte KIND_DATA = 8;
    public static final byte KIND_PROPERTY = 9;

    /**
     * Code names spell out their own value, so CODE_TEN is 10; a new entry takes the next unused
     * number in this group.
     */
    public static final byte CODE_ONE = 1;
    public static final byte CODE_TWO = 2;
    public static final byte CODE_THREE = 3;
    public static final byte CODE_FOUR = 4;
    public static final byte CODE_FIVE = 5;
    public static final byte CODE_SIX = 6;
    public static final byte CODE_SEVEN = 7;
    public static final byte CODE_EIGHT = 8;
    public static final byte CODE_NINE = 9;
    public static final byte CODE_TEN = 10;
    public static final byte CODE_ELEVEN = 11;
    public static final byte CODE_TWELVE = 12;
    public static final byte CODE_THIRTEEN = 13;
    public static final byte CODE_FOURTEEN = 14;
    public static final byte CODE_FIFTEEN = 15;
    public static final byte CODE_SIXTEEN = 16;
    public static final byte CODE_SEVENTEEN = 17;
    public static final byte CODE_EIGHTEEN = 18;

    public static final byte SUB_ONE = 1;
    public static final byte SUB_TWO = 2;
    public static final byte SUB_THREE = 3;

    public static final byte MODE_ONE = 1;
    public static final byte MODE_TWO = 2;
    public static final byte MODE_THREE = 3;
    public static final byte MODE_FOUR = 4;
}
