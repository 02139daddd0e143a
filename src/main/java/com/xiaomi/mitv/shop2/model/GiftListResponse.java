/*
 * Holds an array of gift entries, each with time strings, plus a total count.
 */
package com.xiaomi.mitv.shop2.model;

public class GiftListResponse {
	public static class Gift {
		public String category;
		public String name;
		public String beginTime;
		public String endTime;
	}
	public Gift[] coupons;
	public int total;
}
