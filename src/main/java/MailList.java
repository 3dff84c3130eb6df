/*
 * Acts as the MIDlet that runs the whole UI. It shows a splash canvas, restores saved credentials
 * from the "login" record store and opens a login form; doLogin then creates a MailSession.
 * Screens share the static commands, and commandAction matches them by reference, often checking
 * the displayable's type to pick where Back leads. initCanvas sizes a static back buffer from the
 * splash canvas before anything else, and ClockUpdater reads those sizes. Once a second
 * ClockUpdater either shows the next screen queued in pendingScreens or redraws the current
 * Refreshable screen. Incoming messages reach onMessage, which files them into per-contact
 * ChatViewer screens kept in chatScreens.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MailList extends MIDlet implements CommandListener {
    /**
     * Commands are static and compared by identity, so any screen that adds one gets the same
     * handling in commandAction; the numbers are MIDP priorities, where a lower value sorts higher
     * in the menu.
     */
    public static Command exitCommand = new Command("Выход", Command.SCREEN, 19);
    public static Command okCommand = new Command("OK", Command.SCREEN, 1);
    public static Command backCommand = new Command("Назад", Command.SCREEN, 20);
    /**
     * Sent to doLogin with registration false; commandAction casts the displayable to LoginForm,
     * so this command belongs only on a LoginForm.
     */
    public static Command okLoginCommand = new Command("OK", Command.SCREEN, 2);
    public static Command loginCommand = new Command("Войти", Command.SCREEN, 3);
    /**
     * Same label and priority as okLoginCommand. Only the reference tells them apart, and
     * commandAction passes registration=true to doLogin for this one, which turns on the
     * registration checks.
     */
    public static Command okRegisterCommand = new Command("OK", Command.SCREEN, 2);
    public static Command registerCommand = new Command("Регистрация", Command.SCREEN, 4);
    public static Command selectCommand = new Command("Выбрать", Command.SCREEN, 3);
    public static Command mailCommand = new Command("Почта", Command.SCREEN, 4);
    public static Command subscribeCommand = new Command("Подписка", Command.SCREEN, 7);
    public static Command settingsCommand = new Command("Настройки", Command.SCREEN, 11);
    public static Command authorCommand = new Command("Связь с автором", Command.SCREEN, 16);
    public static Command sayCommand = new Command("Сказать", Command.SCREEN, 1);
    public static Command chatCommand = new Command("Чат", Command.SCREEN, 9);
    public static Command sendCommand = new Command("Отправить", Command.SCREEN, 1);
    public static Command messageCommand = new Command("Сообщение", Command.SCREEN, 3);
    public static Command smsCommand = new Command("SMS", Command.SCREEN, 5);
    
    public static Command retryCommand = new Command("Еще раз", Command.SCREEN, 5);
    public static Command contactsCommand = new Command("Контакты", Command.SCREEN, 2);
    public static Command infoCommand = new Command("Инфо", Command.SCREEN, 10);
    public static Command endChatCommand = new Command("Завершить разговор", Command.SCREEN, 15);
    public static Command authorizeCommand = new Command("Авторизовать", Command.SCREEN, 6);
    public static Command addContactCommand = new Command("Добавить в контакты", Command.SCREEN, 9);
    /**
     * The single Display of this MIDlet; every screen change in the code goes through it.
     */
    public Display display = Display.getDisplay(this);
    public TextRenderer sprite;
    public Image titleImage;
    public Image iconsImage;
    /**
     * Set by loadIcons to the number of 16-pixel icon cells in one row of the sheet; it stays 0 if
     * the sheet fails to load, and drawIcon then draws nothing.
     */
    public short iconSize;

    /**
     * Filled from the splash canvas in initCanvas and then read by drawBackground,
     * createTitleImage and the ClockUpdater constructor.
     */
    public static int screenHeight;
    public static int screenWidth;
    public static Image backBuffer;
    public static Image background;
    public static Graphics bufferGraphics;
    MailProtocol protocol;
    /**
     * While true, ClockUpdater keeps updating its clock text but neither redraws nor takes screens
     * off pendingScreens.
     */
    public boolean suppressRefresh;
    /**
     * Maps a contact string to its ChatViewer; onMessage and handleFormCommand add entries and
     * closeChat removes them.
     */
    public Hashtable chatScreens = new Hashtable();
    public HomeScreen homeScreen;
    public Account account;
    public MailSession session;
    public ClockUpdater updater;
    ImageCanvas splash;
    /**
     * True when record 3 of the "login" store is absent; showMainList then sends one message and
     * writes record 3, so this happens once per installation.
     */
    private boolean needsRegistration;
    /**
     * FIFO queue of Displayables; ClockUpdater shows and removes the head, at most one per tick.
     */
    public Vector pendingScreens;

    public MailList() {
        this.protocol = new MailProtocol(this);
        this.account = new Account();
        this.suppressRefresh = false;
        this.sprite = new TextRenderer(this, "/f3.png");
        {
            // The splash canvas is built first so initCanvas can take the screen size from a real
            // Canvas before any other screen exists.
            this.splash = new ImageCanvas(this, "/start.png");
            splash.mode = 1;
            splash.backgroundColor = 0x000000;
            splash.repaint();
            this.pendingScreens = new Vector();
            initCanvas(splash);
        }

    }

    /**
     * Builds the home screen from the given entries; the first-run branch uses session, so it must
     * run after doLogin has created a MailSession.
     */
    public void showMainList(Vector menuEntries) {
        this.homeScreen = new HomeScreen(this, menuEntries);
        if (this.needsRegistration) {
            this.protocol.sendChatMessage(this.session, "author@mail.example", "new");
            // A one-byte record is enough, since startApp only tests whether record 3 exists;
            // saveRecord appends it as id 3 only if ids 1 and 2 already exist.
            saveRecord("login", new byte[]{1}, 3);
        }
    }

    /**
     * Runs in order: splash, a two-second hold, restoring credentials and the first-run flag, the
     * login form, the background, and finally the clock thread.
     */
    public void startApp() {

        showScreen(splash);

        this.splash.redraw();
        // keep the splash screen visible for two seconds
        long t = System.currentTimeMillis();
        while (System.currentTimeMillis() < t + 2000)
            ;

        // Records 1 and 2 hold the login and password bytes that doLogin writes together, so
        // record 2 is read only when record 1 exists; with no record 1 the login starts from a
        // domain-only default and an empty password.
        byte[] loginData = loadRecord("login", 1);
        if (loginData == null) {
            this.account.login = "@mail.ru";
            this.account.password = "";
        } else {

            this.account.login = new String(loginData);
            loginData = loadRecord("login", 2);
            this.account.password = new String(loginData);
        }
        // record 3 marks that the first-run registration message was already sent
        loginData = loadRecord("login", 3);
        if (loginData != null) {
            this.needsRegistration = false;
        } else {
            this.needsRegistration = true;
        }
        // ClockUpdater is created last, once: a later startApp keeps the running one. Its thread
        // starts at once and reads the screen sizes and pendingScreens set up earlier.
        showScreen(new LoginForm(this, false));
        System.gc();
        loadBackground();
        if (this.updater == null)
            this.updater = new ClockUpdater(this);

    }


    /**
     * yield does not stop the updater thread. It ends only when its running flag is false, which
     * the exit command sets before calling this, and this sets when the platform calls it.
     */
    public void destroyApp(boolean unconditional) {
        // Clears the current screen so no displayable stays visible after the MIDlet ends.
        display.setCurrent(null);
        if (this.updater != null) {
            this.updater.running = false;
            this.updater.thread.yield();
        }
        // With the reference cleared, a later startApp creates a fresh ClockUpdater.
        this.updater = null;
        return;
    }

    /**
     * Paints white over the whole buffer, then draws the background with anchor 0 (TOP|LEFT) at
     * its bottom-right corner; a 64x64 image on a 176x208 screen lands at (112, 144).
     */
    public static void drawBackground() {
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        bufferGraphics.drawImage(background, screenWidth - background.getWidth(), screenHeight - background.getHeight(),
                0);
    }

    /**
     * Must run before ClockUpdater is built and before any drawing, because it sets the static
     * sizes and bufferGraphics that they use.
     */
    public void initCanvas(Canvas canvas) {
        screenHeight = canvas.getHeight();
        screenWidth = canvas.getWidth();
        backBuffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = backBuffer.getGraphics();
        // An empty byte array selects the branch of createTitleImage that tiles the bundled title
        // background across the width.
        createTitleImage(new byte[0], screenWidth, 12);

        loadIcons("/icons.png");
    }

    public void loadBackground() {
        // On failure the exception is ignored and background keeps its earlier value before
        // drawBackground runs.
        try {
            background = Image.createImage("/bg.png");
        } catch (Exception error) {
        }
        MailList.drawBackground();
    }

    /**
     * Busy-waits about 1000 ms and holds the calling thread for the whole time.
     */
    public void waitOneSecond() {
        long currentTime = System.currentTimeMillis();
        while (System.currentTimeMillis() < currentTime + 1000)
            ;
    }

    public void loadIcons(String source) {
        try {
            iconsImage = Image.createImage(source);
            // One cell is 16 pixels wide, so a sheet 256 pixels wide gives 16 icons per row.
            iconSize = (short) (iconsImage.getWidth() / 16);
        } catch (Exception error) {
            System.out.println("load icons error");
        }
    }

    public void pauseApp() {
    }

    /**
     * Redraws right after setCurrent so self-painting screens show at once instead of waiting for
     * the next ClockUpdater tick.
     */
    public void showScreen(Displayable screen) {
        display.setCurrent(screen);
        if (screen instanceof Refreshable) {
            ((Refreshable) screen).redraw();
        }

    }

    public Displayable currentScreen() {
        return display.getCurrent();
    }

    /**
     * Dispatches on command identity; several branches then cast the displayable, so each command
     * must be added only to screens of the type its branch expects.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            homeScreen = null;
            // The exit path stops and clears the updater itself, so the updater branch in
            // destroyApp is skipped; it expects startApp to have created the updater.
            updater.running = false;
            updater = null;

            if (this.session != null) {
                this.session.disconnect();
            }
            this.destroyApp(false);
            this.notifyDestroyed();
        } else if (command == loginCommand) {
            LoginForm loginForm = new LoginForm(this, false);
            loginForm.setCommandListener(this);
            display.setCurrent(loginForm);
        } else if (command == MailList.registerCommand) {
            LoginForm loginForm = new LoginForm(this, true);
            loginForm.setCommandListener(this);
            display.setCurrent(loginForm);
        } else if (command == MailList.okLoginCommand || command == MailList.okRegisterCommand) {
            doLogin((LoginForm) displayable, command == MailList.okRegisterCommand);
        } else if (command == MailList.retryCommand) {
            // Starts a new MailSession with the account already stored in this.account.
            this.session = new MailSession(this);
        } else if (command == MailList.okCommand) {
            // OK on an alert steps back past one stacked ContentForm: for alert A over alert B
            // over a login form, both close and the login form returns; deeper stacks are not
            // unwound further.
            if (displayable instanceof ContentForm) {
                if (((ContentForm) displayable).previousScreen instanceof ContentForm) {
                    showScreen(((ContentForm) ((ContentForm) displayable).previousScreen).previousScreen);
                } else {
                    showScreen(((ContentForm) displayable).previousScreen);
                }
            }
        } else if (command == mailCommand) {
            showLastSeen();
        } else if (command == MailList.subscribeCommand) {
            emptyAction();
        } else if (command == MailList.sayCommand) {
            showScreen(new MessageForm(this, "", MessageForm.MODE_SEND));
        } else if (command == sendCommand) {
            handleFormCommand(displayable);
        } else if (command == endChatCommand) {
            closeChat(displayable);
        } else if (command == MailList.chatCommand) {
            showSettings();
        } else if (command == backCommand) {
            // Each screen type carries its own back reference; any other displayable falls back to
            // homeScreen.
            if (displayable instanceof MessageForm2) {
                showScreen(((MessageForm2) displayable).parentScreen);
            } else if (displayable instanceof MessageListScreen) {
                showScreen(((MessageListScreen) displayable).previousScreen);
            } else if (displayable instanceof ChatViewer) {
                showScreen(((ChatViewer) displayable).backScreen);
            } else if (displayable instanceof MessageForm) {
                showScreen(((MessageForm) displayable).previous);
            } else if (displayable instanceof ContentForm) {
                showScreen(((ContentForm) displayable).previousScreen);
            } else {
                showScreen(homeScreen);
            }

        } else if (command == messageCommand) {
            if (displayable instanceof ChatViewer) {
                // MessageForm constructors display themselves.
                new MessageForm(this, ((ChatViewer) displayable).caption, ((ChatViewer) displayable).caption);
            } else if (displayable instanceof MessageListScreen) {
                // The selected row is a Vector whose element 0 is the contact string used as the
                // chatScreens key; an existing chat is reused instead of opening a new form.
                Vector item = ((MessageListScreen) displayable).getSelectedItem();
                if (this.chatScreens.containsKey(item.elementAt(0))) {
                    this.showScreen((ChatViewer) chatScreens.get(item.elementAt(0)));
                } else {

                    MessageForm form = new MessageForm(this, (String) item.elementAt(0), (String) item.elementAt(0));
                    // Only rows whose element 5 is the Integer 13 get the add-contact command on
                    // the new form.
                    if (((Integer) item.elementAt(5)).intValue() == 13) {
                        form.addCommand(addContactCommand);
                    }
                }
            } else {
                // The mode constructor adds an address field, so the recipient is typed in rather
                // than taken from a screen.
                new MessageForm(this, "", MessageForm.MODE_CHAT);
            }
        } else if (command == MailList.smsCommand) {
            new MessageForm(this, "", MessageForm.MODE_SMS);
        } else if (command == MailList.authorizeCommand) {
            if (displayable instanceof ChatViewer) {
                String to = ((ChatViewer) displayable).caption;
                // Sends an authorization to the contact named in the chat caption, then leaves the
                // chat for the screen behind it.
                this.protocol.sendAuthorization(to);
                showScreen(((ChatViewer) displayable).backScreen);
            }
        } else if (command == contactsCommand) {
            showContacts();
        } else if (command == authorCommand) {
            MessageForm form = new MessageForm(this, "Сообщение автору:", "author@mail.example");
            // The recipient constructor sets MODE_CHAT; switching to MODE_NEW makes Send only
            // close the form through handleFormCommand, with no protocol call.
            form.mode = MessageForm.MODE_NEW;
            this.showScreen(form);

        } else if (command == addContactCommand) {
            if (displayable instanceof ChatViewer) {
                String to = ((ChatViewer) displayable).caption;
                // Prefills the text with the greeting, own login and suffix; previous is then
                // pointed past the chat so Back returns to the chat's own back screen, and
                // MODE_CHAT sends the text to the contact.
                MessageForm form = new MessageForm(this, StringConstants.authRequestTitle, to,
                        StringConstants.authRequestGreeting + account.login + StringConstants.authRequestSuffix);
                form.previous = ((ChatViewer) displayable).backScreen;
                form.mode = MessageForm.MODE_CHAT;
                this.showScreen(form);
            }
        } else if (command == infoCommand) {
            // Builds the positional record MessageForm2 reads: Long 0, the text bytes, null, an
            // empty Vector, Byte 9 and the title.
            Vector info = new Vector();
            info.addElement(new Long(0));

            // getResourceAsStream returns null for a missing resource; the exception that follows
            // is caught and printed, and no info screen is built.
            InputStream in = getClass().getResourceAsStream("/info.txt");
            try {
                // One read call fills at most 827 bytes; any bytes it does not fill stay zero.
                byte[] buffer = new byte[827];
                in.read(buffer);
                in.close();
                Vector contents = new Vector();
                info.addElement(buffer);
                info.addElement(null);
                info.addElement(contents);
                info.addElement(new Byte((byte) 9));
                info.addElement("Инфо");

                MessageForm2 form = new MessageForm2(this, info);

                form.redraw();
            } catch (Exception err) {
                System.out.println(err);

            }

        }
    }

    /**
     * Hashtable.contains checks values, so the loop then finds the key that maps to this screen
     * and removes only that entry; the cast at the end expects a ChatViewer.
     */
    private void closeChat(Displayable displayable) {
        if (this.chatScreens.contains(displayable)) {
            // chat screens are stored by contact name, so look up the key of this screen
            Enumeration keys = this.chatScreens.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                if (this.chatScreens.get(key) == displayable) {
                    this.chatScreens.remove(key);
                    break;
                }
            }
        }
        this.showScreen(((ChatViewer) displayable).backScreen);
        displayable = null;
    }

    /**
     * Requires an active session, since its contacts becomes the list content.
     */
    public void showContacts() {
        // Positional record for MessageListScreen: the session's contacts, an empty Vector, Byte
        // 12, the title, an empty string and Integer 0.
        Vector contactsCollection = new Vector();
        contactsCollection.addElement(this.session.contacts);
        contactsCollection.addElement(new Vector());
        contactsCollection.addElement(new Byte((byte) 12));
        contactsCollection.addElement("Контакты");
        contactsCollection.addElement("");
        contactsCollection.addElement(new Integer(0));
        MessageListScreen listScreen = new MessageListScreen(this, contactsCollection);

        listScreen.addCommand(backCommand);
        listScreen.addCommand(messageCommand);
        listScreen.setCommandListener(this);
        listScreen.redraw();
    }

    private void showSettings() {
        Vector settingsCollection = new Vector();
        settingsCollection.addElement(new Byte((byte) 14));
        settingsCollection.addElement(new Vector());
    }

    /**
     * Only MessageForm displayables are handled; the form's mode decides whether the text is
     * echoed, sent as chat, sent as SMS or dropped.
     */
    public void handleFormCommand(Displayable displayable) {
        if (displayable instanceof MessageForm) {
            MessageForm form = (MessageForm) displayable;
            // MODE_SEND makes no protocol call: non-empty text is only echoed into the previous
            // screen when that is a ChatViewer, and Back runs even for empty text.
            if (form.mode == MessageForm.MODE_SEND) {
                String messageText = form.inputField.getString();
                if (messageText.length() != 0) {
                    Vector messageCollection = new Vector();

                    messageCollection.addElement(messageText);
                    if (form.previous instanceof ChatViewer) {
                        ((ChatViewer) form.previous).addMessage(TextRenderer.encodeText(account.login + ": " + ((char)
                                13) + messageText));
                    }
                }
                commandAction(backCommand, displayable);
            } else if (form.mode == MessageForm.MODE_CHAT) {
                String messageText = form.inputField.getString();
                if (messageText.length() != 0) {
                    String userIdentifier;
                    // Forms from the mode constructor have an address field, which wins; forms
                    // from the recipient constructors use the fixed recipient.
                    if (form.secondField != null) {
                        userIdentifier = form.secondField.getString();
                    } else {
                        userIdentifier = form.recipient;
                    }
                    protocol.sendChatMessage(this.session, userIdentifier, messageText);
                    // If the form was opened from the chat with this same contact, the line goes
                    // there and that chat is shown again; otherwise a new ChatViewer is made and
                    // stored under the identifier, replacing any older chat under that key.
                    if (form.previous instanceof ChatViewer && ((ChatViewer) form.previous).caption.equals(userIdentifier)) {
                        ((ChatViewer) form.previous).addMessage(TextRenderer.encodeText(account.login + ": " + ((char)
                                13) + messageText));
                        ((ChatViewer) form.previous).redraw();
                        this.showScreen(form.previous);
                    } else {
                        // Empty text skips this branch entirely, so the form stays open with
                        // nothing sent.
                        Vector initialMessages = new Vector();
                        ChatViewer chat = new ChatViewer(this, initialMessages, true, userIdentifier);
                        chat.addMessage(TextRenderer.encodeText(this.account.login + ":" + ((char) 13) + messageText));
                        chat.redraw();
                        this.chatScreens.put(userIdentifier, chat);
                    }
                }
            } else if (form.mode == MessageForm.MODE_SMS) {
                String messageText = form.inputField.getString();
                if (messageText.length() != 0) {
                    Vector messageCollection = new Vector();

                    String userIdentifier;
                    // In MODE_SMS secondField is the phone-number field from the mode constructor,
                    // so it is not null here.
                    userIdentifier = form.secondField.getString();
                    messageCollection.addElement(userIdentifier);
                    messageCollection.addElement(messageText);

                    protocol.sendSms(this.session, userIdentifier, messageText);

                    // Back runs only after a send; empty text leaves the SMS form open.
                    commandAction(backCommand, displayable);
                }
            } else if (form.mode == MessageForm.MODE_NEW) {
                // MODE_NEW forms just close on Send.
                commandAction(backCommand, displayable);

            }

        }

    }

    private void idle() {
    }

    public void showAlert(byte alertType, String message) {
        // alertType goes to the ContentForm unchanged; the okCommand branch of commandAction later
        // closes it.
        ContentForm item = new ContentForm(this, StringConstants.informationTitle, message, alertType);
        item.redraw();
    }

    private void emptyAction() {
        new Vector().addElement(new Integer(0));

    }

    /**
     * Empty data tiles the title background; any other data is decoded as a complete image.
     */
    private void createTitleImage(byte[] data, int width, int height) {
        short repeatCount;
        short i;
        if (data.length == 0) {
            try {
                Image sourceImage = Image.createImage("/titlebg.png");
                short imageWidth = (short) sourceImage.getWidth();

                this.titleImage = Image.createImage(width, sourceImage.getHeight());

                Graphics graphics = this.titleImage.getGraphics();
                graphics.setClip(0, 0, width, sourceImage.getHeight());
                // Drawing repeatCount + 1 tiles covers the remainder: a 40-pixel tile on a
                // 176-pixel width gives repeatCount 4, so tiles start at 0, 40, 80, 120 and 160,
                // and the clip trims the last one.
                repeatCount = (short) (width / imageWidth);

                // tile the title background across the full width
                for (i = 0; i <= repeatCount; i = (short) (i + 1)) {
                    graphics.drawImage(sourceImage, imageWidth * i, 0,
                            0);
                }
            } catch (Exception error) {
                System.out.println("createTitleImgerror=" + error);
            }
        } else {
            this.titleImage = Image.createImage(data, 0, data.length);
        }
    }

    private void showLastSeen() {
        Vector item = new Vector();
        item.addElement(new Long(account.lastSeen));
    }

    /**
     * Login and password must be non-empty. With registration set, the password must also match the
     * confirmation and the e-mail must contain '@'. Those two failures return without an alert.
     */
    public void doLogin(LoginForm form, boolean registration) {
        Vector sessionCollection = new Vector();
        // Login is checked before password; each check that fails shows its own alert and returns
        // with the account left unchanged.
        if (form.loginField.getString().length() > 0) {
            sessionCollection.addElement(form.loginField.getString());
        } else {
            this.showAlert((byte) 1, "Вы не указали логин. Логин"
                    + "- Ваш индификатор в системе. Совпадает с адресом электронной почты в mail.ru");
            return;
        }
        if (form.passwordField.getString().length() > 0) {
            sessionCollection.addElement(form.passwordField.getString());
            if (registration) {
                if (form.passwordField.getString().length() > 0
                        && form.passwordField.getString().compareTo(form.confirmField.getString()) == 0) {
                    // The e-mail passes when it contains '@' anywhere, even as its first or last
                    // character.
                    if (!(form.emailField.getString().indexOf("@") < 0)) {
                        sessionCollection.addElement(form.emailField.getString());
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            // The account is updated and the session started before saving, so the new session
            // uses these credentials even if saving fails.
            this.account.login = form.loginField.getString();
            this.account.password = form.passwordField.getString();
            this.session = new MailSession(this);
            // Login is saved before password because on an empty store addRecord gives ids in
            // order, which makes these ids 1 and 2.
            saveRecord("login", this.account.login.getBytes(), 1);
            saveRecord("login", this.account.password.getBytes(), 2);

        } else {
            this.showAlert((byte) 1, "Необходимо ввести пароль");
        }
    }

    public void resumeUi() {
    }

    /**
     * Clips to one 16x16 cell at (x, y) and shifts the sheet so the chosen cell lands there: with
     * 8 icons per row, icon 10 is column 2, row 1, so the sheet is drawn at (x - 32, y - 16).
     */
    public void drawIcon(byte icon, short x, short y) {
        if (iconSize == 0) {
            return;
        }
        // icons are 16x16 cells laid out in rows of iconSize
        bufferGraphics.setClip(x, y, 16, 16);
        bufferGraphics.drawImage(iconsImage, x - icon % iconSize * 16, y - icon / iconSize * 16,
                0);
    }

    /**
     * Expects the contact string at element 0 and the text at element 1; the line is framed with
     * chars 26 and 25 around the name and a carriage return, then stored as getBytes() output
     * rather than through encodeText.
     */
    public void onMessage(Vector data) {

        Displayable currentScreen = this.currentScreen();
        String contact = (String) data.elementAt(0);

        String messageText = "" + (char) 26 + contact + ":" + ((char) 25) + ((char) 13) + data.elementAt(1);
        // An open chat with this contact gets the line directly; a stored chat that is not showing
        // gets it and is redrawn only when a Refreshable screen is current; otherwise a new chat
        // is made and stored.
        if (currentScreen instanceof ChatViewer && ((ChatViewer) currentScreen).caption.equals(contact)) {
            ((ChatViewer) currentScreen).addMessage(messageText.getBytes());
        } else {
            if (chatScreens.containsKey(contact)) {
                ChatViewer chat = (ChatViewer) chatScreens.get(contact);
                chat.addMessage(messageText.getBytes());
                if (currentScreen instanceof Refreshable) {
                    chat.redraw();
                }

            } else {
                Vector initialData = new Vector();
                initialData.addElement(messageText.getBytes());
                ChatViewer s = new ChatViewer(this, initialData, true, contact);
                // Add-contact is offered only while the contact is not in the list.
                if (!this.session.hasContact(contact)) {
                    s.addCommand(addContactCommand);
                }
                s.setTitle(contact);
                s.redraw();

                chatScreens.put(contact, s);

            }
        }


    }

    /**
     * RMS ids start at 1 and addRecord gives the next free id, so an id is overwritten when the
     * store already has that many records and appended otherwise; ids must be written in ascending
     * order, since saving id 3 into a one-record store creates id 2.
     */
    public void saveRecord(String storeName, byte[] data, int recordId) {

        RecordStore store;

        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() >= recordId) {
                store.setRecord(recordId, data, 0, data.length);

            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (RecordStoreException error) {
            System.out.println("save error " + error);
        }
    }

    /**
     * Opening with create true makes a missing store empty, so a first run returns null rather
     * than throwing; null also covers a store with fewer records than recordId and any
     * RecordStoreException.
     */
    public byte[] loadRecord(String storeName, int recordId) {

        RecordStore store;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() < recordId) {
                store.closeRecordStore();
                return null;
            } else {
                byte[] recordData = store.getRecord(recordId);
                store.closeRecordStore();
                return recordData;
            }

        } catch (RecordStoreException error) {
            return null;
        }
    }

    /**
     * An inner class, so its loop reads the outer suppressRefresh and pendingScreens and calls
     * showScreen directly; the constructor starts the thread.
     */
    public class ClockUpdater implements Runnable {
        MailList midlet;
        /**
         * Volatile so that when the exit command or destroyApp clears the flag, the loop sees it
         * on its next check.
         */
        volatile boolean running;
        Thread thread;
        public short clockX;
        public short topClockY;
        public short bottomClockY;
        long lastTick;
        Calendar calendar;
        String clockText;
        int hours;
        int minutes;
        int seconds;
        Displayable currentScreen;

        public ClockUpdater(MailList midlet) {
            this.midlet = midlet;
            this.hours = 0;
            this.minutes = 0;
            this.seconds = 0;
            this.running = true;
            this.calendar = Calendar.getInstance();
            this.clockText = "";
            this.topClockY = 2;
            // Uses the static sizes from initCanvas: a 176x208 screen gives clockX 140 and
            // bottomClockY 192.
            this.bottomClockY = (short) (screenHeight - 16);
            this.clockX = (short) (screenWidth - 36);
            this.thread = new Thread(this);
            this.thread.start();

        }

        public void drawClock() {
            // The clock goes at the bottom right on the home screen and the top right elsewhere,
            // using the screen recorded by the latest tick.
            if (this.currentScreen instanceof HomeScreen) {
                this.midlet.sprite.drawTextWithMode(this.clockText, this.clockX, this.bottomClockY, (byte) 1);
            } else {
                this.midlet.sprite.drawTextWithMode(this.clockText, this.clockX, this.topClockY, (byte) 1);

            }
        }

        public void run() {

            while (this.running) {
                // Screens that are not Refreshable are neither redrawn nor replaced, so queued
                // screens wait until a Refreshable screen is current.
                this.currentScreen = midlet.currentScreen();

                if (currentScreen instanceof Refreshable) {

                    this.calendar.setTime(new Date(System.currentTimeMillis()));

                    // Calendar.HOUR runs 0 to 11 and hours get no zero padding, while minutes and
                    // seconds do: 21:05:07 shows as 9:05:07.
                    this.hours = calendar.get(Calendar.HOUR);
                    this.minutes = calendar.get(Calendar.MINUTE);
                    this.seconds = calendar.get(Calendar.SECOND);

                    this.clockText = "" + (hours < 10 ? "" + hours : hours + "") + ":" + (minutes < 10 ? "0" +
                            minutes : minutes + "") + ":" + (seconds < 10 ? "0" + seconds : seconds + "");

                    if (!suppressRefresh) {
                        // queued screens take priority over refreshing the current one
                        if (pendingScreens.size() > 0) {
                            // The queued screen is shown from this thread, one per second, and is
                            // removed only after it has been shown.
                            showScreen((Displayable) pendingScreens.elementAt(0));
                            pendingScreens.removeElementAt(0);
                        } else {
                            ((Refreshable) currentScreen).redraw();
                        }

                    }
                }
                try {
                    // Ticks are one second apart; an exception while sleeping clears running and
                    // ends the loop.
                    this.thread.sleep(1000);
                } catch (Exception error) {
                    this.running = false;
                    System.out.println("updater error " + error);
                }
            }
            this.thread.yield();
        }
    }
}
