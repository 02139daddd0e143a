/*
 * Builds the screen where the user enters an amount to buy the current finance product, using the
 * product and bound card held by FinanceManager.INSTANCE. onCreateView wires the amount field, the
 * buy button and two hint texts together. Typing updates the hints, and the IME Done action hides
 * the keyboard and clicks the buy button. A click validates the amount, stores a valid one in
 * mFinalAmount and calls showProcotol, which records a statistics event and shows a protocol
 * dialog. Accepting the dialog hands the product and mFinalAmount to
 * FinanceBuyActivity.purchaseAsync, and getLimitString formats the bank limits shown below the
 * card line.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.accounts.Account;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.FinanceBuyActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.FinanceCardInfo;
import com.xiaomi.mitv.shop2.model.FinanceManager;
import com.xiaomi.mitv.shop2.model.FinancePaymentLimit;
import com.xiaomi.mitv.shop2.model.FinanceProduct;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.widget.FinanceProtocolDialog;
import com.xiaomi.mitv.shop2.widget.MyTitleView;

import java.util.HashMap;

public class FinanceBuyFragment extends Fragment {

    private static final String TAG = "FinanceBuyFragment";

    private FinanceProduct mCurrentProduct;
    private FinanceCardInfo mCardInfo;
    private View scrollRoot;
    private TextView mCardInfoTextView;
    /**
     * Amount accepted by the last valid buy click; the protocol dialog's accept handler reads it
     * later, so it must be set before showProcotol runs.
     */
    private int mFinalAmount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View root = inflater.inflate(R.layout.finance_buy_fragment, container, false);
        mCurrentProduct = FinanceManager.INSTANCE.getCurrentProduct();
        // With no current product there is nothing to show, so the inflated layout is discarded
        // and null is returned.
        if (mCurrentProduct == null) {
            return null;
        } else {
            final Pair<Account, FinanceCardInfo> cardInfoPair = FinanceManager.INSTANCE.getCardInfo();
            if (cardInfoPair != null) {
                mCardInfo = cardInfoPair.second;
            }
            // Limits for the card's bank under the product's company; this stays null when no card
            // info is available, and getLimitString then returns null.
            FinancePaymentLimit.Bank b = null;
            if(mCardInfo != null){
                b = FinanceManager.INSTANCE.getPaymentLimit().getBank(mCurrentProduct.company, mCardInfo.body.bank_code);
            }
            scrollRoot = root.findViewById(R.id.scroll_container);
            MyTitleView title = (MyTitleView) root.findViewById(R.id.title_view);
            title.setTitle(getString(R.string.buy_finance_product, mCurrentProduct.name));
            mCardInfoTextView = (TextView) root.findViewById(R.id.buy_card_info);
            final TextView tips1 = (TextView) root.findViewById(R.id.buy_amount_tips);

            // The input-amount hint is only rewritten when purchases must be multiples of more
            // than 1; otherwise the layout's own text stays.
            if (mCurrentProduct.start_amount > 1) {
                String s = getString(R.string.input_amount,mCurrentProduct.start_amount);
                tips1.setText(s);
            }

            final Button buyButton = (Button) root.findViewById(R.id.btn_buy_now);

            final EditText editText= (EditText) root.findViewById(R.id.buy_amount_edit_text);
            final TextView tips2 = (TextView) root.findViewById(R.id.buy_amount_tips_2);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int amount = 0;
                    Log.v(TAG,"amount string:"+editText.getText().toString());
                    try {
                        // Empty or non-numeric text throws, which leaves amount at 0 so the check
                        // below rejects it.
                        amount = Integer.valueOf(editText.getText().toString());
                    }catch (Exception e){

                    }
                    Log.v(TAG,"amount:"+amount);
                    // Rejects amounts of zero or less, amounts that are not a multiple of a
                    // positive start_amount, and anything above 199000. With start_amount 1000,
                    // for example, 2500 fails because 2500 % 1000 = 500, while 3000 passes. A
                    // rejected amount clears the field and puts focus back on it.
                    if(amount<=0
                            || (mCurrentProduct.start_amount > 0 && (amount % mCurrentProduct.start_amount!=0))
                            || amount>199000){
                        editText.setText("");
                        editText.requestFocus();
                        getActivity();
                    }else{
                        mFinalAmount = amount;
                        showProcotol();
                    }
                }
            });

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Done goes through the same validation as the button by performing a click.
                    // Every editor action is reported as handled, so other actions are consumed as
                    // well.
                    if(actionId == EditorInfo.IME_ACTION_DONE){
                        Log.i(TAG,"action done!!");
                        InputMethodManager imm = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        buyButton.requestFocus();
                        buyButton.performClick();
                    }
                    return true;
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    Log.i(TAG,"afterTextChanged"+editable.length());
                    // The first hint is visible only while the field is empty.
                    if(editable.length()==0){
                        tips1.setVisibility(View.VISIBLE);
                    }else{
                        tips1.setVisibility(View.GONE);
                    }
                    String msg1 = getString(R.string.input_amount,mCurrentProduct.start_amount);
                    String msg2 = getString(R.string.finance_buy_input_limit_2);
                    int amount=0;
                    try {
                        amount = Integer.valueOf(editText.getText().toString());
                        // The upper-limit message takes precedence over the
                        // multiple-of-start_amount message. Unlike the click check, the multiple
                        // rule here applies only when start_amount is greater than 1, and
                        // unparseable text hides the second hint.
                        if(amount > 199000){
                            tips2.setText(msg2);
                            tips2.setVisibility(View.VISIBLE);
                        }else if(mCurrentProduct.start_amount > 1 && (amount % mCurrentProduct.start_amount!= 0)){
                            tips2.setText(msg1);
                            tips2.setVisibility(View.VISIBLE);
                        }else {
                            tips2.setVisibility(View.INVISIBLE);
                        }
                    }catch (Exception e){
                        tips2.setVisibility(View.INVISIBLE);
                    }
                }
            });
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focus) {
                    // Shifts the scroll container 100 px when the field gains focus and back when
                    // it loses focus; the scroll-position checks stop repeated focus changes from
                    // stacking offsets.
                    if(focus){
                        if(scrollRoot.getScrollY()==0){
                            scrollRoot.scrollBy(0,100);
                        }
                    }else{
                        if(scrollRoot.getScrollY()!=0){
                            scrollRoot.scrollBy(0,-100);
                        }
                    }
                }
            });

            editText.requestFocus();
            // After 200 ms the field is cleared, the soft keyboard is opened for it, and the
            // container is shifted if it is still at the top.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    editText.setText("");

                    InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                    if(scrollRoot.getScrollY()==0){
                        scrollRoot.scrollBy(0,100);
                    }
                }
            }, 200);
            mCardInfoTextView.setText(mCardInfo.createPayStr(getResources(),b));

            TextView textview = (TextView) root.findViewById(R.id.buy_limit_info);
            // getLimitString can return null when there is no bank or no positive limit; the view
            // is made visible either way.
            String limitstr = getLimitString(b);
            textview.setText(limitstr);
            textview.setVisibility(View.VISIBLE);
        }
        return root;
    }

    /**
     * Records a FINANCE_BUY count event with the product code and name. If the fragment is still
     * attached to an activity, it then shows the protocol dialog centred on the window's decor
     * view.
     */
    public void showProcotol(){
        final Activity activity = getActivity();

        HashMap<String,String> properties = new HashMap<String,String>();
        properties.put("product_code",mCurrentProduct.product_code);
        properties.put("product_name",mCurrentProduct.name);
        MyMiStatInterface.recordCountEvent("FINANCE_STAT",
                "FINANCE_BUY",
                properties);

        if(activity!=null) {
            final FinanceProtocolDialog dialog = new FinanceProtocolDialog(activity);

            // Accepting dismisses the dialog, records the agreement event and starts the purchase
            // with mFinalAmount; this casts the hosting activity to FinanceBuyActivity.
            dialog.setOnAcceptListener(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    MyMiStatInterface.recordCountEvent("FINANCE_STAT",
                            "FINANCE_PROTOCOL_AGREE");
                    ((FinanceBuyActivity) getActivity()).purchaseAsync(mCurrentProduct, mFinalAmount);
                }
            });

            dialog.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }

    }


    @Override
    public void onStop() {
        Log.v(TAG, "onStop");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Picks one of three strings (both limits, daily only or single only) depending on which
     * limits are positive. It returns null for a null bank or when neither limit is positive.
     */
    private String getLimitString(FinancePaymentLimit.Bank bank){
        if(bank == null){
            return null;
        }
        // A limit whose fraction is under 0.001 is shown as a whole number, so 5000.0 becomes
        // "5000", while 5000.5 keeps its decimal form "5000.5".
        int s =  new Double(bank.single_limit).intValue();
        String str1 = null;
        if(bank.single_limit - s < 0.001){
            str1 = String.valueOf(s);
        }else{
            str1 = String.valueOf(bank.single_limit);
        }
        // The daily limit is formatted by the same rule.
        int d =  new Double(bank.day_limit).intValue();
        String str2 = null;
        if(bank.day_limit - d < 0.001){
            str2 = String.valueOf(d);
        }else{
            str2 = String.valueOf(bank.day_limit);
        }

        String result = null;
        if(bank.day_limit > 0 && bank.single_limit > 0){
            result = getActivity().getString(R.string.finance_bank_both_limit,str1,str2);
        }else if(bank.day_limit > 0){
            result = getActivity().getString(R.string.finance_bank_day_limit,str2);
        }else if(bank.single_limit > 0){
            result = getActivity().getString(R.string.finance_bank_single_limit,str1);
        }
        return result;
    }
}
