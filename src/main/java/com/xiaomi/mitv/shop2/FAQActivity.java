/*
 * Loads the FAQ tree for the product id from the intent and picks a view by the shape of its root.
 * A root with children shows them as a list titled with the product name. A root without children
 * shows its own name and description as a single question and answer. A failed response shows the
 * failure page, and a callback that arrives while the activity is finishing is ignored.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;

import com.xiaomi.mitv.shop2.fragment.FAQAnswerFragment;
import com.xiaomi.mitv.shop2.fragment.FAQListFragment;
import com.xiaomi.mitv.shop2.model.FAQResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.FAQRequest;
import com.xiaomi.mitv.shop2.util.Util;

public class FAQActivity extends BaseLoadingActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("PID");
        String title = getIntent().getStringExtra("PRODUCT_NAME");
        loadData(id, title);
    }

    private void loadData(String id, final String title) {
        FAQRequest request = new FAQRequest(id);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {

            }

            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
                if (isFinishing()) {
                    return;
                }
                if (Util.checkResponse(response)) {
                    FAQResponse data = FAQResponse.parse(response.getResponse());
                    // For example, a root with 3 children gives a 3-row list. With 0 children the
                    // list is skipped and the root itself is shown as the answer.
                    if (data.root.children.size() > 0) {
                        FAQListFragment frag = new FAQListFragment();
                        frag.setData(title, data.root.children);
                        switchFragment(frag);
                    } else {
                        final FAQAnswerFragment fragment = new FAQAnswerFragment();
                        // The question and answer reach the fragment as Bundle arguments under
                        // QUESTION and ANSWER, while the list fragment takes its data through
                        // setData.
                        final Bundle bundle = new Bundle();
                        bundle.putString("QUESTION", data.root.name);
                        bundle.putString("ANSWER", data.root.desc);
                        fragment.setArguments(bundle);
                        switchFragment(fragment);
                    }
                } else {
                    showFailurePage();
                }
            }

            @Override
            public void onAbort() {

            }
        });
        request.send();
    }
}
