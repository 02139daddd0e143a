/*
 * Shows an agreement's title and body from the AgreementResponse passed to setData. setData must
 * be called before the view is created; otherwise onCreateView returns null and the fragment has
 * no view.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.AgreementResponse;
import com.xiaomi.mitv.shop2.widget.MyTitleView;

public class ProtocolTextFragment extends Fragment {

    private AgreementResponse mResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentContainer = inflater.inflate(R.layout.protocol_text_fragment, container, false);
        if (mResponse == null) {
            return null;
        }
        MyTitleView titleView = (MyTitleView) fragmentContainer.findViewById(R.id.title_view);
        // The title bar always gets the raw title. Only the detail title and the content below are
        // parsed as HTML, and only when isHtml says so.
        titleView.setTitle(mResponse.title);

        TextView detailTitle = (TextView) fragmentContainer.findViewById(R.id.detail_title);
        CharSequence title = mResponse.isHtml() ?
                Html.fromHtml(mResponse.title) : mResponse.title;
        detailTitle.setText(title);

        TextView detailContent = (TextView) fragmentContainer.findViewById(R.id.detail_content);
        CharSequence content = mResponse.isHtml() ?
                Html.fromHtml(mResponse.content) : mResponse.content;
        detailContent.setText(content);

        return fragmentContainer;
    }

    public void setData(AgreementResponse response) {
        mResponse = response;
    }
}
