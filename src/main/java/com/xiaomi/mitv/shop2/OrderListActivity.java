/*
 * Lists orders from anonymous purchases. LoadOrderTask fills mOrders and switches fragments, and
 * the list fragment reads the orders back through getOrders. Opening an order starts the detail
 * screen, whose return starts a fresh load.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.List;

public class OrderListActivity extends BaseLoadingActivity
{
  List mOrders;

  public List getOrders()
  {
    return this.mOrders;
  }

  public void gotoOrderDetail(String orderId)
  {
    MiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "BUY_WITHOUT_ACCOUNT_ENTER_ORDER_DETAIL");
    Intent intent = new Intent();
    intent.setAction("xiaomi.mitv.shop2.action.ORDER_DETAIL_ACTIVITY");
    intent.putExtra("intent.shop.orderid", orderId);
    intent.putExtra("ANONYMOUS_BUY", true);
    // Request code 0; onActivityResult checks neither code, so any return, even a cancel, reloads
    // the list.
    startActivityForResult(intent, 0);
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Reload the order list whenever the detail screen returns
    startLoading();
    new LoadOrderTask(this).execute(new Void[0]);
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A null or empty load result replaces this message with another string in LoadOrderTask.
    setFailureMessage(getString(2131230851));
    new LoadOrderTask(this).execute(new Void[0]);
  }
}
