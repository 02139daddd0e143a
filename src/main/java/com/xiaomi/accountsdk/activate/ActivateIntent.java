/*
 * Intent actions and extra keys for SIM activation, account hand-off, activation SMS and progress
 * callbacks. ActivateStatusReceiver listens for the status-changed and SIM-state-changed actions
 * and reads the index, inserted and status extras defined here.
 */
package com.xiaomi.accountsdk.activate;

/**
 * Constants used in this package.
 */
public class ActivateIntent {
    /**
     * Extras describing one SIM slot; the receiver reads the slot index as an int, using -1 when
     * it is absent.
     */
    public static final String EXTRA_SIM_ID = "extra_simId";
    public static final String EXTRA_SIM_INDEX = "extra_sim_index";
    public static final String EXTRA_SIM_INSERTED = "extra_sim_inserted";
    public static final String EXTRA_SIM_ACTIVATE_STATUS = "extra_sim_inserted";
    public static final String EXTRA_SIM_PASS_TOKEN = "extra_sim_pass_token";

    /**
     * Key for the phone number being activated.
     */
    public static final String EXTRA_ACTIVATE_PHONE = "extra_activate_phone";

    /**
     * The account provided by other application
     */
    public static final String EXTRA_XIAOMI_ACCOUNT_USER_ID = "user_id";
    /**
     * Paired with EXTRA_XIAOMI_ACCOUNT_USER_ID to pass an account's name.
     */
    public static final String EXTRA_XIAOMI_ACCOUNT_NAME = "user_name";

    /**
     * The default phone number of SIM card
     */
    public static final String EXTRA_ACTIVATE_DEFAULT_PHONE_NUMBER = "extra_activate_default_phone_number";

    /**
     * Action and extra used to hand over a progress callback.
     */
    public static final String ACTION_SET_ACTIVATE_PROGRESS_CALLBACK = "com.xiaomi.action.ACTION_SET_ACTIVATE_PROGRESS_CALLBACK";
    public static final String EXTRA_CALLBACK = "EXTRA_CALLBACK";

    /**
     * Action sent when an activation SMS arrives, with its message id, sender address and a key
     * value as extras.
     */
    public static final String ACTION_ACTIVATION_SMS_RECEIVED = "com.xiaomi.action.ACTIVATION_SMS_RECEIVED";
    public static final String EXTRA_ACTIVATION_SMS_MSG_ID = "extra_msg_id";
    public static final String EXTRA_ACTIVATION_SMS_ADDRESS = "extra_address";
    public static final String EXTRA_ACTIVATION_SMS_VKEY1 = "extra_vkey1";

    /**
     * Action to request phone activation; failures and intro text travel in the two extras below.
     */
    public static final String ACTION_ACTIVATE_PHONE = "android.intent.action.XIAOMI_ACTIVATE_PHONE";
    public static final String EXTRA_ACTIVATE_ERROR_CODE = "extra_activate_err_code";
    public static final String EXTRA_ACTIVATE_INTRO = "extra_activate_intro";

    /**
     * The receiver maps this action's status extra to an event: 1 unactivated, 2 activating, 3
     * activated.
     */
    public static final String ACTION_ACTIVATE_STATUS_CHANGED = "com.xiaomi.action.ACTIVATE_STATUS_CHANGED";
    public static final String EXTRA_ACTIVATE_SOURCE = "extra_activate_source";
    public static final String EXTRA_ACTIVATE_REASON = "extra_activate_reason";
    public static final String EXTRA_ACTIVATE_PROMPT_ONLY = "extra_activate_prompt_only";
    public static final String EXTRA_ACTIVATE_PROMPT_RESPONSE = "extra_activate_prompt_extra";
    public static final String EXTRA_ACTIVATE_FEATURE_INDEX = "extra_activate_feature_index";

    /**
     * The action to notify MiCloud SIM state changed
     */
    public static final String ACTION_MICLOUD_SIM_STATE_CHANGED = "com.xiaomi.action.MICLOUD_SIM_STATE_CHANGED";

    /**
     * 结果返回的方式，由调用方使用这个key传参
     */
    public static final String EXTRA_ACTIVATE_METHOD = "extra_activate_method";
}
