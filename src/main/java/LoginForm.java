/*
 * Builds the login screen, pre-filled with the stored account login and password, and sends all
 * its commands to MailList. In registration mode it adds a confirm-password field and an e-mail
 * field, and swaps the OK-login and register commands for OK-register and login, so each mode
 * offers only its own submit and switch commands.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class LoginForm extends Form {
    MailList mailList;
    TextField confirmField;
    TextField emailField;
    TextField loginField;
    TextField passwordField;

    public LoginForm(MailList mailList, boolean registration) {
        super("");
        this.mailList = mailList;
        loginField = new TextField("Login", mailList.account.login, 32, TextField.ANY);
        passwordField = new TextField("Password", mailList.account.password, 32, TextField.PASSWORD);
        addCommand(MailList.exitCommand);
        addCommand(MailList.okLoginCommand);
        addCommand(MailList.registerCommand);
        append(loginField);
        append(passwordField);
        if (registration) {
            confirmField = new TextField("Confirm password", "", 32, TextField.PASSWORD);
            emailField = new TextField("E-mail", "", 128, TextField.ANY);
            addCommand(MailList.okRegisterCommand);
            addCommand(MailList.loginCommand);
            removeCommand(MailList.okLoginCommand);
            removeCommand(MailList.registerCommand);
            append(confirmField);
            append(emailField);
        }
        setCommandListener(mailList);
    }
}
