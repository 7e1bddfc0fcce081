/*
 * Mutable static fields shared across the SDK, plus host getters that ask XDHelper.getThirdParty
 * on every call, so nothing is cached here and a changed setting shows on the next call.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;

import com.soldevel.passport.sdk.SDKTxwyPassport;

import java.util.Locale;

/**
 * SDK-wide state: protocol version, current language, the pending delegates, and the server
 * hosts, each read from its setting (ThirdParty.CONFIG_TXWYSDK_*).
 */
public class CometOptions {
    public static int version = 3;
    /**
     * Starts as traditional Chinese; CometUtility.setLanguage overwrites it with the locale it
     * applies.
     */
    public static Locale lang = Locale.TRADITIONAL_CHINESE;
    public static SDKTxwyPassport.SignInDelegete m_signin_delegete = null;
    /**
     * Set by passportShowPayOptions before it starts MainActivity, because a listener object
     * cannot travel in the intent.
     */
    public static SDKTxwyPassport.PaymentListener m_payment_delegete = null;

    public static String getHost(Activity ctx) {
        return XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_TXWYSDK_HOST);
    }

    public static String getPayHost(Activity ctx) {
        return XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_TXWYSDK_PAY_HOST);
    }

    public static String getThirdPayHost(Activity ctx) {
        return XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_TXWYSDK_THIRD_PAY_HOST);
    }

    public static String getServiceCenterHost(Activity ctx) {
        return XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_TXWYSDK_SERVICE_CENTER_HOST);
    }

    public static String getUserCenterHost(Activity ctx) {
        return XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_TXWYSDK_USER_CENTER_HOST);
    }

    public static String getForgetPasswordHost(Activity ctx) {
        return XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_TXWYSDK_FORGET_PASSWORD_HOST);
    }
}
