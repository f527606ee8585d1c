/*
 * Stores one URL per widget in a private SharedPreferences file named by TAG, under keys of the
 * form "url.<widgetId>". Configure writes and reads single entries, Widget deletes them when
 * widgets are removed and reads them to match incoming data, and Updater collects every stored URL
 * through getUrls to know what to download. Each method opens the same preferences file anew, so
 * there is no cached state to keep in sync.
 */
package de.torvedex.android.urlfetch;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Uebernimmt die Konfiguration des Widgets.
 */
public class Config
{
  /**
   * Fuer Debugging-Zwecke.
   */
  private final static String TAG = "urlwidget.configure";
  
  /**
   * Maximale Groesse des URL-Responses in Bytes.
   * Groessere URL-Inhalte werden nicht verarbeitet.
   */
  public final static int MAX_RESPONSE = 1024 * 4; // 4 Kilobyte
  
  /**
   * Intervall in Minuten zwischen zwei Updates der URLs.
   */
  public final static int INTERVAL_MINUTES = 10;
  
  /**
   * Updater sends this action with one string extra per URL, keyed by the URL itself; Widget
   * ignores every other custom action.
   */
  public final static String INTENT_DATA   = "de.torvedex.android.urlfetch.intent.DATA";   // Broadcast-Intent, mit dem das Widget die Daten bekommt
  public final static String INTENT_UPDATE = "de.torvedex.android.urlfetch.intent.UPDATE"; // Broadcast-Intent, mit dem zum Update aufgefordert wird

  /**
   * Speichert die fuer das Widget definierte URL.
   * @param ctx Kontext.
   * @param appWidgetId ID des Widgets.
   * @param url die fuer das Widget zugeordnete URL.
   */
  public static void setUrl(Context ctx, int appWidgetId, String url)
  {
    // The file name is TAG; getUrl and getUrls open the same name, otherwise they would not see
    // these entries.
    SharedPreferences.Editor prefs = ctx.getSharedPreferences(TAG,Context.MODE_PRIVATE).edit();

    // URL leer. Dann entfernen wir den Eintrag
    if (url == null || url.trim().length() == 0)
    {
      Log.d(TAG,"deleted url for widget " + appWidgetId);
      prefs.remove("url." + appWidgetId);
    }
    else
    {
      String s = url.trim();
      Log.d(TAG,"new url for widget " + appWidgetId + ": " + s);
      prefs.putString("url." + appWidgetId,s);
    }

    // commit writes before returning, so the change is in place before Configure sends its update
    // broadcast.
    prefs.commit();
  }
  
  /**
   * Liefert die fuer das Widget gespeicherte URL.
   * @param ctx Kontext.
   * @param appWidgetId ID des Widgets.
   * @return Fuer das Widget konfigurierte URL oder NULL, wenn es keine gibt.
   */
  public static String getUrl(Context ctx, int appWidgetId)
  {
    SharedPreferences prefs = ctx.getSharedPreferences(TAG,Context.MODE_PRIVATE);
    return prefs.getString("url." + appWidgetId,null);
  }
  
  /**
   * Da mehrere Widgets moeglich sind, liefert diese Funktion alle URLs.
   * @param ctx Kontext.
   * @return Liste der fuer alle Widgets eingerichteten URLs.
   */
  public static List<String> getUrls(Context ctx)
  {
    SharedPreferences prefs = ctx.getSharedPreferences(TAG,Context.MODE_PRIVATE);

    // The iteration order of getAll is not defined, so the list order is arbitrary, and two
    // widgets with the same URL put it in the list twice.
    Map<String,?> map = prefs.getAll();
    Iterator<String> i = map.keySet().iterator();
    
    List<String> urls = new ArrayList<String>();
    while (i.hasNext())
    {
      String key = i.next();
      if (key == null || !key.startsWith("url.")) // nicht unsere URL
        continue;
      
      Object o = map.get(key);
      if (o == null)
        continue;
      
      String url = o.toString();
      if (url == null || url.length() == 0)
        continue;
      
      urls.add(url);
    }
    
    return urls;
  }
}
