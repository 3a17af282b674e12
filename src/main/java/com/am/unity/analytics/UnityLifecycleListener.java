/*
 * Static entry points for Unity. onApplicationStart must run before onApplicationStop, which uses
 * the Analytics instance that the start call stores.
 */
package com.am.unity.analytics;

import android.content.Context;

public class UnityLifecycleListener
{

  private static Analytics analytics;

  public static void onApplicationStart(Context context, String path, String innerId, String url, String sessionId)
  {
    ANLog.instance.verbose();
    // Each start replaces the stored instance without stopping the previous one.
    analytics = new Analytics(context, path, innerId, url, sessionId);
  }

  public static void onApplicationStop()
  {
    analytics.onStop();
  }
}
