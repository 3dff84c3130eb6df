import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class LoginForm extends Form {
    MailList mailList;
    TextField confirmField;
    TextField emailField;
    TextField loginField;
    TextField passwordField;

    public LoginForm(MailList restConn, boolean registration) {
        super("");
        mailList = restConn;
        loginField = new TextField("Login", mailList.account.login, 32, 0);
        passwordField = new TextField("Password", mailList.account.password, 32, 65536);
        addCommand(MailList.exitCommand);
        addCommand(MailList.okLoginCommand);
        addCommand(MailList.registerCommand);
        append(loginField);
        append(passwordField);
        if (registration) {
            confirmField = new TextField("Confirm password", "", 32, 65536);
            emailField = new TextField("E-mail", "", 128, 0);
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
