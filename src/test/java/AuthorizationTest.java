/*
 * These tests check contact authorization between a logged-in alice and a second plain client,
 * carol, who logs in first. Carol's packets reach alice only through the chat server that
 * startServer launches. The server either pushes a packet or logs a line, and the tests wait on
 * that. Alice's replies are given as commands on the chat screen the pushed packet opens.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Authorization requests, authorizing, being authorized, asking to be added. */
public class AuthorizationTest extends MidletHarness {

    /**
     * Carol connects before alice logs in. Waiting for one contact means the MIDlet has read the
     * server's contact list before any test sends carol's packets.
     */
    private Peer carolAndAliceLoggedIn() throws Exception {
        startServer(30);
        Peer carol = new Peer("carol@mail.example", "carol");
        login("alice@mail.example", "alice");
        await(() -> midlet.session.contacts.size() == 1, "the contact list");
        return carol;
    }

    @Test
    public void aRequestShowsThePromptAndAuthorizeTellsTheOtherSide() throws Exception {
        Peer carol = carolAndAliceLoggedIn();
        // The server reads the two ints and the contact and ignores the remaining fields. It adds
        // alice to carol's list and answers 0x101a. Since alice has not authorized carol, it
        // pushes alice a 0x1009 with flags 8 and the text " ", and the MIDlet shows that as the
        // request prompt.
        carol.send(0x1019, 0, 0, "alice@mail.example", "alice", " ");
        // Awaiting the 0x101a reply proves the server handled the request before the test looks
        // for alice's chat.
        carol.awaitPacket(0x101a);
        await(() -> midlet.chatScreens.containsKey("carol@mail.example"), "the request's chat");
        ChatViewer chat = awaitScreen(ChatViewer.class);
        assertTrue(chatText(chat).contains("Пользователь carol@mail.example запросил разрешение на добавление Вас"));

        command(MailList.authorizeCommand);
        // The server answers alice's authorization by logging the line awaited below and pushing
        // carol a 0x1021 whose first block is the authorizer's login.
        MacCommand authorized = carol.awaitPacket(0x1021);
        assertEquals("alice@mail.example", new String(authorized.readBlock()));
        awaitServer("authorized carol@mail.example by alice@mail.example");
    }

    @Test
    public void beingAuthorizedAddsThatContact() throws Exception {
        Peer carol = carolAndAliceLoggedIn();
        // The server records carol's authorization of alice and pushes alice a 0x1021 naming
        // carol. The awaited line is logged when alice's MIDlet answers with its own add request
        // for carol.
        carol.send(0x1020, "alice@mail.example");
        awaitServer("contact carol@mail.example added for alice@mail.example");
        await(() -> midlet.session.hasContact("carol@mail.example"), "carol in the contact list");
    }

    @Test
    public void addToContactsSendsTheRequestText() throws Exception {
        Peer carol = carolAndAliceLoggedIn();
        // A live message from carol opens her chat, the screen on which the add-contact command is
        // offered.
        carol.send(0x1008, 0, "alice@mail.example", "Добавь меня", " ");
        await(() -> midlet.chatScreens.containsKey("carol@mail.example"), "carol's chat");
        awaitScreen(ChatViewer.class);
        command(MailList.addContactCommand);
        awaitScreen(MessageForm.class);
        command(MailList.sendCommand);
        // The form's prefilled request text reaches carol as an ordinary 0x1009 message, so
        // awaitMessage gives its sender and text.
        assertArrayEquals(new String[] {"alice@mail.example",
                "Здравствуйте, это alice@mail.example. Пожалуйста, добавьте меня в список Ваших контактов."},
                carol.awaitMessage());
    }
}
