/*
 * Pairs a viewType string with a PlainView, forming the entries of ProductDetail.m_view.
 */
package com.xiaomi.mitv.shop2.model;

public class PlainViewType {
	public String viewType;
	public PlainView plainView;
}
