/*
 * These tests check the contact list the MIDlet builds from the server's list packet and the
 * status it shows for each contact. A contact's status changes when that account connects or
 * disconnects, since the server sends status notices to every online account that lists it. An
 * account with no contacts gets the no-items alert instead of a list.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The contact list from the server, its status icons and status notices. */
public class ContactsTest extends MidletHarness {

    @Test
    public void contactsShowTheServersListAndFollowStatusNotices() throws Exception {
        startServer(30);
        login("alice@mail.example", "alice");
        await(() -> midlet.session.contacts.size() == 1, "the contact list");
        command(MailList.contactsCommand);
        Vector bob = awaitScreen(MessageListScreen.class).getSelectedItem();
        assertEquals("bob@mail.example", bob.elementAt(0));
        assertEquals("bob", bob.elementAt(1));
        assertEquals(new Byte((byte) 5), bob.elementAt(2));

        // Bob's connection makes the server send alice a 0x100f with status 1. Closing the socket
        // logs bob out and sends status 0. The test keeps polling the same Vector, so the MIDlet
        // must change the item in place.
        Peer peer = new Peer("bob@mail.example", "bob");
        await(() -> bob.elementAt(2).equals(new Byte((byte) 1)), "bob's status online");
        peer.close();
        await(() -> bob.elementAt(2).equals(new Byte((byte) 0)), "bob's status away");
    }

    @Test
    public void anEmptyListShowsNoItems() throws Exception {
        startServer(30);
        // Carol's account has no contacts, so the contacts command has nothing to list.
        assertEquals("Новых писем:1", login("carol@mail.example", "carol").menuItems[0]);
        awaitServer("login carol@mail.example");
        command(MailList.contactsCommand);
        awaitAlert(StringConstants.noItemsText);
    }
}
