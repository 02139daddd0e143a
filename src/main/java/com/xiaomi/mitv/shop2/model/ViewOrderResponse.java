/*
 * Turns an order-detail JSON text into a flat object. parse reads the header first and goes on
 * only when its code is zero. It then copies the body's address, region, invoice and price fields,
 * the products, the status traces and refund flag, the express data of the first delivery, a JD
 * order block and a cf info string. Products nested under a "list" object are flattened into one
 * Product each. Fields that parse never reaches stay null, 0 or false, while the products list and
 * status info keep their empty defaults.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewOrderResponse {
	/**
	 * Starts as a default header so that empty input still returns one; parse replaces it with the
	 * header read from the JSON.
	 */
	public CheckoutResponse.Header header = new CheckoutResponse.Header();

	public String orderId;
	/**
	 * Raw text of the body's delivers value; parse later reads the same key as an object to fill
	 * deliver_id and the express fields.
	 */
	public String delivers;
	public String add_time;
	public String order_status;
	public String province;
	public String province_id;
	public String city;
	public String city_id;
	public String district;
	public String district_id;
	public String area_id;
	public String address;
	public String consignee;
	public String zip;
	public String tel;
	public String best_time;
	public String invoice_type;
	public String invoice_type_name;
	public String invoice_title;
	public String shipment_expense;
	public String goods_amount;
	public String reduce_price;
	public String original_price;
	/**
	 * Holds both top-level products and the flattened entries of any product carrying a "list"
	 * object, in the order parse meets them.
	 */
	public List<Product> products = new ArrayList<Product>();
	public OrderStatusInfo info = new OrderStatusInfo();

	public String express_sn;
	public String express_name;
	/**
	 * Key of the first entry in the delivers object, in the order its keys iterator yields them;
	 * null when delivers is missing or empty.
	 */
	public String deliver_id;

	/**
	 * Stays null unless the body has a jd_order_info object, and parse fills only jd_address,
	 * status_info and addr.
	 */
	public JdOrderInfo jd_order_info;
	public String cfinfo;

	/**
	 * Set when the status info's next array holds "REFOUND_APPLY", compared ignoring case.
	 */
	public boolean canRefund;

	public static class OrderStatusInfo {
		public String info;
		/**
		 * Each Pair is a trace's (text, time), kept in JSON order.
		 */
		public List<Pair> traces = new ArrayList<Pair>();

		/**
		 * Walks the traces from the last one back and returns the first whose time is not exactly
		 * "0". For [(a, "t1"), (b, "0")] it skips b and returns (a, "t1"); with no traces, or only
		 * "0" times, it returns null.
		 */
		public Pair<String, String> getLatestStatus() {
			int size = traces.size();
			int index = size - 1;
			for (int i = index; i >= 0; --i) {
				Pair status = traces.get(i);
				if (((String) status.second).equals("0")) {
					continue;
				}
				return status;
			}
			return null;
		}
	}
	public static class JdServiceInfo{
		public long wareId;
		public long afsServiceId;
		public int customerExpect;
	}
	public static class JdOrderInfo{
		public String jdOrderId;
		public int status;
		public String addr;
		public long create_time;
		public String freight;
		public String mobile;
		public String orderPrice;
		public String orginalPrice;
		public String jd_address;
		public String status_info;
		public String deviceid;
	}
	public interface JDProductReturnStateListener{
		void onReturnStateChange(int state);
	}
	public static class Product {
		public String product_name;
		public String goods_id;
		public String jdChildOrderId;
		public int product_count;
		public String subtotal;
		public String image_url;
		public String product_shop_id;
		public String jd_sku;
		public String price;
		/**
		 * parse overwrites this with optLong, which gives 0 for a missing key, so -1 remains only
		 * on Products built without parse.
		 */
		public long afsServiceId = -1;
		/**
		 * Uses opt getters throughout, so missing keys give empty strings and a count of 0; the
		 * object passed in must not be null.
		 */
		public static Product parse(JSONObject object) {
			Product product = new Product();
			product.product_name = object.optString("product_name");
			product.goods_id = object.optString("goods_id");
			product.product_count = object.optInt("product_count", 0);
			product.subtotal = object.optString("subtotal");
			product.image_url = object.optString("image_url");
			product.product_shop_id = object.optString("product_shop_id");
			product.jd_sku = object.optString("jd_sku");
			product.price = object.optString("price");
			product.jdChildOrderId = object.optString("jdChildOrderId");
			product.afsServiceId = object.optLong("afsServiceId");
			return product;
		}

		/**
		 * Neither this state nor the listener is touched by parse.
		 */
		public int jd_return_state = 1;
		public JDProductReturnStateListener mListener;
	}

	/**
	 * Null or empty text returns a fresh instance with its default header and no body fields.
	 */
	public static ViewOrderResponse parse(String text) {
		ViewOrderResponse response = new ViewOrderResponse();
		if (TextUtils.isEmpty(text)) {
			return response;
		}
		try {
			JSONObject result = new JSONObject(text);
			response.header = CheckoutResponse.Header.parse(result);
			// A non-zero code means the server reported an error, so the body is not read.
			if (response.header.code != 0) {
				return response;
			}

			JSONObject body = result.optJSONObject("body");
			if (body == null) {
				// A missing body is marked with Integer.MIN_VALUE so the result reads as failed
				// even though the header code was 0.
				response.header.code = Integer.MIN_VALUE;
				return response;
			}

			response.orderId = body.optString("order_id");
			response.add_time = body.optString("add_time");
			response.order_status = body.optString("order_status");
			response.zip = body.optString("zipcode");
			response.consignee = body.optString("consignee");

			JSONObject province = body.optJSONObject("province");
			if (province != null) {
				response.province = province.optString("name");
				response.province_id = province.optString("id");
			}

			JSONObject city = body.optJSONObject("city");
			if (city != null) {
				response.city = city.optString("name");
				response.city_id = city.optString("id");
			}

			JSONObject district = body.optJSONObject("district");
			if (district != null) {
				response.district = district.optString("name");
				response.district_id = district.optString("id");
			}

			JSONObject area = body.optJSONObject("area");
			if (area != null) {
				response.area_id = area.optString("id");
			}

			response.address = body.optString("address");
			response.tel = body.optString("tel");
			response.best_time = body.optString("best_time");
			response.invoice_type_name = body.optString("invoice_type_name");
			response.invoice_title = body.optString("invoice_title");
			response.invoice_type = body.optString("invoice_type");

			response.shipment_expense = body.optString("shipment_expense");
			response.goods_amount = body.optString("goods_amount");

			response.reduce_price = body.optString("reduce_price");
			response.original_price = body.optString("original_price");

			response.delivers = body.optString("delivers");

			JSONArray product_array = body.optJSONArray("product");
			if (product_array != null) {
				int size = product_array.length();
				for (int i = 0; i < size; ++i) {
					// getJSONObject throws if an element is not an object; that aborts the rest of
					// parsing, but products added so far are kept.
					JSONObject product = product_array.getJSONObject(i);
					// A product with a "list" object stands for several sub-products. For {jd_sku:
					// "s", list: {"a": {...}, "b": {...}}} two Products are added, both with
					// jd_sku "s".
					JSONObject list = product.optJSONObject("list");
					if (list != null) {
						Iterator<String> iter = list.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							JSONObject sub_product = list.optJSONObject(key);
							Product sub_product_obj = Product
									.parse(sub_product);
							// The parent's jd_sku replaces the sub-product's own value, even when
							// the parent has none and this yields an empty string.
							sub_product_obj.jd_sku = product.optString("jd_sku");
							response.products.add(sub_product_obj);
						}
					} else {
						Product product_obj = Product.parse(product);
						response.products.add(product_obj);
					}
				}
			}

			JSONObject order_status_info = body
					.optJSONObject("order_status_info");
			if (order_status_info != null) {
				response.info.info = order_status_info.optString("info");

				JSONArray trace = order_status_info.optJSONArray("trace");
				if (trace != null) {
					int size = trace.length();
					for (int i = 0; i < size; ++i) {
						JSONObject trace_obj = trace.getJSONObject(i);
						// Text goes first and time second; getLatestStatus tests the second value.
						Pair pair = new Pair<String, String>(trace_obj
								.optString("text"), trace_obj.optString("time"));
						response.info.traces.add(pair);
					}
				}

				JSONArray next = order_status_info.optJSONArray("next");
				if (next != null) {
					int size = next.length();
					for (int i = 0; i < size; ++i) {
						String next_item = next.optString(i);
						// One match is enough, so the loop stops there.
						if ("REFOUND_APPLY".equalsIgnoreCase(next_item)) {
							response.canRefund = true;
							break;
						}
					}
				}
			}

			JSONObject delivers = body.optJSONObject("delivers");
			if (delivers != null) {
				Iterator<String> iter = delivers.keys();
				// Only the first delivery is read; any later keys are ignored.
				if (iter.hasNext()) {
					response.deliver_id = iter.next();
				}

				if (response.deliver_id != null) {
					JSONObject deliver = delivers
							.optJSONObject(response.deliver_id);
					if (deliver != null) {
						JSONObject express = deliver.optJSONObject("express");
						if (express != null) {
							response.express_sn = express
									.optString("express_sn");
							response.express_name = express
									.optString("express_name");
						}
					}
				}
			}

			JSONObject jd_order_info = body.optJSONObject("jd_order_info");
			if (jd_order_info != null) {

				response.jd_order_info = new JdOrderInfo();
				response.jd_order_info.jd_address = jd_order_info
						.optString("jd_address");
				response.jd_order_info.status_info = jd_order_info
						.optString("status_info");
				response.jd_order_info.addr = jd_order_info.optString("addr");
			}

			JSONObject cfinfo_obj = body.optJSONObject("cf");
			if (cfinfo_obj != null) {
				response.cfinfo = cfinfo_obj.optString("info");
			}

		} catch (JSONException e) {
			// Fields set before the failing step remain filled, and everything after it keeps its
			// default.
			e.printStackTrace();
		}
		return response;
	}
}
