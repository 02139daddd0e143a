/*
 * Shows a QR code for a link, with a title, for a redeem or a bank card flow. setData must be
 * called before the fragment resumes, because onResume builds the QR bitmap from mLink and sets
 * the title each time the fragment comes back. It then records a count event tagged with the flow
 * type. onCreateView hides the shared layout's title view and login button and centres the
 * caption.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.QRGenerator;
import com.xiaomi.mitv.shop2.widget.QRView;

import java.util.HashMap;

/**
 * 显示二维码
 */
public class FinanceQrFragment extends Fragment {
  private static final String TAG = "FinanceQrFragment";
  private QRView mImageView;
  private TextView mTextView;

  private String mLink;
  private String mTitle;
  // 是否为赎回
  private boolean mIsRedeem = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.finance_qr_fragment, container, false);
    root.findViewById(R.id.title_view).setVisibility(View.INVISIBLE);
    mTextView = (TextView) root.findViewById(R.id.mishop_mobile_title);
    mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
    // The caption size is 30 raw pixels, so it is not scaled by screen density.
    mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);

    mImageView = (QRView) root.findViewById(R.id.qr_view);
    // 隐藏底部登录按钮
    root.findViewById(R.id.btn_login).setVisibility(View.INVISIBLE);
    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    // 创建二维码
    Bitmap qrImage = QRGenerator.create2DCode(mLink);
    mTextView.setText(mTitle);
    mImageView.setQRImage(qrImage);
    mImageView.setIcon(R.drawable.mi_logo);

    HashMap<String, String> map = new HashMap<>();
    // The event's "type" value is "redeem" for redemption and "bankcard" for every other case.
    if (mIsRedeem) {
      map.put("type", "redeem");
    } else {
      map.put("type", "bankcard");
    }
    MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_QR", map);
  }

  public void setData(String title, String link, boolean isRedeem) {
    mTitle = title;
    mLink = link;
    mIsRedeem = isRedeem;
  }
}
