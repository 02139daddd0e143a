/*
 * Holds three process-wide flags, the Mgc numeric result codes, and string keys. Each flag is
 * fixed when the class initializes, from whether a marker file exists. The Mgc codes form
 * inclusive START/END ranges: system 1,000,000–1,999,999, user 2,000,000–2,999,999, throttling
 * 3,000,000–3,999,999, plus business ranges from 100,000,000 that never overlap them. Specific
 * codes sit inside these ranges. The key strings are literal names that match only when reader and
 * writer use the same value.
 */
package com.norlatix.common.data;

import java.io.File;

/**
 * 公共常量
 * 
 */
public class CommonConstants {

    /**
     * Evaluated once at class initialization, so creating or deleting the file later has no effect
     * until the process restarts.
     */
    public static final boolean ACCOUNT_PREVIEW = new File(
            "/data/system/xiaomi_account_preview").exists();

    public static final boolean DEBUG = new File("/data/system/payment_debug")
            .exists();

    public static final boolean STAGING = new File("/data/system/server_staging")
            .exists();

    public interface Mgc {

        /**
         * SUCCESS and DEFAULT_ERROR fall below every START value, so no range check matches them.
         */
        public static final int SUCCESS = 200;

        public static final int DEFAULT_ERROR = 201;

        /**
         * Each business range spans exactly 100,000,000 codes, and the highest END (399,999,999)
         * still fits in an int.
         */
        public static final int BUSINESS_SYSTEM_ERROR_START = 100000000;// 1亿

        public static final int BUSINESS_SYSTEM_ERROR_END = 199999999;// 两亿-1

        public static final int BUSINESS_USER_ERROR_START = 200000000;// 两亿

        public static final int BUSINESS_USER_ERROR_END = 299999999;// 三亿-1

        public static final int BUSINESS_THROTTING_ERROR_START = 300000000;// 三亿

        public static final int BUSINESS_THROTTING_ERROR_END = 399999999;// 四亿-1

        /**
         * The bounds are inclusive, so SYSTEM_DEFAULT_ERROR = 1000001 lies inside this range, and
         * so does every SYSTEM_ code declared below.
         */
        public static final int SYSTEM_ERROR_START = 1000000;// 1百万

        public static final int SYSTEM_ERROR_END = 1999999;// 二百万-1

        public static final int SYSTEM_DEFAULT_ERROR = 1000001;// 系统错误

        public static final int SYSTEM_REDIS_ERROR = 1000002;// redis错误

        public static final int SYSTEM_NETWORK_ERROR = 1000003;// 网络错误

        public static final int SYSTEM_DB_ERROR = 1000004;// 数据库错误

        public static final int SYSTEM_CAPTCHA_SEND_ERROR = 1000005;// 手机验证码发送错误

        public static final int SYSTEM_PROCESS_ID_EMPTY = 1000006;// process id为空

        public static final int SYSTEM_PROCESS_ERROR = 1000007;// process错误
        
        /**
         * The thousands digits carry a group: 1010xxx for user, pay password and captcha, 1020xxx
         * for bank card, 1030xxx for account and trade, and 1040xxx for gate trade.
         */
        public static final int SYSTEM_USER_QUERY_ERROR = 1010001;
        
        public static final int SYSTEM_PAYPASS_NOT_SETTED = 1010002;//未设置支付密码
        
        public static final int SYSTEM_PAYPASS_HAS_SETTED = 1010003;//已经设置支付密码
        
        public static final int SYSTEM_PAYPASS_SET_ERROR = 1010004;
        
        public static final int SYSTEM_PAYPASS_VALIDATE_ERROR = 1010005;
        
        public static final int SYSTEM_PAYPASS_QUERY_ERROR = 1010006;// 查询支付密码失败

        public static final int SYSTEM_CAPTCHA_VALIDATE_ERROR = 1010007;
        
        /**
         * The value 1030001 belongs to the 1030xxx group even though it is declared among the
         * 1010xxx and 1020xxx codes.
         */
        public static final int SYSTEM_ACCOUNT_QUERY_ERROR = 1030001;

        /**
         * Declaration order does not follow value order here (1020003 comes before 1020001); only
         * the numbers are compared.
         */
        public static final int SYSTEM_BANKCARD_BIND_ERROR = 1020003;

        public static final int SYSTEM_BANKCARD_NO_ERROR = 1020001;

        public static final int SYSTEM_BANKCARD_INFO_ERROR = 1020002;
        
        public static final int SYSTEM_BANKCARD_QUERY_ERROR = 1020004;

        public static final int SYSTEM_BANKCARD_UNBIND_ERROR = 1020005;
        
        public static final int SYSTEM_TRADE_CREATE_ERROR = 1030002;

        public static final int SYSTEM_TRADE_SAVE_ERROR = 1030003;

        public static final int SYSTEM_TRADE_PAY_ERROR = 1030004;

        public static final int SYSTEM_TRADE_QUERY_ERROR = 1030005;

        public static final int SYSTEM_GATE_TRADE_CREATE_ERROR = 1040001;

        public static final int SYSTEM_GATE_TRADE_PAY_ERROR = 1040002;

        /**
         * Inclusive like the system range. Subgroups are 20000xx for general user errors and
         * 2010xxx, 2020xxx, 2030xxx and 2040xxx for the groups below.
         */
        public static final int USER_ERROR_START = 2000000;// 两百万

        public static final int USER_ERROR_END = 2999999;// 三百万-1

        public static final int USER_ACCOUNT_FROZEN_ERROR = 2000001;// 账号被冻结
    
        public static final int USER_INVALID_CALL_ERROR = 2000002;// 无效调用

        public static final int USER_SERVICE_TOKEN_EXPIRED = 2000003;// serviceToken失效

        public static final int USER_PROCESS_EXPIRED = 2000004;// process已失效

        public static final int USER_ADVICE_UPDATE_VERSION = 2000005;// 建议更新客户端
    
        public static final int USER_MUST_UPDATE_VERSION = 2000006;// 必须更新客户端版本

        public static final int USER_ORDER_INFO_ERROR = 2010001;

        /**
         * 2010003 is declared before 2010002, and the two values must stay distinct from each
         * other.
         */
        public static final int USER_PAYPASS_VALIDATE_ERROR = 2010003;

        public static final int USER_CAPTCHA_VALIDATE_ERROR = 2010002;

        public static final int USER_ORDER_ID_ERROR = 2010004;

        public static final int USER_ACCOUNT_INFO_ERROR = 2010005;

        public static final int USER_TRADE_ID_ERROR = 2010006;

        public static final int USER_LOGIN_PASS_VALIDATE_ERROR = 2010007;

        public static final int USER_PAYPASS_FROZE_PAY_TODAY = 2010008;//支付密码今日冻结，不能支付
        
        public static final int USER_PAYPASS_FROZE_PAY_FOREVER = 2010009;//支付密码永久冻结
        
        /**
         * The 2030xxx trade codes are declared ahead of the 2020xxx bank card codes, but their
         * values still sit in separate groups.
         */
        public static final int USER_TRADE_EXPIRED = 2030001;// 订单过期

        public static final int USER_TRADE_HAS_PAID = 2030002;// 订单已经支付
        
        public static final int USER_TRADE_CANCEL = 2030003;// 订单已经取消

        public static final int USER_BANKCARD_INFO_ERROR = 2020001;// 银行卡信息错误

        public static final int USER_BANKCARD_STATUS_ERROR = 2020002;// 银行卡状态错误

        public static final int USER_BANKCARD_UNSUPPORT_ERROR = 2020003;// 银行卡不支持

        public static final int USER_BANKCARD_HAS_BINDED_ERROR = 2020004;// 银行卡已绑定
    
        public static final int USER_BANKCARD_BIND_ONLY_PAY_ERROR = 2020005;// 只用来支付的银行卡
        
        public static final int USER_BANKCARD_NEED_OPEN_CARD_IN_CHINA_UNION_PAY = 2020006;// 银联没有开卡

        public static final int USER_BANKCARD_CREDIT_UNSUPPORT_ERROR = 2020007; // 信用卡不支持

        public static final int USER_TRANSFER_ONESELF = 2040001; // 不能转账给自己
        
        public static final int USER_TRANSFER_NOT_VERIFIED_ERROR = 2040002; // 转账者未验证
        
        public static final int USER_TRANSFER_ACCOUNT_FROZEN_ERROR = 2040003; // 转账账号冻结

        public static final int USER_TRANSFER_USER_NOT_EXIST = 2040004; // 转账用户不存在

        /**
         * The four throttling codes below use 3000001–3000004, which falls inside this inclusive
         * range.
         */
        public static final int THROTTING_ERROR_START = 3000000;// 三百万

        public static final int THROTTING_ERROR_END = 3999999;// 四百万-1

        public static final int THROTTING_VISITS_TOO_FREQUENT = 3000001;

        public static final int THROTTING_NEED_SMS_CAPTCHA = 3000002;

        public static final int THROTTING_NEED_CVV2 = 3000003;

        public static final int THROTTING_NEED_PAYPASS = 3000004;
        
    }

    /**
     * Matching depends on the literal values, so renaming a constant keeps behaviour while
     * changing its string breaks lookups under the old key.
     */
    public static final String KEY_FRAGMENT_FLAG = "fragmentFlag";

    public static final String KEY_FRAGMENT_REQUEST_CODE = "fragmentRequestCode";

    public static final String KEY_FRAGMENT_RESULT_WHO = "fragmentResultWho";

    public static final String KEY_FRAGMENT_RESULT = "fragmentResult";

    public static final String KEY_FRAGMENT_ARGUMENTS = "fragmentArguments";

    public static final String KEY_FRAGMENT_TITLE = "fragmentTitle";

    public static final String KEY_FRAGMENT = "fragment";

    public static final String KEY_ERR_CODE = "errcode";

    public static final String KEY_ERR_DESC = "errDesc";
    
    public static final String KEY_JUMP_BACK_RESULT = "jumpBackResult";

    public static final String KEY_JUMP_BACK_CONTINUE = "jumpBackContinue";

    
    /* analytics key */

    public static final String KEY_ANALYTICS_UUID = "uuid";

    /**
     * These names line up with Client's PACKAGE, VERSION, VERSION_CODE and SIGNATURE and its
     * getNetworkType, isNetworkMetered, getLanguage and getCountry.
     */
    public static final String KEY_ANALYTICS_PACKAGE = "package";

    public static final String KEY_ANALYTICS_VERSION = "version";

    public static final String KEY_ANALYTICS_VERSION_CODE = "versionCode";

    public static final String KEY_ANALYTICS_APK_SIGN = "apkSign";

    public static final String KEY_ANALYTICS_NETWORK_TYPE = "networkType";

    public static final String KEY_ANALYTICS_NETWORK_METER = "networkMeter";
    
    /**
     * Unlike the other keys, the language and country keys are only two letters long.
     */
    public static final String KEY_ANALYTICS_LANGUAGE = "la";

    public static final String KEY_ANALYTICS_COUNTRY = "co";
}
