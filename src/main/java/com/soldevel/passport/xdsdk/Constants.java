/*
 * Key strings under which the SDK reads and writes its SharedPreferences values. The values, not
 * the constant names, are what is stored, so changing a value loses whatever was saved under the
 * old key, while renaming a constant is harmless. Blank lines split the keys into groups. In this
 * code APPKEY feeds getBugReportSig, ADVERTISING_ID is appended by setPost, PUBKEY supplies the
 * Google Play key and LANGUAGE keeps the chosen language code.
 */
package com.soldevel.passport.xdsdk;

/**
 * Key names in the SDK's SharedPreferences file (see utils.SP).
 */
public class Constants {
    public static final String APPID = "appid";
    /**
     * Read by CometUtility.getBugReportSig, which signs with an empty key when none is stored.
     */
    public static final String APPKEY = "appkey";
    public static final String FUID = "fuid";
    public static final String DEVICEID = "device_id";
    /**
     * Read by CometUtility.setPost and appended to requests as adid.
     */
    public static final String ADVERTISING_ID = "advertising_id";
    public static final String FACKBOOK_APP_ID = "facebook_app_id";
    /**
     * Holds a code from LANG_CODES such as "tw" or "en"; an empty value makes setDefaultLanguage
     * fall back to CometOptions.lang.
     */
    public static final String LANGUAGE = "language";
    public static final String TERMS_AGREE = "terms_agree";

    public static final String SID = "sid";
    public static final String UID = "uid";
    public static final String USERNAME = "uname";
    public static final String PASSPORT = "passport";
    public static final String INTYPE = "intype";
    public static final String TIMESTAMP = "timestamp";
    public static final String LOGIN_MSG = "login_msg";
    public static final String NOTFIRST = "notfirst";
    public static final String IS_ALERT_GUEST_LOGIN = "is_alert_guest_login";
    public static final String IS_BINDPHONENUM = "is_bindphonenum";
    public static final String INVITER_UID = "inviter_uid";
    public static final String EMAIL = "email";
    public static final String XD_UID = "xd_uid";
    public static final String XD_UNAME = "xd_uname";
    public static final String SERVER_ID = "server_id";

    public static final String FACEBOOK_ID = "facebook_id";
    public static final String ASSCESS_TOKEN = "access_token";
    public static final String FB_NAME = "fb_name";
    public static final String FB_GENDER = "fb_gender";
    public static final String FB_AGE = "fb_age";

    public static final String UPDATE_CODE = "update_code";
    public static final String UPDATE_URL = "update_url";
    public static final String UPDATE_MSG = "update_msg";
    /**
     * Read by CometUtility.getIABPubkey; the helper returns an empty key while nothing is stored
     * here.
     */
    public static final String PUBKEY = "pubkey";
    public static final String THIRD_PAY = "thirdpay";
    public static final String THIRD_PAY_LEVEL = "thirdpaylevel";
    public static final String GOGGLE_THIRDPAY = "google_thirdpay";
    public static final String WEB_PAYMENT_LEVEL = "web_payment_level";
    public static final String STORE_REVIEW = "store_review";
    public static final String SHOW_REVIEW_DIALOG_HISTORY_TIME = "show_review_dialog_history_time";

    public static final String ROLE_CREATE = "role_create";
    public static final String ROLE_LEVEL = "role_level";
    public static final String ROLE_TUTORIAL = "role_tutorial";
    public static final String ROLE_ACHIEVEMENT = "role_achievement";
}
