/*
 * Lets the user pick an invoice option for the checkout held by ProductManager. onCreate builds
 * one button per invoice entry, tagging each with its value and focusing the one matching the
 * current selection. Clicking a button stores that value on the checkout and finishes, except
 * value "2", which first opens InputInvoiceTitleActivity; its returned title is saved on the
 * checkout and in preferences before finishing. Statistics event 1610 is logged on resume and
 * pause with the STATICS extra.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.MyPreferenceManager;
import com.xiaomi.mitv.shop2.model.ProductManager;

public class InvoiceActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = "InvoiceActivity";
   public static final int REQUEST_CODE  = 0;
   private String mStatStr;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invoice_activity);
        CheckoutResponse checkout = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        // With no current checkout there are no options to show, so the screen closes immediately.
        if (checkout == null) {
            finish();
            return;
        }
        mStatStr = getIntent().getStringExtra("STATICS");
		ViewGroup container = (ViewGroup) findViewById(R.id.btn_container);
		int widthPixel = getResources().getDimensionPixelSize(R.dimen.invoice_button_width);
		int heightPixel = getResources().getDimensionPixelSize(R.dimen.invoice_button_height);
		int marginLeft = getResources().getDimensionPixelSize(R.dimen.invoice_button_marginLeft);
		int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_36);
        String invoiceValue = ProductManager.INSTANCE.getCurrentCheckoutResponse().getSelectedInvoiceValue();
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(widthPixel, heightPixel);
        boolean isFirst = true;
        // Matching against the current selected value is case-insensitive, so the button whose
        // value equals it takes focus.
        for(CheckoutResponse.Invoice invoice : checkout.body.invoiceList){
			Button btn = new Button(this);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			btn.setText(invoice.desc);
			btn.setTag(invoice.value);
			btn.setOnClickListener(this);
			if (invoiceValue.equalsIgnoreCase(String.valueOf(invoice.value))) {
				btn.requestFocus();
			}
			if (!isFirst){
			    para.leftMargin = marginLeft;
			}
			container.addView(btn, para);
			isFirst = false;
		}
	}

	@Override
	public void onClick(View v) {
		String value = String.valueOf(v.getTag());
		Log.i(TAG, "onclick: " + value);
        // Value "2" needs a typed title, so the selection is stored only after the title screen
        // returns OK, in onActivityResult.
        if (value.equalsIgnoreCase("2")) {
            Intent in = new Intent();
            in.setClass(this, InputInvoiceTitleActivity.class);
            startActivityForResult(in,REQUEST_CODE);
        } else {
            ProductManager.INSTANCE.getCurrentCheckoutResponse().setInvoiceSelectedByValue(value);
            finish();
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled title entry leaves the screen open with the previous selection unchanged. On
        // OK the selection becomes "2" and the title is also saved as LAST_INVOICE_TITLE.
        if (requestCode==REQUEST_CODE && resultCode==RESULT_OK){
            String inputTitle = data.getStringExtra("TITLE");
            ProductManager.INSTANCE.getCurrentCheckoutResponse().setInvoiceSelectedByValue("2");
            ProductManager.INSTANCE.getCurrentCheckoutResponse().body.invoice_title = inputTitle;
            MyPreferenceManager.INSTANCE.putString("LAST_INVOICE_TITLE", inputTitle);
            finish();
        }
    }
    protected void onResume() {
        super.onResume();
        App.getInstance().STATISTIC.logEvent(1610, 0, 0, mStatStr);
    }
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1610, 1, 0, mStatStr);
    }
}
