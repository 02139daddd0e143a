/*
 * Holds four display strings for an insurance offer.
 */
package com.xiaomi.mitv.shop2.model;

public class InsuranceInfo {
	public String mTitle;
	public String mDescription;
	public String mDetailTitle;
	public String mDetail;
}
