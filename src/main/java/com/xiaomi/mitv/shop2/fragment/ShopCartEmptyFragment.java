/*
 * Inflates the empty-cart page with one focused button whose click finishes the host activity. The
 * fragment never sets a result itself, so the caller receives whatever the host set before showing
 * this page.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.xiaomi.mitv.shop2.R;

/**
 * Shown when the last item left the cart during checkout. The host has already set RESULT_OK; the
 * button closes the checkout so the user goes back to shopping.
 */
public class ShopCartEmptyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shop_cart_empty_fragment, container, false);
        Button button = (Button) view.findViewById(R.id.btn_shop_cart_empty);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity, rather than popping this fragment, ends the whole
                // checkout screen.
                getActivity().finish();
            }
        });
        button.requestFocus();
        return view;
    }
}
