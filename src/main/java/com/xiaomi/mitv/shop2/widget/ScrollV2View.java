/*
 * Lays out five child views as a carousel in simulated 3D and slides them all one slot left or
 * right with a tilting animation. Each child owns the ViewTransformer at its own index, which
 * gives it a Camera-based matrix placing it in one of five slots. mView2Transformer records which
 * child sits in each slot, and every per-slot animator reads it to find the child it moves. When a
 * move set ends, its listener rotates that list, shifts the data index of the child that wrapped
 * to the opposite edge by five and rebuilds the drawing order, so the products in mData cycle
 * through the children. init must run after the children are added and before any move;
 * getCurMidPos and getCurMidData map the centre slot back to a product.
 */
package com.xiaomi.mitv.shop2.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductInfo;

import java.util.ArrayList;

/**
 * Expects exactly five children, each a ScrollV2Item: init and the move listeners cast getChildAt
 * results without checking, and getChildDrawingOrder only knows five indices.
 */
public class ScrollV2View extends FrameLayout {
    /**
     * Z location given to every ViewTransformer's Camera before any translation is applied.
     */
    private static final float CameraDist = 100.0f;
    /**
     * The peak tilt is half of this, because rotating slots use Angle*fraction up to fraction 0.5
     * and Angle*(1-fraction) after it, so the tilt reaches 15 degrees at the midpoint and returns
     * to 0.
     */
    private static final float Angle = 30;
    public static final int ViewCnt = 5;
    /**
     * Boxed slot numbers where ViewIdx[n] equals n; they are passed to mDrawOrder.indexOf when a
     * child is raised in the drawing order.
     */
    private static final Integer []ViewIdx = {0,1,2,3,4};
    /**
     * Duration in milliseconds of each per-slot animator, and so of a whole move, since the
     * animators of one set play together.
     */
    static final int FlowDuration = 600;
    /**
     * Caller's listener, told only of onAnimationEnd and only after the slot mapping, data indices
     * and drawing order have been updated.
     */
    AnimatorListenerAdapter animationListener;

    /**
     * Child indices in the order they are drawn, so the last entry is drawn on top; rebuilt by
     * refreshDrawOrder and reordered mid-move by the centre animators.
     */
    ArrayList<Integer> mDrawOrder = new ArrayList<>();
    /**
     * Scratch matrix reused for every child on every draw pass, so its contents are only
     * meaningful during one getChildStaticTransformation call.
     */
    private Matrix mDrawMatrix = new Matrix();
    /**
     * Indexed by child index, not by slot: getChildStaticTransformation looks the transformer up
     * through indexOfChild.
     */
    ViewTransformer[] mTransformers = new ViewTransformer[ViewCnt];
    /**
     * Indexed by slot 0..4 from left to right, holding the child index in that slot. It only ever
     * changes by a one-step rotation of the initial 0..4, so the child in slot k+1 is always the
     * child in slot k plus one, modulo 5.
     */
    ArrayList<Integer> mView2Transformer = new ArrayList<>();
    /**
     * One animator per slot for a left move; slot k's animator moves whichever child sits in slot
     * k when it runs.
     */
    Animator[] mLeftAnimators = new Animator[ViewCnt];
    /**
     * Plays all five left animators together; its listener completes the move.
     */
    AnimatorSet movLeft = new AnimatorSet();
    Animator[] mRightAnimators = new Animator[ViewCnt];
    AnimatorSet movRight = new AnimatorSet();

    /**
     * Horizontal offset per slot: centre slot 2 is 0, slots 1 and 3 sit at minus and plus off_x_2,
     * outer slots 0 and 4 at minus and plus off_x_1.
     */
    private int[] OffsetX;
    /**
     * Depth offset per slot: centre 0, both neighbours -off_z_2 and both outer slots -off_z_1, so
     * the layout is symmetric about the centre.
     */
    private int[] OffsetZ;

    /**
     * Drives the children that are not entering the centre; a factor this close to 1 gives almost
     * the same ease-out curve as decInterpolator2, which drives the child entering the centre.
     */
    Interpolator decInterpolator = new DecelerateInterpolator(0.999f);
    Interpolator decInterpolator2 = new DecelerateInterpolator();
    /**
     * Products reordered by init so the caller's first product starts in the centre slot; children
     * store indices into this list, not into the caller's list.
     */
    ArrayList<ProductInfo> mData = new ArrayList<>();

    /**
     * Builds the slot offsets from dimension resources, places each transformer at its starting
     * slot and assembles both move sets; no child is accessed here, so children can be added
     * afterwards.
     */
    public ScrollV2View(final Context context, AttributeSet attr) {
        super(context,attr);

        int off_x_1 = getResources().getDimensionPixelSize(R.dimen.scroll_v2_offset_x_1);
        int off_x_2 = getResources().getDimensionPixelSize(R.dimen.scroll_v2_offset_x_2);
        int off_z_1 = getResources().getDimensionPixelSize(R.dimen.scroll_v2_offset_z_1);
        int off_z_2 = getResources().getDimensionPixelSize(R.dimen.scroll_v2_offset_z_2);

        OffsetX = new int[ViewCnt];
        OffsetX[0] = -off_x_1;
        OffsetX[1] = -off_x_2;
        OffsetX[2] = 0;
        OffsetX[3] = off_x_2;
        OffsetX[4] = off_x_1;
        OffsetZ = new int[ViewCnt];
        OffsetZ[0] = -off_z_1;
        OffsetZ[1] = -off_z_2;
        OffsetZ[2] = 0;
        OffsetZ[3] = -off_z_2;
        OffsetZ[4] = -off_z_1;

        // Rotate the view-to-transformer mapping once the animation ends
        movLeft.addListener(new AnimatorListenerAdapter() {
            // Rebuilds the image of the child in slot 4 from the data index it already holds; the
            // child leaving slot 0 gets its new index only when the move ends.
            @Override
            public void onAnimationStart(Animator animation) {
                Integer curLast = mView2Transformer.get(4);
                ScrollV2Item img = (ScrollV2Item)getChildAt(curLast);
                buildImage(img);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // This rotation must come after the per-slot end listeners, which look children up
                // through the old mapping; the child from slot 0 becomes the entry for slot 4.
                Integer val = mView2Transformer.remove(0);
                mView2Transformer.add(val);

                // The wrapped child jumps from the far left to the far right, so its data index
                // moves forward by five, one past the child now in slot 3; with 8 products, index
                // 6 becomes 3.
                ScrollV2Item moved = (ScrollV2Item)getChildAt(val);
                buildImage(moved, true);
                Integer curFirst = mView2Transformer.get(0);
                ((ScrollV2Item) getChildAt(curFirst)).reset();
                // The centre animator raised a child mid-move, so the order is rebuilt from the
                // rotated mapping to put the new centre child on top.
                refreshDrawOrder();
                if (animationListener != null)
                    animationListener.onAnimationEnd(animation);
            }
        });
        movRight.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                Integer curFirst = mView2Transformer.get(0);
                ScrollV2Item img = (ScrollV2Item)getChildAt(curFirst);
                buildImage(img);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // The child from slot 4 becomes slot 0 by moving to the front of the mapping,
                // again after the per-slot end listeners have placed it.
                Integer val = mView2Transformer.remove(4);
                mView2Transformer.add(0, val);

                // Moving from the far right to the far left steps its data index back by five;
                // with 8 products, index 2 becomes 5.
                ScrollV2Item moved = (ScrollV2Item)getChildAt(val);
                buildImage(moved, false);
                Integer curLast = mView2Transformer.get(4);
                ((ScrollV2Item) getChildAt(curLast)).reset();
                refreshDrawOrder();
                if (animationListener != null)
                    animationListener.onAnimationEnd(animation);
            }
        });

        // Child i starts in slot i, and each transformer renders its slot pose once so the first
        // draw needs no animation.
        for (int i = 0; i < ViewCnt; i++) {
            mView2Transformer.add(i);
            mTransformers[i] = new ViewTransformer();
            mTransformers[i].beginTransform();
            mTransformers[i].translate(OffsetX[i], OffsetZ[i]);
            mTransformers[i].endTransform();

            // playTogether adds each animator to the set, and every slot has one in each
            // direction, so each set ends up with five.
            buildLeftAnimator(i);
            if (mLeftAnimators[i] != null)
                movLeft.playTogether(mLeftAnimators[i]);

            buildRightAnimator(i);
            if (mRightAnimators[i] != null)
                movRight.playTogether(mRightAnimators[i]);

        }
        // Initial order 0,1,4,3,2: outer children first, then the neighbours, with the centre
        // child on top.
        refreshDrawOrder();
        // Without these two flags the framework does not call getChildStaticTransformation or
        // getChildDrawingOrder.
        setStaticTransformationsEnabled(true);
        setChildrenDrawingOrderEnabled(true);
    }

    /**
     * Reloads the image from the data index the child already has; does nothing when mData is
     * empty or the index is negative.
     */
    private void buildImage(ScrollV2Item image) {
        if (mData.size() == 0) {
            return;
        }

        Integer urlPos = image.getDataPos();
        if (urlPos < 0) {
            return;
        }

        image.buildImage(mData.get(urlPos));
    }

    /**
     * Shifts the data index by five, the slot count, forward when right is true and back
     * otherwise, wrapping modulo mData.size(); with 8 products, index 1 moving back gives
     * (1-5+8)%8 = 4. The backward step adds the size once, which keeps the result in range
     * whenever the size is at least five.
     */
    private void buildImage(ScrollV2Item image, boolean right) {
        if (mData.size() == 0) {
            return;
        }

        Integer urlPos = image.getDataPos();
        if (right){
            urlPos = (urlPos + ViewCnt) % mData.size();
        } else {
            urlPos = (urlPos - ViewCnt + mData.size()) % mData.size();
        }
        image.setDataPos(urlPos);

        image.buildImage(mData.get(urlPos));
    }

    /**
     * Draws slot 0, slot 1, slot 4, slot 3 and then slot 2, so the deepest outer children come
     * first and the centre child overlaps both neighbours.
     */
    private void refreshDrawOrder() {
        mDrawOrder.clear();
        mDrawOrder.add(mView2Transformer.get(0));
        mDrawOrder.add(mView2Transformer.get(1));
        mDrawOrder.add(mView2Transformer.get(4));
        mDrawOrder.add(mView2Transformer.get(3));
        mDrawOrder.add(mView2Transformer.get(2));
    }

    /**
     * Wraps a Camera used as a scratch pad: beginTransform saves its state, translate and rotateY
     * apply one frame's pose, and endTransform copies the result into matrix and restores. Each
     * frame therefore starts from the base camera instead of adding to the last one, and the calls
     * must come in that order; getMatrix returns the last captured matrix.
     */
    class  ViewTransformer {
        private Matrix matrix = new Matrix();
        private Camera mCamera = new Camera();
        static final int IdxX = 0;
        static final int IdxZ = 1;
        /**
         * Resting position set by translate; translateDelta offsets from it without changing it,
         * so a whole slide is measured from the slot it started in.
         */
        float []mPos = new float[2];
        float mAngleY = 0.0f;

        ViewTransformer() {
            // Every transformer uses the same camera location, so the slots differ only by their
            // translation and tilt.
            mCamera.setLocation(0, 0, CameraDist);
        }
        void translate(float aX, float aZ) {
            mPos[IdxX] = aX;
            mPos[IdxZ] = aZ;
            mCamera.translate(aX, 0, aZ);
        }
        /**
         * The target is base plus delta and is not stored, so at fraction f the view sits at mPos
         * plus f times the slot difference; moving from slot 1 to slot 0 at f = 0.5, X is halfway
         * between -off_x_2 and -off_x_1.
         */
        void translateDelta(float aDeltaX, float aDeltaZ) {
            float tgtX = mPos[IdxX] + aDeltaX;
            float tgtZ = mPos[IdxZ] + aDeltaZ;
            // still use absolute translation for getting it more precisely.
            mCamera.translate(tgtX, 0, tgtZ);
        }
        /**
         * Records the angle so that transform() can apply it again.
         */
        void rotateY(float angleY) {
            mAngleY = angleY;
            mCamera.rotateY(mAngleY);
        }
        void beginTransform() {
            mCamera.save();
        }
        /**
         * Reapplies the stored position and angle; it must be called between beginTransform and
         * endTransform to have any effect on the matrix.
         */
        void transform() {
            mCamera.translate(mPos[0], 0, mPos[1]);
            mCamera.rotateY(mAngleY);
        }
        Matrix getMatrix() {
            return matrix;
        }
        void endTransform() {
            mCamera.getMatrix(matrix);
            mCamera.restore();
        }
    }

    // Applies the child's camera matrix around the child's centre.
    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        // The child index selects the transformer; a view that is not a child, or a child past the
        // fifth, gets no transformation.
        final int idx = indexOfChild(child);
        if (idx == -1 || idx >= mTransformers.length) {
            return false;
        }

        int centX = 0, centY = 0;
        centY = getChildAt(idx).getHeight()/2;
        centX = getChildAt(idx).getWidth()/2;

        // A Camera matrix pivots at the child's top-left corner, so translating by minus the
        // centre before it and back after it makes the tilt and depth scaling pivot on the child's
        // centre; a 200 by 100 child pivots on (100, 50).
        mDrawMatrix.set(mTransformers[idx].getMatrix());
        mDrawMatrix.preTranslate(-centX, -centY);
        mDrawMatrix.postTranslate(centX, centY);
        t.getMatrix().set(mDrawMatrix);
        return true;
    }

    /**
     * i is the position in the draw pass, and mDrawOrder supplies the child drawn at that
     * position, so it must hold each of the five child indices exactly once.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        return mDrawOrder.get(i);
    }

    /**
     * end() jumps a running set to its final values and fires its end listeners, so the previous
     * move's slot rotation completes before the new move starts from settled slots.
     */
    public void moveLeft() {
        if (movLeft.isRunning())
            movLeft.end();
        if (movRight.isRunning())
            movRight.end();
        movLeft.start();
    }

    /**
     * Like moveLeft, any running move is finished first, so the new move starts from settled
     * slots.
     */
    public void moveRight() {
        if (movLeft.isRunning())
            movLeft.end();
        if (movRight.isRunning())
            movRight.end();
       movRight.start();
    }

    /**
     * Each animator's start listener snaps the child in slot aViewIdx to that slot's resting pose,
     * its update listener moves it toward slot aViewIdx-1, and its end listener snaps it to the
     * destination; the child in slot 0 wraps to slot 4 instead. Indices outside 0..4 build
     * nothing.
     */
    private void buildLeftAnimator(final int aViewIdx) {
        ValueAnimator translateAnimator;
        switch (aViewIdx) {
            // The leftmost child does not slide: it stays at slot 0 for the whole move, only
            // redrawing each frame, and jumps to slot 4 when the animator ends.
            case 0:
                translateAnimator = ValueAnimator.ofFloat(0, 1f);
                translateAnimator.setDuration(FlowDuration);
                translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        getChildAt(aViewIdx).invalidate();
                        invalidate();
                    }
                });
                translateAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // The mapping is read when the listener runs, so it finds the
                                // child in this slot now, not the one that started here when the
                                // view was built.
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[aViewIdx], OffsetZ[aViewIdx]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();

                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[4], OffsetZ[4]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();
                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }
                        }
                );
                mLeftAnimators[aViewIdx] = translateAnimator;
                break;
            // Slots 1 and 4 slide straight to the next slot left without turning; for slot 4 the X
            // delta is OffsetX[3] - OffsetX[4], which is off_x_2 - off_x_1.
            case 1:
            case 4:
            {
                translateAnimator = ValueAnimator.ofFloat(0, 1f);
                translateAnimator.setInterpolator(decInterpolator);
                translateAnimator.setDuration(FlowDuration);
                translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // getAnimatedFraction returns the interpolated value, so the slide eases
                        // out rather than moving at a constant rate.
                        float fraction = animator.getAnimatedFraction();
                        int transformerIdx = mView2Transformer.get(aViewIdx);

                        mTransformers[transformerIdx].beginTransform();
                        mTransformers[transformerIdx].translateDelta((OffsetX[aViewIdx - 1] - OffsetX[aViewIdx]) * fraction,
                                (OffsetZ[aViewIdx - 1] - OffsetZ[aViewIdx]) * fraction);
                        mTransformers[transformerIdx].rotateY(0);
                        mTransformers[transformerIdx].endTransform();
                        getChildAt(aViewIdx).invalidate();
                        invalidate();
                    }
                });

                translateAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[aViewIdx], OffsetZ[aViewIdx]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();

                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[aViewIdx - 1], OffsetZ[aViewIdx - 1]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();
                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }
                        }
                );
                mLeftAnimators[aViewIdx] = translateAnimator;
                break;
            }
            // The centre child moves to slot 1 while tilting; OffsetX[2] and OffsetZ[2] are 0, so
            // OffsetX[1]*fraction is already the difference from its start.
            case 2:
            {
                translateAnimator = ValueAnimator.ofFloat(0, 1f);
                translateAnimator.setInterpolator(decInterpolator);
                translateAnimator.setDuration(FlowDuration);
                translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        float fraction = animator.getAnimatedFraction();
                        int transformerIdx = mView2Transformer.get(aViewIdx);

                        mTransformers[transformerIdx].beginTransform();
                        mTransformers[transformerIdx].translateDelta(
                                OffsetX[aViewIdx - 1] * fraction,
                                OffsetZ[aViewIdx - 1] * fraction);
                        // The tilt rises linearly to -Angle/2 at the midpoint and falls back to 0
                        // at the end; fractions 0.25 and 0.75 both give -7.5 degrees.
                        if (fraction < 0.5f) {
                            mTransformers[transformerIdx].rotateY(-Angle * fraction);
                        } else {
                            mTransformers[transformerIdx].rotateY(-Angle * (1f - fraction));
                        }
                        mTransformers[transformerIdx].endTransform();

                        getChildAt(aViewIdx).invalidate();
                        invalidate();
                        // past the midpoint, draw the neighbouring view on top
                        if (fraction > 0.5) {
                            // Since the mapping is a rotation of 0..4, child transformerIdx+1
                            // modulo 5 is the one in slot 3 entering the centre. Moving it to the
                            // end of mDrawOrder repeats on every later frame but changes nothing
                            // once it is already last.
                            int nextViewIdx = (transformerIdx + 1) % ViewCnt;
                            int idx = mDrawOrder.indexOf(ViewIdx[nextViewIdx]);
                            Integer val = mDrawOrder.remove(idx);
                            mDrawOrder.add(val);
                        }
                    }
                });

                translateAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[aViewIdx], OffsetZ[aViewIdx]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();

                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[aViewIdx - 1], OffsetZ[aViewIdx - 1]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();
                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }
                        }
                );

                mLeftAnimators[aViewIdx] = translateAnimator;
                break;
            }
            // The slot 3 child enters the centre with decInterpolator2 and a positive tilt that
            // mirrors the centre child's negative one.
            case 3:
            {
                translateAnimator = ValueAnimator.ofFloat(0, 1f);
                translateAnimator.setInterpolator(decInterpolator2);
                translateAnimator.setDuration(FlowDuration);
                translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        float fraction = animator.getAnimatedFraction();
                        int transformerIdx = mView2Transformer.get(aViewIdx);

                        mTransformers[transformerIdx].beginTransform();
                        mTransformers[transformerIdx].translateDelta((OffsetX[aViewIdx - 1] - OffsetX[aViewIdx]) * fraction,
                                (OffsetZ[aViewIdx - 1] - OffsetZ[aViewIdx]) * fraction);
                        if (fraction < 0.5f) {
                            mTransformers[transformerIdx].rotateY(Angle * fraction);
                        } else {
                            mTransformers[transformerIdx].rotateY(Angle * (1f - fraction));
                        }
                        mTransformers[transformerIdx].endTransform();

                        getChildAt(aViewIdx).invalidate();
                        invalidate();
                    }
                });

                translateAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[aViewIdx], OffsetZ[aViewIdx]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();

                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[aViewIdx - 1], OffsetZ[aViewIdx - 1]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();
                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }
                        }
                );
                mLeftAnimators[aViewIdx] = translateAnimator;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Mirrors buildLeftAnimator: each animator moves the child in slot aViewIdx toward slot
     * aViewIdx+1, and the child in slot 4 wraps to slot 0.
     */
    private void buildRightAnimator(final int aViewIdx) {
        ValueAnimator translateAnimator;
        switch (aViewIdx) {
            // Slots 0 and 3 slide one slot right without turning; for slot 0 the X delta is
            // OffsetX[1] - OffsetX[0], which is off_x_1 - off_x_2.
            case 0:
            case 3:
            {
                translateAnimator = ValueAnimator.ofFloat(0, 1f);
                translateAnimator.setInterpolator(decInterpolator);
                translateAnimator.setDuration(FlowDuration);
                translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        float fraction = animator.getAnimatedFraction();
                        int transformerIdx = mView2Transformer.get(aViewIdx);

                        mTransformers[transformerIdx].beginTransform();
                        mTransformers[transformerIdx].translateDelta((OffsetX[aViewIdx + 1] - OffsetX[aViewIdx]) * fraction,
                                (OffsetZ[aViewIdx + 1] - OffsetZ[aViewIdx]) * fraction);
                        mTransformers[transformerIdx].rotateY(0);
                        mTransformers[transformerIdx].endTransform();
                        getChildAt(aViewIdx).invalidate();
                        invalidate();
                    }
                });

                translateAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[aViewIdx], OffsetZ[aViewIdx]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();

                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[aViewIdx + 1], OffsetZ[aViewIdx + 1]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();
                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }
                        }
                );
                mRightAnimators[aViewIdx] = translateAnimator;
                break;
            }
            // The slot 1 child enters the centre with decInterpolator2 and a negative tilt,
            // mirroring the slot 3 case of the left move.
            case 1:
            {
                translateAnimator = ValueAnimator.ofFloat(0, 1f);
                translateAnimator.setInterpolator(decInterpolator2);
                translateAnimator.setDuration(FlowDuration);
                translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        float fraction = animator.getAnimatedFraction();
                        int transformerIdx = mView2Transformer.get(aViewIdx);

                        mTransformers[transformerIdx].beginTransform();
                        mTransformers[transformerIdx].translateDelta((OffsetX[aViewIdx + 1] - OffsetX[aViewIdx]) * fraction,
                                (OffsetZ[aViewIdx + 1] - OffsetZ[aViewIdx]) * fraction);
                        if (fraction < 0.5f) {
                            mTransformers[transformerIdx].rotateY(-Angle * fraction);
                        } else {
                            mTransformers[transformerIdx].rotateY(-Angle * (1f - fraction));
                        }
                        mTransformers[transformerIdx].endTransform();

                        getChildAt(aViewIdx).invalidate();
                        invalidate();
                    }
                });

                translateAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[aViewIdx], OffsetZ[aViewIdx]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();

                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[aViewIdx + 1], OffsetZ[aViewIdx + 1]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();
                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }
                        }
                );

                mRightAnimators[aViewIdx] = translateAnimator;
                break;
            }
            // The centre child moves to slot 3 with a positive tilt; OffsetX[2] is 0, so
            // OffsetX[3]*fraction is the whole delta.
            case 2:
            {
                translateAnimator = ValueAnimator.ofFloat(0, 1f);
                translateAnimator.setInterpolator(decInterpolator);
                translateAnimator.setDuration(FlowDuration);
                translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        float fraction = animator.getAnimatedFraction();
                        int transformerIdx = mView2Transformer.get(aViewIdx);

                        mTransformers[transformerIdx].beginTransform();
                        mTransformers[transformerIdx].translateDelta(
                                (OffsetX[aViewIdx + 1] * fraction),
                                OffsetZ[aViewIdx + 1] * fraction);
                        if (fraction < 0.5f) {
                            mTransformers[transformerIdx].rotateY(Angle * fraction);
                        } else {
                            mTransformers[transformerIdx].rotateY(Angle * (1f - fraction));
                        }
                        mTransformers[transformerIdx].endTransform();
                        getChildAt(aViewIdx).invalidate();
                        invalidate();
                        // past the midpoint, draw the neighbouring view on top
                        if (fraction > 0.5) {
                            // Adding ViewCnt before the modulo keeps the index in 0..4, so child 0
                            // gives 4; that child is the one in slot 1 entering the centre.
                            int nextViewIdx = (transformerIdx - 1 + ViewCnt) % ViewCnt;
                            int idx = mDrawOrder.indexOf(ViewIdx[nextViewIdx]);
                            Integer val = mDrawOrder.remove(idx);
                            mDrawOrder.add(val);
                        }
                    }
                });

                translateAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[aViewIdx], OffsetZ[aViewIdx]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();

                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[aViewIdx + 1], OffsetZ[aViewIdx + 1]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();
                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }
                        }
                );
                mRightAnimators[aViewIdx] = translateAnimator;
                break;
            }
            // The rightmost child stays in place and only redraws each frame, then jumps to slot 0
            // when the animator ends.
            case 4:
            {
                translateAnimator = ValueAnimator.ofFloat(0, 1f);
                translateAnimator.setDuration(FlowDuration);
                translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        getChildAt(aViewIdx).invalidate();
                        invalidate();
                    }
                });

                translateAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[aViewIdx], OffsetZ[aViewIdx]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();

                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                int transformerIdx = mView2Transformer.get(aViewIdx);

                                mTransformers[transformerIdx].beginTransform();
                                mTransformers[transformerIdx].translate(OffsetX[0], OffsetZ[0]);
                                mTransformers[transformerIdx].rotateY(0);
                                mTransformers[transformerIdx].endTransform();
                                getChildAt(aViewIdx).invalidate();
                                invalidate();
                            }
                        }
                );
                mRightAnimators[aViewIdx] = translateAnimator;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setMoveListener(AnimatorListenerAdapter listener) {
        animationListener = listener;
    }

    /**
     * Reorders the products so the last two come first: for [a,b,c,d,e], mData becomes
     * [d,e,a,b,c], and since child i shows index i, the centre slot shows a. A null list changes
     * nothing; an empty list clears mData and resets the children without giving them data.
     */
    public void init(ArrayList<ProductInfo> data) {
        if (data == null)
            return;

        mData.clear();
        int length = data.size();
        if (length > 0) {
            // Adding length before the modulo keeps short lists valid: length 1 gives positions 0
            // and 0, and length 2 gives 0 and 1.
            int firstPos = (length - 2 + length) % length;
            mData.add(data.get(firstPos));
            int secondPos = (length - 1 + length) % length;
            mData.add(data.get(secondPos));
        }

        // With two or fewer products nothing remains after the two already added, so mData holds
        // exactly two entries, duplicated when there was only one.
        if (length > 2) {
            mData.addAll(data.subList(0, length - 2));
        }

        // Each child's data index is its own index even when mData is shorter than five; only the
        // image chosen wraps, with i % size.
        for (int i = 0; i < ViewCnt; i++) {
            ScrollV2Item item = (ScrollV2Item) getChildAt(i);
            item.reset();
            if (mData.size() > 0) {
                item.setDataPos(i);
                item.buildImage(mData.get(i%mData.size()));
            }
        }
    }

    /**
     * Maps the centre child's mData index back to the caller's list by undoing init's two-place
     * shift: with 8 products, index 2 gives 0 and index 0 gives 6. Returns 0 when there is no
     * data.
     */
    public int getCurMidPos() {
        if (mData.size() == 0) {
            return 0;
        }

        int viewPos = mView2Transformer.get(2);
        ScrollV2Item item = (ScrollV2Item)getChildAt(viewPos);
        int dataPos = item.getDataPos();
        return (dataPos - 2 + mData.size()) % mData.size();
    }

    /**
     * During a move it reports the child heading into the centre: slot 3 while moving left, slot 1
     * while moving right. Returns null when that child's index is outside mData, as happens with
     * fewer than five products.
     */
    public ProductInfo getCurMidData() {
        int viewPos = mView2Transformer.get(2);
        if (movLeft.isRunning())
            viewPos = mView2Transformer.get(3);
        else if (movRight.isRunning()) {
            viewPos = mView2Transformer.get(1);
        }

        ScrollV2Item item = (ScrollV2Item) getChildAt(viewPos);
        int dataPos = item.getDataPos();
        if (dataPos >= 0 && dataPos < mData.size())
            return mData.get(dataPos);
        else
            return null;
    }

    /**
     * Returns the internal list itself, so any change the caller makes affects what the children
     * are built from.
     */
    public ArrayList<ProductInfo> getDataList() {
        return mData;
    }

    /**
     * Calls showPriceTag on each ScrollV2Item child and skips any other kind of child.
     */
    public void updateCountDown() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof  ScrollV2Item) {
                ((ScrollV2Item)getChildAt(i)).showPriceTag();
            }
        }
    }
}
