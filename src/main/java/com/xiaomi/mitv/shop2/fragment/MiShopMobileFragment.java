/*
 * Shows a QR image titled with a product name, with a caption and a button that opens the activity
 * for the MI_ONE_ACTIVITY action. The bitmap is handed in through setQRImage before the view is
 * created, and the fragment recycles it when it is destroyed.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.widget.MyTitleView;
import com.xiaomi.mitv.shop2.widget.QRView;

public class MiShopMobileFragment extends Fragment {

    private QRView mImageView;

    private Bitmap mbitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Without a bitmap the fragment returns no view at all, so setQRImage must come first.
        if (mbitmap == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.mishop_mobile_fragment, container, false);
        MyTitleView titleView = (MyTitleView) view.findViewById(R.id.title_view);
        // The title and caption come from the GOOD_NAME and MISHOP_MOBILE_TITLE arguments.
        String title = getArguments().getString("GOOD_NAME");
        titleView.setTitle(title);
        TextView mobileTitle = (TextView) view.findViewById(R.id.mishop_mobile_title);
        final String mobileTitleString = getArguments().getString("MISHOP_MOBILE_TITLE");
        mobileTitle.setText(mobileTitleString);
        mImageView = (QRView) view.findViewById(R.id.qr_view);
        mImageView.setQRImage(mbitmap);

        view.findViewById(R.id.btn_goto_mi_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records a count event, starts the target activity by action, then finishes the
                // host activity.
                MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_ENTER_FROM_CHECKOUT");
                Intent intent = new Intent();
                intent.setAction("xiaomi.mitv.shop2.action.MI_ONE_ACTIVITY");
                startActivity(intent);
                getActivity().finish();
            }
        });
        return view;
    }

    public void setQRImage(Bitmap b) {
        mbitmap = b;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment owns the bitmap from here on: once the fragment is destroyed, the caller
        // must not draw that bitmap again.
        if (mbitmap != null) {
            mbitmap.recycle();
        }
    }
}
