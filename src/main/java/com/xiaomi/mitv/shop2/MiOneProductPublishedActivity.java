/*
 * Shows the published results of one product. onCreate reads the PID extra, records an enter event
 * and requests the published list. A readable reply with code 0 and at least one record goes into
 * MiOneProductPublishedFragment. A failed request, a non-zero code or an empty list shows the
 * failure page with the no-product-published message.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;

import com.xiaomi.mitv.shop2.fragment.MiOneProductPublishedFragment;
import com.xiaomi.mitv.shop2.model.MiOneProductPublishedList;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.MiOneProductPublishedRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

public class MiOneProductPublishedActivity extends BaseLoadingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pid = getIntent().getStringExtra("PID");
        loadData(pid);
        // Recorded once per creation, whatever the load outcome.
        MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "PRODUCT_PUBLISHED_ENTER");
    }

    private void loadData(String pid) {
        MiOneProductPublishedRequest request = new MiOneProductPublishedRequest(pid, 1, 100);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse resp) {
                // Replies after finish() are ignored so no fragment or failure page is shown on a
                // closing screen.
                if (isFinishing()) {
                    return;
                }

                boolean isSuccess = false;
                if (Util.checkResponse(resp)) {
                    MiOneProductPublishedList list = MiOneProductPublishedList.parse(resp.getResponse());
                    if (list.code == 0) {
                        // An empty list counts as failure, so the fragment is never given zero
                        // records.
                        if (list.recordList.size() > 0) {
                            isSuccess = true;
                            MiOneProductPublishedFragment fragment = new MiOneProductPublishedFragment();
                            fragment.setData(list);
                            switchFragment(fragment);
                        }
                    }
                }

                if (!isSuccess) {
                    // The message is set only here, when the failure happens, because onCreate
                    // sets none.
                    setFailureMessage(getString(R.string.no_product_published));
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
