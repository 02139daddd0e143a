/*
 * Keeps shopping state in one enum instance for the whole process. The maps are guarded by the
 * instance's lock through its synchronized methods, while the single references are volatile and
 * are best read once into a local before use. getProductInfo sends a ProductDetailRequest whose
 * worker-thread callbacks all end in deliver, which falls back to the stored copy, caches the
 * detail and posts the result to the main thread. The fake checkout methods assemble a
 * CheckoutResponse on the device from goods, addresses and invoice choices already held here.
 */
package com.xiaomi.mitv.shop2.model;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.ProductDetailRequest;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide state of a shopping session: the signed-in account, product details, address
 * lists, the checkout in progress and the order being viewed.
 */
public enum ProductManager {
    INSTANCE;

    private static final String TAG = "ProductManager";

    public interface HomeUpdateListener {
        void onUpdate();
    }

    public interface ProductInfoListener {
        void onProductInfoUpdate(ProductDetail detail);

        void onProductInfoFail(String message);
    }

    /**
     * Product details by pid, filled by deliver and putProductDetail; every access holds the
     * instance lock.
     */
    private final Map<String, ProductDetail> mProductDetails = new HashMap<String, ProductDetail>();
    /**
     * Keyed by Util.getUidAndTypeKey(id, type), so lists for one id but different types stay
     * apart.
     */
    private final Map<String, AddressList> mAddressLists = new HashMap<String, AddressList>();
    private final Map<String, CheckoutResponse> mOrderCheckouts = new HashMap<String, CheckoutResponse>();
    private volatile String mCurrentAccountId;
    /**
     * Each read of a volatile field sees the latest write, but a null check followed by a
     * dereference should work on a local copy, as getCurrentCoupon does.
     */
    private volatile CheckoutResponse mCurrentCheckoutResponse;
    private volatile ViewOrderResponse mCurrentOrder;
    private volatile HomeUpdateListener mHomeUpdateListener;

    public String getCurrentAccountId() {
        return mCurrentAccountId;
    }

    public void setCurrentAccountId(String uid) {
        mCurrentAccountId = uid;
    }

    public CheckoutResponse getCurrentCheckoutResponse() {
        return mCurrentCheckoutResponse;
    }

    public void setCurrentCheckoutResponse(CheckoutResponse response) {
        mCurrentCheckoutResponse = response;
    }

    /**
     * The coupon chosen for the checkout in progress, kept in its body.
     */
    public Coupon getCurrentCoupon() {
        // One volatile read, so a clearSession on another thread between the null check and the
        // dereference cannot cause a NullPointerException.
        CheckoutResponse response = mCurrentCheckoutResponse;
        return response == null ? null : response.body.coupon;
    }

    public synchronized void putCheckoutResponse(String orderId, CheckoutResponse response) {
        mOrderCheckouts.put(orderId, response);
    }

    public ViewOrderResponse getCurrentOrder() {
        return mCurrentOrder;
    }

    public void setCurrentOrder(ViewOrderResponse order) {
        mCurrentOrder = order;
    }

    public synchronized ProductDetail getProductDetail(String pid) {
        return mProductDetails.get(pid);
    }

    public synchronized void putProductDetail(String pid, ProductDetail detail) {
        mProductDetails.put(pid, detail);
    }

    /**
     * Address lists are kept per account (or device, for anonymous purchases) and address type.
     */
    public synchronized AddressList getAddressList(String id, String type) {
        return mAddressLists.get(Util.getUidAndTypeKey(id, type));
    }

    public synchronized void putAddressList(String id, String type, AddressList list) {
        mAddressLists.put(Util.getUidAndTypeKey(id, type), list);
    }

    public synchronized void clearAddress() {
        mAddressLists.clear();
    }

    /**
     * Ends the checkout in progress.
     */
    public void clearSession() {
        // Only the checkout reference goes; product details, address lists, stored checkouts and
        // the current order stay until clear().
        mCurrentCheckoutResponse = null;
    }

    /**
     * Drops everything but the account and the home listener.
     */
    public synchronized void clear() {
        // Runs under the instance lock, so no synchronized getter sees some maps cleared and
        // others not.
        mProductDetails.clear();
        mAddressLists.clear();
        mOrderCheckouts.clear();
        mCurrentCheckoutResponse = null;
        mCurrentOrder = null;
    }

    public void setHomeUpdateListener(HomeUpdateListener listener) {
        mHomeUpdateListener = listener;
    }

    public void notifyHomeUpdate() {
        // Copied once so a concurrent setHomeUpdateListener(null) cannot null the field between
        // the check and the call; the listener runs on the caller's thread.
        HomeUpdateListener listener = mHomeUpdateListener;
        if (listener != null) {
            listener.onUpdate();
        }
    }

    public void getProductInfo(String pid, ProductInfoListener listener) {
        // A null version asks for the default version, the only one stored in and read back from
        // the database.
        getProductInfo(pid, listener, null);
    }

    /**
     * Fetches the product's detail off the main thread and hands it to the listener on the main
     * thread. A fetched detail is kept in memory and, for the default version, stored under
     * "product_info"; when the fetch fails the stored copy answers, if there is one.
     */
    public void getProductInfo(final String pid, final ProductInfoListener listener, final String version) {
        ProductDetailRequest request = new ProductDetailRequest(pid, version);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                ProductDetail detail = null;
                // Only a response that Util.checkResponse accepts is parsed; otherwise detail
                // stays null and deliver looks for a stored copy.
                if (Util.checkResponse(response)) {
                    detail = ProductDetail.parse(response.getResponse());
                    // Only a parsed default-version reply is stored, so a reply that fails to
                    // parse never replaces a good stored copy.
                    if (detail != null && version == null) {
                        ShopDBManager.INSTANCE.setValue(pid, response.getResponse(), "product_info", null);
                    }
                }
                deliver(pid, detail, version, listener);
            }

            @Override
            public void onAbort() {
                // An aborted request, interrupted or failed with an exception, is treated like a
                // failed fetch.
                deliver(pid, null, version, listener);
            }
        });
        request.send();
    }

    private void deliver(String pid, ProductDetail detail, String version, final ProductInfoListener listener) {
        // Runs on the request's worker thread, so the database read and the cache write stay off
        // the main thread; a non-default version never falls back and fails outright.
        if (detail == null && version == null) {
            String stored = ShopDBManager.INSTANCE.getValue(pid, "product_info");
            if (!TextUtils.isEmpty(stored)) {
                Log.i(TAG, "product " + pid + " from the stored copy");
                detail = ProductDetail.parse(stored);
            }
        }
        if (detail != null) {
            // A detail taken from the stored copy is cached too, so getProductDetail returns it
            // afterwards.
            putProductDetail(pid, detail);
        }
        final ProductDetail result = detail;
        // The listener is always called on the main thread and must be non-null, since run
        // dereferences it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    // Every failure shows the same server error text, whatever the cause.
                    listener.onProductInfoFail(App.getInstance().getString(R.string.sever_error));
                } else {
                    listener.onProductInfoUpdate(result);
                }
            }
        });
    }

    public CheckoutResponse getFakeCheckoutResponse(ProductDetail.GoodStatus goodStatus, String type) {
        return getFakeCheckoutResponse(goodStatus, type, null, null, null);
    }

    /**
     * A checkout built on the device for one goods: the fake cart holds it once, the address is
     * the first one known for this device and type, delivery time "no limit" and a personal
     * invoice are chosen (the product's invoice choices when it names them).
     */
    public CheckoutResponse getFakeCheckoutResponse(ProductDetail.GoodStatus goodStatus, String type, String itemId,
                                                    String pid, CheckoutResponse.Invoice[] invoice) {
        CheckoutResponse response = newFakeResponse(invoice);
        response.goodName = goodStatus.name;
        // Quantity 1 of this goods at getDisplayPrice; pid and itemId are null when the short
        // overload is used.
        response.addFakeCartListItem(pid, goodStatus.id, itemId, goodStatus.name, goodStatus.getDisplayPrice(),
                goodStatus.poster, 1);
        // Taken after the item is added, so the total includes it.
        response.count = response.getFakeTotal();
        // Addresses are looked up under the device ID, not the account, so only lists stored under
        // that ID are found; with none, body.address is left as constructed.
        AddressList list = getAddressList(mitv.os.System.getDeviceID(), type);
        if (list != null && list.addresses.size() > 0) {
            response.body.address = list.addresses.get(0);
        }
        return response;
    }

    public CheckoutResponse getFakeCheckoutResponseForMiOne(Address address) {
        // Unlike the goods version, no cart item, name or count is set, only the address passed
        // in.
        CheckoutResponse response = newFakeResponse(null);
        response.body.address = address;
        return response;
    }

    private static CheckoutResponse newFakeResponse(CheckoutResponse.Invoice[] invoice) {
        CheckoutResponse response = new CheckoutResponse();
        response.header.code = 0;
        // Delivery times 1, 2 and 3, with 1 checked.
        for (int i = 1; i <= 3; i++) {
            CheckoutResponse.DeliverTime time = new CheckoutResponse.DeliverTime();
            time.value = i;
            time.checked = (i == 1);
            response.body.deliverTimeList.add(time);
        }
        if (invoice != null && invoice.length > 0) {
            boolean checked = false;
            for (CheckoutResponse.Invoice item : invoice) {
                // Each invoice is copied, so toggling choices on this checkout leaves the
                // product's array untouched.
                CheckoutResponse.Invoice copy = new CheckoutResponse.Invoice();
                copy.value = item.value;
                copy.desc = item.desc;
                // Only the first checked item stays checked: inputs checked [false, true, true]
                // give copies [false, true, false].
                copy.checked = item.checked && !checked;
                checked |= copy.checked;
                response.body.invoiceList.add(copy);
            }
            if (!checked) {
                // With no item checked, the first one is chosen: [false, false] becomes [true,
                // false].
                response.body.invoiceList.get(0).checked = true;
            }
        } else {
            // Without product invoices the defaults are value 1 (personal, checked) and value 2
            // (company).
            response.body.invoiceList.add(newInvoice("1", App.getInstance().getString(R.string.invoice_personal), true));
            response.body.invoiceList.add(newInvoice("2", App.getInstance().getString(R.string.invoice_company), false));
        }
        // The title is always the personal text, even when the chosen invoice is another.
        response.body.invoice_title = App.getInstance().getString(R.string.personal);
        return response;
    }

    private static CheckoutResponse.Invoice newInvoice(String value, String desc, boolean checked) {
        CheckoutResponse.Invoice invoice = new CheckoutResponse.Invoice();
        invoice.value = value;
        invoice.desc = desc;
        invoice.checked = checked;
        return invoice;
    }
}
