/*
 * Builds a text-entry form for MailList. Each constructor records the screen that was current as
 * the one to return to, adds the shared Send and Back commands handled by MailList, and shows
 * itself. The mode constructor puts an address field (MODE_CHAT) or a phone field (MODE_SMS) above
 * the text field. The two recipient constructors fix the recipient and set MODE_CHAT.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class MessageForm extends Form {
    MailList owner;
    Displayable previous;

    public byte mode;
    public TextField inputField;
    public String recipient;
    public TextField secondField;
    public static byte MODE_SEND = 1;
    public static byte MODE_CHAT = 2;
    public static byte MODE_SMS = 3;

    public static byte MODE_NEW = 4;

    public MessageForm(MailList owner, String caption, byte mode) {
        super(caption);
        this.mode = mode;
        this.owner = owner;
        // previous is taken before showScreen(this), so it is the screen the user came from, not
        // this form.
        this.previous = this.owner.currentScreen();

        if (mode == MessageForm.MODE_CHAT) {
            // The address field is preset to a domain suffix and allows up to 128 characters.
            secondField = new TextField("", "@mail.ru", 128, TextField.EMAILADDR);
            this.append(secondField);
        } else if (mode == MessageForm.MODE_SMS) {
            secondField = new TextField("", "7", 12, TextField.PHONENUMBER);
            this.append(secondField);
        }

        this.inputField = new TextField("", "", 255, TextField.ANY);
        this.addCommand(MailList.sendCommand);
        this.addCommand(MailList.backCommand);
        this.setCommandListener(this.owner);
        this.append(inputField);
        this.owner.showScreen(this);
    }

    public MessageForm(MailList owner, String caption, String recipient) {

        super(caption);
        this.recipient = recipient;
        this.owner = owner;
        this.mode = MODE_CHAT;
        this.previous = this.owner.currentScreen();
        this.inputField = new TextField("", "", 255, TextField.ANY);
        this.addCommand(MailList.sendCommand);
        this.addCommand(MailList.backCommand);
        this.setCommandListener(this.owner);
        this.append(inputField);
        this.owner.showScreen(this);
    }

    public MessageForm(MailList owner, String caption, String recipient, String text) {

        super(caption);
        this.recipient = recipient;
        this.owner = owner;
        this.mode = MODE_CHAT;
        this.previous = this.owner.currentScreen();
        // Same as the recipient constructor, except that the text field starts filled with the
        // given text.
        this.inputField = new TextField("", text, 255, TextField.ANY);
        this.addCommand(MailList.sendCommand);
        this.addCommand(MailList.backCommand);
        this.setCommandListener(this.owner);
        this.append(inputField);
        this.owner.showScreen(this);
    }

}
