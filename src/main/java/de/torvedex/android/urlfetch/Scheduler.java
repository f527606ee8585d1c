/*
 * Thin wrappers that start or stop UpdateService through an explicit intent; starting it again is
 * harmless because the service only sets its alarm when it holds none, and stopping it cancels
 * that alarm.
 */
package de.torvedex.android.urlfetch;

import android.content.Context;
import android.content.Intent;

/**
 * Wird vom Broadcast Receiver benachrichtigt, sobald die Funkverbindung zur
 * Verfuegung steht. Erst dann macht es Sinn, als Service zu registreiren.
 */
public class Scheduler
{
  /**
   * Startet den Update-Service.
   * @param ctx Context.
   */
  public static void start(Context ctx)
  {
    ctx.startService(new Intent(ctx,UpdateService.class));
  }
  
  /**
   * Stoppt den Update-Service.
   * @param ctx Context.
   */
  public static void stop(Context ctx)
  {
    ctx.stopService(new Intent(ctx,UpdateService.class));
  }

}
