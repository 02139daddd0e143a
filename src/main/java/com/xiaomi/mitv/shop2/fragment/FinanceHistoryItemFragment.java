/*
 * Renders one page of finance records. initData supplies the page's orders and the two arrow
 * flags, and must be called before the view is created. onCreateView then inflates one fixed-size
 * row per order into the history list, fills in the type label, date, amount and product name, and
 * finally shows or hides the left and right page arrows.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.FinanceHistory;

import java.util.List;

/**
 * 金融历史记录每页数据片段, 展示单页数据
 */
public class FinanceHistoryItemFragment extends Fragment {
  // 订单数据
  private List<FinanceHistory.Order> mHistory;
  /**
   * True when an earlier page exists, so the left arrow is visible.
   */
  private boolean mShowLeft;
  /**
   * True when a later page exists, so the right arrow is visible.
   */
  private boolean mShowRight;
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.finance_history_item_fragment, container, false);

    ViewGroup view = (ViewGroup) v.findViewById(R.id.history_list);
    // 获取数据项item的布局信息
    FrameLayout.LayoutParams para = null;
    int widthPixel = getResources().getDimensionPixelSize(R.dimen.finance_history_item_width);
    int heightPixel = getResources().getDimensionPixelSize(R.dimen.finance_history_item_height);
    // One LayoutParams object with the row width and height from resources is shared by every row.
    para = new FrameLayout.LayoutParams(widthPixel, heightPixel);

    // 显示每条记录
    for (FinanceHistory.Order history : mHistory) {
      // The row is inflated without a parent and sized later, when it is added with para.
      ViewGroup item = (ViewGroup) inflater.inflate(R.layout.finance_history_item, null);
      TextView name  = (TextView) item.findViewById(R.id.tv_product_name);
      TextView value = (TextView) item.findViewById(R.id.tv_value);
      TextView date  = (TextView) item.findViewById(R.id.tv_date);
      TextView type  = (TextView) item.findViewById(R.id.item_type);

      // Benefit records show the benefit date, while purchases and redemptions show the trade
      // time, and only redemption amounts are drawn in red. An order matching none of the three
      // keeps the layout's default type, date and value text but still gets its product name.
      if (history.isBenefit()) {
        // 日收益
        type.setText(R.string.incoming);
        date.setText(history.getBenefitDate());
        value.setText(history.getAmount());
      } else if (history.isPurchase()) {
        // 购买
        type.setText(R.string.finance_purchase);
        date.setText(history.getTradeTime());
        value.setText(history.getAmount());
      } else if (history.isRedeem()) {
        // 赎回
        type.setText(R.string.finance_redeem);
        date.setText(history.getTradeTime());
        value.setText(history.getAmount());
        value.setTextColor(Color.rgb(222, 66, 88));
      }

      name.setText(history.product_name);
      view.addView(item, para );
    }

    View leftView  = v.findViewById(R.id.arrow_left);
    leftView.setVisibility(mShowLeft ? View.VISIBLE : View.GONE);
    View rightView = v.findViewById(R.id.arrow_right);
    rightView.setVisibility(mShowRight ? View.VISIBLE : View.GONE);

    return v;
  }

  /**
   * 初始化数据
   */
  public void initData(List<FinanceHistory.Order> data, boolean showLeft, boolean showRight) {
    // The list is kept as given; onCreateView iterates it, so it must be non-null by then.
    mHistory = data;
    mShowLeft = showLeft;
    mShowRight = showRight;
  }
}
