import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Logging in through the lookup service, the session's errors, keep-alives and exit. */
public class SessionTest extends MidletHarness {

    @Test
    public void loginShowsTheUnreadCountAndSavesTheLogin() throws Exception {
        startServer(30);
        HomeScreen home = login("alice@mail.example", "alice");
        assertEquals("Новых писем:3", home.menuItems[0]);
        awaitServer("login alice@mail.example");
        assertEquals("alice@mail.example", new String(midlet.loadRecord("login", 1)));
        assertEquals("alice", new String(midlet.loadRecord("login", 2)));
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        startServer(30);
        LoginForm form = (LoginForm) startMidlet().currentScreen();
        form.loginField.setString("alice@mail.example");
        form.passwordField.setString("wrong");
        command(MailList.okAltCommand);
        assertEquals("Ошибка", awaitAlert("Имя пользователя или пароль неверны").title);
        awaitServer("login alice@mail.example refused");
    }

    @Test
    public void noServerShowsError110AndRetryConnectsOnceTheServerIsUp() throws Exception {
        LoginForm form = (LoginForm) startMidlet().currentScreen();
        form.loginField.setString("alice@mail.example");
        form.passwordField.setString("alice");
        command(MailList.okAltCommand);
        assertEquals(StringConstants.attentionTitle, awaitAlert("Ошибка 110").title);

        startServer(30);
        command(MailList.retryCommand);
        await(() -> midlet.currentScreen() instanceof HomeScreen, "the home screen");
        awaitServer("login alice@mail.example");
    }

    @Test
    public void parallelLoginShowsItsCode() throws Exception {
        startServer(30);
        login("alice@mail.example", "alice");
        new Peer("alice@mail.example", "alice");
        awaitAlert("Осуществлен параллельный вход.Код ошибки:1");
    }

    @Test
    public void keepAlivesFollowTheServersPeriod() throws Exception {
        startServer(2);
        login("alice@mail.example", "alice");
        await(() -> serverLines("keep-alive alice@mail.example") >= 3, "three keep-alives");
    }

    @Test
    public void exitDisconnectsAndEndsTheMidlet() throws Exception {
        startServer(30);
        login("alice@mail.example", "alice");
        MailSession session = midlet.session;
        command(MailList.exitCommand);
        awaitServer("logout alice@mail.example");
        assertFalse(session.connected);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
