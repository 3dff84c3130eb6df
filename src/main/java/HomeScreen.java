/*
 * Draws the full-screen start menu into the shared back buffer and copies it to the screen in
 * paint. The constructor reads a Vector whose first element holds the menu strings, whose optional
 * second element pairs labels with icon bytes, and whose optional third element holds encoded logo
 * image bytes. It registers the main commands and draws once. redraw raises suppressRefresh and
 * clears painting while drawing, then lowers it and requests a repaint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HomeScreen extends Canvas implements Refreshable {
    public String[] menuItems;
    public Image logo;
    MailList mailList;
    short itemX;
    short startY;
    public boolean painting;
    Vector extraItems;

    public HomeScreen(MailList mailList, Vector menuEntries) {
        setFullScreenMode(true);
        Vector entries = (Vector) menuEntries.elementAt(0);
        this.menuItems = new String[entries.size()];
        entries.copyInto(this.menuItems);
        if (menuEntries.size() > 1) {
            this.extraItems = (Vector) menuEntries.elementAt(1);
        }
        this.mailList = mailList;
        addCommand(MailList.exitCommand);
        addCommand(MailList.authorCommand);
        addCommand(MailList.contactsCommand);
        addCommand(MailList.messageCommand);
        addCommand(MailList.smsCommand);
        addCommand(MailList.infoCommand);
        setCommandListener(this.mailList);
        this.itemX = 8;
        this.startY = 42;
        // The third element is decoded with Image.createImage; bytes that are not a valid image
        // make that call throw, and the screen is not built.
        if (menuEntries.size() > 2) {
            byte[] iconData = (byte[]) menuEntries.elementAt(2);
            this.logo = Image.createImage(iconData, 0, iconData.length);
        }
        redraw();
    }

    protected void sizeChanged(int width, int height) {
        this.mailList.handleFormCommand(this);
        this.mailList.updater.clockX = (short) (MailList.screenWidth - 36);
    }

    public void clearScreen() {
        MailList.drawBackground();
    }

    public void redraw() {
        this.mailList.suppressRefresh = true;
        this.painting = false;
        clearScreen();
        drawMenu();
        this.mailList.updater.drawClock();
        this.mailList.suppressRefresh = false;
        this.painting = true;
        repaint();
    }

    protected void paint(Graphics g) {
        g.drawImage(MailList.backBuffer, 0, 0, 0);
        this.painting = false;
    }

    private void drawMenu() {
        short itemY = this.startY;
        if (this.logo != null) {
            // Centres the logo horizontally: with a 240-pixel screen and a 100-pixel logo, logoX
            // is 120 - 50 = 70.
            int logoX = (MailList.screenWidth >> 1) - (this.logo.getWidth() >> 1);
            MailList.bufferGraphics.drawImage(this.logo, logoX, 4, 0);
        }
        for (int i = 0; i < this.menuItems.length; i++) {
            this.mailList.sprite.drawText(this.menuItems[i], this.itemX, itemY);
            itemY += TextRenderer.lineHeight + 2;
        }
        if (this.extraItems != null) {
            // Extra items are read two at a time, a label then a Byte icon id, so the Vector needs
            // an even size. Each row draws its icon 4 pixels past the text's end x and advances 6
            // pixels more than a plain menu row.
            for (int i = 0; i < this.extraItems.size(); i += 2) {
                int nextX = this.mailList.sprite.drawText((String) this.extraItems.elementAt(i), this.itemX, itemY);
                this.mailList.drawIcon(((Byte) this.extraItems.elementAt(i + 1)).byteValue(), (short) (nextX + 4), itemY);
                itemY += TextRenderer.lineHeight + 8;
            }
        }
        this.mailList.sprite.drawText("www.mailclient.example", (short) 4, (short) (MailList.screenHeight - 20));
    }
}
