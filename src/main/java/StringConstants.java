/**
 * Russian user-facing texts. The first five fields are not final, so any code can reassign them at
 * runtime; the rest are fixed.
 */
public class StringConstants {
    /**
     * Being static, a value assigned to any of these five at runtime replaces the text for every
     * later reader in the program.
     */
    public static String attentionTitle = "Внимание";
    public static String informationTitle = "Информация";
    public static String confirmQuestion = "Вы согласны?";
    public static String noItemsText = "Нет элементов для отображения";
    public static String registeredText = "Вы зарегистрированы. Добро пожаловать!";
    /**
     * The message text follows the colon with no space between them.
     */
    public static final String connectionError110 = "Ошибка 110:" +
            "Не удается подключиться к серверу. Проверьте настройки передачи " +
            "данных в телефоне и убедитесь в наличии соединения с сетью." +
            " Примечание: Для работы программы Вам необходима подключеная услуга GPRS-Internet";
    /**
     * Apart from the error number, this text is identical to connectionError110.
     */
    public static final String connectionError109 = "Ошибка 109:" +
            "Не удается подключиться к серверу. Проверьте настройки передачи " +
            "данных в телефоне и убедитесь в наличии соединения с сетью." +
            " Примечание: Для работы программы Вам необходима подключеная услуга GPRS-Internet";
    /**
     * The leading space lets this be appended directly after a name.
     */
    public static final String addedYouSuffix = " добавил Вас в свой контакт-лист";
    public static final String authRequestTitle = "Запрос авторизации";
    /**
     * The trailing space here and the leading period of authRequestSuffix fit a name placed
     * between the two.
     */
    public static final String authRequestGreeting = "Здравствуйте, это ";
    public static final String authRequestSuffix = ". Пожалуйста, добавьте меня в список Ваших контактов.";
}
