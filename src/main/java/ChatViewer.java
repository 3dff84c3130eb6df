/*
 * Shows a chat transcript on a canvas. Each message's bytes are wrapped into display lines by
 * MessageViewer.wrapText, stored under consecutive Short keys, and drawn into the controller's
 * shared back buffer, which paint then copies to the screen. A redraw repaints the background, the
 * title bar, the visible slice of lines and the clock, in that order. Up and down keys move the
 * slice one line, and later messages jump it to the newest lines.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ChatViewer extends Canvas implements Refreshable {
    MailList mailList;

    /**
     * Display lines keyed by a Short index from 0 to itemCount - 1; keys are never reused.
     */
    Hashtable items;

    short contentWidth, bodyHeight, marginX, itemCount, headerHeight;

    public String caption;

    /**
     * True only while the back buffer holds a finished frame, so paint skips half-drawn frames.
     */
    boolean needsRedraw;

    /**
     * The first batch of lines keeps the view at the top instead of scrolling to the end.
     */
    boolean firstLoad = true;

    String title;

    short pendingScroll = 0;

    short scrollIndex = 0;

    short visibleCount;

    Displayable backScreen;

    /**
     * Диалог с контактом
     *
     * @param controller Главный класс
     * @param lines Вектор строк сообщения
     * @param kind Признак чата
     * @param title Тайтл
     */
    public ChatViewer(MailList controller, Vector lines, boolean kind, String title) {
        caption = title;
        mailList = controller;
        headerHeight = 20;
        contentWidth = (short) (mailList.screenWidth - 4);
        marginX = 4;
        bodyHeight = (short) (mailList.screenHeight - headerHeight);
        // Lines that fit below the header, at font height plus 2 pixels each; e.g. a 200-pixel
        // screen and a 12-pixel font give (200 - 20) / 14 = 12.
        visibleCount = (short) (bodyHeight / (mailList.sprite.lineHeight + 2));
        itemCount = 0;
        // A contact chat gets the messaging and contact commands, plus authorize only when the
        // caption is already a session contact; otherwise only say is offered.
        if (kind) {
            if (mailList.session.hasContact(caption))
                addCommand(mailList.authorizeCommand);
            addCommand(mailList.messageCommand);
            addCommand(mailList.endChatCommand);
            addCommand(mailList.contactsCommand);
        } else {
            addCommand(mailList.sayCommand);
        }
        addCommand(mailList.backCommand);
        this.title = title;
        setCommandListener(mailList);
        backScreen = controller.currentScreen();
        items = new Hashtable();
        for (int i = 0; i < lines.size(); i++) {
            addMessage((byte[]) lines.elementAt(i));
        }
        controller.showScreen(this);
    }

    /**
     * Диалог с контактом
     *
     * @param controller Главный класс
     * @param lines Вектор строк сообщения
     * @param kind Признак чата
     */

    public ChatViewer(MailList controller, Vector lines, boolean kind) {
        // Unlike the titled constructor, this one is full-screen, starts with an empty caption and
        // a fixed title, and never adds authorize.
        setFullScreenMode(true);
        caption = "";
        this.mailList = controller;
        headerHeight = 20;
        contentWidth = (short) (mailList.screenWidth - 4);
        marginX = 4;
        bodyHeight = (short) (mailList.screenHeight - headerHeight);
        visibleCount = (short) (bodyHeight / (mailList.sprite.lineHeight + 2));
        itemCount = 0;

        if (kind) {
            addCommand(mailList.messageCommand);
            addCommand(mailList.endChatCommand);
            addCommand(mailList.contactsCommand);
        } else {
            addCommand(mailList.sayCommand);
        }
        addCommand(mailList.backCommand);
        title = "Чат ";
        setCommandListener(mailList);
        backScreen = controller.currentScreen();
        items = new Hashtable();
        for (int i = 0; i < lines.size(); i++) {
            addMessage((byte[]) lines.elementAt(i));
        }
        controller.showScreen(this);
    }

    public void setCaption(String caption) {
        title = caption;
        this.caption = caption;
    }

    public void addMessage(byte[] message) {
        Vector lines = MessageViewer.wrapText(mailList.sprite, message, (short) (mailList.screenWidth - 4), (short) (mailList.screenWidth - headerHeight));
        addItems(lines);
        redraw();
    }

    private void addItems(Vector newItems) {
        for (short i = 0; i < newItems.size(); i++) {
            items.put(new Short(itemCount++), (byte[]) newItems.elementAt(i));
        }
        if (firstLoad) {

            scrollIndex = 0;
            firstLoad = false;
        } else if (itemCount >= visibleCount) {
            scrollIndex = (short) (itemCount - visibleCount);

        }
    }

    protected void paint(Graphics g) {
        if (needsRedraw)
            g.drawImage(mailList.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void redraw() {
        // Refreshes are suppressed while the buffer is rebuilt, and both flags are restored before
        // repaint.
        mailList.suppressRefresh = true;

        needsRedraw = false;
        refresh();
        drawHeader();
        drawItems();

        mailList.updater.drawClock();

        mailList.suppressRefresh = false;
        needsRedraw = true;
        repaint();
    }

    private void drawHeader() {
        needsRedraw = false;
        mailList.bufferGraphics.drawImage(mailList.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        mailList.sprite.drawText(title, (short) 2, (short) 10);
        needsRedraw = true;
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == UP)
            scroll((byte) -1);
        else if (action == DOWN)
            scroll((byte) 1);
        redraw();
    }

    public void refresh() {

        mailList.drawBackground();

    }

    public void scroll(byte nLines) {
        // Scrolling happens only when the lines overflow the view; the index is clamped between 0
        // and itemCount - visibleCount.
        if (itemCount > visibleCount) {
            scrollIndex += nLines;
            if (scrollIndex < 0)
                scrollIndex = 0;
            else if (scrollIndex + visibleCount >= itemCount)
                scrollIndex = (short) (itemCount - visibleCount);
        }

    }

    public void drawItems() {
        short y = headerHeight;
        // Ends at the end of the list or one page past scrollIndex, whichever comes first; e.g. 15
        // items, 12 visible and scrollIndex 3 draw keys 3 to 14.
        short maxvlines = (itemCount < (visibleCount + scrollIndex)) ? itemCount : (short) (visibleCount + scrollIndex);
        for (short k = scrollIndex; k < maxvlines; k++) {
            mailList.sprite.drawBytes((byte[]) items.get(new Short(k)), marginX, y);
            y += (short) mailList.sprite.lineHeight + 2;
        }
    }

    public void commandAction(Command c, Displayable s) {

    }
}
