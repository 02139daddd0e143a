/*
 * Collects a refund request for one order and confirms it in two steps: first a code the user
 * reads from an image, then an SMS code entered in RefundConfirmDialog. The confirm button runs
 * check and then sendApplyRequest; its success opens the dialog with the server's expireInSeconds.
 * sendVerifyRequest, part of the dialog's listener interface, sends the SMS code with the chosen
 * reason, and a successful verify finishes the activity. setCodeImage must be called before the
 * view is created, the order data come from the fragment arguments, and mDialog is the one shared
 * handle to the open dialog.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.BaseLoadingActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;
import com.xiaomi.mitv.shop2.request.AnonymousRefundApplyRequest;
import com.xiaomi.mitv.shop2.request.AnonymousRefundVerifyRequest;
import com.xiaomi.mitv.shop2.request.RefundApplyRequest;
import com.xiaomi.mitv.shop2.request.RefundCodeRequest;
import com.xiaomi.mitv.shop2.request.RefundVerifyRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.MyEditText2;
import com.xiaomi.mitv.shop2.widget.RefundConfirmDialog;
import com.xiaomi.mitv.shop2.widget.RefundReasonSwitcherItem;

import org.json.JSONException;
import org.json.JSONObject;

public class RefundFragment extends Fragment implements RefundConfirmDialog.OnVerifySmsCodeListener {
    private static final String TAG = "RefundFragment";
    private RefundReasonSwitcherItem mSwitcherItem;
    private MyEditText2 mDescEdit;
    private MyEditText2 mCodeEdit;
    private ImageView mCodeImageView;

    private String mOrderId;
    private String mTel;
    private String mUid;
    /**
     * Picks the anonymous or the user-bound request classes for both apply and verify; mUid is
     * passed only to the user-bound ones.
     */
    private boolean mAnonymousBuy;
    private boolean mIsCF;

    /**
     * Set by showDialog and reset to null on both dismissal paths, so it is non-null only while
     * the SMS dialog is open.
     */
    private RefundConfirmDialog mDialog;


    /**
     * Bound to the main looper, so the delayed finish after a successful refund runs on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The first code image. Without it onCreateView returns null.
     */
    private Bitmap mCodeImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.refund_fragment, container, false);
        // No view is built unless setCodeImage ran first. The arguments are read after that check,
        // and both booleans default to false.
        if (mCodeImage == null) {
            return null;
        } else {
            mOrderId = getArguments().getString("ORDER_ID");
            mTel = getArguments().getString("TEL_KEY");
            mUid = getArguments().getString("UID");
            mAnonymousBuy = getArguments().getBoolean("ANONYMOUS_BUY", false);
            mIsCF = getArguments().getBoolean("CROWD_FUNDING", false);

            final View contentView = root.findViewById(R.id.refund_content_view);
            mSwitcherItem = (RefundReasonSwitcherItem) root.findViewById(R.id.reason_item);
            mSwitcherItem.requestFocus();

            mDescEdit = (MyEditText2) root.findViewById(R.id.reason_edit_text);
            mCodeEdit = (MyEditText2) root.findViewById(R.id.refund_code);

            mCodeImageView = (ImageView) root.findViewById(R.id.iv_refund_code);
            mCodeImageView.setImageBitmap(mCodeImage);

            final Button confirmButton = (Button) root.findViewById(R.id.btn_refund_confirm);
            final int scrollBy = getResources().getDimensionPixelOffset(R.dimen.refund_fragment_scroll_by);
            // Scrolls the form down by a fixed dimension when the code field gains focus and back
            // when it loses it. Comparing the scroll offset with zero keeps repeated focus changes
            // from stacking offsets.
            mCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focus) {
                    if (focus) {
                        if (contentView.getScrollY() == 0) {
                            contentView.scrollBy(0, scrollBy);
                        }
                    } else {
                        if (contentView.getScrollY() != 0) {
                            contentView.scrollBy(0, -scrollBy);
                        }
                    }
                }
            });

            // Done on the keyboard hides it and submits through the confirm button, so validation
            // runs just as for a click. Every editor action is reported as handled.
            mCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                    if (actionId == EditorInfo.IME_ACTION_DONE){
                        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(mCodeEdit.getWindowToken(), 0);
                        confirmButton.requestFocus();
                        confirmButton.performClick();
                    }
                    return true;
                }

            });

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (check()) {
                        sendApplyRequest();
                    }
                }
            });

            Button refreshButton = (Button) root.findViewById(R.id.btn_refresh_code);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCodeEdit.clear();
                    refreshCode();
                }
            });
        }
        return root;
    }

    /**
     * Fetches a new code image. Only status 0 replaces it, on the UI thread; on any failure the
     * old image stays on screen. Callers clear the typed code before or alongside this call.
     */
    private void refreshCode() {
        RefundCodeRequest request = new RefundCodeRequest();
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // Skips the update when the activity is no longer valid, since the callback can
                // arrive after the page has closed.
                if (!Util.isActivityValid(getActivity())) {
                    return;
                }
                if (response != null && response.getStatus() == 0) {
                    final Bitmap code = response.getBitmap();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCodeImageView.setImageBitmap(code);
                        }
                    });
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
     * Sends the trimmed image code for the order. This override belongs to
     * RefundConfirmDialog.OnVerifySmsCodeListener. The loading dialog shown here is dismissed in
     * the completion callback.
     */
    @Override
    public void sendApplyRequest() {
        ((BaseLoadingActivity)getActivity()).showLoadingDialog();
        MyDuokanBaseRequest request = null;
        if (mAnonymousBuy) {
            request = new AnonymousRefundApplyRequest(mOrderId, mCodeEdit.getInputText().trim(), mIsCF);
        } else {
            request = new RefundApplyRequest(mOrderId, mCodeEdit.getInputText().trim(), mUid, mIsCF, getActivity());
        }
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (!Util.isActivityValid(getActivity())) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseLoadingActivity)getActivity()).dismissLoadingDialog();
                        if (Util.checkResponse(response)) {
                            Log.i(TAG, "RefundApplyRequest: " + response.getResponse());
                            try {
                                JSONObject object = new JSONObject(response.getResponse());
                                int seconds = object.getInt("expireInSeconds");
                                // A successful apply while the dialog is open only restarts its
                                // countdown with the new expireInSeconds, instead of opening a
                                // second dialog.
                                if (mDialog != null) {
                                    mDialog.resetDelay(seconds);
                                } else {
                                    showDialog(seconds);
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any failure closes the SMS dialog without firing its dismiss
                            // listener. Status 10008 also fetches a new image, 10006 only clears
                            // the field, and any other status keeps the generic message.
                            String msg = getString(R.string.fail_to_apply_refund);
                            dismissSmsDialog();
                            if (response != null) {
                                if (response.getStatus() == 10008) {
                                    msg = getString(R.string.refund_code_expired);
                                    refreshCode();
                                    mCodeEdit.showError();// 重置验证码相关操作
                                    mCodeEdit.clear();
                                } else if (response.getStatus() == 10006) {
                                    msg = getString(R.string.refund_code_invalid);
                                    mCodeEdit.showError(); // 提示验证码错误并清空
                                    mCodeEdit.clear();
                                }
                            }
                            Util.showToastError(getActivity(), msg);
                        }
                    }
                });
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
     * The dismiss listener handles closes not made through dismissSmsDialog: it drops the handle,
     * clears the typed code and fetches a new image, so the next apply needs a new code.
     */
    private void showDialog(int seconds) {
        mDialog = new RefundConfirmDialog(getActivity(), mTel, seconds, this);
        mDialog.setOnWindowListener(new PopupWindow.OnWindowListener() {
            @Override
            public void onShow(PopupWindow popupWindow) {

            }

            @Override
            public void onDismiss(PopupWindow popupWindow) {
                mDialog = null;
                mCodeEdit.clear();
                refreshCode();
            }
        });
        mDialog.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Checks the description first, then the code, both after trimming. Only the first failure is
     * flagged, so with both empty only the description shows an error.
     */
    private boolean check() {
        if (mDescEdit.getInputText().trim().length() == 0) {
            Util.showToastError(getActivity(), getString(R.string.reason_desc_empty));
            mDescEdit.showError();
        } else if (mCodeEdit.getInputText().trim().length() == 0) {
            Util.showToastError(getActivity(), getString(R.string.refund_code_empty));
            mCodeEdit.showError();
        } else {
            return true;
        }
        return false;
    }

    public void setCodeImage(Bitmap bitmap) {
        mCodeImage = bitmap;
    }

    /**
     * The listener is removed before dismissing, so this close does not clear the field or refresh
     * the image the way showDialog's onDismiss would.
     */
    public void dismissSmsDialog() {
        if(mDialog != null){
            mDialog.setOnWindowListener(null);
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Sends the SMS code with the selected reason and the untrimmed description. Header code 0
     * means success: one second later the dialog closes and the activity finishes if it is still
     * valid; a non-zero header shows its desc. Statuses 10004 and 10005 put the dialog in its
     * error state. A toast is always shown, with the generic failure text when no case matched or
     * JSON parsing failed.
     */
    @Override
    public void sendVerifyRequest(String code) {
        MyDuokanBaseRequest request = null;
        if (mAnonymousBuy) {
            request = new AnonymousRefundVerifyRequest(mOrderId, code, mSwitcherItem.getCurrentReason(),
                    mDescEdit.getInputText(), mIsCF);
        } else {
            request = new RefundVerifyRequest(mOrderId, code, mSwitcherItem.getCurrentReason(), mUid,
                    mDescEdit.getInputText(), mIsCF, getActivity());
        }
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (!Util.isActivityValid(getActivity())) {
                    return;
                }
                String message = getString(R.string.fail_to_verify);
                if (Util.checkResponse(response)) {
                    Log.i(TAG, "RefundVerifyRequest res: " + response.getResponse());
                    try {
                        JSONObject jsonObject = new JSONObject(response.getResponse());
                        CheckoutResponse.Header header = CheckoutResponse.Header.parse(jsonObject);
                        if (header.code == 0) {
                            message = getString(R.string.refund_success);
                            MyMiStatInterface.recordCountEvent("REFUND_STAT", "REFUND_STAT_DONE");
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissSmsDialog();
                                    if (Util.isActivityValid(getActivity())) {
                                        getActivity().finish(); // 退货成功，退出当前页面
                                    }
                                }
                            }, 1000);
                        } else {
                            message = header.desc;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (response != null) {
                    if (response.getStatus() == 10004) {
                        message = getString(R.string.sms_invalid);
                        showDialogError();
                    } else if (response.getStatus() == 10005) {
                        message = getString(R.string.sms_expired);
                        showDialogError();
                    }
                }
                Util.showToastError(getActivity(), message);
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
     * Runs on the UI thread because it touches the dialog, and checks mDialog again there because
     * the dialog may have been dismissed before the runnable runs.
     */
    private void showDialogError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) {
                    mDialog.showError();
                }
            }
        });
    }
}
