/*
 * On any broadcast it receives, runs Updater.update on a new background thread so the network
 * requests do not block the receiver, which returns at once.
 */
package de.torvedex.android.urlfetch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.torvedex.android.urlfetch.util.Updater;

/**
 * Kuemmert sich regelmaessig um die Aktualisierung des Widgets.
 */
public class UpdateReceiver extends BroadcastReceiver
{
  /**
   * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
   */
  @Override
  public void onReceive(final Context context, Intent intent)
  {
    // Der Download laeuft in einem eigenen Thread, nicht im Main-Thread des Receivers
    new Thread()
    {
      public void run()
      {
        // The context from onReceive is captured by the thread, which uses it for the preference
        // reads and the result broadcast.
        Updater.update(context);
      }
    }.start();
  }
}
