/*
 * Forwards app start, sign-in, account progress and successful payments to several analytics
 * libraries. Every library except the Facebook helper is called only when its configuration value,
 * read by name through XDHelper.getThirdParty, is non-empty, so an app turns a tracker off by
 * leaving its entry blank. IabPayment.finishPay calls paymentSuccess after the server has
 * confirmed a purchase.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import it.partytrack.sdk.Track;

import java.util.HashMap;
import java.util.Map;

public class ThirdParty{

    //tyrantdb gamid
    public final static String CONFIG_TYRANTDB_ID = "txwysdk_tyrant";
    /**
     * These constants name configuration entries; the ones read in this class are looked up
     * through XDHelper.getThirdParty.
     */
    public final static String CONFIG_XINDONG_GAME = "txwysdk_xindong";
    public final static String CONFIG_GOOGLE_TRACKER = "ga_trackingId";
    public final static String CONFIG_APPSFLYER_ID = "txwysdk_appflyer";
    public final static String CONFIG_PARTY_ID ="txwysdk_party_id";
    public final static String CONFIG_PARTY_KEY ="txwysdk_party_key";
    public final static String CONFIG_PAYMENT_SK_KEY ="txwysdk_sk";
    public final static String CONFIG_FACEBOOK_APP_ID = "facebook_app_id";
    public final static String CONFIG_TXWYSDK_HOST = "txwysdk_host";
    public final static String CONFIG_TXWYSDK_PAY_HOST = "txwysdk_pay_host";
    public final static String CONFIG_TXWYSDK_SERVICE_CENTER_HOST = "txwysdk_service_center_host";
    public final static String CONFIG_TXWYSDK_FORGET_PASSWORD_HOST = "txwysdk_forget_password_host";
    public final static String CONFIG_TXWYSDK_USER_CENTER_HOST = "txwysdk_user_center_host";
    public final static String CONFIG_TXWYSDK_THIRD_PAY_HOST = "txwysdk_third_pay_host";

    /**
     * PartyTrack starts only when both its id and key are set, and the id must be a decimal
     * integer or Integer.parseInt throws.
     */
    static void startUp(Activity ctx, String fuid) {
        //facebook
        AppEventsLogger.activateApp(ctx);
        //party track
        String partyID = XDHelper.getThirdParty(ctx,CONFIG_PARTY_ID);
        String partyKEY = XDHelper.getThirdParty(ctx,CONFIG_PARTY_KEY);
        if(partyID.length() > 0&&partyKEY.length() > 0) {
            Track.start(ctx, Integer.parseInt(partyID), partyKEY);
        }

        //TyrantDB
        String tyrantID = XDHelper.getThirdParty(ctx,CONFIG_TYRANTDB_ID);
        if(tyrantID.length() > 0) {
            TyrantdbGameTracker.init(ctx, tyrantID, fuid, null);
        }

        //AppsFlyer
        String AFDev = XDHelper.getThirdParty(ctx,CONFIG_APPSFLYER_ID);
        // Tracking starts on the application object, and an "install" event is sent on every call,
        // not only the first.
        if(AFDev.length() > 0) {
            AppsFlyerLib.getInstance().startTracking(ctx.getApplication(), AFDev);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("install", "install");
            AppsFlyerLib.getInstance().trackEvent(ctx, "install", eventValue);
        }
        //googleAnalytics
        String googleTracker = XDHelper.getThirdParty(ctx, CONFIG_GOOGLE_TRACKER);
        // Google Analytics gets a login event under the screen name "txwy" each time startUp runs.
        if(googleTracker.length() > 0) {
            Tracker tracker = GoogleAnalytics.getInstance(ctx).newTracker(googleTracker);
            tracker.setScreenName("txwy");
            tracker.send(new HitBuilders.EventBuilder().setCategory("login").setAction("login").setLabel("login_click").build());
        }
    }

    public static void didSignIn(Activity ctx) {
        // tyrantdb
        //判断当前游戏是否集成TyrantdbSdk
        String tyrantID = XDHelper.getThirdParty(ctx,CONFIG_TYRANTDB_ID);
        if(tyrantID.length() > 0) {
            // A full profile needs a non-empty name, a non-empty gender and a non-zero age; gender
            // "male" maps to male and any other value to female.
            if(SP.getString(ctx, Constants.FB_NAME,"").length() > 0 && SP.getString(ctx, Constants.FB_GENDER,"").length() > 0 && SP.getInt(ctx, Constants.FB_AGE, 0) != 0) {
            if(SP.getString(ctx, Constants.FB_GENDER,"").equals("male")) {
                TyrantdbGameTracker.setUser(SP.getInt(ctx, Constants.UID, 0) + "", TyrantdbGameTracker.TGTUserType.TGTTypeRegistered, TyrantdbGameTracker.TGTUserSex.TGTSexMale, SP.getInt(ctx, Constants.FB_AGE, 0), SP.getString(ctx, Constants.FB_NAME,""));
            }
            else {
                TyrantdbGameTracker.setUser(SP.getInt(ctx, Constants.UID, 0) + "", TyrantdbGameTracker.TGTUserType.TGTTypeRegistered, TyrantdbGameTracker.TGTUserSex.TGTSexFemale, SP.getInt(ctx, Constants.FB_AGE, 0), SP.getString(ctx, Constants.FB_NAME,""));
            }
            }
            else {
                // Without that profile the user is sent with unknown sex, age 0 and the stored
                // username; the user id is always the stored UID as text, which is "0" when none
                // is stored.
                TyrantdbGameTracker.setUser(SP.getInt(ctx, Constants.UID, 0) + "", TyrantdbGameTracker.TGTUserType.TGTTypeRegistered, TyrantdbGameTracker.TGTUserSex.TGTSexUnknown, 0, SP.getString(ctx, Constants.USERNAME,""));
            }
        }

        // facebook
        FacebookHelper.model().completedRegistration(ctx);

        // appfluer
        String AFDev = XDHelper.getThirdParty(ctx,CONFIG_APPSFLYER_ID);
        if(AFDev.length() > 0) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_registration_method", "");
            AppsFlyerLib.getInstance().trackEvent(ctx, "af_complete_registration", eventValue);
        }
    }

    /**
     * The server id and level go to TyrantDB, the level goes to AppsFlyer as af_level, and both go
     * to the Facebook helper.
     */
    public static void trackAccount(Activity ctx, String svrid, Integer level) {
        // tyrantdb
        //判断当前游戏是否集成TyrantdbSdk
        String tyrantID = XDHelper.getThirdParty(ctx,CONFIG_TYRANTDB_ID);
        if(tyrantID.length() > 0) {
            TyrantdbGameTracker.setServer(svrid);
            TyrantdbGameTracker.setLevel(level);
        }

        // appfluer
        String AFDev = XDHelper.getThirdParty(ctx,CONFIG_APPSFLYER_ID);
        if(AFDev.length() > 0) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_level", level);
            AppsFlyerLib.getInstance().trackEvent(ctx, "af_level_achieved", eventValue);
        }

        // facebook
        FacebookHelper.model().trackAccount(ctx, svrid, level);
        LogUtil.d("SDK", "set over");
    }

    static void willPayment(Context context, String productID) {
    }

    /**
     * The Facebook helper is called unconditionally, while the other libraries are called only
     * when configured.
     */
    public static void paymentSuccess(Activity ctx, String productID, Integer price,String orderid, String cur) {
        // facebook
        FacebookHelper.model().onChargeSuccess(ctx, price, cur);

        // party track
        String partyID = XDHelper.getThirdParty(ctx,CONFIG_PARTY_ID);
        // Unlike startUp, this checks only the PartyTrack id, not the key.
        if(partyID.length() > 0) {
            Track.payment(productID, price, cur, 1);
        }

        // tyrantdb
        //判断当前游戏是否集成TyrantdbSdk
        String tyrantID = XDHelper.getThirdParty(ctx,CONFIG_TYRANTDB_ID);
        if(tyrantID.length() > 0) {
            // TyrantDB receives the price multiplied by 100, so a price of 5 is sent as 500; the
            // other libraries receive the price unchanged.
            TyrantdbGameTracker.onChargeOnlySuccess(orderid, productID, price * 100, cur, 0L, "");
        }

        // appflusher
        String AFDev = XDHelper.getThirdParty(ctx, CONFIG_APPSFLYER_ID);
        if(AFDev.length() > 0) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_revenue", price);
            eventValue.put("af_content_type", productID);
            eventValue.put("af_content_id", productID);
            eventValue.put("af_currency", cur);
            AppsFlyerLib.getInstance().trackEvent(ctx, "af_purchase", eventValue);
        }

    }
}
