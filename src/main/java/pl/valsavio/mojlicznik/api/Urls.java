package pl.valsavio.mojlicznik.api;

/**
 * Names from USER_LOGIN to SESSION_STATUS are relative and get the /apihelper/ prefix from
 * ValsavioRestClient. The formatted ones below are already absolute and bypass that prefix.
 */
public class Urls {

  /** The system property mojlicznik.baseUrl points the app at another server (tests, the start). */
  public static final String BASE_URL =
      System.getProperty("mojlicznik.baseUrl", "https://api.utility-portal.example/dp");
  public static final String USER_LOGIN = "UserLogin";

  public static final String USER_LOGOUT = "UserLogout";
  public static final String USER_REGISTER = "UserRegister";
  public static final String PASSWORD_CHANGE = "PasswordChange";
  public static final String PASSWORD_RESET = "PasswordReset";
  public static final String METER_ADD = "MeterAdd";
  public static final String METER_DELETE = "MeterDelete";

  public static final String MESSAGE_LIST = "MessageList";
  public static final String EMAIL_CHANGE = "EmailChange";
  public static final String USER_DELETE = "UserDelete";
  public static final String SESSION_STATUS = "SessionStatus";

  /**
   * Built once at class load from BASE_URL, so the property must be set before this class loads.
   */
  public static final String USER_DATA = String.format("%s/resources/user/data", BASE_URL);
  public static final String CHART_DATA = String.format("%s/resources/mchart", BASE_URL);
  public static final String METER_CHANGE_NAME =
      String.format("%s/apihelper/meterUpdate", BASE_URL);
  public static final String ALARM_TOGGLE =
      String.format("%s/resources/mchart/alarmToggle", BASE_URL);
  public static final String ALARM_SET = String.format("%s/resources/mchart/alarmSet", BASE_URL);
  public static final String GCM = String.format("%s/resources/stub/gcm", BASE_URL);

  public static final String TERMS_OF_SERVICE = String.format("%s/resources/url/tos", BASE_URL);
  public static final String PPE_MESSAGE = String.format("%s/resources/var/motd", BASE_URL);
}
