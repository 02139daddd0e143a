/*
 * Builds the crowd-funding detail view from a ProductDetail that setDetail hands in before the
 * framework calls onCreateView. The name, description and poster come straight from the detail.
 * Whether the funding widget shows and whether the checkout button is enabled both depend on the
 * detail carrying crowd-funding data.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductDetail;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.CFLayout;

/**
 * Crowd-funding product page: name, poster, description and the funding state. The checkout
 * button is wired in the layout (android:onClick="doCheckout") to CrowdFundingActivity.doCheckout;
 * it is enabled only while the campaign is in progress.
 */
public class CrowdFundingDetailFragment extends Fragment {

    /**
     * Only setDetail sets this reference, and onCreateView dereferences it for every field, so the
     * fragment cannot build its view until it is set.
     */
    private ProductDetail mDetail;

    /**
     * Must be called before the view is created.
     */
    public void setDetail(ProductDetail detail) {
        mDetail = detail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crowd_funding_detail_frag, container, false);
        TextView name = (TextView) view.findViewById(R.id.tv_cf_name);
        name.setText(mDetail.name);
        TextView desc = (TextView) view.findViewById(R.id.tv_cf_desc);
        desc.setText(mDetail.desc);
        ImageView poster = (ImageView) view.findViewById(R.id.iv_cf_poster);
        Util.loadImage(mDetail.poster, poster);

        Button checkout = (Button) view.findViewById(R.id.btn_submit_cf);
        CFLayout cfLayout = (CFLayout) view.findViewById(R.id.cf_layout);
        // Without crowd-funding data the progress widget is hidden and checkout stays disabled, so
        // a plain product detail cannot reach doCheckout from this page.
        if (mDetail.crowdfunding != null) {
            cfLayout.setup(mDetail.crowdfunding);
            checkout.setEnabled(mDetail.crowdfunding.inProgress());
        } else {
            cfLayout.setVisibility(View.GONE);
            checkout.setEnabled(false);
        }
        checkout.requestFocus();
        return view;
    }
}
