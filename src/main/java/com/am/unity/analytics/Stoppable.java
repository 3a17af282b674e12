/*
 * A single callback for objects that must act when the application stops.
 */
package com.am.unity.analytics;

public interface Stoppable
{
  public void onStop();
}
