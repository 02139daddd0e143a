/*
 * A full-screen popup lets the user pick an address on wheels for province, city and district,
 * plus an area wheel when mType is a four-level address type. Each wheel's adapter wraps the child
 * array of the region chosen on the wheel to its left, and selection listeners rebuild every wheel
 * to the right of the one that changed. Enter or D-pad center moves focus one wheel to the right.
 * On the last wheel it records the chosen chain in mCurrentRegion and dismisses, and callers read
 * that chain through getCurrentRegion. setCurrentLocation can preset the wheels from an existing
 * chain.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductDetail;
import com.xiaomi.mitv.shop2.model.Region;
import com.xiaomi.mitv.shop2.util.LocationManager;

public class SelectLocationWindow extends PopupWindow {
	private static final String TAG = "SelectLocationWindow";

	private final ViewGroup mRootView;
	
	/**
	 * Root of the region tree: child holds provinces, each province's child holds its cities, and
	 * so on. When null, no adapters are set and getCurrentRegion returns null.
	 */
	private LocationManager.AllLocations mAllLocations = null;
	
	private MyWheelView provinceView;
	
	private MyWheelView cityView;

	private MyWheelView districtView;

	private MyWheelView areaView;
	
	/**
	 * Wheels in left-to-right order, three or four of them depending on mType; dispatchKeyEvent
	 * moves focus along this order.
	 */
	private MyWheelView mAllWhellViews[];
	
	/**
	 * One Region per wheel, filled on confirmation or by setCurrentLocation.
	 */
	private Region mCurrentRegion[];
	
	private String mType;
	
	public Region[] getCurrentRegion(){
		// Returns null whenever no tree was supplied, even if setCurrentLocation has filled
		// mCurrentRegion.
		return mAllLocations == null ? null : mCurrentRegion;
	}
	
	/**
	 * 根据各滚轮当前选中项记录所选地区
	 */
	private void setCurrentRegion(){
		if(mAllLocations != null){
			// Each wheel's current item is used as an index into the previous level's child array,
			// e.g. province 2, city 0, district 5 gives child[2].child[0].child[5].
			Region currentProvince = mAllLocations.child[provinceView.getCurrentItem()];
			Region currentCity = currentProvince.child[cityView.getCurrentItem()];
			Region currentDistrict = currentCity.child[districtView.getCurrentItem()];
			
			if (ProductDetail.isFourLevelAddress(mType)) {
				Region currentAreaRegion = currentDistrict.child[areaView.getCurrentItem()];
				mCurrentRegion = new Region[]{ currentProvince, currentCity, currentDistrict, currentAreaRegion };
			} else {
				mCurrentRegion = new Region[]{ currentProvince, currentCity, currentDistrict };
			}
		}
	}
	
	public void setFocus(int initFocus) {
		// Values 0 to 3 map to the wheels from left to right; any other value leaves focus
		// unchanged.
		if (initFocus == 0) {
			provinceView.requestFocus();
		} else if (initFocus == 1) {
			cityView.requestFocus();
		} else if (initFocus == 2) {
			districtView.requestFocus();
		} else if (initFocus == 3) {
			areaView.requestFocus();
		}
	}
	/**
	 * 一个弹出式窗口
	 */
	public SelectLocationWindow(final Context context, LocationManager.AllLocations allLocations, String type, int initFocus, String title) {
		super(context);
		
		mType = type;
		
		mRootView = (ViewGroup)View.inflate(context, R.layout.location_selection_window, null);
		setContentView(mRootView);

		TextView mTitle = (TextView) mRootView.findViewById(R.id.select_location_title);
		if (!TextUtils.isEmpty(title)) {
			mTitle.setText(title);
		}
		
		// Four-level mode shows the area column and sets fixed widths: the same width for the
		// first three columns and a separate one for the area column.
		if (ProductDetail.isFourLevelAddress(mType)) {
			mRootView.findViewById(R.id.container).setBackgroundResource(R.drawable.background_selector_location_tv);
			mRootView.findViewById(R.id.area_container).setVisibility(View.VISIBLE);
			this.areaView = (MyWheelView) mRootView.findViewById(R.id.area);
			
			int mShowWidthPer  = getResources().getDimensionPixelSize(R.dimen.general_location_TextView_width_tv);
			int mShowWidthArea = getResources().getDimensionPixelSize(R.dimen.general_location_TextView_width_area_tv);
			
			View v = mRootView.findViewById(R.id.province_container);
			ViewGroup.LayoutParams para = v.getLayoutParams();
			para.width = mShowWidthPer;
			v.setLayoutParams(para);
			
			v = mRootView.findViewById(R.id.city_container);
			para = v.getLayoutParams();
			para.width = mShowWidthPer;
			v.setLayoutParams(para);
			
			v = mRootView.findViewById(R.id.district_container);
			para = v.getLayoutParams();
			para.width = mShowWidthPer;
			v.setLayoutParams(para);
			
			v = mRootView.findViewById(R.id.area_container);
			para = v.getLayoutParams();
			para.width = mShowWidthArea;
			v.setLayoutParams(para);
		}
		
		// The popup is sized to the whole display, so context must be an Activity or this cast
		// throws.
		DisplayMetrics metric = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);
		setHeight(metric.heightPixels);
		setWidth(metric.widthPixels);
		
		provinceView = (MyWheelView) mRootView.findViewById(R.id.province);
		cityView = (MyWheelView) mRootView.findViewById(R.id.city);
		districtView = (MyWheelView) mRootView.findViewById(R.id.district);

		// This array must list the wheels in on-screen order, because dispatchKeyEvent moves focus
		// to the next index.
		if (ProductDetail.isFourLevelAddress(mType)) {
			mAllWhellViews = new MyWheelView[]{ provinceView, cityView, districtView, areaView };
		} else {
			mAllWhellViews = new MyWheelView[]{ provinceView, cityView, districtView };
		}
		
		mRootView.invalidate();
		
		mAllLocations = allLocations;

		if(mAllLocations != null){
			setAdapter();
		}
		
		// Focus is set last, after every wheel has been looked up.
		setFocus(initFocus);
	}

	public void setAdapter(){

			// The initial adapters follow index 0 at each level: the first province, its first
			// city, and that city's first district.
			provinceView.setAdapter(new MyRegionWheelAdapter(mAllLocations.child));
			
			cityView.setAdapter(new MyRegionWheelAdapter(mAllLocations.child[0].child));
			
			districtView.setAdapter(new MyRegionWheelAdapter(mAllLocations.child[0].child[0].child));
			
			provinceView.setListener(new MyWheelView.MyWheelViewChangeSelectedListener(){

				@Override
				public void onSelectedChanged(int newValue) {
					Log.i(TAG, "onSelectedChanged: " + newValue);
					// After the city adapter is swapped, the district list is taken from whatever
					// item cityView reports. The area list is then taken the same way from
					// districtView.
					Region newProvince = mAllLocations.child[newValue];
					
					cityView.setAdapter(new MyRegionWheelAdapter(newProvince.child));
					
					Region city = newProvince.child[cityView.getCurrentItem()];
					
					districtView.setAdapter(new MyRegionWheelAdapter(city.child));
					
					if (ProductDetail.isFourLevelAddress(mType)) {
						Region district = city.child[districtView.getCurrentItem()];
						areaView.setAdapter(new MyRegionWheelAdapter(district.child));
					}
				}
				
			});
			
			cityView.setListener(new MyWheelView.MyWheelViewChangeSelectedListener(){

				@Override
				public void onSelectedChanged(int newValue) {
					// The province is read back from its wheel, because this listener only
					// receives the new city index.
					Region province = mAllLocations.child[provinceView.getCurrentItem()];
					Region city = province.child[newValue];
					
					districtView.setAdapter(new MyRegionWheelAdapter(city.child));
					if (ProductDetail.isFourLevelAddress(mType)) {
						Region district = city.child[districtView.getCurrentItem()];
						areaView.setAdapter(new MyRegionWheelAdapter(district.child));
					}
				}
				
			});
			
			// The area adapter and the district listener exist only in four-level mode, so
			// district changes refresh nothing in three-level mode.
			if (ProductDetail.isFourLevelAddress(mType)) {
				areaView.setAdapter(new MyRegionWheelAdapter(mAllLocations.child[0].child[0].child[0].child));
				
				districtView.setListener(new MyWheelView.MyWheelViewChangeSelectedListener(){

					@Override
					public void onSelectedChanged(int newValue) {
						Region provice = mAllLocations.child[provinceView.getCurrentItem()];
						Region city = provice.child[cityView.getCurrentItem()];
						Region district = city.child[newValue];
						areaView.setAdapter(new MyRegionWheelAdapter(district.child));
					}
					
				});
			}
	}
	
	/**
	 * WheelView 的 适配器
	 *
	 */
	public class MyRegionWheelAdapter implements MyWheelView.MyWheelAdapter{

		/**
		 * Labels come from Region.toString in array order, so a wheel's item index equals the
		 * index into this array, which setCurrentRegion relies on.
		 */
		final private Region[] regions;
		
		public MyRegionWheelAdapter(Region[] regions) {
			super();
			this.regions = regions;
		}

		@Override
		public int getItemsCount() {
			return regions.length;
		}

		@Override
		public String getItem(int index) {
			return regions[index].toString();
		}

	}
	
	/**
	 * Returns the position in mAllWhellViews of the wheel that has focus, or -1 if none has it.
	 */
	private int getCurrentViewIndex() {
		for (int i = 0; i < mAllWhellViews.length; ++i) {
			if (mAllWhellViews[i].hasFocus()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.i(TAG, "dispatchKeyEvent: " + event);
		boolean result = false;
		// Only the first key-down of Enter or center is handled. Key-ups and auto-repeats are
		// ignored, so a held key does not jump across several wheels.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) 
				&& event.getAction() == KeyEvent.ACTION_DOWN 
				&& event.getRepeatCount() == 0) {
			int index = getCurrentViewIndex();
			// Pressing on the last wheel confirms the selection; for example, on the third wheel
			// of a three-level window, index 2 equals length - 1.
			if (index == mAllWhellViews.length - 1) {
				setCurrentRegion();
				dismiss();
			} else {
				// When no wheel has focus, index is -1 and this focuses the first wheel.
				mAllWhellViews[index + 1].requestFocus();
			}
			result = true;
		} else {
			// All other keys, such as D-pad movement within a wheel, take the normal path.
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	
	/**
	 * match needs at least three regions, or four in four-level mode. Each entry must be a child
	 * of the one before it, and its index must be its position in the parent's child array.
	 */
	public void setCurrentLocation(Region[] match) {
		Log.i(TAG, "setCurrentLocation: " + match[0].region_name + match[1].region_name + match[2].region_name);
		if (ProductDetail.isFourLevelAddress(mType)) {
			mCurrentRegion = new Region[]{ match[0], match[1], match[2], match[3] };
			
			// The province is positioned first. Then each lower wheel gets the children of the
			// matched parent as its adapter, and only afterwards is its item set, so each index
			// refers to the new list.
			provinceView.setCurrentItem(mCurrentRegion[0].index);
			cityView.setAdapter(new MyRegionWheelAdapter(mCurrentRegion[0].child));
			districtView.setAdapter(new MyRegionWheelAdapter(mCurrentRegion[1].child));
			areaView.setAdapter(new MyRegionWheelAdapter(mCurrentRegion[2].child));
			
			cityView.setCurrentItem(mCurrentRegion[1].index);
			districtView.setCurrentItem(mCurrentRegion[2].index);
			areaView.setCurrentItem(mCurrentRegion[3].index);
		} else {
			mCurrentRegion = new Region[]{ match[0], match[1], match[2] };
			
			provinceView.setCurrentItem(mCurrentRegion[0].index);
			cityView.setAdapter(new MyRegionWheelAdapter(mCurrentRegion[0].child));
			districtView.setAdapter(new MyRegionWheelAdapter(mCurrentRegion[1].child));
			
			cityView.setCurrentItem(mCurrentRegion[1].index);
			Log.i(TAG, "setCurrentLocation index: " + mCurrentRegion[2].region_name + " index: " + mCurrentRegion[2].index);
			districtView.setCurrentItem(mCurrentRegion[2].index);
		}
		
	}
}
