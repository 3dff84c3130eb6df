import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The jobs of the login form that need no server: start, the login and registration checks. */
public class LoginFormTest extends MidletHarness {

    @Test
    public void startShowsTheLoginSavedByTheLastOk() {
        LoginForm form = (LoginForm) startMidlet().currentScreen();
        assertEquals("@mail.ru", form.loginField.getString());
        form.loginField.setString("bob@mail.example");
        form.passwordField.setString("bob");
        command(MailList.okAltCommand);
        awaitAlert("Ошибка 110");

        midlet.startApp();
        LoginForm again = awaitScreen(LoginForm.class);
        assertTrue(again != form);
        assertEquals("bob@mail.example", again.loginField.getString());
        assertEquals("bob", again.passwordField.getString());
    }

    @Test
    public void emptyLoginOrPasswordShowsAnAlertAndStartsNoSession() {
        LoginForm form = (LoginForm) startMidlet().currentScreen();
        form.loginField.setString("");
        command(MailList.okAltCommand);
        awaitAlert("Вы не указали логин");
        command(MailList.okCommand);
        assertSame(form, awaitScreen(LoginForm.class));

        form.loginField.setString("bob@mail.example");
        form.passwordField.setString("");
        command(MailList.okAltCommand);
        assertEquals(StringConstants.informationTitle, awaitAlert("Необходимо ввести пароль").title);
        assertNull(midlet.session);
    }

    @Test
    public void registrationChecksConfirmationAndEmailThenLogsIn() {
        startMidlet();
        LoginForm form = openRegistration();
        form.confirmField.setString("other");
        form.emailField.setString("dave@home.example");
        command(MailList.okRegisterCommand);
        assertSame(form, midlet.currentScreen());
        form.confirmField.setString("secret");
        form.emailField.setString("dave.home.example");
        command(MailList.okRegisterCommand);
        assertSame(form, midlet.currentScreen());
        assertNull(midlet.session);

        command(MailList.loginCommand);
        await(() -> midlet.currentScreen() != form, "the login form");
        assertNull(((LoginForm) midlet.currentScreen()).confirmField);

        LoginForm again = openRegistration();
        again.confirmField.setString("secret");
        again.emailField.setString("dave@home.example");
        command(MailList.okRegisterCommand);
        assertNotNull(midlet.session);
        assertEquals("dave@mail.example", new String(midlet.loadRecord("login", 1)));
    }

    private LoginForm openRegistration() {
        Displayable before = midlet.currentScreen();
        command(MailList.registerCommand);
        await(() -> midlet.currentScreen() != before, "the registration form");
        LoginForm form = (LoginForm) midlet.currentScreen();
        form.loginField.setString("dave@mail.example");
        form.passwordField.setString("secret");
        return form;
    }
}
