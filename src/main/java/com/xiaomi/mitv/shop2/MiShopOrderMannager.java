/*
 * Fetches the signed-in account's order list and counts the orders whose status is "3". It then
 * signals a content change on an order URI so observers can read the new count. getManager hands
 * out one lazily created shared instance. Every outcome of pullOrderList ends in
 * pullOrderListComplete: success, a rejected response, an abort, or no account. That method calls
 * the caller's callback first, then stores the count, then notifies the URI. So a callback that
 * reads getUnpaidCount still sees the previous count.
 */
package com.xiaomi.mitv.shop2;

import android.net.Uri;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.model.ListOrderResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.ListOrderRequest;
import com.xiaomi.mitv.shop2.util.Util;

public class MiShopOrderMannager {
    
    public static final String TAG = MiShopOrderMannager.class.getCanonicalName();
    
    private static MiShopOrderMannager sOrderManager;
    /**
     * Volatile so that a read on another thread sees the latest write from pullOrderListComplete.
     */
    private volatile int mUnpaidCount = 0;
    
    public static MiShopOrderMannager getManager() {
        if (sOrderManager == null) {
            sOrderManager = new MiShopOrderMannager();
        }
        return sOrderManager;
    }
    
    public interface OrderListCallback {
        void onOrderListChange(ListOrderResponse res);
    }
    
    public void pullOrderList() {
        pullOrderList(null);
    }
    
    /**
     * Returns at once; the result arrives later through the request observer. A null callback is
     * allowed and only skips the direct notification.
     */
    public void pullOrderList(final OrderListCallback callback) {
        MiTVAccount accountManager = new MiTVAccount(App.getInstance().getApplicationContext());
        if (accountManager.getAccount() != null &&  accountManager.getAccount().name != null) {
            ListOrderRequest req = new ListOrderRequest(accountManager.getAccount().name, null);
            req.setObserver(new MyBaseRequest.MyObserver() {
    
                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                    
                }
    
                @Override
                public void onAbort() {
                    // An aborted request is reported like a failure: the callback gets null and
                    // the count becomes 0.
                    pullOrderListComplete(callback, null);
                }
    
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    ListOrderResponse res;
                    // The body is parsed only when Util.checkResponse accepts the response;
                    // otherwise the outcome is the same as an abort.
                    if (Util.checkResponse(response)) {
                        res = ListOrderResponse.parse(response.getResponse(), false);
                        pullOrderListComplete(callback, res);
                    } else {
                        pullOrderListComplete(callback, null);
                    }
                }
            });
            req.send();
        } else {
            // With no signed-in account, observers are still notified, the count drops to 0 and
            // the callback gets a null list.
            pullOrderListComplete(callback, null);
        }
        
    }
    
    private void pullOrderListComplete(final OrderListCallback callback, final ListOrderResponse res) {
        if (callback != null) {
            callback.onOrderListChange(res);
        }
        // Passing null yields 0, so any failed fetch clears the unpaid count rather than keeping
        // the old value.
        mUnpaidCount = getUnpaidOrderCount(res);
        Uri uri = Uri.parse("content://com.xiaomi.mitv.shop2.provider.MiShopProvider/order");
        // A null observer argument here means no specific observer is excluded from the change
        // notification.
        App.getInstance().getApplicationContext().getContentResolver().notifyChange(uri, null);
    }
    
    /*
     * This unpaid order count is updated when the order list request completes.
     */
    public int getUnpaidCount() {
        return mUnpaidCount;
    }
    
    /**
     * Example: orders with statuses "3", "1", null and "3" give 2. A null status is skipped, and a
     * null response or list gives 0.
     */
    public static int getUnpaidOrderCount(ListOrderResponse orderListResponse) {
        int retCount = 0;
        if (orderListResponse != null && orderListResponse.getOrderList() != null) {
            for (ListOrderResponse.Order order : orderListResponse.getOrderList()) {
                if (order.order_status != null && order.order_status.equalsIgnoreCase("3")) {
                    retCount++;
                }
            }
        }
        return retCount;
    }
}
