/*
 * Shows one received message as a paginated MessageViewer and offers the actions attached to that
 * message as commands. The constructor reads a Vector holding a Long id at index 0, the body bytes
 * at 1, an optional list of menu items at 2, the image byte arrays at 3, a flags byte at 4 and a
 * title at 5. It then paginates and makes itself the current screen. Each menu item is a Vector
 * holding an action byte and a label. Choosing a command finds its item by label and passes the
 * action to buildReply.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class MessageForm2 extends MessageViewer {
    Vector pendingItems;
    Vector menuItems;
    public long messageId;
    /**
     * Runs after the superclass constructor and before the body, so it captures the screen shown
     * before setCurrent switches to this form.
     */
    public Displayable parentScreen = mailList.currentScreen();
    public String title2;
    public int sequence;
    byte flags;

    public MessageForm2(MailList mailList, Vector message) {
        super(mailList);
        messageId = ((Long) message.elementAt(0)).longValue();
        data = (byte[]) message.elementAt(1);
        // Without menu items, only back is offered and MailList handles the commands.
        if (message.elementAt(2) != null) setMenuItems((Vector) message.elementAt(2));
        else {
            addCommand(MailList.backCommand);
            setCommandListener(this.mailList);
        }
        Vector images = (Vector) message.elementAt(3);
        // An empty image list leaves icons as the superclass set it.
        if (images.size() > 0) {
            icons = new Image[images.size()];
            for (int i = 0; i < images.size(); i++) {
                byte data[] = (byte[]) images.elementAt(i);
                icons[i] = Image.createImage(data, 0, data.length);
            }
        }
        flags = ((Byte) message.elementAt(4)).byteValue();
        title = (String) message.elementAt(5);
        paginate();
        this.mailList.display.setCurrent(this);
    }

    public void redraw() {
        // needsRedraw is false while the header and page are drawn, and becomes true only just
        // before the repaint.
        needsRedraw = false;
        refreshScreen();
        drawHeader();
        drawPage();
        needsRedraw = true;
        repaint();
    }

    public void setMenuItems(Vector items) {
        menuItems = items;
        addCommand(MailList.backCommand);
        for (int i = 0; i < items.size(); i++) {
            Vector item = (Vector) items.elementAt(i);
            // Priorities 3, 4 and so on keep the menu commands in list order.
            Command command = new Command((String) item.elementAt(1), Command.SCREEN, i + 3);
            addCommand(command);
        }
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == MailList.backCommand) {
            mailList.commandAction(command, this);
            return;
        }
        String label = command.getLabel();
        // Matching is by label, so when two items share a label the first one wins; a label with
        // no match does nothing.
        for (short i = 0; i < menuItems.size(); i++) {
            Vector item = (Vector) menuItems.elementAt(i);
            if (label.compareTo((String) item.elementAt(1)) == 0) {
                buildReply(((Byte) item.elementAt(0)).byteValue());
                return;
            }
        }
    }

    public void buildReply(byte action) {
        Vector items = new Vector();
        items.addElement(new Byte(action));
        items.addElement(new Byte(flags));
        items.addElement(new Long(messageId));
    }
}
