/*
 * Builds a paged text viewer on top of MessageViewer. The constructor encodes the body, remembers
 * where to return, paginates, picks commands by type and shows itself, while redraw repaints the
 * background, header and current page into the shared buffer.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ContentForm extends MessageViewer {
    Image backgroundImage;
    public String statusText;
    public Displayable previousScreen;

    public ContentForm(MailList mailList, String title, String body, byte type) {
        super(mailList, TextRenderer.encodeText(body));
        this.previousScreen = mailList.currentScreen();
        // When one content form opens another, the return target is copied from the older form, so
        // going back skips the whole chain of forms.
        if (this.previousScreen instanceof ContentForm) {
            this.previousScreen = ((ContentForm) mailList.currentScreen()).previousScreen;
        }
        this.statusText = "";
        this.offsets = new short[50];
        this.title = title;
        paginate();
        // Types 1 and 2 get only OK, type 4 gets Authorize plus Back, and every other type gets
        // Back alone.
        if (type == 2 || type == 1) {
            addCommand(MailList.okCommand);
            setCommandListener(mailList);
        } else if (type == 4) {
            addCommand(MailList.authorizeCommand);
            addCommand(MailList.backCommand);
            setCommandListener(mailList);
        } else {
            addCommand(MailList.backCommand);
            setCommandListener(mailList);
        }
        mailList.showScreen(this);
    }

    protected void sizeChanged(int width, int height) {
        this.mailList.handleFormCommand(this);
        this.mailList.updater.clockX = (short) (MailList.screenWidth - 36);
    }

    public void paintBackground() {
        MailList.bufferGraphics.setClip(0, 0, MailList.screenWidth, MailList.screenHeight);
        MailList.bufferGraphics.setColor(13421823);
        MailList.bufferGraphics.fillRect(0, 0, MailList.screenWidth, MailList.screenHeight);
    }

    public void redraw() {
        this.needsRedraw = false;
        paintBackground();
        drawHeader();
        drawPage();
        this.needsRedraw = true;
        repaint();
    }
}
