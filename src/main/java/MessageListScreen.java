/*
 * Shows a scrollable, full-screen list of items with optional per-row icons and server-supplied
 * action commands. The constructor reads a data Vector holding the items, the actions, a folder
 * byte, a header, a sender and an Integer message number, lays the list out below the title image
 * and shows itself. Key presses move the selection through scroll and then call redraw, which
 * draws the header, rows, scrollbar and clock into the shared back buffer before paint copies it
 * to the screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageListScreen extends Canvas implements CommandListener, Refreshable {
    MailList mailList;
    short leftMargin;
    short listTop;
    short listRight;
    short listBottom;
    short visibleRows;
    short scrollOffset;
    short selectedIndex;
    short itemCount;
    Vector items;
    Vector extraCommands;
    public Image image;
    public String sender;
    public int messageNumber;
    public Displayable previousScreen;
    public String header;
    boolean dirty;
    byte folder;
    byte flags = -1;
    short trackWidth;
    short thumbWidth;
    short lineHeight;

    public MessageListScreen(MailList mailList, Vector options, boolean isForm) {
    }

    public MessageListScreen(MailList mailList, Vector data) {
        setFullScreenMode(true);
        this.mailList = mailList;
        previousScreen = mailList.currentScreen();
        lineHeight = (short) (TextRenderer.lineHeight + 2);
        listTop = (short) (mailList.titleImage.getHeight() + 2);
        listBottom = (short) (MailList.screenHeight - 4);
        leftMargin = 4;
        listRight = (short) (MailList.screenWidth - 2);
        // With a 320-pixel screen, a 20-pixel title and 16-pixel lines, listTop is 22, listBottom
        // is 316 and visibleRows is (316 - 22) / 16 = 18.
        visibleRows = (short) ((listBottom - listTop) / lineHeight);
        trackWidth = (short) (listRight - leftMargin);
        loadItems((Vector) data.elementAt(0));
        if (((Vector) data.elementAt(1)).size() > 0) {
            addActionCommands((Vector) data.elementAt(1));
        }
        // Runs after loadItems has capped visibleRows at itemCount. With 10 rows, a 234-pixel
        // track and 30 items the thumb is 10 * 234 / 30 = 78 pixels; the max with 1 avoids
        // dividing by zero for an empty list.
        thumbWidth = (short) (visibleRows * trackWidth / Math.max(itemCount, 1));
        if (thumbWidth <= 0) {
            thumbWidth = 1;
        }
        showNotify();
        folder = ((Byte) data.elementAt(2)).byteValue();
        header = (String) data.elementAt(3);
        sender = (String) data.elementAt(4);
        messageNumber = ((Integer) data.elementAt(5)).intValue();
        scrollOffset = 0;
        selectedIndex = 0;
        mailList.display.setCurrent(this);
    }

    public void addActionCommands(Vector actions) {
        extraCommands = actions;
        addCommand(MailList.backCommand);
        for (int i = 0; i < actions.size(); i++) {
            Vector cmd = (Vector) actions.elementAt(i);
            addCommand(new Command((String) cmd.elementAt(1), Command.SCREEN, i + 3));
        }
        setCommandListener(this);
    }

    public void loadItems(Vector newItems) {
        items = newItems;
        itemCount = (short) newItems.size();
        // The first item's third element decides the layout for the whole list: a Byte of 0 or
        // more switches to 18-pixel icon rows and recomputes the row count.
        if (itemCount > 0 && (((Vector) newItems.elementAt(0)).elementAt(2) instanceof Byte)) {
            flags = ((Byte) ((Vector) newItems.elementAt(0)).elementAt(2)).byteValue();
            if (flags > -1) {
                lineHeight = 18;
                visibleRows = (short) ((listBottom - listTop) / lineHeight);
            }
        }
        // Capping at itemCount keeps the drawing loop from reading past the last item when the
        // list is shorter than the screen.
        if (itemCount < visibleRows) {
            visibleRows = (short) itemCount;
        }
    }

    protected void paint(Graphics g) {
        // Draws nothing while a redraw is still rebuilding the back buffer.
        if (dirty) {
            g.drawImage(MailList.backBuffer, 0, 0, 0);
        }
    }

    public void drawHeader() {
        dirty = false;
        MailList.bufferGraphics.drawImage(mailList.titleImage, 0, 0, 0);
        mailList.sprite.drawText(header, (short) 20, (short) 2);
        dirty = true;
    }

    private void drawBackground() {
    }

    private void clearBackground() {
        MailList.drawBackground();
    }

    protected void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                scroll((byte) -1);
                break;
            case DOWN:
                scroll((byte) 1);
                break;
        }
        redraw();
    }

    public void scroll(byte dir) {
        // The offset moves by at most one row per step and is held between 0 and itemCount -
        // visibleRows; the selection is clamped afterwards. With 5 items, 3 rows, offset 2 and
        // selection 4, pressing down gives selection 5, leaves the offset at 2 and clamps the
        // selection back to 4.
        selectedIndex = (short) (selectedIndex + dir);
        if (selectedIndex >= scrollOffset + visibleRows) {
            scrollOffset = scrollOffset >= itemCount - visibleRows ? (short) (itemCount - visibleRows) : (short) (scrollOffset + 1);
        } else if (selectedIndex < scrollOffset) {
            scrollOffset = scrollOffset <= 0 ? 0 : (short) (scrollOffset - 1);
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        } else if (selectedIndex >= itemCount - 1) {
            selectedIndex = (short) (itemCount - 1);
        }
    }

    private void drawItems() {
        // An empty list shows an alert instead of rows.
        if (items.size() == 0) {
            mailList.showAlert((byte) 2, StringConstants.noItemsText);
            return;
        }
        short itemTop = listTop;
        int pad = 0;
        MailList.bufferGraphics.setColor(10066414);
        if (flags > -1) {
            pad = 20;
        }
        // The highlight sits at row selectedIndex - scrollOffset and uses the same lineHeight + 2
        // stride as the rows. It is shifted 20 pixels right when icons are drawn.
        MailList.bufferGraphics.fillRect((leftMargin + pad) - 2, ((selectedIndex - scrollOffset) * (lineHeight + 2)) + listTop, listRight - leftMargin, lineHeight);
        for (short i = scrollOffset; i < visibleRows + scrollOffset; i = (short) (i + 1)) {
            Vector item = (Vector) items.elementAt(i);
            if (flags > -1) {
                byte flag = ((Byte) item.elementAt(2)).byteValue();
                // A flag of (byte) 255, which is -1, marks a row without an icon.
                if (flag != (byte) 255) {
                    mailList.drawIcon(flag, leftMargin, itemTop);
                }
            }
            mailList.sprite.drawText((String) item.elementAt(1), (short) (leftMargin + pad), (short) (itemTop + 2));
            itemTop = (short) (itemTop + lineHeight + 2);
        }
    }

    public void drawScrollbar() {
        if (itemCount > visibleRows) {
            MailList.bufferGraphics.setColor(0);
            MailList.bufferGraphics.setClip(leftMargin, listBottom, trackWidth, listBottom + 2);
            MailList.bufferGraphics.drawLine(leftMargin, listBottom + 2, trackWidth, listBottom + 2);
            // The thumb's x offset is proportional to scrollOffset: offset 10, a 234-pixel track
            // and 30 items give 10 * 234 / 30 - 1 = 77.
            short offset = (short) ((scrollOffset * trackWidth) / itemCount - 1);
            MailList.bufferGraphics.drawRect(leftMargin + offset, listBottom + 1, thumbWidth, 2);
        }
    }

    public void commandAction(Command cmd, Displayable displayable) {
        if (cmd == MailList.backCommand) {
            mailList.commandAction(cmd, this);
            return;
        }
        String cmdLabel = cmd.getLabel();
        // Action commands are matched by label, so when two actions share a label the first one
        // wins.
        for (int i = 0; i < extraCommands.size(); i++) {
            Vector action = (Vector) extraCommands.elementAt(i);
            if (cmdLabel.compareTo((String) action.elementAt(1)) == 0) {
                addEntry(((Byte) action.elementAt(0)).byteValue());
                // A third action element of 2 removes the selected row, reloads the counts, and
                // pulls the offset and selection back inside the shorter list before redrawing.
                if (((Byte) action.elementAt(2)).byteValue() == 2) {
                    items.removeElementAt(selectedIndex);
                    loadItems(items);
                    if (scrollOffset + visibleRows > itemCount)
                        scrollOffset = (short) (itemCount - visibleRows);
                    if (selectedIndex >= itemCount)
                        selectedIndex = (short) (itemCount - 1);
                    redraw();
                    return;
                }
                return;
            }
        }
    }

    public void addEntry(byte actionType) {
        Vector item = (Vector) items.elementAt(selectedIndex);
        Vector order = new Vector();
        order.addElement(new Byte(actionType));
        order.addElement(new Byte(folder));
        order.addElement(item);
    }

    public Vector getSelectedItem() {
        return (Vector) items.elementAt(selectedIndex);
    }

    public void redraw() {
        // suppressRefresh and dirty are both held down while the buffer is rebuilt and released
        // just before repaint.
        mailList.suppressRefresh = true;
        dirty = false;
        clearBackground();
        drawHeader();
        drawItems();
        drawScrollbar();
        mailList.updater.drawClock();
        mailList.suppressRefresh = false;
        dirty = true;
        repaint();
    }
}
