/*
 * Feeds CommentView rows to a list. setInput replaces the held list and notifies observers, and
 * getView reuses any CommentView it is handed, filling it from the comment at that position.
 */
package com.xiaomi.mitv.shop2.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.Comment;

import java.util.ArrayList;

/**
 * Rows of product comments, each a CommentView (R.layout.comment_view).
 */
public class CommentsAdapter extends BaseAdapter {
    private ArrayList<Comment> mComments = new ArrayList<Comment>();

    public CommentsAdapter() {
    }

    /**
     * Shows a copy of comments; a null list shows none.
     */
    public void setInput(ArrayList<Comment> comments) {
        // Because the list is copied, later changes to the caller's list are not seen until
        // setInput is called again.
        mComments = comments == null ? new ArrayList<Comment>() : new ArrayList<Comment>(comments);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mComments.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position gives null instead of throwing, and getView passes that null on
        // to setUp.
        if (position >= 0 && position < mComments.size()) {
            return mComments.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across setInput calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentView view;
        // A convert view of any other type is not reused. A fresh row is inflated with the
        // parent's layout params but is not attached to the parent.
        if (convertView instanceof CommentView) {
            view = (CommentView) convertView;
        } else {
            view = (CommentView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.comment_view, parent, false);
        }
        view.setUp((Comment) getItem(position));
        return view;
    }
}
