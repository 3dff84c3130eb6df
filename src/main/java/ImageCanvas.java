/*
 * Shows a single image on a full-size canvas by drawing into the shared off-screen buffer that
 * MailList owns, then copying that buffer to the screen when the canvas paints. redraw fills the
 * buffer with backgroundColor, lets drawContent place the image according to mode, and then asks
 * for a repaint. paint does no drawing of its own beyond that copy. Both image-taking constructors
 * store the screen that was current before them in previous.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCanvas extends Canvas implements Refreshable {
    Image image;
    public Displayable previous;
    public MailList mailList;
    public boolean painted;
    public byte mode;
    public int backgroundColor;
    boolean active;

    /**
     * Decodes the image from raw bytes and shows this canvas at once; backgroundColor keeps its
     * default of 0 here, while the name-based constructor sets 0x3A8C and does not call
     * showScreen.
     */
    public ImageCanvas(MailList mailList, byte[] image) {
        this.mailList = mailList;
        previous = mailList.currentScreen();
        this.image = Image.createImage(image, 0, image.length);
        mailList.showScreen(this);
        painted = false;
        mode = 0;
    }

    public ImageCanvas() {
        setFullScreenMode(true);
    }

    public ImageCanvas(MailList mailList, String name) {
        this.mailList = mailList;
        previous = mailList.currentScreen();
        try {
            // If the resource cannot be loaded, image stays null and the exception is only
            // printed.
            image = Image.createImage(name);
        } catch (Exception e) {
            System.out.println("load img exception= " + e);
        }
        painted = false;
        mode = 0;
        backgroundColor = 0x3A8C;
    }

    protected void sizeChanged(int w, int h) {
        // Resizing re-runs MailList's canvas setup and keeps the clock 36 pixels in from the new
        // right edge.
        mailList.initCanvas(this);
        mailList.updater.clockX = (short) (MailList.screenWidth - 36);
    }

    private void clearBackground() {
        MailList.bufferGraphics.setColor(backgroundColor);
        MailList.bufferGraphics.fillRect(0, 0, MailList.screenWidth, MailList.screenHeight);
    }

    protected void paint(Graphics g) {
        g.drawImage(MailList.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        painted = false;
    }

    public void drawContent() {
        // Mode 0 draws the image at the top-left corner. Any mode other than 0 or 1 leaves only
        // the cleared background.
        if (mode == 0) MailList.bufferGraphics.drawImage(image, 0, 0, Graphics.TOP
                | Graphics.LEFT);
        else if (mode == 1) {
            // Centres the image, for example on a screen 176 wide with an image 100 wide: 88 - 50
            // = 38.
            short x = (short) ((MailList.screenWidth >> 1) - (image.getWidth() >> 1));
            short y = (short) ((MailList.screenHeight >> 1) - (image.getHeight() >> 1));
            // Widens the clip to the whole screen so that a narrower clip left on the shared
            // buffer graphics does not cut off the centred image.
            MailList.bufferGraphics.setClip(0, 0, MailList.screenWidth, MailList.screenHeight);
            MailList.bufferGraphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT
            );
        }
    }

    public void redraw() {
        painted = false;
        clearBackground();
        drawContent();
        // painted is true only from the end of a finished draw until paint has copied the buffer.
        painted = true;
        repaint();
    }
}
