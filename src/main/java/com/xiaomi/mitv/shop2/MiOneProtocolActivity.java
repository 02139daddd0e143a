/*
 * Fetches an agreement for the product, type and protocol id passed in the launching intent and
 * shows it in a popup over the activity window. onCreate reads the extras and calls getData. The
 * request callback deserializes the response and, on the UI thread, installs an EmptyFragment that
 * carries the data. A failed response check shows the failure page instead. The fragment builds
 * the popup in onCreateView: a confirm click sets RESULT_OK and finishes the activity, and any
 * dismissal also finishes it, so a caller gets RESULT_OK only after a confirmation.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.model.AgreementResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AgreementRequest;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.InsurancePopup;

public class MiOneProtocolActivity extends BaseLoadingActivity {

	private String mPid;
	private String mProtocolId;
	private String mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFailureMessage(getString(R.string.fail_to_get_protocol));
		
		mPid = getIntent().getStringExtra("PID");
		mProtocolId = getIntent().getStringExtra("PROTOCOL_ID_KEY");
		mType = getIntent().getStringExtra("TYPE_KEY");
		getData();
	}

	private void getData() {
		AgreementRequest request = new AgreementRequest(mPid, mType, mProtocolId);
		request.setObserver(new MyBaseRequest.MyObserver() {
			@Override
			public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
				// The response can arrive after the user has left; returning here keeps it from
				// switching fragments on a finishing activity.
				if(isFinishing()) {
					return;
				}
				
				if(Util.checkResponse(response)) {
					final AgreementResponse data = JsonSerializer.getInstance().deserialize(response.getResponse(), AgreementResponse.class);
					
					// Deserialization runs inside the callback, but the fragment switch is posted
					// to the UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							EmptyFragment fragment = new EmptyFragment();
							fragment.setData(data);
							switchFragment(fragment);
						}
						
					});
					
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
	

	/**
	 * Has no view of its own: onCreateView shows the popup over the activity's decor view and
	 * returns null, so the fragment only ties the popup's lifetime to its own. setData must be
	 * called before the fragment is attached, or the popup gets null data.
	 */
	public static class EmptyFragment extends Fragment {
		
		private AgreementResponse data;
		private InsurancePopup mPopup;

		@Override
		public void onDestroy() {
			// Dismissing here keeps the popup from outliving the window it is anchored to.
			super.onDestroy();
			
			if(mPopup != null) {
				mPopup.dismiss();
			}
		}

		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mPopup = new InsurancePopup(getActivity(), true);
			mPopup.setData(data, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Activity activity = getActivity();
					
					// The result is set before the popup is dismissed, because the dismissal
					// triggers onDismiss, which finishes the activity as well.
					activity.setResult(Activity.RESULT_OK);
					
					mPopup.dismiss();
					
					activity.finish();
				}
			});
			mPopup.setOuterOnWindowListener(new PopupWindow.OnWindowListener() {

				@Override
				public void onShow(PopupWindow popupWindow) {
				}

				@Override
				public void onDismiss(PopupWindow popupWindow) {
					// Closing the popup by any path ends the activity; without an earlier
					// setResult the caller receives the default RESULT_CANCELED.
					getActivity().finish();
				}
				
			});
			mPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			
			return null;
		}


		public void setData(AgreementResponse data) {
			this.data = data;
		}
	}
}
