/*
 * Static helper: null becomes a non-null value, and other strings pass through unchanged.
 */
package com.am.unity.utils;

public class Strings
{
  /**
   * "" for null, so that no JSON key is dropped.
   */
  public static String safe(String value)
  {
    return value != null ? value : "";
  }
}
