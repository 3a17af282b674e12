/*
 * Gathers device, locale, clock, screen and telephony facts for analytics and packs a subset of
 * them into one JSON object. Most facts are static reads of Locale, Build, TimeZone and System.
 * Instance methods use the Context stored at construction, and the constructor builds a ScreenInfo
 * snapshot and a MobileInfo reader from it. Screen metrics are fixed when the object is built,
 * while telephony values are read again on each call. getJSON posts its work to the main looper so
 * the WebView user agent can be read there, then collects fields from this class and MobileInfo
 * and hands the object to the listener on the main thread.
 */
package com.am.unity.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.am.unity.utils.Connectivity;
import com.am.unity.utils.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class DeviceInfo
{
  private MobileInfo mobileInfo;
  private ScreenInfo screenInfo;
  private Context context;
  private String webViewUserAgent;

  public DeviceInfo(Context context)
  {
    this.context = context;
    mobileInfo = new MobileInfo(context);
    screenInfo = new ScreenInfo(context);
  }

  public static String getDefaultLocale()
  {
    // Locale.toString joins language and country with an underscore, for example "en_US", and the
    // replace turns this into "en-US". Every underscore is replaced, so a variant part is
    // hyphenated too.
    return Locale.getDefault().toString().replace("_", "-");
  }

  public static String getDefaultCountryName()
  {
    // The country name is always rendered in English, so a German locale gives "Germany" rather
    // than "Deutschland". It is empty when the locale has no country.
    return Locale.getDefault().getDisplayCountry(Locale.US);
  }

  public static String getDefaultCountryCode()
  {
    return Locale.getDefault().getCountry();
  }

  public static String getDefaultLanguage()
  {
    return Locale.getDefault().getLanguage();
  }

  public static String getDefaultISO3CountryCode()
  {
    return Locale.getDefault().getISO3Country();
  }

  public static String getDefaultISO3Language()
  {
    return Locale.getDefault().getISO3Language();
  }

  public static String getDeviceOsVersion()
  {
    return Build.VERSION.RELEASE;
  }

  public static String getDeviceManufacture()
  {
    return Build.MANUFACTURER;
  }

  public static String getDeviceModel()
  {
    return Build.MODEL;
  }

  public static String getDeviceProduct()
  {
    return Build.PRODUCT;
  }

  public static int getDeviceApiVersion()
  {
    return Build.VERSION.SDK_INT;
  }

  public static String getDeviceSerial()
  {
    String serial = null;
    try
    {
      // SERIAL is a static field, so get() takes no instance. Any reflection failure is logged and
      // null is returned.
      serial = (String) Build.class.getDeclaredField("SERIAL").get(null);
    }
    catch (Exception e)
    {
      ANLog.instance.warn(e);
    }

    return serial;
  }

  public static String getDeviceTimeZoneOffset()
  {
    String timeZoneOffset = null;
    // The offset is formatted for the current moment, so it reflects any daylight saving in effect
    // now rather than the zone's standard offset.
    SimpleDateFormat format = new SimpleDateFormat("ZZZZZ");
    TimeZone tz = TimeZone.getDefault();
    // If no default zone is returned, the method returns null.
    if (tz != null)
    {
      format.setTimeZone(tz);
      timeZoneOffset = format.format(new Date());
    }
    return timeZoneOffset;
  }

  public static String getDeviceTimeZoneId()
  {
    String timeZoneId = null;
    TimeZone tz = TimeZone.getDefault();
    if (tz != null)
    {
      timeZoneId = tz.getID();
    }
    return timeZoneId;
  }

  public static String getSystemUserAgent()
  {
    // Returns null when the http.agent property is not set.
    return System.getProperty("http.agent");
  }

  public String getWebViewUserAgent()
  {
    // A WebView may only be created on the main thread, and a new one is built on every such call.
    // On any other thread the cached field is reset to an empty string and an error is logged.
    // Either way the field holds only the result of the latest call.
    if (checkThread())
    {
      webViewUserAgent = new WebView(context).getSettings().getUserAgentString();
    }
    else
    {
      webViewUserAgent = "";
      ANLog.instance.err("WebView userAgent = null, call this method from ui");
    }
    return webViewUserAgent;
  }

  private boolean checkThread()
  {
    // Threads without a looper get null from myLooper, so they count as off the main thread.
    return Looper.myLooper() == Looper.getMainLooper();
  }

  public static String getAndroidId(Context context)
  {
    String androidId = null;
    try
    {
      // Any Throwable from the lookup is logged and null is returned.
      androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    catch (Throwable e)
    {
      ANLog.instance.warn(e);
    }

    return androidId;
  }

  public String getAndroidId()
  {
    return getAndroidId(context);
  }

  public static int getOrientation(Context context)
  {
    // Returns a Configuration orientation constant such as ORIENTATION_PORTRAIT (1) or
    // ORIENTATION_LANDSCAPE (2).
    return context.getResources().getConfiguration().orientation;
  }

  public int getOrientation()
  {
    return getOrientation(context);
  }

  public static long getSystemTime()
  {
    return System.currentTimeMillis();
  }

  public static long getSystemTimeInSeconds()
  {
    // Integer division drops the milliseconds, so 1700000000999 ms becomes 1700000000 s.
    return System.currentTimeMillis() / 1000;
  }

  public boolean isTouchSupport()
  {
    PackageManager packageManager = context.getPackageManager();
    // Returns false when no package manager is available.
    return packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
  }

  public MobileInfo getMobileInfo()
  {
    return mobileInfo;
  }

  public ScreenInfo getScreenInfo()
  {
    return screenInfo;
  }

  public static class ScreenInfo
  {
    private int screenWidth;
    private int screenHeight;
    private float density;
    private int densityDpi;
    /**
     * Derived from the shorter screen side at construction and not updated later, for example
     * after a rotation.
     */
    private int defaultAMBannerWidth;
    private int defaultAMBannerHeight;

    public ScreenInfo(Context context)
    {
      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      display.getMetrics(metrics);
      screenWidth = metrics.widthPixels;
      screenHeight = metrics.heightPixels;
      density = metrics.density;
      densityDpi = metrics.densityDpi;
      // Banner spans the shorter screen side and keeps a 320x50 aspect ratio
      defaultAMBannerWidth = screenWidth <= screenHeight ? screenWidth : screenHeight;
      // Multiplying before dividing keeps the integer result precise. A 1080x1920 screen gives a
      // width of 1080 and a height of 1080*50/320 = 168, truncated from 168.75.
      defaultAMBannerHeight = defaultAMBannerWidth * 50 / 320;
    }

    public int getScreenWidth()
    {
      return screenWidth;
    }

    public int getScreenHeight()
    {
      return screenHeight;
    }

    public int getDefaultAMBannerWidth()
    {
      return defaultAMBannerWidth;
    }

    public int getDefaultAMBannerHeight()
    {
      return defaultAMBannerHeight;
    }

    public int getDensityDpi()
    {
      return densityDpi;
    }

    public float getDensity()
    {
      return density;
    }
  }

  /**
   * Reads telephony values on every call. The telephony service may be missing, and each getter
   * falls back to -1, an empty string or configuration values when it is.
   */
  public static class MobileInfo
  {
    private Context context;
    private TelephonyManager telephonyManager;

    public MobileInfo(Context context)
    {
      this.context = context;
      telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public int getLac()
    {
      // -1 means no GSM cell location is known. Non-GSM phone types also return -1, and the cast
      // is reached only when the phone type is GSM.
      int lac = -1;
      if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
      {
        GsmCellLocation cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
        if (cellLocation != null)
        {
          lac = cellLocation.getLac();
        }
      }
      return lac;
    }

    public int getCellId()
    {
      int cellId = -1;
      if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
      {
        GsmCellLocation cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
        if (cellLocation != null)
        {
          cellId = cellLocation.getCid();
        }
      }
      return cellId;
    }

    public String getCarrierName()
    {
      // Returns an empty string when there is no telephony service.
      return telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "";
    }

    public String getNetworkOperator()
    {
      return telephonyManager != null ? telephonyManager.getNetworkOperator() : "";
    }

    public String getMcc()
    {
      String mcc = null;
      String networkOperator = getNetworkOperator();
      // The operator string is MCC followed by MNC, so "310260" gives MCC "310". Strings of four
      // or fewer characters, including the empty one, fall through to the configuration value,
      // which is 0 when undefined.
      if (networkOperator.length() > 4)
        mcc = networkOperator.substring(0, 3);

      if (mcc == null)
        mcc = Integer.toString(context.getResources().getConfiguration().mcc);

      return mcc;
    }

    public String getMnc()
    {
      String mnc = null;
      String networkOperator = getNetworkOperator();
      // The MNC is everything after the first three characters, so both lengths work: "310260"
      // gives "260" and "26201" gives "01".
      if (networkOperator.length() > 4)
        mnc = networkOperator.substring(3);

      if (mnc == null)
        mnc = Integer.toString(context.getResources().getConfiguration().mnc);

      return mnc;
    }

    public int getConnectionType()
    {
      return getConnectionType(context);
    }

    public static int getConnectionType(Context context)
    {
      // Returns a ConnectivityManager network type constant. If the lookup or reading its type
      // throws any exception, the exception is logged and -1 is returned.
      int type = -1;
      try
      {
        NetworkInfo info = Connectivity.getNetworkInfo(context);
        type = info.getType();
      }
      catch (Exception e)
      {
        ANLog.instance.warn(e);
      }
      return type;
    }
  }
  public static interface JSONListener
  {
    public void onGotJSON(JSONObject jsonObject);
  }

  public int getDeviceType()
  {
    // Returns 1 for a tablet and 0 otherwise.
    return isTablet() ? 1 : 0;
  }

  public boolean isTablet()
  {
    // The mask keeps only the screen size class. The size constants increase from SMALL to XLARGE,
    // so both LARGE and XLARGE count as tablets.
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  public void getJSON(final JSONListener jsonListener)
  {
    // Posted to the main looper because getWebViewUserAgent works only there. The listener
    // therefore runs on the main thread and always after this method returns, even when it is
    // called from the main thread.
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        JSONObject dataJsonObject = new JSONObject();
        // If a put throws, the remaining fields are skipped, but the listener still receives the
        // partly filled object.
        try
        {
          dataJsonObject.put("uniq_id", Strings.safe(getAndroidId()));
          dataJsonObject.put("user_agent", Strings.safe(getWebViewUserAgent()));
          dataJsonObject.put("model", Strings.safe(getDeviceModel()));
          dataJsonObject.put("manufacture", Strings.safe(getDeviceManufacture()));
          dataJsonObject.put("os", Strings.safe("Android"));
          dataJsonObject.put("os_version", Strings.safe(getDeviceOsVersion()));
          dataJsonObject.put("locale", Strings.safe(getDefaultLocale()));
          dataJsonObject.put("timezone_offset", Strings.safe(getDeviceTimeZoneOffset()));
          dataJsonObject.put("timezone_id", Strings.safe(getDeviceTimeZoneId()));
          // system_time is in seconds, not milliseconds.
          dataJsonObject.put("system_time", getSystemTimeInSeconds());
          dataJsonObject.put("carrier_name", Strings.safe(mobileInfo.getCarrierName()));
          dataJsonObject.put("connection_type", mobileInfo.getConnectionType());
          dataJsonObject.put("orientation", getOrientation());
          dataJsonObject.put("type", getDeviceType());
        }
        catch (JSONException e)
        {
          ANLog.instance.err("Error", e);
        }

        jsonListener.onGotJSON(dataJsonObject);
      }
    });


  }
}
