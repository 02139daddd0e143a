/*
 * Displays up to two payment QR codes, weixin and alipay, under a title that sums up the amounts.
 * Bitmaps can be stored before the view exists through setQRImage, or passed later through
 * setWeiXinQR and setAlipayQR, which bind the matching code at once once mView is set. Each code's
 * layout starts invisible and becomes visible only when its bitmap is bound through initQR.
 * onDestroyView recycles both bitmaps, so callers must not draw them afterwards.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.widget.QRView;

/**
 * 微信和支付宝二维码支付页面
 * 
 */
public class MiOneDoubleQRFragment extends Fragment {

    private Bitmap mWeixinQR ;
    private Bitmap mAlipayQR ;

    private View mAlipayLayout ;
    private View mWeixinLayout ;

    private View mView ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.mi_one_double_qr_fragment, container, false);
        // With neither bitmap set, the fragment shows no view, yet mView still points at the
        // inflated layout, so a later setWeiXinQR or setAlipayQR call binds into that layout,
        // which is not displayed.
        if (mWeixinQR == null && mAlipayQR == null) {
            return null;
        }
        TextView title = (TextView) mView.findViewById(R.id.alipay_order_info);
        String balanceAmount = getArguments().getString("BALANCE_AMOUNT");
        String rechageAmount = getArguments().getString("RECHARGE_AMOUNT");
        String amount = getArguments().getString("PAY_AMOUNT");
        boolean onlyRecharge = getArguments().getBoolean("ONLY_RECHARGE");

        mWeixinLayout = mView.findViewById(R.id.weixin_qr_layout);
        // INVISIBLE rather than GONE, so each layout keeps its space even when its code is
        // missing.
        mWeixinLayout.setVisibility(View.INVISIBLE);

        mAlipayLayout = mView.findViewById(R.id.alipay_qr_layout);
        mAlipayLayout.setVisibility(View.INVISIBLE);

        // The same three title cases as the confirm screens: recharge only; a balance of exactly
        // "0.00"; or amount, balance and recharge.
        if (onlyRecharge) {
            title.setText(Html.fromHtml(getString(R.string.mi_one_qr_pay_amount_3, rechageAmount)));
        } else if ("0.00".equalsIgnoreCase(balanceAmount)) {
            title.setText(Html.fromHtml(getString(R.string.mi_one_qr_pay_amount, amount, rechageAmount)));
        }else {
            title.setText(Html.fromHtml(getString(R.string.mi_one_qr_pay_amount_2, amount,balanceAmount, rechageAmount)));
        }

        if (mWeixinQR != null) {

            initWeiXinQR();
        }

        if (mAlipayQR != null) {
            initAlipayQR();
        }
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mWeixinQR != null) {
            // Recycled bitmaps can no longer be drawn, and the fields still hold them, so fresh
            // bitmaps must be set before the view is created again.
            mWeixinQR.recycle();
        }
        if (mAlipayQR != null) {
            mAlipayQR.recycle();
        }
    }

    /**
     * Only stores the bitmaps; it must be called before the view is created to take effect.
     */
    public void setQRImage(Bitmap weixinQR, Bitmap alipayQR){
        mWeixinQR = weixinQR ;
        mAlipayQR = alipayQR ;
    }

    public void setWeiXinQR(Bitmap weiXinQR){
        mWeixinQR = weiXinQR ;
        if (mView != null) {
            initWeiXinQR();
        }
    }

    private void initWeiXinQR() {
        mWeixinLayout.setVisibility(View.VISIBLE);
        initQR(R.id.weixin_qr_view,R.drawable.weixin, mWeixinQR);
    }
    private void initAlipayQR() {
        mAlipayLayout.setVisibility(View.VISIBLE);
        initQR(R.id.alipay_qr_view,R.drawable.alipay, mAlipayQR);
    }

    public void setAlipayQR(Bitmap alipayQR){
        mAlipayQR = alipayQR ;
        if (mView != null) {
            initAlipayQR();
        }
    }

    /**
     * Looks the QRView up in mView, then sets the given icon drawable and the QR bitmap on it.
     */
    private void initQR(int id,int icon,Bitmap qr) {
        QRView qrView = (QRView) mView.findViewById(id);
        qrView.setIcon(icon);
        qrView.setQRImage(qr) ;
    }

}
