/*
 * Lists the current finance product's protocols in a full-screen popup. Clicking a row opens
 * ProtocolActivity for that protocol, and the accept button runs the callback set through
 * setOnAcceptListener.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.ProtocolActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.FinanceManager;
import com.xiaomi.mitv.shop2.model.FinanceProduct;
import com.xiaomi.mitv.shop2.util.Util;

public class FinanceProtocolDialog extends PopupWindow implements  View.OnClickListener{
    View mRoot;
    Button mAcceptButton;

    private Runnable mAcceptListener;
    /**
     * Read once from FinanceManager when the dialog is constructed. A null list yields an empty
     * adapter.
     */
    FinanceProduct.Protocol[] mProtocols = FinanceManager.INSTANCE.getCurrentProduct().protocol_list;

    public FinanceProtocolDialog(Context context) {
        super(context);
        int w = Util.getScreenWidth((Activity) context);
        int h = Util.getScreenHeight((Activity) context);

        setWidth(w); // full screen
        setHeight(h);

        mRoot = View.inflate(context, R.layout.finance_protocol_dialog, null);
        mRoot.setFocusable(false);
        mRoot.setFocusableInTouchMode(false);
        ListView listview = (ListView)mRoot.findViewById(R.id.layout_protocol_list);
        listview.setAdapter(new MyAdapter());
        // The ListView itself takes no focus, but its rows can, so the D-pad moves between the row
        // text views, each of which carries its own click listener.
        listview.setFocusable(false);
        listview.setItemsCanFocus(true);
        // This listener does nothing; row clicks reach the dialog's onClick through the listener
        // set on each row.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            }
        });

        mAcceptButton = (Button) mRoot.findViewById(R.id.finance_procotol_accept);
        mAcceptButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                if(mAcceptListener != null) {
                    mAcceptListener.run();
                }
            }
        });
        setContentView(mRoot);
    }

    /**
     * The row's tag holds its list position, set in getView, and ProtocolActivity receives it as
     * the "protocol_list_index" extra.
     */
    @Override
    public void onClick(final View view) {
        Intent in = new Intent();
        in.putExtra("protocol_list_index", (Integer)view.getTag());
        in.setClass(getContext(), ProtocolActivity.class);
        getContext().startActivity(in);
    }

    public void setOnAcceptListener(Runnable run){
        mAcceptListener = run;
    }

    class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mProtocols == null ? 0 : mProtocols.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a new row on every call and ignores convertView. Each row stores its position
         * as an Integer tag for onClick to read.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FinanceProduct.Protocol p = mProtocols[position];

            TextView tv = (TextView) View.inflate(getContext(), R.layout.protocol_item, null);
            tv.setText(p.name);
            tv.setTag(Integer.valueOf(position));
            tv.setFocusable(true);
            tv.setClickable(true);
            tv.setOnClickListener(FinanceProtocolDialog.this);
            return tv;
        }
    }
}
