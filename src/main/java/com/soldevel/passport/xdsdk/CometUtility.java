/*
 * Static helpers shared by the SDK: URL encoding and MD5 request signatures, device identifiers
 * and the signing key hash, language switching, showing web pages in a fragment, and the dialog
 * choosing between Google Play and third-party payment. Language codes and locales live in two
 * parallel arrays read by index.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.fragment.WebViewsShow;
import com.soldevel.passport.xdsdk.utils.SP;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class CometUtility {
    /**
     * Parallel to LANG_LOCALES: index i pairs a code with its locale, so both arrays must keep the
     * same length and order.
     */
    private static final String[] LANG_CODES = {"tw", "cn", "en", "kr", "jp"};
    private static final Locale[] LANG_LOCALES = {Locale.TRADITIONAL_CHINESE, Locale.SIMPLIFIED_CHINESE,
            Locale.ENGLISH, Locale.KOREAN, Locale.JAPANESE};

    public static String urlencode(String s) {
        // Null becomes an empty string, so built requests never contain the text "null".
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking makes the byte unsigned and %02x pads to two digits: byte -1 gives "ff",
                // 10 gives "0a". A fixed locale keeps the digits ASCII on any device.
                sb.append(String.format(Locale.CHINESE, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // MD5 and UTF-8 are required on every Java platform, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs a request body with the app key.
     */
    public static String getSig(String post, String appkey) {
        // MD5 of the body followed by the key: post "a=1", key "k" signs "a=1k".
        return md5(post + appkey);
    }

    public static String getSig(long timestamp, String appid, String appkey) {
        // Timestamp in decimal, then appid, then appkey: 1000, "7", "k" signs "10007k".
        return md5(String.format(Locale.CHINESE, "%d%s%s", timestamp, appid, appkey));
    }

    public static String getBugReportSig(Activity ctx, String svrId, String nickname, long timestamp,
            String appid, String uid, String uname) {
        // Fields are joined with no separator in this order, ending with the stored app key, or an
        // empty string when none is stored.
        return md5(String.format(Locale.CHINESE, "%s%s%d%s%s%s%s", svrId, nickname, timestamp, appid, uid,
                uname, SP.getString(ctx, Constants.APPKEY, "")));
    }

    /**
     * Adds the advertising id that start-up collected to a request.
     */
    public static String setPost(Context ctx, String post) {
        // The parameter is added even when no id is stored, as "&adid=".
        return post + "&adid=" + urlencode(SP.getString(ctx, Constants.ADVERTISING_ID, ""));
    }

    public static String getIMEI(Context ctx) {
        try {
            // Without phone-state permission this throws SecurityException, and an empty string is
            // returned.
            String imei = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getLocalMacAddress(Context ctx) {
        try {
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * Base64 SHA-1 of the app's signing certificate, the key hash Facebook asks for.
     */
    public static String getHashKey(Activity ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                // Returns inside the loop, so only the first signing certificate is hashed; "SHA"
                // is SHA-1.
                for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Empty when the package has no signatures or the lookup fails.
        return "";
    }

    /**
     * The Google Play public key that the passport server sent.
     */
    public static String getIABPubkey(Context ctx) {
        return SP.getString(ctx, Constants.PUBKEY, "");
    }

    /**
     * Applies the stored language, or stores the code of CometOptions.lang when none is stored.
     */
    public static void setDefaultLanguage(Activity ctx) {
        String code = SP.getString(ctx, Constants.LANGUAGE, "");
        // Runs only while no code is stored and stops at the first match; if CometOptions.lang is
        // none of the five locales, setLanguage is called with an empty code.
        for (int i = 0; code.isEmpty() && i < LANG_LOCALES.length; i++) {
            if (LANG_LOCALES[i].equals(CometOptions.lang)) {
                code = LANG_CODES[i];
            }
        }
        setLanguage(ctx, code);
    }

    public static void setLanguage(Activity ctx, String langID) {
        // Stored as given, before mapping, so an unknown code is kept as is.
        SP.putString(ctx, Constants.LANGUAGE, langID);
        // Unknown codes become a plain Locale of that code; "cn" maps to SIMPLIFIED_CHINESE
        // through the loop.
        Locale locale = new Locale(langID);
        for (int i = 0; i < LANG_CODES.length; i++) {
            if (LANG_CODES[i].equals(langID)) {
                locale = LANG_LOCALES[i];
            }
        }
        CometOptions.lang = locale;
        // Both the activity's and the application's resources are updated, so strings loaded
        // through either context follow the new language.
        applyLocale(ctx.getResources(), locale);
        applyLocale(ctx.getApplicationContext().getResources(), locale);
    }

    private static void applyLocale(Resources res, Locale locale) {
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Shows the web page of bundle's "url" in fl_content, on the UI thread, with a back-stack
     * entry.
     */
    public static void webView(final FragmentActivity ctx, final Bundle bundle) {
        // Fragment transactions must run on the main thread, so this may be called from any
        // thread.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebViewsShow webShow = new WebViewsShow();
                webShow.setArguments(bundle);
                FragmentTransaction transaction = ctx.getSupportFragmentManager().beginTransaction();
                // The container is found by name at run time, so the current layout must hold a
                // view with id fl_content.
                transaction.replace(XDHelper.getIdentifier(ctx, "fl_content", "id"), webShow);
                // With the back-stack entry, Back returns to the fragment that was there before.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    public static void startBrower(Activity ctx, Uri uri) {
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Lets the player pay through Google Play or on the third-party charge page.
     */
    public static void passportShowPayOptions(final Activity ctx, final String productid, final String svrId,
            final String mark, final int level, final SDKTxwyPassport.PaymentListener delegete) {
        String[] options = {ctx.getString(XDHelper.getIdentifier(ctx, "PAY_OPTIONS_GOOGLE", "string")),
                ctx.getString(XDHelper.getIdentifier(ctx, "PAY_OPTIONS_THIRD", "string"))};
        new AlertDialog.Builder(ctx)
                .setTitle(ctx.getString(XDHelper.getIdentifier(ctx, "PAY_OPTIONS_TITLE", "string")))
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which follows the order of options: 0 is Google Play, 1 the third-party
                        // page.
                        if (which == 0) {
                            IabPayment.payWithProductID(ctx, productid, svrId, mark, level, delegete);
                        } else {
                            CometOptions.m_payment_delegete = delegete;
                            Intent intent = new Intent(ctx, MainActivity.class);
                            intent.putExtra("type", "thirdPay");
                            intent.putExtra("svrId", svrId);
                            intent.putExtra("mark", mark);
                            intent.putExtra("level", level);
                            // MainActivity reads the "type" extra to open the third-party payment,
                            // with request code 1.
                            ctx.startActivityForResult(intent, 1);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Runs only when the dialog is cancelled, by Back or a touch outside, not
                        // when an option is picked.
                        delegete.onCancel();
                    }
                })
                .show();
    }
}
