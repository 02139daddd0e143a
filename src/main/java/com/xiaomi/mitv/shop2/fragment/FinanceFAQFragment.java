/*
 * Shows the finance FAQ screen by inflating its layout; the fragment keeps no state and has no
 * other behaviour.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.shop2.R;

public class FinanceFAQFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.finance_faq_fragment, container, false);
    }
}
