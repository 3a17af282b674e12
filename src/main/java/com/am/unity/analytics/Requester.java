/*
 * Sends one analytics payload as a POST to Analytics.URL, with the shared Analytics.cookieString
 * as its Cookie header. The outcome is reported through Callback, and on error the payload is
 * handed back so the caller can hold on to it.
 */
package com.am.unity.analytics;

import android.content.Context;

import com.am.unity.utils.HttpRequest;

import java.util.HashMap;
import java.util.Map;

public class Requester extends HttpRequest
{
  private final Callback callback;
  private final String data;

  public Requester(Context context, String data, Callback callback)
  {
    super(context, Analytics.URL);
    this.data = data;
    this.callback = callback;
  }

  @Override
  public void request()
  {
    Map<String, String> header = new HashMap<String, String>();
    header.put("Cookie", Analytics.cookieString);
    sendPost(data, header);

    ANLog.instance.debug("Send post request to " + url);
    ANLog.instance.debug("DATA = " + data);
    // Logs only whether a cookie is present, never its value.
    ANLog.instance.debug("Cookie header = " + (header.get("Cookie") != null ? "<set>" : "null"));
  }

  @Override
  protected void onSuccess(String data)
  {
    ANLog.instance.debug("Obtain response " + data);
    callback.onSuccess();
  }

  @Override
  protected void onError(Error error, Exception exception)
  {
    ANLog.instance.debug("Error while sending request on url = " + url);
    ANLog.instance.debug("Error : " + error);
    callback.onError(data);
  }

  @Override
  protected void onRetryAttemptsFinished()
  {

  }

  public static interface Callback
  {
    public void onSuccess();

    public void onError(String data);
  }
}
