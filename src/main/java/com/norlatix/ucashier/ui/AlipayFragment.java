/*
 * Shows an Alipay QR code built from the "order" argument, along with a line of text that
 * highlights the Alipay name and the price. It then keeps polling the trade's pay result through a
 * PayResultQuerier. A success or a failure stores a result bundle and ends the screen with finish.
 * The querier is stopped in onDestroy.
 */
package com.norlatix.ucashier.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.norlatix.common.data.Utils;
import com.norlatix.ucashier.R;
import com.norlatix.ucashier.qrcode.EncodingHandler;

public class AlipayFragment extends BaseUCashierFragment {
    /**
     * The generator is static, so mIndex is shared by every instance of this fragment, and only
     * reset sets it back to 0. It yields 10, then 2, then 2 for every later call. Because hasNext
     * is always true, the polling never ends on its own.
     */
    private static final ResultQuerier.IntGenerator mInfiniteIntervalGenerator = new ResultQuerier.IntGenerator() {
        private final int[] mIntervals = { 10, 2 };

        private int mIndex;

        @Override
        public void reset() {
            mIndex = 0;
        }

        @Override
        public int next() {
            // steps through the intervals, then keeps repeating the last one
            return mIndex < mIntervals.length ? mIntervals[mIndex++] : mIntervals[mIntervals.length - 1];
        }

        @Override
        public boolean hasNext() {
            return true;
        }
    };

    private ImageView mQRImage;
    private TextView mInfoTextView;

    private String mTradeId;
    private String mAlipayQrUrl;
    private Long mTotalFee;
    private ResultQuerier mPayResultQuerier;

    /**
     * onStart and onTimeout do nothing, so only onSuccess and onFailed close the screen.
     */
    private final ResultQuerier.QueryCallback mQueryCallback = new ResultQuerier.QueryCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onTimeout() {
        }

        @Override
        public void onSuccess(String result) {
            Bundle bundle = new Bundle();
            // errcode 0 marks success, and the trade result string travels with it under "result".
            bundle.putInt("errcode", 0);
            bundle.putString("errDesc", "success");
            bundle.putString("result", result);
            setResult(RESULT_OK, bundle);
            finish("trade", false);
        }

        @Override
        public void onFailed(int errorCode, String errorDesc) {
            Bundle bundle = new Bundle();
            // The querier's errorCode is not copied into the bundle, so every failure reports
            // errcode 1 with only the description.
            bundle.putInt("errcode", 1);
            bundle.putString("errDesc", errorDesc);
            setResult(RESULT_ERROR, bundle);
            finish("trade", false);
        }
    };

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ucashier_alipay, container, false);

        mQRImage = (ImageView) v.findViewById(R.id.qr_image);
        mInfoTextView = (TextView) v.findViewById(R.id.info);

        return v;
    }

    @Override
    protected void handleArguments(Bundle arguments) {
        super.handleArguments(arguments);
        mTradeId = arguments.getString("tradeId");
        mAlipayQrUrl = arguments.getString("order");
        // getLong returns 0 when totalFee is absent, and that value is boxed into mTotalFee.
        mTotalFee = arguments.getLong("totalFee");
    }

    @Override
    public void doActivityCreated(final Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);

        // Both helpers use views found in doInflateView and values set in handleArguments.
        showQRImage();
        updateInfoText();

        // The querier is created and started at once, so polling begins as soon as the activity is
        // created.
        mPayResultQuerier = new PayResultQuerier(getActivity(), getTaskManager());
        queryPayResultInfinite();
    }

    private void updateInfoText() {
        String alipay = getString(R.string.ucashier_alipay);
        String price = Utils.getSimplePrice(mTotalFee);
        String info = getString(R.string.ucashier_alipay_info, alipay, price);
        SpannableString spannableString = new SpannableString(info);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(
                R.color.ucashier_text_color_title));
        // indexOf finds the first occurrence, and the formatted string must contain both the
        // Alipay name and the price. A result of -1 would give setSpan a negative start.
        int start = info.indexOf(alipay);
        int end = start + alipay.length();
        spannableString.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(
                R.color.ucashier_text_color_title));
        start = info.indexOf(price);
        end = start + price.length();
        spannableString.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        mInfoTextView.setText(spannableString);
    }

    private void showQRImage() {
        // A null or empty QR string leaves the image view as it is. A WriterException is only
        // printed, which also leaves the image empty.
        if (!TextUtils.isEmpty(mAlipayQrUrl)) {
            try {
                Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ucashier_ic_norlatix);
                // The QR bitmap's size in pixels comes from a dimension resource, and the logo
                // bitmap is handed to EncodingHandler together with the text.
                int size = getResources().getDimensionPixelSize(R.dimen.ucashier_qr_image_width);
                Bitmap bitmap = EncodingHandler.createQRCode(mAlipayQrUrl, size, logo);
                mQRImage.setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The querier never runs out of intervals, so it is stopped with the screen.
        if (mPayResultQuerier != null) {
            mPayResultQuerier.stop();
        }
    }

    private void queryPayResultInfinite() {
        // Uses the shared endless generator, so stop in onDestroy is the only thing that ends this
        // run.
        mPayResultQuerier.start(mTradeId, mQueryCallback, mInfiniteIntervalGenerator);
    }
}
