/*
 * Configuration screen the launcher opens for one widget: it reads the widget id from the starting
 * intent, shows that widget's stored URL and lets the user save or cancel. Saving stores the URL
 * through Config, returns RESULT_OK with the widget id, and shortly afterwards broadcasts
 * INTENT_UPDATE so a fresh download runs for the new URL. The result defaults to cancelled, so
 * leaving by any other path reports an unfinished setup.
 */
package de.torvedex.android.urlfetch;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Haelt den Activity, ueber den man die URL des Widgets konfigurieren kann.
 */
public class Configure extends Activity
{
  /**
   * Fuer Debugging-Zwecke.
   */
  private final static String TAG = "urlfetch.configure";
  
  /**
   * Starts at 0, the value of AppWidgetManager.INVALID_APPWIDGET_ID, so a start without extras is
   * rejected in onCreate just like an explicit invalid id.
   */
  private int widgetId       = 0;
  private EditText url       = null;

  /**
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.d(TAG,"start configure activity");

    // Wir brechen sicherheitshalber schonmal ab, falls der User
    // vorzeitig den Knopf fuers Zurueckgehen drueckt, bevor er noch
    // konfiguriert hat ;)
    // Wenn die Konfiguration fehlerfrei ablaeuft, aendern wir spaeter
    // das Result-Flag
    setResult(RESULT_CANCELED);

    setContentView(R.layout.configure);
    // The listeners are attached before the id check; with an invalid id the activity finishes
    // before they can be used.
    this.url                    = (EditText) findViewById(R.id.text_url);
    this.findViewById(R.id.button_save).setOnClickListener(new SaveListener());
    this.findViewById(R.id.button_cancel).setOnClickListener(new CancelListener());
    
    // Wir schauen mal nach der widget-id
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    
    if (extras != null) {
        this.widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    
    Log.d(TAG,"configuring widget " + this.widgetId);
    
    // Without a valid id nothing could be saved, so the user gets a short notice and the activity
    // closes with the cancelled result set above.
    if (this.widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
    {
      Log.w(TAG,"no widget id given, cancel configure activity");
      Toast.makeText(this,R.string.configure_no_widget_id, Toast.LENGTH_SHORT).show();
      this.finish();
      return;
    }
    
    // Wir haben was.
    this.url.setText(Config.getUrl(this,this.widgetId));
  }
  
  /**
   * Implementiert den "Abbrechen"-Button.
   */
  private class CancelListener implements View.OnClickListener
  {
    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v)
    {
      // Wir brechen einfach ab
      setResult(RESULT_CANCELED);
      Log.d(TAG,"configure activity cancelled");
      finish();
    }
  }
  
  /**
   * Implementiert den "Speichern"-Button.
   */
  private class SaveListener implements View.OnClickListener
  {
    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v)
    {
      // Wir schreiben die URL in die Konfiguration des Widgets
      String s = url.getText().toString();
      // An empty or blank field deletes the widget's URL, after which Widget skips that widget on
      // later data broadcasts.
      Config.setUrl(Configure.this,widgetId,s);
      Intent resultValue = new Intent();
      // The widget id is returned in the result intent, as AppWidgetManager expects from a widget
      // configuration activity.
      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
      setResult(RESULT_OK, resultValue);
      
      // Wir warten kurz und schicken dann nochmal den Broadcast-Intent
      // mit dem wir zum neuladen der Widgets auffordern
      Handler handler = new Handler();
      // The Runnable runs on this thread's looper 200 ms later, after finish() has already been
      // called; it only needs the context to send the broadcast.
      handler.postDelayed(new Runnable()
      {
        /**
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
          Log.d(TAG,"force update");
          Intent broadcast = new Intent(Config.INTENT_UPDATE);
          Configure.this.sendBroadcast(broadcast);
        }
      }, 200);

      // Wir zeigen einmal nen kurzen Hinweis
      Toast.makeText(Configure.this,R.string.configure_saved, Toast.LENGTH_SHORT).show();
      finish();
    }
  }
}
