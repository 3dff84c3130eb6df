/**
 * The user's credentials, as typed on the login form or loaded from the "login" record store.
 */
public class Account {
    public String login;
    public String password;
    public long lastSeen;
}
