/*
 * Shows a presale screen with one pay button that opens an InsurancePopup built from the
 * AgreementResponse and the listener passed to setData, which must be called before the view is
 * created.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.AgreementResponse;
import com.xiaomi.mitv.shop2.widget.InsurancePopup;

public class PresaleFragment extends Fragment{
	private  View.OnClickListener mlistener;
	private InsurancePopup mPopup;
	private AgreementResponse mData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without data, no view is created.
		if(mData == null)
			return null;
		View root = inflater.inflate(R.layout.presale_fragment, container, false);

		Button selectPay = (Button)root.findViewById(R.id.btn_pay_select);
		selectPay.requestFocus();
		selectPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new popup is built on every click and kept in mPopup so onDestroy can dismiss
				// the latest one; each click also logs a statistics event.
				mPopup = new InsurancePopup(getActivity(), true);
				mPopup.setData(mData,mlistener);
				mPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER,0, 0);
				App.getInstance().STATISTIC.logEvent(1626,0,0,null);
			}
		});

		return root;
	}

	public void setData(AgreementResponse data,View.OnClickListener listener){
		mData = data;
		mlistener =listener;
	}

	@Override
	public void onDestroy() {
		if(mPopup != null){
			mPopup.dismiss();
		}
		super.onDestroy();
	}
}
