/*
 * Shows a capital summary: the total amount, yesterday's benefit and the total benefit, all taken
 * from the FinanceCapital given to setData before the view is created. It also shows a buying
 * amount, which setBuyingMoney can change at any time. Every amount goes through one DecimalFormat
 * that is built in onCreateView.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.FinanceCapital;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * 展示累计收益
 */
public final class FinanceShowMoneyFragment extends Fragment {
  private static final String TAG = "FinanceShowMoney";
  private FinanceCapital mCapital;
  private View mView;
  private double mBuyingMoney = 0;
  private TextView mBuyingView = null;
  DecimalFormat mFormat = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mFormat = new DecimalFormat();
    // Exactly two decimals, no digit grouping, and truncation toward zero: 1234.567 shows as
    // "1234.56" and -0.019 as "-0.01".
    mFormat.setMaximumFractionDigits(2);
    mFormat.setMinimumFractionDigits(2);
    mFormat.setGroupingSize(0);
    mFormat.setRoundingMode(RoundingMode.DOWN);

    mView = inflater.inflate(R.layout.finance_show_money_fragment, container, false);
    TextView totalView = (TextView) mView.findViewById(R.id.show_money_total);
    totalView.setText(mFormat.format(mCapital.body.total_amount));
    TextView yesterdayView = (TextView)mView.findViewById(R.id.show_money_yesterday);
    // Positive benefits get a "+" prefix; zero or negative values show as formatted, so zero shows
    // "0.00".
    if (mCapital.body.yes_benefit > 0) {
      yesterdayView.setText("+" + mFormat.format(mCapital.body.yes_benefit));
    } else {
      yesterdayView.setText(mFormat.format(mCapital.body.yes_benefit));
    }

    mBuyingView = (TextView)mView.findViewById(R.id.show_money_buying);
    mBuyingView.setText(mFormat.format(mBuyingMoney));

    TextView allView = (TextView) mView.findViewById(R.id.show_money_all);
    if (mCapital.body.total_benefit > 0) {
      allView.setText("+" + mFormat.format(mCapital.body.total_benefit));
    } else {
      allView.setText(mFormat.format(mCapital.body.total_benefit));
    }

    return mView;
  }

  @Override
  public void onResume(){
    super.onResume();
    MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_CAPITAL");
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  public void setData(FinanceCapital capital) {
    mCapital = capital;
  }

  public void setBuyingMoney(double money) {
    Log.v(TAG, "setBuyingMoney:" + money);
    mBuyingMoney = money;
    // Before the view exists the value is only stored, and onCreateView shows it later.
    if (mBuyingView != null && mFormat != null) {
      mBuyingView.setText(mFormat.format(mBuyingMoney));
    }
  }
}
