/*
 * Runs the checkout for a single product without an account. It reads the product and good ids
 * from the fragment arguments and builds a fake checkout response through ProductManager. It
 * stores that response as the current one, and every handler below reads and edits it through
 * getCurrentCheckoutResponse. Delivery time, invoice and address are picked in other activities,
 * and onResume reloads those rows from the shared response. Count changes rewrite the item count
 * and amount and redraw the price. Submitting checks the address first and then hands the response
 * to AnonymousBuyHelper; results from the cart and add-address screens come back through
 * onActivityResult.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mitv.shop2.AddAddressActivity;
import com.xiaomi.mitv.shop2.AddressActivity;
import com.xiaomi.mitv.shop2.BaseActivity;
import com.xiaomi.mitv.shop2.CheckoutActivity;
import com.xiaomi.mitv.shop2.DeliverTimeActivity;
import com.xiaomi.mitv.shop2.InvoiceActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.ShopCartActivity;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.AnonymousBuyHelper;
import com.xiaomi.mitv.shop2.model.AnonymousBuyHelper.AnonymousBuyHelperListener;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.ProductDetail;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.CountSwitcherItem;
import com.xiaomi.mitv.shop2.widget.CountSwitcherItem.CountUpdateListener;
import com.xiaomi.mitv.shop2.widget.MyDialog;
import com.xiaomi.mitv.shop2.widget.SwitcherItem;
import com.xiaomi.mitv.shop2.widget.SwitcherItem.OnSelectChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the listener for its own rows: focus changes dim the rows, count changes come from the
 * count switcher, and selection changes come from the delivery-time switcher.
 */
public class AnonymousCheckoutFragment extends Fragment implements OnFocusChangeListener,
		CountUpdateListener, OnSelectChangeListener {
	
	private static final String TAG = "AnonymousCheckout";
	/**
	 * The two request codes must stay distinct, because onActivityResult uses them to route each
	 * result to the screen that produced it.
	 */
	public static final int REQUEST_CODE_SHOP_CART = 0;
	public static final int REQUEST_CODE_ADD_ADDRESS = 1;

	/**
	 * Holds the good that mGid picks within product mPid. Its id keys the count edits and its name
	 * and poster fill the header.
	 */
	private ProductDetail.GoodStatus goodStatus;
	
	private String mGid, mPid;
	private String mType;

	private SwitcherItem mDeliverTimeItem;
	private CountSwitcherItem mCountSwitcherItem;

	private TextView mPrice;
	private TextView mName;

	private View mInvoiceItem;
	private TextView mInvoiceTV;

	private View mAddressView;
	private TextView mNameTextView;
	private TextView mCityTextView;
	private TextView mAddressTextView;
	private View mAddressList;
	private View mAddAddress;

	private Button mConfirmButton;
	private Button mBuyMoreButton;

	private boolean mIsPresale;
	private View mView;
	
	/**
	 * Statistics string passed on as the STATICS extra to every screen this fragment opens;
	 * doSubmit also parses ad positions from it.
	 */
	String mStatStr;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.activity_anonymous_buy, container, false);
		((TextView) mView.findViewById(R.id.fragment_title)).setText(R.string.submit_order);

		mGid = getArguments().getString("GID");
		mPid = getArguments().getString("PID");
		mStatStr = getArguments().getString("STATICS");
		mIsPresale = getArguments().getBoolean("IS_PRESALES");

		// If the product detail is not cached, the host is finished and null is returned. Every
		// view field then stays null, which is why onResume checks mDeliverTimeItem.
		ProductDetail productDetail = ProductManager.INSTANCE.getProductDetail(mPid);
		if (productDetail == null) {
			//could not create this fragment
			getActivity().finish();
			return null;
		}
		goodStatus = productDetail.getGoodStatus(mGid);
		mType = productDetail.type;

		// The fake response must become the current one before the setup calls below and before
		// updatePrice, since they all read it back through ProductManager.
		CheckoutResponse fakeCheckoutResponse = ProductManager.INSTANCE.getFakeCheckoutResponse(goodStatus, mType);
		ProductManager.INSTANCE.setCurrentCheckoutResponse(fakeCheckoutResponse);

		ImageView posterView = (ImageView) mView.findViewById(R.id.product_poster);
		Log.i(TAG, "poster: " + goodStatus.poster);
		Util.loadImage(goodStatus.poster, posterView);
		mName = (TextView) mView.findViewById(R.id.name_price);
		mName.setText(Util.formatTitle(goodStatus.name));

		mPrice = (TextView) mView.findViewById(R.id.total_price);

		// 配送时间
		mDeliverTimeItem = (SwitcherItem) mView.findViewById(R.id.shopcart_delivery_time);
		setupDeliverItem(fakeCheckoutResponse, mDeliverTimeItem);
		mDeliverTimeItem.setOnSelectChangeListener(this);
		mDeliverTimeItem.setOnFocusChangeListener(this);

		// 发票
		mInvoiceItem = mView.findViewById(R.id.shopcart_invoice);
		mInvoiceTV = (TextView) mView.findViewById(R.id.invoice_value);
		setupInvoiceItem(fakeCheckoutResponse, mInvoiceTV);
		mInvoiceItem.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean ret = false;
				// Only ACTION_DOWN is handled, so one right press opens the invoice screen once
				// and not again when the key is released.
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
					gotoInvoiceActivity();
					ret = true;
				}
				return ret;
			}

		});
		mInvoiceItem.setClickable(true);
		mInvoiceItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.i(TAG, "click me");
				gotoInvoiceActivity();
			}
		});
		mInvoiceItem.setOnFocusChangeListener(this);

		// 地址
		mAddressView = mView.findViewById(R.id.shopcart_address);
		mAddressView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
					gotoAddressActivity();
					ret = true;
				}
				return ret;
			}
		});
		mAddressView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				gotoAddressActivity();
			}
		});
		mAddressView.setOnFocusChangeListener(this);

		mAddressList = mView.findViewById(R.id.address_list);
		mAddAddress = mView.findViewById(R.id.add_address_hint);
		mNameTextView = (TextView) mView.findViewById(R.id.name_tel);
		mCityTextView = (TextView) mView.findViewById(R.id.city);
		mAddressTextView = (TextView) mView.findViewById(R.id.address);

		mCountSwitcherItem = (CountSwitcherItem) mView.findViewById(R.id.count_switcher_item);
		// Count changes come back through onChangeValue.
		mCountSwitcherItem.init(this);

		mConfirmButton = (Button) mView.findViewById(R.id.confirm);
		mConfirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doSubmit();
			}
		});
		mBuyMoreButton = (Button) mView.findViewById(R.id.buy_more);
		mBuyMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gotoShopCartPage();
			}
		});
		// Initial focus goes to the address row when there is no address yet, and to the confirm
		// button otherwise.
		if (ProductManager.INSTANCE.getCurrentCheckoutResponse().body.address == null) {
			mAddressView.requestFocus();
		} else {
			mConfirmButton.requestFocus();
		}

		// Fills the price and name text and sets the count switcher from the first item's quantity
		// in the response.
		updatePrice();
		return mView;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// The focused row is drawn fully opaque and a row losing focus drops to 0.7 alpha, so only
		// the current row stands out.
		if (hasFocus) {
			view.setAlpha(1.0f);
		} else {
			view.setAlpha(0.7f);
		}
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		// Null here means onCreateView bailed out because the product detail was missing, so there
		// are no views to refresh.
		if (mDeliverTimeItem == null) {
			return;
		}
		// Runs on every resume, so the delivery time, invoice and address rows always reflect the
		// shared current response.
		mDeliverTimeItem.setSelectedValue(ProductManager.INSTANCE.getCurrentCheckoutResponse().getSelectedDeliverTimeValue());
		setupInvoiceItem(ProductManager.INSTANCE.getCurrentCheckoutResponse(), mInvoiceTV);

		Address address = ProductManager.INSTANCE.getCurrentCheckoutResponse().body.address;
		if (address == null) {
			mAddressList.setVisibility(View.GONE);
			mAddAddress.setVisibility(View.VISIBLE);
		} else {
			mAddressList.setVisibility(View.VISIBLE);
			mAddAddress.setVisibility(View.GONE);
			String consignee = address.consignee;
			// A blank consignee or a blank hidden phone number is each replaced by the same
			// default_name_hint string, so the row never shows an empty part.
			if(TextUtils.isEmpty(consignee)){
				consignee = getResources().getString(R.string.default_name_hint);
			}
			String tel = address.getHiddenTel();
			if(TextUtils.isEmpty(tel)){
				tel = getResources().getString(R.string.default_name_hint);
			}
			mNameTextView.setText(String.format("%s %s", consignee, tel));
			// A positive area_id adds the area name as a fourth part. With area_id 0 the line
			// reads only province, city and district.
			if (address.area_id > 0) {
				mCityTextView.setText(String.format("%s %s %s %s", address.province_name, address.city_name, address.district_name,
						address.area_name));
			} else {
				mCityTextView.setText(String.format("%s %s %s", address.province_name, address.city_name, address.district_name));
			}
			mAddressTextView.setText(String.format("%s", address.address));
		}
	}

	private void setupDeliverItem(CheckoutResponse response, SwitcherItem mItem) {
		mItem.setTitle(getActivity().getResources().getString(R.string.delivery_time));
		List<String> values = new ArrayList<String>();
		String selectedValue = "";
		// Every deliver-time value is added to the switcher. If none is checked the selection
		// stays the empty string; if several are checked, the last one wins.
		for (int i = 0; i < response.body.deliverTimeList.size(); ++i) {
			CheckoutResponse.DeliverTime item = response.body.deliverTimeList.get(i);
			String value = String.valueOf(item.value);
			values.add(value);
			if (item.checked)
				selectedValue = value;
		}
		mItem.setValues(values, selectedValue);
		mItem.setClickable(true);
		mItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.i(TAG, "click me");
				Intent intent = new Intent();
				intent.putExtra("STATICS", mStatStr);
				intent.setClass(getActivity(), DeliverTimeActivity.class);
				startActivity(intent);
			}
		});

	}

	private void setupInvoiceItem(CheckoutResponse response, TextView mInvoice) {
		// The first checked invoice sets the text. If none is checked, the text view keeps
		// whatever it showed before.
		for (int i = 0; i < response.body.invoiceList.size(); ++i) {
			CheckoutResponse.Invoice invoice = response.body.invoiceList.get(i);
			if (invoice.checked) {
				mInvoice.setText(invoice.desc);
				break;
			}
		}
	}

	@Override
	public void onSelectChange(View view, String value) {
		// Compares views by identity to tell which row fired, then stores the chosen value in the
		// shared response.
		if (view == mDeliverTimeItem) {
			ProductManager.INSTANCE.getCurrentCheckoutResponse().setDeliverTimeSelectedByValue(value);
		} else if (view == mInvoiceItem) {
			ProductManager.INSTANCE.getCurrentCheckoutResponse().setInvoiceSelectedByValue(value);
		}
	}

	final void gotoAddressActivity() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), AddressActivity.class);

		intent.putExtra("UID", ProductManager.INSTANCE.getCurrentAccountId());
		intent.putExtra("TYPE_KEY", mType);
		intent.putExtra("STATICS", mStatStr);
		intent.putExtra("ANONYMOUS_BUY", true);

		CheckoutResponse.CheckoutInfo checkOutInfo = ProductManager.INSTANCE.getCurrentCheckoutResponse().body;
		// ADDRESS_ID is null while no address has been chosen yet.
		intent.putExtra("ADDRESS_ID", (checkOutInfo.address == null ? null : checkOutInfo.address.address_id));

		MiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "BUY_WITHOUT_ACCOUNT_GOTO_ADDRESS");

		startActivity(intent);
	}

	final void gotoInvoiceActivity() {
		Intent intent = new Intent();
		intent.putExtra("STATICS", mStatStr);

		intent.setClass(getActivity(), InvoiceActivity.class);
		startActivity(intent);
	}

	/**
	 * The count of this good is kept in the local (fake) cart of the anonymous checkout.
	 */
	@Override
	public void onChangeValue(int newValue) {
		// Updates the count of this good in the response, then recomputes the amount from the fake
		// total price. For example, a unit price of 100 and a new value of 3 give an amount of
		// 300, assuming the fake total is unit price times count. It then echoes the value back to
		// the switcher and redraws the price.
		CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
		checkoutResponse.editProductListItemNum(goodStatus.id, newValue);
		checkoutResponse.body.amount = checkoutResponse.getFakeTotalPrice();
		mCountSwitcherItem.setValues(newValue);
		updatePriceText(checkoutResponse);
	}

	final void gotoShopCartPage() {
		MiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "ANONYMOUS_BUY_SHOPCART");

		Intent intent = new Intent();
		intent.setClass(getActivity(), ShopCartActivity.class);

		intent.putExtra("ANONYMOUS_BUY", true);

		intent.putExtra("STATICS", mStatStr);
		intent.putExtra("TYPE_KEY", mType);
		intent.putExtra("IS_PRESALES", mIsPresale);

		startActivityForResult(intent, REQUEST_CODE_SHOP_CART);
	}

	final void doSubmit() {
		Log.i(TAG, "doSubmit");
		
		CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
		// Three outcomes: no address shows an error and moves focus to the address row; an address
		// missing the consignee or the phone opens the add-address screen; a complete address
		// places the order.
		if (checkoutResponse.body.address == null) {
			showErrorMessage(getString(R.string.shopcart_error_empty_address));
			mAddressView.requestFocus();
		} else if(TextUtils.isEmpty(checkoutResponse.body.address.consignee) || TextUtils.isEmpty(checkoutResponse.body.address.tel)){
			Intent intent = new Intent();
			intent.putExtra("TYPE_KEY", mType);
			intent.putExtra("STATICS", getArguments().getString("STATICS"));
			intent.putExtra("ANONYMOUS_BUY", true);
			intent.putExtra("ADDRESS", checkoutResponse.body.address.toString());
			intent.putExtra("ADD_ADDRESS_POS", "SUBMIT");
			intent.setClass(getActivity(), AddAddressActivity.class);
			startActivityForResult(intent, REQUEST_CODE_ADD_ADDRESS);
		} else {
			((BaseActivity) getActivity()).showLoadingDialog();
			// Both ad positions are read from mStatStr and passed to AnonymousBuyHelper with the
			// response, the type and the presale flag.
			final String pos = Util.getAdPos(mStatStr, "position");
			final String originalPos = Util.getAdPos(mStatStr, "original_position");
			new AnonymousBuyHelper(checkoutResponse, mType, mIsPresale, pos, originalPos, getActivity(), new AnonymousBuyHelperListener() {
				@Override
				public void onSucces() {
					getActivity().finish();
				}
				
				@Override
				public void onError(String message) {
					showErrorMessage(message);
				}
			}).send();
		}
	}

	final void showErrorMessage(final String message){
		// Each error is counted as an ERROR event, with the message under the "error" key, before
		// any dialog is shown.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("error", message);
		MiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "ERROR", map);
		// The dialog work is posted to the UI thread, so this method can be called from any
		// thread. It is skipped once the activity is finishing, so no dialog opens on a closing
		// screen.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!getActivity().isFinishing()) {
					((BaseActivity) getActivity())
							.dismissLoadingDialog();
					new MyDialog.Builder(getActivity())
							.setMainText(R.string.error_response)
							.setSubText(message)
					.setPositiveButton(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();

						}
					}).show();
				}
			}
		});
	}
	
	private void updatePrice() {
		CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
		if (checkoutResponse != null) {
			updatePriceText(checkoutResponse);

			// Writes the good name and the fake total count back into the shared response, so the
			// same response object carries them.
			checkoutResponse.goodName = goodStatus.name;
			checkoutResponse.count = checkoutResponse.getFakeTotal();
			mCountSwitcherItem.setValues(checkoutResponse.getFirstItemNum());
		}
	}

	private void updatePriceText(CheckoutResponse checkoutResponse) {
		if (checkoutResponse != null) {
			mPrice.setText(Html.fromHtml(getString(R.string.items_price, checkoutResponse.getFakeTotalPrice())));
			
			int count = checkoutResponse.getFakeTotal();
			// The count is added to the title only when it is above one. For example, 3 items use
			// the name_price format with 3, while 1 item shows the formatted name alone.
			if (count > 1) {
				mName.setText(getString(R.string.name_price, Util.formatTitle(goodStatus.name), count));
			} else {
				mName.setText(Util.formatTitle(goodStatus.name));
			}
		}
	}

	private void handleShopcartResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The extras are checked in a fixed order. DO_SUBMIT finishes the host with RESULT_OK,
			// and EMPTY_SHOP_CART switches the host to its empty-cart view; both return early.
			// EMPTY_ADDRESS shows an error but still falls through to updatePrice.
			if (data != null && data.getBooleanExtra("DO_SUBMIT", false)) {
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
				return ;
			}

			if (data != null && data.getBooleanExtra("EMPTY_SHOP_CART", false)) {
				((CheckoutActivity) getActivity()).showCartEmpty();
				return ;
			}

			if (data != null && data.getBooleanExtra("EMPTY_ADDRESS", false)) {
				showErrorMessage(getString(R.string.shopcart_error_empty_address));
				mAddressView.requestFocus();
			}
			updatePrice();
		} else if (resultCode == Activity.RESULT_CANCELED) {
			getActivity().finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult !");
		
		// Results are routed by request code. Any other code is ignored.
		if (requestCode == REQUEST_CODE_SHOP_CART) {
			handleShopcartResult(resultCode, data);
		} else if (requestCode == REQUEST_CODE_ADD_ADDRESS) {
			if (resultCode == Activity.RESULT_OK) { //用户在地址界面退出添加，不作任何操作
				doSubmit();
			}
		}
	}
}
