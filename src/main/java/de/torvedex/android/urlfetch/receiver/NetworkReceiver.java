/*
 * Reacts to connectivity broadcasts by running UpdateService only while downloads can succeed. It
 * starts the service when background data is allowed and an active network is in the CONNECTED
 * state, and in every other case it stops the service, which cancels the alarm.
 */
package de.torvedex.android.urlfetch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import de.torvedex.android.urlfetch.Scheduler;

/**
 * Lauscht auf Veraenderungen am Backgrounddata- oder am Network-Status.
 */
public class NetworkReceiver extends BroadcastReceiver
{
  /**
   * Fuer Debugging-Zwecke.
   */
  private final static String TAG = "urlfetch.network";

  /**
   * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
   */
  @Override
  public void onReceive(Context context, Intent intent)
  {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // This is the user's global background-data switch; when it is off, the alarm is removed even
    // if a network is up.
    boolean bg = cm.getBackgroundDataSetting();
    
    if (!bg)
    {
      Log.d(TAG,"background data disabled");
      Scheduler.stop(context);
      return;
    }

    // Wir schauen mal, ob wir Empfang haben
    NetworkInfo ni = cm.getActiveNetworkInfo();
    if (ni == null)
    {
      Log.d(TAG,"no network available");
      Scheduler.stop(context);
      return;
    }
    
    NetworkInfo.State state = ni.getState();
    Log.d(TAG,"network state: " + state);
    
    // States such as CONNECTING or DISCONNECTED also stop the service; the next broadcast that
    // reports CONNECTED starts it again.
    if (state == NetworkInfo.State.CONNECTED)
      Scheduler.start(context);
    else
      Scheduler.stop(context);
  }
}
