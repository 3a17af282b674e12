/*
 * Drives the process-wide GeoInfo with a shadow Geocoder and the LocationManager shadow's last
 * known network location, collecting listener results in queues that wait at most 10 seconds.
 * Before each test, reflection clears the private static geoInfo, so getGeoInfo builds a fresh
 * instance and nothing an earlier test left in it carries over. Renaming that field breaks every
 * test here.
 */
package com.am.unity.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class GeoInfoTest
{
  private final Application application = RuntimeEnvironment.getApplication();

  /**
   * GeoInfo builds its own Geocoder: this one answers with the address that a test sets, once
   * answer is counted down, and counts the lookups.
   */
  @Implements(Geocoder.class)
  public static class GeocoderWithOneAddress
  {
    /**
     * Static because Robolectric creates the shadow itself, out of the test's reach.
     */
    static Address address;
    /**
     * A count of zero makes await return at once, so lookups wait only in the test that replaces
     * it.
     */
    static CountDownLatch answer = new CountDownLatch(0);
    /**
     * Shared by all tests, so the counting test resets it first.
     */
    static final AtomicInteger lookups = new AtomicInteger();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws InterruptedException
    {
      lookups.incrementAndGet();
      // The timeout result is ignored: after 10 seconds the lookup answers anyway rather than
      // failing.
      answer.await(10, TimeUnit.SECONDS);
      return Collections.singletonList(address);
    }
  }

  @Before
  public void forgetTheProcessWideGeoInfo() throws ReflectiveOperationException
  {
    Field geoInfo = GeoInfo.class.getDeclaredField("geoInfo");
    geoInfo.setAccessible(true);
    geoInfo.set(null, null);
  }

  private void getJSON(final BlockingQueue<JSONObject> result)
  {
    GeoInfo.getGeoInfo(application).getJSON(new GeoInfo.JSONListener()
    {
      @Override
      public void onGotJSON(JSONObject json)
      {
        result.add(json);
      }
    });
  }

  private JSONObject getJSON() throws InterruptedException
  {
    BlockingQueue<JSONObject> result = new LinkedBlockingQueue<JSONObject>();
    getJSON(result);
    return result.poll(10, TimeUnit.SECONDS);
  }

  private void setLastKnownLocation(double latitude, double longitude)
  {
    Location location = new Location(LocationManager.NETWORK_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    // The accuracy of 20 comes back as the string 20.0.
    location.setAccuracy(20);
    shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
  }

  @Test
  @Config(shadows = GeocoderWithOneAddress.class)
  public void lastNetworkLocationIsGeocoded() throws Exception
  {
    // 52.5 and 13.25 are exact in binary, so their strings read back unchanged.
    setLastKnownLocation(52.5, 13.25);
    Address address = new Address(Locale.US);
    address.setCountryCode("de");
    address.setCountryName("Germany");
    address.setAddressLine(0, "Unter den Linden 1");
    address.setAddressLine(1, "10117 Berlin");
    GeocoderWithOneAddress.address = address;

    JSONObject json = getJSON();
    assertEquals("52.5", json.getString("latitude"));
    assertEquals("13.25", json.getString("longitude"));
    assertEquals("20.0", json.getString("accuracy"));
    // The lower-case code set above comes back upper-cased.
    assertEquals("DE", json.getString("country_code"));
    assertEquals("Germany", json.getString("country_name"));
    // Each address line is followed by one space, which leaves a trailing space at the end.
    assertEquals("Unter den Linden 1 10117 Berlin ", GeoInfo.getGeoInfo(application).getFullAddress());
  }

  @Test
  @Config(shadows = GeocoderWithOneAddress.class)
  public void twoCallsAtOnceLookUpOnce() throws Exception
  {
    setLastKnownLocation(48.25, 16.5);
    Address address = new Address(Locale.US);
    address.setCountryCode("AT");
    GeocoderWithOneAddress.address = address;
    // The latch keeps the first lookup waiting inside getFromLocation until both calls have been
    // made.
    GeocoderWithOneAddress.answer = new CountDownLatch(1);
    GeocoderWithOneAddress.lookups.set(0);

    BlockingQueue<JSONObject> result = new LinkedBlockingQueue<JSONObject>();
    getJSON(result);
    getJSON(result);
    GeocoderWithOneAddress.answer.countDown();
    for (int i = 0; i < 2; i++)
      assertEquals("AT", result.poll(10, TimeUnit.SECONDS).getString("country_code"));
    // One lookup for two calls: the second listener got the first lookup's result.
    assertEquals(1, GeocoderWithOneAddress.lookups.get());
  }

  @Test
  public void noLocationStillCallsTheListener() throws Exception
  {
    // With no Geocoder shadow and no last known location, the listener still fires, with 0.0
    // coordinates and an empty country code.
    JSONObject json = getJSON();
    assertEquals("0.0", json.getString("latitude"));
    assertEquals("0.0", json.getString("longitude"));
    assertEquals("", json.getString("country_code"));
  }
}
