/*
 * Checks DeviceInfo under Robolectric screen and carrier configurations, changing the telephony
 * shadow between calls to show which values MobileInfo reads at call time. Screen qualifiers
 * decide between tablet and phone and set the default banner size. The network operator string or
 * the configuration supplies MCC and MNC, and LAC and cell id depend on the phone type.
 */
package com.am.unity.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
  private final Application application = RuntimeEnvironment.getApplication();

  /**
   * At mdpi, w800dp-h480dp is 800 by 480 pixels; the expected banner width of 480 equals the
   * shorter side.
   */
  @Test
  @Config(qualifiers = "w800dp-h480dp-normal-mdpi")
  public void normalScreenIsAPhoneWithABannerOnItsShorterSide()
  {
    DeviceInfo deviceInfo = new DeviceInfo(application);
    assertFalse(deviceInfo.isTablet());
    // Type 0 pairs with a phone here, and 1 with a tablet below.
    assertEquals(0, deviceInfo.getDeviceType());
    assertEquals(480, deviceInfo.getScreenInfo().getDefaultAMBannerWidth());
    assertEquals(75, deviceInfo.getScreenInfo().getDefaultAMBannerHeight());
  }

  @Test
  @Config(qualifiers = "large")
  public void largeScreenIsATablet()
  {
    DeviceInfo deviceInfo = new DeviceInfo(application);
    assertTrue(deviceInfo.isTablet());
    assertEquals(1, deviceInfo.getDeviceType());
  }

  @Test
  public void webViewUserAgentOffTheMainThreadIsEmpty() throws InterruptedException
  {
    final DeviceInfo deviceInfo = new DeviceInfo(application);
    final String[] userAgent = new String[1];
    Thread thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // Called on a thread of its own and joined, so the call is made off the main thread.
        userAgent[0] = deviceInfo.getWebViewUserAgent();
      }
    });
    thread.start();
    thread.join();
    assertEquals("", userAgent[0]);
  }

  @Test
  @Config(qualifiers = "mcc234-mnc15")
  public void mccAndMncSplitTheOperatorOrComeFromTheConfiguration()
  {
    DeviceInfo.MobileInfo mobileInfo = new DeviceInfo.MobileInfo(application);
    // Example: 310260 splits after three digits into 310 and 260; 3102 is not split, so the
    // configuration's 234 and 15 come back.
    telephony().setNetworkOperator("310260");
    assertEquals("310", mobileInfo.getMcc());
    assertEquals("260", mobileInfo.getMnc());
    telephony().setNetworkOperator("3102");
    assertEquals("234", mobileInfo.getMcc());
    assertEquals("15", mobileInfo.getMnc());
  }

  @Test
  public void lacAndCellIdAreReadOnGsmPhonesOnly()
  {
    GsmCellLocation cellLocation = new GsmCellLocation();
    cellLocation.setLacAndCid(7, 9);
    telephony().setCellLocation(cellLocation);
    // Built before the phone type is set, so MobileInfo must read the phone type on each call for
    // both halves to pass.
    DeviceInfo.MobileInfo mobileInfo = new DeviceInfo.MobileInfo(application);
    telephony().setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    assertEquals(7, mobileInfo.getLac());
    assertEquals(9, mobileInfo.getCellId());
    telephony().setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
    assertEquals(-1, mobileInfo.getLac());
    assertEquals(-1, mobileInfo.getCellId());
  }

  private ShadowTelephonyManager telephony()
  {
    return shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE));
  }
}
