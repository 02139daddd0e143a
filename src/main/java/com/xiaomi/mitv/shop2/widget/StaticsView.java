/*
 * Shows three product images side by side as one focusable home item, and moves a selection among
 * them with the left and right keys. setUp fills the images from the first three products.
 * dispatchKeyEvent and onFocusChanged both call moveFocus, which places the cursor over the
 * selected image, scales that image up and shrinks the others. mPos is the single selection state:
 * getCurData and getCurrentX read it, and setNearestPos sets it. onFinishInflate must run first so
 * that the image list and cursor dimensions exist.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.LayerData;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.util.LayerParam;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;

public class StaticsView extends HomeFocusableView {

    /**
     * Cursor geometry in pixels, read from dimension resources in onFinishInflate. mImageSpace is
     * the horizontal step the cursor moves per position.
     */
    protected int mCursorWidth;
    protected int mCusorHeight;
    protected int mCursorLeft;
    protected int mCursorTop;
    protected int mImageSpace;

    private Context mAppllicationContext;
    private DrawableRequestBuilder mBuilder1;
    private DrawableRequestBuilder mBuilder2;
    private DrawableRequestBuilder mBuilder3;

    /**
     * Index of the selected image; dispatchKeyEvent keeps it within 0..2.
     */
    private int mPos = 0;

    private ArrayList<ProductInfo> mData = new ArrayList<ProductInfo>();
    private ArrayList<ImageView> mImages = new ArrayList<ImageView>();

    public StaticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The order matters: mImages index 0..2 matches both the selection position and the
        // product index used in setUp.
        mImages.clear();
        ImageView imageView = (ImageView) this.findViewById(R.id.image_view1);
        mImages.add(imageView);

        imageView = (ImageView) this.findViewById(R.id.image_view2);
        mImages.add(imageView);

        imageView = (ImageView) this.findViewById(R.id.image_view3);
        mImages.add(imageView);

        mCursorWidth = getContext().getResources().getDimensionPixelSize(R.dimen.static_view_focus_width);
        mCusorHeight = getContext().getResources().getDimensionPixelSize(R.dimen.static_view_focus_height);
        mCursorLeft = getContext().getResources().getDimensionPixelSize(R.dimen.static_view_focus_left);
        mCursorTop = getContext().getResources().getDimensionPixelSize(R.dimen.static_view_focus_top);
        mImageSpace = getContext().getResources().getDimensionPixelSize(R.dimen.statics_view_image_space);

        mAppllicationContext = getContext().getApplicationContext();
    }

    public void setUp(ArrayList<ProductInfo> data) {

        // Fewer than three products leaves the previous data and images untouched.
        if (data == null || data.size() < 3)
            return;

        mData.clear();
        mData.addAll(data);

        // An entry whose activity is "category" shows its poster; any other entry shows its url.
        if("category".equalsIgnoreCase(mData.get(0).activity)) {
            Util.loadImageUseGlide(mData.get(0).poster, mImages.get(0));
        } else {
            Util.loadImageUseGlide(mData.get(0).url, mImages.get(0));
        }


        if ("category".equalsIgnoreCase(mData.get(1).activity)) {
            Util.loadImageUseGlide(mData.get(1).poster, mImages.get(1));
        } else {
            Util.loadImageUseGlide(mData.get(1).url, mImages.get(1));
        }


        if ("category".equalsIgnoreCase(mData.get(2).activity)) {
            Util.loadImageUseGlide(mData.get(2).poster, mImages.get(2));
        } else {
            Util.loadImageUseGlide(mData.get(2).url, mImages.get(2));
        }


    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent aEvent) {
        if (aEvent.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = aEvent.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    mPos++;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    mPos--;
                }
                // Stepping past either end restores the bound and returns false, so the key is not
                // consumed here and can move focus out of this view. For example, RIGHT at
                // position 2 gives 3, which is reset to 2.
                if (mPos < 0) {
                    mPos = 0;
                    return false;
                } else if (mPos > 2) {
                    mPos = 2;
                    return false;
                }
                moveFocus(mPos);
                playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);

                if (getParent() instanceof HomeScrollView) {
                    HomeScrollView parent = (HomeScrollView) getParent();
                    // The parent's path map is cleared only after a move inside this view.
                    parent.clearPathMap();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(aEvent);
    }

    private void moveFocus(int pos) {
        // The cursor is looked up from the parent the first time it is needed.
        if (mCursor == null) {
            mCursor = HomeCursor.getCursor(this.getParent());
        }
        if (mCursor != null) {
            int top = getTop();
            int left = getLeft();

            // When the view's own top lies within the title layer height and its tag is a
            // LayerData, the position stored in that LayerData replaces the current layout
            // position.
            if (top < LayerParam.getInstance(getContext()).mTitleLayerHeight &&
                    getTag() != null && getTag() instanceof LayerData) {
                top = ((LayerData) getTag()).mTop;
                left = ((LayerData) getTag()).mLeft;
            }
            // The cursor's x advances by mImageSpace per position; at position 2 it sits at left +
            // mCursorLeft + 2 * mImageSpace.
            mCursor.mov2View(mCursorLeft + left + mImageSpace * mPos, mCursorTop + top, mCursorWidth,
                    mCusorHeight, 1f, 1.1f, 1.1f, 1.1f);
        }

        for (int i = 0; i < 3; i++) {
            if (i == pos) {
                mImages.get(i).animate().scaleX(1.1f).scaleY(1.1f);
            } else {
                // Only images that are already enlarged are animated back, so images at normal
                // size start no animation.
                if (mImages.get(i).getScaleX() > 1.0f) {
                    mImages.get(i).animate().scaleX(1.0f).scaleY(1.0f);
                }
            }
        }
    }


    @Override
    protected void onFocusChanged(boolean aGainFocus, int aDirection, Rect aPreviouslyFocusedRect) {
        super.onFocusChanged(aGainFocus, aDirection, aPreviouslyFocusedRect);

        // Gaining focus restores the previously selected image instead of resetting to the first
        // one; losing focus shrinks all three.
        if (aGainFocus) {
            moveFocus(mPos);
            mImages.get(mPos).animate().scaleX(1.1f).scaleY(1.1f);
        } else {
            for (int i = 0; i < 3; i++) {
                if (mImages.get(i).getScaleX() > 1.0f) {
                    mImages.get(i).animate().scaleX(1.0f).scaleY(1.0f);
                }
            }
        }
        
    }

    public ProductInfo getCurData() {
        // Returns null until setUp has stored data.
        if (mPos >= 0 && mPos < mData.size()) {
            return mData.get(mPos);
        } else {
            return null;
        }
    }

    public ArrayList<ProductInfo> getDataList() {
        return mData;
    }

    public float getCurrentX() {
        if (mPos >= 0 && mPos < mImages.size()) {
            return this.getX() + mImages.get(mPos).getX();
        }
        else {
            return this.getX();
        }
    }

    /**
     * Selects the image whose absolute x is nearest to aRef's x, counting only distances below
     * this view's width. With this view at x 100 and width 900, images at 0, 300 and 600, and a
     * reference at 450, the distances are 350, 50 and 250, so position 1 is picked. If no image
     * qualifies, mPos is unchanged.
     */
    public void setNearestPos(View aRef) {
        int xLenght = this.getWidth();
        float xRef = aRef.getX();
        for (int i=0; i<mImages.size(); i++) {
            if (Math.abs(mImages.get(i).getX() + this.getX() - xRef) < xLenght) {
                mPos = i;
                xLenght = Math.abs((int)(mImages.get(i).getX() + this.getX() - xRef));
            }
        }
    }
}
