/*
 * Drives the add-address screen: it shows a QR code, lets the fragment submit an address, and
 * saves that address either on the server or in a local database. Startup reads a preloaded
 * address from the intent or from a location lookup. If the server's region query succeeds, that
 * address is kept in mSimpleAddress, and a QR token request follows. Its result fills mQR and
 * mToken, then builds or refreshes AddAddressFragment. The fragment calls doAdd. Server failures
 * open an error dialog that fetches a fresh QR. Server code -3 opens a verification-code dialog
 * that resubmits the same address.
 */
package com.xiaomi.mitv.shop2;

import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.fragment.AddAddressFragment;
import com.xiaomi.mitv.shop2.model.AddAddressResponse;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.AddressList;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.model.QueryAddressResponse;
import com.xiaomi.mitv.shop2.model.SimpleAddress;
import com.xiaomi.mitv.shop2.network.ApiConfig;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AddAddressQRRequest;
import com.xiaomi.mitv.shop2.request.AddAddressRequest;
import com.xiaomi.mitv.shop2.request.QueryAddressRequest;
import com.xiaomi.mitv.shop2.util.BaiduLocationManager;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.QRGenerator;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.VerifyCodeDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAddressActivity extends BaseLoadingActivity{
    private static final String TAG = "AddAddressActivity";

    /**
     * The QR bitmap and token are kept together: the fragment receives both on first load and on
     * every reload.
     */
    private Bitmap mQR;
    private String mToken;
    private VerifyCodeDialog mVerifyCodeDialog;
    private String mType;
    /**
     * Stays null unless the region query returns non-null regions, so the QR request may be sent
     * without a preloaded address.
     */
    private SimpleAddress mSimpleAddress;
    /**
     * When true, doAdd saves the address to the local database instead of calling the server.
     */
    private boolean mAnonymousBuy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any request, so a later showFailurePage uses the server-error text.
        setFailureMessage(getString(R.string.sever_error));
        // This type is passed to every request and to the address-list and cache keys below.
        mType = getIntent().getStringExtra("TYPE_KEY");
        Log.i(TAG, "type: " + mType);
        mAnonymousBuy = getIntent().getBooleanExtra("ANONYMOUS_BUY", false);

        handlePreloadAddress();
    }

    /**
     * Without a preloaded address, the QR request goes out at once. Otherwise a region query for
     * province, city and district runs first. A completed query, whether it succeeded or not,
     * moves on to loadQRData(false). An aborted one does nothing.
     */
    private void handlePreloadAddress() {
        SimpleAddress simpleAddress = getSimpleAddress();
        if (simpleAddress == null) {
            loadQRData(false);
        } else {
            QueryAddressRequest request = new QueryAddressRequest(simpleAddress.province, simpleAddress.city, simpleAddress.district, mType);
            request.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    // Callbacks can arrive after the user has left; skipping here avoids touching
                    // a finishing activity.
                    if (isFinishing()) {
                        return;
                    }
                    if (Util.checkResponse(response)) {
                        QueryAddressResponse queryAddressResponse = QueryAddressResponse.parse(response.getResponse());
                        if (queryAddressResponse.regions != null) {
                            simpleAddress.match = queryAddressResponse.regions;
                            mSimpleAddress = simpleAddress;
                        }
                    }
                    loadQRData(false);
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
    }

    /**
     * An intent ADDRESS string wins, and its fields are copied with fromBindingAccount set true.
     * Otherwise the location manager's result is used, which may be null.
     */
    private SimpleAddress getSimpleAddress() {
        SimpleAddress simpleAddress;
        String addressStr = getIntent().getStringExtra("ADDRESS");
        if (!TextUtils.isEmpty(addressStr)) {
            Address address = Address.parse(addressStr);
            simpleAddress = new SimpleAddress();
            simpleAddress.province = address.province_name;
            simpleAddress.city = address.city_name;
            simpleAddress.district = address.district_name;
            simpleAddress.street = address.address;
            simpleAddress.consignee = address.consignee;
            simpleAddress.tel = address.tel;
            simpleAddress.fromBindingAccount = true;
        } else {
            simpleAddress = BaiduLocationManager.INSTANCE.getBaiduLocation();
        }
        return simpleAddress;
    }

    /**
     * With reload false, a new fragment is built and an entry stat is recorded. With reload true,
     * the fragment already shown is refreshed instead. Success needs both a non-empty token and a
     * non-empty url. Any other result, or a JSON error, ends on the failure page.
     */
    private void loadQRData(final boolean reload) {
        AddAddressQRRequest request = new AddAddressQRRequest(mType, mSimpleAddress);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (isFinishing()) {
                    return;
                }
                boolean successful = false;
                if (Util.checkResponse(response)) {
                    try {
                        JSONObject root = new JSONObject(response.getResponse());
                        String token = root.optString("token");
                        String url = root.optString("url");
                        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(url)) {
                            successful = true;
                            // The server returns a relative url, which is appended to the full API
                            // base to form the scanned address.
                            String qrUrl = ApiConfig.getFullUrl(true) + url;
                            Log.i(TAG, "qrUrl: " + qrUrl);
                            mQR = QRGenerator.create2DCode(qrUrl);
                            mToken = token;
                            if (reload) {
                                // The fragment is looked up by its canonical class name. If it is
                                // not found, nothing is refreshed, yet successful is already true,
                                // so no failure page appears either.
                                final Fragment fragment = getFragment(AddAddressFragment.class.getCanonicalName());
                                if (fragment != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((AddAddressFragment) fragment).reload(mQR, mToken);
                                        }
                                    });
                                }
                            } else {
                                // The stat event records where the screen was entered from and
                                // whether the purchase is anonymous.
                                String pos = getIntent().getStringExtra("ADD_ADDRESS_POS");
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("pos", pos);
                                map.put("anonymous", String.valueOf(mAnonymousBuy));
                                MyMiStatInterface.recordCountEvent("BUY_STAT", "BUY_ADD_ADDRESS_ENTER", map);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AddAddressFragment fragment = new AddAddressFragment();
                                        fragment.setArguments(getIntent().getExtras()); // pass arguments
                                        fragment.initData(mSimpleAddress, mQR, mToken);
                                        switchFragment(fragment);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Covers a failed response check, an empty token or url, and a JSON parse error.
                if (!successful) {
                    showFailurePage();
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
     * Leaving asks for confirmation first: only the positive button finishes the activity, and the
     * other button just closes the dialog.
     */
    @Override
    public void onBackPressed() {
        Util.showDialog(getString(R.string.cancel_add_address), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        }, null, this);
    }

    /**
     * Anonymous purchases skip the server and the verification step entirely.
     */
    public void doAdd(Address addr) {
        if (mAnonymousBuy) {
            new AddLocalAddressTask().execute(addr);
        } else {
            doAddAddress(addr, null);
        }
    }

    /**
     * The code is null on the first attempt and holds the user's entry when resubmitted from the
     * verify dialog. Header code 0 means success, -3 asks for a verification code, and any other
     * value shows an error.
     */
    private void doAddAddress(final Address addr, String code) {
        final String uid = getIntent().getStringExtra("UID");
        AddAddressRequest req = new AddAddressRequest(uid, addr, mType, code, this);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (isFinishing()) {
                    return;
                }
                String errorMsg = null;
                if (Util.checkResponse(response)) {
                    Log.i(TAG, "AddAddressRequest res!: " + response.getResponse());
                    final AddAddressResponse res = AddAddressResponse.parse(response.getResponse());
                    if (res.header.code == 0) {
                        Log.i(TAG, "AddAddressRequest ok: " + res.addressId);
                        setResult(RESULT_OK);
                        // The server-assigned id is written into the caller's Address object
                        // before it becomes the checkout address.
                        addr.address_id = res.addressId;
                        ProductManager.INSTANCE.getCurrentCheckoutResponse().body.address = addr;
                        // The in-memory list for this uid and type is extended only if one is
                        // already loaded.
                        AddressList addressList = ProductManager.INSTANCE.getAddressList(uid, mType);
                        if (addressList != null) {
                            addressList.addresses.add(addr);
                        }
                        // Overwrites the stored address_list entry for this uid and type with an
                        // empty value.
                        ShopDBManager.INSTANCE.setValue(Util.getUidAndTypeKey(uid, mType), "", "address_list", null);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                            }
                        });
                        finish();
                    } else if (res.header.code == -3) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showVerifyDialog(res.header.desc, addr);
                            }
                        });
                    } else {
                        Log.i(TAG, "AddAddressRequest fail: " + res.header.desc);
                        // The server's info text "consignee not valid" is swapped for a localized
                        // message; other failures show the server's desc.
                        if ("consignee not valid".equalsIgnoreCase(res.header.info)) {
                            errorMsg = getString(R.string.invalid_consignee);
                        } else {
                            errorMsg = res.header.desc;
                        }
                    }
                } else {
                    errorMsg = getString(R.string.fail_to_add_address);
                }

                // errorMsg stays null on success and on the -3 path, so only real failures reach
                // the error dialog.
                if (errorMsg != null) {
                    showErrorMessage(errorMsg);
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onAbort() {
                // An aborted request is reported the same way as a failed add.
                showErrorMessage(getString(R.string.fail_to_add_address));
            }
        });
        req.send();
    }


    /**
     * Any earlier verify dialog is dismissed first, so only one is shown. Each code entered
     * resubmits the same address through doAddAddress.
     */
    private void showVerifyDialog(String message, final Address addr) {
        if (mVerifyCodeDialog != null) {
            mVerifyCodeDialog.dismiss();
        }
        dismissLoadingDialog();
        mVerifyCodeDialog = new VerifyCodeDialog(this, message, new VerifyCodeDialog.VerifyCodeDialogListener() {
            @Override
            public void onInput(String code) {
                doAddAddress(addr, code);
            }
        });
        mVerifyCodeDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", "addaddress");
        MyMiStatInterface.recordCountEvent("ERROR_STAT", "SHOW_VERIFY_CODE", map);

    }

    /**
     * Posted to the UI thread because it is called from request callbacks. Both the button and any
     * other dismissal of the dialog lead to reloadQR, so the user returns to a fresh QR code.
     */
    private void showErrorMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                Util.showDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        reloadQR();
                    }
                }, null, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        reloadQR();
                    }
                }, AddAddressActivity.this);
            }
        });
    }

    /**
     * Passing true refreshes the existing fragment instead of creating a new one, and records no
     * entry stat.
     */
    private void reloadQR() {
        loadQRData(true);
    }

    /**
     * Only the first address passed in is used. The database write runs on the background thread,
     * and the checkout and list updates follow in onPostExecute.
     */
    class AddLocalAddressTask extends AsyncTask<Address, Void, Address> {

        @Override
        protected Address doInBackground(Address... addresses) {
            ShopDBManager.INSTANCE.addAddress(addresses[0], mType);
            return addresses[0];
        }

        @Override
        protected void onPostExecute(Address addr) {
            setResult(RESULT_OK);
            ProductManager.INSTANCE.getCurrentCheckoutResponse().body.address = addr;
            Log.i(TAG, "add address id: " + addr.address_id);
            // Anonymous lists are keyed by the device ID rather than a user ID.
            AddressList addressList = ProductManager.INSTANCE.getAddressList(mitv.os.System.getDeviceID(), mType);
            if (addressList != null) {
                addressList.addresses.add(addr);
            }
            dismissLoadingDialog();
            finish();
        }
    }

}
