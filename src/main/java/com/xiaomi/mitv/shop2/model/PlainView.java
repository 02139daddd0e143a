/*
 * Holds one image string, which PlainViewType pairs with a view type.
 */
package com.xiaomi.mitv.shop2.model;

public class PlainView {
	public String img;
}
