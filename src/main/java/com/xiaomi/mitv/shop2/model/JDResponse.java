/*
 * Builds a stock-and-address reply from a JSON root. Items for a single area are collected with
 * their stock state, then the underscore-joined area id is split into province, city, country and
 * optional town ids. parse fills the items, description and freight, and then calls parseAddress.
 * The region helpers turn the same id and name strings into Region arrays: either placeholder rows
 * for the preload list, or a walk through a Region tree matched by id that records each match's
 * position.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.db.model.JDLocalAddressDAO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JDResponse {
	public static class JDItem {
		public int skuId;
		public int stockStateId;
		public String price;
		public String gid;
		
		public boolean isAvailable() {
			// Compares against the fixed stock state 33, and every other state counts as
			// unavailable.
			return stockStateId == 33;
		}
	}
	
	public String areaId;
	public String areaName;
	public String desc;
	public String freight;
	public String title;
	public JDLocalAddressDAO mLocalAddress;
	private Region[] mPreload;
	public List<JDItem> jdItemList = new ArrayList<JDItem>();
	
	/**
	 * These defaults hold until parseAddress finds an area id, and addressLevel then becomes the
	 * segment count.
	 */
	public int addressLevel = 3;
	public String provinceId = "-1";
	public String cityId = "-1";
	public String countryId = "-1";
	public String townId = "-1";
	public int firstUnmatched = -1;
	
	public int jdAvailableCount = 0;
	
	public static JDResponse parse(JSONObject root) {
		JDResponse result = new JDResponse();
		try {
            JSONArray results = root.optJSONArray("result");
            if (results != null) {
            	int len = results.length();
            	for (int i = 0; i < len; i++) {
            		JSONObject jsonObject = results.optJSONObject(i);
            		if (jsonObject != null) {
            			JDItem item = new JDItem();
            			// The first object fixes the area. For example, area ids 1_2_3, 1_2_3 and
            			// 4_5_6 keep the first two items and skip the third. A missing areaId
            			// becomes an empty string, which then becomes the area to match.
            			if (result.areaId == null) {
            				result.areaId = jsonObject.optString("areaId");
            				result.areaName = jsonObject.optString("areaName");
            			} else {
            				// skip items outside the selected area
            				if (!result.areaId.equalsIgnoreCase(jsonObject.optString("areaId"))) {
            					continue;
            				}
            			}
            			// getInt throws when the stock state is missing or not numeric, and the
            			// catch turns the whole parse into null.
            			item.stockStateId = jsonObject.getInt("stockStateId");
            			item.price = jsonObject.optString("jdPrice");
            			item.skuId = jsonObject.optInt("skuId");
            			item.gid = jsonObject.optString("goodsId");
            			result.jdItemList.add(item);
            			if (item.isAvailable()) {
            				result.jdAvailableCount++;
            			}
            		}
            	}
            }
            result.desc = root.optString("desc");
            result.freight = root.optString("freight", "0");
            // Runs after the item loop so that areaId is already known.
            result.parseAddress();
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	public boolean isAvailable() {
		boolean result = false;
		// True if any item is available, and an empty list gives false.
		for (JDItem item : jdItemList) {
			result |= item.isAvailable();
		}
		return result;
	}

	public JDItem findJDItem(String gid) {
		for (JDItem item : jdItemList) {
			// Returns the first item whose gid matches ignoring case, or null if none does.
			if (item.gid.equalsIgnoreCase(gid)) {
				return item;
			}
		}
		
		return null;
	}
	
	public void parseAddress() {
		if (!TextUtils.isEmpty(areaId)) {
			// 1_2_3_4 gives level 4 and town 4, while 1_2_3 gives level 3 and leaves townId at -1.
			// An empty area id keeps all the defaults.
			String[] areas = areaId.split("_");
			if (areas != null) {
				addressLevel = areas.length;
				provinceId = areas[0];
				cityId = areas[1];
				countryId = areas[2];
				if (areas.length == 4) {
					townId = areas[3];
				}
			}
		}
	}
	
	private Region findRegionName(Region[] regions, String id) {
		if (regions != null) {
			for (Region region : regions) {
				if (region.region_id.equalsIgnoreCase(id)) {
					return region;
				}
			}
		}
		
		return null;
	}
	
	public boolean isAddressValid() {
		if (!TextUtils.isEmpty(areaId)) {
			String[] areas = areaId.split("_");
			if (areas != null) {
				int len = areas.length;
				for (int i = 0; i < len; i++) {
					// Stops at the first "0" segment, so 1_0_0 records index 1 and returns false.
					// firstUnmatched is untouched on success.
					if ("0".equalsIgnoreCase(areas[i])) {
						firstUnmatched = i;
						return false;
					}
				}
				
				return true;
			} 
		}
		
		return false;
	}
	
	public String getAddressType() {
		return (addressLevel == 4) ? "jd_4" : "jd_3";
	}
	
	public Region[] getPreloadRegions() {
		// A non-null result is cached, while a null one is recomputed on the next call.
		return (mPreload != null) ? mPreload : (mPreload = parsePreLoadRegions());
	}
	
	private Region[] parsePreLoadRegions() {
		Region[] result = null;
		String[] areas = areaId.split("_");
		if (areas != null) {
			String[] areaNames = areaName.split("_");
			if (areaNames != null) {
				int len = areas.length;
				// Only three or four id segments with the same number of names produce regions,
				// and other shapes log and return null.
				if (len == 3 || len == 4) {
					if (len != areaNames.length) {
						Log.i("JDResponse", "len2");
					} else {
						// Ids 1_0_5 with names A_B_C become 1_0_0, giving regions 1/A, -1/__ and
						// -1/__.
						preHandleArea(areas);
						preHandleArea(areaNames);
						
						result = new Region[len];
						for (int i = 0; i < len; i++) {
							Region r = new Region();
							if (!areas[i].equalsIgnoreCase("0")) {
								r.region_id = areas[i];
								r.region_name = areaNames[i];
							} else {
								r.region_id = "-1";
								r.region_name = "__";
							}
							
							result[i] = r;
						}
					}
				} else {
					Log.i("JDResponse", "len");
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Follows the first child at each level, appending each visited region, and childs must be
	 * non-empty.
	 */
	private void parsePreloadRegion(Region[] childs, List<Region> result) {
		result.add(childs[0]);
		if (childs[0].child != null && childs[0].child.length > 0) {
			parsePreloadRegion(childs[0].child, result);
		}
	}
	
	/**
	 * Matches the province, city and district ids from dao level by level, and when dao has an
	 * area that must match too. Any miss returns null.
	 */
	private Region[] getUsedAddress(Region[] root, JDLocalAddressDAO dao) {
		if (dao != null) {
			Region province = findReginById(root, dao.getProvince());
			if (province != null) {
				Region city = findReginById(province.child, dao.getCity());
				if (city != null) {
					Region district = findReginById(city.child, dao.getDistrict());
					if (district != null) {
						if (dao.getArea() == null) {
							return new Region[] {province, city, district};
						} else {
							Region area = findReginById(district.child, dao.getArea());
							if (area != null) {
								return new Region[] {province, city, district, area};
							}
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Records the match's position in region.index as a side effect.
	 */
	private Region findReginById(Region[] child, String id) {
		if (child != null) {
			for (int i = 0; i < child.length; i++) {
				Region region = child[i];
				if (region.region_id.equalsIgnoreCase(id)) {
					region.index = i;
					return region;
				}				
			}
		}
		
		return null;
	}
	
	private void preHandleArea(String[] areas) {
		int len = areas.length;
		// Reads the already updated previous slot, so a single "0" cascades: 1_0_5_6 becomes
		// 1_0_0_0.
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				if ("0".equalsIgnoreCase(areas[i - 1])) {
					areas[i] = "0";
				}
			}
		}
	}
	
	/**
	 * Narrows each level to the single matching region and recurses into its children, rewriting
	 * r.child. A "0" id or no match returns the level unchanged, so ids 1 and 2 return [region 1]
	 * whose child is [region 2].
	 */
	private Region[] findRegion2(String[] areas, int i, Region[] child) {
		String id = areas[i];
		if (!"0".equalsIgnoreCase(id)) {
			for (Region r : child) {
				if (r.region_id.equalsIgnoreCase(id)) {
					if (i < areas.length - 1) {
						r.child = findRegion2(areas, i + 1, r.child);
					}
					return new Region[] {
						r
					};
				}
			}
		}
		
		return child;
	}
}
