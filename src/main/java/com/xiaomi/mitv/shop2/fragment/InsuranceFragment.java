/*
 * Shows an insurance offer: its caption, its poster image and a confirm line built from HTML text
 * and the price. setData must run before onCreateView; without data the views stay empty and
 * nothing is clickable. Clicking confirm opens an InsurancePopup centered on the window, with the
 * agreement and the caller's listener. The popup is dismissed when the fragment is destroyed.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.AgreementResponse;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.InsurancePopup;

public class InsuranceFragment extends Fragment {

    private static final String TAG = InsuranceFragment.class.getCanonicalName();
    private TextView mTitle;
    private ImageView mImage;
    private TextView mConfirm;
    private AgreementResponse mData;
    private String mPrice;
    private OnClickListener mOnClickListener;

    public void setData(AgreementResponse insuranceResponse, String price, OnClickListener listener) {
        mData = insuranceResponse;
        mPrice = price;
        mOnClickListener = listener;
    }

    private InsurancePopup mPopup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_insurance, container, false);
        mTitle = (TextView) root.findViewById(R.id.title_text);
        mImage = (ImageView) root.findViewById(R.id.insurance_image);
        mConfirm = (TextView) root.findViewById(R.id.confirm_text);

        if (mData != null) {
            mTitle.setText(mData.caption);
            Util.loadImageUseGlide(mData.poster, mImage);
            // The price string fills the insurance_confirm_text format, and the result is rendered
            // as HTML.
            String tmp = String.format(getString(R.string.insurance_confirm_text), mPrice);
            mConfirm.setText(Html.fromHtml(tmp));

            mConfirm.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each click builds a new popup and replaces the one kept in mPopup, which
                    // onDestroy dismisses.
                    mPopup = new InsurancePopup(getActivity(), false);
                    mPopup.setData(mData, mOnClickListener);
                    mPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                }
            });

            // Focus goes to the confirm text after 100 ms.
            root.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mConfirm.requestFocus();
                }
            }, 100L);
        }

        return root;
    }

    @Override
    public void onDestroy() {
        if (mPopup != null) {
            mPopup.dismiss();
        }
        super.onDestroy();
    }

}
