/*
 * Shows one question and its answer, read from the "QUESTION" and "ANSWER" fragment arguments, in
 * the title and content text views, so the caller must set both arguments before the fragment is
 * displayed.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;

public class FAQAnswerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.faq_answer_fragment, container, false);
        String question = getArguments().getString("QUESTION");
        String answer = getArguments().getString("ANSWER");
        TextView qTextView = (TextView) view.findViewById(R.id.detail_title);
        qTextView.setText(question);
        TextView aTextView = (TextView) view.findViewById(R.id.detail_content);
        aTextView.setText(answer);
        return view;
    }
}
