/*
 * Mask children get a hardware layer whose paint uses DST_OUT, and all child drawing goes through
 * an offscreen layer. As a result, the masks erase only this layout's own pixels. Mask ids come
 * from setMaskViews. Inflation also runs initMasks, but it does nothing while no ids are set.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Layout whose listed child views are drawn with DST_OUT, cutting transparent
 * areas into the rest of the layout.
 */
public class TVMaskView extends RelativeLayout {

	int[] mMaskViewIDs;

	public TVMaskView(Context context) {
		super(context);
	}

	public TVMaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TVMaskView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	/**
	 * Applied immediately. Ids whose views cannot be found yet are skipped, and they are retried
	 * only by a later call here or by onFinishInflate.
	 */
	public void setMaskViews(int[] maskViewIDs){
		mMaskViewIDs = maskViewIDs;
		initMasks();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		initMasks();
	}

	@Override
    protected void dispatchDraw(Canvas canvas) {
        // The saved layer keeps the DST_OUT erasing inside this layout's own content;
        // restoreToCount then composites the result onto the canvas.
        int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
                Canvas.ALL_SAVE_FLAG);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(sc);
    }

	private void initMasks() {
		if (mMaskViewIDs != null) {
			for (int viewID : mMaskViewIDs) {
				View maskView = findViewById(viewID);
				if (maskView != null) {
					// Each found view gets a new Paint, so calling setMaskViews again replaces
					// that view's layer paint.
					Paint paint = new Paint();
					paint.setXfermode(new PorterDuffXfermode(
							PorterDuff.Mode.DST_OUT));
					maskView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
				}
			}
		}
	}

}
