/*
 * Holds the four text cells of one order-list row. They are looked up by id once, when the row
 * view is created, so binding can set text without searching the view again.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;

public class MyViewHolder extends RecyclerView.ViewHolder {
    public TextView orderId;
    public TextView name;
    public TextView amount;
    public TextView date;
    
    public MyViewHolder(View v) {
        super(v);
        orderId = (TextView) v.findViewById(R.id.order_id);
        name = (TextView) v.findViewById(R.id.name);
        amount = (TextView) v.findViewById(R.id.amount);
        date = (TextView) v.findViewById(R.id.date);
    }
}
