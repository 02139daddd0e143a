/*
 * Builds a screen of buttons added in code to a layout container. Each button starts one shop
 * screen, service or request with fixed sample data. The buttons open the home screen, a product
 * detail by intent action using the id typed in the text field, and a pay-done page. Others show a
 * goods-selection popup built from five hard-coded goods, send a checkout request or a bank-list
 * request, open the shipment screen, or start the sync service. Request results are only written
 * to the log. Results returned with RESULT_OK have their insurance name logged.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.xiaomi.mitv.shop2.model.BankListResponse;
import com.xiaomi.mitv.shop2.model.ShopCartListResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.BankListRequest;
import com.xiaomi.mitv.shop2.request.CheckoutV2Request;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.GoodSelectWindow;

import java.util.ArrayList;
import java.util.List;

public class EntryActivity extends BaseActivity {
    private static final String TAG = "EntryActivity";

    /**
     * It is public and takes a single View, which is the signature a layout's android:onClick
     * attribute requires. It only logs.
     */
    public void doTest(View view) {
        Log.i(TAG, "doTEst");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry_activity);

        // The container must exist in entry_activity and is cast to ViewGroup. Buttons are
        // appended in code order, so the on-screen order follows this method. All except the last
        // share para and wrap their content.
        ViewGroup root = (ViewGroup) findViewById(R.id.root_container);
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button btn = new Button(this);
        btn.setText("doPay");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent();
                in.setClass(EntryActivity.this, MiOneHomeActivity.class);
                startActivity(in);
            }
        });
        btn.requestFocus();
        root.addView(btn, para);
        final EditText edit = new EditText(this);
        // This only sets the starting text. The buy button reads the field's current text at click
        // time, so any edits are what get sent.
        edit.setText("342");
        root.addView(edit, para);
        Button btn1 = new Button(this);
        btn1.setText("buy");
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent();
                // The detail screen is reached by an implicit action, not by class. The typed id
                // is appended after "product=" in a URL string, so the default text 342 becomes
                // the product query value.
                in.setAction("xiaomi.mitv.shop2.action.DETAIL_ACTIVITY");
                in.putExtra("intent.shop.productid", "http://test.com/buy?product=" + edit.getText().toString());
                in.putExtra("intent.shop.sender", "sender");
                startActivity(in);
            }
        });
        root.addView(btn1, para);

        Button btn2 = new Button(this);
        btn2.setText("questions");
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent();
                // The fixed order number fills the argument of the order_pay_done string resource.
                in.putExtra("PAY_DONE_MAIN_TITLE", getString(R.string.order_pay_done,"5150612320000096"));
                in.putExtra("PAY_DONE_SECOND_TITLE", getString(R.string.order_pay_tips));
                in.putExtra("PAY_DONE_AUTO_CLOSE", false);
                in.setClass(EntryActivity.this, PayDoneActivity.class);
                startActivity(in);
            }
        });
        root.addView(btn2, para);

        View line = new View(this);
        // A 1000 by 1 pixel view drawn with the divider drawable acts as a horizontal separator.
        // It is set to software layering.
        line.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        LinearLayout.LayoutParams para2 = new LinearLayout.LayoutParams(1000, 1);
        line.setBackgroundResource(R.drawable.shop_cart_list_divider);
        root.addView(line, para2);


        Button btn3 = new Button(this);
        btn3.setText("cart");
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Five sample goods are collected into a list. Each one carries a gid, a name, a
                // sale price and a list price as strings, and an image URL.
                List<ShopCartListResponse.GatherorderInfoGood> goods = new ArrayList<ShopCartListResponse.GatherorderInfoGood>();
                ShopCartListResponse.GatherorderInfoGood gatherorderInfoGood = new ShopCartListResponse.GatherorderInfoGood();
                gatherorderInfoGood.gid = "2144100002";
                gatherorderInfoGood.item_name = "智能插座";
                gatherorderInfoGood.salePrice = "59";
                gatherorderInfoGood.price = "79";
                gatherorderInfoGood.image_url = "http://image.shop.example/mfsv2/download/s010/p01EKPswPBkP/jWxr7gYGDOUdzw.jpg";
                goods.add(gatherorderInfoGood);

                gatherorderInfoGood = new ShopCartListResponse.GatherorderInfoGood();
                gatherorderInfoGood.gid = "2141700014";
                gatherorderInfoGood.item_name = "小米路由器 mini 白色";
                gatherorderInfoGood.salePrice = "129";
                gatherorderInfoGood.price = "129";
                gatherorderInfoGood.image_url = "http://image.shop.example/mfsv2/download/s010/p01Ba06yuKOo/aJNOxs9vGzOdc2.jpg";
                goods.add(gatherorderInfoGood);

                gatherorderInfoGood = new ShopCartListResponse.GatherorderInfoGood();
                gatherorderInfoGood.gid = "2152200004";
                gatherorderInfoGood.item_name = "小蚁WiFi高清摄像机 白色";
                gatherorderInfoGood.salePrice = "129";
                gatherorderInfoGood.price = "129";
                gatherorderInfoGood.image_url = "http://image.shop.example/mfsv2/download/s010/p01IiJoJiZ3Y/5o6Th5QUknt1Yv.jpg";
                goods.add(gatherorderInfoGood);

                gatherorderInfoGood = new ShopCartListResponse.GatherorderInfoGood();
                gatherorderInfoGood.gid = "2145000002";
                gatherorderInfoGood.item_name = "小米蓝牙手柄 黑色";
                gatherorderInfoGood.salePrice = "99";
                gatherorderInfoGood.price = "199";
                gatherorderInfoGood.image_url = "http://image.shop.example/mfsv2/download/s010/p01oZ7ZnXusp/vEIyTgWL52F47Z.jpg";
                goods.add(gatherorderInfoGood);

                gatherorderInfoGood = new ShopCartListResponse.GatherorderInfoGood();
                gatherorderInfoGood.gid = "2144400039";
                gatherorderInfoGood.item_name = "小米移动电源16000mAh 银色";
                gatherorderInfoGood.salePrice = "129";
                gatherorderInfoGood.price = "129";
                gatherorderInfoGood.image_url = "http://image.shop.example/mfsv2/download/s010/p01jY0PY5rPI/OPJyZEF5z82qis.jpg";
                goods.add(gatherorderInfoGood);
                // The goods become the selectInfos of an otherwise empty parent item, which
                // GoodSelectWindow receives as its root. The popup is centred on the decor view
                // and shifted 30 pixels up.
                ShopCartListResponse.GatherorderInfoGood root = new ShopCartListResponse.GatherorderInfoGood();
                root.selectInfos = goods;
                GoodSelectWindow window = new GoodSelectWindow(EntryActivity.this, root, null, null);
                window.showAtLocation(EntryActivity.this.getWindow().getDecorView(), Gravity.CENTER, 0, -30);
            }
        });
        root.addView(btn3, para);

        Button btn4 = new Button(this);
        btn4.setText("cart test");
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        root.addView(btn4, para);

        Button btn5 = new Button(this);
        btn5.setText("alipay_auth");
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a checkout request with a fixed id. The observer only logs the raw
                // response, so nothing on screen changes.
                CheckoutV2Request request = new CheckoutV2Request("49649888", EntryActivity.this);
                request.setObserver(new MyBaseRequest.MyObserver() {
                    @Override
                    public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {

                    }

                    @Override
                    public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
                        Log.i(TAG, "onRequestCompleted: " + response.getResponse());
                    }

                    @Override
                    public void onAbort() {

                    }
                });
                request.send();
            }
        });
        root.addView(btn5, para);

        Button btn6 = new Button(this);
        btn6.setText("pay");
        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        root.addView(btn6, para);

        Button btn7 = new Button(this);
        btn7.setText("unbind");
        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        root.addView(btn7, para);

        Button btn8 = new Button(this);
        btn8.setText("shipment");
        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent();
                in.setClass(EntryActivity.this, ShipmentActivity.class);
                startActivity(in);
            }
        });
        root.addView(btn8, para);

        Button btn9 = new Button(this);
        btn9.setText("bankList");
        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three fixed string arguments go into the bank-list request. The raw response is
                // always logged. Only when checkResponse passes is it parsed and the bank count
                // logged.
                BankListRequest request = new BankListRequest("49649888", "5150803530010006", "1999", EntryActivity.this);
                request.setObserver(new MyBaseRequest.MyObserver() {
                    @Override
                    public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {

                    }

                    @Override
                    public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
                        Log.i(TAG, "res: " + response.getResponse());
                        if (Util.checkResponse(response)) {
                            BankListResponse res = BankListResponse.parse(response.getResponse());
                            Log.i(TAG, "bank size: " + res.banks.size());
                        }

                    }

                    @Override
                    public void onAbort() {

                    }
                });
                request.send();
            }
        });
        root.addView(btn9, para);

        Button btn10 = new Button(this);
        btn10.setText("detail");
        btn10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        root.addView(btn10, para);

        Button btn11 = new Button(this);
        btn11.setText("sync");
        btn11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent();
                // Starts SyncDataService by explicit class. Each click issues another startService
                // call.
                in.setClass(EntryActivity.this, SyncDataService.class);
                startService(in);
            }
        });
        // This button is added without para, so it takes the container's default layout params
        // rather than wrap-content.
        root.addView(btn11);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is checked, and the request code is ignored. Any successful result that
        // reaches this activity logs its INSURANCE_NAME extra.
        if (resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "name: " + data.getStringExtra("INSURANCE_NAME"));
        }
    }
}
