/*
 * Submits a prize claim. After login it loads the user's addresses and shows
 * MiOneSubmitPrizeFragment with one preselected, and the claim is then confirmed with an SMS code.
 * sendVerifyCode requests a code and either opens a RefundConfirmDialog with a delay of 60 or
 * resets that delay if the dialog is already open. The dialog calls back through
 * OnVerifySmsCodeListener: sendApplyRequest asks for another code, and sendVerifyRequest submits
 * the claim. The claim uses the period, product and LUCK_NO extras along with the address and
 * deliver time held by ProductManager's current checkout response. A reply with code 0 toasts
 * success and finishes; any other reply toasts the server's desc or a generic failure text.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.MiOneSubmitPrizeFragment;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.AddressList;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.GetAddressListRequest;
import com.xiaomi.mitv.shop2.request.MiOneSubmitPrizeRequest;
import com.xiaomi.mitv.shop2.request.MiOneVerifyCodeRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.RefundConfirmDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class MiOneSubmitPrizeActivity extends CheckLoginActivity implements
        RefundConfirmDialog.OnVerifySmsCodeListener {

    private String mPid;
    private String mPeriodId;
    private String mLucyNo;
    private String mTel;
    private String mType;
    /**
     * Set in showVerifyCodeDialog and cleared in sendVerifyRequest; sendVerifyCode checks it to
     * choose between opening a dialog and resetting the open one.
     */
    private RefundConfirmDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPeriodId = getIntent().getStringExtra("PERIOD_ID");
        mPid = getIntent().getStringExtra("PID");
        mLucyNo = getIntent().getStringExtra("LUCK_NO");
        mType = getIntent().getStringExtra("TYPE_KEY");
        mTel = getIntent().getStringExtra("TEL_KEY");

        MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_SUBMIT_PRIZE_ENTER");
    }

    @Override
    protected void onLoginSuccess(String uid) {
        // On a successful load the fragment gets all intent extras plus a preselected address; on
        // failure the failure page is shown.
        GetAddressListRequest request = new GetAddressListRequest(mUid, mType, this);
        request.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onAbort() {
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest r, DKResponse resp) {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest r, DKResponse resp) {
                if (isFinishing()) {
                    return;
                }

                if (Util.checkResponse(resp)) {
                    AddressList list = AddressList.parse(resp.getResponse(), mType);
                    // Any code other than 0 falls through to the failure page below.
                    if (list.header.code == 0) {
                        Address addr = getPreLoadAddress(list);
                        MiOneSubmitPrizeFragment fragment = new MiOneSubmitPrizeFragment();
                        // The fragment receives all of the launching intent's extras as its
                        // arguments, so any extra a caller adds reaches it too.
                        fragment.setArguments(getIntent().getExtras());
                        fragment.setAddress(addr);
                        switchFragment(fragment);
                        // The return skips the failure page, which every other path reaches.
                        return;
                    }
                }
                showFailurePage();
            }
        });
        request.send();

    }

    public void gotoAddressActivity() {
        Intent in = new Intent();
        in.setClass(MiOneSubmitPrizeActivity.this, AddressActivity.class);
        in.putExtra("UID", mUid);
        in.putExtra("TYPE_KEY", mType);
        // Requires ProductManager to hold a current checkout response. Its selected address id is
        // passed as ADDRESS_ID, and a missing address sends null.
        CheckoutResponse.CheckoutInfo info = ProductManager.INSTANCE.getCurrentCheckoutResponse().body;
        in.putExtra("ADDRESS_ID", info.address == null ? null : info.address.address_id);
        startActivity(in);
    }

    // Prefer the last used address if it is still in the list, otherwise the first one
    private Address getPreLoadAddress(AddressList list) {
        // The stored last address is keyed by uid and type. Its id is looked up in the fresh list,
        // so the result is the list's own entry. For example, if that id is absent, the first
        // address is used, and an empty list yields null.
        Address addr = Util.getLastAddress(mUid, mType);

        if (addr != null) {
            final Address addressById = list.getAddressById(addr.address_id);
            if (addressById != null) {
                return addressById;
            }
        }

        return list.addresses.size() > 0 ? list.addresses.get(0) : null;
    }

    public void sendVerifyCode(View view) {
        // The loading dialog is dismissed in the UI-thread callback on every path except when the
        // activity is finishing.
        showLoadingDialog();
        MiOneVerifyCodeRequest request = new MiOneVerifyCodeRequest(mUid, this);
        request.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onAbort() {
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, final DKResponse response) {
                if (isFinishing()) {
                    return;
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissLoadingDialog();

                        String error = null;
                        if (Util.checkResponse(response)) {
                            try {
                                JSONObject obj = new JSONObject(response.getResponse());
                                // optInt returns 0 when "code" is absent, so a body without a code
                                // counts as success.
                                int code = obj.optInt("code");
                                if (code == 0) {
                                    // A resend from an open dialog only resets its delay to 60
                                    // instead of stacking a second dialog.
                                    if (mDialog != null) {
                                        mDialog.resetDelay(60);
                                    } else {
                                        showVerifyCodeDialog();
                                    }
                                } else {
                                    error = obj.optString("desc");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            error = getString(R.string.fail_to_get_code);
                        }
                        if (error != null) {
                            Util.showToastError(MiOneSubmitPrizeActivity.this, error);
                        }
                    }
                });

            }
        });
        request.send();
    }

    private void showVerifyCodeDialog() {
        // Its only caller already runs on the UI thread, where runOnUiThread runs the task at
        // once, so mDialog is set before that callback returns.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mDialog = new RefundConfirmDialog(MiOneSubmitPrizeActivity.this,
                        mTel, 60, MiOneSubmitPrizeActivity.this);
                mDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            }
        });
    }

    @Override
    public Activity getActivity() {
        // Implements the listener's getActivity by returning this activity.
        return this;
    }

    @Override
    public void sendApplyRequest() {
        // The null view is never read. Because mDialog is still set, the reply resets the delay
        // instead of opening another dialog.
        sendVerifyCode(null);
    }

    @Override
    public void sendVerifyRequest(String sms) {
        // The dialog is closed and cleared before the request is sent, so a failed submit leaves
        // no dialog, and the next sendVerifyCode opens a fresh one.
        mDialog.dismiss();
        mDialog = null;
        showLoadingDialog();

        // The address id and the deliver time are read from ProductManager's current checkout
        // response at submit time, not from this activity's fields.
        MiOneSubmitPrizeRequest request = new MiOneSubmitPrizeRequest(mUid, mPeriodId,
                ProductManager.INSTANCE.getCurrentCheckoutResponse().body.address.address_id, sms, mPid, mLucyNo,
                ProductManager.INSTANCE.getCurrentCheckoutResponse().getSelectedDeliverTimeValue(),
                this);
        request.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onAbort() {
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, final DKResponse response) {
                if (isFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        String tip = null;
                        if (Util.checkResponse(response)) {
                            try {
                                JSONObject obj = new JSONObject(response.getResponse());
                                int code = obj.optInt("code");
                                if (code == 0) {
                                    // Success is reported through the error-toast helper with a
                                    // success string; the activity then finishes.
                                    Util.showToastError(
                                            MiOneSubmitPrizeActivity.this,
                                            getString(R.string.submit_prize_success));
                                    finish();
                                } else {
                                    tip = obj.optString("desc");
                                }
                            } catch (JSONException e) {
                                // A malformed reply is only logged; tip stays null, so no toast is
                                // shown and the activity stays open.
                                e.printStackTrace();
                            }
                        } else {
                            tip = getString(R.string.fail_to_submit_prize);
                        }
                        if (tip != null) {
                            Util.showToastError(MiOneSubmitPrizeActivity.this, tip);
                        }
                    }
                });
            }
        });
        request.send();
    }

}
