/*
 * Shows the hosting activity's orders under a title in a vertical grid list. onCreateView reads
 * the orders from OrderListActivity, hands them to the adapter, selects and focuses the first
 * order row and adds the border decoration. The adapter's click handler reads mListView to turn a
 * clicked view into a position, so that field must be set before any click.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.OrderListActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.widget.BaseGridView;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

import java.util.List;

public class OrderListFragment extends Fragment {

    VerticalGridView mListView;
    
    private List getOrders() {
        OrderListActivity activity = (OrderListActivity) getActivity();
        return activity.getOrders();
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.order_list, container, false);
        
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(R.string.order_list_title);

        mListView = (VerticalGridView) v.findViewById(R.id.list);
        
        OrderListAdapter adapter = new OrderListAdapter(this, getOrders());
        
        mListView.setAdapter(adapter);
        // Position 0 is the header, so 1 is the first order row.
        mListView.setSelectedPosition(1);
        mListView.setHasFixedSize(true);
        mListView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);
        mListView.addItemDecoration(new MyItemDecoration(this));
        mListView.requestFocus();
        
        return v;
    }
}
