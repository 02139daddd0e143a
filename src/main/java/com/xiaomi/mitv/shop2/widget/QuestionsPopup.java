/*
 * Builds a full-screen popup with an HTML title, an HTML description and one radio button per
 * question. The context must be an Activity, because it is cast to read the screen size.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.List;

public class QuestionsPopup extends PopupWindow {

    private static final String TAG = QuestionsPopup.class.getCanonicalName();

    private TextView mDetailTitle;
    private TextView mDetailDes;

    public QuestionsPopup(Context context, String title, String des, List<Pair<Integer, String>> questions) {
        super(context);
        int width = Util.getScreenWidth((Activity) context);
        int height = Util.getScreenHeight((Activity) context);
        setWidth(width);
        setHeight(height);

        View view = View.inflate(context, R.layout.questions_popup_view, null);

        mDetailTitle = (TextView) view.findViewById(R.id.detail_title);
        mDetailTitle.setText(Html.fromHtml(title));

        mDetailDes = (TextView) view.findViewById(R.id.detail_des);

        mDetailDes.setText(Html.fromHtml(des));

        setContentView(view);
        LinearLayout questionsLayout = (LinearLayout) view.findViewById(R.id.questions_layout);

        LayoutInflater inflater = LayoutInflater.from(context);

        // Each pair's second value becomes the button label, and its first is stored as the tag,
        // so the chosen button's Integer can be read back later. Buttons are inflated without a
        // root and appended in list order.
        for (Pair<Integer, String> i : questions) {
            RadioButton btn = (RadioButton) inflater.inflate(R.layout.question_radio_btn, null);
            btn.setText(i.second);
            btn.setTag(i.first);
            questionsLayout.addView(btn);
        }
    }

}
