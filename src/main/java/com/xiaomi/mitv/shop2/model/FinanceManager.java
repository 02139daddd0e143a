/*
 * Process-wide singleton that caches finance state shared across screens: the current product, the
 * card bound to an account, paged order history and a versioned payment-limit table. History is
 * stored as pages sorted by page number and flattened on read. The payment limit is loaded on
 * background threads, either from a cached zip in the app cache dir or by downloading a newer one.
 * Each successful load replaces the stored pair and notifies registered listeners on that
 * background thread. The card, history and limit getters are synchronized on the enum instance.
 */
package com.xiaomi.mitv.shop2.model;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.util.FinanceUtil;
import com.xiaomi.mitv.shop2.util.ImageConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public enum FinanceManager {
    INSTANCE;

    private static final String TAG = "FinanceManager";

    /**
     * Set and read without locking; holds whatever was last passed in, null included.
     */
    private FinanceProduct mProduct;

    /**
     * Null until setCardInfo succeeds; it is replaced as a whole, never partly updated.
     */
    private Pair<Account, FinanceCardInfo> mCardPair = null;
    /**
     * Pages as (page number, orders) pairs, which addHistory keeps in ascending page order with at
     * most one entry per page.
     */
    private LinkedList<Pair<Integer, ArrayList<FinanceHistory.Order>>> mHistoryList = new LinkedList<>();
    /**
     * Version paired with its limit; stays null until a load with a version above 0 and a non-null
     * limit succeeds.
     */
    private Pair<Integer, FinancePaymentLimit> mPaymentLimitPair;
    /**
     * Listeners are notified in registration order, and the same listener can be added twice.
     */
    private LinkedList<PaymentLimitListener> mLimitUpdateListeners = new LinkedList<>();

    public interface PaymentLimitListener {
        /**
         * Called on the loader's background thread, not on the thread that registered.
         */
        void onUpdate(int version, FinancePaymentLimit limit);
    }

    private FinanceManager() {

    }

    public void setCurrentProduct(FinanceProduct detail) {
        mProduct = detail;
    }

    public FinanceProduct getCurrentProduct() {
        return mProduct;
    }

    public synchronized void setCardInfo(Account acc, FinanceCardInfo cardInfo) {
        // Both arguments are required; a null either way throws rather than clearing the pair, so
        // this method cannot reset it.
        if (acc != null && cardInfo != null) {
            mCardPair = new Pair<Account, FinanceCardInfo>(acc, cardInfo);
        } else {
            throw new RuntimeException("Null point when  call setCardInfo");
        }
    }

    /**
     * @return null or valid arguments
     */
    public synchronized Pair<Account, FinanceCardInfo> getCardInfo() {
        return mCardPair;
    }

    public String getAppDownloadLink() {
        return "http://app.shop.example/financing/app/download";
    }

    public synchronized void addHistory(int page, ArrayList<FinanceHistory.Order> orders) {
        if (orders != null) {
            Log.v(TAG, "addHistory size:" + orders.size());
            int i = 0;
            // Walks the sorted list: an equal page is replaced in place, a new page goes before
            // the first larger one, and otherwise it is appended. E.g. pages [1,3] plus page 2
            // gives [1,2,3], and adding page 3 again replaces its orders.
            for (; i < mHistoryList.size(); i++) {
                // first is an Integer compared with an int, so it is unboxed and compared by
                // value.
                if (mHistoryList.get(i).first == page) {
                    mHistoryList.remove(i);
                    mHistoryList.add(i, new Pair<Integer, ArrayList<FinanceHistory.Order>>(page, orders));
                    return;
                } else if (mHistoryList.get(i).first > page) {
                    mHistoryList.add(i, new Pair<Integer, ArrayList<FinanceHistory.Order>>(page, orders));
                    return;
                }
            }
            mHistoryList.add(new Pair<Integer, ArrayList<FinanceHistory.Order>>(page, orders));
        } else {
            Log.v(TAG, "addHistory,but orders is null");
        }
    }

    public synchronized void cleanHistory() {
        mHistoryList.clear();
    }

    /**
     * Returns the next page to request, one past the highest stored page, or 1 when empty, e.g.
     * pages [1,2] give 3.
     */
    public synchronized int getHistoryLastPageIndex() {
        if (mHistoryList.size() > 0) {
            return mHistoryList.getLast().first + 1;
        } else {
            return 1;
        }
    }

    /**
     * Concatenates pages in ascending page order into a new list, so adding to or removing from it
     * leaves the cache unchanged.
     */
    public synchronized ArrayList<FinanceHistory.Order> getHistory() {
        ArrayList<FinanceHistory.Order> orders = new ArrayList<>();
        int i = 0;
        for (; i < mHistoryList.size(); i++) {
            orders.addAll(mHistoryList.get(i).second);
        }
        return orders;
    }

    public synchronized FinancePaymentLimit getPaymentLimit() {
        return mPaymentLimitPair != null ? mPaymentLimitPair.second : null;
    }

    /**
     * -1 means nothing is loaded yet.
     */
    public synchronized int getPaymentLimitVersion() {
        if (mPaymentLimitPair != null) {
            Log.v(TAG, "getPaymentLimitVersion:" + mPaymentLimitPair.first);
            return mPaymentLimitPair.first;
        }
        return -1;
    }

    /**
     * Not synchronized itself and called from the loader threads. A version of 0 or below, or a
     * null limit, is ignored and no listener is notified.
     */
    private void setPaymentLimit(int version, FinancePaymentLimit limit) {
        if (limit != null && version > 0) {
            mPaymentLimitPair = new Pair<Integer, FinancePaymentLimit>(version, limit);
            for (PaymentLimitListener listener : mLimitUpdateListeners) {
                listener.onUpdate(version, limit);
            }
        }
    }

    public void loadPaymentLimitFromCache() {
        // Does nothing if a limit is already held; this check runs on the caller's thread before
        // the background read.
        if (mPaymentLimitPair == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    // Same cache path that downloadPaymentLimit writes to, so a previous download
                    // is what gets loaded here.
                    File f = new File(App.getInstance().getCacheDir().getPath() + File.separator + "finanace_limit.zip");
                    if (f.exists()) {
                        // Version saved by downloadPaymentLimit; it defaults to 1 when none was
                        // stored, which still passes the version > 0 check in setPaymentLimit.
                        int version = App.getInstance().getSharedPreferences("shop_finance", Context.MODE_PRIVATE)
                                .getInt("payment_limit_version", 1);

                        String s = FinanceUtil.unzipFirstText(f);
                        if (!TextUtils.isEmpty(s)) {
                            Object object = JsonSerializer.getInstance().deserialize(s, ArrayList.class,
                                    FinancePaymentLimit.Provider.class);
                            if (object != null && object instanceof ArrayList) {
                                ArrayList<FinancePaymentLimit.Provider> providers = (ArrayList<FinancePaymentLimit.Provider>) object;
                                FinancePaymentLimit paymentLimit = new FinancePaymentLimit();
                                paymentLimit.version = version;
                                paymentLimit.providers = providers;
                                // On success the method returns early and the file is kept; the
                                // failure path below deletes it.
                                setPaymentLimit(version, paymentLimit);
                                Log.v(TAG, "loadPaymentLimitFromCache spend:" + (System.currentTimeMillis() - start));
                                return;
                            }
                        }

                        // cached file is unreadable, drop it
                        f.delete();
                    }
                }
            }).start();
        }
    }

    public void downloadPaymentLimit(int version, final String url) {
        // Fetches only when nothing is loaded or the offered version is newer, e.g. stored 3 and
        // offered 4 downloads, while offered 3 does not.
        if (mPaymentLimitPair == null || version > mPaymentLimitPair.first) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    File f = new File(App.getInstance().getCacheDir().getPath() + File.separator + "finanace_limit.zip");
                    ImageConnection connection = new ImageConnection();
                    // Downloads into the same cache file that loadPaymentLimitFromCache reads.
                    connection.requestFile(url, f);

                    if (f.exists()) {
                        SharedPreferences sp = App.getInstance().getSharedPreferences("shop_finance", Context.MODE_PRIVATE);
                        // The version is saved whenever the file exists after the request, so a
                        // later cache load pairs this version with this file.
                        sp.edit().putInt("payment_limit_version", version).commit();
                    }

                    String s = FinanceUtil.unzipFirstText(f);
                    // The unzipped text is read as a list of Provider, and the limit is stored and
                    // listeners notified only if that yields a list.
                    Object object = JsonSerializer.getInstance().deserialize(s, ArrayList.class,
                            FinancePaymentLimit.Provider.class);
                    if (object != null && object instanceof ArrayList) {
                        ArrayList<FinancePaymentLimit.Provider> providers = (ArrayList<FinancePaymentLimit.Provider>) object;
                        FinancePaymentLimit paymentLimit = new FinancePaymentLimit();
                        paymentLimit.version = version;
                        paymentLimit.providers = providers;
                        setPaymentLimit(version, paymentLimit);
                    }
                }
            }).start();
        }
    }

    /**
     * Null listeners are ignored.
     */
    public void registerPaymentLimitListener(PaymentLimitListener l) {
        if (l != null) {
            mLimitUpdateListeners.add(l);
        }
    }

    public void unregisterPaymentLimitListener(PaymentLimitListener l) {
        mLimitUpdateListeners.remove(l);
    }
}
