/*
 * Formats a Date as day.month.year hours:minutes:seconds text in the default locale and time zone.
 */
package de.torvedex.android.urlfetch.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Hilfsfunktionen fuer Datumsangaben.
 */
public class DateUtil
{
  /**
   * Formatiert das Datum fuer die Log-Ausgaben.
   * @param date das Datum.
   * @return das Datum als Text im Format "dd.MM.yyyy HH:mm:ss".
   */
  public static String format(Date date)
  {
    // A new formatter per call, because SimpleDateFormat is not thread-safe.
    return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date);
  }
}
