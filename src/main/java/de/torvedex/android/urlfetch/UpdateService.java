/*
 * Keeps a repeating alarm alive while the service runs: the first start creates a PendingIntent
 * that broadcasts INTENT_UPDATE and schedules it every INTERVAL_MINUTES, and destroying the
 * service cancels it. The service itself downloads nothing and only owns the alarm. The intent
 * field is its only state and marks whether an alarm is currently scheduled.
 */
package de.torvedex.android.urlfetch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Wird vom Android-Framework gestartet.
 * Wir starten einen Alarm, der regelmaessig einen
 * Broadcast Intent schickt, damit unser Broadcast-Receiver liest.
 */
public class UpdateService extends Service
{
  /**
   * Fuer Debugging-Zwecke.
   */
  private final static String TAG = "urlfetch.service";
  /**
   * Non-null exactly while an alarm set by this instance is active; onStartCommand sets it and
   * onDestroy clears it.
   */
  private PendingIntent intent = null;

  /**
   * @see android.app.Service#onBind(android.content.Intent)
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    // Tun wir nichts
    return null;
  }

  /**
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy()
  {
    Log.d(TAG,"stopping update service");
    try
    {
      if (this.intent != null)
      {
        AlarmManager am = (AlarmManager) this.getSystemService(Service.ALARM_SERVICE);
        am.cancel(this.intent);
      }
      else
      {
        // Der Service kann gestoppt werden, ohne vorher gestartet worden zu sein
        Log.w(TAG,"have no pending intent to cancel");
      }
    }
    finally
    {
      // Cleared even if cancel throws, so a later start always schedules a new alarm.
      this.intent = null;
    }
    
    super.onDestroy();
  }

  /**
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public synchronized int onStartCommand(Intent intent, int flags, int startId)
  {
    // Later start calls, for example after each network change or widget update, skip this block
    // and leave the running alarm untouched.
    if (this.intent == null)
    {
      AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
      
      // Sollte eigentlich nicht passieren. Falls doch, rauswerfen
      if (this.intent != null)
        am.cancel(this.intent);

      // The alarm fires first about 2000 ms from now, then roughly every 60000 × 10 = 600000 ms;
      // RTC_WAKEUP wakes the device, and inexact timing lets the system batch it with other
      // alarms.
      Log.d(TAG,"starting update service");
      
      // Broadcast-Intent, mit dem wir anschliessend die Wecker starten.
      this.intent = PendingIntent.getBroadcast(this, 0, new Intent(Config.INTENT_UPDATE), 0);

      // Irregulaere Alarme. Verbraucht am wenigsten Strom.
      am.setInexactRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 2000, 60000 * Config.INTERVAL_MINUTES, this.intent);
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
