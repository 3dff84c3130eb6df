/*
 * These tests check two home-screen commands. Info shows the bundled info.txt in a MessageForm2,
 * and Back returns to the very same home screen object. The write-to-author form goes back home on
 * Send, and the server never receives its text.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The home screen's Info and write-to-the-author commands. */
public class HomeScreenTest extends MidletHarness {

    @Test
    public void infoShowsInfoTxt() throws Exception {
        startServer(30);
        Displayable home = login("alice@mail.example", "alice");
        command(MailList.infoCommand);
        MessageForm2 info = awaitScreen(MessageForm2.class);
        // The expected bytes are read from the same /info.txt resource the MIDlet bundles, so the
        // form's data must match the file byte for byte.
        byte[] expected = new byte[827];
        try (InputStream in = MailList.class.getResourceAsStream("/info.txt")) {
            in.read(expected);
        }
        assertArrayEquals(expected, info.data);
        assertEquals("Инфо", info.title);
        command(MailList.backCommand);
        // assertSame shows that Back restores the existing HomeScreen rather than building a new
        // one.
        assertSame(home, awaitScreen(HomeScreen.class));
    }

    @Test
    public void writeToTheAuthorGoesBackWithoutSending() throws Exception {
        startServer(30);
        Displayable home = login("alice@mail.example", "alice");
        command(MailList.authorCommand);
        MessageForm message = awaitScreen(MessageForm.class);
        assertEquals("author@mail.example", message.recipient);
        message.inputField.setString("Спасибо");
        command(MailList.sendCommand);
        assertSame(home, awaitScreen(HomeScreen.class));

        // an SMS sent next comes after anything the form had queued
        command(MailList.smsCommand);
        awaitScreen(MessageForm.class).inputField.setString("после");
        command(MailList.sendCommand);
        // The server reads each connection's packets in order. Once the SMS is logged, anything
        // the author form had sent would already be logged too, so a zero count below means its
        // text was never sent.
        awaitServer("SMS to 7 (no gateway here): после");
        assertEquals(0, serverLines("Спасибо"));
    }
}
