/*
 * Loads every stored order from the shop database on a background thread. Then, on the UI thread,
 * it either hands the list to OrderListActivity and shows OrderListFragment or shows the
 * activity's failure page.
 */
package com.xiaomi.mitv.shop2;

import android.os.AsyncTask;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.fragment.OrderListFragment;

import java.util.List;

class LoadOrderTask extends AsyncTask<Void, Void, List>
{
  final OrderListActivity activity;

  LoadOrderTask(OrderListActivity activity)
  {
    this.activity = activity;
  }

  protected List doInBackground(Void[] params)
  {
    return ShopDBManager.INSTANCE.getAllOrders();
  }

  protected void onPostExecute(List orders)
  {
    // Runs on the UI thread; a finishing activity gets neither a fragment switch nor a failure
    // page.
    if (!this.activity.isFinishing())
    {
      if ((orders != null) && (orders.size() != 0))
      {
        // Set before the fragment switch so the new fragment can read it through getOrders().
        this.activity.mOrders = orders;
        MiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "BUY_WITHOUT_ACCOUNT_ENTER_ORDER_LIST");
        this.activity.switchFragment(new OrderListFragment());
      }
      else
      {
        this.activity.setFailureMessage(this.activity.getString(2131230858));
        this.activity.showFailurePage();
      }
    }
  }
}
