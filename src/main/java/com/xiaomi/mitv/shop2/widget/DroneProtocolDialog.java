/*
 * Shows the drone_protocol_dialog layout as a popup sized to the whole screen, and hands the
 * caller's listener to its accept button.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.Util;

public class DroneProtocolDialog extends PopupWindow {
    View mRoot;

    /**
     * The context is cast to Activity to read the screen size, so passing any other Context throws
     * ClassCastException.
     */
    public DroneProtocolDialog(Context context, View.OnClickListener listener) {
        super(context);
        int w = Util.getScreenWidth((Activity) context);
        int h = Util.getScreenHeight((Activity) context);

        setWidth(w); // full screen
        setHeight(h);

        mRoot = View.inflate(context, R.layout.drone_protocol_dialog, null);
        mRoot.setFocusable(false);
        mRoot.setFocusableInTouchMode(false);

        Button mAcceptButton = (Button) mRoot.findViewById(R.id.finance_procotol_accept);
        mAcceptButton.setOnClickListener(listener);
        setContentView(mRoot);
    }
}
