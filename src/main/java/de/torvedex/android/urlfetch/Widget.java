/*
 * App widget provider that writes downloaded text into every placed widget and controls how long
 * the update service runs. Enabling the first widget or any periodic update starts UpdateService,
 * disabling the last one stops it, and deleting a widget drops its stored URL. On an INTENT_DATA
 * broadcast it looks up each widget's URL in Config, takes the text stored under that URL in the
 * broadcast extras and pushes it, with a tap action that opens Configure for that widget.
 */
package de.torvedex.android.urlfetch;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Das eigentliche Widget.
 */
public class Widget extends AppWidgetProvider
{
  /**
   * Fuer Debugging-Zwecke.
   */
  private final static String TAG = "urlfetch.widget";
  
  /**
   * @see android.appwidget.AppWidgetProvider#onEnabled(android.content.Context)
   */
  @Override
  public void onEnabled(Context context)
  {
    Log.d(TAG,"widget enabled");
    
    // Called when the first instance is placed, so the alarm exists as soon as there is something
    // to show.
    Scheduler.start(context);
    
    super.onEnabled(context);
  }

  /**
   * @see android.appwidget.AppWidgetProvider#onDisabled(android.content.Context)
   */
  @Override
  public void onDisabled(Context context) {
    Log.d(TAG,"widget disabled");
    
    Scheduler.stop(context);

    super.onDisabled(context);
  }

  /**
   * @see android.appwidget.AppWidgetProvider#onDeleted(android.content.Context, int[])
   */
  @Override
  public void onDeleted(Context context, int[] appWidgetIds)
  {
    // Wird aufgerufen, wenn ein Widget geloescht wird, damit man dessen
    // Zuordnungen loeschen kann.
    for (int id:appWidgetIds)
    {
      Log.d(TAG,"removing widget " + id);
      // Passing null takes the delete branch of Config.setUrl, so the removed widget's URL drops
      // out of future downloads.
      Config.setUrl(context,id,null);
    }

    super.onDeleted(context, appWidgetIds);
  }

  /**
   * @see android.appwidget.AppWidgetProvider#onReceive(android.content.Context, android.content.Intent)
   */
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // The finally block always hands the intent to AppWidgetProvider, including after the early
    // returns, so onUpdate, onDeleted, onEnabled and onDisabled are still dispatched.
    try
    {
      // Wenn es von uns ist, uebernehmen und updaten wir
      String action = intent.getAction();
  
      if (action == null || !action.equals(Config.INTENT_DATA))
        return; // nicht von uns
  
      // Wir koennen hier immer nur alle Widgets auf einmal aktualisieren. Also bauen
      // wir uns mal ne Liste, damit wir alle auf einmal holen
      ComponentName w = new ComponentName(context,Widget.class);
      AppWidgetManager awm = AppWidgetManager.getInstance(context);
      // Covers every instance of this provider, since one data broadcast carries the values for
      // all URLs at once.
      int[] ids = awm.getAppWidgetIds(w);
      if (ids == null)
        return;
  
      for (int id:ids)
      {
        String url = Config.getUrl(context,id);
        if (url == null || url.length() == 0) // Keine URL zugeordnet
        {
          Log.v(TAG,"widget " + id + " has no url, skipping");
          continue;
        }
        
        Log.d(TAG,"updating widget " + id);
        // Extras are keyed by URL, so widgets sharing a URL show the same text; after a failed
        // download the value is the error message Updater put there, and a null message leads to
        // the skip below.
        String value = intent.getStringExtra(url);
        if (value == null || value.length() == 0)
        {
          Log.w(TAG,"  no new data for url " + url + ", skipping");
          continue;
        }
        
        // A fresh RemoteViews is built for each widget, and updateAppWidget replaces the previous
        // view, so the click intent is set again on every data update.
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget);
  
        // Wird das Text-Feld angeklickt, dann oeffnen wir den Configure-Activity.
        // Die eindeutige Action sorgt fuer ein eigenes PendingIntent pro Widget.
        Intent configIntent = new Intent(context, Configure.class);
        configIntent.setAction(Integer.toString(id));
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,id);
        PendingIntent p = PendingIntent.getActivity(context, 0, configIntent, 0);

        view.setOnClickPendingIntent(R.id.appwidget_text,p);
  
        // Aktualisierte Daten reinschreiben
        view.setTextViewText(R.id.appwidget_text,value);
  
        awm.updateAppWidget(id,view);
      }
    }
    finally
    {
      super.onReceive(context, intent);
    }
  }
  
  /**
   * Wird aufgerufen, damit wir die Widgets updaten.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    // Periodic system updates only make sure the service runs; the text itself changes only on
    // INTENT_DATA.
    Log.d(TAG,"widget updated");

    // Falls er nicht schon laeuft, starten wir ihn neu
    Scheduler.start(context);
    
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }
}
