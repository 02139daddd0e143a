/*
 * Collects statistics events and forwards them to a DKTVServiceAPI statistics service, timing page
 * visits along the way. The first logEvent call starts a background thread that builds and
 * initializes the service. Until the service reports ready, events are held in an in-memory list,
 * and the ready callback replays and clears that list. logEvent treats a value of 0 as entering a
 * page and 1 as leaving it. It keeps enter times per event id in a shared map and sends the
 * elapsed whole seconds on exit. From this class only the int event, value, time and extra string
 * reach the service.
 */
package com.xiaomi.mitv.shop2.util;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mitv.api.statistics.DKTVServiceAPI;
import com.xiaomi.mitv.shop2.App;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

/**
 * Each instance has its own connection, queue and page timers. It starts its connection on its own
 * first logEvent, so a timer started through one instance can't be closed through another.
 */
public class MiTVShopStatistic {
    /**
     * Holds the same text as the literal tag passed to every Log.d call in this class.
     */
    private static final String TAG = "MiTVShopStatistic";
    /**
     * Remains null until the background thread in init runs. logEvent uses mIsInitStarted to
     * decide whether init is needed.
     */
    private DKTVServiceAPI mDKTVServiceAPI = null;
    /**
     * Set under the instance lock in logEvent so that init runs only once.
     */
    private boolean mIsInitStarted = false;
    /**
     * Turns true only inside onSerivceReady, and nothing here resets it. logEvent reads it to
     * choose between sending at once and queueing.
     */
    private boolean mIsDKTVServiceAPIReady = false;
    /**
     * Set by the constructor. The thread in init builds the service with App.getInstance() rather
     * than with this value.
     */
    private Context mContext;
    /**
     * Events logged before the service is ready. Both writers, logEvent's push and the drain in
     * onSerivceReady, lock on this list, since LinkedList itself is not synchronized.
     */
    private LinkedList<LogEvent> mLogEventList = new LinkedList<LogEvent>();
    /**
     * Enter times in milliseconds, keyed by event id. Hashtable synchronizes each single call, and
     * the autoboxed int keys are never null, which Hashtable would reject.
     */
    private Map<Integer, Long> mActivityEnterMap = new Hashtable<Integer, Long>();

    /**
     * The key is the string value, not the field name, and some differ: SHOPCART_SUBMIT holds
     * SHOPCART_SUBMIT_2. Renaming a field keeps its key, while editing a value makes a new key.
     */
    public static final String UPDATE_HOME = "UPDATE_HOME"; //后台首页自动更新
    public static final String USER_CENTER_STAT = "USER_CENTER"; //用户中心统计
    public static final String USER_CENTER_ENTER = "USER_CENTER_ENTER"; //进入用户中心
    public static final String USER_CENTER_CLICK = "USER_CENTER_CLICK"; //用户中心点击
    public static final String LOGIN_STAT = "LOGIN_STAT"; //登入统计
    public static final String MENU_STAT = "MENU_STAT"; //首页四个按钮的统计
    public static final String MENU_ENTER = "MENU_ENTER"; //首页四个按钮的统计
    public static final String MENU_CATEGORY_CLICK = "MENU_CATEGORY_CLICK"; //分类
    public static final String MENU_WELFARE_CLICK = "MENU_WELFARE_CLICK"; //活动
    public static final String MENU_SEARCH_CLICK = "MENU_SEARCH_CLICK"; //搜索
    public static final String MENU_ORDER_CLICK = "MENU_ORDER_CLICK"; //订单
    public static final String MENU_USER_CENTER_CLICK = "MENU_USER_CENTER_CLICK"; //个人中心
    public static final String HOME_STAT = "HOME_STAT"; //首页统计
    public static final String HOME_FIRST_KEY = "HOME_FIRST_KEY"; //首页统计
    public static final String HOME_ONCREATE = "HOME_ONCREATE"; //首页统计
    public static final String HOME_SHOW_RESULT = "HOME_SHOW_RESULT"; //首页统计
    public static final String HOME_SHOW_RESULT_FROM_DATABASE = "HOME_SHOW_RESULT_FROM_DATABASE"; //首页统计
    public static final String HOME_PLAY_URL = "HOME_PLAY_URL"; //首页统计
    public static final String HOME_VIDEO_CLICK = "HOME_VIDEO_CLICK"; //视频
    public static final String HOME_STATIC_CLICK = "HOME_STATIC_CLICK"; //广告图片
    public static final String HOME_IMAGE_SHOW_CLICK = "HOME_IMAGE_SHOW_CLICK"; //轮播图片
    public static final String HOME_SCROLLV2_CLICK = "HOME_SCROLLV2_CLICK"; //广告
    public static final String WALLMOUNT_CLICK = "WALLMOUNT_CLICK"; //壁装支架点击
    public static final String WALLMOUNT_SUBMIT = "WALLMOUNT_SUBMIT"; //壁装支架下单
    public static final String HOME_FIRST_SCREEN_CLICK = "HOME_FIRST_SCREEN_CLICK"; //第一个页面点击
    public static final String HOME_PRODUCT_CLICK = "HOME_PRODUCT_CLICK"; //第一个商品
    public static final String HOME_BANNER_CLICK = "HOME_BANNER_CLICK"; //广告图片
    public static final String HOME_MORE_CLICK = "HOME_MORE_CLICK"; //更多商品的点击
    public static final String SEARCH_STAT = "SEARCH_STAT";
    public static final String SEARCH_KEY = "SEARCH_KEY";
    public static final String SEARCH_SHOW_RESULT = "SEARCH_SHOW_RESULT";
    public static final String SEARCH_RESULT_CLICK = "SEARCH_RESULT_CLICK";
    public static final String DETAIL_STAT = "DETAIL_STAT"; //详情页统计
    public static final String DETAIL_ENTER = "DETAIL_ENTER"; //详情页进入
    public static final String DETAIL_GOTO_NEXT = "DETAIL_GOTO_NEXT";
    public static final String DETAIL_MENU_CLICK = "DETAIL_MENU_CLICK";
    public static final String DETAIL_PAUSE = "DETAIL_PAUSE"; //详情页退出
    public static final String SHOPCART_STAT = "SHOPCART_STAT"; //购物车统计
    public static final String SHOPCART_ENTER = "SHOPCART_ENTER"; //购物车进入
    public static final String SHOPCART_ADD_COUNT = "SHOPCART_ADD_COUNT"; //购物车加数量
    public static final String SHOPCART_DELETE_COUNT = "SHOPCART_DELETE_COUNT"; //购物车减数量
    public static final String SHOPCART_SUBMIT = "SHOPCART_SUBMIT_2"; //购物车提交
    public static final String SHOPCART_SUBMIT_FAIL = "SHOPCART_SUBMIT_FAIL"; //购物车提交
    public static final String SHOPCART_REMOVE_PRODUCT = "SHOPCART_REMOVE_PRODUCT"; //购物车删除商品
    public static final String SHOPCART_ADD_PRODUCT = "SHOPCART_ADD_PRODUCT"; //购物车添加商品
    public static final String SHOPCART_BUY_MORE = "SHOPCART_BUY_MORE"; //点击继续购买
    public static final String SHOPCART_FOCUS = "SHOPCART_FOCUS";
    public static final String SHOPCART_CHECKOUT = "SHOPCART_CHECKOUT"; //购物车去结算
    public static final String BUY_STAT = "BUY_STAT";
    public static final String BUY_STAT_2 = "BUY_STAT_2";
    public static final String BUY_ENTER = "BUY_ENTER"; //选择二维码或者支付宝
    public static final String BUY_WITHOUT_ACCOUNT = "BUY_WITHOUT_ACCOUNT";
    public static final String BUY_WITH_ACCOUNT = "BUY_WITH_ACCOUNT";
    public static final String BUY_LOGIN = "BUY_LOGIN";
    public static final String BUY_LOGIN_SUCCESS = "BUY_LOGIN_SUCCESS";
    public static final String BUY_LOGIN_FAIL = "BUY_LOGIN_FAIL";
    public static final String BUY_SAOMA = "BUY_SAOMA";
    public static final String BUY_SAOMA_SUCCESS = "BUY_SAOMA_SUCCESS";
    public static final String BUY_WEIXIN = "BUY_WEIXIN";
    public static final String BUY_WEIXIN_SUCCESS = "BUY_WEIXIN_SUCCESS";
    public static final String BUY_GET_WEIXIN = "BUY_GET_WEIXIN";
    public static final String BUY_ALIPAY_CONFIRM_PAY_DONE = "BUY_ALIPAY_CONFIRM_PAY_DONE";
    public static final String BUY_GET_ALIPAY = "BUY_GET_ALIPAY";
    public static final String BUY_EXIT = "BUY_EXIT";
    public static final String BUY_EXIT_2 = "BUY_EXIT_2";
    public static final String BUY_CHECK = "BUY_CHECK";
    public static final String BUY_DONE = "BUY_DONE";
    public static final String BUY_DONE_GOTO_USER_CENTER = "BUY_DONE_GOTO_USER_CENTER";
    public static final String BUY_DONE_GOTO_ORDER = "BUY_DONE_GOTO_ORDER";
    public static final String BUY_SHOW_DOUBLE_QR = "BUY_SHOW_DOUBLE_QR"; //第一次拉起二维码
    public static final String BUY_SHOW_ALIPAY_CONFIRM = "BUY_SHOW_ALIPAY_CONFIRM"; //手机上显示alipay
    public static final String BUY_PAY_SELECTION = "BUY_PAY_SELECTION"; //显示是alipay还是weixin
    public static final String BUY_ADD_ADDRESS_ENTER = "BUY_ADD_ADDRESS_ENTER";
    public static final String BUY_ADD_ADDRESS_DONE = "BUY_ADD_ADDRESS_DONE";
    public static final String BUY_XIAOMI_PAY_SUCCESS = "BUY_XIAOMI_PAY_SUCCESS";
    public static final String BUY_XIAOMI_PAY_START = "BUY_XIAOMI_PAY_START";
    public static final String BUY_DAIKOU_PAY_CONFIRM = "BUY_DAIKOU_PAY_CONFIRM";
    public static final String BUY_DAIKOU_PAY_START_BIND = "BUY_DAIKOU_PAY_START_BIND";
    public static final String BUY_DAIKOU_PAY_CONFIRM_PAY_SUCCESS = "BUY_DAIKOU_PAY_CONFIRM_PAY_SUCCESS";
    public static final String BUY_DAIKOU_PAY_CONFIRM_PAY_ERROR = "BUY_DAIKOU_PAY_CONFIRM_PAY_ERROR";
    public static final String BUY_DAIKOU_PAY_BIND_PAY_SUCCESS = "BUY_DAIKOU_PAY_BIND_PAY_SUCCESS";
    public static final String BUY_DAIKOU_PAY_BIND_PAY_ERROR = "BUY_DAIKOU_PAY_BIND_PAY_ERROR";
    public static final String BUY_ONE_SUITE = "BUY_ONE_SUITE";
    public static final String BUY_DAIKOU_PAY_CONFIRM_START_PAY = "BUY_DAIKOU_PAY_CONFIRM_START_PAY";
    public static final String BUY_DAIKOU_PAY_BIND_SUCCESS = "BUY_DAIKOU_PAY_BIND_SUCCESS";
    public static final String JD_ENTER = "JD_ENTER";
    public static final String JD_SHOW_CONFIRM = "JD_SHOW_CONFIRM";
    public static final String JD_SHOW = "JD_SHOW";
    public static final String JD_SHOW_NEED_CANCEL = "JD_SHOW_NEED_CANCEL";
    /**
     * The value ends in _2 while the field name does not, so search by the value when tracing this
     * key.
     */
    public static final String JD_SHOW_ADDRESS = "JD_SHOW_ADDRESS_2";
    public static final String JD_DONE = "JD_DONE";
    public static final String JD_ERROR = "JD_ERROR";
    public static final String JD_CLICK = "JD_CLICK";
    public static final String JD_CONFIRM_1 = "JD_CONFIRM_1";
    public static final String JD_CONFIRM_2 = "JD_CONFIRM_2"; //两次确认
    public static final String JD_CANCEL_ORDER = "JD_CANCEL_ORDER"; //请求取消
    public static final String JD_COUNT = "JD_COUNT";
    public static final String JD_STAT = "JD_STAT";
    public static final String JD_SUBMIT = "JD_SUBMIT";
    public static final String CUSTOMER_SERVICE_STAT = "CUSTOMER_SERVICE_STAT";
    public static final String CUSTOMER_SERVICE_ENTER = "CUSTOMER_SERVICE_ENTER"; //售后服务页面
    public static final String CUSTOMER_SERVICE_PROGRESS_ENTER = "CUSTOMER_SERVICE_PROGRESS_ENTER"; //售后服务进度页面
    public static final String JD_BUY_FRAG_ENTER = "JD_BUY_FRAG_ENTER";
    public static final String JD_BUY_FRAG_SUBMIT = "JD_BUY_FRAG_SUBMIT";
    public static final String EGGS_STAT = "EGGS_STAT";
    public static final String EGGS_LOGIN_SUCCESS = "EGGS_LOGIN_SUCCESS";
    public static final String EGGS_LOGIN_FAIL = "EGGS_LOGIN_FAIL";
    public static final String EGGS_ZA_CLICK = "EGGS_ZA_CLICK";
    public static final String EGGS_COUPON_CLICK = "EGGS_COUPON_CLICK";
    public static final String EGGS_ZHONG_JIANG = "EGGS_ZHONG_JIANG";
    public static final String ERROR_STAT = "ERROR_STAT";
    public static final String SYNC_ERROR = "SYNC_ERROR"; //切换页面闪的问题
    public static final String DIALOG_ERROR = "DIALOG_ERROR";
    /**
     * In this group only CHECKOUT_STAT and CHECKOUT_EXIT carry a _2 suffix in their values.
     * CHECKOUT_FROM_SHOPCART's value also adds BUY_MORE to what the name says.
     */
    public static final String CHECKOUT_STAT = "CHECKOUT_STAT_2";
    public static final String CHECKOUT_ENTER = "CHECKOUT_ENTER";
    public static final String CHECKOUT_CHANGE_COUNT = "CHECKOUT_CHANGE_COUNT";
    public static final String CHECKOUT_FROM_SHOPCART = "CHECKOUT_BUY_MORE_FROM_SHOPCART";
    public static final String CHECKOUT_EMPTY_SHOP_CART = "CHECKOUT_EMPTY_SHOP_CART";
    public static final String CHECKOUT_CHANGE_DELIVERTIME = "CHECKOUT_CHANGE_DELIVERTIME";
    public static final String CHECKOUT_GOTO_ADDRESS = "CHECKOUT_GOTO_ADDRESS";
    public static final String CHECKOUT_ADD_ADDRESS = "CHECKOUT_ADD_ADDRESS";
    public static final String CHECKOUT_GOTO_INVOICE = "CHECKOUT_GOTO_INVOICE";
    public static final String CHECKOUT_GOTO_SHOPCART = "CHECKOUT_GOTO_SHOPCART";
    public static final String CHECKOUT_EXIT = "CHECKOUT_EXIT_2";
    public static final String CHECKOUT_COUPON_CLICK = "CHECKOUT_COUPON_CLICK";
    public static final String CHECKOUT_SUITE_CLICK = "CHECKOUT_SUITE_CLICK";
    public static final String CHECKOUT_INSURANCE_CLICK = "CHECKOUT_INSURANCE_CLICK";
    public static final String NORLATIX_VER_STAT = "NORLATIX_VER_STAT";
    public static final String NORLATIX_VER_CODE = "NORLATIX_VER_CODE";
    public static final String NORLATIX_VER_DOWNLOAD_FAIL = "NORLATIX_VER_DOWNLOAD_FAIL";
    public static final String NORLATIX_VER_INSTALL_FAIL = "NORLATIX_VER_INSTALL_FAIL";
    public static final String NORLATIX_VER_UPDATE_START = "NORLATIX_VER_UPDATE_START";
    public static final String NORLATIX_VER_UPDATE_SUCCESS = "NORLATIX_VER_UPDATE_SUCCESS";
    public static final String REFUND_STAT = "REFUND_STAT";
    public static final String REFUND_STAT_START = "REFUND_STAT_START";
    public static final String REFUND_STAT_DONE = "REFUND_STAT_DONE";
    public static final String FINANCE_STAT = "FINANCE_STAT";
    public static final String VIDEO_STAT = "VIDEO_STAT";
    public static final String VIDEO_PLAY = "VIDEO_PLAY";
    public static final String RECOMMEND_STAT = "RECOMMEND_STAT";
    public static final String RECOMMEND_CLICK = "RECOMMEND_CLICK";
    public static final String SUITE_STAT = "SUITE_STAT";
    public static final String SELECT_ONE_SUITE = "SELECT_ONE_SUITE";
    public static final String CF_SUBMIT = "CF_SUBMIT";
    public static final String ERROR = "ERROR";
    public static final String SHOW_MOBILE_QR = "SHOW_MOBILE_QR";
    public static final String SHOW_VERIFY_CODE = "SHOW_VERIFY_CODE";
    public static final String SEND_PUSH = "SEND_PUSH";
    public static final String CLICK_NOTIFY = "CLICK_NOTIFY";
    public static final String SERVICE_STAT = "SERVICE_STAT";
    public static final String SERVICE_START = "SERVICE_START";
    public static final String AUTO_MIAOSHA_STAT = "AUTO_MIAOSHA_STAT";
    public static final String AUTO_MIAOSHA_ENTER = "AUTO_MIAOSHA_ENTER";
    public static final String AUTO_MIAOSHA_DO_CHECKOUT = "AUTO_MIAOSHA_DO_CHECKOUT";
    public static final String AUTO_MIAOSHA_DO_SUBMIT = "AUTO_MIAOSHA_DO_SUBMIT";
    public static final String AUTO_MIAOSHA_DELETE_ORDER = "AUTO_MIAOSHA_DELETE_ORDER";
    public static final String AUTO_MIAOSHA_REFRESH_ORDER = "AUTO_MIAOSHA_REFRESH_ORDER";
    public static final String AUTO_MIAOSHA_PAY_ENTER = "AUTO_MIAOSHA_PAY_ENTER";
    public static final String AUTO_MIAOSHA_ENTER_FROM_NO_GOOD = "AUTO_MIAOSHA_ENTER_FROM_NO_GOOD";
    public static final String AUTO_MIAOSHA_ORDER_LIST_ENTER = "AUTO_MIAOSHA_ORDER_LIST_ENTER";
    public static final String AUTO_MIAOSHA_HOME_BUTTON_ENTER = "AUTO_MIAOSHA_HOME_BUTTON_ENTER";
    /**
     * These fields are named ANONYMOUS_BUY but most of their values start with
     * BUY_WITHOUT_ACCOUNT. The two _2 entries and the two BINDING_ACCOUNT entries below don't
     * follow that pattern, so match on values, not names.
     */
    public static final String ANONYMOUS_BUY_STAT = "BUY_WITHOUT_ACCOUNT_STAT";
    public static final String ANONYMOUS_BUY_ENTER_ORDER_LIST = "BUY_WITHOUT_ACCOUNT_ENTER_ORDER_LIST";
    public static final String ANONYMOUS_BUY_ENTER_ORDER_DETAIL = "BUY_WITHOUT_ACCOUNT_ENTER_ORDER_DETAIL";
    public static final String ANONYMOUS_BUY_ORDER_DETAIL_CANCEL = "BUY_WITHOUT_ACCOUNT_ORDER_DETAIL_CANCEL";
    public static final String ANONYMOUS_BUY_ORDER_DETAIL_REPAY = "BUY_WITHOUT_ACCOUNT_ORDER_DETAIL_REPAY";
    public static final String ANONYMOUS_BUY_SHOW_QR = "BUY_WITHOUT_ACCOUNT_SHOW_QR";
    public static final String ANONYMOUS_BUY_SHOW_QR_2 = "ANONYMOUS_BUY_SHOW_QR_2";
    public static final String ANONYMOUS_BUY_BINDING_ACCOUNT_ADDRESS_COUNT = "BINDING_ACCOUNT_ADDRESS_COUNT";
    public static final String ANONYMOUS_BUY_BINDING_ACCOUNT_ADDRESS_SUBMIT = "BINDING_ACCOUNT_ADDRESS_SUBMIT";
    public static final String ANONYMOUS_BUY_PAY_EXIT = "BUY_WITHOUT_ACCOUNT_PAY_EXIT";
    public static final String ANONYMOUS_BUY_PAY_DONE = "BUY_WITHOUT_ACCOUNT_PAY_DONE";
    public static final String ANONYMOUS_BUY_PAY_DONE_2 = "ANONYMOUS_BUY_PAY_DONE_2";
    public static final String ANONYMOUS_BUY_SUBMIT = "BUY_WITHOUT_ACCOUNT_SUBMIT2";
    public static final String BAIDU_ADDRESS_STAT = "BAIDU_ADDRESS_STAT";
    public static final String BAIDU_ADDRESS_START = "BAIDU_ADDRESS_START";
    public static final String BAIDU_ADDRESS_SUCCESS = "BAIDU_ADDRESS_SUCCESS";
    public static final String CATEGORY_STAT = "CATEGORY_STAT";
    public static final String CATEGORY_PRODUCT_CLICK = "CATEGORY_PRODUCT_CLICK";
    public static final String PURCHASE_VIDEO_JUMP = "PURCHASE_VIDEO_JUMP";
    public static final String PURCHASE_VIDEO_FAILURE = "PURCHASE_VIDEO_FAILURE";
    public static final String PURCHASE_VIDEO_STAT = "PURCHASE_VIDEO_STAT";
    public static final String MI_HOME_COUNT = "MI_HOME_COUNT";
    public static final String MI_HOME_ENTER = "MI_HOME_ENTER";
    public static final String MI_ONE_STAT = "MI_ONE_STAT";
    public static final String MI_ONE_PAY_ENTER = "MI_ONE_PAY_ENTER";
    public static final String MI_ONE_PAY_DONE_GOTO_RECHARGE = "MI_ONE_PAY_DONE_GOTO_RECHARGE";
    public static final String MI_ONE_RECHARGE_ENTER = "MI_ONE_RECHARGE_ENTER";
    public static final String MI_ONE_RECHARGE_DONE = "MI_ONE_RECHARGE_DONE";
    public static final String MI_ONE_REBUY = "MI_ONE_REBUY";
    public static final String MI_ONE_LOGIN = "MI_ONE_LOGIN";
    public static final String MI_ONE_PERIOD_JOIN_LIST_ENTER = "MI_ONE_PERIOD_JOIN_LIST_ENTER";
    /**
     * The values of this field and of MI_ONE_RECORD_LIST_ENTER and MI_ONE_PRODUCT_PUBLISHED_ENTER
     * drop the MI_ONE_ prefix the other fields in the group keep.
     */
    public static final String MI_ONE_WINNER_LIST_ENTER = "WINNER_LIST_ENTER";
    public static final String MI_ONE_RECORD_LIST_ENTER = "RECORD_LIST_ENTER";
    public static final String MI_ONE_RECORD_DETAIL_ENTER = "MI_ONE_RECORD_DETAIL_ENTER";
    public static final String MI_ONE_SUBMIT_PRIZE_ENTER = "MI_ONE_SUBMIT_PRIZE_ENTER";
    public static final String MI_ONE_HOME_ENTER = "MI_ONE_HOME_ENTER";
    public static final String MI_ONE_PRODUCT_PUBLISHED_ENTER = "PRODUCT_PUBLISHED_ENTER";
    public static final String MI_ONE_PRODUCT_VIEW_ENTER = "MI_ONE_PRODUCT_VIEW_ENTER";
    public static final String MI_ONE_PAY_ERROR = "MI_ONE_PAY_ERROR";
    public static final String MI_ONE_PAY_DONE = "MI_ONE_PAY_DONE_2";
    public static final String MI_ONE_PAY_CANCEL = "MI_ONE_PAY_CANCEL_2";
    public static final String MI_ONE_SHARE_LIST_ENTER = "MI_ONE_SHARE_LIST_ENTER";
    public static final String MI_ONE_DETAIL_ENTER = "MI_ONE_DETAIL_ENTER";
    public static final String MI_ONE_WINNER_DIALOG_SHOW = "MI_ONE_WINNER_DIALOG_SHOW";
    public static final String MI_ONE_ENTER_FROM_CHECKOUT = "MI_ONE_ENTER_FROM_CHECKOUT";
    public static final String MI_ONE_DO_CHECKOUT = "MI_ONE_DO_CHECKOUT";
    public static final String MI_ONE_DO_CHECKOUT_A = "MI_ONE_DO_CHECKOUT_A";
    public static final String MI_ONE_DO_CHECKOUT_B = "MI_ONE_DO_CHECKOUT_B";
    public static final String MI_ONE_DO_SHOW_PROTOCOL = "MI_ONE_DO_SHOW_PROTOCOL";
    public static final String MI_ONE_BUY_LOGIN = "MI_ONE_BUY_LOGIN";
    public static final String MI_ONE_BUY_LOGIN_FAIL = "MI_ONE_BUY_LOGIN_FAIL";
    public static final String MI_ONE_HOME_BUTTON0_CLICK = "MI_ONE_HOME_BUTTON0_CLICK";
    public static final String MI_ONE_HOME_BUTTON1_CLICK = "MI_ONE_HOME_BUTTON1_CLICK";
    public static final String MI_ONE_HOME_BUTTON2_CLICK = "MI_ONE_HOME_BUTTON2_CLICK";
    public static final String MI_ONE_HOME_BUTTON3_CLICK = "MI_ONE_HOME_BUTTON3_CLICK";
    public static final String FINANCE_DETAIL = "FINANCE_DETAIL";
    public static final String FINANCE_CAPITAL = "FINANCE_CAPITAL";
    public static final String FINANCE_HISTORY_TRADE = "FINANCE_HISTORY_TRADE";
    public static final String FINANCE_HISTORY_BENEFIT = "FINANCE_HISTORY_BENEFIT";
    public static final String FINANCE_PROTOCOL_AGREE = "FINANCE_PROTOCOL_AGREE";
    public static final String FINANCE_QR = "FINANCE_QR";
    public static final String FINANCE_BUY = "FINANCE_BUY";
    public static final String FINANCE_BUY_SUCC = "FINANCE_BUY_SUCC";
    public static final String FINANCE_BUY_FAIL = "FINANCE_BUY_FAIL";
    /**
     * Unlike the upper-case keys around them, this value and FINANCE_CARD_BOUND and
     * FINANCE_WITH_ACCOUNT are lower-case strings.
     */
    public static final String FINANCE_BUY_FAIL_REASON = "fail_reason";
    public static final String FINANCE_CARD_BOUND = "card_bound";
    public static final String FINANCE_CHECK_CARD_WHEN_BUY = "FINANCE_CHECK_CARD_WHEN_BUY";
    public static final String FINANCE_WITH_ACCOUNT = "with_account";
    public static final String FINANCE_CHECK_ACCOUNT_WHEN_BUY = "FINANCE_CHECK_ACCOUNT_WHEN_BUY";

    public static final String JD_ADDRESS_SHOW_DIALOG = "JD_ADDRESS_SHOW_DIALOG"; //点击京东订单界面地址选择按钮弹框数量
    public static final String JD_ADDRESS_DISMISS_DIALOG = "JD_ADDRESS_DISMISS_DIALOG"; //地址选择确认按钮点击数量
    public static final String JD_ADDRESS_CONFIRM = "JD_ADDRESS_CONFIRM"; //确认按钮点击数量

    /**
     * PAY_ERROR, ERROR, DIALOG_ERROR and MI_ONE_PAY_ERROR are four distinct string values. Nothing
     * in this class maps one onto another.
     */
    public static final String PAY_ERROR = "PAY_ERROR";
    public static final String PAY_RETRY = "PAY_RETRY";

    public MiTVShopStatistic(Context context) {
        // the statistics service is connected lazily on the first logEvent
        Log.d("MiTVShopStatistic", "MiTVShopStatistic without init");
        mContext = context;
    }

    /**
     * Called at most once per instance, from logEvent under the instance lock, and returns at
     * once. The service is created and initialized on a new thread, so logEvent never waits for
     * it. logEvent reaches mDKTVServiceAPI only through the ready flag, and that flag is set only
     * by the callback registered on the created object.
     */
    private void init() {
        Log.d("MiTVShopStatistic", "init");
        new Thread() {
            public void run() {
                Log.d("MiTVShopStatistic", "init run");
                // Assigned on this worker thread. From here the object exists, but events keep
                // going to the queue until the ready callback sets the flag.
                mDKTVServiceAPI = new DKTVServiceAPI(App.getInstance());
                mDKTVServiceAPI.init();
                // 设置回调
                mDKTVServiceAPI.setOnServicereadyListener(new DKTVServiceAPI.onServiceReadyListener() {
                    @Override
                    public void onSerivceReady() {
                        Log.d("MiTVShopStatistic", "onSerivceReady");
                        // Set before draining, so logEvent calls after this point send through
                        // logEventEx directly instead of adding to the list being emptied.
                        mIsDKTVServiceAPIReady = true;

                        // handler all pendding log event
                        synchronized (mLogEventList) {
                            // push adds at the head of the LinkedList, so this loop replays queued
                            // events newest first. Events A, B and C queued in that order are sent
                            // as C, B, A.
                            for (LogEvent logEvent : mLogEventList) {
                                Log.d("MiTVShopStatistic", "handle logEvent in the queue : " + logEvent.mEvent);
                                // mParam1 already holds the time cost computed in logEvent. The
                                // exit duration reflects when the event was logged, not when it is
                                // replayed.
                                mDKTVServiceAPI.logEventEx(logEvent.mEvent, logEvent.mParam0, logEvent.mParam1,
                                        logEvent.mEx);
                            }
                            // Cleared once after the loop, not per item, so each queued event is
                            // sent once.
                            mLogEventList.clear();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Returns without waiting on the service. It starts init on the first call, turns the value
     * into a time cost, then sends or queues. event also keys the page timer. value selects enter
     * (0), exit (1) or any other code. thirdTime passes through except on exit, and thirdKey is
     * passed on unchanged.
     */
    public void logEvent(int event, int value, int thirdTime, String thirdKey) {
        // mDKTVServiceAPI is assigned only inside the background thread started by init, so it
        // stays null for a while after init returns. A separate flag records that init has
        // started, so calls in that window do not start it again.
        synchronized (this) {
            // Only the first caller to take the lock sees false, so when several threads call at
            // once exactly one starts init.
            if (!mIsInitStarted) {
                mIsInitStarted = true;
                init();
            }
        }

        // Value 0 and every value other than 1 send the caller's time as the second parameter.
        // Value 5 with thirdTime 42 sends 42.
        int timeCost = thirdTime;

        // entering a page records the time, leaving it reports the seconds spent
        if (value == 0) {
            // A second enter for the same id before an exit overwrites the stored time, which
            // restarts that page's timer. The caller's thirdTime is still sent with the enter.
            mActivityEnterMap.put(event, System.currentTimeMillis());
        } else if (value == 1) {
            // An exit ignores thirdTime. It reports 0 when no enter was recorded for this id.
            timeCost = 0;
            if (mActivityEnterMap.containsKey(event)) {
                Long enterTime = mActivityEnterMap.get(event);
                // Whole seconds, truncated by long division and then cast to int. An enter at
                // 10000 ms and an exit at 73500 ms gives 63500 / 1000 = 63.
                timeCost = (int) ((System.currentTimeMillis() - enterTime) / 1000);
                // Dropping the entry makes a second exit for the same id, with no enter between
                // them, report 0.
                mActivityEnterMap.remove(event);
            }
        }

        // Prints timeCost rather than thirdTime, so for an exit the logged param1 is the computed
        // seconds.
        Log.d("MiTVShopStatistic", "logEvent! with : " + event + ", param0: " + value + ", param1: " + timeCost + ", extra: " + thirdKey);

        // Read without a lock. While it is false, the event goes to the queue for onSerivceReady
        // to replay.
        if (mIsDKTVServiceAPIReady) {
            mDKTVServiceAPI.logEventEx(event, value, timeCost, thirdKey);
        } else {
            synchronized (mLogEventList) {
                // The list has no size limit. Every event logged before the service is ready stays
                // in memory until the callback drains it.
                mLogEventList.push(new LogEvent(event, value, timeCost, thirdKey));
            }
        }
    }

    /**
     * Holds one logEvent call's arguments exactly as they will be passed to logEventEx, kept while
     * the service is not ready. As a non-static inner class, each instance also keeps a reference
     * to its MiTVShopStatistic.
     */
    private class LogEvent {
        public int mEvent;
        public int mParam0;
        public int mParam1;
        public String mEx;

        public LogEvent(int event, int param0, int param1, String ex) {
            mEvent = event;
            mParam0 = param0;
            mParam1 = param1;
            mEx = ex;
        }
    }

    //页面统计
    public static final int BEHAVIOR_ENTER_PAGE = 0;
    /**
     * 0 and 1 are exactly the value codes logEvent treats as page enter and page exit. Renumbering
     * either would stop the page timing for callers that pass these names.
     */
    public static final int BEHAVIOR_EXIT_PAGE = 1;
    //未使用
    private static final int BEHAVIOR_BROWSING = 2;
    /**
     * Codes from here on are neither 0 nor 1, so logEvent passes thirdTime through unchanged for
     * them. The numbering skips 8, 11 and 12.
     */
    public static final int BEHAVIOR_STATUS_CAN_NOT_BUY = 3;
    //是否选择地址和数量
    public static final int BEHAVIOR_SELECT_SUB_PRODUCT_CODE = 4;
    //登陆后的二维码
    public static final int BEHAVIOR_BUY_WITH_ACCOUNT = 5;
    //未登录的二维码
    public static final int BEHAVIOR_BUY_WITHOUT_ACCOUNT = 6;
    //登陆后取消
    public static final int BEHAVIOR_BUY_WITHOUT_ACCOUNT_LOGIN_YES = 7;
    //未登录取消
    public static final int BEHAVIOR_BUY_WITHOUT_ACCOUNT_LOGIN_NO = 9;
    //退出划线购买
    public static final int BEHAVIOR_BUY_EXIT = 10;

    public static final int BEHAVIOR_CANCEL_ORDER = 13;

    public static final int BEHAVIOR_PAY_SUCCESS = 14;

    public static final int BEHAVIOR_PAY_FAIL = 15;

    public static final int BEHAVIOR_ALIPAY_BIND_OK = 16;

    public static final int BEHAVIOR_ALIPAY_UNBIND_OK = 17;

    public static final int BEHAVIOR_ALIPAY_CANCEL_PAY = 18;

    public static final int BEHAVIOR_BUY_SUITE = 19;

    public static final int BEHAVIOR_BUY_INSURANCE = 20;

    public static final int BEHAVIOR_BROWSE_COMMENTS = 21;

    public static final int BEHAVIOR_SELECT_ONE_SUITE = 22;

    public static final int BEHAVIOR_BUY_ONE_SUITE = 23;

    public static final int BEHAVIOR_LOOK_COUPON = 24;

    public static final int BEHAVIOR_CLICK_EGGS = 25;

    public static final int BEHAVIOR_LOGIN_SUCCESS = 26;

    public static final int BEHAVIOR_LOGIN_FAIL = 27;

    public static final int BEHAVIOR_ZHONG_JIANG = 28;

    /**
     * Page and event ids run from 1606 to 1634, each used once but declared out of numeric order,
     * so check the whole block before adding one. Because an id also keys the page timer in
     * logEvent, two pages sharing an id would overwrite each other's enter time.
     */
    public static final int EVENT_ORDER_DETAIL_PAGE = 1607;

    public static final int EVENT_PRODUCT_SELECT_PAGE = 1606;

    public static final int EVENT_ADDRESS_DETAIL_PAGE = 1608;

    public static final int EVENT_INVOICE_DETAIL_PAGE = 1610;

    public static final int EVENT_SHIPMENT_DETAIL_PAGE = 1609;

    public static final int EVENT_ORDER_DETAIL_DOCUMENT_PAGE = 1614;

    public static final int EVENT_PAY_SELECTION_PAGE = 1615;

    public static final int EVENT_XIAOMI_PAY_PAGE = 1616;

    public static final int EVENT_ALIPAY_PAY_PAGE = 1617;

    public static final int EVENT_ALIPAY_UNBIND_PAGE = 1618;

    public static final int EVENT_ALIPAY_BY_MORE_PAGE = 1619;

    public static final int EVENT_SHOP_HOME_PAGE = 1620;

    public static final int EVENT_PHONE_SUITE_PAGE = 1621;

    public static final int EVENT_SHOP_INSURANCE_PAGE = 1622;

    public static final int EVENT_SHOP_COUPON_PAGE = 1623;

    public static final int EVENT_ERROR_REPORT = 1624;

    public static final int EVENT_PRESALE_PAGE = 1625;

    public static final int EVENT_PRESALE_DIALOG = 1626;

    public static final int EVENT_PAY_SELECTION = 1627;

    public static final int EVENT_SHOW_MOBILE_QR = 1628;

    public static final int EVENT_BAIDU_ADDRESS_MATCH = 1629;

    public static final int EVENT_SUITE_PAGE = 1630;

    public static final int EVENT_CATEGORY_PAGE = 1631;

    public static final int EVENT_BREAK_EGGS_PAGE = 1632;

    public static final int EVENT_CUSTOMER_SERVICE_PROGRESS_PAGE = 1633;

    public static final int EVENT_MI_ONE_HOME = 1634;

    public static final int EVENT_PRODUCT_LIST_PAGE = 1613;

    public static final int EVENT_SHIPMENT_LIST_PAGE = 1612;

    public static final int EVENT_ADD_ADDRESS_PAGE = 1611;

    public static final int INVOICE_TYPE_ELECTRONIC = 0;
    public static final int INVOICE_TYPE_PERSONAL = 1;
    public static final int INVOICE_TYPE_COMPANY = 2;

    /**
     * The unknown sender is -1, which keeps it apart from the sender codes that count up from 0.
     */
    public static final int SENDER_UNKOWN = -1;
    public static final int SENDER_STANDBY = 0;
    public static final int SENDER_GALLERY = 1;
    public static final int SENDER_MEDIAPLAYER = 2;

    public static final int ADDRESS_CHANGED = 0;
    public static final int ADDRESS_ADDED = 1;

    public static final int PAYMENT_RESULT_OK = 0;
    public static final int PAYMENT_RESULT_CANCEL = 1;

    public static final int SHIPMENT_TIME_ALL = 0;
    public static final int SHIPMENT_TIME_WORKING_DAY = 1;
    public static final int SHIPMENT_TIME_WEEKEND = 2;

    /**
     * Each of these small code sets restarts at 0, so a bare int means nothing without knowing its
     * set. PAYMENT_TYPE_ALIPAY, PAYMENT_RESULT_OK, ADDRESS_CHANGED and SHIPMENT_TIME_ALL are all
     * 0.
     */
    public static final int PAYMENT_TYPE_ALIPAY = 0;
    public static final int PAYMENT_TYPE_NORLATIX = 1;
}
