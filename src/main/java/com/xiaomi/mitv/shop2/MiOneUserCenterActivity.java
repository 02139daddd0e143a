/*
 * Shows a user's name and icon taken from the launching intent's extras. The "UID" extra is then
 * forwarded to one of three list screens, depending on which button handler runs.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.util.Util;

public class MiOneUserCenterActivity extends Activity {
    private String mMid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_one_user_center_activity);
        String name = getIntent().getStringExtra("NAME");
        // Kept in a field because each goto handler runs later and forwards it as the "UID" extra.
        // It is null if the launching intent had no such extra.
        mMid = getIntent().getStringExtra("UID");
        String icon = getIntent().getStringExtra("POSTER_KEY");
        ImageView iv = (ImageView)findViewById(R.id.mi_one_recharge_detail_icon);
        Util.loadImage(icon, iv);
        TextView tv = (TextView)findViewById(R.id.mi_one_recharge_detail_name);
        tv.setText(name);
    }

    /**
     * Handler with a View parameter, in the form used for layout onClick attributes. It only opens
     * the record list for the stored user id.
     */
    public void gotoRecordList(View view) {
        Intent in = new Intent();
        in.setClass(this, DuoBaoRecordListActivity.class);
        in.putExtra("UID", mMid);
        startActivity(in);
    }

    public void gotoWinnerList(View view) {
        Intent in = new Intent();
        in.setClass(this, WinnerListActivity.class);
        in.putExtra("UID", mMid);
        startActivity(in);
    }
    
    public void gotoShareList(View view) {
        Intent in = new Intent();
        in.setClass(this, MiOneShareListActivity.class);
        in.putExtra("UID", mMid);
        // Unlike the other two handlers, this one also sets "TYPE_KEY" to "user".
        in.putExtra("TYPE_KEY", "user");
        startActivity(in);
    }


}
