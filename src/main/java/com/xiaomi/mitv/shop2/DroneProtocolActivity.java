/*
 * Reads a protocol id and a product id from the launching intent, requests the agreement text with
 * the fixed type "drone", and shows it in a ProtocolTextFragment when the response arrives. The
 * request runs asynchronously. Its observer swaps in the fragment or shows the failure page, and
 * does nothing once the activity is finishing.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;

import com.xiaomi.mitv.shop2.fragment.ProtocolTextFragment;
import com.xiaomi.mitv.shop2.model.AgreementResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AgreementRequest;
import com.xiaomi.mitv.shop2.util.Util;

public class DroneProtocolActivity extends BaseLoadingActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either extra may be absent; getStringExtra then returns null, and that value goes into
        // the request as it is.
        String id = getIntent().getStringExtra("PROTOCOL_ID_KEY");
        String pid = getIntent().getStringExtra("PID");
        getData(pid, id);
    }

    private void getData(String pid, String id) {
        AgreementRequest request = new AgreementRequest(pid, "drone", id);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {

            }

            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
                // The callback can arrive after the user has left. Returning here keeps fragments
                // from being switched on an activity that is closing.
                if (isFinishing()) {
                    return;
                }

                if (Util.checkResponse(response)) {
                    AgreementResponse data = JsonSerializer.getInstance().deserialize(response.getResponse(),
                            AgreementResponse.class);
                    ProtocolTextFragment frag = new ProtocolTextFragment();
                    frag.setData(data);
                    switchFragment(frag);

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
