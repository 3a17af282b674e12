/*
 * Subclasses decide what request() sends and call sendPost, whose background thread runs the
 * attempt loop while post performs one HTTP exchange per attempt. All three callbacks run on that
 * background thread, never on the caller's, and each sendPost call ends either in onSuccess alone
 * or in onError followed by onRetryAttemptsFinished.
 */
package com.am.unity.utils;

import android.content.Context;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * An HTTP POST sent on a thread of its own, in up to three attempts. A 2xx answer ends in
 * onSuccess; when every attempt has failed, onError gets the last attempt's error, then
 * onRetryAttemptsFinished is called.
 */
public abstract class HttpRequest
{
  /**
   * Attempts skipped for lack of network count too, and there is no pause between attempts.
   */
  private static final int ATTEMPTS = 3;
  private final Context context;
  protected final String url;

  public enum Error
  {
    NO_NETWORK, IO, BAD_RESPONSE
  }

  public HttpRequest(Context context, String url)
  {
    this.context = context;
    this.url = url;
  }

  public abstract void request();

  protected abstract void onSuccess(String response);

  protected abstract void onError(Error error, Exception exception);

  protected abstract void onRetryAttemptsFinished();

  protected void sendPost(final String data, final Map<String, String> header)
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        Error error = null;
        Exception exception = null;
        for (int attempt = 0; attempt < ATTEMPTS; attempt++)
        {
          // Reset each round so that a last attempt ending in NO_NETWORK or BAD_RESPONSE does not
          // report an IOException from an earlier one.
          exception = null;
          NetworkInfo networkInfo = Connectivity.getNetworkInfo(context);
          if (networkInfo == null || !networkInfo.isConnected())
          {
            error = Error.NO_NETWORK;
            continue;
          }
          try
          {
            String response = post(data, header);
            if (response != null)
            {
              onSuccess(response);
              return;
            }
            error = Error.BAD_RESPONSE;
          }
          catch (IOException e)
          {
            error = Error.IO;
            exception = e;
          }
        }
        // Example: IO, then NO_NETWORK, then BAD_RESPONSE ends in onError(BAD_RESPONSE, null),
        // followed by onRetryAttemptsFinished.
        onError(error, exception);
        onRetryAttemptsFinished();
      }
    }, "HttpRequestThread").start();
  }

  /**
   * The response body of a 2xx answer, or null for any other status.
   */
  private String post(String data, Map<String, String> header) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try
    {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      // header must not be null; each entry becomes one request property.
      for (Map.Entry<String, String> entry : header.entrySet())
        connection.setRequestProperty(entry.getKey(), entry.getValue());
      OutputStream out = connection.getOutputStream();
      out.write(data.getBytes("UTF-8"));
      out.close();
      int status = connection.getResponseCode();
      // getResponseCode does not throw for a 4xx or 5xx status, so those end here as null and
      // count as BAD_RESPONSE.
      if (status < 200 || status > 299)
        return null;
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int count; (count = in.read(buffer)) != -1; )
        body.write(buffer, 0, count);
      in.close();
      // Decoded as UTF-8 whatever charset the answer declares.
      return body.toString("UTF-8");
    }
    finally
    {
      // Runs on every path, including when an IOException is thrown.
      connection.disconnect();
    }
  }
}
