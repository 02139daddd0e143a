/*
 * Runs the checkout screen for one product. It reads its launch arguments and takes a
 * CheckoutResponse from the ProductManager singleton, or builds a fake one for anonymous buying.
 * It then fills the product, price, delivery, invoice, address and add-on check box views, and
 * wires D-pad and click handlers that open helper activities. Their results come back through
 * onActivityResult, which sets check boxes and calls refreshPrice, which either recomputes from
 * the local fake cart list or re-requests the checkout and passes the reply to updateUI. The
 * CheckoutResponse held by ProductManager is the shared state every path reads and changes, so
 * server replies are copied into it before views are redrawn. Count changes and the submit button
 * branch on the mode flags (crowd funding, anonymous, mOnlyJDBuy, mIsAutoMiaoSha) to different
 * request classes, and view changes made from request callbacks are posted with runOnUiThread.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.AddAddressActivity;
import com.xiaomi.mitv.shop2.AddressActivity;
import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.AutoMiaoShaPayActivity;
import com.xiaomi.mitv.shop2.BaseActivity;
import com.xiaomi.mitv.shop2.BaseLoadingActivity;
import com.xiaomi.mitv.shop2.CFPayActivity;
import com.xiaomi.mitv.shop2.CheckoutActivity;
import com.xiaomi.mitv.shop2.CouponActivity;
import com.xiaomi.mitv.shop2.DeliverTimeActivity;
import com.xiaomi.mitv.shop2.InsuranceActivity;
import com.xiaomi.mitv.shop2.InvoiceActivity;
import com.xiaomi.mitv.shop2.JDActivity;
import com.xiaomi.mitv.shop2.PhoneSuiteActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.ShopCartActivity;
import com.xiaomi.mitv.shop2.WallMountActivity;
import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.CFCheckoutResponse;
import com.xiaomi.mitv.shop2.model.CartResponse;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.ProductDetail;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.model.ShopCartListResponse;
import com.xiaomi.mitv.shop2.model.ShopCartProductListItem;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.CartListRequest;
import com.xiaomi.mitv.shop2.request.CheckoutV2Request;
import com.xiaomi.mitv.shop2.request.CrowdFundingAnonymousSubmitRequest;
import com.xiaomi.mitv.shop2.request.CrowdFundingCheckoutRequest;
import com.xiaomi.mitv.shop2.request.CrowdFundingSubmitRequest;
import com.xiaomi.mitv.shop2.request.DeleteCartRequest;
import com.xiaomi.mitv.shop2.request.EditCartRequest;
import com.xiaomi.mitv.shop2.request.JDBuyRequest;
import com.xiaomi.mitv.shop2.util.MyLog;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.O2OStatistic;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.CountSwitcherItem;
import com.xiaomi.mitv.shop2.widget.SwitcherItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for three widgets: selection changes from SwitcherItem, focus changes
 * that dim or brighten rows, and count changes from the CountSwitcherItem.
 */
public class CheckoutFragment extends Fragment
	implements SwitcherItem.OnSelectChangeListener, OnFocusChangeListener, CountSwitcherItem.CountUpdateListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so the seven
	 * values 0 to 6 must stay distinct.
	 */
	public static final int REQUEST_CODE_SHOP_CART = 0;
	public static final int REQUEST_CODE_INSURANCE = 1;
	public static final int REQUEST_CODE_PRODUCT_SUITE = 2;
	public static final int REQUEST_CODE_COUPON = 3;
	private static final int REQUEST_CODE_ADD_ADDRESS = 4;
	private static final int REQUEST_CODE_WALL_MOUNT = 5;
	private static final int REQUEST_CODE_AUTO_MIAOSHA = 6;

	/**
	 * Mode flags read once from the arguments in onCreateView; several branches test them in a
	 * fixed order, so a crowd funding purchase that is also anonymous is handled as crowd funding
	 * first.
	 */
	private boolean mAnonymousBuy;
	private boolean mFromShopCart;
	/**
	 * Goods id of the product on screen; updateUI and updateUIForAnonymous replace it with the
	 * first cart entry's gid when the current one is not found.
	 */
	private String mGid;
	/**
	 * Cart item id used by doEditItemNum; it stays null until updateUI falls back to the first
	 * cart entry or refreshCartList finds the matching gid.
	 */
	private String mItemID;
	private View mAddressView;
	private String mSuite;
	private static final String TAG = "CheckoutFragment";

	private ImageView mIcon;
	private TextView mName;
	private TextView mBuy;
	private TextView mPrice;
	private CheckBox mSuiteCheckBox;
	private CheckBox mCouponCheckBox;
	private SwitcherItem mDeliverTimeItem;
	private View mInvoiceItem;
	private TextView mInvoiceTV;

	private View mAddressList;
	private View mAddAddress;
	private TextView mNameTextView;
	private TextView mCityTextView;
	private TextView mAddressTextView;
	private String mPid;

	private String mType;
	private String mStatStr;
	private CountSwitcherItem mCountSwitcherItem;

	private boolean mOnlyJDBuy;
	private boolean mIsPresale;
	private CheckBox mInsuranceCheckBox;
	private CheckBox mWallMountBox;
	/**
	 * Set from the HAS_INSURANCE argument; the insurance check box gets a listener and becomes
	 * visible only when this is true in the phone branch.
	 */
	private boolean hasInsurance = false;

	/**
	 * Cart item id of the chosen insurance, taken from the InsuranceActivity result; updateUI
	 * clears it when the item is no longer in the cart, and a successful doDeleteItem clears it
	 * too.
	 */
	private String mInsuranceItemId;
	/**
	 * Cart item id of the chosen wall mount, taken from the WallMountActivity result; updateUI
	 * clears it and unchecks the box when the item is gone from the cart.
	 */
	private String mWallMountItemId;
	private String mInsurancePrice;
	private String mInsuranceName;
	private String mInsuranceGoodsId;
	private String mInsuranceParent;
	private String mWallMountGoodsId;
	private String mWallMountParent;
	private View mView;

	private boolean mCrowdFunding;
	/**
	 * Status of the selected goods from the product detail; its name is overwritten when the
	 * screen falls back to another cart entry, so the title follows the item actually shown.
	 */
	private ProductDetail.GoodStatus goodStatus;

	private boolean mIsAutoMiaoSha;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to the container because the fragment framework attaches the
		// returned view itself.
		mView = inflater.inflate(R.layout.checkout_widget, container, false);
		mGid = getArguments().getString("GID");
		mPid = getArguments().getString("PID");
		mStatStr = getArguments().getString("STATICS");
		mSuite = getArguments().getString("PHONE_TYPE");
		mAnonymousBuy = getArguments().getBoolean("ANONYMOUS_BUY");
		mIsPresale = getArguments().getBoolean("IS_PRESALES");
		mFromShopCart = getArguments().getBoolean("FROM_SHOP_CART");
		mOnlyJDBuy = getArguments().getBoolean("ONLY_JD_BUY");
		hasInsurance = getArguments().getBoolean("HAS_INSURANCE");
		mInsurancePrice = getArguments().getString("INSURANCE_PRICE");
		mInsuranceName = getArguments().getString("INSURANCE_NAME");
		mInsuranceGoodsId = getArguments().getString("INSURANCE_GOODS_ID");
		mInsuranceParent = getArguments().getString("INSURANCE_PARENT");
		mWallMountGoodsId = getArguments().getString("WALLMOUNT_GOODS_ID");
		mWallMountParent = getArguments().getString("WALLMOUNT_PARENT");
		// Both flags default to false when the caller leaves them out, which selects the plain
		// checkout path.
		mCrowdFunding = getArguments().getBoolean("CROWD_FUNDING", false);
		mIsAutoMiaoSha = getArguments().getBoolean("IS_AUTO_MIAOSHA", false);
		// The product must already be cached under PID; if it is not, the host activity is closed
		// and no view is returned.
		final ProductDetail pd = ProductManager.INSTANCE.getProductDetail(mPid);
		if (pd == null) {
			getActivity().finish();
			return null;
		}
		goodStatus = pd.getGoodStatus(mGid);
		mType = pd.type;
		CheckoutResponse res;
		// Shop-cart or logged-in checkouts reuse the server response already stored as current; an
		// anonymous direct buy builds a fake response from the goods status, type and ITEM_ID and
		// stores it as current so every later read sees the same object.
		if (mFromShopCart ||  !mAnonymousBuy) {
			res = ProductManager.INSTANCE.getCurrentCheckoutResponse();
			if (res == null) {
				return null;
			}
		} else {
			String itemId = getArguments().getString("ITEM_ID");
			res = ProductManager.INSTANCE.getFakeCheckoutResponse(goodStatus, mType, itemId, mPid, pd.invoice);
			ProductManager.INSTANCE.setCurrentCheckoutResponse(res);
		}
		mIcon = (ImageView) mView.findViewById(R.id.iv_goods_icon);
		Log.i(TAG, "poster: " + goodStatus.poster);
		Util.loadImage(goodStatus.poster, mIcon);
		mName = (TextView) mView.findViewById(R.id.tv_goods_name);
		mName.setText(Util.formatTitle(goodStatus.name));
		mBuy = (TextView) mView.findViewById(R.id.buy_info);
		mPrice = (TextView) mView.findViewById(R.id.price);
		mDeliverTimeItem = (SwitcherItem) mView.findViewById(R.id.deliver_time_item);
		// Fills the delivery options from the response before the listeners are set, so the
		// initial selection does not go back through onSelectChange.
		setupDeliverItem(res, mDeliverTimeItem);
		mDeliverTimeItem.setOnSelectChangeListener(this);
		mDeliverTimeItem.setOnFocusChangeListener(this);
		mInvoiceItem = mView.findViewById(R.id.invoice_item);
		mInvoiceTV = (TextView) mView.findViewById(R.id.tv_invoice_value);
		setupInvoiceItem(res, mInvoiceTV);
		// D-pad right opens the invoice screen; only ACTION_DOWN is handled, so the matching
		// key-up does not open it a second time, and returning true consumes the key.
		mInvoiceItem.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
					gotoInvoiceActivity();
					ret = true;
				}
				return ret;
			}
		});
		// Made clickable so that a center-key press or touch also opens the invoice screen.
		mInvoiceItem.setClickable(true);
		mInvoiceItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.i(TAG, "click me");
				gotoInvoiceActivity();
			}
		});
		// Shares the fragment's focus listener, which sets the row to full opacity when focused
		// and 0.7 when not.
		mInvoiceItem.setOnFocusChangeListener(this);
		mAddressView = mView.findViewById(R.id.address_item);
		// Same D-pad-right and click handling as the invoice row, but opening the address list.
		mAddressView.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
					gotoAddressActivity();
					ret = true;
				}
				return ret;
			}
		});

		mAddressView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gotoAddressActivity();
			}
		});

		mAddressView.setOnFocusChangeListener(this);
		mAddressList = mView.findViewById(R.id.address_list);
		mAddAddress = mView.findViewById(R.id.add_address);
		mNameTextView = (TextView) mView.findViewById(R.id.tv_name);
		mCityTextView = (TextView) mView.findViewById(R.id.tv_city);
		mAddressTextView = (TextView) mView.findViewById(R.id.tv_address);
		mCountSwitcherItem = (CountSwitcherItem) mView.findViewById(R.id.count_item);
		// Registers this fragment as the count listener, so each count change arrives in
		// onChangeValue.
		mCountSwitcherItem.init(this);
		final Button addMoreButton = (Button) mView.findViewById(R.id.btn_more);
		mSuiteCheckBox = (CheckBox) mView.findViewById(R.id.check_box_suite);
		mInsuranceCheckBox = (CheckBox) mView.findViewById(R.id.check_box);
		mCouponCheckBox = (CheckBox) mView.findViewById(R.id.coupon_check_box);
		mWallMountBox = (CheckBox) mView.findViewById(R.id.check_box_wallmount);
		// A CheckBox toggles itself before its click listener runs, so isChecked here is the new
		// state. Unchecking deletes the suite item from the cart. Checking is undone at once and
		// PhoneSuiteActivity is opened, and the box becomes checked only when
		// handlePhoneSuiteResult gets RESULT_OK.
		mSuiteCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "CHECKOUT_SUITE_CLICK", mStatMap);
				if (!mSuiteCheckBox.isChecked()) {
					CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
					// The suite's cart item is looked up in the shared response by goods id; when
					// none is found nothing is sent and the box simply stays unchecked.
					String itemId = checkoutResponse.findSuiteItemId(mGid);
					Log.i(TAG, "find SuiteItemId: " + itemId);
					if (itemId != null) {
						((BaseLoadingActivity)getActivity()).showLoadingDialog();
						DeleteCartRequest req = new DeleteCartRequest(ProductManager.INSTANCE.getCurrentAccountId(), itemId, getActivity());
						req.setObserver(new MyBaseRequest.MyObserver() {
							@Override
							public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
								Log.i(TAG, "DeleteCartRequest: " + response.getResponse());
								// Prices are refreshed only after a successful delete; on failure
								// the box stays unchecked while the cart may still hold the suite.
								if (Util.checkResponse(response)) {
									refreshPrice();
								}
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										((BaseLoadingActivity)getActivity()).dismissLoadingDialog();
									}
								});
							}

							@Override
							public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {}

							@Override
							public void onAbort() {}
						});
						req.send();
					}
				} else {
					// Reverts the automatic toggle; the box is checked again only through a
					// successful activity result.
					mSuiteCheckBox.setChecked(false);
					Intent in = new Intent();
					in.putExtra("GID", mGid);
					in.putExtra("PID", pd.id);
					in.putExtra("STATICS", mStatStr);
					in.putExtra("TYPE_KEY", mType);
					in.putExtra("PRODUCT_NAME", goodStatus.name);
					// Passes the current insurance state to the suite screen along with the
					// product identity.
					in.putExtra("HAS_INSURANCE", mInsuranceCheckBox.isChecked());
					Log.i(TAG, "start phone type: " + mSuite);
					in.putExtra("PHONE_TYPE", mSuite);
					in.setClass(getActivity(), PhoneSuiteActivity.class);
					startActivityForResult(in, REQUEST_CODE_PRODUCT_SUITE);
				}
			}
		});

		mCouponCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "CHECKOUT_COUPON_CLICK", mStatMap);
				// Unchecking removes the coupon from the shared response before refreshing;
				// checking is reverted and CouponActivity decides, with handleCouponResult
				// checking the box on RESULT_OK.
				if (!mCouponCheckBox.isChecked()) {
					// clear
					ProductManager.INSTANCE.getCurrentCheckoutResponse().body.coupon = null;
					refreshPrice();
				} else {
					mCouponCheckBox.setChecked(false);
					Intent in = new Intent();
					in.setClass(getActivity(), CouponActivity.class);
					in.putExtra("UID", ProductManager.INSTANCE.getCurrentAccountId());
					in.putExtra("ANONYMOUS_BUY", mAnonymousBuy);
					in.putExtra("CROWD_FUNDING", mCrowdFunding);
					in.putExtra("GID", mGid);
					startActivityForResult(in, REQUEST_CODE_COUPON);
				}
			}
		});
		// The suite and insurance add-ons appear only for phones in the logged-in normal flow,
		// that is, not anonymous, not mOnlyJDBuy and not auto miaosha.
		if (pd.isPhone() && !mAnonymousBuy && !mOnlyJDBuy && !mIsAutoMiaoSha) {
			mSuiteCheckBox.setVisibility(View.VISIBLE);
			if (hasInsurance) {
				mInsuranceCheckBox.setVisibility(View.VISIBLE);
				View btnLayout = mView.findViewById(R.id.checkout_btn_layout);
				// With the insurance box shown, the button row gets a larger top margin; the
				// LayoutParams object is changed in place, so the new margin applies at the next
				// layout.
				LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) btnLayout.getLayoutParams();
				int margin = getResources().getDimensionPixelSize(R.dimen.checkout_widget_btn_marginTop_2);
				para.topMargin = margin;
				mInsuranceCheckBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "CHECKOUT_INSURANCE_CLICK", mStatMap);
						// Unchecking deletes the insurance from the cart when its item id is
						// known; otherwise there is nothing to delete and only the price is
						// refreshed.
						if (!mInsuranceCheckBox.isChecked()) {
							if (!TextUtils.isEmpty(mInsuranceItemId)) {
								doDeleteItem(mInsuranceItemId);
							} else {
								refreshPrice();
							}
						} else {
							// Same pattern as the suite box: undo the toggle, open the chooser,
							// and let handleInsuranceResult check the box and store the item id.
							mInsuranceCheckBox.setChecked(false);
							Intent in = new Intent();
							in.setClass(getActivity(), InsuranceActivity.class);
							in.putExtra("GID", mGid);
							in.putExtra("PID", pd.id);
							in.putExtra("INSURANCE_PRICE", mInsurancePrice);
							in.putExtra("INSURANCE_NAME", mInsuranceName);
							in.putExtra("INSURANCE_GOODS_ID", mInsuranceGoodsId);
							in.putExtra("INSURANCE_PARENT", mInsuranceParent);
							startActivityForResult(in, REQUEST_CODE_INSURANCE);
						}
					}
				});
			}
			// Moving up from the buy-more button goes to the insurance box; findVisiableCheckBox
			// below may replace this target.
			addMoreButton.setNextFocusUpId(R.id.check_box);
		} else {
			// Non-phone or non-normal flows hide both phone add-ons so they cannot take focus.
			mInsuranceCheckBox.setVisibility(View.GONE);
			mSuiteCheckBox.setVisibility(View.GONE);
		}

		// The wall mount box is offered only for TVs whose arguments carry a non-empty
		// WALLMOUNT_GOODS_ID; otherwise it keeps whatever visibility the layout gives it.
		if (pd.isTV()) {
			if (!TextUtils.isEmpty(mWallMountGoodsId)) {
				mWallMountBox.setVisibility(View.VISIBLE);
				mWallMountBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Same uncheck and check handling as insurance, using mWallMountItemId and
						// handleWallMount.
						if (!mWallMountBox.isChecked()) {
							if (!TextUtils.isEmpty(mWallMountItemId)) {
								doDeleteItem(mWallMountItemId);
							} else {
								refreshPrice();
							}
						} else {
							mWallMountBox.setChecked(false);
							Intent in = new Intent();
							in.setClass(getActivity(), WallMountActivity.class);
							in.putExtra("WALLMOUNT_GOODS_ID", mWallMountGoodsId);
							in.putExtra("WALLMOUNT_PARENT", mWallMountParent);
							in.putExtra("PID", mPid);
							startActivityForResult(in, REQUEST_CODE_WALL_MOUNT);
							MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "WALLMOUNT_CLICK", mStatMap);
						}
					}
				});
			}
		}
		// Opens the shop cart for adding more items; handleShopcartResult handles submit,
		// empty-cart and plain-return outcomes.
		addMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "CHECKOUT_GOTO_SHOPCART", mStatMap);
				Intent in = new Intent();
				in.putExtra("UID", ProductManager.INSTANCE.getCurrentAccountId());
				in.putExtra("BUY_MORE_TITLE", addMoreButton.getText().toString());
				in.putExtra("STATICS", mStatStr);
				in.putExtra("TYPE_KEY", mType);
				in.putExtra("ANONYMOUS_BUY", mAnonymousBuy);
				in.setClass(getActivity(), ShopCartActivity.class);
				startActivityForResult(in, REQUEST_CODE_SHOP_CART);
			}
		});

		// Initial focus goes to the address row when no address is set, otherwise to the buy-more
		// button; the mode branches below may move it to the submit button.
		Address address = ProductManager.INSTANCE.getCurrentCheckoutResponse().body.address;
		if (address == null) {
			mAddressView.requestFocus();
		} else {
			addMoreButton.requestFocus();
		}

		// One button serves as the crowd funding submit, the mOnlyJDBuy pay and the auto miaosha
		// action, with its text set per mode; in crowd funding mode it keeps the text from the
		// layout.
		View submitCFButton = mView.findViewById(R.id.btn_submit_cf);
		// Crowd funding is tested first, so an anonymous crowd funding buy takes this branch and
		// not the plain anonymous one.
		if (mCrowdFunding) {
			addMoreButton.setVisibility(View.GONE);
			submitCFButton.setVisibility(View.VISIBLE);
			submitCFButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					doSubmit();
				}
			});
			submitCFButton.requestFocus();
		} else if (mOnlyJDBuy) {
			// Coupon, buy-more and the buy info line are hidden, and the price moves up by the
			// divider margin to fill the gap.
			mCouponCheckBox.setVisibility(View.GONE);
			addMoreButton.setVisibility(View.GONE);
			mBuy.setVisibility(View.GONE);
			LinearLayout.LayoutParams priceLayout = (LinearLayout.LayoutParams)mPrice.getLayoutParams();
			int margin = getResources().getDimensionPixelSize(R.dimen.checkout_widget_divider_marginTop);
			priceLayout.topMargin = margin;
			Button b = (Button)submitCFButton;
			b.setText(R.string.jd_pay);
			submitCFButton.setVisibility(View.VISIBLE);
			submitCFButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					doSubmit();
				}
			});
			submitCFButton.requestFocus();
		} else if (mIsAutoMiaoSha) {
			mCouponCheckBox.setVisibility(View.GONE);
			addMoreButton.setVisibility(View.GONE);
			mBuy.setVisibility(View.GONE);
			LinearLayout.LayoutParams priceLayout = (LinearLayout.LayoutParams)mPrice.getLayoutParams();
			int margin = getResources().getDimensionPixelSize(R.dimen.checkout_widget_divider_marginTop);
			priceLayout.topMargin = margin;
			Button b = (Button)submitCFButton;
			b.setText(R.string.do_auto_miaosha);
			submitCFButton.setVisibility(View.VISIBLE);
			submitCFButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					doSubmit();
				}
			});
			submitCFButton.requestFocus();
		} else if (mAnonymousBuy) {
			submitCFButton.setVisibility(View.GONE);
			mBuy.setVisibility(View.GONE);
			LinearLayout.LayoutParams priceLayout = (LinearLayout.LayoutParams)mPrice.getLayoutParams();
			int margin = getResources().getDimensionPixelSize(R.dimen.checkout_widget_divider_marginTop);
			priceLayout.topMargin = margin;
		}
		// The first visible child of the check box row becomes the up target of buy-more and the
		// down target of the invoice row, so D-pad moves skip hidden boxes; when none is visible
		// the earlier links stay.
		View checkbox = findVisiableCheckBox();
		if (checkbox != null) {
			Log.i(TAG, "find checkbox id: " + checkbox.getId());
			addMoreButton.setNextFocusUpId(checkbox.getId());
			mInvoiceItem.setNextFocusDownId(checkbox.getId());
		}
		// Draws prices, name and count from the response; for the plain logged-in mode this may
		// also switch mGid to the first cart item.
		updateUI(res);
		// The type2 tag combines two flags, for example crowd funding plus anonymous gives
		// "cf-anonymous" and neither gives "normal-account".
		if (mCrowdFunding) {
			if (mAnonymousBuy) {
				mStatMap.put("type2", "cf-anonymous");
			} else {
				mStatMap.put("type2", "cf-account");
			}
		} else {
			if (mAnonymousBuy) {
				mStatMap.put("type2", "normal-anonymous");
			} else {
				mStatMap.put("type2", "normal-account");
			}
		}
		mStatMap.put("name", goodStatus.name);
		MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "CHECKOUT_ENTER", mStatMap);
		// A coupon already present in the response shows as checked and triggers a price refresh
		// so the shown totals include it.
		if (res.body.coupon != null) {
			mCouponCheckBox.setChecked(true);
			refreshPrice();
		}
		return mView;
	}

	/**
	 * Scans the check box row in child order and returns the first child whose visibility is
	 * VISIBLE; INVISIBLE and GONE children are skipped, and null comes back when none is visible.
	 */
	private View findVisiableCheckBox() {
		ViewGroup v = (ViewGroup)mView.findViewById(R.id.check_box_layout);
		int count = v.getChildCount();
		for (int i = 0; i < count; i++) {
			View c = v.getChildAt(i);
			if (c.getVisibility() == View.VISIBLE) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Shipping text is needed only when postFreeBalance is non-empty and not "0"; for example "0"
	 * or an empty value gives false and "15" gives true, while "0.00" also gives true because only
	 * the exact string "0" is matched.
	 */
	private boolean needShipment(CheckoutResponse res) {
		String value = res.body.postFreeBalance;
		Log.i(TAG, "postFreeBalance: " + value);
		if (TextUtils.isEmpty(value) || "0".equalsIgnoreCase(value)) {
			return false;
		}
		return true;
	}

	/**
	 * Shared parameters for every stat event from this screen; type2 and name are added in
	 * onCreateView, and the field initializer runs before onCreateView, so the map exists by then.
	 */
	private HashMap<String, String> mStatMap = new HashMap<String, String>();

	/**
	 * Modes without a server cart are drawn from the fake cart list; the plain logged-in and crowd
	 * funding modes use the server cart fields below.
	 */
	private void updateUI(CheckoutResponse res) {
		if (mAnonymousBuy || mOnlyJDBuy || mIsAutoMiaoSha) {
			updateUIForAnonymous(res);
			return;
		}
		// If the current goods id is not in the cart, the first cart entry is taken over: its gid,
		// name, image and item id. An empty cart keeps the current values.
		ShopCartProductListItem item = res.findItemByGoodsId(mGid);
		if (item == null && res.body.cartList.size() > 0) {
			ShopCartProductListItem first = res.body.cartList.get(0);
			mGid = first.gid;
			goodStatus.name = first.product_name;
			Util.loadImage(first.image_url, mIcon);
			mItemID = first.itemId;
		}
		// The three-argument text adds postFreeBalance to the product money and shipment figures;
		// without it the two-argument text is used.
		if (needShipment(res)) {
			mBuy.setText(Html.fromHtml(getString(R.string.buy_info, res.body.productMoney, res.body.shipment, res.body.postFreeBalance)));
		} else {
			mBuy.setText(Html.fromHtml(getString(R.string.buy_info_2, res.body.productMoney, res.body.shipment)));
		}
		mPrice.setText(Html.fromHtml(getString(R.string.price_info, res.body.amount)));
		// A total above one appends the count to the title, for example three units show the
		// name_with_total form with 3, while a total of one shows the bare title.
		if (res.body.total > 1) {
			mName.setText(getString(R.string.name_with_total, Util.formatTitle(goodStatus.name), res.body.total));
		} else {
			mName.setText(Util.formatTitle(goodStatus.name));
		}
		// Copies name, count and cart list into the shared response so other screens and submit
		// see them; when res is the shared response itself these writes change nothing.
		CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
		if (checkoutResponse != null) {
			checkoutResponse.goodName = goodStatus.name;
			checkoutResponse.count = res.body.total;
			checkoutResponse.body.cartList = res.body.cartList;
		}
		Log.i(TAG, "updatePrice: " + checkoutResponse.getGoodNum(mGid));
		// The count selector shows the quantity of the goods now on screen, which may be the
		// fallback item chosen above.
		mCountSwitcherItem.setValues(checkoutResponse.getGoodNum(mGid));
		// An insurance item removed elsewhere, for example in the shop cart, is no longer found,
		// so the box is unchecked and the id dropped.
		if (mInsuranceItemId != null) {
			Log.i(TAG, "check mInsuranceItemId");
			ShopCartProductListItem insurance = checkoutResponse.findItemByItemId(mInsuranceItemId);
			if (insurance == null) {
				Log.i(TAG, "check mInsuranceItemId clear");
				mInsuranceCheckBox.setChecked(false);
				mInsuranceItemId = null;
			}
		}

		// The same check for the wall mount, so its box reflects what the cart really holds.
		if (mWallMountItemId != null) {
			Log.i(TAG, "check mWallMountItemId");
			ShopCartProductListItem item2 = checkoutResponse.findItemByItemId(mWallMountItemId);
			if (item2 == null) {
				Log.i(TAG, "check mWallMountItemId clear");
				mWallMountBox.setChecked(false);
				mWallMountItemId = null;
			}
		}
	}

	/**
	 * Draws from the local fake cart list: when mGid is not found, the first fake item's gid, name
	 * and image are taken over.
	 */
	private void updateUIForAnonymous(CheckoutResponse res) {
		CheckoutResponse.FakeCartListItem item = res.getFakeItemById(mGid);
		if (item == null) {
			item = res.body.fakeCartList.get(0);
			goodStatus.name = item.product_name;
			mGid = item.gid;
			Util.loadImage(item.image_url, mIcon);
		}
		if (res != null) {
			updatePriceText(res);
			res.goodName = goodStatus.name;
			// Keeps the shared response's name and count in step with the fake list so later
			// submit and display code read current values.
			res.count = res.getFakeTotal();
			mCountSwitcherItem.setValues(res.getFakeGoodNum(mGid));
		}
	}

	/**
	 * The price is summed locally from the fake list; the title gets the count suffix when the
	 * fake total is above one, the same as in updateUI.
	 */
	private void updatePriceText(CheckoutResponse checkoutResponse) {
		if (checkoutResponse != null) {
			mPrice.setText(Html.fromHtml(getString(R.string.price_info, checkoutResponse.getFakeTotalPrice())));
			int total = checkoutResponse.getFakeTotal();
			if (total > 1) {
				mName.setText(getString(R.string.name_with_total, Util.formatTitle(goodStatus.name), total));
			} else {
				mName.setText(Util.formatTitle(goodStatus.name));
			}
		}
	}


	/**
	 * Dispatches on the request code; unknown codes are ignored, and each handler acts only on
	 * RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult ! "  + requestCode + " " + resultCode);
		switch (requestCode) {
			case REQUEST_CODE_SHOP_CART:
				handleShopcartResult(resultCode, data);
				break;
			case REQUEST_CODE_INSURANCE:
				handleInsuranceResult(resultCode, data);
				break;
			case REQUEST_CODE_PRODUCT_SUITE:
				handlePhoneSuiteResult(resultCode, data);
				break;
			case REQUEST_CODE_COUPON:
				handleCouponResult(resultCode);
				break;
			case REQUEST_CODE_ADD_ADDRESS:
				handleAddAddressResult(resultCode);
				break;
			case REQUEST_CODE_WALL_MOUNT:
				handleWallMount(resultCode, data);
				break;
			case REQUEST_CODE_AUTO_MIAOSHA:
				handleAutoMiaoSha(resultCode, data);
				break;
		}
	}

	/**
	 * After a successful auto miaosha payment screen there is nothing left to do here, so the host
	 * activity closes.
	 */
	private void handleAutoMiaoSha(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			getActivity().finish();
		}
	}

	/**
	 * Stores the wall mount's cart item id from the result so a later uncheck can delete it, then
	 * refreshes totals.
	 */
	private void handleWallMount(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			mWallMountBox.setChecked(true);
			mWallMountItemId = data.getStringExtra("WALL_MOUNT_ITEM_ID");
			refreshPrice();
		}
	}

	/**
	 * Once the address form returns OK, submit runs again; doSubmit re-reads the address from the
	 * shared response.
	 */
	private void handleAddAddressResult(int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			doSubmit();
		}
	}

	private void handleCouponResult(int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			mCouponCheckBox.setChecked(true);
			refreshPrice();
		}
	}

	private void handlePhoneSuiteResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			mSuiteCheckBox.setChecked(true);
			refreshPrice();
		}
	}

	/**
	 * Stores the insurance cart item id so unchecking can delete it, and updateUI can clear it if
	 * the item disappears.
	 */
	private void handleInsuranceResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			mInsuranceCheckBox.setChecked(true);
			mInsuranceItemId = data.getStringExtra("INSURANCE_ITEM_ID");
			refreshPrice();
		}
	}

	/**
	 * The shop cart can ask to finish checkout as done, report an empty cart, or just return; the
	 * first two need non-null data.
	 */
	private void handleShopcartResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (data != null && data.getBooleanExtra("DO_SUBMIT", false)) {
				// Passes RESULT_OK up to whatever started the checkout activity and closes it.
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			} else if (data != null && data.getBooleanExtra("EMPTY_SHOP_CART", false)) {
				MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "CHECKOUT_EMPTY_SHOP_CART", mStatMap);
				((CheckoutActivity) getActivity()).showCartEmpty();
			} else {
				// A plain return from the cart may have changed items or counts, so prices are
				// fetched again.
				refreshPrice();
			}
		}
	}

	/**
	 * Deletes one cart item; on success prices are refreshed on the UI thread, and on failure a
	 * dialog shows the server's description or a default message. A success also clears
	 * mInsuranceItemId, whichever item was deleted.
	 */
	private void doDeleteItem(String itemId) {
		DeleteCartRequest req = new DeleteCartRequest(ProductManager.INSTANCE.getCurrentAccountId(), itemId, getActivity());
		req.setObserver(new MyBaseRequest.MyObserver() {
			@Override
			public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
				// Default text, replaced only when the server sends a non-empty header
				// description.
				String errMsg = App.getInstance().getResources().getString(R.string.remove_item_error);
				boolean result = false;
				if (Util.checkResponse(response)) {
					CartResponse res = CartResponse.parse(response.getResponse(), null);
					if (res.isSuccess) {
						result = res.isSuccess;
						mInsuranceItemId = null;
					} else {
						if (!TextUtils.isEmpty(res.header.desc)) {
							errMsg = res.header.desc;
						}
					}
				}
				if (result) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.i(TAG, "doDeleteItem run");
							refreshPrice();
						}
					});
				} else {
					showErrorMessage(errMsg);
				}
			}

			@Override
			public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {}

			@Override
			public void onAbort() {}
		});
		req.send();
	}

	/**
	 * Three routes: anonymous and mOnlyJDBuy recompute locally from the fake list; crowd funding
	 * re-runs the crowd funding checkout with the current total; every other mode, auto miaosha
	 * included, re-requests the checkout and redraws through updateUI.
	 */
	public void refreshPrice() {
		if (mAnonymousBuy || mOnlyJDBuy) {
			updateUIForAnonymous(ProductManager.INSTANCE.getCurrentCheckoutResponse());
		} else {
			if (mCrowdFunding) {
				changeValueForCF(ProductManager.INSTANCE.getCurrentCheckoutResponse().body.total);
			} else {
				CheckoutV2Request request = new CheckoutV2Request(ProductManager.INSTANCE.getCurrentAccountId(), getActivity());
				request.setObserver(new MyBaseRequest.MyObserver() {
					@Override
					public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
						// The reply can arrive after the activity is gone, and touching it then is
						// skipped.
						if (!Util.isActivityValid(getActivity())) {
							return;
						}
						if (Util.checkResponse(response)) {
							final CheckoutResponse res = CheckoutResponse.parse(response.getResponse());
							MyLog.i(TAG, "refreshPrice res2: " + response.getResponse());
							// Only a header code of 0 updates anything; other codes are ignored
							// without a message.
							if (res.header.code == 0) {
								CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
								if (checkoutResponse != null) {
									// Totals and the cart list are copied into the shared response
									// before redrawing, because submit and other screens read that
									// shared instance.
									checkoutResponse.body.total = res.body.total;
									checkoutResponse.body.amount = res.body.amount;
									checkoutResponse.body.shipment = res.body.shipment;
									checkoutResponse.body.productMoney = res.body.productMoney;
									checkoutResponse.body.cartList = res.body.cartList;
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											updateUI(res);
										}
									});
								}
							}
						}
					}

					@Override
					public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {}

					@Override
					public void onAbort() {}
				});
				request.send();
			}
		}
	}

	/**
	 * Started without a result; onResume re-reads the invoice selection from the shared response
	 * when the user comes back.
	 */
	private void gotoInvoiceActivity() {
		MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "CHECKOUT_GOTO_INVOICE", mStatMap);
		Intent in = new Intent();
		in.putExtra("STATICS", mStatStr);
		in.setClass(getActivity(), InvoiceActivity.class);
		startActivity(in);
	}

	/**
	 * Passes the selected address id, or null when none is set, and relies on onResume to redraw
	 * the address row afterwards.
	 */
	private void gotoAddressActivity() {
		MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "CHECKOUT_GOTO_ADDRESS", mStatMap);
		Intent in = new Intent();
		in.setClass(getActivity(), AddressActivity.class);
		in.putExtra("UID", ProductManager.INSTANCE.getCurrentAccountId());
		in.putExtra("TYPE_KEY", mType);
		in.putExtra("STATICS", mStatStr);
		in.putExtra("ANONYMOUS_BUY", mAnonymousBuy);
		CheckoutResponse.CheckoutInfo checkoutInfo = ProductManager.INSTANCE.getCurrentCheckoutResponse().body;
		in.putExtra("ADDRESS_ID", checkoutInfo.address == null ? null : checkoutInfo.address.address_id);
		startActivity(in);
	}

	/**
	 * Delivery, invoice and address screens are started with startActivity and may change the
	 * shared response, so every resume redraws those three rows from it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mDeliverTimeItem.setSelectedValue(ProductManager.INSTANCE.getCurrentCheckoutResponse().getSelectedDeliverTimeValue());
		setupInvoiceItem(ProductManager.INSTANCE.getCurrentCheckoutResponse(), mInvoiceTV);
		Address address = ProductManager.INSTANCE.getCurrentCheckoutResponse().body.address;
		if (address != null) {
			mAddressList.setVisibility(View.VISIBLE);
			mAddAddress.setVisibility(View.GONE);
			String consignee = address.consignee;
			if (TextUtils.isEmpty(consignee)) {
				consignee = getResources().getString(R.string.unknown);
			}
			// The masked telephone is shown; an empty consignee or telephone is replaced by the
			// "unknown" string.
			String tel = address.getHiddenTel();
			if (TextUtils.isEmpty(tel)) {
				tel = getResources().getString(R.string.unknown);
			}
			mNameTextView.setText(String.format("%s %s", consignee, tel));
			// A positive area_id adds the area name as a fourth part, for example province, city,
			// district and area; otherwise three parts are shown.
			if (address.area_id > 0) {
				mCityTextView.setText(String.format("%s %s %s %s", address.province_name, address.city_name, address.district_name, address.area_name));
			} else {
				mCityTextView.setText(String.format("%s %s %s", address.province_name, address.city_name, address.district_name));
			}
			mAddressTextView.setText(String.format("%s", address.address));
		} else {
			mAddressList.setVisibility(View.GONE);
			mAddAddress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Option values are the delivery time values as strings; the selected one is the last entry
	 * marked checked, or an empty string when none is.
	 */
	private void setupDeliverItem(CheckoutResponse res, SwitcherItem item) {
		item.setTitle(getActivity().getResources().getString(R.string.checkout_deliver));
		List<String> values = new ArrayList<String>();
		String checkedValue = "";
		for (int i = 0; i < res.body.deliverTimeList.size(); i++) {
			CheckoutResponse.DeliverTime t = res.body.deliverTimeList.get(i);
			String value = String.valueOf(t.value);
			values.add(value);
			if (t.checked) {
				checkedValue = value;
			}
		}
		item.setValues(values, checkedValue);
		item.setClickable(true);
		// Clicking the delivery row opens DeliverTimeActivity; the new choice is read back in
		// onResume.
		item.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.i(TAG, "click me");
				Intent in = new Intent();
				in.putExtra("STATICS", mStatStr);
				in.setClass(getActivity(), DeliverTimeActivity.class);
				startActivity(in);
			}
		});
	}

	/**
	 * Shows the description of the first checked invoice; with no checked invoice the text view is
	 * left unchanged.
	 */
	private void setupInvoiceItem(CheckoutResponse res, TextView item) {
		for (int i = 0; i < res.body.invoiceList.size(); i++) {
			CheckoutResponse.Invoice invoice = res.body.invoiceList.get(i);
			if (invoice.checked) {
				item.setText(invoice.desc);
				break;
			}
		}
	}

	/**
	 * Writes the chosen value back into the shared response, where submit reads the selected
	 * delivery time and invoice.
	 */
	@Override
	public void onSelectChange(View view, String value) {
		if (view == mDeliverTimeItem) {
			ProductManager.INSTANCE.getCurrentCheckoutResponse().setDeliverTimeSelectedByValue(value);
		} else if (view == mInvoiceItem) {
			ProductManager.INSTANCE.getCurrentCheckoutResponse().setInvoiceSelectedByValue(value);
		}
	}

	/**
	 * Can be called from request callbacks, so the work is posted to the UI thread; it dismisses
	 * the loading dialog and shows a dismiss-only dialog, and does nothing once the activity is no
	 * longer valid.
	 */
	private void showErrorMessage(final String msg) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Util.isActivityValid(getActivity())) {
					((BaseActivity) getActivity()).dismissLoadingDialog();
					Util.showDialog(msg, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}, null, null, getActivity());
				}
			}
		});
	}

	/**
	 * Checks run in order: no address shows an error and focuses the address row; an address
	 * without consignee or telephone opens the add-address form, whose OK result calls this method
	 * again; otherwise the loading dialog opens and the mode picks the submit request.
	 */
	private void doSubmit() {
		Log.i(TAG, "doSubmit");
		CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
		if (checkoutResponse.body.address == null) {
			showErrorMessage(getString(R.string.address_is_empty));
			mAddressView.requestFocus();
		} else if (TextUtils.isEmpty(checkoutResponse.body.address.consignee) || TextUtils.isEmpty(checkoutResponse.body.address.tel)) {
			gotoAddAddressActivity(checkoutResponse);
		} else {
			MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "CF_SUBMIT", mStatMap);
			((BaseActivity)getActivity()).showLoadingDialog();
			// Anonymous crowd funding is tested before plain crowd funding, since both have
			// mCrowdFunding set.
			if (mAnonymousBuy && mCrowdFunding) {
				doSubmitForAnonymousCF(checkoutResponse);
			} else if (mCrowdFunding) {
				doSubmitForCF(checkoutResponse);
			} else if (mOnlyJDBuy) {
				doSubmitForJD(checkoutResponse);
			} else if (mIsAutoMiaoSha) {
				doSubmitForAutoMiaoSha();
			}
		}
	}

	/**
	 * No request is sent here, so the loading dialog opened by doSubmit is closed right after the
	 * payment screen is started; its OK result closes this screen.
	 */
	private void doSubmitForAutoMiaoSha() {
		Intent in = new Intent();
		in.putExtra("PID", mPid);
		in.putExtra("GID", mGid);
		in.setClass(getActivity(), AutoMiaoShaPayActivity.class);
		startActivityForResult(in, REQUEST_CODE_AUTO_MIAOSHA);
		((BaseActivity)getActivity()).dismissLoadingDialog();
	}

	/**
	 * Logs a separate stat event, then sends the order with the device id, address, type, delivery
	 * and invoice choices, the fake cart list and ad position values taken from mStatStr.
	 */
	private void doSubmitForJD(final CheckoutResponse checkoutResponse) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", checkoutResponse.goodName);
		map.put("ANONYMOUS_BUY", String.valueOf(mAnonymousBuy));
		MyMiStatInterface.recordCountEvent("JD_STAT", "JD_BUY_FRAG_SUBMIT", map);
		String position = Util.getAdPos(mStatStr, "position");
		String originalPosition = Util.getAdPos(mStatStr, "original_position");
		String row = Util.getAdPos(mStatStr, "home_row");
		String pos = Util.getAdPos(mStatStr, "home_pos_in_row");
		JDBuyRequest request = new JDBuyRequest(ProductManager.INSTANCE.getCurrentAccountId(), mitv.os.System.getDeviceID(), checkoutResponse.body.address, mType, checkoutResponse.getSelectedDeliverTimeValue(), checkoutResponse.getSelectedInvoiceValue(), checkoutResponse.body.invoice_title, checkoutResponse.body.fakeCartList, position, originalPosition, row, pos);
		request.setObserver(new MyBaseRequest.MyObserver() {
			@Override
			public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
				if (!Util.isActivityValid(getActivity())) {
					return;
				}
				boolean success = false;
				if (Util.checkResponse(response)) {
					try {
						// The order counts as placed only when the reply JSON has a non-empty
						// "id"; malformed JSON or a missing id falls through to the failure
						// dialog.
						String jdId = new JSONObject(response.getResponse()).optString("id");
						Log.i(TAG, "jd id: " + jdId);
						if (!TextUtils.isEmpty(jdId)) {
							success = true;
							Intent in = new Intent();
							in.setClass(getActivity(), JDActivity.class);
							in.putExtra("ORDER_ID", jdId);
							// Extras live in one Bundle, so the later ANONYMOUS_BUY put replaces
							// this one and the activity receives mAnonymousBuy.
							in.putExtra("ANONYMOUS_BUY", false);
							in.putExtra("NO_MI_ORDER", true);
							in.putExtra("ANONYMOUS_BUY", mAnonymousBuy);
							in.putExtra("UID", ProductManager.INSTANCE.getCurrentAccountId());
							startActivity(in);
							getActivity().finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (!success) {
					showErrorMessage(getString(R.string.fail_to_submit_jd));
				}
			}

			@Override
			public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

			}

			@Override
			public void onAbort() {

			}
		});
		request.send();
	}

	/**
	 * Chooses the pay method from supportUcashier and sends the coupon code, or null when no
	 * coupon is set, along with quantity, address id, delivery and invoice choices and the
	 * insurance and TEL_KEY arguments.
	 */
	private void doSubmitForCF(final CheckoutResponse checkoutResponse) {
		O2OStatistic.INSTANCE.logBuyCF(mPid);
		String pay = null;
		if (checkoutResponse.supportUcashier) {
			pay = "ucashier";
		} else {
			pay = "micash_app";
		}
		String couponCode = null;
		if (checkoutResponse.body.coupon == null) {
			couponCode = null;
		} else {
			couponCode = checkoutResponse.body.coupon.code;
		}
		String position = Util.getAdPos(mStatStr, "position");
		String originalPosition = Util.getAdPos(mStatStr, "original_position");
		String row = Util.getAdPos(mStatStr, "home_row");
		String pos = Util.getAdPos(mStatStr, "home_pos_in_row");
		CrowdFundingSubmitRequest req = new CrowdFundingSubmitRequest(ProductManager.INSTANCE.getCurrentAccountId(),
						mGid, checkoutResponse.body.total, checkoutResponse.body.address.address_id,
						checkoutResponse.getSelectedDeliverTimeValue(),
						checkoutResponse.getSelectedInvoiceValue(),
						checkoutResponse.body.invoice_title, mType, pay,
						couponCode,
						getArguments().getString("INSURANCE_NAME"),
						getArguments().getString("TEL_KEY"),
						getArguments().getString("INSURANCE_ID"),
						position, originalPosition, row, pos,
						getActivity());
		req.setObserver(new MyBaseRequest.MyObserver() {
			@Override
			public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
				if (!Util.isActivityValid(getActivity())) {
					return;
				}
				String msg = null;
				if (Util.checkResponse(response)) {
					Log.i(TAG, "CrowdFundingSubmitRequest res: " + response.getResponse());
					final CFCheckoutResponse res = CFCheckoutResponse.parse(response.getResponse());
					// On header code 0 the loading dialog is closed, RESULT_OK is set for the
					// caller, the pay screen is opened with order id, amount and address text, and
					// this activity finishes.
					if (res.header.code == 0) {
						Log.i(TAG, "order id: " + res.orderId);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((BaseActivity) getActivity()).dismissLoadingDialog();
							}
						});
						getActivity().setResult(Activity.RESULT_OK);
						Intent in = new Intent();
						in.setClass(getActivity(), CFPayActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("UID", ProductManager.INSTANCE.getCurrentAccountId());
						bundle.putString("ORDER_ID", res.orderId);
						bundle.putString("AMOUNT_KEY", checkoutResponse.body.amount);
						bundle.putString("PAY_INFO_KEY", checkoutResponse.getDisplayName());
						bundle.putBoolean("IS_REAL", true);
						Address address = checkoutResponse.body.address;
						if (address != null) {
							// The address line uses the masked telephone, the same as the address
							// row on this screen.
							bundle.putString("ADDRESS_INFO_KEY", getString(R.string.address_info, address.consignee, address.getHiddenTel(), address.province_name, address.city_name, address.district_name, address.address));
						}
						bundle.putString("STATICS", mStatStr);
						in.putExtra("PAY_PARAS_KEY", bundle);
						in.putExtra("ORDER_CONTENT", res.body);
						in.putExtra("ORDER_ID", res.orderId);
						in.putExtra("PAY_TYPE", checkoutResponse.supportUcashier ? "ucashier" : "micash_app");
						in.putExtra("ANONYMOUS_BUY", mAnonymousBuy);
						startActivity(in);
						getActivity().finish();
						return;
					} else {
						msg = res.header.desc;
					}
				} else {
					// A transport-level failure shows a generic message; a server error shows the
					// header description instead.
					msg = getString(R.string.fail_to_add_shop_cart);
				}
				if (msg != null) {
					showErrorMessage(msg);
				}
			}

			@Override
			public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

			}

			@Override
			public void onAbort() {

			}
		});
		req.send();
	}

	/**
	 * Sends the anonymous crowd funding order using the device id, the full address object, the
	 * fake cart list, the presale flag and the coupon object.
	 */
	private void doSubmitForAnonymousCF(final CheckoutResponse checkoutResponse) {
		String position = Util.getAdPos(mStatStr, "position");
		String originalPosition = Util.getAdPos(mStatStr, "original_position");
		String row = Util.getAdPos(mStatStr, "home_row");
		String pos = Util.getAdPos(mStatStr, "home_pos_in_row");
		CrowdFundingAnonymousSubmitRequest req = new CrowdFundingAnonymousSubmitRequest(mitv.os.System.getDeviceID(), checkoutResponse.body.address, mType, "1", checkoutResponse.getSelectedDeliverTimeValue(), checkoutResponse.getSelectedInvoiceValue(), checkoutResponse.body.invoice_title, checkoutResponse.body.fakeCartList, mIsPresale, checkoutResponse.body.coupon, getArguments().getString("INSURANCE_NAME"), getArguments().getString("TEL_KEY"), getArguments().getString("INSURANCE_ID"), position, originalPosition, row, pos);
		req.setObserver(new MyBaseRequest.MyObserver() {
			@Override
			public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
				if (!Util.isActivityValid(getActivity())) {
					return;
				}
				String msg = null;
				if (Util.checkResponse(response)) {
					Log.i(TAG, "CrowdFundingSubmitRequest res: " + response.getResponse());
					CFCheckoutResponse res = CFCheckoutResponse.parse(response.getResponse());
					if (res.header.code == 0) {
						Log.i(TAG, "order id: " + res.orderId);
						// The order is also recorded in the local database, since there is no
						// account to look it up by later.
						ShopDBManager.INSTANCE.addOrder(res.orderId, checkoutResponse.getFakeOrderName(), res.amount, 2);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((BaseActivity)getActivity()).dismissLoadingDialog();
							}
						});
						getActivity().setResult(Activity.RESULT_OK);
						Bundle bundle = new Bundle();
						bundle.putString("ORDER_ID", res.orderId);
						// The pay screen gets amounts, shipment and both QR strings from the reply
						// itself, not from the local response.
						bundle.putString("AMOUNT_KEY", res.amount);
						bundle.putString("PRODUCT_MONEY_KEY", res.productMoney);
						bundle.putString("SHIPMENT_ID", res.shipment);
						bundle.putString("QR_CODE_KEY", res.alipayQR);
						bundle.putString("WEIXIN_QR_CODE_KEY", res.weixinQR);
						Intent in = new Intent();
						in.setClass(getActivity(), CFPayActivity.class);
						in.putExtra("PAY_PARAS_KEY", bundle);
						in.putExtra("ORDER_CONTENT", res.body);
						in.putExtra("ORDER_ID", res.orderId);
						in.putExtra("ANONYMOUS_BUY", mAnonymousBuy);
						in.putExtra("PAY_TYPE", res.pay);
						getActivity().startActivity(in);
						getActivity().finish();
						return;
					} else {
						msg = res.header.desc;
					}
				} else {
					msg = getString(R.string.fail_to_add_shop_cart);
				}
				if (msg != null) {
					showErrorMessage(msg);
				}
			}

			@Override
			public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

			}

			@Override
			public void onAbort() {

			}
		});
		req.send();
	}

	/**
	 * Passes the current address as a string when there is one, and uses the add-address request
	 * code so an OK result goes back to doSubmit.
	 */
	private void gotoAddAddressActivity(CheckoutResponse checkoutResponse) {
		Intent in = new Intent();
		in.putExtra("UID", ProductManager.INSTANCE.getCurrentAccountId());
		in.putExtra("TYPE_KEY", mType);
		in.putExtra("STATICS", getArguments().getString("STATICS"));
		in.putExtra("ANONYMOUS_BUY", mAnonymousBuy);
		if (checkoutResponse.body.address != null) {
			in.putExtra("ADDRESS", checkoutResponse.body.address.toString());
		}
		in.putExtra("ADD_ADDRESS_POS", "SUBMIT");
		in.setClass(getActivity(), AddAddressActivity.class);
		startActivityForResult(in, REQUEST_CODE_ADD_ADDRESS);
	}

	/**
	 * Dims rows that lose focus to 0.7 alpha and restores full alpha on focus, so the focused row
	 * stands out on a TV screen.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			v.setAlpha(1.0f);
		} else {
			v.setAlpha(0.7f);
		}
	}

	/**
	 * Dispatch order matters: anonymous crowd funding uses the local fake-list edit, plain crowd
	 * funding asks the server, anonymous and mOnlyJDBuy edit locally, auto miaosha refuses any
	 * change with a toast, and the logged-in normal flow edits the server cart.
	 */
	@Override
	public void onChangeValue(int newValue) {
		MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "CHECKOUT_CHANGE_COUNT", mStatMap);
		if (mAnonymousBuy && mCrowdFunding) {
			changeValueForAnonymous(newValue);
		} else if (mCrowdFunding) {
			changeValueForCF(newValue);
		} else if (mAnonymousBuy) {
			changeValueForAnonymous(newValue);
		} else if (mOnlyJDBuy) {
			changeValueForAnonymous(newValue);
		} else if (mIsAutoMiaoSha) {
			Util.showToastError(getActivity(), getResources().getString(R.string.auto_miaosha_buy_limit_error));
		} else {
			changeValue(newValue);
		}
	}

	/**
	 * Local quantity edit with a fixed cap of 10; for example 11 shows the limit toast and leaves
	 * everything as it was. Otherwise the fake list and amount are updated and redrawn without a
	 * request.
	 */
	private void changeValueForAnonymous(final int num) {
		if (num > 10) {
			Util.showToastError(getActivity(), getResources().getString(R.string.buy_limit_error));
			return;
		}
		CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
		if (checkoutResponse != null) {
			checkoutResponse.editProductListItemNum(mGid, num);
			checkoutResponse.body.amount = checkoutResponse.getFakeTotalPrice();
			mCountSwitcherItem.setValues(num);
			updatePriceText(ProductManager.INSTANCE.getCurrentCheckoutResponse());
		}
	}

	/**
	 * Does nothing without a response or with an empty cart; the cap is the first cart item's
	 * buy_limit, so with a limit of 2 a request for 3 shows the toast, and the request carries the
	 * current coupon code.
	 */
	private void changeValueForCF(final int num) {
		final CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
		if (checkoutResponse == null || checkoutResponse.body.cartList.size() == 0) {
			return;
		}
		if (num > checkoutResponse.body.cartList.get(0).buy_limit) {
			Util.showToastError(getActivity(), getResources().getString(R.string.buy_limit_error));
			return;
		}
		String couponCode = null;
		if (checkoutResponse.body.coupon != null) {
			couponCode = checkoutResponse.body.coupon.code;
		}
		CrowdFundingCheckoutRequest request = new CrowdFundingCheckoutRequest(ProductManager.INSTANCE.getCurrentAccountId(), mGid, num, couponCode, getActivity());
		request.setObserver(new MyBaseRequest.MyObserver() {
			@Override
			public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
				if (!Util.isActivityValid(getActivity())) {
					return;
				}
				if (Util.checkResponse(response)) {
					final CheckoutResponse res = CheckoutResponse.parse(response.getResponse());
					// A server error shows its description; a transport failure is ignored without
					// a message.
					if (res.header.code == 0) {
						CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
						if (checkoutResponse != null) {
							checkoutResponse.body.total = res.body.total;
							checkoutResponse.body.amount = res.body.amount;
							checkoutResponse.body.shipment = res.body.shipment;
							checkoutResponse.body.productMoney = res.body.productMoney;
							checkoutResponse.body.cartList = res.body.cartList;
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateUI(res);
								}
							});
						}
					} else {
						showErrorMessage(res.header.desc);
					}
				}
			}

			@Override
			public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {}

			@Override
			public void onAbort() {}
		});
		request.send();
	}

	/**
	 * Editing a quantity needs the cart item id, so when it is not yet known the cart list is
	 * fetched first to find it.
	 */
	private void changeValue(final int num) {
		if (mItemID == null) {
			refreshCartList(num);
		} else {
			doEditItemNum(num);
		}
	}

	/**
	 * Looks for the cart item whose gid matches mGid, ignoring case; the first match stores its
	 * item id and goes on to the edit, and no match shows the cart error toast.
	 */
	private void refreshCartList(final int num) {
		CartListRequest req = new CartListRequest(ProductManager.INSTANCE.getCurrentAccountId(), getActivity());
		req.setObserver(new MyBaseRequest.MyObserver() {
			@Override
			public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
				if (!Util.isActivityValid(getActivity())) {
					return;
				}
				String msg = getString(R.string.fail_get_shop_cart_info);
				boolean success = false;
				if (Util.checkResponse(response)) {
					Log.i(TAG, "CartListRequest res: " + response.getResponse());
					ShopCartListResponse res = ShopCartListResponse.parse(response.getResponse(), true);
					if (res.header.code == 0) {
						for (ShopCartProductListItem item : res.items) {
							if (item.gid.equalsIgnoreCase(mGid)) {
								success = true;
								mItemID = item.itemId;
								doEditItemNum(num);
								break;
							}
						}
					} else {
						msg = res.header.desc;
					}
				}
				if (!success) {
					Util.showToastError(getActivity(), msg);
				}
			}

			@Override
			public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
			}

			@Override
			public void onAbort() {}
		});
		req.send();
	}

	/**
	 * A single-thread pool created on the first quantity edit and handed to every EditCartRequest
	 * afterwards.
	 */
	private ExecutorService mExecutorService = null;

	/**
	 * Sends the new quantity for mItemID; on success the selector is updated on the UI thread and
	 * refreshPrice fetches the new totals, and on failure a toast shows the server description or
	 * a default message.
	 */
	private void doEditItemNum(final int newNum) {
		EditCartRequest req = new EditCartRequest(ProductManager.INSTANCE.getCurrentAccountId(), mItemID, newNum, getActivity());
		if (mExecutorService == null) {
			mExecutorService = Executors.newFixedThreadPool(1);
		}
		req.setExecutor(mExecutorService);
		req.setObserver(new MyBaseRequest.MyObserver() {
			@Override
			public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
				if (!Util.isActivityValid(getActivity())) {
					return;
				}
				String msg = getString(R.string.fail_to_edit_cart);
				boolean success = false;
				if (Util.checkResponse(response)) {
					ShopCartListResponse res = ShopCartListResponse.parse(response.getResponse(), false);
					if (res.header.code == 0) {
						success = true;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mCountSwitcherItem.setValues(newNum);
							}
						});
						refreshPrice();
					} else if (!TextUtils.isEmpty(res.header.desc)) {
						msg = res.header.desc;
					}
				}
				if (!success) {
					Util.showToastError(getActivity(), msg);
				}
			}

			@Override
			public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {}

			@Override
			public void onAbort() {}
		});
		req.send();
	}

}
