/*
 * Maps each tracking parameter to the short name it takes in a request's query string. Tracker
 * uses toString() as the map key whenever it adds a parameter, so a constant's text is exactly the
 * key that reaches the server.
 */
package com.xiaomi.o2o.sdk;

/**
 * The parameters of a tracking request and their names in the request's query string.
 */
public enum QueryParams {
    APP_ID("idsite"),
    URL_PATH("url"),
    ACTION_NAME("action_name"),
    SCREEN_EXIT("exit"),
    USER_ID("uid"),
    SESSION_ID("sid"),
    DEVICE_ID("did"),
    EXP_ID("eid"),
    CLIENT_VERSION("cv"),
    API_VERSION("apiv"),
    RANDOM_NUMBER("rand"),
    DATETIME_OF_REQUEST("cdt"),
    REFERRER_TYPE("ref_type"),
    REFERRER("urlref"),
    REFERRER_TERMS("ref_terms"),
    CAMPAIGN_ID("_rcid"),
    CAMPAIGN_NAME("_rcn"),
    CAMPAIGN_SOURCE("_rcs"),
    LONGITUDE("lng"),
    LATITUDE("lat"),
    CITY("city"),
    VISIT_SCOPE_CUSTOM_VARIABLES("_cvar"),
    /**
     * The visit-scope and screen-scope names differ only by the leading underscore. The scope
     * passed to Tracker.setCustomVariable becomes this query key.
     */
    SCREEN_SCOPE_CUSTOM_VARIABLES("cvar"),
    EVENT_CATEGORY("e_c"),
    EVENT_ACTION("e_a"),
    EVENT_NAME("e_n"),
    EVENT_VALUE("e_v"),
    GOAL_ID("idgoal"),
    REVENUE("revenue"),
    DOWNLOAD("download"),
    CONTENT_TYPE("c_n"),
    CONTENT_ID("c_p"),
    CONTENT_TARGET("c_t"),
    EXCEPTION_CLASS("ex_c"),
    EXCEPTION_DESCRIPTION("ex_d"),
    EXCEPTION_FATAL("ex_f"),
    ECOMMERCE_TYPE("ec_type"),
    ECOMMERCE_ITEMS("ec_items"),
    ORDER_ID("ec_id"),
    DISCOUNT("ec_dt"),
    SHIPPING("ec_sh"),
    REACH("reach"),
    CARD("card"),
    ALGORITHM("alg");

    private final String value;

    QueryParams(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Returns the wire name, not the constant name, so String.valueOf(APP_ID) gives "idsite".
        return value;
    }
}
