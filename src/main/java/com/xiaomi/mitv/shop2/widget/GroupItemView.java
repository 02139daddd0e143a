/*
 * A focusable home-screen product tile that shows a ProductInfo's name, picture, price and an
 * optional tag image. On focus it zooms in, moves the shared home cursor onto itself and, after a
 * short delay, shows a marquee description panel. setUp must run before the tile gains focus,
 * because the focus and description code read mData without a null check; setUp fills name, image
 * and price in that order. Glide request builders are created on the app's executor and applied on
 * the main thread only if the view still has a parent. The price line follows one of several
 * layouts, chosen from the activity type, the has_child flag and the price fields.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.LayerData;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.util.LayerParam;

public class GroupItemView extends HomeFocusableView {

    /**
     * The target of the current image load, either mImageView1 or mImageView2, as chosen in
     * setUpImage.
     */
    private ImageView mImageView;
    private ImageView mImageView1;
    /**
     * Created on the first poster_url image and kept afterwards as child index 1 of this frame.
     */
    private ImageView mImageView2;
    /**
     * The URL chosen by setUpImage; the background task reads it when it runs.
     */
    private String mUrl;
    private TextView mNameView;
    private TextView mPriceView;
    private String mPriceFormat;

    private String mPriceFormatExt;
    private ProductInfo mData;
    private OnClickListener mOnClickListener;

    //显示标签图标的view
    private ImageView mTagImageView;
    /**
     * The struck-through original price. It is created and added to price_group the first time a
     * batch item with differing prices is shown; after that it is only shown or hidden.
     */
    private TextView mDegradePriceView;

    //用来加载网络图片的builder
    private DrawableRequestBuilder mTAGBuilder;
    private DrawableRequestBuilder mBuilder;

    private Context mAppllicationContext;

    /**
     * Posts mDescRunnable 200 ms after focus is gained. Losing focus removes the pending post, so
     * a quick focus pass never opens the panel.
     */
    protected Handler mDescHandler = new Handler();

    /**
     * The cursor offsets and size relative to this tile, read from dimensions in onFinishInflate.
     */
    protected int mCursorLeft;

    protected int mCursorTop;

    protected int mCursorWidth;

    protected int mCusorHeight;

    private TextView mDescTextView;
    private View mDescLayout;
    private MarqueeText mDescName;

    public GroupItemView(Context context, AttributeSet aAttrs) {
        super(context, aAttrs);
        mAppllicationContext = getContext().getApplicationContext();

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        //先获取第一个显示图片的view
        mImageView1 = (ImageView) findViewById(R.id.image_view);
        mNameView = (TextView) findViewById(R.id.name_view);
        mPriceView = (TextView) findViewById(R.id.price_view);
        mTagImageView = (ImageView) findViewById(R.id.group_item_tag_imageview);
        mDescName = (MarqueeText) findViewById(R.id.group_desc_name);
        mDescTextView = (TextView) findViewById(R.id.group_desc);
        mDescLayout = findViewById(R.id.group_desc_layout);


        mPriceFormat = getContext().getResources().getString(R.string.product_item_price);
        mPriceFormatExt = getContext().getResources().getString(R.string.product_item_price_ext);

        mCursorWidth = getContext().getResources().getDimensionPixelSize(R.dimen.home_group_item_focus_width);
        mCusorHeight = getContext().getResources().getDimensionPixelSize(R.dimen.home_group_item_focus_height);
        mCursorLeft = getContext().getResources().getDimensionPixelSize(R.dimen.group_item_focus_left);
        mCursorTop = getContext().getResources().getDimensionPixelSize(R.dimen.group_item_focus_top);

    }

    @Override
    protected void onFocusChanged(boolean aGainFocus, int aDirection, Rect aPreviouslyFocusedRect) {
        super.onFocusChanged(aGainFocus, aDirection, aPreviouslyFocusedRect);

        if (aGainFocus) {
            animate().scaleX(1.1f).scaleY(1.1f);
            if (mCursor == null) {
                // The cursor is looked up from the parent once and then kept in the inherited
                // field.
                mCursor = HomeCursor.getCursor(getParent());
            }

            if (mCursor != null) {
                int top = getTop();
                int left = getLeft();

                // Near the top, within the title layer's height, the view's own coordinates are
                // replaced by those of the LayerData stored as its tag, when one is present.
                if (top < LayerParam.getInstance(getContext()).mTitleLayerHeight && getTag() != null && getTag() instanceof LayerData) {
                    LayerData data = (LayerData) getTag();
                    top = data.mTop;
                    left = data.mLeft;
                }
                mCursor.mov2View(left + mCursorLeft, top + mCursorTop, mCursorWidth, mCusorHeight, 1.0f, 1.0f, 1.1f, 1.1f);
            }

            // The description panel is skipped for wealth items, whose desc is already shown in
            // place of the price.
            if (!TextUtils.isEmpty(mData.desc) && !TextUtils.equals(mData.activity, "wealth")) {
                mDescHandler.postDelayed(mDescRunnable, 200);
            }

        } else {
            animate().scaleX(1.0f).scaleY(1.0f);
            mDescHandler.removeCallbacks(mDescRunnable);
            mDescName.setIsMarquee(false);
            // The panel is hidden only when its description text view is visible.
            if (mDescTextView.getVisibility() == View.VISIBLE) {
                mDescLayout.setVisibility(View.GONE);
            }
        }
    }

    protected Runnable mDescRunnable = new Runnable() {
        @Override
        public void run() {

            // The conditions are checked again because setUp may have replaced mData during the
            // 200 ms delay.
            if (!TextUtils.isEmpty(mData.desc) && !TextUtils.equals(mData.activity, "wealth")) {
                mDescLayout.setVisibility(View.VISIBLE);
                // Concatenating with an empty string turns the CharSequence into a String.
                String nameStr = "" + mNameView.getText();
                mDescName.setText(nameStr);
                mDescName.setIsMarquee(true);
                mDescTextView.setText(Html.fromHtml(mData.desc));
            }
        }
    };

    /**
     * -1 means no custom color has been set; see setUpPrice.
     */
    private int mPriceColor = -1;

    /**
     * Only stores the value; it takes effect on the next setUpPrice call.
     */
    public void setCustomColor(int aColor) {
        mPriceColor = aColor;
    }

    /**
     * 设置商品项目的信息
     *
     * @param aData    商品信息，包含商品名称、价格、图片资源等
     * @param listener 当商品被点击时的回调listener
     */
    public void setUp(ProductInfo aData, OnClickListener listener) {
        // Null data is ignored and leaves the previous item and click listener in place.
        if (!(aData != null)) return;
        mData = aData;
        mOnClickListener = listener;
        setUpName();
        setUpImage();
        setUpPrice();


        // With a null listener, the earlier click listener and clickable state are left as they
        // were.
        if (mOnClickListener != null) {
            setClickable(true);
            setOnClickListener(mOnClickListener);
        }
    }

    private void setUpName() {
        mNameView.setText(mData.name);
    }

    private void setUpPrice() {
        // Any positive stored value switches the price text to the white color resource; the
        // stored value itself is not applied.
        if (mPriceColor > 0)
            mPriceView.setTextColor(getResources().getColor(R.color.white));


        // For wealth items, the desc text takes the place of the price.
        if (TextUtils.equals(mData.activity, "wealth")) {
            mPriceView.setText(mData.desc);

            if (mDegradePriceView != null && mDegradePriceView.getVisibility() == View.VISIBLE) {
                mDegradePriceView.setVisibility(GONE);
            }
        } else if (mData.has_child == 0 && TextUtils.equals(mData.activity, "batch") && mData.market_price != null && mData.sale_price != null && !TextUtils.equals(mData.market_price, mData.sale_price)) {//两个价格不同时显示划线原价

            // Batch items without children whose market and sale prices differ show the sale price
            // plus a struck-through market price. Equal prices fall through to the next branch.
            String tmp = String.format(mPriceFormat, mData.sale_price);
            mPriceView.setText(tmp);

            if (mDegradePriceView == null) {
                mDegradePriceView = (TextView) View.inflate(getContext(), R.layout.degrade_price_view, null);
                mDegradePriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                mDegradePriceView.getPaint().setAntiAlias(true);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.degrade_price_view_margin_left);
                ViewGroup parent = (ViewGroup) findViewById(R.id.price_group);
                parent.addView(mDegradePriceView, params);
                tmp = String.format(mPriceFormat, mData.market_price);
                mDegradePriceView.setText(tmp);
            } else {
                mDegradePriceView.setVisibility(VISIBLE);
                mDegradePriceView.setText(String.format(mPriceFormat, mData.market_price));
            }

        } else if (mData.has_child == 0 && mData.price != null) {

            // Items without children that carry a price range. Any earlier struck-through price is
            // hidden first.
            if (mDegradePriceView != null && mDegradePriceView.getVisibility() == View.VISIBLE) {
                mDegradePriceView.setVisibility(GONE);
            }

            // max and min must parse as floats, or Float.parseFloat throws. For example, min 99
            // with max 199 uses mPriceFormatExt with 99; min and max both 99 use mPriceFormat with
            // 99; both 0 clears the text.
            float priceMax = Float.parseFloat(mData.price.max);
            float priceMin = Float.parseFloat(mData.price.min);
            if (priceMax > priceMin) {
                String tmp = String.format(mPriceFormatExt, mData.price.min);
                mPriceView.setText(tmp);
            } else if (priceMin > 0) {
                String tmp = String.format(mPriceFormat, mData.price.min);
                mPriceView.setText(tmp);
            } else {
                mPriceView.setText(null);
            }
        } else {
            // Items with children, or without any price, show no price.
            mPriceView.setText(null);
            if (mDegradePriceView != null && mDegradePriceView.getVisibility() == View.VISIBLE) {
                mDegradePriceView.setVisibility(GONE);
            }
        }
    }

    public void setUpImage() {
        if (mData != null) {
            // Image source priority is a non-empty poster_url, then image_url, then poster. The
            // view not chosen is cleared so only one image shows.
            if (mData.image_url != null || mData.poster_url != null || mData.poster != null) {

                //如果poster_url存在
                if (!TextUtils.isEmpty(mData.poster_url)) {
                    mUrl = mData.poster_url;
                    //如果第二个view不存在,创建一个
                    if (mImageView2 == null) {
                        mImageView2 = new ImageView(getContext());
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        mImageView2.setLayoutParams(params);
                        // Index 1 places it directly after the first child in drawing order.
                        addView(mImageView2, 1);
                    }
                    mImageView = mImageView2;
                    mImageView1.setImageBitmap(null);
                } else {
                    if (mData.image_url != null) {
                        mUrl = mData.image_url;
                        mImageView = mImageView1;
                        if (mImageView2 != null) {
                            mImageView2.setImageBitmap(null);
                        }
                    } else {
                        mUrl = mData.poster;
                        mImageView = mImageView1;
                        if (mImageView2 != null)
                            mImageView2.setImageBitmap(null);
                    }
                }

                // The builders are created off the main thread on the app's executor;
                // onPostExecute runs on the main thread and applies them.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        if (mUrl != null) {
                            mBuilder = Glide.with(mAppllicationContext).load(mUrl);
                        }

                        if (mData.sale_sloution_url != null) {
                            mTAGBuilder = Glide.with(mAppllicationContext).load(mData.sale_sloution_url);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        super.onPostExecute(v);
                        // A view that no longer has a parent by this time gets neither image.
                        if (getParent() != null) {

                            if (mUrl != null && mBuilder != null) {
                                mBuilder.into(mImageView);
                            }
                            if (mData.sale_sloution_url != null && mTAGBuilder != null) {
                                mTAGBuilder.into(mTagImageView);
                            }
                        }
                    }
                }.executeOnExecutor(App.getInstance().getmExecutorService());

            } else {
                mImageView1.setImageBitmap(null);
                if (mImageView2 != null)
                    mImageView2.setImageBitmap(null);
            }
            // Without a tag URL, any previously loaded tag image is cleared.
            if (mData.sale_sloution_url == null) {
                mTagImageView.setImageDrawable(null);
            }
        }
    }


    /**
     * Loads the tag image (sale_sloution_url) of the current data into the tag view.
     */
    public void setUpTag() {
        // Loads only the tag image, on the calling thread, without touching the main image.
        if (mData != null && mData.sale_sloution_url != null) {
            Glide.with(mAppllicationContext).load(mData.sale_sloution_url).into(mTagImageView);
        }
    }

    /**
     * Keeps at most four characters, and splits exactly four into two lines of two. For example,
     * "abcdef" becomes "ab", a newline, then "cd", while "abc" stays "abc". tmp must not be null.
     */
    private String convertSolutionText(String tmp) {
        String result = null;
        int length = tmp.length();
        tmp = tmp.substring(0, Math.min(4, length));
        if (tmp.length() > 3) {
            result = tmp.substring(0, 2) + "\n" + tmp.substring(2, 4);
        } else {
            result = tmp;
        }
        return result;
    }

    public ProductInfo getData() {
        return mData;
    }

}
