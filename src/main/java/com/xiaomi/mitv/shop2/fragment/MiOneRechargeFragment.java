/*
 * Shows a pay log's avatar, user name and balance in one card; setData must supply the log before
 * the view is created, or onCreateView returns no view.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.MiOnePayLogList;
import com.xiaomi.mitv.shop2.util.Util;

public class MiOneRechargeFragment extends Fragment {
    private MiOnePayLogList mPayLog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mi_one_recharge_fragment, container, false);
        ImageView icon = (ImageView) view.findViewById(R.id.mi_one_recharge_detail_icon);
        if (mPayLog == null) {
            view = null;
        } else {
            // An empty avatar URL leaves the ImageView as it was inflated, with no load started.
            if (!TextUtils.isEmpty(mPayLog.avatar)) {
                Util.loadImage(mPayLog.avatar, icon);
            }
            TextView name = (TextView) view.findViewById(R.id.mi_one_recharge_detail_name);
            name.setText(mPayLog.user_name);
            TextView balance = (TextView) view.findViewById(R.id.mi_one_recharge_total);
            // The balance is formatted into the recharge_balance string resource.
            balance.setText(getString(R.string.recharge_balance, mPayLog.balance));
        }
        return view;
    }

    public void setData(MiOnePayLogList payLog) {
        mPayLog = payLog;
    }
}
