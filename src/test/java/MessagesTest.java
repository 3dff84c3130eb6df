/*
 * These tests check sending and receiving messages between alice's MIDlet and bob, a plain client
 * on its own connection. They cover messages sent from the home screen, the contact list and a
 * chat. They also cover live messages, messages the server keeps while alice is away and replayed
 * as mail at login, and SMS. The server's log lines confirm acknowledgements, deletions and SMS
 * sends the MIDlet makes in reply.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Sending and receiving messages, chat screens, SMS. */
public class MessagesTest extends MidletHarness {

    /**
     * Bob connects before alice logs in, so the server treats him as online and delivers alice's
     * messages to him live.
     */
    private Peer bobOnlineAndAliceLoggedIn() throws Exception {
        startServer(30);
        Peer bob = new Peer("bob@mail.example", "bob");
        login("alice@mail.example", "alice");
        return bob;
    }

    /**
     * Chat screens are keyed by the contact's login, and one is added when a message to or from
     * that contact is shown.
     */
    private ChatViewer awaitChat(String contact) {
        await(() -> midlet.chatScreens.containsKey(contact), "a chat with " + contact);
        return (ChatViewer) midlet.chatScreens.get(contact);
    }

    @Test
    public void sendFromHomeOpensAChatAndReachesTheOtherAccount() throws Exception {
        Peer bob = bobOnlineAndAliceLoggedIn();
        command(MailList.messageCommand);
        MessageForm form = awaitScreen(MessageForm.class);
        form.secondField.setString("bob@mail.example");
        form.inputField.setString("Привет, Боб");
        command(MailList.sendCommand);
        // chatText joins all chat items, so endsWith checks that the sent text was appended last.
        assertTrue(chatText(awaitChat("bob@mail.example")).endsWith("Привет, Боб"));
        assertArrayEquals(new String[] {"alice@mail.example", "Привет, Боб"}, bob.awaitMessage());
    }

    @Test
    public void sendFromTheContactsListGoesToTheSelectedContact() throws Exception {
        Peer bob = bobOnlineAndAliceLoggedIn();
        await(() -> midlet.session.contacts.size() == 1, "the contact list");
        command(MailList.contactsCommand);
        awaitScreen(MessageListScreen.class);
        // With the contact list shown, the message form gets its recipient from the selected item,
        // with no field to fill.
        command(MailList.messageCommand);
        MessageForm form = awaitScreen(MessageForm.class);
        assertEquals("bob@mail.example", form.recipient);
        form.inputField.setString("Из контактов");
        command(MailList.sendCommand);
        assertArrayEquals(new String[] {"alice@mail.example", "Из контактов"}, bob.awaitMessage());
        awaitChat("bob@mail.example");
    }

    @Test
    public void aLiveMessageOpensAChatIsAcknowledgedAndEndChatClosesIt() throws Exception {
        Peer bob = bobOnlineAndAliceLoggedIn();
        Object home = midlet.currentScreen();
        // The server reads the flags, the recipient and the text, and ignores the trailing " ". It
        // pushes alice a 0x1009 carrying a new message id. The MIDlet then acknowledges with
        // 0x1011, which produces the awaited "acknowledged … by alice… from bob…" line.
        bob.send(0x1008, 0, "alice@mail.example", "Как дела?", " ");
        ChatViewer chat = awaitChat("bob@mail.example");
        assertTrue(chatText(chat).contains("bob@mail.example:"));
        assertTrue(chatText(chat).endsWith("Как дела?"));
        awaitServer("by alice@mail.example from bob@mail.example");
        // a byte with no glyph, such as the line break after a long sender's name, moves the pen on by one
        assertEquals(131, midlet.sprite.drawChar(MailList.bufferGraphics, (byte) 13, (short) 130, (short) 0));

        assertSame(chat, awaitScreen(ChatViewer.class));
        // End chat removes the chat from chatScreens at once, so no wait is needed before the
        // check. The screen switch back home is then awaited.
        command(MailList.endChatCommand);
        assertFalse(midlet.chatScreens.containsKey("bob@mail.example"));
        await(() -> midlet.currentScreen() == home, "the home screen");
    }

    @Test
    public void aReplyInTheChatGoesBackToTheSender() throws Exception {
        Peer bob = bobOnlineAndAliceLoggedIn();
        bob.send(0x1008, 0, "alice@mail.example", "Ответишь?", " ");
        ChatViewer chat = awaitChat("bob@mail.example");
        awaitScreen(ChatViewer.class);
        command(MailList.messageCommand);
        awaitScreen(MessageForm.class).inputField.setString("Отвечаю");
        command(MailList.sendCommand);
        // A reply sent from a chat returns to that same ChatViewer and adds the reply to it.
        assertSame(chat, awaitScreen(ChatViewer.class));
        assertTrue(chatText(chat).endsWith("Отвечаю"));
        assertArrayEquals(new String[] {"alice@mail.example", "Отвечаю"}, bob.awaitMessage());
    }

    @Test
    public void aMessageKeptWhileAwayArrivesAtLoginAndIsDeleted() throws Exception {
        startServer(30);
        Peer bob = new Peer("bob@mail.example", "bob");
        bob.send(0x1008, 0, "alice@mail.example", "Пока тебя не было", " ");
        awaitServer("kept: Пока тебя не было");
        login("alice@mail.example", "alice");
        assertTrue(chatText(awaitChat("bob@mail.example")).contains("Пока тебя не было"));
        // This line comes from the 0x101e deletion the MIDlet sends once it has shown the kept
        // mail.
        awaitServer("for alice@mail.example");

        // a single-part mail, with no boundary, is read to its end
        MacCommand mail = new MacCommand();
        // The payload mirrors the server's 0x101d: the low and high halves of id 99, then the mail
        // text. It is handed straight to protocol.dispatch, as if it had come from the server.
        mail.code = 0x101d;
        mail.payload = new byte[0];
        mail.appendInt(99);
        mail.appendInt(0);
        mail.appendString("From: carol@mail.example\n\nОдной частью");
        midlet.protocol.dispatch(mail);
        assertTrue(chatText(awaitChat("carol@mail.example")).endsWith("Одной частью"));
    }

    @Test
    public void smsSendsTheNumberAndText() throws Exception {
        startServer(30);
        Object home = login("alice@mail.example", "alice");
        command(MailList.smsCommand);
        MessageForm form = awaitScreen(MessageForm.class);
        form.secondField.setString("79001234567");
        form.inputField.setString("Тест SMS");
        // The server reads an int, the number and the text of the SMS packet and only logs them.
        command(MailList.sendCommand);
        await(() -> midlet.currentScreen() == home, "the home screen");
        awaitServer("SMS to 79001234567 (no gateway here): Тест SMS");
    }
}
