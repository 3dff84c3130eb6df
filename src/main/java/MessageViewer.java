/*
 * Displays a long byte-encoded text with inline images as a scrollable page on a full-screen
 * canvas. paginate scans data once and records in offsets where each display line starts, letting
 * an image marker claim several consecutive line entries. drawPage walks offsets from topLine,
 * drawing characters or images into the controller's shared back buffer, and paint copies that
 * buffer to the screen. Keys move topLine within the page bounds, and redraw rebuilds the
 * background, header, page and scrollbar in that order. The static wrapText applies the same
 * wrapping rule for other screens but returns separate line arrays.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Компонент для прокручиваемого отображения текста с картинками
 */

public class MessageViewer extends Canvas implements CommandListener, Refreshable {
    public byte[] data;

    /**
     * Start index in data of each display line. One extra entry after the last line holds
     * data.length, so every line's length is offsets[i + 1] - offsets[i]. Capacity is fixed at
     * 5000.
     */
    public short[] offsets;

    public Image[] icons;

    public Image background;

    public Displayable backScreen;

    public MailList mailList;

    boolean needsRedraw = false;

    short textX, textY, lineWidth, viewHeight;

    short linesPerPage;

    short topLine = 0;

    short lineCount = 0;

    short pageIndex = 0;

    short thumbHeight = 0;

    short lastIndex = 0;

    short linesPerStep = 0;

    short textWidth = 0;

    public String title;

    public boolean showHeader;

    /**
     *
     * @param controller Главный класс приложения
     * @param body Текст сообщения для отображения
     */

    public MessageViewer(MailList controller, byte[] body) {
        setFullScreenMode(true);

        backScreen = controller.currentScreen();
        data = body;
        mailList = controller;
        offsets = new short[5000];
        init();
    }

    /**
     *
     * @param controller Главный класс приложения
     */

    public MessageViewer(MailList controller) {
        setFullScreenMode(true);
        mailList = controller;
        backScreen = controller.currentScreen();
        offsets = new short[5000];
        init();
    }

    private void init() {
        showHeader = true;
        textX = 0;
        // Text starts just below the title image, and the view height leaves 5 pixels at the
        // bottom where the scrollbar is drawn.
        textY = (short) mailList.titleImage.getHeight();
        lineWidth = (short) (mailList.screenWidth - 1);
        viewHeight = (short) (mailList.screenHeight - 5);
        // E.g. a 315-pixel view with a 15-pixel font gives 21 lines per page.
        linesPerPage = (short) (viewHeight / mailList.sprite.lineHeight);
        textWidth = (short) (lineWidth - textX);
        textWidth -= 2;
        needsRedraw = true;
    }

    /**
     * data and icons must be set before this runs, and drawPage relies on the offsets it fills.
     */
    public void paginate() {
        byte[] text = data;
        short textLength = (short) text.length, lineStart = 0, currentPosition = 0;
        int breakNeeded = 0, prevCharWasLetter = 0;
        int itemCount = 0;
        offsets[itemCount++] = 0;
        for (short i = 0; i < textLength;) {
            // A byte of -82 marks an image whose index follows as an ASCII digit; the digit is
            // converted in place to the raw index, so this must run only once on a given array. A
            // 40-pixel image with a 15-pixel font spans 40 / 15 + 1 = 3 entries.
            if (text[i] == -82) {
                // картинка занимает несколько строк, каждая указывает на маркер
                byte iconIndex = (byte) (text[i + 1] - 48);
                short imgHeight = (short) icons[text[i + 1] - 48].getHeight();
                int lineSpan = imgHeight / mailList.sprite.lineHeight + 1;
                text[i + 1] = iconIndex;
                for (int j = 0; j < lineSpan; j++)
                    offsets[itemCount++] = i;
                i += 2;
                lineStart = i;
                currentPosition = 0;
                breakNeeded = 1;
            } else {
                // The first character after a pending break opens a new line entry.
                if (breakNeeded != 0) {
                    offsets[itemCount++] = i;
                    breakNeeded = 0;
                    prevCharWasLetter = 0;
                }
                // Spaces, carriage returns and the last byte are break points. If the line is
                // already too wide and a word began after this line's start, scanning rewinds to
                // that word so that it opens the next line.
                if (text[i] == 32 || text[i] == 13 || i == textLength - 1) {
                    if (currentPosition >= lineWidth && lineStart > offsets[itemCount - 1]) {
                        currentPosition = 0;
                        breakNeeded = 1;
                        i = lineStart;
                    } else if (text[i] == 13) {
                        currentPosition = 0;
                        breakNeeded = 1;
                        i++;
                    } else {
                        // Otherwise the position after the space becomes the next word start, and
                        // the space counts as 4 pixels.
                        lineStart = (short) (i + 1);
                        prevCharWasLetter = 1;
                        currentPosition += 4;
                        i++;
                    }
                } else {
                    // Characters that mapChar maps to -1 add no width. A word longer than the
                    // line, with no space before it, is broken at the current character.
                    char destchar = mailList.sprite.mapChar(text[i]);
                    if ((short) destchar != -1) {
                        currentPosition += mailList.sprite.glyphWidths[mailList.sprite.glyphIndex(destchar)];
                        if (currentPosition > lineWidth && prevCharWasLetter == 0) {
                            currentPosition = 0;
                            breakNeeded = 1;
                        }
                    }
                    i++;
                    // Every 100 bytes a progress count is drawn so that loading visibly advances.
                    if (i % 100 == 0) {
                        refreshScreen();
                        needsRedraw = true;
                        mailList.sprite.drawText("Загружено:" + i, (short) 10, (short) 10);
                        repaint();
                    }
                }
            }
        }

        offsets[itemCount] = (short) data.length;
        lineCount = (short) itemCount;
        // Thumb length scales the page's share of the lines to the bar width, clamped to
        // 1..textWidth; e.g. 20 lines per page, width 236 and 100 lines give 47.
        thumbHeight = (short) (linesPerPage * textWidth / lineCount);
        if (thumbHeight <= 0)
            thumbHeight = 1;
        else if (thumbHeight > textWidth)
            thumbHeight = textWidth;
        linesPerStep = (short) (lineCount / textWidth);
        topLine = 0;
    }

    /**
     * Расположение подстрок в тексте, вставка разрывов строк
     *
     * @param sprite Средство отрисовки шрифта
     * @param text Текст сообщения для отображения
     * @param lineWidth ширина строки
     * @return Вектор подстрок для отображения
     */

    static public Vector wrapText(TextRenderer sprite, byte[] text, short lineWidth,
            short screenWidth) {
        // Uses the same break rules as paginate but copies each line into its own array, taking
        // widths from charWidth, where -1 means no width. The tail from lineStart to the end
        // becomes the last line. On any exception the lines gathered so far are returned.
        short textLength = (short) text.length, lineStart = 0, currentPosition = 0;
        int breakNeeded = 0, wordStartPosition = 0, prevCharWasLetter = 0;
        Vector lines = new Vector();
        try {
            for (int i = 0; i < textLength;) {
                if (breakNeeded != 0) {
                    // A pending break is emitted before byte i is examined, so that byte begins
                    // the next line.
                    short l = (short) (i - lineStart);
                    byte[] subLine = new byte[(l < 0) ? 0 : l];
                    System.arraycopy(text, lineStart, subLine, 0, l);
                    lines.addElement(subLine);
                    lineStart = (short) i;
                    breakNeeded = 0;
                    prevCharWasLetter = 0;
                }
                if (text[i] == 32 || text[i] == 13 || i == textLength - 1) {
                    if (currentPosition >= lineWidth && wordStartPosition > lineStart) {
                        currentPosition = 0;
                        breakNeeded = 1;
                        i = wordStartPosition;
                    } else if (text[i] == 13) {
                        currentPosition = 0;
                        breakNeeded = 1;
                        i++;

                    } else {
                        wordStartPosition = (short) (i + 1);
                        prevCharWasLetter = 1;
                        currentPosition += 4;
                        i++;

                    }
                } else {
                    byte charWidth;
                    if ((charWidth = sprite.charWidth(text[i])) != -1) {
                        currentPosition += charWidth;
                        if (currentPosition > lineWidth && prevCharWasLetter == 0) {
                            currentPosition = 0;
                            breakNeeded = 1;
                        }
                    }
                    i++;

                }
            }

            short l1 = (short) (textLength - lineStart);
            byte[] subLine1 = new byte[(l1 < 0) ? 0 : l1];
            System.arraycopy(text, lineStart, subLine1, 0, l1);
            lines.addElement(subLine1);
        } catch (Exception exceptionObj) {
            System.out.println("parseText exception=" + exceptionObj);
        }
        return lines;
    }

    public void drawScrollbar() {
        if (lineCount > linesPerPage) {
            // The thumb's position is topLine scaled to the bar width; e.g. topLine 50 of 100
            // lines at width 236 gives 117.
            short thumbPosition = (short) (topLine * textWidth / lineCount - 1);
            mailList.bufferGraphics.setColor(0);
            mailList.bufferGraphics.setClip(0, 0, mailList.screenWidth, mailList.screenHeight);
            mailList.bufferGraphics.drawLine(textX, viewHeight + 1, textWidth, viewHeight + 1);
            mailList.bufferGraphics.drawRect(thumbPosition, viewHeight, thumbHeight, 2);
        }
    }

    public void paint(Graphics g) {
        if (needsRedraw)
            g.drawImage(mailList.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void refreshScreen() {
        mailList.drawBackground();
    }

    public void drawPage() {
        // Drawing stops at the end of the page or of the text, whichever comes first.
        short y = textY, stopLine = (short) (linesPerPage + topLine);
        if (stopLine >= lineCount)

            stopLine = lineCount;
        mailList.bufferGraphics.setClip(0, 0, lineWidth, viewHeight);
        for (int i = topLine; i < stopLine; i++) {
            mailList.bufferGraphics.setClip(0, 0, lineWidth, viewHeight);
            // The image is drawn raised by the lines already scrolled above the page, and i skips
            // the rest of its entries. E.g. for a 3-line image with one line above, i gains 1 here
            // plus the loop's step, and y gains the image height minus one line.
            if (data[offsets[i]] == -82) {
                short firstPos = (short) (i - 1), linesAbove = 0;
                if (firstPos < 0)
                    firstPos = 0;
                byte iconIndex = data[offsets[i] + 1];
                int imgHeight = icons[iconIndex].getHeight();
                int lineSpan = imgHeight / mailList.sprite.lineHeight + 1;
                // сколько строк картинки уже осталось выше первой видимой строки
                while (data[offsets[firstPos]] == -82) {

                    firstPos--;
                    if (firstPos < 0)
                        break;
                    linesAbove++;
                }
                short vedge = (short) (linesAbove * mailList.sprite.lineHeight);
                mailList.bufferGraphics.drawImage(icons[iconIndex], textX, y - vedge, Graphics.TOP
                        | Graphics.LEFT);
                i += lineSpan - linesAbove - 1;
                y += imgHeight - vedge;
                if (y >= viewHeight)
                    return;
            } else {
                // A text line runs from its offset to the next entry's offset; drawChar returns
                // the x for the next character.
                int lineLength = offsets[i + 1] - offsets[i];
                short firstPos = textX;
                for (short j = 0; j < lineLength; j++)
                    firstPos = mailList.sprite.drawChar(mailList.bufferGraphics, data[offsets[i]
                            + j], firstPos, y);
                y += (short) mailList.sprite.lineHeight;
            }
        }
    }

    public void scroll(int nLines) {
        topLine += nLines;
        if (topLine + linesPerPage >= lineCount)
            topLine = (short) (lineCount - linesPerPage);
        if (topLine < 0)
            topLine = 0;
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == UP)
            scroll(-1);
        else if (action == DOWN)
            scroll(1);
        else if (action == RIGHT)
            scroll(linesPerPage);
        else if (action == LEFT)
            scroll(-linesPerPage);
        redraw();
    }

    public void commandAction(Command c, Displayable s) {

    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    public void drawHeader() {
        mailList.bufferGraphics.drawImage(mailList.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        mailList.sprite.drawText(title, (short) 20, (short) 2);
    }

    public void redraw() {
        // The clip is reset because drawPage leaves it limited to the text area.
        mailList.bufferGraphics.setClip(0, 0, mailList.screenWidth, mailList.screenHeight);
        needsRedraw = false;
        refreshScreen();
        if (showHeader)
            drawHeader();
        drawPage();
        drawScrollbar();
        needsRedraw = true;
        repaint();
    }
}
