/*
 * Central constants and a connectivity helper for a billing client. The class holds the keys for
 * extras and results, the analytics and JSON field names, the server result codes and the endpoint
 * URLs. DEBUG and QUICK are set once, when the class loads, by checking whether a marker file
 * exists. DEBUG then picks the staging or production base URL and service id in the static block.
 * Every endpoint field is built from that base, so a file created or a property changed after
 * loading has no effect on them. getDeviceUrl is the one exception: it rereads the billing host
 * property on each call.
 */
package com.xiaomi.xmsf.payment.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Has only static members plus the nested Mgc interface, so it is used for its constants and
 * helpers rather than as an instance.
 */
public class PaymentUtils {
    /**
     * debug mode. when debug true, get from the debugging surrounding, otherwise
     * get from the formal surrounding
     */
    public static final boolean DEBUG = new File("/data/system/server_staging").exists();
    /**
     * Like DEBUG, this is a file-existence check done once at class initialization. Creating or
     * deleting the marker file only matters after the process restarts and the class loads again.
     */
    public static final boolean QUICK = new File("/data/system/quick_payment").exists();
    public static final String PAYMENT_KEY_ORDER = "payment_order";
    public static final String PAYMENT_KEY_ERROR = "payment_error";
    public static final String PAYMENT_KEY_STATUS = "payment_status";
    /**
     * Has the same string as PAYMENT_KEY_STATUS. Putting either key into the same bundle or map
     * replaces whatever the other one stored.
     */
    public static final String PAYMENT_KEY_PAYSTATUS = "payment_status";

    public static final String PAYMENT_KEY_PRICE = "payment_price";

    public static final String PAYMENT_KEY_TYPE = "payment_type";

    public static final String PAYMENT_KEY_RESULT = "payment_result";
    public static final String PAYMENT_KEY_MARKET_TYPE = "payment_market_type";
    public static final String PAYMENT_KEY_MARKET_TYPE_DESC = "payment_market_type_desc";
    public static final String PAYMENT_KEY_MARKET_VERIFY = "payment_market_verify";
    public static final String PAYMENT_KEY_ACCOUNT = "payment_account";
    public static final String PAYMENT_KEY_CARRIER = "payment_carrier";
    public static final String PAYMENT_KEY_CARD = "payment_card";
    public static final String PAYMENT_KEY_BALANCE = "payment_balance";
    public static final String PAYMENT_KEY_DENOMINATION = "payment_denomination";
    public static final String PAYMENT_KEY_SESSION = "payment_session";
    public static final String PAYMENT_KEY_UID = "payment_uid";
    public static final String PAYMENT_KEY_GIFTCARD_VALUE = "payment_giftcard_value";
    public static final String PAYMENT_KEY_PAYWAY = "payment_way";
    public static final String PAYMENT_KEY_URL = "payment_url";
    public static final String PAYMENT_KEY_TITLE = "payment_title";
    public static final String PAYMENT_KEY_INTENT = "payment_intent";
    public static final String PAYMENT_KEY_MUST_RETURN_TO_CALLER = "payment_must_return_to_caller";
    public static final String PAYMENT_KEY_QUICK = "payment_quick";
    public static final String PAYMENT_KEY_RECHARGE_ID = "payment_recharge_id";
    public static final String PAYMENT_KEY_TASK_ID = "payment_taskId";
    public static final String PAYMENT_KEY_ERROR_DES = "payment_error_des";
    public static final String META_DATA_KEY_VERSION = "payment_version";

    /**
     * The production service id; the static block copies it into SERVICE_ID when DEBUG is false.
     */
    public static final String XIAOMI_PAYMENT_AUTH_TOKEN_TYPE = "billcenter";
    /**
     * The staging counterpart of the token type above; the static block picks it when DEBUG is
     * true.
     */
    public static final String XIAOMI_STAGING_PAYMENT_AUTH_TOKEN_TYPE = "sbillcenter";

    public static final String URL_PAYMENT_BASE = System.getProperty("xmsf.billing.url", "https://billing.vendor.example/");
    /**
     * Unlike the relative paths joined in the static block, this path starts with a slash and is
     * not combined with any base in this class. Appending it to a base that ends in "/" would give
     * a double slash.
     */
    public static final String URL_PAYTOOL_RESULT_PATH = "/api/bill/informchargeresult.do";
    /**
     * Plain HTTP staging base. URL_BASE uses it whenever DEBUG is true, whatever the billing host
     * property says.
     */
    public static final String URL_STAGING_PAYMENT_BASE = "http://staging.billing.vendor.example/";

    /**
     * These endpoint fields are public and not final. The static block assigns them once from
     * URL_BASE, and they keep those values unless other code writes to them.
     */
    public static String URL_BASE;
    /**
     * Holds one of the two token type strings, chosen by DEBUG in the static block.
     */
    public static String SERVICE_ID;
    public static String URL_GET_BALANCE;
    public static String URL_THD_CHECK_PAYMENT;
    public static String URL_THD_DO_PAY;
    public static String URL_THD_CHECK_AUTH;
    public static String URL_ALIPAY;
    public static String URL_ALIPAY_APK;
    public static String URL_TENPAY;
    public static String URL_TENPAY_APK;
    public static String URL_SHENZHOUFU;
    public static String URL_RECHARGE_RESULT;
    public static String URL_RECHARGE_PAY;
    public static String URL_MILI_CENTER_MARKETS;
    public static String URL_MILI_CENTER_RECHARGE;
    public static String URL_MILI_CENTER_PAY;
    public static String URL_VOUCHER_CODE_RECHARGE;
    public static String URL_GIFTCARD;
    public static String URL_PAY_CHANNEL;
    public static String URL_GET_MSG_PAY_DOMINATION;
    public static String URL_MSG_PAY;
    public static String URL_BANKCALL_CARD_TYPE;
    public static String URL_BANKCALL_ADD_PAY;
    public static String URL_BANKCALL_ID_PAY;
    public static String URL_DEVICE;
    public static String URL_QUERY_ORDER;

    /**
     * The device registration URL, with the billing host read at the call (the property
     * xmsf.billing.url), so a server started later (a test's) is the one asked.
     */
    public static String getDeviceUrl() {
        return (DEBUG ? URL_STAGING_PAYMENT_BASE : System.getProperty("xmsf.billing.url", "https://billing.vendor.example/"))
                + "device";
    }

    static {
        // Static initializers run in textual order, so this block sees DEBUG and URL_PAYMENT_BASE
        // already set. If the block were placed above DEBUG, the qualified PaymentUtils.DEBUG read
        // would see the default false and always choose production.
        URL_BASE = PaymentUtils.DEBUG ? URL_STAGING_PAYMENT_BASE : URL_PAYMENT_BASE;
        // Chosen by the same DEBUG flag as URL_BASE, so the service id and host always refer to
        // the same environment.
        SERVICE_ID = PaymentUtils.DEBUG ? XIAOMI_STAGING_PAYMENT_AUTH_TOKEN_TYPE : PaymentUtils.XIAOMI_PAYMENT_AUTH_TOKEN_TYPE;
        URL_GET_BALANCE = URL_BASE + "getBalance";
        // The only endpoint here with a version segment; its neighbours under "thd/" have none.
        URL_THD_CHECK_PAYMENT = URL_BASE + "v2/thd/checkPayment";
        URL_THD_DO_PAY = URL_BASE + "thd/doPay";
        URL_THD_CHECK_AUTH = URL_BASE + "thd/checkAuth";
        URL_ALIPAY = URL_BASE + "recharge/alipay";
        URL_ALIPAY_APK = URL_BASE + "recharge/alipayapk";
        URL_TENPAY = URL_BASE + "recharge/tenpaywap";
        URL_TENPAY_APK = URL_BASE + "recharge/tenpayapk";
        URL_SHENZHOUFU = URL_BASE + "recharge/shenzhoufu";
        URL_RECHARGE_RESULT = URL_BASE + "recharge/result";
        URL_RECHARGE_PAY = URL_BASE + "recharge/pay";
        URL_MILI_CENTER_MARKETS = URL_BASE + "markets";
        URL_MILI_CENTER_RECHARGE = URL_BASE + "record/recharge";
        URL_MILI_CENTER_PAY = URL_BASE + "record/trade";
        URL_VOUCHER_CODE_RECHARGE = URL_BASE + "voucher/codeCharge";
        URL_GIFTCARD = URL_BASE + "giftcard";
        URL_PAY_CHANNEL = URL_BASE + "paychannel";
        URL_GET_MSG_PAY_DOMINATION = URL_BASE + "recharge/mobilemsgconf";
        URL_MSG_PAY = URL_BASE + "recharge/mobilemsg";
        URL_BANKCALL_CARD_TYPE = URL_BASE + "bankRecharge/cardtype";
        URL_BANKCALL_ADD_PAY = URL_BASE + "bankRecharge/add";
        URL_BANKCALL_ID_PAY = URL_BASE + "bankRecharge/bankcall";
        // Fixed when the class loads. getDeviceUrl builds the same path but rereads the host
        // property, so the two can differ once the property changes.
        URL_DEVICE = URL_BASE + "device";
        // The last endpoint assigned; any new endpoint needs a line in this block or its field
        // stays null.
        URL_QUERY_ORDER = URL_BASE + "record/queryOrder";
    }

    /**
     * Analytics field names, kept separate from the payment keys. Some strings repeat across
     * groups, for example "carrier", "count" and "session", so only the constant name shows which
     * group a use belongs to.
     */
    public static final String ANALYTICS_KEY_PRODUCT = "product";
    public static final String ANALYTICS_KEY_TYPE = "type";
    public static final String ANALYTICS_KEY_DISPLAY_RESOLUTION = "displayResolution";
    public static final String ANALYTICS_KEY_SCREEN_SIZE = "screenSize";
    public static final String ANALYTICS_KEY_DISPLAY_DENSITY = "displayDensity";
    public static final String ANALYTICS_KEY_ORDER = "order";
    public static final String ANALYTICS_KEY_MIUI_VERSION = "miuiVersion";
    /**
     * These three use short wire names rather than spelled-out words, so the string and the
     * constant name do not match.
     */
    public static final String ANALYTICS_KEY_COUNTRY = "co";
    public static final String ANALYTICS_KEY_LANGUAGE = "la";
    public static final String ANALYTICS_KEY_NETWORK = "net";

    //event 描述事件
    public static final String ANALYTICS_KEY_EVENT = "event";

    //SDK版本
    public static final String ANALYTICS_KEY_VERSION = "version";
    /**
     * A separate key from ANALYTICS_KEY_VERSION; the two carry different fields.
     */
    public static final String ANALYTICS_KEY_SDK = "sdk";

    //平台
    public static final String ANALYTICS_KEY_PLATFORM = "platform";
    /**
     * Stored next to ANALYTICS_KEY_PLATFORM but with its own string, so both can appear in one
     * event.
     */
    public static final String ANALYTICS_KEY_OS = "os";

    //机型
    public static final String ANALYTICS_KEY_MODEL = "model";

    public static final String ANALYTICS_KEY_CARRIER = "carrier";

    //接口能力 版本
    public static final String ANALYTICS_KEY_CAPABILITY = "capability";

    //来源包
    public static final String ANALYTICS_KEY_PACKAGE = "package";


    ////////////////  USER parameter //////////////
    public static final String ANALYTICS_KEY_SESSION = "session";
    /**
     * Has the same string as KEY_USER_ID, so an analytics map and a payment request both write
     * "userId".
     */
    public static final String ANALYTICS_KEY_USERID = "userId";
    public static final String ANALYTICS_KEY_IMEI = "imei";
    public static final String ANALYTICS_KEY_IMSI = "imsi";
    public static final String ANALYTICS_KEY_MANUFACTURER = "manufacturer";
    public static final String ANALYTICS_KEY_BRAND = "brand";
    public static final String ANALYTICS_KEY_DEVICE = "device";


    ///////////////// 支付结果相关信息 ///////////////////
    public static final String ANALYTICS_KEY_STEP = "step";
    /**
     * Has the same string as KEY_COUNT.
     */
    public static final String ANALYTICS_KEY_COUNT = "count";
    public static final String ANALYTICS_KEY_TIME = "time";
    public static final String ANALYTICS_KEY_ERROR_CODE = "errorCode";
    public static final String ANALYTICS_KEY_ERROR_DESC = "errorDesc";
    public static final String ANALYTICS_KEY_PARENT = "parent";//上级




    //////////////// uuid 相关信息
    public static final String ANALYTICS_KEY_UUID = "uuid";
    public static final String ANALYTICS_KEY_MAC = "mac";
    public static final String ANALYTICS_KEY_SYSTEM = "system";
    public static final String ANALYTICS_KEY_SYSTEM_VERSION = "systemVersion";

    /////////////////应用信息////////////////////
    public static final String ANALYTICS_KEY_NAME = "name";

    //////////////////数据统一-移动////////////////////////
    public static final String ANALYTICS_KEY_SYSTEM_RELEASE = "systemRelease";
    public static final String ANALYTICS_KEY_ROM_CHANNEL = "romChannel";
    public static final String ANALYTICS_KEY_APK_CHANNEL = "apkChannel";
    public static final String ANALYTICS_KEY_ICCID = "iccid";
    public static final String ANALYTICS_KEY_ANDROID_ID = "androidId";
    public static final String ANALYTICS_KEY_BUILD_TYPE = "buildType";

    ///////////////////////////////////////////////////////////////////////////
    // Payment相关的值
    ///////////////////////////////////////////////////////////////////////////
    public static final String KEY_MOBILE = "mobile";
    /**
     * Field names for payment request and response data, separate from the intent keys prefixed
     * with PAYMENT_KEY_.
     */
    public static final String KEY_ICON = "icon";
    public static final String KEY_MARKET_TYPE = "marketType";
    public static final String KEY_MOBILE_TYPE = "mobileType";
    public static final String KEY_CARRIER = "carrier";
    public static final String KEY_PROVINCE = "province";
    public static final String KEY_CITY = "city";
    public static final String KEY_CARD_NUM = "cardNum";
    public static final String KEY_CARD_TYPE = "cardType";
    public static final String KEY_BALANCE = "balance";
    public static final String KEY_IS_ACTIVE = "isActive";
    public static final String KEY_DENOMINATION = "denomination"; //面额
    public static final String KEY_PRICE = "price";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_TRADE_ID = "tradeId"; //交易单号
    public static final String KEY_AUTH = "auth";
    public static final String KEY_URL = "url";
    public static final String KEY_ERRCODE = "errcode";
    public static final String KEY_COUNT = "count";
    public static final String KEY_PAY_TIME = "payTime";
    public static final String KEY_PAY_STATUS = "payStatus";
    public static final String KEY_RESULT = "result";
    public static final String KEY_STATUS = "status";
    /**
     * Two separate card number fields, distinct from KEY_CARD_NUM by both name and case.
     */
    public static final String KEY_CARDNUM1 = "cardnum1";
    public static final String KEY_CARDNUM2 = "cardnum2";
    public static final String KEY_USER_BANK_ID = "userBankId";
    public static final String KEY_ID_CARD_NUM = "idCardNum";
    public static final String KEY_ID_CARD_TYPE = "idCardType";
    public static final String KEY_NEED_LOGIN = "needLogin";
    public static final String KEY_CHARGE_LIST = "chargeList";
    public static final String KEY_CHARGE_ORDER_ID = "chargeOrderId";
    public static final String KEY_CHARGE_TIME = "chargeTime";
    public static final String KEY_CHARGE_DESC = "chargeDesc";
    public static final String KEY_CHARGE_FEE = "chargeFee";
    public static final String KEY_CHARGE_TYPE_DESC = "chargeTypeDesc";
    public static final String KEY_CHARGE_TYPE = "chargeType";
    public static final String KEY_CHARGE_STATUS = "chargeStatus";

    /**
     * Fields for the mobile message payment flow that uses URL_MSG_PAY. Their case varies, so each
     * string must be copied exactly.
     */
    public static final String KEY_MSG_PAYID = "payId";
    public static final String KEY_MSG_PLAYER_NAME = "playername";
    public static final String KEY_MSG_MONEY = "money";
    public static final String KEY_MSG_COMPANY = "company";
    public static final String KEY_MSG_GAME_NAME = "gamename";
    /**
     * Uses snake case, unlike KEY_PAY_STATUS ("payStatus"), so the two are different fields.
     */
    public static final String KEY_MSG_PAY_STATUS = "pay_status";
    public static final String KEY_MSG_RETURN_TYPE = "returntype";
    public static final String KEY_MSG_KEYS = "keys";
    public static final String KEY_MSG_ISEFFECTIVE = "isEffective";
    public static final String KEY_MSG_CHANNEL_ID = "channelid";
    public static final String KEY_MSG_CUSTOMER = "customer";
    public static final String KEY_MSG_SOFTGOOD = "softgood";
    public static final String KEY_MSG_SOFTSERVER = "softserver";
    public static final String KEY_MSG_SOFTCODE = "softcode";
    public static final String KEY_MSG_MIBIAMOUNT = "mibiAmount";
    public static final String KEY_MSG_ID = "msgId";

    public static final String KEY_SESSION = "session";
    /**
     * Paging fields; the default page size used with them is Mgc.PAGE_SIZE.
     */
    public static final String KEY_PAGE_NO = "pageNo";
    public static final String KEY_PAGE_SIZE = "pageSize";
    public static final String KEY_START = "start";
    public static final String KEY_END = "end";
    public static final String KEY_TOTAL_NUM = "totalNum";
    public static final String KEY_TRADE_LIST = "tradeList";
    public static final String KEY_SENDER_SIGN = "senderSign";
    public static final String KEY_ERR_DESC = "errDesc";

    public static final String KEY_ORDER = "order";
    /**
     * Gives the JSON field "orderId", separate from the intent extra PAYMENT_KEY_ORDER and from
     * KEY_ORDER.
     */
    public static final String KEY_ORDER_ID = "orderId"; //米币订单号
    public static final String KEY_ORDER_FEE = "orderFee"; //金额
    public static final String KEY_ORDER_DESC = "orderDesc"; // 订单描述
    public static final String KEY_PAY_FEE = "payFee"; //支付金额
    public static final String KEY_VOUCHER_ID = "voucherId"; //充值券卡号
    public static final String KEY_VOUCHER_CODE = "voucherCode"; //密码
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_VOUCHER = "voucher";
    public static final String KEY_EXPIRED_TIME = "expiredTime";
    public static final String KEY_ID = "id";

    public static final String KEY_LIST = "list";
    public static final String KEY_MARKET = "market";
    public static final String KEY_MARKETS = "markets";

    /**
     * Has the same string as KEY_ID, so in a single JSON object a gift card id and a generic id
     * cannot both be present.
     */
    public static final String KEY_GIFTCARD_ID = "id";
    public static final String KEY_GIFTCARD_EXPIRE_TIME = "expireTime";
    public static final String KEY_GIFTCARD_VALUE = "giftcardValue";
    public static final String KEY_GIFTCARD_AVAILABLE_BALANCE = "giftcardAvailableBalance";
    public static final String KEY_GIFTCARD_ACTIVITY_DESC = "activityDesc";
    public static final String KEY_GIFTCARD_LIST = "giftcardList";
    public static final String KEY_GIFTCARD_NUM = "giftcardNum";
    public static final String KEY_GIFTCARD_TOTAL_BALANCE = "giftcardTotalBalance";
    public static final String KEY_GIFTCARD_LIST_SIZE = "giftcardListSize";

    public static final String KEY_IS_ENOUGH = "isEnough";
    /**
     * The JSON field is "verify" while the intent extra is PAYMENT_KEY_MARKET_VERIFY; the two
     * names must not be swapped.
     */
    public static final String KEY_MARKET_VERIFY = "verify";

    public static final String KEY_BANK_NAME = "bankName";
    public static final String KEY_PAY_CHANNELS = "payChannels";

    public static final String KEY_NAME = "name";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TYPE = "type";
    public static final String KEY_ACTIVITY = "activity";
    public static final String KEY_PROCESSID = "processId";

    /**
     * Stored as a String, so it has to be compared with equals against string fields, not parsed
     * and compared as a number.
     */
    public static final String PAYMENT_DEFAULT_MARKET_TYPE = "105";

    /**
     * A charset name given as a String instead of a Charset object, for APIs that take the
     * encoding by name.
     */
    public static final String PAYMENT_ENCODING = "UTF-8";

    /**
     * The context must not be null. On current Android the system service lookup here returns a
     * ConnectivityManager, and the call needs the network-state permission.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no default network; the next line treats that case as not
        // connected.
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // A network that is still connecting counts as connected. A request started right after
        // this returns true can therefore still fail before the link is up.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Server result codes, plus trade status strings that are compared with equals. The codes do
     * not form ordered ranges, so each must be matched by exact value.
     */
    public interface Mgc {
        /**
         * Success is 200, unlike the four-digit error codes below.
         */
        public static final int SUCCESS = 200;

        /**
         * Negative, so it cannot collide with the positive result codes.
         */
        public static final int WEB_CHNEL = -1;

        /**
         * A paging size, not a result code, even though it sits among them. PAGE_SIZE_ERROR and
         * PAGE_MAX_ERROR are separate codes.
         */
        public static final int PAGE_SIZE = 25;

        public static final int TOO_FREQUENT_VISITS_ERROR = 1008;

        public static final int NO_REQUEST_PARAMS = 1501;
        public static final int XIAOMI_ID_ERROR = 1505;
        public static final int ORDER_FEE_ERROR = 1507;
        public static final int ORDER_ID_ERROR = 1509;
        public static final int THIRD_PART_ORDER_ID_ERROR = 1510;
        public static final int RECHARGE_ERROR = 1511;
        public static final int PAY_FEE_ERROR = 1512;
        /**
         * One of several neighbouring auth-related codes (1984 to 1993); each needs its own check.
         */
        public static final int NEED_AUTH_ERROR = 1985;
        public static final int RECHARGE_FEE_ERROR = 1535;
        public static final int ORDER_DESC_ERROR = 1534;
        public static final int AUTH_FAILED_ERROR = 1989;
        public static final int USR_ID_MISMATCH_ERROR = 1990;
        public static final int SERVICE_TOKEN_EXPIRED = 1984;
        public static final int TEXCEPTION = 3001;
        public static final int CATCHABLE_EXCEPTION = 3002;
        public static final int ILLEGAL_REQUEST_ERROR = 1991;
        public static final int CALLER_VERIFY_ERROR = 1992;
        public static final int SENDER_SIGN_ERROR = 2003;
        public static final int ACCOUNTSTATUS_ERROR = 1518;
        public static final int MSG_ID_ERROR = 1503;
        public static final int PAY_TYPE_ERROR = 1536;
        public static final int NETWORK_ERROR = 1504;
        public static final int ORDER_PAY_TIME_OUT = 1569;
        public static final int SING_EMPTY_ERROR = 1538;
        public static final int PAGE_SIZE_ERROR = 1540;
        public static final int NETWORK_NOT_EXIST = 2009;
        public static final int PRIVATE_KEY_NOT_EXIST = 2008;
        public static final int PUB_KEY_NOT_EXIST = 2007;
        public static final int RECHARGE_STATUS_NOT_EXIST = 2006;
        public static final int RECHARGE_NOT_EXIST = 2005;
        public static final int PAGE_MAX_ERROR = 1539;
        public static final int HAS_BOUGHT_ERROR = 1986;
        public static final int PRICE_CHANGED = 1987;
        public static final int RECHARGE_PREPAID_CARD_ERROR = 1988;
        public static final int RECHARGE_ID_ERROR = 1537;
        public static final int ACCOUNT_FROZEN_ERROR = 1993;
        public static final int RECHARGE_VOUCHER_ERROR = 1994;
        public static final int BANKCARD_VERIFY_ERROR = 1997;
        public static final int GIFTCARD_INVOKE_ERROR = 1996;
        /**
         * Insufficient balance, checked separately from the duplicate trade and recharge codes
         * that follow.
         */
        public static final int BALANCE_NOT_ENUPH = 2001;
        public static final int DUPLICATE_TRADE_ERROR = 2002;
        public static final int DUPLICATE_RECHARGE_ERROR = 2004;
        public static final int BANKCARD_ADD_ERROR = 2010;

        /**
         * The generic 3000 code, next to TEXCEPTION (3001) and CATCHABLE_EXCEPTION (3002). A check
         * for 3000 alone does not match the other two.
         */
        public static final int EXCEPTION = 3000;

        /**
         * Trade states arrive as strings and have no numeric code; compare them with equals.
         */
        public static final String TRADE_FAIL = "TRADE_FAIL";
        public static final String TRADE_CLOSED = "TRADE_CLOSED";
        public static final String TRADE_SUCCESS = "TRADE_SUCCESS";
        public static final String WAIT_BUYER_PAY = "WAIT_BUYER_PAY";

    }
}
