/*
 * These tests check the login form alone, with no server running. Every login attempt therefore
 * ends in error 110 or in a validation alert. They cover what startApp shows, including on a
 * second call, the empty-field alerts and how they paint, and the checks the registration form
 * applies before it starts a session and saves the login.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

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
        // startMidlet returns only once a LoginForm is shown, so the cast holds.
        LoginForm form = (LoginForm) startMidlet().currentScreen();
        assertEquals("@mail.ru", form.loginField.getString());
        form.loginField.setString("bob@mail.example");
        form.passwordField.setString("bob");
        command(MailList.okLoginCommand);
        // No server is running, so this login fails with error 110. The test relies on the typed
        // login and password having been saved by the OK anyway.
        awaitAlert("Ошибка 110");

        MailList.ClockUpdater clock = midlet.updater;
        // A second startApp, as on a resume, builds a new form filled from the saved record. It
        // reuses the existing ClockUpdater rather than starting another thread.
        midlet.startApp();
        LoginForm again = awaitScreen(LoginForm.class);
        assertTrue(again != form);
        assertEquals("bob@mail.example", again.loginField.getString());
        assertEquals("bob", again.passwordField.getString());
        assertTrue("the one clock thread goes on", midlet.updater == clock && clock.thread.isAlive());
    }

    @Test
    public void emptyLoginOrPasswordShowsAnAlertAndStartsNoSession() throws Exception {
        LoginForm form = (LoginForm) startMidlet().currentScreen();
        form.loginField.setString("");
        command(MailList.okLoginCommand);
        ContentForm alert = awaitAlert("Вы не указали логин");
        // the alert shows on every paint, not only on the first after a redraw; the clock thread
        // holds its redraws meanwhile
        midlet.suppressRefresh = true;
        Thread.sleep(100);
        int[] pixel = new int[1];
        // Each pass paints into a fresh image and reads the pixel at x 8, y 30. After the loop the
        // pixel holds the second paint's colour, which is the one that proves repeated paints
        // still draw the alert.
        for (int paint = 0; paint < 2; paint++) {
            Image screen = Image.createImage(MailList.screenWidth, MailList.screenHeight);
            alert.paint(screen.getGraphics());
            screen.getRGB(pixel, 0, 1, 8, 30, 1, 1);
        }
        assertEquals(0xffccccff, pixel[0]);
        midlet.suppressRefresh = false;
        command(MailList.okCommand);
        assertSame(form, awaitScreen(LoginForm.class));

        form.loginField.setString("bob@mail.example");
        form.passwordField.setString("");
        command(MailList.okLoginCommand);
        // A missing password is reported under the information title, and no session is created.
        assertEquals(StringConstants.informationTitle, awaitAlert("Необходимо ввести пароль").title);
        assertNull(midlet.session);
    }

    @Test
    public void registrationChecksConfirmationAndEmailThenLogsIn() {
        startMidlet();
        LoginForm form = openRegistration();
        // A confirmation that differs from the password, and then an email without '@', each leave
        // the registration form shown and create no session.
        form.confirmField.setString("other");
        form.emailField.setString("dave@home.example");
        command(MailList.okRegisterCommand);
        assertSame(form, midlet.currentScreen());
        form.confirmField.setString("secret");
        form.emailField.setString("dave.home.example");
        command(MailList.okRegisterCommand);
        assertSame(form, midlet.currentScreen());
        assertNull(midlet.session);

        // The wait compares object identity because both screens are LoginForm instances.
        command(MailList.loginCommand);
        await(() -> midlet.currentScreen() != form, "the login form");
        // Only the registration form has a confirmation field, so null tells the plain login form
        // apart.
        assertNull(((LoginForm) midlet.currentScreen()).confirmField);

        LoginForm again = openRegistration();
        again.confirmField.setString("secret");
        again.emailField.setString("dave@home.example");
        command(MailList.okRegisterCommand);
        assertNotNull(midlet.session);
        // A successful registration logs in and stores the chosen login as record 1 of the "login"
        // store, as a normal login does.
        assertEquals("dave@mail.example", new String(midlet.loadRecord("login", 1)));
    }

    /**
     * Opens the registration form and fills its login and password, leaving confirmation and email
     * to the caller.
     */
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
