/*
 * Binds one Comment to an inflated layout: the author avatar and text, one reply row, a grade
 * label with an emoji icon, a user-info line, helpful and not-helpful counts, and optional
 * attached images. The child views and format strings are looked up in onFinishInflate, so setUp
 * works only after the layout has been inflated. Each setUp first cancels the image loads still
 * pending from an earlier binding, which lets one view be rebound to another comment. When a
 * comment has no avatar URL, a local default head image is used, and consecutive picks never
 * repeat the same one.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.Comment;
import com.xiaomi.mitv.shop2.model.UserReply;
import com.xiaomi.mitv.shop2.util.Util;

public class CommentView extends FrameLayout {
    private final String TAG = CommentView.class.getCanonicalName();
    private CircleImageView mCommentUserImageview;
    private TextView mCommentTextview;
    private CircleImageView mCommentReplyImageview;
    private TextView mCommentReplyTextview;
    private TextView mUserInfoTextview;
    private TextView mGradeTextView;
    private View mReplyLinearLayout;

    private TextView mHelpTextview;
    private TextView mNoHelpTextView;

    private ImageContainer mImageContainer;

    private String mCommentsUserInfoStr;
    private String mHelpStr;
    private String mNoHelpStr;

    /**
     * Indexed by grade minus one, so grade 1 maps to emoji1 and grade 5 maps to emoji5. It must
     * stay aligned, entry for entry, with the grade_str text array.
     */
    private int[] mGradeImageArray = {R.drawable.emoji1, R.drawable.emoji2,R.drawable.emoji3, R.drawable.emoji4, R.drawable.emoji5};
    private int[] mHeaderImageArray = {R.drawable.head_1, R.drawable.head_2, R.drawable.head_3, R.drawable.head_4};

    private CharSequence[] mGradeStrArray;

    private int mGradeImageWidth;
    /**
     * Holds the last default head index handed out. Because it starts at 0, the first pick can
     * never be 0.
     */
    private int mRandomHeaderIndex = 0;
    public CommentView(Context context) {
        super(context);
    }

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCommentUserImageview = (CircleImageView)findViewById(R.id.comment_user_imageview);
        mCommentTextview = (TextView) findViewById(R.id.comment_textview);
        mCommentReplyImageview = (CircleImageView) findViewById(R.id.comment_reply_imageview);
        mCommentReplyTextview = (TextView) findViewById(R.id.comment_reply_textview);
        mUserInfoTextview = (TextView) findViewById(R.id.userinfo_textview);
        mGradeTextView = (TextView) findViewById(R.id.grade_textview);
        mReplyLinearLayout = findViewById(R.id.reply_linearlayout);

        mHelpTextview = (TextView)findViewById(R.id.user_help_textview);
        mNoHelpTextView = (TextView)findViewById(R.id.user_no_help_textview);

        mImageContainer = (ImageContainer) findViewById(R.id.imageview_container);

        mCommentsUserInfoStr = getResources().getString(R.string.comments_user_info);
        mHelpStr = getResources().getString(R.string.comments_help_str);
        mNoHelpStr = getResources().getString(R.string.comments_no_help_str);

        mGradeStrArray = getResources().getTextArray(R.array.grade_str);
        mGradeImageWidth = getResources().getDimensionPixelSize(R.dimen.comment_grade_image_width);
    }

    /**
     * A null comment is ignored and leaves the view unchanged. For the reply row, a non-empty
     * official reply_content takes priority and is shown with the mi_logo image. Otherwise only
     * the first user reply is shown, and with neither the row is hidden.
     */
    public void setUp(Comment data) {
        if (data != null) {
            resetUI();

            loadUserImage(data.user_avatar, mCommentUserImageview);

            mCommentTextview.setText(data.comment_content);
            if (data.reply_content != null && !TextUtils.isEmpty(data.reply_content)) {
                mReplyLinearLayout.setVisibility(View.VISIBLE);
                mCommentReplyImageview.setCutCircle(true);
                mCommentReplyImageview.setImageResource(R.drawable.mi_logo);
                mCommentReplyTextview.setText(data.reply_content);
            } else if (data.user_replys != null && data.user_replys.length > 0) {
                mReplyLinearLayout.setVisibility(View.VISIBLE);
                UserReply userReply = data.user_replys[0];
                loadUserImage(userReply.user_avatar, mCommentReplyImageview);
                mCommentReplyTextview.setText(userReply.reply_content);
            } else {
                mReplyLinearLayout.setVisibility(View.GONE);
            }

            Pair<String, Integer> gradePair = getCommentGrade(data);
            // A null pair means the grade is missing, unparsable or outside 1 to 5. In that case
            // the grade text and icon keep the values from any earlier binding.
            if (gradePair != null) {
                mGradeTextView.setText(gradePair.first);
                final Drawable rightDrawable = getResources().getDrawable(gradePair.second.intValue());
                // setCompoundDrawables draws a drawable only within the bounds it already has, so
                // this sizes the icon to a square mComment... grade image width before attaching
                // it.
                rightDrawable.setBounds(0, 0, mGradeImageWidth, mGradeImageWidth);
                mGradeTextView.setCompoundDrawables(null, null, rightDrawable, null);
            }
            // The format string takes three arguments in this order: user name, add time, spec
            // value.
            mUserInfoTextview.setText(String.format(mCommentsUserInfoStr, data.user_name, data.add_time, data.spec_value));

            mHelpTextview.setText(String.format(mHelpStr, data.up_num));
            mNoHelpTextView.setText(String.format(mNoHelpStr, data.down_num));

            if (data.comment_images != null && data.comment_images.length > 0) {
                mImageContainer.setVisibility(View.VISIBLE);
                mImageContainer.setUpView(data.comment_images);
            } else {
                mImageContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancels pending Glide loads for both avatars so that a slow earlier request cannot overwrite
     * the new comment's images. It also restores circle cropping, which loadUserImage turns off
     * for default heads.
     */
    private void resetUI() {
        mImageContainer.reset();
        Util.cancelloadImage(mCommentUserImageview);
        Util.cancelloadImage(mCommentReplyImageview);

        mCommentUserImageview.setCutCircle(true);
        mCommentReplyImageview.setCutCircle(true);
    }
    /**
     * Returns the URL unchanged, so loadUserImage loads exactly the URL it is given.
     */
    private String getBigImageUrl(String oldUrl) {
        return oldUrl;
    }

    /**
     * For example, "3" gives the third grade_str entry paired with emoji3. Inputs such as "0", "6"
     * or "abc" leave grade at -1 or outside the range and give null.
     */
    private Pair<String, Integer> getCommentGrade(Comment data) {
        Pair<String, Integer> ret = null;
        if (data.comment_grade != null) {
            int grade = -1;
            try {
                grade = Integer.parseInt(data.comment_grade);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (grade >= 1 && grade <= 5) {
                ret = new Pair<>((String)mGradeStrArray[grade-1], mGradeImageArray[grade - 1]);
            }
        }
        return ret;
    }

    /**
     * A null or empty URL shows a random local head image without the circle cut. Any other URL is
     * loaded through Glide with circle cropping.
     */
    private void loadUserImage(String url, CircleImageView view) {
        String bigUrl = getBigImageUrl(url);
        if (bigUrl != null && !TextUtils.isEmpty(bigUrl)) {
            view.setCutCircle(true);
            Util.loadImageUseGlide(bigUrl, view);
        } else {
            view.setCutCircle(false);
            view.setImageResource(mHeaderImageArray[getRandomHeaderIndex()]);
        }
    }

    /**
     * Draws an index from 0 to 3. If it equals the previous pick, it moves one step forward,
     * wrapping to 0; for example, a previous 3 and a draw of 3 give (3+1)%4 = 0. Two calls in a
     * row therefore never return the same index.
     */
    public int getRandomHeaderIndex() {
        int index = (int) (Math.random() * 4);
        if (index == mRandomHeaderIndex) {
            mRandomHeaderIndex = (index + 1) % 4;
        } else {
            mRandomHeaderIndex = index;
        }
        return mRandomHeaderIndex;
    }
}
