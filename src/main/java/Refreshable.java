/**
 * A screen that paints itself into the shared back buffer. MailList.showScreen and the clock
 * thread call redraw() on the screen shown.
 */
public interface Refreshable {
    void redraw();
}
