/*
 * Two throttle states, named in level-change action-bar alerts.
 */
package com.example.aitpscontrol;

public enum ThrottleLevel {
  NORMAL,
  THROTTLED
}
