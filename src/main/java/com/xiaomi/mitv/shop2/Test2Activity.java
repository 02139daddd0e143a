/*
 * Fills a custom goods list with nine hard-coded cart entries so that the list's layout, selector
 * and focus can be seen without any network data. onCreate inflates test2_activity and gives the
 * list an ImageView to use as its selector. It then repeats one pattern for each entry: fill a
 * GatherorderInfoGood, inflate a shop_cart_goods_item row, bind the good with setGood and append
 * the row with addItemView. Prices are kept as strings, with salePrice next to the original price.
 * Focus is requested only after every row has been added.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.xiaomi.mitv.shop2.model.ShopCartListResponse;
import com.xiaomi.mitv.shop2.widget.MyGoodListView;
import com.xiaomi.mitv.shop2.widget.ShopcartGoodViewItem;

public class Test2Activity extends Activity {
    /**
     * Selector image found in the layout; it is handed to the list by reference through
     * setSelector rather than added as a row.
     */
    private ImageView mSelector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test2_activity);
        mSelector = (ImageView)findViewById(R.id.selector);
        MyGoodListView productListView = (MyGoodListView)findViewById(R.id.product_list);
        // The selector is attached before any rows are added, so the list already has it when the
        // first item arrives.
        productListView.setSelector(mSelector);

        // Each entry runs the same steps: new model, fields set, row inflated, model bound, row
        // appended. The model variable is given a fresh object each time, so every row gets its
        // own GatherorderInfoGood.
        ShopCartListResponse.GatherorderInfoGood goodItem = new ShopCartListResponse.GatherorderInfoGood();
        goodItem.gid = "2144100002";
        goodItem.item_name = "1";
        goodItem.salePrice = "59";
        goodItem.price = "79";
        goodItem.image_url = "http://image.box.example/mfsv2/download/s010/p01EKPswPBkP/jWxr7gYGDOUdzw.jpg";
        // Inflated with a null parent and attachToRoot false, so the layout's root view is
        // returned unattached; that root is what gets cast to ShopcartGoodViewItem, and
        // addItemView then places it in the list.
        ShopcartGoodViewItem item = (ShopcartGoodViewItem) LayoutInflater.from(this)
                .inflate(R.layout.shop_cart_goods_item, null, false);
        item.setGood(goodItem);
        productListView.addItemView(item);

        goodItem = new ShopCartListResponse.GatherorderInfoGood();
        goodItem.gid = "2141700014";
        goodItem.item_name = "2";
        goodItem.salePrice = "129";
        goodItem.price = "129";
        goodItem.image_url = "http://image.box.example/mfsv2/download/s010/p01Ba06yuKOo/aJNOxs9vGzOdc2.jpg";
        item = (ShopcartGoodViewItem) LayoutInflater.from(this)
                .inflate(R.layout.shop_cart_goods_item, null, false);
        item.setGood(goodItem);
        productListView.addItemView(item);

        goodItem = new ShopCartListResponse.GatherorderInfoGood();
        goodItem.gid = "2152200004";
        goodItem.item_name = "3";
        goodItem.salePrice = "129";
        goodItem.price = "129";
        goodItem.image_url = "http://image.box.example/mfsv2/download/s010/p01IiJoJiZ3Y/5o6Th5QUknt1Yv.jpg";
        item = (ShopcartGoodViewItem) LayoutInflater.from(this)
                .inflate(R.layout.shop_cart_goods_item, null, false);
        item.setGood(goodItem);
        productListView.addItemView(item);

        goodItem = new ShopCartListResponse.GatherorderInfoGood();
        goodItem.gid = "2145000002";
        goodItem.item_name = "4";
        // As in the first entry, salePrice (99) differs from price (199), which gives the list a
        // discounted row beside the rows where both are 129.
        goodItem.salePrice = "99";
        goodItem.price = "199";
        goodItem.image_url = "http://image.box.example/mfsv2/download/s010/p01oZ7ZnXusp/vEIyTgWL52F47Z.jpg";
        item = (ShopcartGoodViewItem) LayoutInflater.from(this)
                .inflate(R.layout.shop_cart_goods_item, null, false);
        item.setGood(goodItem);
        productListView.addItemView(item);

        goodItem = new ShopCartListResponse.GatherorderInfoGood();
        goodItem.gid = "2144400039";
        goodItem.item_name = "5";
        goodItem.salePrice = "129";
        goodItem.price = "129";
        goodItem.image_url = "http://image.box.example/mfsv2/download/s010/p01jY0PY5rPI/OPJyZEF5z82qis.jpg";
        item = (ShopcartGoodViewItem) LayoutInflater.from(this)
                .inflate(R.layout.shop_cart_goods_item, null, false);
        item.setGood(goodItem);
        productListView.addItemView(item);

        // Entries six to nine copy the fifth entry's gid and image URL and differ only in
        // item_name, so they render as the same good under different names.
        goodItem = new ShopCartListResponse.GatherorderInfoGood();
        goodItem.gid = "2144400039";
        goodItem.item_name = "6";
        goodItem.salePrice = "129";
        goodItem.price = "129";
        goodItem.image_url = "http://image.box.example/mfsv2/download/s010/p01jY0PY5rPI/OPJyZEF5z82qis.jpg";
        item = (ShopcartGoodViewItem) LayoutInflater.from(this)
                .inflate(R.layout.shop_cart_goods_item, null, false);
        item.setGood(goodItem);
        productListView.addItemView(item);

        goodItem = new ShopCartListResponse.GatherorderInfoGood();
        goodItem.gid = "2144400039";
        goodItem.item_name = "7";
        goodItem.salePrice = "129";
        goodItem.price = "129";
        goodItem.image_url = "http://image.box.example/mfsv2/download/s010/p01jY0PY5rPI/OPJyZEF5z82qis.jpg";
        item = (ShopcartGoodViewItem) LayoutInflater.from(this)
                .inflate(R.layout.shop_cart_goods_item, null, false);
        item.setGood(goodItem);
        productListView.addItemView(item);

        goodItem = new ShopCartListResponse.GatherorderInfoGood();
        goodItem.gid = "2144400039";
        goodItem.item_name = "8";
        goodItem.salePrice = "129";
        goodItem.price = "129";
        goodItem.image_url = "http://image.box.example/mfsv2/download/s010/p01jY0PY5rPI/OPJyZEF5z82qis.jpg";
        item = (ShopcartGoodViewItem) LayoutInflater.from(this)
                .inflate(R.layout.shop_cart_goods_item, null, false);
        item.setGood(goodItem);
        productListView.addItemView(item);

        goodItem = new ShopCartListResponse.GatherorderInfoGood();
        goodItem.gid = "2144400039";
        goodItem.item_name = "9";
        goodItem.salePrice = "129";
        goodItem.price = "129";
        goodItem.image_url = "http://image.box.example/mfsv2/download/s010/p01jY0PY5rPI/OPJyZEF5z82qis.jpg";
        item = (ShopcartGoodViewItem) LayoutInflater.from(this)
                .inflate(R.layout.shop_cart_goods_item, null, false);
        item.setGood(goodItem);
        productListView.addItemView(item);

        // Requested last, so focus lands on a list that already holds all nine rows.
        productListView.requestFocus();
    }
}
