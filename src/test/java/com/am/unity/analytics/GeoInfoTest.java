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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

  /** GeoInfo builds its own Geocoder: this one answers with the address that a test sets. */
  @Implements(Geocoder.class)
  public static class GeocoderWithOneAddress
  {
    static Address address;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
    {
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

  private JSONObject getJSON() throws InterruptedException
  {
    final BlockingQueue<JSONObject> result = new LinkedBlockingQueue<JSONObject>();
    GeoInfo.getGeoInfo(application).getJSON(new GeoInfo.JSONListener()
    {
      @Override
      public void onGotJSON(JSONObject json)
      {
        result.add(json);
      }
    });
    return result.poll(10, TimeUnit.SECONDS);
  }

  @Test
  @Config(shadows = GeocoderWithOneAddress.class)
  public void lastNetworkLocationIsGeocoded() throws Exception
  {
    Location location = new Location(LocationManager.NETWORK_PROVIDER);
    location.setLatitude(52.5);
    location.setLongitude(13.25);
    location.setAccuracy(20);
    shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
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
    assertEquals("DE", json.getString("country_code"));
    assertEquals("Germany", json.getString("country_name"));
    assertEquals("Unter den Linden 1 10117 Berlin ", GeoInfo.getGeoInfo(application).getFullAddress());
  }

  @Test
  public void noLocationStillCallsTheListener() throws Exception
  {
    JSONObject json = getJSON();
    assertEquals("0.0", json.getString("latitude"));
    assertEquals("0.0", json.getString("longitude"));
    assertEquals("", json.getString("country_code"));
  }
}
