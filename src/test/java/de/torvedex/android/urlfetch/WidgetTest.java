/*
 * Tests the URL widget under Robolectric, with the test acting as the launcher and a local HTTP
 * server supplying the fetched pages. Widgets are created through the shadow AppWidgetManager, and
 * the Configure activity is driven by clicking its views. Broadcasts, alarms and service starts
 * are fired by hand and checked through Robolectric's shadows. The main looper only advances when
 * idle is called. The fetch runs on another thread, so tests poll the widget text until it leaves
 * the waiting message. The volatile gate is shared with the server's handler thread so a test can
 * hold back responses.
 */
package de.torvedex.android.urlfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.torvedex.android.urlfetch.util.Updater;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Was das Widget tut, mit dem Test an Stelle des Launchers.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
  private Application app;
  private ShadowAppWidgetManager widgets;
  private HttpServer server;
  /** Der Server antwortet erst, wenn das erfuellt ist (oder nach 5 s). */
  private volatile CompletableFuture<Void> gate = CompletableFuture.completedFuture(null);

  @Before
  public void setUp() throws Exception
  {
    app = RuntimeEnvironment.getApplication();
    widgets = shadowOf(AppWidgetManager.getInstance(app));
    // Port 0 makes the system choose a free port; url() reads the one actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serve("/text", 200, "Grüß Gott", false);
    serve("/missing", 404, "weg", false);
    // One byte over the limit, sent with a Content-Length, so the widget can report the exact
    // size.
    serve("/big", 200, "x".repeat(Config.MAX_RESPONSE + 1), false);
    // Same body sent chunked, so no length is known in advance and only "more than the limit" can
    // be reported.
    serve("/stream", 200, "x".repeat(Config.MAX_RESPONSE + 1), true);
    server.start();
  }

  @After
  public void tearDown()
  {
    server.stop(0);
  }

  private void serve(String path, int status, String body, boolean chunked)
  {
    server.createContext(path, exchange ->
    {
      // If a test never completes the gate, the handler still answers after 5 s instead of
      // blocking a server thread forever. The initial gate is already complete, so responses are
      // normally immediate.
      gate.completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
      // No Content-Type is sent, so the "Grüß Gott" assertions only pass if the app decodes these
      // Latin-1 bytes back to the same text.
      byte[] bytes = body.getBytes("ISO-8859-1");
      // With this HttpServer, a length of 0 selects chunked transfer encoding, and a positive
      // length sends a fixed Content-Length.
      exchange.sendResponseHeaders(status, chunked ? 0 : bytes.length);
      // Closing the body stream completes the exchange.
      try (OutputStream os = exchange.getResponseBody())
      {
        os.write(bytes);
      }
    });
  }

  private String url(String path)
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private String text(int id)
  {
    // Reads the view that the shadow manager built from the widget's latest RemoteViews.
    return ((TextView) widgets.getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString();
  }

  /** Wartet auf den Update-Thread, bis das Widget nicht mehr "bitte warten" zeigt. */
  private String awaitText(int id) throws InterruptedException
  {
    // Polls at most 500 × 10 ms, about 5 s. idle(0) runs tasks the update thread posted to the
    // main looper, so their results reach the widget. On timeout the waiting text is returned and
    // the caller's assertion fails with it.
    for (int i = 0; i < 500 && text(id).equals(app.getString(R.string.please_wait)); i++)
    {
      Thread.sleep(10);
      idle(0);
    }
    return text(id);
  }

  private Configure configure(Intent intent)
  {
    // setup() takes the activity through create, start and resume, so its views are ready to use.
    return Robolectric.buildActivity(Configure.class, intent).setup().get();
  }

  private Intent forWidget(int id)
  {
    return new Intent(app, Configure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
  }

  private static void idle(long millis)
  {
    // Advances the paused main looper's clock by the given time and runs every task due by then.
    // With 0 it runs only tasks already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private static void assertUpdateService(Intent service)
  {
    assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
  }

  /** Speichern zeigt bald den Text der URL im Widget. */
  @Test
  public void saveShowsTheUrlsText() throws Exception
  {
    int id = widgets.createWidget(Widget.class, R.layout.widget);
    Configure activity = configure(forWidget(id));
    ((EditText) activity.findViewById(R.id.text_url)).setText("  " + url("/text") + " ");
    activity.findViewById(R.id.button_save).performClick();

    assertEquals(url("/text"), Config.getUrl(app, id));
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    assertEquals(app.getString(R.string.configure_saved), ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
    // Right after saving, the widget shows the waiting text before any fetch has finished.
    assertEquals(app.getString(R.string.please_wait), text(id));

    idle(200);
    assertEquals("Grüß Gott", awaitText(id));
  }

  /** Configure zeigt die URL; leer gespeichert loescht sie, Abbrechen speichert nichts. */
  @Test
  public void clearAndCancel()
  {
    // Stored for an id with no widget created, so Configure only needs the stored URL to prefill
    // its field.
    Config.setUrl(app, 7, url("/text"));
    Configure activity = configure(forWidget(7));
    EditText field = (EditText) activity.findViewById(R.id.text_url);
    assertEquals(url("/text"), field.getText().toString());
    field.setText("");
    // Saving an empty field removes the URL instead of storing an empty string.
    activity.findViewById(R.id.button_save).performClick();
    assertNull(Config.getUrl(app, 7));

    activity = configure(forWidget(8));
    ((EditText) activity.findViewById(R.id.text_url)).setText(url("/text"));
    activity.findViewById(R.id.button_cancel).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
    assertNull(Config.getUrl(app, 8));
  }

  /** Ohne Widget-ID bricht Configure ab. */
  @Test
  public void configureWithoutWidgetId()
  {
    Configure activity = configure(new Intent(app, Configure.class));
    assertEquals(app.getString(R.string.configure_no_widget_id), ShadowToast.getTextOfLatestToast());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  /** Ein Alarm, der die Widgets fuellt, bis das letzte Widget weg ist. */
  @Test
  public void alarmUpdatesWidgetsUntilDisabled() throws Exception
  {
    int id = widgets.createWidget(Widget.class, R.layout.widget);
    // Creating a widget and the ENABLED broadcast each start UpdateService.
    assertUpdateService(shadowOf(app).getNextStartedService());
    new Widget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
    assertUpdateService(shadowOf(app).getNextStartedService());

    // The started service is only recorded, not run, so it is built and driven directly here.
    ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
    long now = System.currentTimeMillis();
    // Two start commands still leave one alarm, so repeated starts do not stack alarms.
    service.startCommand(0, 1).startCommand(0, 2);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
    assertEquals(1, scheduled.size());
    ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    assertEquals(Config.INTERVAL_MINUTES * 60000L, alarm.getIntervalMs());
    // The first trigger is about 2 s after the start, within ±1 s. The repeat interval is
    // INTERVAL_MINUTES converted to milliseconds.
    assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 2000) < 1000);

    // Ohne URL wird nichts verschickt
    Updater.update(app);
    idle(0);
    for (Intent sent:shadowOf(app).getBroadcastIntents())
      assertFalse(Config.INTENT_DATA.equals(sent.getAction()));

    // Der Receiver wartet nicht auf den Server
    Config.setUrl(app, id, url("/text"));
    // A fresh, incomplete gate makes the server hold its reply.
    gate = new CompletableFuture<>();
    alarm.operation.send();
    idle(0);
    // Still waiting while the server is held, which shows the alarm's receiver returned without
    // waiting for the response.
    assertEquals(app.getString(R.string.please_wait), text(id));
    gate.complete(null);
    assertEquals("Grüß Gott", awaitText(id));

    // Ein Tipp auf den Text oeffnet Configure fuer dieses Widget
    widgets.getViewFor(id).findViewById(R.id.appwidget_text).performClick();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Configure.class.getName(), started.getComponent().getClassName());
    assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

    new Widget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    // DISABLED stops the service, and destroying it must cancel the repeating alarm.
    assertUpdateService(shadowOf(app).getNextStoppedService());
    service.destroy();
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  /** Ein geloeschtes Widget verliert seine URL, die anderen nicht. */
  @Test
  public void deleteRemovesUrl()
  {
    Config.setUrl(app, 5, url("/text"));
    Config.setUrl(app, 6, url("/text"));
    new Widget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
    assertNull(Config.getUrl(app, 5));
    assertEquals(url("/text"), Config.getUrl(app, 6));
  }

  /** Jedes Widget zeigt seinen Fehler, die anderen bekommen ihren Text. */
  @Test
  public void fetchErrorsShownInWidgets() throws Exception
  {
    int port;
    // Binding and then closing a socket leaves a port that is most likely unbound, so connecting
    // to it is refused.
    try (ServerSocket closed = new ServerSocket(0))
    {
      port = closed.getLocalPort();
    }
    String[] paths = { "/text", "/missing", "/big", "/stream" };
    // One more widget than paths; the last one gets the closed port.
    int[] ids = new int[paths.length + 1];
    for (int i = 0; i < ids.length; i++)
    {
      ids[i] = widgets.createWidget(Widget.class, R.layout.widget);
      Config.setUrl(app, ids[i], i < paths.length ? url(paths[i]) : "http://127.0.0.1:" + port + "/");
    }
    // One broadcast updates every widget that has a URL.
    app.sendBroadcast(new Intent(Config.INTENT_UPDATE));
    idle(0);

    assertEquals("Grüß Gott", awaitText(ids[0]));
    assertEquals("Fehler: HTTP/1.1 404 Not Found", text(ids[1]));
    assertEquals("Download zu groß: " + (Config.MAX_RESPONSE + 1) + " byte", text(ids[2]));
    assertEquals("Download zu groß: mehr als " + Config.MAX_RESPONSE + " byte", text(ids[3]));
    assertTrue(text(ids[4]).contains("refused"));
  }

  /** Der Netzstatus startet und stoppt den Update-Service. */
  @Test
  public void networkStartsAndStopsService()
  {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    // Background data is on, so only the network state decides the service's state in the first
    // three steps.
    shadowOf(cm).setBackgroundDataSetting(true);

    shadowOf(cm).setActiveNetworkInfo(connected);
    app.sendBroadcast(change);
    idle(0);
    assertUpdateService(shadowOf(app).getNextStartedService());

    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
    app.sendBroadcast(change);
    idle(0);
    assertUpdateService(shadowOf(app).getNextStoppedService());

    shadowOf(cm).setActiveNetworkInfo(null);
    app.sendBroadcast(change);
    idle(0);
    assertUpdateService(shadowOf(app).getNextStoppedService());

    shadowOf(cm).setActiveNetworkInfo(connected);
    // A connected network with background data off must still stop the service and must not start
    // it.
    shadowOf(cm).setBackgroundDataSetting(false);
    app.sendBroadcast(new Intent(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
    idle(0);
    assertUpdateService(shadowOf(app).getNextStoppedService());
    assertNull(shadowOf(app).getNextStartedService());
  }
}
