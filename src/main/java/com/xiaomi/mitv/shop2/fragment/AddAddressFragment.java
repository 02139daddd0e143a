/*
 * Collects a new shipping address either from a phone through a polled QR token or from the
 * on-screen form, and hands whichever is submitted to the hosting activity. The host calls
 * initData before the view is built; onCreateView fills the form, and onResume starts a poll on
 * the main-thread handler. Each poll sends one request, and its reply is checked on the main
 * thread. The reply then either submits the parsed address or schedules the next poll. Submitting
 * stops polling, and reload with a new token restarts it. Region choices come from the preset
 * match or the region picker and are kept in mRegions for both the label and the submitted ids.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.AddAddressActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.SelectRegionActivity;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.Region;
import com.xiaomi.mitv.shop2.model.SimpleAddress;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.QueryAddAddressResultRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.MyEditText2;
import com.xiaomi.mitv.shop2.widget.MyTitleView;
import com.xiaomi.mitv.shop2.widget.QRView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a shipping address in one of two ways: a phone scans the QR code and fills the address in
 * there (the result is polled by token), or the user fills the form on the TV. Either way the
 * address goes to AddAddressActivity.doAdd. The activity's intent extras are the arguments
 * (TYPE_KEY is the address type used by the region picker).
 */
public class AddAddressFragment extends Fragment {
    private static final String TAG = "AddAddressFragment";
    /**
     * Request code for the region picker; onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    private static final int REQUEST_CODE_REGION = 0;
    /**
     * Milliseconds from startPolling, or from the handling of a reply, to the next request. It is
     * not a fixed rate, because the next poll is posted only after a reply is handled.
     */
    private static final int POLL_INTERVAL = 3000;

    private SimpleAddress mSimpleAddress;
    private Bitmap mQR;
    /**
     * The token whose result is being polled; each reply is matched against it, so a reply for an
     * older token is ignored.
     */
    private String mToken;
    /**
     * Province, city, district and, when present, a fourth area level, in that order. It is null
     * until regions are preset or picked, and getFormAddress refuses to build an address while it
     * is null.
     */
    private Region[] mRegions;
    /**
     * True between startPolling and stopPolling; a reply or abort that finds it false does not
     * schedule another poll.
     */
    private boolean mPolling;
    /**
     * Bound to the main looper, so polls and their reply handling run on the UI thread, where the
     * views and mPolling are touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private QRView mQRView;
    private MyEditText2 mName;
    private MyEditText2 mTel;
    private TextView mCity;
    private MyEditText2 mStreet;
    private MyEditText2 mZip;

    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            queryQRResult();
        }
    };

    /**
     * Called before the fragment is shown. simpleAddress may be null; when it carries matched
     * regions they preset the form.
     */
    public void initData(SimpleAddress simpleAddress, Bitmap qr, String token) {
        mSimpleAddress = simpleAddress;
        mQR = qr;
        mToken = token;
    }

    /**
     * A new QR and token, after a failed add: the new token is polled from now on.
     */
    public void reload(Bitmap qr, String token) {
        mQR = qr;
        mToken = token;
        if (mQRView != null) {
            // The view exists only after onCreateView; before that, the new QR is picked up when
            // the view is built.
            mQRView.setQRImage(mQR);
        }
        // Restarts the delay from now and replaces any pending poll for the old token.
        startPolling();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_address_activity, container, false);
        MyTitleView titleView = (MyTitleView) view.findViewById(R.id.title_view);
        titleView.setTitle(R.string.add_address);

        mQRView = (QRView) view.findViewById(R.id.qr_view);
        mQRView.setQRImage(mQR);

        mName = (MyEditText2) view.findViewById(R.id.et_name);
        mTel = (MyEditText2) view.findViewById(R.id.et_tel);
        mCity = (TextView) view.findViewById(R.id.et_city);
        mStreet = (MyEditText2) view.findViewById(R.id.et_address);
        mZip = (MyEditText2) view.findViewById(R.id.et_zip);

        if (mSimpleAddress != null) {
            mName.setText(mSimpleAddress.consignee);
            mTel.setText(mSimpleAddress.tel);
            mStreet.setText(mSimpleAddress.street);
            // Fewer than three matched regions cannot fill province, city and district, so they
            // are ignored and the user must pick.
            if (mSimpleAddress.match != null && mSimpleAddress.match.length >= 3) {
                setRegions(mSimpleAddress.match);
            }
        }
        // Shows the prompt only when neither the match nor an earlier pick has set mRegions.
        if (mRegions == null) {
            mCity.setText(R.string.address_city);
        }

        mCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent();
                in.setClass(getActivity(), SelectRegionActivity.class);
                // Passes the current choice as JSON so the picker can start from it; the picker
                // returns its result under the same ADDRESS key.
                in.putExtra("TYPE_KEY", getArguments().getString("TYPE_KEY"));
                in.putExtra("TITLE", getString(R.string.address_city));
                if (mRegions != null) {
                    in.putExtra("ADDRESS", JsonSerializer.getInstance().serialize(mRegions));
                }
                startActivityForResult(in, REQUEST_CODE_REGION);
            }
        });

        Button ok = (Button) view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Address address = getFormAddress();
                if (address != null) {
                    MyMiStatInterface.recordCountEvent("BUY_STAT", "BUY_ADD_ADDRESS_BY_FORM");
                    submit(address);
                }
            }
        });
        mName.requestFocus();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the earlier choice in place.
        if (requestCode == REQUEST_CODE_REGION && resultCode == Activity.RESULT_OK) {
            Region[] regions = JsonSerializer.getInstance().deserialize(data.getStringExtra("ADDRESS"), Region[].class);
            // A result with fewer than three levels is ignored, since setRegions and
            // getFormAddress read indexes 0 to 2.
            if (regions != null && regions.length >= 3) {
                setRegions(regions);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling runs only while the fragment is resumed; onPause stops it.
        startPolling();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPolling();
    }

    private void setRegions(Region[] regions) {
        mRegions = regions;
        StringBuilder sb = new StringBuilder();
        // Joins the level names with single spaces: regions named A, B and C show as "A B C".
        for (int i = 0; i < regions.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(regions[i].region_name);
        }
        mCity.setText(sb.toString());
        // Fills the zip from the district (index 2) only when the field is empty, so a typed zip
        // is never overwritten.
        if (TextUtils.isEmpty(mZip.getInputText())) {
            mZip.setText(regions[2].zipcode);
        }
    }

    /**
     * The form as an Address, or null (with the faulty field marked) when a field is missing. The
     * zip code may stay empty.
     */
    private Address getFormAddress() {
        String name = mName.getInputText().trim();
        String tel = mTel.getInputText().trim();
        String street = mStreet.getInputText().trim();
        // Fields are checked in form order and only the first faulty one is marked, so fixing one
        // may reveal the next.
        if (TextUtils.isEmpty(name)) {
            mName.showError();
            return null;
        }
        // Needs exactly 11 digits after trimming: "12345678901" passes, while a 10-digit number or
        // one with a leading "+" fails.
        if (!tel.matches("\\d{11}")) {
            mTel.showError();
            return null;
        }
        if (mRegions == null) {
            Util.showToastError(getActivity(), getString(R.string.address_invalid));
            return null;
        }
        if (TextUtils.isEmpty(street)) {
            mStreet.showError();
            return null;
        }
        Address address = new Address();
        address.consignee = name;
        address.tel = tel;
        address.address = street;
        address.zipcode = mZip.getInputText().trim();
        address.province_id = mRegions[0].region_id;
        address.province_name = mRegions[0].region_name;
        address.city_id = mRegions[1].region_id;
        address.city_name = mRegions[1].region_name;
        address.district_id = mRegions[2].region_id;
        address.district_name = mRegions[2].region_name;
        // Unlike the other ids, the area id is stored as an int, so the fourth region's id text is
        // parsed here. Three-level addresses leave the area fields unset.
        if (mRegions.length > 3) {
            address.area_id = Integer.parseInt(mRegions[3].region_id);
            address.area_name = mRegions[3].region_name;
        }
        return address;
    }

    /**
     * Stops polling while the activity adds the address; a failed add reloads the QR, which
     * restarts it.
     */
    private void submit(Address address) {
        // Stopping first makes a QR reply that arrives during the add see mPolling false and drop
        // out instead of submitting a second address.
        stopPolling();
        AddAddressActivity activity = (AddAddressActivity) getActivity();
        activity.showLoadingDialog();
        activity.doAdd(address);
    }

    private void startPolling() {
        mPolling = true;
        // Removing before posting keeps repeated calls, such as reload followed by onResume, from
        // stacking two pending polls.
        mHandler.removeCallbacks(mPollRunnable);
        mHandler.postDelayed(mPollRunnable, POLL_INTERVAL);
    }

    private void stopPolling() {
        mPolling = false;
        mHandler.removeCallbacks(mPollRunnable);
    }

    /**
     * Asks whether the phone has sent an address for the current token. The reply is
     * {header:{code,desc,info}, body:{consignee,tel,address,zip,province:{id,name},city:{id,name},
     * district:{id,name}[,area:{id,name}]}} with code 0 and a body once the address is there;
     * until then it is polled again.
     */
    private void queryQRResult() {
        // Captures the token so the reply can be compared with mToken, which reload may change
        // while the request is in flight.
        final String token = mToken;
        QueryAddAddressResultRequest request = new QueryAddAddressResultRequest(token);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Address address = null;
                // A failed transport check or an unparsable reply leaves address null, which is
                // treated like "not filled in yet" and polled again.
                if (Util.checkResponse(response)) {
                    address = parseQRResult(response.getResponse());
                }
                final Address result = address;
                // The outcome is handed to mHandler, so fragment state and views are read on the
                // main thread whatever thread delivers the observer call.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops replies that come after a pause, a submit or a new token.
                        if (!mPolling || !TextUtils.equals(token, mToken) || !isResumed()) {
                            return;
                        }
                        if (result != null) {
                            Log.i(TAG, "address from QR: " + result.consignee);
                            MyMiStatInterface.recordCountEvent("BUY_STAT", "BUY_ADD_ADDRESS_BY_QR");
                            submit(result);
                        } else {
                            // Schedules the next poll directly rather than through startPolling,
                            // since mPolling is already true.
                            mHandler.postDelayed(mPollRunnable, POLL_INTERVAL);
                        }
                    }
                });
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
                // An aborted request is retried after the usual interval if polling is still on
                // for the same token.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPolling && TextUtils.equals(token, mToken)) {
                            mHandler.postDelayed(mPollRunnable, POLL_INTERVAL);
                        }
                    }
                });
            }
        });
        request.send();
    }

    private static Address parseQRResult(String text) {
        try {
            JSONObject root = new JSONObject(text);
            CheckoutResponse.Header header = CheckoutResponse.Header.parse(root);
            JSONObject body = root.optJSONObject("body");
            // A non-zero code, or code 0 without a body, means no address yet.
            if (header.code != 0 || body == null) {
                return null;
            }
            JSONObject province = body.optJSONObject("province");
            JSONObject city = body.optJSONObject("city");
            JSONObject district = body.optJSONObject("district");
            // All three upper levels are required; a body missing any of them counts as no
            // address, so polling goes on.
            if (province == null || city == null || district == null) {
                return null;
            }
            Address address = new Address();
            address.consignee = body.optString("consignee");
            address.tel = body.optString("tel");
            address.address = body.optString("address");
            address.zipcode = body.optString("zip");
            address.province_id = province.optString("id");
            address.province_name = province.optString("name");
            address.city_id = city.optString("id");
            address.city_name = city.optString("name");
            address.district_id = district.optString("id");
            address.district_name = district.optString("name");
            JSONObject area = body.optJSONObject("area");
            if (area != null) {
                // optInt gives 0 when the id is missing or not a number.
                address.area_id = area.optInt("id");
                address.area_name = area.optString("name");
            }
            return address;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
