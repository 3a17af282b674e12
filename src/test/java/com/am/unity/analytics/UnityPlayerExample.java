/*
 * Runs one full start and stop against whatever server the url property names, with no assertions,
 * so the test passes unless something throws. A connected Wi-Fi network is set first, the main
 * looper is drained after start, and a fixed wait gives the request threads time before stop
 * writes any failed payloads to path.
 */
package com.am.unity.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Does Unity's part, and no more: starts the library, lets it send, and stops it. Robolectric
 * stands in for the device. Run as the README says, with -Dpath, -DinnerId, -Durl and -DsessionId.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerExample
{
  @Test
  public void startAndStop() throws InterruptedException
  {
    Application application = RuntimeEnvironment.getApplication();
    // Without an active connected network, every HttpRequest attempt is skipped as NO_NETWORK.
    shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

    // System.getProperty gives null for any property not passed.
    UnityLifecycleListener.onApplicationStart(application, System.getProperty("path"), System.getProperty("innerId"),
        System.getProperty("url"), System.getProperty("sessionId"));
    shadowOf(Looper.getMainLooper()).idle();
    // A send still running when stop is called is kept only in memory if it then fails, so it
    // never reaches the file.
    Thread.sleep(3000);
    UnityLifecycleListener.onApplicationStop();
  }
}
