/*
 * Groups one suite's id, title, description, product list and two prices, with the prices kept as
 * strings.
 */
package com.xiaomi.mitv.shop2.model;

import java.util.ArrayList;

public class PhoneSuite {

	public String commodity_id;// 当前商品的id
	public String description;// 套装描述
	public ArrayList<ProductInfoEx> products;// 商品列表
	public String title;// 套装标题
	public String mProductPrice;
	public String mSuitePrice;

}
