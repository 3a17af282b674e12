/*
 * Keeps one process-wide record of the device's last known network location and its
 * reverse-geocoded address, and reports part of it as JSON. The first lookup runs on a background
 * thread. Once a location and address have been stored, later calls answer from the fields without
 * starting a thread. The lookup thread and the JSON builder both lock the instance, so a reader
 * never sees a lookup half-written. The listener runs on the lookup thread, or on the caller's
 * thread when the data is already cached.
 */
package com.am.unity.analytics;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoInfo
{

  private static GeoInfo geoInfo;
  private Context context;
  private double latitude;
  private double longitude;
  private float accuracy;
  private String countryCode;
  private String countryName;
  private String adminArea;
  private String locality;
  private String postalCode;
  private String fullAddress;

  /**
   * Set only after both the coordinates and the geocoding succeed, and never cleared. If geocoding
   * throws, the new coordinates stay stored but the flag stays false, so the next call tries
   * again.
   */
  private boolean haveLastLocation;

  private GeoInfo(Context context)
  {
    this.context = context;
  }

  public static synchronized GeoInfo getGeoInfo(Context context)
  {
    // Lazily created. The context from the first call is kept for the life of the process.
    if (geoInfo == null)
      geoInfo = new GeoInfo(context);
    return geoInfo;
  }

  public void getLastLocation(final GeoListener geoListener)
  {
    if (haveLastLocation)
    {
      geoListener.onGotLastLocation();
    }
    else
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          // One lookup at a time; one that waited here skips its own if the other found the location.
          synchronized (GeoInfo.this)
          {
            try
            {
              LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
              // Uses only the network provider's last known fix. When that fix is null, the fields
              // keep their previous values, which are zero and null before the first success.
              Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
              if (location != null && !haveLastLocation)
              {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                accuracy = location.getAccuracy();
                getGeoData();
                haveLastLocation = true;
              }
            }
            catch (Exception e)
            {
              ANLog.instance.err(e);
            }
          }
          // Called outside the lock on every path, including a failed lookup, so getJSON always
          // answers. Without a stored location, it reports "0.0" coordinates and empty strings.
          geoListener.onGotLastLocation();
        }
      }, "GetLastLocationThread").start();
    }
  }

  public String getLatitude()
  {
    return String.valueOf(latitude);
  }

  public String getLongitude()
  {
    return String.valueOf(longitude);
  }

  public String getAccuracy()
  {
    return String.valueOf(accuracy);
  }

  public String getAdminArea()
  {
    return adminArea != null ? adminArea : "";
  }

  public String getCountryCode()
  {
    // The country code is upper-cased, and an empty string is returned when there is none.
    return countryCode != null ? countryCode.toUpperCase() : "";
  }

  public String getCountryName()
  {
    return countryName != null ? countryName : "";
  }

  public String getFullAddress()
  {
    return fullAddress != null ? fullAddress : "";
  }

  public String getLocality()
  {
    return locality != null ? locality : "";
  }

  public String getPostalCode()
  {
    return postalCode != null ? postalCode : "";
  }

  public void getJSON(final JSONListener jsonListener)
  {

    GeoListener geoListener = new GeoListener()
    {
      @Override
      public void onGotLastLocation()
      {
        JSONObject jsonObject = new JSONObject();
        // Read under the lookup's lock, so the values all come from one lookup.
        synchronized (GeoInfo.this)
        {
          try
          {
            jsonObject.put("latitude", getLatitude());
            jsonObject.put("longitude", getLongitude());
            jsonObject.put("accuracy", getAccuracy());
            jsonObject.put("country_code", getCountryCode());
            jsonObject.put("country_name", getCountryName());
          }
          catch (JSONException e)
          {
            ANLog.instance.err("Error", e);
          }
        }
        jsonListener.onGotJSON(jsonObject);
      }
    };

    getLastLocation(geoListener);

  }

  private void getGeoData() throws IOException
  {
    Geocoder geocoder = new Geocoder(context, Locale.US);

    // Asks for one result and takes the first. An empty result list throws
    // IndexOutOfBoundsException, and an IOException from the geocoder propagates; both are caught
    // by the lookup thread.
    Address address = geocoder.getFromLocation(latitude, longitude, 1).get(0);
    adminArea = address.getAdminArea();
    countryCode = address.getCountryCode();
    countryName = address.getCountryName();
    locality = address.getLocality();
    postalCode = address.getPostalCode();
    StringBuilder stringBuilder = new StringBuilder();
    // getMaxAddressLineIndex() is the index of the last line, so it is included
    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
    {
      // Each line is followed by a space, so the full address ends with a trailing space.
      stringBuilder.append(address.getAddressLine(i)).append(" ");
    }
    fullAddress = stringBuilder.toString();
  }


  public static interface GeoListener
  {
    public void onGotLastLocation();
  }

  public static interface JSONListener
  {
    public void onGotJSON(JSONObject json);
  }
}
