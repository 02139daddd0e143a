/*
 * Shows a QR bitmap, supplied through setQRImage before the view is created, in a QRView with the
 * alipay icon set on it; without a bitmap no view is returned. The fragment recycles that bitmap
 * in onDestroy, so the caller must not draw it after the fragment is destroyed.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.widget.QRView;

public class MiOneQRFragment extends Fragment {
    private QRView mImageView;
    private Bitmap mbitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (mbitmap == null) {
            view = null;
        } else {
            view = inflater.inflate(R.layout.mi_one_qr_fragment, container, false);
            TextView titleView = (TextView) view.findViewById(R.id.mi_one_qr_title);
            mImageView = (QRView) view.findViewById(R.id.qr_view);
            mImageView.setQRImage(mbitmap);
            mImageView.setIcon(R.drawable.alipay);
        }
        return view;
    }

    public void setQRImage(Bitmap bitmap) {
        mbitmap = bitmap;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycling frees the bitmap's pixel memory; the field is null when no image was ever set.
        if (mbitmap != null) {
            mbitmap.recycle();
        }
    }
}
