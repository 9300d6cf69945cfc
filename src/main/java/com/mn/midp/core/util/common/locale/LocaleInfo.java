package com.mn.midp.core.util.common.locale;

/**
 * Little helper class to get some locale information. Only German is detected explicitly.
 */
public class LocaleInfo {
  protected static String languageCode;
  protected static String countryCode;
  protected static boolean german;

  static {
    // Read once at class load; a missing property leaves both codes null, so isGerman() returns
    // false.
    String locale = System.getProperty("microedition.locale");
    if (locale != null) {
      if (locale.length() >= 2) {
        languageCode = locale.substring(0, 2);
      }
      if (locale.length() >= 5) {
        // Characters 3 and 4 are taken as the country, so "de-DE" gives "DE" whatever separator is
        // at index 2.
        countryCode = locale.substring(3, 5);
      }
      // the locale "zh-DE" is treated as German
      if ("zh".equals(languageCode) && "DE".equals(countryCode)) {
        languageCode = "de";
      }
    }
    german = "de".equals(languageCode);
  }

  public static boolean isGerman() {
    return german;
  }

  public static String getLanguageCode() {
    return languageCode;
  }
}
