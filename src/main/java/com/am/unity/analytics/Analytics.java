/*
 * At start, the constructor sets the process-wide URL and cookie and resends payloads left in the
 * file. It then chains the device lookup into the geo lookup and sends the combined payload
 * through a Requester. Requests that fail hand their data back through onError into an in-memory
 * list, and onStop appends that list to the file for the next start. Every new instance overwrites
 * the statics.
 */
package com.am.unity.analytics;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the start payload (device and geo facts) to the analytics server. Payloads whose send
 * failed are kept, written to the file at path on stop, one a line, and resent at the next start.
 */
public class Analytics implements Stoppable, Requester.Callback
{
  public static String URL;
  public static String cookieString;

  private final String path;
  /**
   * Guarded by this object's lock, which both onError and onStop take, so additions and the write
   * at stop never interleave.
   */
  private final List<String> kept = new ArrayList<String>();

  public Analytics(final Context context, String path, final String innerId, String url, String sessionId)
  {
    this.path = path;
    URL = url;
    cookieString = "session_id=" + sessionId;
    // Runs before the new send; kept lines whose resend fails again come back through onError and
    // are written at the next stop.
    resendKept(context);

    new DeviceInfo(context).getJSON(new DeviceInfo.JSONListener()
    {
      @Override
      public void onGotJSON(final JSONObject device)
      {
        GeoInfo.getGeoInfo(context).getJSON(new GeoInfo.JSONListener()
        {
          @Override
          public void onGotJSON(JSONObject geo)
          {
            JSONObject payload = new JSONObject();
            try
            {
              payload.put("inner_id", innerId);
              payload.put("device", device);
              payload.put("geo", geo);
            }
            catch (JSONException e)
            {
              // A failed put is only logged; the payload is still sent with the keys set so far.
              ANLog.instance.err("Error", e);
            }
            new Requester(context, payload.toString(), Analytics.this).request();
          }
        });
      }
    });
  }

  private void resendKept(Context context)
  {
    File file = new File(path);
    if (!file.exists())
      return;
    try
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
      for (String data; (data = reader.readLine()) != null; )
      {
        if (!data.isEmpty())
          new Requester(context, data, this).request();
      }
      reader.close();
      // Deleted once every line has been handed to a Requester, before any of those sends
      // finishes.
      file.delete();
    }
    catch (IOException e)
    {
      ANLog.instance.err(e);
    }
  }

  @Override
  public void onSuccess()
  {
  }

  @Override
  public synchronized void onError(String data)
  {
    kept.add(data);
  }

  @Override
  public synchronized void onStop()
  {
    if (kept.isEmpty())
      return;
    try
    {
      Writer writer = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
      for (String data : kept)
        writer.write(data + "\n");
      writer.close();
      // Cleared only after the write succeeds, so after an IOException the same lines are tried
      // again at the next stop.
      kept.clear();
    }
    catch (IOException e)
    {
      ANLog.instance.err(e);
    }
  }
}
