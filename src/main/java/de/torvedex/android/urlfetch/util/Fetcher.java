/*
 * Downloads a URL with a GET request and returns the body as a string, refusing anything larger
 * than Config.MAX_RESPONSE bytes. check rejects non-200 responses and declared Content-Length
 * values above the limit before the body is read, and the read loop applies the same limit to the
 * bytes actually received. Every failure surfaces as an Exception whose message Updater passes on
 * to the widget, and the client's connection manager is shut down on every path.
 */
package de.torvedex.android.urlfetch.util;

import android.util.Log;

import de.torvedex.android.urlfetch.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Liest die Daten der URL.
 */
public class Fetcher
{
  /**
   * Fuer Debugging-Zwecke.
   */
  private final static String TAG = "urlfetch.fetcher";

  /**
   * Liest die Daten von der angegebenen URL.
   * @param url die URL.
   * @return die Daten.
   * @throws Exception
   */
  public static String fetch(String url) throws Exception
  {
    Log.d(TAG,"fetching " + url);
    
    // A new client is created per call; the finally block shuts it down, so no connection outlives
    // this method.
    DefaultHttpClient client = new DefaultHttpClient();
    try
    {
      HttpGet request = new HttpGet(url);
      HttpResponse response = client.execute(request);
    
      check(response);
    
      HttpEntity entity = response.getEntity();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      InputStream is = entity.getContent();
      byte[] buf = new byte[1024];
      int read = 0;
      while ((read = is.read(buf)) != -1)
      {
        // The limit is checked before writing: with the 4096-byte limit, four full 1024-byte reads
        // reach exactly 4096 and pass, while one more byte makes 4097 and aborts.
        if (bos.size() + read > Config.MAX_RESPONSE)
        {
          request.abort();
          Log.e(TAG,"download too large: more than " + Config.MAX_RESPONSE + " bytes");
          throw new Exception("Download zu groß: mehr als " + Config.MAX_RESPONSE + " byte");
        }
        bos.write(buf,0,read);
      }
      is.close();
      Log.d(TAG,"fetched " + bos.size() + " bytes");
      // ISO-8859-1 maps each byte to one char, so decoding never fails, whatever encoding the body
      // actually uses.
      return new String(bos.toByteArray(), "ISO-8859-1");
    }
    finally
    {
      // Gibt die Verbindung frei, auch bei einem Fehler
      client.getConnectionManager().shutdown();
    }
  }
  
  /**
   * Prueft, ob der Request OK ist.
   * @param response die Response.
   * @throws Exception
   */
  private static void check(HttpResponse response) throws Exception
  {
    // Statuscode pruefen
    StatusLine sl = response.getStatusLine();
    // Any code other than 200 fails, with the status line, for example "HTTP/1.1 404 Not Found",
    // as the message.
    if (sl.getStatusCode() != HttpStatus.SC_OK)
      throw new Exception("Fehler: " + sl.toString());
    
    Header[] headers = response.getHeaders("Content-Length");
    if (headers == null)
      return; // Nicht gesetzt. Jetzt zu pruefen wuerde keinen Sinn machen
    
    for (Header h:headers)
    {
      String value = h.getValue();
      if (value == null || value.length() == 0)
        continue;

      int length = 0;
      
      try
      {
        // A value that does not parse leaves length at 0, so only a readable size above the limit
        // is rejected here; the read loop still bounds the body.
        length = Integer.parseInt(h.getValue());
      }
      catch (Exception e)
      {
      }
      
      if (length > Config.MAX_RESPONSE)
      {
        Log.e(TAG,"download too large: " + length + " bytes");
        throw new Exception("Download zu groß: " + length + " byte");
      }
    }
  }
  
}
