/*
 * Holds one upgrade package's details, and every field defaults to an empty string rather than
 * null.
 */
package com.xiaomi.mitv.shop2.model;

public class UpgradeInfo {
  public String packageUrl = "";
  public String md5 = "";
  public String versionName = "";
  public String packageName = "";
  public String upgradePath = "";
  public String packagePath = "";
}
