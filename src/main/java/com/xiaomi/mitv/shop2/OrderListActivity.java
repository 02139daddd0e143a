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

  public void gotoOrderDetail(String paramString)
  {
    MiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "BUY_WITHOUT_ACCOUNT_ENTER_ORDER_DETAIL");
    Intent localIntent = new Intent();
    localIntent.setAction("xiaomi.mitv.shop2.action.ORDER_DETAIL_ACTIVITY");
    localIntent.putExtra("intent.shop.orderid", paramString);
    localIntent.putExtra("ANONYMOUS_BUY", true);
    startActivityForResult(localIntent, 0);
  }

  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // Reload the order list whenever the detail screen returns
    startLoading();
    new LoadOrderTask(this).execute(new Void[0]);
  }

  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setFailureMessage(getString(2131230851));
    new LoadOrderTask(this).execute(new Void[0]);
  }
}
