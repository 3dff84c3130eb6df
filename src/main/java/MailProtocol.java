/*
 * Encodes outgoing client commands and decodes incoming ones for a message session. readMessage
 * reads one framed command from a stream: a version word, five integer header fields, a reserved
 * block and an optional payload. dispatch then switches on the command code and consumes the
 * payload through MacCommand's read methods. Depending on the code, it updates the session's
 * groups, contacts or statuses, shows screens through the controller, or queues replies such as
 * acknowledgements. The send methods build a MacCommand for the session, append fields in a fixed
 * order and place its bytes on the session's outgoing queue.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Интерпретация структуры команд, получаемых и отсылаемых клиенту
 */

public class MailProtocol {
    MailList mailList;

    String currentUser;

    String text = new String();

    int mode = 0;

    public MailProtocol(MailList controller) {
        mailList = controller;
    }

    /**
     * Чтение и получение сообщений
     */

    public MacCommand readMessage(DataInputStream dis) {
        // If the first word is not VERSION_CODE, this fresh command is returned with no fields
        // read. After a read error a new one replaces any partly filled command, so callers always
        // get a non-null object.
        MacCommand MAcmd = new MacCommand();
        try {
            if (readInt(dis) == MacCommand.VERSION_CODE) {
                MAcmd.sequence = readInt(dis);
                MAcmd.code = readInt(dis);
                MAcmd.dataLength = readInt(dis);
                MAcmd.flags = readInt(dis);
                MAcmd.status = readInt(dis);
                dis.readFully(MAcmd.reserved);
                // The payload is read only for a positive length; for zero or a negative length it
                // keeps MacCommand's initial value.
                if (MAcmd.dataLength > 0) {
                    MAcmd.payload = readBytes(dis, MAcmd.dataLength);
                }

                System.out.println("msg= " + Integer.toHexString(MAcmd.code));

                System.out.println("MACmd.dlen= " + MAcmd.dataLength);
            }
        } catch (IOException exceptionObj) {
            System.out.println("MAgentProtocol error" + exceptionObj);
            MAcmd = new MacCommand();
        }
        return MAcmd;
    }

    /**
     * Reads in chunks of at most 1024 bytes until length bytes have arrived. If the stream ends
     * early the loop stops, so the result can be shorter than length.
     */
    private byte[] readBytes(DataInputStream dis, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[Math.min(length, 1024)];
        int remaining = length;
        while (remaining > 0) {
            int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0)
                break;
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Считывание с потока целого числа
     *
     * @return Целое число
     */
    public int readInt(DataInputStream dis) throws IOException {
        // readFully needs all four bytes and throws EOFException if the stream ends first; the
        // bytes are then converted by MacCommand.bytesToInt.
        byte[] buffer = new byte[4];
        dis.readFully(buffer);
        return MacCommand.bytesToInt(buffer);
    }

    /**
     * Выбор команды по полученному коду
     *
     * @param command Команда
     */
    public void dispatch(MacCommand command) {
        Vector message;
        Vector messages;
        switch (command.code) {
        case MacCommand.CMD_HELLO_ACK:
            break;
        case MacCommand.CMD_OFFLINE_MESSAGE:
            // The header bytes are taken before the body so they can be echoed in the delete
            // request, which names the offline message that was received.
            byte[] headerBytes = command.readHeaderBytes();
            parseMail(new String(command.readBlock()));
            MacCommand ack = new MacCommand(mailList.session, MacCommand.CMD_DELETE_OFFLINE_MESSAGE);
            ack.appendBytes(headerBytes);
            mailList.session.enqueue(ack.toBytes());
            break;
        case MacCommand.CMD_LOGIN_ACK:
            // Builds the main list model: a first vector holding one empty status line and a
            // second, empty vector.
            messages = new Vector();
            message = new Vector();
            message.addElement("");
            messages.addElement(message);
            messages.addElement(new Vector());
            mailList.showMainList(messages);
            mailList.homeScreen.redraw();
            mailList.showScreen(mailList.homeScreen);
            break;
        case MacCommand.CMD_LOGIN_REJECTED:
            new ContentForm(mailList, "Ошибка",
                    "Имя пользователя или пароль неверны", (byte) 1).redraw();
            break;
        case MacCommand.CMD_PARALLEL_LOGIN:
            int errorCode = command.readInt();
            new ContentForm(mailList, "Ошибка",
                    "Осуществлен параллельный вход.Код ошибки:" + errorCode, (byte) 1).redraw();
            break;
        case MacCommand.CMD_USER_INFO:
            Hashtable params = new Hashtable();
            // Each pair is a key block followed by a value block; reading goes on while payload
            // bytes remain.
            while (command.payload.length > 0) {
                params.put(new String(command.readBlock()), new String(command.readBlock()));
            }
            String unread = (String) params.get("MESSAGES.UNREAD");
            String status = "У Вас нет новых писем";
            // A missing or zero MESSAGES.UNREAD count keeps the no-new-mail text; otherwise the
            // count is shown, and a non-numeric value makes parseInt throw NumberFormatException.
            if (unread != null && Integer.parseInt(unread) > 0)
                status = "Новых писем:" + Integer.parseInt(unread);
            messages = new Vector();
            message = new Vector();
            message.addElement(status);
            messages.addElement(message);
            messages.addElement(new Vector());
            mailList.showMainList(messages);
            mailList.homeScreen.redraw();
            mailList.showScreen(mailList.homeScreen);
            break;
        case MacCommand.CMD_MESSAGE:
            handleIncoming(command);
            break;
        case MacCommand.CMD_CONTACT_LIST:
            handleGroupList(command);
            break;
        case MacCommand.CMD_AUTHORIZED:
            handleAuthorized(command);
            break;
        case MacCommand.CMD_ADD_CONTACT_ACK:
            handleAck(command);
            break;
        case MacCommand.CMD_USER_STATUS:
            handleNotice(command);
            break;
        }
    }

    /**
     * Обработка сообщения, полученного в закодированной форме MIME
     *
     * @param mailBody MIME-строка
     */

    private void parseMail(String mailBody) {
        int pos, shift;
        // The sender is the text after the first "From: " up to the end of that line; e.g. "From:
        // x\n" yields x.
        pos = mailBody.indexOf("From: ") + 6;
        String from = mailBody.substring(pos, mailBody.indexOf("\n", pos));
        // indexOf gives -1 when there is no Boundary header, so shift becomes 9, and the shift <
        // 10 test then marks the mail as having no boundary.
        shift = mailBody.indexOf("Boundary: ") + 10;
        String boundary = shift < 10 ? null : mailBody.substring(shift, mailBody.indexOf("\n", shift));
        // The body starts after the first blank line, which separates the headers from the
        // content.
        pos = mailBody.indexOf("\n\n") + 2;
        // a single-part mail, or one whose closing marker is missing, runs to the end
        shift = boundary == null ? -1 : mailBody.indexOf("--" + boundary, pos);
        String body = mailBody.substring(pos, shift < 0 ? mailBody.length() : shift);
        Vector msg = new Vector();
        msg.addElement(from);
        msg.addElement(body);
        mailList.onMessage(msg);
    }

    /**
     * Передача полученного статуса в сессию
     *
     * @param command Команда
     */
    private void handleNotice(MacCommand command) {
        // The record carries a kind code followed by a text block; they are passed to the session
        // in the opposite order.
        byte messageKind = (byte) command.readInt();
        String statusText = new String(command.readBlock());
        mailList.session.setContactStatus(statusText, messageKind);
    }

    /**
     * Чтение кода результата
     *
     * @param cmd Команда
     */
    private void handleAck(MacCommand cmd) {
        int ownerId = cmd.readInt();
        if (ownerId != 0)
            return;
    }

    /**
     * Добавление контакта, авторизовавшего пользователя
     *
     * @param command Команда
     */
    private void handleAuthorized(MacCommand command) {
        // Replies by adding the user as a contact: the integer fields 0 and 2, the name twice and
        // a single space. The sender is then recorded locally with kind 3.
        String userName = new String(command.readBlock());
        MacCommand ack = new MacCommand(mailList.session, MacCommand.CMD_ADD_CONTACT);
        ack.appendInt(0);
        ack.appendInt(2);
        ack.appendString(userName);
        ack.appendString(userName);
        ack.appendString(" ");
        mailList.session.enqueue(ack.toBytes());
        currentUser = userName;
        mailList.session.addContact(userName, userName, (byte) 3, 0, 0, 0);
    }

    /**
     * Обработка списка групп и контактов
     *
     * @param command Команда
     */
    private void handleGroupList(MacCommand command) {
        // Only a list whose leading integer is zero is parsed; any other value leaves groups and
        // contacts unchanged.
        int ownerId = command.readInt();
        if (ownerId == 0) {
            int nGroups = command.readInt();
            // The two blocks after the group count are read so that the group records that follow
            // start at the right position.
            byte[] hLabelBytes = command.readBlock();
            String encTags = new String(hLabelBytes);
            byte[] tagsBytes = command.readBlock();
            String tags = new String(tagsBytes);
            for (int index = 0; index < nGroups; index++) {
                // Each group becomes a vector of id, name, Byte 8 and Boolean true, in that order,
                // appended to session.groups.
                Vector group = new Vector();
                int groupId = command.readInt();
                byte[] nameBytes = command.readBlock();
                String groupName = new String(nameBytes);
                System.out.println("group" + index + "=" + groupId + ":" + groupName);
                group.addElement(new Integer(groupId));
                group.addElement(groupName);
                group.addElement(new Byte((byte) 8));
                group.addElement(new Boolean(true));
                mailList.session.groups.addElement(group);
            }
            // The remaining records are contacts: id, an offset, two text blocks, a count, a kind
            // and one skipped block. Each is stored as name, second label, kind + 5 as a Byte,
            // false, id, offset and count.
            while (command.payload.length > 0) {
                Vector entry = new Vector();
                int nId = command.readInt();
                int startOffset = command.readInt();
                byte[] label = command.readBlock();
                String name = new String(label);
                byte[] sublabel = command.readBlock();
                String sublabelStr = new String(sublabel);
                int userCount = command.readInt();
                int kind = command.readInt();
                command.readBlock();
                entry.addElement(name);
                entry.addElement(sublabelStr);
                entry.addElement(new Byte((byte) (kind + 5)));
                entry.addElement(new Boolean(false));
                entry.addElement(new Integer(nId));
                entry.addElement(new Integer(startOffset));
                entry.addElement(new Integer(userCount));
                mailList.session.contacts.addElement(entry);
            }
        }
    }

    /**
     * Получение сообщения
     *
     * @param command Команда
     */
    private void handleIncoming(MacCommand command) {
        int msgId = command.readInt();
        int kind = command.readInt();
        byte[] nameBytes = command.readBlock();
        String name = new String(nameBytes);
        byte[] messageBytes = command.readBlock();
        String message = new String(messageBytes);
        // Messages with FLAG_BIT10 set are only printed, and are neither shown nor acknowledged.
        if ((kind & MacCommand.FLAG_BIT10) != 0) {
            System.out.println("from:" + name + " \nmsg:" + message);
            return;
        }
        // An authorization request replaces the text, asks the user for permission and adds the
        // sender as a contact if absent; it is then delivered like any other message.
        if ((kind & MacCommand.FLAG_AUTHORIZE) != 0) {
            message = "Пользователь " + name + " запросил разрешение на добавление Вас в свой контакт-лист";
            askAuthorization(name, message);
            if (!mailList.session.hasContact(name)) {
                mailList.session.addContact(name, name, (byte) 3, 0, 13, 0);
            }
        }
        Vector messages = new Vector();
        messages.addElement(name);
        messages.addElement(message);
        mailList.onMessage(messages);
        // FLAG_NO_ACK suppresses the receipt; otherwise the sender name and message id are sent
        // back.
        if ((kind & MacCommand.FLAG_NO_ACK) != 0)
            return;
        MacCommand ack = new MacCommand(mailList.session, MacCommand.CMD_MESSAGE_RECEIVED);
        ack.appendString(name);
        ack.appendInt(msgId);
        mailList.session.enqueue(ack.toBytes());
    }

    private void askAuthorization(String from, String message) {
        ContentForm messageBox = new ContentForm(mailList, StringConstants.authRequestTitle, from + ":" + message, (byte) 2);
        messageBox.statusText = from;
        // The dialog is drawn at once when the current screen is Refreshable; otherwise it is
        // appended to pendingScreens instead.
        if (mailList.currentScreen() instanceof Refreshable)
            messageBox.redraw();
        else
            mailList.pendingScreens.addElement(messageBox);
    }

    /**
     * Приветствие серверу
     */
    public void sendHello(MailSession session) {
        MacCommand command = new MacCommand(session, MacCommand.CMD_HELLO);
        session.enqueue(command.toBytes());
    }

    /**
     * Отправка идентификационного кода пользователя и пароля
     */

    public void sendLogin(MailSession session) {
        // Login sends the account name and password, an integer 1, then the client banner.
        String username = session.mailList.account.login;
        String password = session.mailList.account.password;
        MacCommand command = new MacCommand(session, MacCommand.CMD_LOGIN);
        command.appendString(username);
        command.appendString(password);
        command.appendInt(1);
        command.appendString(MacCommand.banner);
        session.enqueue(command.toBytes());
    }

    /**
     * Посылка сообщения контакту
     *
     * @param session Сессия
     * @param screenName Имя контакта
     * @param text Сообщение
     */

    public void sendChatMessage(MailSession session, String screenName, String text) {
        MacCommand command = new MacCommand(session, MacCommand.CMD_SEND_MESSAGE);
        // Plain messages carry a zero flags word. sendAuthorizationRequest uses the same command
        // code with FLAG_AUTHORIZE instead, and both end with a single-space block.
        command.appendInt(0x0);
        command.appendString(screenName);
        command.appendString(text);
        command.appendString(" ");
        session.enqueue(command.toBytes());
    }

    /**
     * Отсылает SMS на номер телефона
     *
     * @param session Сессия
     * @param number Номер телефона
     * @param text Текст
     */
    public void sendSms(MailSession session, String number, String text) {
        MacCommand command = new MacCommand(session, MacCommand.CMD_SMS);
        // A zero flags word precedes the number and the text; unlike chat messages, no trailing
        // block follows.
        command.appendInt(0);
        command.appendString(number);
        command.appendString(text);
        session.enqueue(command.toBytes());
    }

    /**
     * Авторизация контакта
     *
     * @param screenName Имя контакта
     */

    public void sendAuthorization(String screenName) {
        MacCommand command = new MacCommand(mailList.session, MacCommand.CMD_AUTHORIZE);
        command.appendString(screenName);
        mailList.session.enqueue(command.toBytes());
    }

    /**
     * Посылка запроса авторизации
     *
     * @param screenName Имя контакта
     * @param text Текст
     */

    public void sendAuthorizationRequest(String screenName, String text) {
        MacCommand command = new MacCommand(mailList.session, MacCommand.CMD_SEND_MESSAGE);
        command.appendInt(MacCommand.FLAG_AUTHORIZE);
        command.appendString(screenName);
        command.appendString(text);
        command.appendString(" ");
        mailList.session.enqueue(command.toBytes());
    }
}
