/*
 * Once CheckLoginActivity reports a signed-in uid, requests the winner list for the id taken from
 * the intent's "UID" extra. The list is shown in MiOneWinnerListFragment, or a "no winner list"
 * failure page appears instead. Entering the screen is counted as a statistics event in onCreate.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;

import com.xiaomi.mitv.shop2.fragment.MiOneWinnerListFragment;
import com.xiaomi.mitv.shop2.model.MiOneWinnerList;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.MiOneWinnerListRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

public class WinnerListActivity extends CheckLoginActivity {
	private String mMid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMid = getIntent().getStringExtra("UID");

		MyMiStatInterface.recordCountEvent("MI_ONE_STAT",
				"WINNER_LIST_ENTER");
	}

	private void loadData() {
		MiOneWinnerListRequest request = new MiOneWinnerListRequest(
				mUid, mMid, this);
		request.setObserver(new MyBaseRequest.MyObserver() {

			@Override
			public void onBeforeSendDone(MyBaseRequest myBaseRequest,
					DKResponse dkResponse) {

			}

			@Override
			public void onRequestCompleted(MyBaseRequest request,
					DKResponse response) {
				// Responses that arrive after the activity has started finishing are dropped.
				if (!isFinishing()) {
					boolean success = false;
					if (Util.checkResponse(response)) {
						MiOneWinnerList list = MiOneWinnerList
								.parse(response.getResponse());
						// Success needs both code 0 and at least one record, and the list is
						// stamped with mMid before it reaches the fragment.
						if (list.code == 0 && list.recordList.size() > 0) {
							success = true;
							list.mid = mMid;
							MiOneWinnerListFragment fragment = new MiOneWinnerListFragment();
							fragment.setData(list);
							switchFragment(fragment);
						}
					}
					if (success == false) {
						setFailureMessage(getString(R.string.no_winner_list));
						showFailurePage();
					}
				}
			}

			@Override
			public void onAbort() {

			}
		});
		request.send();
	}

	@Override
	protected void onLoginSuccess(String uid) {
		loadData();
	}

}
