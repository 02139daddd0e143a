/*
 * Shows one product's image gallery. onCreate reads the PID and PRODUCT_NAME extras, sets the
 * failure message, loads the image list and records an enter event with the name. The first image
 * becomes the headline image shown with the name. Each remaining image is wrapped in a
 * PlainViewType for ProductParamFragment. A failed request, a non-zero code or an empty image list
 * shows the failure page.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;

import com.xiaomi.mitv.shop2.fragment.ProductParamFragment;
import com.xiaomi.mitv.shop2.model.MiOneProductViewResponse;
import com.xiaomi.mitv.shop2.model.PlainView;
import com.xiaomi.mitv.shop2.model.PlainViewType;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.MiOneProductViewRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.HashMap;
import java.util.List;

public class MiOneProductViewActivity extends BaseLoadingActivity {

    private String mName; // product name

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pid = getIntent().getStringExtra("PID");
        mName = getIntent().getStringExtra("PRODUCT_NAME");
        setFailureMessage(getString(R.string.fail_to_get_product_view));
        loadData(pid);
        HashMap<String, String> map = new HashMap<String, String>();
        // If the PRODUCT_NAME extra is absent the name is null, and HashMap accepts null as a
        // value.
        map.put("name", mName);
        MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_PRODUCT_VIEW_ENTER", map);
    }

    private void loadData(String pid) {
        MiOneProductViewRequest request = new MiOneProductViewRequest(pid);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse resp) {
                // Replies after finish() are dropped, so nothing is switched on a closing screen.
                if (isFinishing()) {
                    return;
                }

                boolean result = false;
                if (Util.checkResponse(resp)) {
                    MiOneProductViewResponse res = MiOneProductViewResponse.parse(resp.getResponse());
                    if (res.code == 0) {
                        // At least one image is needed because index 0 is the headline; with
                        // exactly one image, subList(1, 1) is empty and the fragment gets an empty
                        // array.
                        if (res.imgs.size() > 0) {
                            result = true;
                            // Example: with 4 images, imgs[0] is the headline and views holds 3
                            // entries for imgs[1] to imgs[3].
                            List<String> subList = res.imgs.subList(1, res.imgs.size());
                            PlainViewType[] views = new PlainViewType[subList.size()];
                            int len = views.length;
                            for (int i = 0; i < len; i++) {
                                // Each entry carries only its image URL string in a new PlainView;
                                // the other fields keep their defaults.
                                PlainViewType type = new PlainViewType();
                                type.plainView = new PlainView();
                                type.plainView.img = subList.get(i);
                                views[i] = type;
                            }
                            ProductParamFragment fragment = new ProductParamFragment();
                            fragment.setData(mName, res.imgs.get(0), views);
                            switchFragment(fragment);
                        }
                    }
                }

                if (!result) {
                    showFailurePage();
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest req, DKResponse resp) {

            }

            @Override
            public void onAbort() {

            }
        });
        request.send();
    }
}
