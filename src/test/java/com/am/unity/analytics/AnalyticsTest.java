/*
 * Each test starts the library against an HttpServer on a free local port. The server's handler
 * records every request into received and answers with status, which tests switch to 500 to make
 * sends fail. start() triggers onApplicationStart, drains the main looper and waits for the first
 * request. The tests cover the start payload and cookie, keeping a failed payload across stop and
 * start, and the Requester's attempt count.
 */
package com.am.unity.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs as UnityLifecycleListener joins them, against an analytics server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
  /** Each request as its Cookie header, a line break, and its body. */
  private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
  /**
   * Volatile because the test thread changes it while server threads read it.
   */
  private volatile int status = 200;
  private HttpServer server;
  private String url;
  private Context context;
  private File file;

  @Before
  public void setUp() throws IOException
  {
    context = RuntimeEnvironment.getApplication();
    file = new File(context.getFilesDir(), "kept");
    // Port 0 lets the system pick a free port, which is read back into url below.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler()
    {
      @Override
      public void handle(HttpExchange exchange) throws IOException
      {
        // A request without a Cookie header is recorded with the text null in its place.
        received.add(exchange.getRequestHeaders().getFirst("Cookie") + "\n" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
      }
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @After
  public void tearDown()
  {
    server.stop(0);
  }

  private String[] start(String sessionId) throws InterruptedException
  {
    UnityLifecycleListener.onApplicationStart(context, file.getPath(), "inner-1", url, sessionId);
    // Robolectric holds tasks posted to the main looper until it is idled, so start work posted
    // there runs only here.
    shadowOf(Looper.getMainLooper()).idle();
    // poll gives null after 10 seconds, so a missing request fails here with a
    // NullPointerException instead of hanging.
    return received.poll(10, TimeUnit.SECONDS).split("\n", 2);
  }

  @Test
  public void startPostsDeviceAndGeoWithTheSessionCookie() throws Exception
  {
    String[] request = start("s1");
    assertEquals("session_id=s1", request[0]);
    JSONObject payload = new JSONObject(request[1]);
    assertEquals("inner-1", payload.getString("inner_id"));
    JSONObject device = payload.getJSONObject("device");
    assertEquals(Build.MODEL, device.getString("model"));
    assertEquals("Android", device.getString("os"));
    assertEquals("en-US", device.getString("locale"));
    assertTrue(payload.getJSONObject("geo").has("latitude"));
  }

  @Test
  public void failedPayloadIsKeptAtStopAndResentAtNextStart() throws Exception
  {
    status = 500;
    String payload = start("s1")[1];
    // Stop is repeated because the failed attempts end on another thread at an unknown time, and a
    // stop before then finds nothing kept; there are at most 200 rounds of 50 ms, about 10
    // seconds.
    for (int i = 0; i < 200 && !file.exists(); i++)
    {
      UnityLifecycleListener.onApplicationStop();
      Thread.sleep(50);
    }
    assertTrue(file.exists());
    status = 200;
    received.clear();
    // The resent payload and the new one go out as separate requests in no fixed order, so both
    // bodies are taken.
    List<String> bodies = Arrays.asList(start("s2")[1], received.poll(10, TimeUnit.SECONDS).split("\n", 2)[1]);
    assertTrue(bodies.contains(payload));
    assertFalse(file.exists());
  }

  @Test
  public void requesterTriesThreeTimesThenHandsBackTheDataOnce() throws Exception
  {
    final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    Requester.Callback callback = new Requester.Callback()
    {
      @Override
      public void onSuccess()
      {
        results.add("success");
      }

      @Override
      public void onError(String data)
      {
        results.add(data);
      }
    };
    // Set by hand since no Analytics is constructed in this test.
    Analytics.URL = url;
    status = 500;
    new Requester(context, "data-1", callback).request();
    assertEquals("data-1", results.poll(10, TimeUnit.SECONDS));
    assertEquals(3, received.size());

    received.clear();
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    new Requester(context, "data-2", callback).request();
    assertEquals("data-2", results.poll(10, TimeUnit.SECONDS));
    // A second result within 200 ms would mean the data was handed back more than once.
    assertNull(results.poll(200, TimeUnit.MILLISECONDS));
    assertTrue(received.isEmpty());
  }
}
