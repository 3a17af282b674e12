/*
 * Routes all library logging through the shared instance to the Android log under one tag;
 * err(Throwable) uses the exception's text as its message and logs its stack trace too.
 */
package com.am.unity.analytics;

import android.util.Log;

/**
 * The library's log. Debug output is written only after verbose() was called; warnings and errors
 * are always written.
 */
public class ANLog
{
  public static final ANLog instance = new ANLog();
  private static final String TAG = "Analytics";
  /**
   * Volatile, so a switch made on one thread is seen by debug() on others.
   */
  private volatile boolean verbose;

  public void verbose()
  {
    verbose = true;
  }

  public void debug(String message)
  {
    if (verbose)
      Log.d(TAG, message);
  }

  public void warn(Throwable e)
  {
    Log.w(TAG, e);
  }

  public void err(String message)
  {
    Log.e(TAG, message);
  }

  public void err(Throwable e)
  {
    err(String.valueOf(e), e);
  }

  public void err(String message, Throwable e)
  {
    Log.e(TAG, message, e);
  }
}
