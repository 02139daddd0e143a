/*
 * Draws a thin grid in the color R.color.white_10_transparent: lines along the top and bottom
 * edges, plus three vertical dividers that split the width into four equal columns.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.mitv.shop2.R;

public class MyLineView extends View {

    private Paint mPaint = new Paint();

    public MyLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        int color = context.getResources().getColor(R.color.white_10_transparent);
        mPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division: a width of 401 gives dividers at 100, 200 and 300.
        int tempWidth = getWidth() / 4;
        canvas.drawLine(0, 0, getWidth(), 0, mPaint);
        canvas.drawLine(tempWidth, 0, tempWidth, getHeight(), mPaint);
        canvas.drawLine(tempWidth * 2, 0, tempWidth * 2, getHeight(), mPaint);
        canvas.drawLine(tempWidth * 3, 0, tempWidth * 3, getHeight(), mPaint);
        // Drawn at height - 1 so the bottom line stays inside the view.
        canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, mPaint);
        super.onDraw(canvas);
    }
}
