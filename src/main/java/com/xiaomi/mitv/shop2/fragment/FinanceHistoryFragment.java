/*
 * Shows finance order records split across ViewPager pages of four records each, and asks the host
 * activity for more records when the user reaches the last page. The host passes records and the
 * benefit/trade flag through setHistory, which must run before the view is created. Later calls
 * replace the list and, while the fragment is resumed, make the adapter recount pages and rebuild
 * them. The inner adapter keeps no list of its own and reads the outer fragment's mHistory
 * directly, cutting it into one item fragment per page.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.shop2.FinanceHistoryActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.FinanceHistory;
import com.xiaomi.mitv.shop2.model.FinanceManager;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.widget.MyTitleView;

import java.util.ArrayList;
import java.util.List;

public class FinanceHistoryFragment extends Fragment {
  private static final String TAG  = "FinanceHistoryFragment";
  // 每页条目数
  public static final int ITEM_COUNT_PER_PAGE = 4;

  // 分页视图
  private ViewPager viewPager;
  // 列表适配器
  private MyPagerAdapter adapter;
  // 历史订单数据
  private List<FinanceHistory.Order> mHistory;
  // 是否是日收益记录
  private boolean mIsBenefit;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.finance_history, container, false);

    // With no records the fragment returns no view, so viewPager and adapter are never created.
    if(mHistory == null || mHistory.size() == 0) {
      return null;
    }

    viewPager = (ViewPager) v.findViewById(R.id.viewpager);
    // The history argument is not stored by the adapter; every page count and slice comes from
    // mHistory.
    adapter = new MyPagerAdapter(getActivity().getFragmentManager(), mHistory);
    viewPager.setAdapter(adapter);
    viewPager.requestFocus();
    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int i, float v, int i2) {

      }

      @Override
      public void onPageSelected(int position) {
        Log.v(TAG, "onPageSelected:" + position);
        // Selecting the final page (for example page index 2 of 3 pages) requests the next batch,
        // using the page index tracked by FinanceManager; new records come back through
        // setHistory.
        if (adapter != null && position == adapter.getCount() - 1) {
          // 到达最后一页时加载更多数据
          int nextIndex = FinanceManager.INSTANCE.getHistoryLastPageIndex();
          ((FinanceHistoryActivity)getActivity()).getMoreData(nextIndex);
        }
      }

      @Override
      public void onPageScrollStateChanged(int i) {

      }
    });
    MyTitleView titleView = (MyTitleView) v.findViewById(R.id.title_view);
    // The title depends on the flag given to setHistory: daily benefit records or trade records.
    titleView.setTitle(mIsBenefit ? R.string.finance_money_fixed_history : R.string.finance_trade_fixed_history);
    return v;
  }

  public void setHistory(List<FinanceHistory.Order> history, boolean isBenefit) {
    mHistory = history;
    mIsBenefit = isBenefit;

    refreshUI();
  }

  private void refreshUI() {
    // The adapter is only told of new data while resumed; a pager built later computes its size
    // from the new list in the adapter constructor.
    if(isResumed()) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Counts a separate statistic event for each kind of history screen.
    if (mIsBenefit) {
      MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_HISTORY_BENEFIT");
    } else {
      MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_HISTORY_TRADE");
    }
  }

  /**
   * 适配器
   */
  public class MyPagerAdapter extends FragmentStatePagerAdapter {
    // 适配器大小
    private int size = 0;
    public MyPagerAdapter(FragmentManager fm, List<FinanceHistory.Order> history){
      super(fm);
      updateSize();
    }

    /**
     * 更新数据大小
     */
    private void updateSize() {
      // The page count is the record count divided by four, rounded up: 9 records give 9/4 = 2
      // with remainder 1, so 3 pages.
      size = mHistory.size() / ITEM_COUNT_PER_PAGE;
      int mod = mHistory.size() % ITEM_COUNT_PER_PAGE;
      if (mod != 0) {
        size++;
      }

      Log.i(TAG, "size: " + size);
    }

    @Override
    public Fragment getItem(int position) {
      Log.v(TAG, "getItem:" + position);
      // 计算需要取出的数据项的坐标
      int startIndex = position * ITEM_COUNT_PER_PAGE;
      // For page 2 of 9 records, startIndex is 8 and endIndex is min(12, 9) = 9, so the page holds
      // one record.
      int endIndex = Math.min(startIndex + ITEM_COUNT_PER_PAGE, mHistory.size());
      // 获取子列表数据
      List<FinanceHistory.Order> data = new ArrayList<FinanceHistory.Order>(mHistory.subList(startIndex, endIndex));
      FinanceHistoryItemFragment fragment = new FinanceHistoryItemFragment();
      // The left arrow shows on every page but the first, and the right arrow on every page but
      // the last.
      fragment.initData(data, position != 0, position != size -1);
      return fragment;
    }

    @Override
    public int getCount() {
      return size;
    }

    @Override
    public void notifyDataSetChanged() {
      // 更新size
      updateSize();
      // 刷新数据
      super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes the pager drop and recreate every page on each data change, so pages
      // are rebuilt from the new slices.
      return POSITION_NONE;
    }
  }
}
