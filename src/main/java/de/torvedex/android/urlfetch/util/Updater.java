/*
 * Downloads every configured URL in turn and sends the results to the widgets in a single
 * INTENT_DATA broadcast, each value stored as an extra named by its URL. A failed download
 * contributes the exception message instead of data, so the widget shows the error text.
 */
package de.torvedex.android.urlfetch.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.torvedex.android.urlfetch.Config;

import java.util.Date;
import java.util.List;

/**
 * Uebernimmt das Update der Widget-Daten.
 */
public class Updater
{
  /**
   * Fuer Debugging-Zwecke.
   */
  private final static String TAG = "urlfetch.updater";

  /**
   * Aktualisiert alle Widgets.
   * @param ctx der Kontext.
   */
  public static void update(Context ctx)
  {
    Log.i(TAG,"update: " + DateUtil.format(new Date()));
    
    List<String> urls = Config.getUrls(ctx);
    // With no configured widget there is no broadcast at all, and the widgets keep their current
    // text.
    if (urls.size() == 0)
    {
      Log.i(TAG,"  have no urls");
      return;
    }
    
    Intent broadcast = new Intent(Config.INTENT_DATA);
    
    for (String url:urls)
    {
      String value = null;
      try
      {
        value = Fetcher.fetch(url);
      }
      catch (Exception e)
      {
        Log.e(TAG,"unable to fetch data",e);
        value = e.getMessage();
      }
      broadcast.putExtra(url,value);
    }
    
    // This is only logged: the long literal keeps 10 × 60 × 1000 = 600000 ms in long arithmetic,
    // and the actual timing comes from the alarm in UpdateService.
    Date next = new Date(System.currentTimeMillis() + Config.INTERVAL_MINUTES * 60 * 1000l);
    Log.i(TAG,"update done, next run around " + DateUtil.format(next));
    
    ctx.sendBroadcast(broadcast);
  }

}
