/*
 * Holds a product listing: a total kept as a string and an array of ProductInfo.
 */
package com.xiaomi.mitv.shop2.model;

public class AllProductResponse {

	public String total;
	public ProductInfo[] data;
	
}
