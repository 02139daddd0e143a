/*
 * Shows a login QR bitmap with the mi_logo drawable set as the QR view's icon. It returns no view
 * when setQRImage was not called first, and recycles that bitmap when destroyed.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.widget.QRView;

public class MyLoginQRFragment extends Fragment {

    private QRView mImageView;
    private Bitmap mbitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (mbitmap == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.my_login_qr_fragment, container, false);
        mImageView = (QRView) view.findViewById(R.id.qr_view);
        mImageView.setQRImage(mbitmap);
        mImageView.setIcon(R.drawable.mi_logo);
        return view;
    }

    public void setQRImage(Bitmap b) {
        mbitmap = b;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mbitmap != null) {
            // After this the bitmap passed to setQRImage can no longer be drawn.
            mbitmap.recycle();
        }
    }

}
