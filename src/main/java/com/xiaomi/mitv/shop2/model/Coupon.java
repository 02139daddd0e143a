/*
 * One coupon as parsed from the server, with its value kept as text.
 */
package com.xiaomi.mitv.shop2.model;

public class Coupon {
  public static final String TYPE_MANUAL = "1";
  public static final String TYPE_AUTO = "2";
  public String title;
  public String code;
  public String value;
  public String usableRange;
  public String endTime;
  public String type = TYPE_MANUAL;
  public boolean is_available;

  /**
   * The value -1 means not yet parsed. If value cannot be parsed it stays -1, so parsing is
   * retried on each call.
   */
  float valueFloat = -1;

  public float getValueFloat() {
    if (valueFloat < 0) {
      try {
        valueFloat = Float.parseFloat(value);
      } catch (Exception ignore) {
      }
    }
    return valueFloat;
  }


}
