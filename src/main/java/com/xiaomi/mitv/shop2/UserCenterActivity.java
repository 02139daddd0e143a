/*
 * Loads a menu tree for a parent id with FAQRequest and shows its children as posters in a
 * SubjectFragment, then routes clicks on those posters by each child's type. loadData turns the
 * parsed FAQResponse into a one-topic SubjectResponse and keeps the parsed data in mData. onClick
 * maps a clicked view's SubjectProductLayerData tag back to a child through findData. Type 2 opens
 * another UserCenterActivity for the child's id, so deeper levels stack up as new activities.
 * Every matched click is also counted as a USER_CENTER_CLICK event.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.SubjectFragment;
import com.xiaomi.mitv.shop2.model.FAQResponse;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.SubjectProductLayerData;
import com.xiaomi.mitv.shop2.model.SubjectResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.FAQRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.HashMap;

public class UserCenterActivity extends BaseLoadingActivity implements View.OnClickListener {
    private static final String TAG = "UserCenterActivity";
    /**
     * The last successfully parsed response. It is set only in the request callback and is read by
     * findData.
     */
    private FAQResponse mData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String pid = getIntent().getStringExtra("PID");
        loadData(pid);
    }

    private void loadData(String pid) {
        // A missing PID extra falls back to id "1".
        if (pid == null) {
            pid = "1";
        }

        FAQRequest request = new FAQRequest(pid);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // The callback can arrive after the activity has started finishing, and in that
                // case no fragment is switched in.
                if (isFinishing()) {
                    return;
                }

                if (Util.checkResponse(response)) {
                    FAQResponse data = FAQResponse.parse(response.getResponse());
                    UserCenterActivity.this.mData = data;
                    Log.i(TAG, "data: " + data.root.id);
                    SubjectResponse response1 = new SubjectResponse();
                    response1.title = data.root.title;
                    response1.title_height = data.root.height;
                    SubjectResponse.Topics topic = new SubjectResponse.Topics();
                    topic.body = data.root.bg;
                    // Each child becomes one ProductInfo, in the same order, with product_id taken
                    // from the child id so a click can be matched back to it. For three children,
                    // the array holds three products at indexes 0 to 2.
                    topic.col = data.root.count;
                    int index = 0;
                    topic.products = new ProductInfo[data.root.children.size()];
                    for (FAQResponse.FAQData item : data.root.children) {
                        ProductInfo productInfo = new ProductInfo();
                        productInfo.product_id = item.id;
                        productInfo.url = item.poster;
                        topic.products[index++] = productInfo;
                    }

                    // Exactly one topic is built, and it holds all of the children.
                    response1.topics = new SubjectResponse.Topics[1];
                    response1.topics[0] = topic;
                    SubjectFragment fragment = new SubjectFragment();
                    fragment.setData(response1, UserCenterActivity.this, null);
                    switchFragment(fragment);
                } else {
                    showFailurePage();
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
            }
        });

        request.send();
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick");
        // Views with no tag, or with a tag that is not a SubjectProductLayerData, are ignored.
        if (v.getTag() == null || !(v.getTag() instanceof SubjectProductLayerData)) {
            return;
        }

        SubjectProductLayerData data = (SubjectProductLayerData)v.getTag();
        Log.i(TAG, "onClick id: " + data.mProductId);
        FAQResponse.FAQData item = findData(data.mProductId);
        if (item == null) {
            return;
        }

        // Type 1 opens MiHomeActivity; type 0 opens FAQActivity with the child's id and name; type
        // 2 opens this activity again one level down. Any other type navigates nowhere but is
        // still counted below.
        if (item.type == 1) {
            Intent intent1 = new Intent();
            intent1.setClass(this, MiHomeActivity.class);
            startActivity(intent1);
        } else if (item.type == 0) {
            Intent intent1 = new Intent();
            intent1.setClass(this, FAQActivity.class);
            intent1.putExtra("PID", item.id);
            intent1.putExtra("PRODUCT_NAME", item.name);
            startActivity(intent1);
        } else if (item.type == 2) {
            Intent intent1 = new Intent();
            intent1.setClass(this, UserCenterActivity.class);
            intent1.putExtra("PID", item.id);
            startActivity(intent1);
        }

        HashMap<String, String> map = new HashMap<String, String>();
        // The stat entry records the id and name joined by a colon, so id 12 and name Help give
        // "12:Help".
        map.put("name", item.id + ":"  + item.name);
        Log.i("FAQ", "click: " + item.id + ":"  + item.name);
        MyMiStatInterface.recordCountEvent("USER_CENTER", "USER_CENTER_CLICK", map);

    }

    /**
     * Scans the children of mData in order and returns the first one whose id matches, ignoring
     * case, or null when none does.
     */
    private FAQResponse.FAQData findData(String id) {
        for (FAQResponse.FAQData item : mData.root.children) {
            if (item.id.equalsIgnoreCase(id)) {
                return item;
            }
        }
        return null;
    }
}
