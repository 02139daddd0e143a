/*
 * Shows one protocol of the current finance product: onCreate picks the protocol by the intent's
 * list index, fetches its first thumbnail through Picasso without a target, and then switches in a
 * ProtocolImageFragment. The fragment is shown whether the fetch succeeds or fails. mProtocol is
 * set before the fetch starts, so getProtocol already has a value when either callback runs.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.xiaomi.mitv.shop2.fragment.ProtocolImageFragment;
import com.xiaomi.mitv.shop2.model.AgreementResponse;
import com.xiaomi.mitv.shop2.model.FinanceManager;
import com.xiaomi.mitv.shop2.model.FinanceProduct;

public class ProtocolActivity extends BaseLoadingActivity {
    private static final String TAG = "ProtocolActivity";
    public static final String INTENT_KEY_INDEX = "protocol_list_index";

    private FinanceProduct.Protocol mProtocol;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 0, so the first protocol in the list is chosen.
        int index = getIntent().getIntExtra(INTENT_KEY_INDEX, 0);
        FinanceProduct currentProduct = FinanceManager.INSTANCE.getCurrentProduct();
        mProtocol = currentProduct.protocol_list[index];
        Picasso.with(this).load(mProtocol.thumb[0]).fetch(new Callback() {
            @Override
            public void onSuccess() {
                ProtocolImageFragment frag = new ProtocolImageFragment();
                switchFragment(frag);
            }

            @Override
            public void onError() {
                ProtocolImageFragment frag = new ProtocolImageFragment();
                switchFragment(frag);
            }
        });
    }

    @Deprecated
    public AgreementResponse getResponse() {
        return null;
    }

    public FinanceProduct.Protocol getProtocol() {
        return mProtocol;

    }
}
