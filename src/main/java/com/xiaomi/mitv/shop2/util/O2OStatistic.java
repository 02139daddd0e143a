/*
 * Reports product reach events (exposure, click, detail view, add to cart, purchase) to the
 * O2oStats SDK, tagging each one with the item type MITV_SHOP, a position-type label and a
 * position index. A click stores its label and position under the product id in maps, and later
 * view, cart and buy events for that id reuse them; for an id with no stored click, those three
 * events are silently dropped. The buy methods remove the reported ids and then clear maps
 * entirely, so after a purchase every product needs a fresh click. init must run before any log
 * method, and every public log method except logShopCartExpose ends with trackReach. tryGetEid
 * fetches an experiment id at most once per 24 hours and caches it, and init restores it from that
 * cache.
 */
package com.xiaomi.mitv.shop2.util;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.MyPreferenceManager;
import com.xiaomi.mitv.shop2.model.ShopCartProductListItem;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.RecIdRequest;
import com.xiaomi.o2o.sdk.O2oStats;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public enum O2OStatistic {
  INSTANCE;

  public static final String O2O_POS_ADVERTISE = "广告";
  public static final String O2O_POS_CART = "购物车推荐";

  public static final String O2O_ITEM_TYPE_MITV_SHOP = "MITV_SHOP";

  private static final String TAG = "O2OStatistic";
  private static final String O2O_APPID = "YOUR_O2O_APP_ID";
  private static final String O2O_APP_KEY = "YOUR_O2O_APP_KEY";
  private MiTVAccount miTVAccount;
  private boolean logEnable = true;
  /*
   * pid: item
   */
  private HashMap<String, BuyItem> maps = new HashMap<String, BuyItem>();

  /**
   * Configures the SDK, creates the account that checkUser reads, and applies any experiment id
   * cached by an earlier tryGetEid; a null or empty cached id leaves the experiment id unset.
   */
  public void init(Application context) {
    O2oStats.init(context, O2O_APPID, O2O_APP_KEY);
    O2oStats.setDispatchInterval(5);
    O2oStats.setSessionTimeout(20 * 60);
    O2oStats.setDeviceId(mitv.os.System.getDeviceID());
    miTVAccount = new MiTVAccount(context);

    String eid = MyPreferenceManager.INSTANCE.getString("EID_KEY", null);
    log("get eid: " + eid);
    if (!TextUtils.isEmpty(eid)) {
      O2oStats.setExpId(eid);
    }
  }

  /**
   * Runs on every log call so that a login after init is picked up; with no account the SDK user
   * id is not touched.
   */
  private void checkUser() {
    if (miTVAccount.getAccount() != null) {
      O2oStats.setUserId(miTVAccount.getAccount().name);
    }
  }

  /**
   * The click overwrites any stored entry for the same pid, so a later view, cart or buy reports
   * the newest position.
   */
  public void logDetailClick(String pid, String posType, int pos) {
    checkUser();
    addReachClick(pid, posType, pos);
    // 商品详情页面没有cart事件
    O2oStats.trackReach();
  }

  public void logDetailView(String pid, long duration) {
    checkUser();
    addReachView(pid, duration);
    O2oStats.trackReach();
  }

  /**
   * Exposures are not stored in maps, so an exposure alone does not enable later view, cart or buy
   * events for the pid.
   */
  public void logHomeExpose(String pid, String posType, int pos) {
    log(String.format("logHomeExpose: pid(%s) posType(%s) pos(%d)", pid, posType, pos));
    checkUser();
    O2oStats.addReachExpose(pid, O2O_ITEM_TYPE_MITV_SHOP, posType, pos, System.currentTimeMillis());
    O2oStats.trackReach();
  }

  private void addReachClick(String pid, String posType, int pos) {
    log(String.format("addReachClick: pid(%s) posType(%s) pos(%d)", pid, posType, pos));
    O2oStats.addReachClick(pid, O2O_ITEM_TYPE_MITV_SHOP, posType, pos, System.currentTimeMillis());
    BuyItem item = new BuyItem();
    item.posType = posType;
    item.pos = pos;
    maps.put(pid, item);
  }

  /**
   * Only reports when a click for pid was stored earlier; otherwise nothing is added, though the
   * caller still calls trackReach.
   */
  private void addReachView(String pid, long duration) {
    BuyItem buyItem = maps.get(pid);
    if (buyItem != null) {
      log(String.format("addReachView: pid(%s) posType(%s) pos(%d)", pid, buyItem.posType,
          buyItem.pos));
      O2oStats.addReachView(pid, O2O_ITEM_TYPE_MITV_SHOP, buyItem.posType, buyItem.pos,
          System.currentTimeMillis(), duration);
    }
  }

  public void logCheckoutReachCart(String pid) {
    checkUser();
    addReachCart(pid);
    O2oStats.trackReach();
  }

  private void addReachCart(String pid) {
    BuyItem buyItem = maps.get(pid);
    if (buyItem != null) {
      log(String.format("addReachCart: pid(%s) posType(%s) pos(%d)", pid, buyItem.posType,
          buyItem.pos));
      O2oStats.addReachCart(pid, O2O_ITEM_TYPE_MITV_SHOP, buyItem.posType, buyItem.pos,
          System.currentTimeMillis());
    }
  }

  /**
   * The order matters: the click fills the map entry that the view (duration 0) and the cart event
   * then read. For pid p1 at pos 3, all three events carry the cart label and position 3.
   */
  public void logShopCartAddCart(String pid, int pos) {
    log(String.format("logShopCartAddCart: pid(%s) pos(%d)", pid, pos));
    checkUser();
    addReachClick(pid, O2O_POS_CART, pos);
    addReachView(pid, 0L);
    addReachCart(pid);
    O2oStats.trackReach();
  }

  /**
   * No trackReach here, so the exposure waits until a later method that calls it.
   */
  public void logShopCartExpose(String pid, int pos) {
    log("logShopCartExpose: " + pid + " pos: " + pos);
    checkUser();
    O2oStats.addReachExpose(pid, O2O_ITEM_TYPE_MITV_SHOP, O2O_POS_CART, pos,
        System.currentTimeMillis());
  }

  /**
   * Each pid with a stored click is reported once; clearing afterwards also drops clicks on
   * products that were not bought. An empty list only clears and tracks.
   */
  public void logBuy(List<ShopCartProductListItem> items) {
    checkUser();
    for (ShopCartProductListItem p : items) {
      String pid = p.pid;
      logBuy(pid);
    }
    maps.clear();
    O2oStats.trackReach();
  }

  public void logBuyCF(String pid) {
    checkUser();
    logBuy(pid);
    maps.clear();
    O2oStats.trackReach();
  }

  /**
   * remove makes a repeated pid in the same purchase find null the second time, so it is reported
   * only once.
   */
  private void logBuy(String pid) {
    BuyItem buyItem = maps.remove(pid);
    if (buyItem != null) {
      log(String.format("logBuy: pid(%s) posType(%s) pos(%d)", pid, buyItem.posType, buyItem.pos));
      O2oStats.addReachBuy(pid, O2O_ITEM_TYPE_MITV_SHOP, buyItem.posType, buyItem.pos,
          System.currentTimeMillis(), 0L);
    }
  }

  /**
   * Unlike logBuy, this does not call checkUser before reporting.
   */
  public void logAnonymousBuy(List<CheckoutResponse.FakeCartListItem> list) {
    for (CheckoutResponse.FakeCartListItem p : list) {
      String pid = p.pid;
      logBuy(pid);
    }
    maps.clear();
    O2oStats.trackReach();
  }

  /**
   * Times are in seconds. With the default 0, the first call always sends; after a send at 100000,
   * calls up to 186400 do nothing.
   */
  public void tryGetEid(){
    long lastTime = MyPreferenceManager.INSTANCE.getLong("EID_TIMESTAMP", 0L);
    long current = System.currentTimeMillis() / 1000;
    if(current - lastTime > 24 * 3600) {
      // The timestamp is saved before sending, so a failed request also waits another full day.
      MyPreferenceManager.INSTANCE.putLong("EID_TIMESTAMP", current);
      RecIdRequest request = new RecIdRequest(mitv.os.System.getDeviceID());
      request.setObserver(new MyBaseRequest.MyObserver() {
        @Override public void onBeforeSendDone(MyBaseRequest request, DKResponse result) {

        }

        @Override public void onRequestCompleted(MyBaseRequest request, DKResponse result) {
          // Only a non-empty exp_id is applied and cached; bad JSON is printed and otherwise
          // ignored.
          if (Util.checkResponse(result)) {
            try {
              JSONObject object = new JSONObject(result.getResponse());
              String eid = object.optString("exp_id");
              if (!TextUtils.isEmpty(eid)) {
                Log.i(TAG, "try get eid: " + eid);
                O2oStats.setExpId(eid);
                MyPreferenceManager.INSTANCE.putString("EID_KEY", eid);
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }

        @Override public void onAbort() {

        }
      });
      request.send();
    }
  }

  private void log(String message) {
    if (logEnable) {
      Log.i(TAG, message);
    }
  }

  /**
   * Click position remembered per pid until a buy removes it or the map is cleared.
   */
  static class BuyItem {
    public String posType;
    public int pos;
  }
}
