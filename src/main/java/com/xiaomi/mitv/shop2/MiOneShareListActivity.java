/*
 * Fetches a share list for the product, type and user id in the launching intent and shows it in
 * MiOneShareListFragment, without waiting for login. A response counts as success only if it
 * passes the check, parses with code 0 and holds at least one record; in every other case the
 * failure page is shown.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;

import com.xiaomi.mitv.shop2.fragment.MiOneShareListFragment;
import com.xiaomi.mitv.shop2.model.MiOneShareList;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.MiOneShareListRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

public class MiOneShareListActivity extends BaseLoadingActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFailureMessage(getString(R.string.fail_to_get_share_list));
		
		String pid = getIntent().getStringExtra("PID");
		String type = getIntent().getStringExtra("TYPE_KEY");
		String mid = getIntent().getStringExtra("UID");
		getData(pid, type, mid);
		
		MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_SHARE_LIST_ENTER");
	}
	
	private void getData(String pid, String type, String mid) {
		MiOneShareListRequest request = new MiOneShareListRequest(pid, type, mid);
		request.setObserver(new MyBaseRequest.MyObserver() {
			@Override
			public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
				// Late responses are ignored once the activity is finishing.
				if(isFinishing()) {
					return;
				}
				boolean success = false;
				
				if(Util.checkResponse(response)) {
					MiOneShareList list = MiOneShareList.parse(response.getResponse());
					// An empty list is treated as a failure, so the fragment never receives zero
					// records.
					if(list.code == 0 && list.records.size() > 0) {
						success = true;
						MiOneShareListFragment frag = new MiOneShareListFragment();
						frag.setData(list);
						switchFragment(frag);
					}
				}
				
				if(!success) {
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

}
