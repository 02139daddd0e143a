/*
 * Holds constants only: string keys, string codes and a few int values, with no logic. Preferences
 * and similar lookups match on the string value, not the constant name, and several values differ
 * from their names, so callers must use the constant rather than retype its name. The location
 * keys here are read and written by BaiduLocationManager.
 */
package com.xiaomi.mitv.shop2.util;

/**
 * Settings for SHOP
 */
public class Config {

    public final static String API_VERSION = "1";
    public final static String API_KEY = "YOUR_API_KEY";

    /**
     * Log tag value "SHOP_TEST".
     */
    public final static String TAG = "SHOP_TEST";
    public final static int PUSH_NEWS_VERSION = 1;

    /**
     * 10 * 1000 evaluates to 10000; TIMER_SCHEDULE below has the same value.
     */
    public static final int TIMER_START = 10 * 1000;

    public static final int TIMER_SCHEDULE = 10 * 1000;
    /**
     * Position ids are stored as numeric strings, so they compare with equals rather than as
     * numbers.
     */
    public static final String MENU_POSTION = "1019";
    public static final String SHOP_POSTION = "1002";
    public static final String SYNC_LOCATION_TIMESTAMP = "SYNC_LOCATION_TIMESTAMP";
    /**
     * Preference key under which BaiduLocationManager stores the address JSON and from which
     * getBaiduLocation reads it.
     */
    public static final String BAIDU_ADDRESS = "BAIDU_ADDRESS";
    /**
     * Timestamp key passed to checkTime and setTime by BaiduLocationManager. Its value ends in
     * "_2", unlike the name; because the stored entry is keyed by the value, changing it makes any
     * timestamp saved under the old value invisible and reopens the location check.
     */
    public static final String BAIDU_ADDRESS_TIMESTAMP = "BAIDU_ADDRESS_TIMESTAMP_2";

    public static final int NAVIGATION_ERROR = 0;


    public static final String XMPAY_KEY = "micash_app";
    public static final String ANONYMOUS_BUY = "ANONYMOUS_BUY";
    public static final String PAY_INFO_KEY = "PAY_INFO_KEY";
    public static final String PAY_TYPE = "PAY_TYPE";
    public static final String PAY_AMOUNT = "PAY_AMOUNT";
    public static final String PAY_TYPE_ALIPAY_DAIKOU = "PAY_TYPE_ALIPAY_DAIKOU";
    public static final String PAY_TYPE_ALIPAY_SAOMA = "PAY_TYPE_ALIPAY_SAOMA";
    public static final String PAY_TYPE_WEIXIN = "PAY_TYPE_WEIXIN";
    /**
     * The two type codes, 1 and 2, are plain ints and must stay distinct to tell the two modes
     * apart.
     */
    public static final int ALIPAY_TYPE_DAIKOU = 1;
    public static final int ALIPAY_TYPE_SAOMA = 2;
    public static final int DEFAULT_QR_WIDTH_SCALE = 100;
    /**
     * Value "QR_WIDTH_TYPE" differs from the constant name QR_WIDTH_SIZE.
     */
    public static final String QR_WIDTH_SIZE = "QR_WIDTH_TYPE";
    public static final String QR_WIDTH_SIZE_TIMESTAMP = "QR_WIDTH_SIZE_TIMESTAMP";
    /**
     * Result codes are strings, so "11111" here and "00000" below match only by string equality,
     * and the leading zeros of "00000" are part of the code.
     */
    public static final String ALIPAY_ERROR_CODE = "11111";
    /**
     * Unlike most keys here this value is a dotted, package-style name.
     */
    public static final String PREFERENCE_KEY_LASTADDRESS = "com.xiaomi.mitv.shop2.lastaddress";
    public static final String UCASHIER = "ucashier";
    public static final String ALIPAY_NAME_KEY = "ALIPAY_NAME_KEY";
    public static final String ALIPAY_BIND = "ALIPAY_BIND";
    public static final String BALANCE_AMOUNT = "BALANCE_AMOUNT";
    public static final String RECHARGE_AMOUNT = "RECHARGE_AMOUNT";
    /**
     * CHARACTER_ values are lowercase words, unlike the upper-case keys around them.
     */
    public static final String CHARACTER_SHOW = "show";
    public static final String CHARACTER_CROWDFUNDING = "crowdfunding";
    public static final String SHOW_XM_PAY = "SHOW_XM_PAY";
    public static final String SHOW_WEIXIN = "SHOW_WEIXIN";

    public static final String QR_CODE_KEY = "QR_CODE_KEY";
    public static final String WEIXIN_QR_CODE_KEY = "WEIXIN_QR_CODE_KEY";
    /**
     * Some _KEY constants drop the suffix in their values ("GOOD_NAME", "ITEM_ID") while others
     * keep it ("AMOUNT_KEY"), so the name alone does not show the stored text.
     */
    public static final String GOOD_NAME_KEY = "GOOD_NAME";
    public static final String PRODUCT_MONEY_KEY = "PRODUCT_MONEY_KEY";
    public static final String AMOUNT_KEY = "AMOUNT_KEY";
    public static final String ORDER_CONTENT_KEY = "ORDER_CONTENT";
    public static final String ITEM_ID_KEY = "ITEM_ID";
    public static final String PID_KEY = "PID";
    public static final String GID_KEY = "GID";
    public static final String PROTOCOL_ID_KEY = "PROTOCOL_ID_KEY";
    public static final String AMOUNT_VIRTUAL_KEY = "AMOUNT_VIRTUAL_KEY";
    public static final String START_DATE = "START_DATE";
    public static final String TOTAL_TIMES = "TOTAL_TIMES";
    public static final String CUR_JOIN_TIMES = "CUR_JOIN_TIMES";
    public static final String PAY_PARAS_KEY = "PAY_PARAS_KEY";
    public static final String EMPTY_SHOP_CART = "EMPTY_SHOP_CART";
    public static final String NO_MI_ORDER = "NO_MI_ORDER";
    public static final String DO_SUBMIT = "DO_SUBMIT";
    /**
     * Value "COMPETE_KEY" shares no word with the constant name MIAOSHA_TYPE_KEY.
     */
    public static final String MIAOSHA_TYPE_KEY = "COMPETE_KEY";
    public static final String LAST_INVOICE_TITLE = "LAST_INVOICE_TITLE";
    public static final String ADD_ADDRESS_POS = "ADD_ADDRESS_POS";
    public final static String ONLY_RECHARGE = "ONLY_RECHARGE";
    public final static String BUY_MORE_TITLE = "BUY_MORE_TITLE";
    public final static String PAY_DONE_MAIN_TITLE = "PAY_DONE_MAIN_TITLE";
    public final static String PAY_DONE_SECOND_TITLE = "PAY_DONE_SECOND_TITLE";
    public final static String PAY_DONE_AUTO_CLOSE = "PAY_DONE_AUTO_CLOSE";
    /**
     * SHOW_SELECT has value "CAN_SELECT".
     */
    public final static String SHOW_SELECT = "CAN_SELECT";
    public final static String GOOD_STATUS = "GOOD_STATUS";
    public final static String IS_AUTO_MIAOSHA = "IS_AUTO_MIAOSHA";
    public final static String MISHOP_MOBILE_TITLE = "MISHOP_MOBILE_TITLE";
    public final static String MISHOP_MOBILE_BTN_SHOW = "MISHOP_MOBILE_BTN_SHOW";
    /**
     * ORDER_KEY has value "ORDER_ID", while the constant named ORDER_ID below has value
     * "intent.shop.orderid"; they are two different keys and cannot stand in for each other.
     */
    public final static String ORDER_KEY = "ORDER_ID";

    public final static String SUPPORT_PAY = "SUPPORT_PAY";
    public final static String ONLY_JD_BUY = "ONLY_JD_BUY";
    public final static String CHARACTER_PHYSICAL = "physical";
    public final static String CHARACTER_TYPE_MI_ONE = "mi_one";
    public final static String CHARACTER_NODETAIL_PHYSICAL = "nodetail_physical";
    public final static String CHARACTER_MEDIA_PRODUCT = "media";
    public final static String CHARACTER_TYPE_CATEGORY = "category";
    public final static String CHARACTER_TYPE_TOPIC = "topic";
    public final static String CHARACTER_TYPE_SUBJECT = "subject";
    public final static String CHARACTER_BATCH = "batch";
    public final static String CHARACTER_MIHOME = "mihome";
    public final static String CHARACTER_ACTIVITY = "activity";
    public final static String CHARACTER_WEALTH = "wealth";
    public final static String CHARACTER_MULTI_SELECT = "multi_select";
    public final static String IS_PRESALES = "IS_PRESALES";

    /**
     * Not the same key as ORDER_KEY, whose value is the text "ORDER_ID".
     */
    public final static String ORDER_ID = "intent.shop.orderid";
    public final static String PERIOD_ID = "PERIOD_ID";
    public final static String PROCESS_ID_KEY = "PROCESS_ID_KEY";
    public static final String LEVEL_KEY = "LEVEL_KEY";
    public final static String ALIPAY_PAY_SUCCESS_RESULT = "ORDER_SUCCESS_PAY_SUCCESS";
    public static final String SECOND_ORDER_ID = "SECOND_ORDER_ID";
    public static final String POSTER_KEY = "POSTER_KEY";
    public static final String PHONE_TYPE = "PHONE_TYPE";

    //米粒
    public static final String INTERVAL_KEY="INTERVAL_KEY";
    public static final String TARGET_ID_KEY="TARGET_ID_KEY";


    //积分换购
    public static final String IS_REAL_KEY = "IS_REAL";
    public static final String EMPTY_ADDRESS = "EMPTY_ADDRESS";
    public static final String NEED_INPUT_ADDRESS = "NEED_INPUT_ADDRESS";
    //立即预约
    public static final String NEED_REGISTER = "NEED_REGISTER";

    //intent的key
    public final static String IS_SUCCESS = "IS_SUCCESS";


    /**
     * Payment channel identifiers are lowercase with underscores, unlike the upper-case keys.
     */
    public static final String BANK_JD = "jd_payment";
    public static final String BANK_REAL = "alipay_agreementpay";
    /**
     * "weixin_native" here and "wxpay_native" in MI_ONE_PAY_TYPE_WEIXIN are different values
     * despite the similar names.
     */
    public static final String BANK_WEIXIN_KEY = "weixin_native";
    public static final String BANK_VIRTUAL = "alipay_mobileauth_virtual";

    //STATICS
    public static final String STATICS_KEY = "STATICS";
    /**
     * Statistics field names, all lowercase snake-case values.
     */
    public static final String STATICS_KEY_POSITION = "position";
    public static final String STATICS_KEY_ORIGINAL_POSITION = "original_position";
    public static final String STATICS_KEY_PRODUCT_ID = "productid";
    public static final String STATICS_KEY_SHOP_VERSION = "code_version";
    public static final String STATICS_KEY_SENDER = "sender";
    public static final String STATICS_KEY_HOME_ROW = "home_row";
    public static final String STATICS_KEY_HOME_POS_IN_ROW = "home_pos_in_row";
    //离线支付状态
    public static final String STATUS_KEY = "STATUS_KEY";


    //类型定义
    public final static String TYPE_KEY = "TYPE_KEY";

    //论坛
    public final static String POS = "POS";
    public final static String ANSWER = "ANSWER";
    public final static String QUESTION = "QUESTION";
    public final static String NAME = "NAME";

    //米粒挖矿
    public static final String MI_ONE_KAIXIBI_CHECKED = "MI_ONE_KAIXIBI_CHECKED";
    public static final String MI_ONE_PAY_TYPE_WEIXIN = "wxpay_native";
    public static final String MI_ONE_PAY_TYPE_IS_WEIXIN = "MI_ONE_PAY_TYPE_IS_WEIXIN";
    public static final String MI_ONE_ORDER_COUNT = "MI_ONE_ORDER_COUNT";
    /**
     * Three status values, 1, 2 and 3, in increasing order.
     */
    public static final int MI_ONE_STATUS_IN_PROGRESS = 1;
    public static final int MI_ONE_STATUS_WAIT_TO_PUBLISH = 2;
    public static final int MI_ONE_STATUS_HAS_REVEAL = 3;

    //需要注册的跟eid无关的
    public static final String NOTIFY_MSG = "NOTIFY_MSG";
    public static final String EID_KEY = "EID_KEY";
    /**
     * Same text "UID" as the preference key in AccountUtil, which writes that literal in its own
     * preference file rather than using this constant.
     */
    public static final String UID_KEY = "UID";
    public static final String EID_TIMESTAMP = "EID_TIMESTAMP";
    /**
     * Another result code kept as a string.
     */
    public static final String ALIPAY_UN_AUTH_CODE = "50800";
    public static final String INSURANCE_PARENT = "INSURANCE_PARENT";
    public static final String INSURANCE_NAME = "INSURANCE_NAME";
    public final static String INSURANCE_PRICE = "INSURANCE_PRICE";
    public static final String WALLMOUNT_PARENT = "WALLMOUNT_PARENT";
    public final static String WALL_MOUNT_ITEM_ID = "WALL_MOUNT_ITEM_ID";
    public static final String INSURANCE_ITEM_ID = "INSURANCE_ITEM_ID";
    public static final String INSURANCE_GOODS_ID = "INSURANCE_GOODS_ID";// 保险在小米服务器的商品编号
    public static final String WALLMOUNT_GOODS_ID = "WALLMOUNT_GOODS_ID";
    public final static String HAS_INSURANCE = "HAS_INSURANCE";
    public static final String INSURANCE_ID = "INSURANCE_ID"; //保险ID
    public static final String HANDLING_PRODUCT_IN_ORDER = "HANDLING_PRODUCT_IN_ORDER"; //处理里面的商品
    public static final String ALIPAY_SUCCESS_CODE = "00000";
    /**
     * The value carries a "_KEY" suffix that the name IS_SAOMA lacks.
     */
    public static final String IS_SAOMA = "IS_SAOMA_KEY";
    public static final String BANK_SAOMA_KEY = "alipay_precreate";
    public static final String TITLE_KEY = "TITLE";
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final String CREATE_ORDER = "CREATE_ORDER_KEY";
    public static final String DESC_KEY = "DESC_KEY";
    /**
     * SHOW_JD has value "IS_JD".
     */
    public static final String SHOW_JD = "IS_JD";
    /**
     * Value "SHIPMENT_ID" drops the _KEY suffix of the name, as ADDRESS_ID_KEY's value
     * "ADDRESS_ID" does below.
     */
    public static final String SHIPMENT_KEY = "SHIPMENT_ID";
    public static final String SHIPMENT_INFO_KEY = "SHIPMENT_INFO";
    public static final String ADDRESS = "ADDRESS";
    public static final String ADDRESS_ID_KEY = "ADDRESS_ID";
    public static final String TEL_KEY = "TEL_KEY";
    public final static String CUSTOMER_SERVICE_ID = "CUSTOMER_SERVICE_ID";

    public static final String CROWD_FUNDING = "CROWD_FUNDING";
    public static final String EXPRESS_SN = "EXPRESS_SN";
    public static final String ADDRESS_INFO_KEY = "ADDRESS_INFO_KEY";
    public final static String IS_TAP = "IS_TAP";

    public final static String LUCK_NO = "LUCK_NO";
    public static final String SHIPMENT_ERROR_KEY = "SHIPMENT_ERROR";

    public static final String PROBLEM_DESC_INIT_TEXT = "PROBLEM_DESC_INIT_TEXT";
    public static final String PROBLEM_DESC_RESULT_TEXT = "PROBLEM_DESC_RESULT_TEXT";

    public static final String FROM_SHOP_CART = "FROM_SHOP_CART";

    /**
     * Lowercase "message", unlike most keys in this class.
     */
    public final static String MESSAGE_KEY = "message";

}
