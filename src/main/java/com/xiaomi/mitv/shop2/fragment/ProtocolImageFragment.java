/*
 * Shows a protocol as horizontally paged images, one page per thumbnail, with pages crossfading in
 * place instead of sliding. The outer fragment writes the display size into the shared static
 * sPoint, takes the protocol from the hosting ProtocolActivity and hands it to MyAdapter, which
 * builds one ImageFragment per page. Each ImageFragment shows its thumbnail at once, prefetches
 * the full image in the background, and lets Enter switch between the two. Both Transformation
 * classes scale bitmaps against sPoint, so they rely on onCreateView having filled it first.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.xiaomi.mitv.shop2.ProtocolActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.FinanceProduct;

public class ProtocolImageFragment extends Fragment {
    /**
     * Written on every onCreateView and read by both transformations; being static, it is shared
     * by all instances and reachable from the static transformation classes. Until the first write
     * both coordinates are zero.
     */
    static Point sPoint = new Point();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.protocol_image_frag, container, false);
        getActivity().getWindowManager().getDefaultDisplay().getSize(sPoint);

        // The cast throws ClassCastException if the host is not a ProtocolActivity; the protocol
        // supplies both the page count and the image URLs.
        final ProtocolActivity activity = (ProtocolActivity) getActivity();
        FinanceProduct.Protocol protocol = activity.getProtocol();

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // The adapter gets the activity's fragment manager, not this fragment's child manager, so
        // the page fragments are added to the activity.
        MyAdapter adapter = new MyAdapter(getActivity().getFragmentManager(), protocol);
        viewPager.setAdapter(adapter);
        viewPager.requestFocus();
        // Each page is translated back by its own offset, which cancels the ViewPager slide so
        // pages stay put and only fade. Example: at position 0.5 a page 1000 wide gets alpha 0.5
        // and translationX -500, sitting exactly over the centred page; pages more than one width
        // away are fully transparent.
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                int pageWidth = page.getWidth();

                if (position < -1) { // [-Infinity,-1)
                    page.setAlpha(0);
                } else if (position <= 1) {
                    page.setAlpha(1 - Math.abs(position));
                    page.setTranslationX(pageWidth * -position);
                }
                else { // (1,+Infinity]
                    page.setAlpha(0);
                }
            }
        });
        return view;
    }

    /**
     * getCount is the length of protocol.thumb, and getItem indexes protocol.value with the same
     * position, so value needs at least as many entries as thumb.
     */
    public class MyAdapter extends FragmentPagerAdapter {
        private final FinanceProduct.Protocol protocol;

        public MyAdapter(FragmentManager fm, FinanceProduct.Protocol protocol) {
            super(fm);
            this.protocol = protocol;
        }

        @Override
        public Fragment getItem(int position) {
            Log.i("FrameFragment", "get item: " + position);
            // Arrow flags and label follow from the position: position 0 of 3 hides the left
            // arrow, shows the right and labels "1/3"; with a single page both arrows are hidden.
            ImageFragment fragment = new ImageFragment();
            int length = protocol.thumb.length;
            fragment.init(protocol.value[position], protocol.thumb[position],
                    position != 0,
                    position != length - 1,
                    String.format("%d/%d", position + 1, length));
            return fragment;
        }

        @Override
        public int getCount() {
            return protocol.thumb.length;
        }
    }

    /**
     * init must run before the view is created, because onCreateView reads the plain fields it
     * sets. isThumb tracks which image is on screen, and hasFullSizeImage turns true only after
     * the full image has been fetched.
     */
    public static class ImageFragment extends Fragment {
        private String url;
        private String thumb;

        private boolean showLeft;
        private boolean showRight;
        private String pageNum;

        private ImageView poster;
        private TextView scaleTextView;

        private boolean hasFullSizeImage;

        private Transformation mSmallTransformation = new MySmallTransformation();
        private Transformation mLargTransformation = new MyLargeTransformation();
        private boolean isThumb = true;

        public void init(String url, String thumb, boolean showLeft, boolean showRight, String pageNum) {
            this.url = url;
            this.thumb = thumb;
            this.showLeft = showLeft;
            this.showRight = showRight;
            this.pageNum = pageNum;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.i("FrameFragment", "onCreateView " + url);

            // Inflated with a null parent, so the item root's layout params are not applied; the
            // root is made non-focusable so focus goes to the scroll view.
            View view = inflater.inflate(R.layout.protocol_image_frag_item, null);
            view.setFocusable(false);

            poster = (ImageView) view.findViewById(R.id.iv_poster);
            scaleTextView = (TextView) view.findViewById(R.id.tv_scale);

            ScrollView scrollView = (ScrollView) view.findViewById(R.id.protocol_scroll_view);
            scrollView.setFocusable(true);

            View arrowLeft = view.findViewById(R.id.arrow_left);
            arrowLeft.setVisibility(showLeft ? View.VISIBLE : View.GONE);

            View arrowRight = view.findViewById(R.id.arrow_right);
            arrowRight.setVisibility(showRight ? View.VISIBLE : View.GONE);

            // Enter is consumed on both key-down and key-up but acts only on key-up, so one press
            // toggles once. The full image is shown only after the prefetch succeeded. Switching
            // back reloads the thumbnail with the small transformation, and the scale type stays
            // FIT_CENTER.
            scrollView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    Log.i("ProtocolImageFragment", "onKey: " + event);
                    boolean result = false;

                    if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) { // 切换模式
                        if(event.getAction() == KeyEvent.ACTION_UP) {
                            if (hasFullSizeImage && isThumb) {
                                poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                Picasso.with(getActivity())
                                        .load(url)
                                        .transform(mLargTransformation)
                                        .into(poster);
                                isThumb = false;
                            } else if (!isThumb) {
                                Picasso.with(getActivity())
                                        .load(thumb)
                                        .transform(mSmallTransformation)
                                        .into(poster);
                                isThumb = true;
                            }
                        }
                        result = true;
                    } else if (shouldPlayErrorSound(event)) {
                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        result = true;
                    }

                    return result;
                }
            });
            // This first thumbnail load uses no transformation, unlike the reload after switching
            // back.
            Picasso.with(getActivity()).load(thumb).into(poster);

            // fetch only downloads the full image without showing it. Success enables the Enter
            // switch and shows the scale hint; failure leaves the page thumbnail-only, where Enter
            // does nothing.
            Picasso.with(getActivity()).load(url).fetch(new Callback() {
                @Override
                public void onSuccess() {
                    hasFullSizeImage = true;
                    scaleTextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                }
            });

            TextView indicator = (TextView) view.findViewById(R.id.tv_indicator);
            indicator.setText(pageNum);

            scrollView.requestFocus();
            return view;
        }

        /**
         * Matches only a key-down of Left when there is no previous page or of Right when there is
         * no next page; key-ups never match, so each press clicks once.
         */
        private boolean shouldPlayErrorSound(KeyEvent event) {
            return (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && !showLeft) ||
                    (event.getAction() == KeyEvent.ACTION_DOWN &&
                            event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && !showRight);
        }

        @Override
        public void onDestroyView() {
            Log.i("FrameFragment", "onDestroyView " + url);
            super.onDestroyView();
            // Cancels any pending load into poster so Picasso does not deliver a bitmap into a
            // view that has been torn down.
            Picasso.with(getActivity()).cancelRequest(poster);
        }

        @Override
        public void onDestroy() {
            Log.i("FrameFragment", "onDestroy " + url);
            super.onDestroy();
        }
    }

    /**
     * Applied when switching to the full image: an image larger than the screen in either
     * dimension is scaled to cover the screen in both, overflowing on one axis for the scroll
     * view. On a 1920x1080 screen (ratio 0.5625), a 1000x2000 image (ratio 2) takes the else
     * branch and becomes 1920x3840. Images that already fit are returned unchanged and never
     * enlarged.
     */
    public static class MyLargeTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {
            Bitmap result;
            int imageW = bitmap.getWidth();
            int imageH = bitmap.getHeight();
            if(imageW <= sPoint.x && imageH <= sPoint.y) { // no need to scale
                result = bitmap;
            } else {
                float imageRation = imageH * 1.0f / imageW;
                float screenRatio = sPoint.y * 1.0f / sPoint.x;
                // Any exception while scaling falls back to the unscaled bitmap. On success the
                // input is recycled only when a new bitmap was created, because Picasso expects a
                // transformation to recycle the input it replaces.
                try {
                   if (screenRatio > imageRation) {
                        // Y轴撑满屏，X轴等比
                        result = Bitmap.createScaledBitmap(bitmap,
                                (int) (sPoint.y / imageRation),
                                sPoint.y,
                                false);
                   } else {
                        // X轴撑满屏，Y轴等比
                        result = Bitmap.createScaledBitmap(bitmap,
                                sPoint.x,
                                (int) (sPoint.x * imageRation),
                                false);

                   }
                    //  真实Scale后的bitmap和未Scale的Bitmap是不同的
                    if (result != bitmap) {
                        bitmap.recycle();
                    }
                } catch (Exception e) {
                    result = bitmap;
                }
            }
            return result;
        }

        @Override
        public String key() {
            // The key keeps Picasso's cached results of the two transformations apart; it does not
            // include the screen size.
            return "large";
        }
    }

    /**
     * Applied when switching back to the thumbnail; the comparison is the reverse of
     * MyLargeTransformation, so an oversized image is scaled to fit entirely inside the screen. On
     * a 1920x1080 screen, 1000x2000 becomes 540x1080 and 4000x1000 (ratio 0.25) becomes 1920x480.
     */
    public static class MySmallTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap bitmap) {
            Bitmap result;
            int imageW = bitmap.getWidth();
            int imageH = bitmap.getHeight();
            if(imageW <= sPoint.x && imageH <= sPoint.y) { // no need to scale
                result = bitmap;
            } else {
                float imageRation = imageH * 1.0f / imageW;
                float screenRatio = sPoint.y * 1.0f / sPoint.x;
                try {
                    // CENTER_FIT
                    if (imageRation > screenRatio) {
                        // Y轴撑满屏，X轴等比
                        result = Bitmap.createScaledBitmap(bitmap,
                                (int) (sPoint.y / imageRation),
                                sPoint.y,
                                false);
                    } else {
                        // X轴撑满屏，Y轴等比
                        result = Bitmap.createScaledBitmap(bitmap,
                                sPoint.x,
                                (int) (sPoint.x * imageRation),
                                false);
                    }

                    //  真实Scale后的bitmap和未Scale的Bitmap是不同的
                    if (result != bitmap) {
                        bitmap.recycle();
                    }
                } catch (Exception e) {
                    result = bitmap;
                }
            }
            return result;
        }

        @Override
        public String key() {
            return "small";
        }
    }
}
