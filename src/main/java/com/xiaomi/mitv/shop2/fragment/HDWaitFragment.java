/*
 * Inflates a fixed waiting layout and nothing more. It holds no state, reads no arguments and sets
 * no listeners, so the host alone decides when the page is swapped out and what replaces it.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.shop2.R;

/**
 * Static "please wait" page shown while a flash-sale (HD) status check is pending. The host
 * replaces it with the next step or a failure page.
 */
public class HDWaitFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hd_wait_fragment, container, false);
    }
}
