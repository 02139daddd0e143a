/*
 * Holds one static test flag that any caller can read or replace at any time.
 */
package com.xiaomi.mistatistic.sdk;

public class BuildSetting {

    private static boolean test = false;

    public static boolean isTest()
    {
    	return test;
    }

    public static void setTest(boolean test)
    {
    	BuildSetting.test = test;
    }
}
