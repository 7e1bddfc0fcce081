/*
 * Signs users in through several account types, keeps the session in SP preferences, and opens
 * payment, support and user-center pages built from it. Each sign-in method reads the app id, key,
 * fuid and device id saved by setAppInfo, posts a signed form with HttpHelper on a new thread, and
 * passes the JSON back on the UI thread to processSignin. That method checks the response
 * signature and result code, then saveSP stores the session and alertDialog continues, possibly
 * after an update prompt, to loginCallback and loginSuccess. State lives in the model() instance,
 * CometOptions' static delegates and SP, so setAppInfo must run first.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;
import com.soldevel.passport.xdsdk.helper.http.RequestParams;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.wight.CustomProgressDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no session data of its own beyond mBaseAct; everything a later call needs is read back
 * from SP, so the methods can be called from different activities.
 */
public class CometPassport {
    private static final String TAG = "SDK CometPassport";
    /**
     * Mutable public static label that setAppInfo only writes to the debug log; nothing in this
     * class sends it to a server.
     */
    public static String SDK_Ver = "2017-6-1 16:00:00";
    /**
     * Activity passed to showSignIn; loginSuccess shows the store-review alert on it. It stays
     * null until showSignIn has run, and then the alert is skipped.
     */
    private Activity mBaseAct;
    /**
     * Backing field for model(). The UI-thread runnables call processSignin through this field,
     * not through the enclosing instance.
     */
    private static CometPassport m_obj = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CometPassport model() {
        if (m_obj != null) {
            return m_obj;
        } else {
            m_obj = new CometPassport();
            return m_obj;
        }
    }


    /**
     * Stores the app configuration, picks a default language, then starts a worker that looks up
     * the advertising ID and calls init. The configuration must be in SP before that worker
     * starts, because init reads APPID, APPKEY, FUID and DEVICEID from it.
     */
    public void setAppInfo(final Activity ctx, String appId, String AppKey, String fuid) {
        // Runs first so every later SP read in this method and in the worker sees the new app id,
        // key, fuid and device id.
        saveInit(ctx, appId, AppKey, fuid);

        // Only when no language has been saved is the option set to traditional Chinese, so a
        // saved language is kept across calls.
        if(SP.getString(ctx, Constants.LANGUAGE, "").isEmpty()) {
            CometOptions.lang = Locale.TRADITIONAL_CHINESE;
        }

        CometUtility.setDefaultLanguage(ctx);


        // 取得 facebook
        SP.putString(ctx, Constants.FACKBOOK_APP_ID, XDHelper.getThirdParty(ctx, "facebook_app_id"));

        // 取得 advertising id
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The ID is fetched once and cached, so later launches skip the lookup.
                    // getAdvertisingIdInfo blocks while it contacts Play services and may not be
                    // called on the main thread, which is why this runs on the worker.
                    if (SP.getString(ctx, Constants.ADVERTISING_ID, "").length() == 0) {

                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx.getApplicationContext());

                        SP.putString(ctx, Constants.ADVERTISING_ID, adInfo.getId());
                    }
                } catch (IOException e) {
                    // Unrecoverable error connecting to Google Play services (e.g.,
                    // the old version of the service doesn't support getting AdvertisingId).
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available entirely.
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    // Encountered a recoverable error connecting to Google Play services.
                    // (i.e., services aren't up to date with the version required by this library)
                    e.printStackTrace();
                }

                // Runs after the ID attempt whether it succeeded or not, since every catch only
                // prints. init makes a blocking HTTP post, so it has to stay on this worker rather
                // than the UI thread.
                init(ctx);
            }

        }).start();

        LogUtil.d(TAG, "sdk date:" + SDK_Ver);
        LogUtil.d(TAG, "sdk appid:" + appId);
        LogUtil.d(TAG, "Facebook Hash Key:" + CometUtility.getHashKey(ctx));
        // Runs on the calling thread right after the worker is started, without waiting for it, so
        // it may run before init has stored the server settings.
        ThirdParty.startUp(ctx, fuid);
        LogUtil.d(TAG, "setAppInfo over");
    }

    /**
     * Either signs the user back in from the saved session or opens MainActivity for a fresh
     * sign-in. It also records ctx as mBaseAct for loginSuccess.
     */
    public void showSignIn(Activity ctx, SDKTxwyPassport.SignInDelegete delegete) {
        this.mBaseAct = ctx;

        String sid = SP.getString(ctx, Constants.SID, "");
        String msg = SP.getString(ctx, Constants.LOGIN_MSG, "");

        // Stored before either branch because loginCallback calls it both on the fast path below
        // and after a later sign-in through processSignin.
        CometOptions.m_signin_delegete = delegete;

        // 有紀錄 sid && 距上次登入未超過 84600 秒, 直接登入遊戲
        if (!TextUtils.isEmpty(sid)) {
            Long nowData = System.currentTimeMillis() / 1000L;
            // Seconds since the last successful sign-in, whose TIMESTAMP saveSP writes. If none
            // was saved, the default 100 makes the gap roughly the current epoch time, far above
            // the limit, so the sign-in screen opens.
            Long spaceData = nowData - SP.getLong(ctx, Constants.TIMESTAMP, 100L);
            // Example: last sign-in stored 1,000,000 and now is 1,050,000, so the gap is 50,000,
            // not above 84600, and the saved session is reused; at 1,090,000 the gap of 90,000
            // sends the user to MainActivity.
            if (spaceData <= 84600) {
                // A non-empty XD_UNAME shows the welcome string; otherwise the LOGIN_MSG saved
                // from the last response is shown, which may be empty.
                if (!SP.getString(ctx, Constants.XD_UNAME, "").isEmpty()) {
                    XDHelper.showToast(ctx, ctx.getString(CometPassport.getIdentifier(ctx, "MSG_WELCOME", "string")));
                } else {
                    XDHelper.showToast(ctx, msg);
                }
                // Only the delegate is notified here; loginSuccess does not run, so no activity is
                // finished and no review alert appears on this path.
                CometPassport.model().loginCallback(ctx);
                return;
            }
        }

        Intent intent = new Intent(ctx, MainActivity.class);
        // Request code 1 identifies this launch in the caller's onActivityResult.
        ctx.startActivityForResult(intent, 1);
    }

    /**
     * Signs in again through the device endpoint with type xindong and the saved uid. registSubmit
     * calls it right after a partner registration succeeds.
     */
    public void signWithXDTwice(final Activity ctx) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();

        final String appkey = SP.getString(ctx, Constants.APPKEY, "");
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String device_id = SP.getString(ctx, Constants.DEVICEID, "");

        new Thread(new Runnable() {
            public void run() {
                // Kept and handed to processSignin, which puts it into the signature it checks, so
                // it must be the same value that went into the request.
                long timestamp = System.currentTimeMillis() / 1000L;
                // 0 when no uid is saved, for example right after clearSP has removed it.
                int uid = SP.getInt(ctx, Constants.UID, 0);
                String type = "xindong";
                // Locale.CHINESE keeps %d output in ASCII digits, which the signed body relies on.
                // Every string value except appid goes through CometUtility.urlencode.
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&uid=%d&type=%s&l=%s", appid, CometOptions.version, timestamp, CometUtility.urlencode(fuid), CometUtility.urlencode(device_id), CometUtility.urlencode(CometUtility.getIMEI(ctx)), CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)), uid, CometUtility.urlencode(type), CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));

                // Whatever setPost changes is done before signing, so getSig covers the final
                // body.
                post = CometUtility.setPost(ctx, post);

                String sig = CometUtility.getSig(post, appkey);
                // The sig is computed over everything before it and appended last, so it never
                // signs itself.
                post = post + "&sig=" + sig;
                // The trailing '?' stays in the address while the fields travel in the POST body.
                String url = String.format(Locale.CHINESE, "http://%s/api2/device?", CometOptions.getHost(ctx));
                // Blocking request, which is why it runs on this worker thread.
                final JSONObject json = HttpHelper.post(url, post);

                ctx.runOnUiThread(new Runnable() {
                    public void run() {
                        mDialog.dismiss();
                        // processSignin shows dialogs and toasts, so it is called here on the UI
                        // thread after the loading dialog is dismissed.
                        m_obj.processSignin(ctx, json, timestamp, "xindong", "", mDialog);
                    }
                });
            }
        }).start();
    }

    /**
     * 登入带入值
     *
     * @param ctx
     * @param username
     * @param password
     * @param captcha
     * @param captcha_identifier
     */
    public void signIn(final Activity ctx, final String username, final String password, final String captcha, final int captcha_identifier) {
        // The loading dialog is always created but only shown on the partner path; the own-server
        // path still dismisses it.
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        // The partner flag must be the string "true" and the username must not start with '@'. For
        // example "@user1" skips the partner service and signs in on the own server as "user1",
        // while "user1" with the flag set goes to the partner.
        if (XDHelper.getThirdParty(ctx, "txwysdk_xindong").equals("true") && username.indexOf("@") != 0) {
            mDialog.show();
        }


        new Thread() {
            @Override
            public void run() {

                // Same test as above, evaluated again on the worker to choose between the partner
                // login service and the own /api2/signin endpoint.
                if ((XDHelper.getThirdParty(ctx, "txwysdk_xindong").equals("true")) && username.indexOf("@") != 0) {

                    RequestParams params = new RequestParams();
                    params.put("data[User][username]", username);
                    params.put("data[User][password]", password);
                    params.put("data[User][remember_me]", "true");
                    params.put("captcha", "");
                    params.put("captcha_identifier", "" + captcha_identifier);
                    params.put("twoauth", "true");

                    // Booleans format as "true" and "false", so this sends remember_me=true and
                    // twoauth=false, together with the caller's captcha and identifier.
                    String post = String.format(Locale.CHINESE,
                            "data[User][username]=%s&data[User][password]=%s&data[User][remember_me]=%s&captcha=%s&captcha_identifier=%d&twoauth=%s",
                            CometUtility.urlencode(username),
                            CometUtility.urlencode(password),
                            true,
                            CometUtility.urlencode(captcha),
                            captcha_identifier,
                            false
                    );

                    // The credentials go in the query of an HTTPS GET; no sig is added on this
                    // path.
                    String url = "https://api.partner.example/users/loginService?" + post;

                    // Blocking GET on this worker; the JSON is handed to the UI thread below.
                    final JSONObject json = HttpHelper.get(url);
                    // the query holds the password, so only the address is logged
                    LogUtil.d(TAG, url.substring(0, url.indexOf('?')));
                    LogUtil.d(TAG, json.toString());

                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            try {
                                // A needCaptcha key plus an error text equal to the
                                // XD_SDK_MSG_CODE_FAILS string stores the entered credentials
                                // under the SP keys "username" and "password" and opens the
                                // captcha dialog for "login".
                                if (json.has("needCaptcha") && json.has("error") && json.getString("error").contentEquals(ctx.getString(CometPassport.getIdentifier(ctx, "XD_SDK_MSG_CODE_FAILS", "string")))) {
                                    SP.putString(ctx, "username", username);
                                    SP.putString(ctx, "password", password);
                                    XDCaptcha.getInstance(ctx).show("login");
                                }
                                // Only the presence of "ret" is tested, not its value.
                                if (json.has("ret")) {
                                    XDHelper.showToast(ctx, "网络链接失败");
                                }
                                // These checks are not exclusive: after the captcha or ret
                                // branches this still runs. An error with user -1 shows the
                                // server's text; otherwise the "user" value goes on to xinDong.
                                if (json.has("error") && json.get("user").equals(-1)) {
                                    XDHelper.showToast(ctx, json.getString("error"));
                                } else {
                                    // The partner's user value becomes the openid that xinDong
                                    // sends to the own server. A missing "user" key throws
                                    // JSONException and ends the handling with just a stack trace.
                                    xinDong(ctx, json.getString("user"), username, password);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else {
                    String m_appKey = SP.getString(ctx, Constants.APPKEY, "");
                    String m_appid = SP.getString(ctx, Constants.APPID, "");
                    String m_fuid = SP.getString(ctx, Constants.FUID, "");
                    String dev_id = SP.getString(ctx, Constants.DEVICEID, "");


                    long timestamp = System.currentTimeMillis() / 1000L;
                    // A leading '@' is stripped before sending, so "@user1" is posted as
                    // username=user1. binding=1 is fixed; every other string field except appid is
                    // URL-encoded.
                    String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&username=%s&password=%s&fuid=%s&device_id=%s&binding=1&imei=%s&mac=%s&l=%s",
                            m_appid,
                            CometOptions.version,
                            timestamp,
                            CometUtility.urlencode(username.indexOf("@") == 0 ? username.substring(1, username.length()) : username),
                            CometUtility.urlencode(password),
                            CometUtility.urlencode(m_fuid),
                            CometUtility.urlencode(dev_id),
                            CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                            CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                            CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, ""))
                    );

                    // As in the other signed requests, setPost runs first and the sig is appended
                    // last over the result.
                    post = CometUtility.setPost(ctx, post);

                    String sig = CometUtility.getSig(post, m_appKey);
                    post = post + "&sig=" + sig;
                    String url = String.format(Locale.CHINESE, "https://%s/api2/signin", CometOptions.getHost(ctx));
                    final JSONObject json = HttpHelper.post(url, post);
                    LogUtil.d(TAG, String.format("%s\r\n%s", url, json.toString()));

                    ctx.runOnUiThread(new Runnable() {
                        public void run() {
                            mDialog.dismiss();
                            // inType "txwy" is what saveSP stores as INTYPE for this path.
                            m_obj.processSignin(ctx, json, timestamp, "txwy", "", mDialog);
                        }
                    });
                }


            }
        }.start();

    }

    /**
     * Finishes a partner login by posting the openid and username to the own xindong endpoint.
     * Unlike the other requests, its sig comes from getSig(timestamp, appid, appkey), is placed
     * inside the body, and setPost is not applied.
     */
    private void xinDong(final Activity ctx, final String openid, final String username, final String password) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        final String appkey = SP.getString(ctx, Constants.APPKEY, "");
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        new Thread() {
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000L;
                // Derived only from the time, app id and key, so it does not cover the other
                // fields in the body.
                String sig = CometUtility.getSig(timestamp, appid, appkey);
                // Sent as an empty uid field.
                String uid = "";
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&sig=%s&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&uid=%s&openid=%s&username=%s&binding=1&l=%s",
                        appid, CometOptions.version, sig, timestamp, CometUtility.urlencode(fuid), CometUtility.urlencode(device_id), CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)), uid, openid,CometUtility.urlencode(username), CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
                String url = String.format(Locale.CHINESE, "http://%s/api/xindong?", CometOptions.getHost(ctx));
                final JSONObject json = HttpHelper.post(url, post);
                // The whole body, including the username, is written to the debug log.
                LogUtil.d(TAG, String.format("%s?%s\r\n%s", url, post, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    public void run() {
                        mDialog.dismiss();
                        // Handled like every other sign-in, with inType "xindong".
                        m_obj.processSignin(ctx, json, timestamp, "xindong", "", mDialog);
                    }
                });
            }
        }.start();
    }

    /**
     * 註冊帶入值
     *
     * @param ctx
     * @param username
     * @param password
     * @param confirm
     */
    public void registSubmit(final Activity ctx, final String username, final String password, final String confirm) {
        // Registers a new account, either with the partner service or on the own /api2/reg
        // endpoint, following the same '@' rule as signIn.
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        if ((XDHelper.getThirdParty(ctx, "txwysdk_xindong").equals("true")) && username.indexOf("@") != 0) {
            mDialog.show();
        }

        new Thread(new Runnable() {
            public void run() {
                // Partner path: the flag must be "true" and the username must not start with '@'.
                if (XDHelper.getThirdParty(ctx, "txwysdk_xindong").equals("true") && username.indexOf("@") != 0) {
                    String get = String.format(Locale.CHINESE, "username=%s&password=%s&confirm=%s",
                            CometUtility.urlencode(username),
                            CometUtility.urlencode(password),
                            CometUtility.urlencode(confirm)
                    );
                    String url = "https://api.partner.example/users/registerService?" + get;

                    final JSONObject json = HttpHelper.get(url);
                    // the query holds the password, so only the address is logged
                    LogUtil.d(TAG, url.substring(0, url.indexOf('?')));
                    LogUtil.d(TAG, json.toString());

                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            try {
                                // Success is action equal to "register". clearSP runs first and
                                // removes UID, so signWithXDTwice then posts uid=0.
                                if (json.has("action") && json.get("action").equals("register")) { // 成功注册
                                    clearSP(ctx);
                                    signWithXDTwice(ctx);
                                } else if (json.has("error") && json.get("user").equals(-1)) { // 错误消息
                                    XDHelper.showToast(ctx, json.getString("error"));
                                } else if (json.has("ret") && json.get("ret").equals(1)) { //網絡連接錯誤
                                    XDHelper.showToast(ctx, ctx.getResources().getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else {
                    String m_appKey = SP.getString(ctx, Constants.APPKEY, "");
                    String m_appid = SP.getString(ctx, Constants.APPID, "");
                    String m_fuid = SP.getString(ctx, Constants.FUID, "");
                    String dev_id = SP.getString(ctx, Constants.DEVICEID, "");

                    long timestamp = System.currentTimeMillis() / 1000L;
                    // Same field layout as the own-server sign-in, with the '@' prefix stripped
                    // the same way.
                    String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&username=%s&password=%s&fuid=%s&device_id=%s&binding=1&imei=%s&mac=%s&l=%s",
                            m_appid,
                            CometOptions.version,
                            timestamp,
                            CometUtility.urlencode(username.indexOf("@") == 0 ? username.substring(1, username.length()) : username),
                            CometUtility.urlencode(password),
                            CometUtility.urlencode(m_fuid),
                            CometUtility.urlencode(dev_id),
                            CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                            CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                            CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, ""))
                    );
                    post = CometUtility.setPost(ctx, post);

                    String sig = CometUtility.getSig(post, m_appKey);
                    post = post + "&sig=" + sig;
                    String url = String.format(Locale.CHINESE, "https://%s/api2/reg", CometOptions.getHost(ctx));
                    final JSONObject json = HttpHelper.post(url, post);
                    LogUtil.d(TAG, String.format("%s\r\n%s", url, json.toString()));
                    ctx.runOnUiThread(new Runnable() {
                        public void run() {
                            mDialog.dismiss();
                            // A successful registration is handled as a sign-in and stored with
                            // inType "txwy".
                            m_obj.processSignin(ctx, json, timestamp, "txwy", "", mDialog);
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Signs in as a guest with only device data and the saved uid, which is 0 when nothing is
     * saved.
     */
    public void signWithGuest(final Activity ctx) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        new Thread() {
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000L;
                int uid = SP.getInt(ctx, Constants.UID, 0);
                String post = String.format( Locale.CHINESE, "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&uid=%d&l=%s",
                        appid,
                        CometOptions.version,
                        timestamp, CometUtility.urlencode(fuid),
                        CometUtility.urlencode(device_id),
                        CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                        uid,
                        CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, ""))
                );
                String url = String.format(Locale.CHINESE, "http://%s/api2/guest", CometOptions.getHost(ctx));
                post = CometUtility.setPost(ctx, post);
                String sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                post = post + "&sig=" + sig;
                final JSONObject json = HttpHelper.post(url, post);
                LogUtil.d(TAG, String.format("%s?%s\r\n%s", url, post, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    public void run() {
                        mDialog.dismiss();
                        // inType "guest" is stored by saveSP on success.
                        m_obj.processSignin(ctx, json, timestamp, "guest", "", mDialog);
                    }
                });
            }
        }.start();
    }

    /**
     * Signs in with a Google account email. The email is saved to SP before the request and is
     * removed again only by clearSP.
     */
    public void signWithGoogle(final Activity ctx, final String mEmail) {
        SP.putString(ctx, Constants.EMAIL, mEmail);
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String dev_id = SP.getString(ctx, Constants.DEVICEID, "");
        new Thread(new Runnable() {
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000L;
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&email=%s&fuid=%s&device_id=%s&binding=1&imei=%s&mac=%s&l=%s",
                        appid,
                        CometOptions.version,
                        timestamp,
                        CometUtility.urlencode(mEmail),
                        CometUtility.urlencode(fuid),
                        CometUtility.urlencode(dev_id),
                        CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                        CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, ""))
                );
                post = CometUtility.setPost(ctx, post);
                String sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                post = post + "&sig=" + sig;
                String url = String.format(Locale.CHINESE, "http://%s/api2/google?", CometOptions.getHost(ctx));
                final JSONObject json = HttpHelper.post(url, post);
                LogUtil.d(TAG, String.format("%s?%s\r\n%s", url, post, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    public void run() {
                        mDialog.dismiss();
                        // The string "goggle" is what ends up in INTYPE; anything comparing INTYPE
                        // must use this spelling.
                        m_obj.processSignin(ctx, json, timestamp, "goggle", "", mDialog);
                    }
                });
            }
        }).start();
    }

    /**
     * FackBook 带入值
     *
     * @param ctx
     * @param id
     * @param accesstoken
     */
    public void signWithFb(final Activity ctx, final String id, final String accesstoken) {
        // Signs in with a Facebook user id and access token; the id is also passed to
        // processSignin as third_id.
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        final String m_fackbook_app_id = SP.getString(ctx, Constants.FACKBOOK_APP_ID, "");
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        new Thread(new Runnable() {
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000L;
                // fbid and fbappid are inserted as they are, while the access token and the device
                // fields are URL-encoded.
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fbid=%s&fuid=%s&device_id=%s&binding=1&imei=%s&mac=%s&accesstoken=%s&fbappid=%s&l=%s",
                        appid, CometOptions.version, timestamp, id, CometUtility.urlencode(fuid), CometUtility.urlencode(device_id), CometUtility.urlencode(CometUtility.getIMEI(ctx)), CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)), CometUtility.urlencode(accesstoken), m_fackbook_app_id, CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
                post = CometUtility.setPost(ctx, post);
                String sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                post = post + "&sig=" + sig;
                String url = String.format(Locale.CHINESE, "http://%s/api2/fb", CometOptions.getHost(ctx));
                final JSONObject json = HttpHelper.post(url, post);
                LogUtil.d(TAG, String.format("%s\r\n%s", url, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    public void run() {
                        mDialog.dismiss();
                        m_obj.processSignin(ctx, json, timestamp, "facebook", id, mDialog);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the third-party payment page through CometUtility.webView; no request is sent from
     * here. The payment delegate is stored in CometOptions before the page opens.
     */
    public void thirdPay(FragmentActivity ctx, String svrId, Integer golds, Double totalfee, String mark, Integer level, SDKTxwyPassport.PaymentListener delegete) {
        String appid = SP.getString(ctx, Constants.APPID, "");
        String language = SP.getString(ctx, Constants.LANGUAGE, "");
        int uid = SP.getInt(ctx, Constants.UID, 0);
        String uname = SP.getString(ctx, Constants.USERNAME, "");

        CometOptions.m_payment_delegete = delegete;

        // svrId, mark and uname are URL-encoded; appid and the language code are inserted
        // unchanged, and uid is the saved passport id or 0.
        String url = String.format(Locale.CHINESE, "http://%s/charge.ashx?t=%s&s=%s&mark=%s&level=%d&l=%s&username=%s&passportid=%d&source=sdk",
                CometOptions.getThirdPayHost(ctx),
                appid,
                CometUtility.urlencode(svrId),
                CometUtility.urlencode(mark),
                level,
                language,
                CometUtility.urlencode(uname),
                uid
        );

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        CometUtility.webView(ctx, bundle);
    }


    /**
     * Opens the bug-report page in a web view with the user's ids, a signature and encoded device
     * details. The server id passed in is saved to SP first.
     */
    public void bugReport(FragmentActivity ctx, String svrId, String nickname, String version) {
        SP.putString(ctx, Constants.SERVER_ID, svrId);
        long timestamp = System.currentTimeMillis() / 1000L;
        String appid = SP.getString(ctx, Constants.APPID, "");
        String uid = SP.getInt(ctx, Constants.UID, 0) + "";
        String uname = SP.getString(ctx, Constants.USERNAME, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String language = SP.getString(ctx, Constants.LANGUAGE, "");
        String xd_uname = SP.getString(ctx, Constants.XD_UNAME, "");
        String xd_uid = SP.getInt(ctx, Constants.XD_UID, 0) + "";

        // The signature is built from svrId, nickname, the time, appid, uid and uname.
        String sig = CometUtility.getBugReportSig(ctx, svrId, nickname, timestamp, appid, uid, uname);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Screen size as width_height in pixels, for example 1080_1920.
        String fbl = String.format(Locale.CHINESE, "%d_%d", displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Model, release and codename, for example "MODEL 9(REL)" on a release build.
        String os = String.format(Locale.CHINESE, "%s %s(%s)", Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.CODENAME);
        String cpu = String.format(Locale.CHINESE, "%s", Build.CPU_ABI);
        final ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        String deviceInfo = "";
        try {
            // Fields are joined with '|' and the whole string is URL-encoded as UTF-8 here, then
            // passed through CometUtility.urlencode again when the URL is built. mem is sent as 0.
            deviceInfo = URLEncoder.encode(String.format(Locale.CHINESE, "system=ANDROID|fbl=%s|deviceID=%s|fuid=%s|os=%s|cpu=%s|mem=%s|ver=%s",
                    fbl, DeviceHelper.getDeviceID(ctx), fuid, os, cpu, 0, version),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected to run; if it did, deviceInfo
            // would stay empty.
            e.printStackTrace();
        }
        final String m_info = deviceInfo;

        // The URL is assembled and the page opened from a new thread.
        new Thread() {
            @Override
            public void run() {
                // language is inserted unencoded, as are appid and uid; the other string
                // parameters go through CometUtility.urlencode.
                String url = String.format(Locale.CHINESE, "http://%s/?appid=%s&s=%s&uid=%s&uname=%s&nickname=%s&sig=%s&time=%d&i=%s&l=%s&xd_uname=%s&xd_uid=%s",
                        CometOptions.getServiceCenterHost(ctx),
                        appid,
                        CometUtility.urlencode(svrId),
                        uid,
                        CometUtility.urlencode(uname),
                        CometUtility.urlencode(nickname),
                        CometUtility.urlencode(sig),
                        timestamp,
                        CometUtility.urlencode(m_info),
                        language,
                        CometUtility.urlencode(xd_uname),
                        CometUtility.urlencode(xd_uid)
                );


                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                CometUtility.webView(ctx, bundle);
            }
        }.start();
    }

    /**
     * Same as bugReport but opens the user-center host, puts '?' directly after the host, and adds
     * the system locale as sysln to the device details.
     */
    public void userCenter(FragmentActivity ctx, String svrId, String nickname, String version) {
        SP.putString(ctx, Constants.SERVER_ID, svrId);
        long timestamp = System.currentTimeMillis() / 1000L;
        String appid = SP.getString(ctx, Constants.APPID, "");
        String uid = SP.getInt(ctx, Constants.UID, 0) + "";
        String uname = SP.getString(ctx, Constants.USERNAME, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String language = SP.getString(ctx, Constants.LANGUAGE, "");
        String xd_uname = SP.getString(ctx, Constants.XD_UNAME, "");
        String xd_uid = SP.getInt(ctx, Constants.XD_UID, 0) + "";

        String sig = CometUtility.getBugReportSig(ctx, svrId, nickname, timestamp, appid, uid, uname);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        String fbl = String.format(Locale.CHINESE, "%d_%d", displayMetrics.widthPixels, displayMetrics.heightPixels);
        String os = String.format(Locale.CHINESE, "%s %s(%s)", Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.CODENAME);
        String cpu = String.format(Locale.CHINESE, "%s", Build.CPU_ABI);
        final ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        Resources resources = ctx.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;
        String country = locale.getCountry();
        String language1 = locale.getLanguage();
        // Language and country of the current configuration, for example "zh_TW".
        String sysln = language1 + "_" + country;

        String deviceInfo = "";
        try {
            deviceInfo = URLEncoder.encode(String.format(Locale.CHINESE, "system=ANDROID|fbl=%s|deviceID=%s|fuid=%s|os=%s|cpu=%s|mem=%s|ver=%s|sysln=%s",
                    fbl, DeviceHelper.getDeviceID(ctx), fuid, os, cpu, 0, version, sysln),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String m_info = deviceInfo;

        new Thread() {
            @Override
            public void run() {
                String url = String.format(Locale.CHINESE, "http://%s?appid=%s&s=%s&uid=%s&uname=%s&nickname=%s&sig=%s&time=%d&i=%s&l=%s&xd_uname=%s&xd_uid=%s",
                        CometOptions.getUserCenterHost(ctx), appid,
                        CometUtility.urlencode(svrId),
                        uid,
                        CometUtility.urlencode(uname),
                        CometUtility.urlencode(nickname),
                        CometUtility.urlencode(sig),
                        timestamp,
                        CometUtility.urlencode(m_info),
                        language,
                        CometUtility.urlencode(xd_uname),
                        CometUtility.urlencode(xd_uid)
                );

                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                CometUtility.webView(ctx, bundle);
            }
        }.start();
    }

    /**
     * Builds the activity page address from the app id, server id, nickname and language and opens
     * it in the external browser via CometUtility.startBrower.
     */
    public void iLikeWithSvrID(Activity ctx, String svrId, String nickname) {
        String m_appid = SP.getString(ctx, Constants.APPID, "");
        String language = SP.getString(ctx, Constants.LANGUAGE, "");

        String url = "";

        try {
            url = String.format(Locale.CHINESE, "https://apps.portal.example/interfaces/fb_hd.aspx?appid=%s&svrid=%s&nickname=%s&l=%s",
                    m_appid,
                    CometUtility.urlencode(svrId),
                    CometUtility.urlencode(nickname),
                    language
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.d(TAG, "url:" + url);
        Uri uri = Uri.parse(url);
        CometUtility.startBrower(ctx, uri);
    }

    /**
     * Posts the device data and saved sid to /api2/init, stores the server's update and payment
     * settings, and shows an update dialog. It blocks on HttpHelper.post, so setAppInfo calls it
     * from its worker thread; the dialog is posted to the UI thread.
     */
    public void init(final Activity ctx) {
        long timestamp = System.currentTimeMillis() / 1000L;
        // The saved session id, or empty when signed out.
        String sid = SP.getString(ctx, Constants.SID, "");
        // Unlike the other bodies, ver is formatted with %s, and fuid and device_id are sent
        // without URL-encoding.
        String post = String.format( Locale.CHINESE, "appid=%s&ver=%s&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&sid=%s&l=%s",
                SP.getString(ctx, Constants.APPID, ""),
                CometOptions.version,
                timestamp,
                SP.getString(ctx, Constants.FUID, ""),
                SP.getString(ctx, Constants.DEVICEID, ""),
                CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                sid,
                CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, ""))
        );
        post = CometUtility.setPost(ctx, post);
        String url = String.format(Locale.CHINESE, "https://%s/api2/init", CometOptions.getHost(ctx));
        String sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
        post = post + "&sig=" + sig;

        final JSONObject json = HttpHelper.post(url, post);

        try {
            // When ret is empty and the response's sid is empty too, the local session is cleared
            // with clearSP. A missing ret or sid key throws JSONException, which skips every store
            // below and the update dialog.
            if (json.getString("ret").equals(""))
                if (TextUtils.isEmpty(json.getString("sid"))) {
                    clearSP(ctx);
                }
            // Parsed from toString, so both a number and a numeric string are accepted; a
            // non-numeric value throws NumberFormatException, which propagates out of init.
            if (json.has("update_code"))
                SP.putInt(ctx, Constants.UPDATE_CODE, Integer.parseInt(json.get("update_code").toString()));

            if (json.has("update_url"))
                SP.putString(ctx, Constants.UPDATE_URL, json.get("update_url").toString());

            if (json.has("update_msg"))
                SP.putString(ctx, Constants.UPDATE_MSG, json.get("update_msg").toString());

            if (json.has("pubkey"))
                SP.putString(ctx, Constants.PUBKEY, json.get("pubkey").toString());

            if (json.has("thirdpay"))
                SP.putInt(ctx, Constants.THIRD_PAY, json.getInt("thirdpay"));

            if (json.has("thirdpaylevel"))
                SP.putInt(ctx, Constants.THIRD_PAY_LEVEL, json.getInt("thirdpaylevel"));

            if (json.has("xd_uid"))
                SP.putInt(ctx, Constants.XD_UID, json.getInt("xd_uid"));

            if (json.has("web_payment_level"))
                SP.putInt(ctx, Constants.WEB_PAYMENT_LEVEL, json.getInt("web_payment_level"));

            // The dialog reads UPDATE_CODE back from SP, so a value stored by an earlier init
            // still shows the dialog when this response omits update_code.
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) != 0) {
                        // Code 1 offers the update with a confirm and a cancel button; code 2 only
                        // has the confirm button. setCanceledOnTouchOutside(false) blocks outside
                        // taps, but setCancelable(true) still lets Back close either dialog.
                        if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) == 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
                                    .setMessage(SP.getString(ctx, Constants.UPDATE_MSG, ""))
                                    .setCancelable(true)
                                    .setPositiveButton(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialoginterface, int i) {
                                            // Opens the saved UPDATE_URL in the browser.
                                            CometUtility.startBrower(ctx, Uri.parse(SP.getString(ctx, Constants.UPDATE_URL, "")));
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialoginterface, int i) {

                                        }
                                    });
                            AlertDialog mDialog = builder.create();
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.show();
                        } else if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) == 2) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
                                    .setMessage(SP.getString(ctx, Constants.UPDATE_MSG, ""))
                                    .setCancelable(true)
                                    .setPositiveButton(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialoginterface, int i) {
                                            CometUtility.startBrower(ctx, Uri.parse(SP.getString(ctx, Constants.UPDATE_URL, "")));
                                        }
                                    });
                            AlertDialog mDialog = builder.create();
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.show();
                        }
                    }
                }
            });

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Logged only after the response has been handled.
        LogUtil.d(TAG, String.format("%s?%s\r\n%s", url, post, json.toString()));


    }

    /**
     * Copies the session fields from a verified sign-in response into SP. Each field is written
     * only when present, so a missing one keeps its previous value; TIMESTAMP is written last and
     * is the time showSignIn measures its reuse window from.
     */
    private void saveSP(Activity ctx, JSONObject json, String inType, Long timestamp) {
        try {
            if (json.has("uid")) {
                SP.putInt(ctx, Constants.UID, json.getInt("uid"));
            }
            if (json.has("thirdpay"))
                SP.putInt(ctx, Constants.THIRD_PAY, json.getInt("thirdpay"));
            if (json.has("thirdpaylevel"))
                SP.putInt(ctx, Constants.THIRD_PAY_LEVEL, json.getInt("thirdpaylevel"));
            if (json.has("xd_uid")) {
                SP.putInt(ctx, Constants.XD_UID, json.getInt("xd_uid"));
            }
            if (json.has("web_payment_level"))
                SP.putInt(ctx, Constants.WEB_PAYMENT_LEVEL, json.getInt("web_payment_level"));
            if (json.has("username")) {
                SP.putString(ctx, Constants.USERNAME, json.getString("username"));
            }

            if (json.has("sid")) {
                SP.putString(ctx, Constants.SID, json.getString("sid"));
            }
            if (json.has("nickname")) {
                SP.putString(ctx, Constants.USERNAME, json.getString("username"));
            }
            if (json.has("isBindPhoneNum")) {
                SP.putBoolean(ctx, Constants.IS_BINDPHONENUM, json.getBoolean("isBindPhoneNum"));
            }
            if (json.has("pubkey")) {
                SP.putString(ctx, Constants.PUBKEY, json.getString("pubkey"));
            }
            if (json.has("msg")) {
                SP.putString(ctx, Constants.LOGIN_MSG, json.getString("msg"));
            }
            if (json.has("storeReview")) {
                SP.putInt(ctx, Constants.STORE_REVIEW, json.getInt("storeReview"));
            }
            // An empty inType leaves the previously stored sign-in type in place.
            if (!TextUtils.isEmpty(inType)) {
                SP.putString(ctx, Constants.INTYPE, inType);
            }
            // The request's own time, not the server's. Reached only if none of the reads above
            // threw; a wrong type, for example a non-numeric uid, skips it.
            SP.putLong(ctx, Constants.TIMESTAMP, timestamp);


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the stored session only; nothing is sent to the server and the sign-in delegate is
     * not called.
     */
    public void signOut(Activity ctx) {
        clearSP(ctx);
        LogUtil.d(TAG, "SIGN_OUT");
    }

    /**
     * Removes the session and account keys, including SID, which by itself turns off showSignIn's
     * fast path. App configuration, language, PUBKEY, LOGIN_MSG, the UPDATE_ values, TIMESTAMP and
     * the advertising ID are kept.
     */
    private void clearSP(Activity ctx) {
        SP.remove(ctx, Constants.NOTFIRST);
        SP.remove(ctx, Constants.INTYPE);
        SP.remove(ctx, Constants.THIRD_PAY);
        SP.remove(ctx, Constants.THIRD_PAY_LEVEL);
        SP.remove(ctx, Constants.GOGGLE_THIRDPAY);
        SP.remove(ctx, Constants.WEB_PAYMENT_LEVEL);
        SP.remove(ctx, Constants.SID);
        SP.remove(ctx, Constants.USERNAME);
        SP.remove(ctx, Constants.UID);
        SP.remove(ctx, Constants.PASSPORT);
        SP.remove(ctx, Constants.IS_BINDPHONENUM);
        SP.remove(ctx, Constants.XD_UID);
        SP.remove(ctx, Constants.XD_UNAME);
        SP.remove(ctx, Constants.INVITER_UID);
        SP.remove(ctx, Constants.EMAIL);
        SP.remove(ctx, Constants.STORE_REVIEW);
    }

    /**
     * Returns the saved session as SDKTxwyPassportInfo, or null when no uid is stored. isGuest is
     * always false, even after signWithGuest.
     */
    public SDKTxwyPassportInfo getPassportInfo(Activity ctx) {
        // A null ctx is only logged; execution continues to the SP read.
        if (ctx == null) {
            LogUtil.d(TAG, "ctx == null");
        }

        // A stored or default uid of 0 is treated as signed out.
        if (SP.getInt(ctx, Constants.UID, 0) == 0)
            return null;

        SDKTxwyPassportInfo m_passport_info = new SDKTxwyPassportInfo();
        m_passport_info.sid = SP.getString(ctx, Constants.SID, "");
        m_passport_info.uid = SP.getInt(ctx, Constants.UID, 0);
        m_passport_info.uname = SP.getString(ctx, Constants.USERNAME, "");
        m_passport_info.isGuest = false;
        m_passport_info.isBindPhoneNum = SP.getBoolean(ctx, Constants.IS_BINDPHONENUM, false);
        LogUtil.d(TAG, "getPassportInfo");
        return m_passport_info;
    }

    /**
     * Writes the app id, key, fuid, device id and the facebook_app_id string resource to SP. That
     * resource must exist: getIdentifier returns 0 for an unknown name and getString(0) throws
     * Resources.NotFoundException. setAppInfo later overwrites the Facebook entry with
     * XDHelper.getThirdParty's value.
     */
    private void saveInit(Activity ctx, String appId, String AppKey, String fuid) {
        String m_fackbook_app_id = ctx.getString(CometPassport.getIdentifier(ctx, "facebook_app_id", "string"));
        String dev_id = DeviceHelper.getDeviceID(ctx);
        SP.putString(ctx, Constants.APPID, appId);//appid
        SP.putString(ctx, Constants.APPKEY, AppKey);//appkey
        SP.putString(ctx, Constants.FUID, fuid);//fuid
        SP.putString(ctx, Constants.DEVICEID, dev_id);//device id
        SP.putString(ctx, Constants.FACKBOOK_APP_ID, m_fackbook_app_id);//fackbook app id
    }

    /**
     * Looks up a resource id by name and type in the app's own package; Resources.getIdentifier
     * returns 0 when nothing matches.
     */
    public static int getIdentifier(Activity ctx, String name, String defType) {
        return ctx.getApplicationContext().getResources().getIdentifier(name, defType, ctx.getPackageName());
    }

    /**
     * Turns a sign-in response into either an error message or a stored session. ret, msg, sign
     * and time are required in every response; uid, username, pid and passport only when ret means
     * success. The request's own timestamp is needed to check the signature.
     */
    private void processSignin(final Activity ctx, JSONObject json, final long timestamp, final String inType,
            final String third_id, final Dialog mDialog) {
        String uid = "";
        String uname = "";
        String pid;
        String passport;
        String ret;
        int retCode;
        String msg;
        String sign;
        String time;
        try {
            pid = "";
            passport = "";

            // An empty ret counts as success (code 0) and also sets IS_ALERT_GUEST_LOGIN; any
            // other value must parse as an integer.
            ret = json.get("ret").toString();
            if (ret.length() == 0) {
                retCode = 0;
                SP.putBoolean(ctx, Constants.IS_ALERT_GUEST_LOGIN, true);
            } else {
                retCode = Integer.parseInt(ret);
            }
            msg = json.get("msg").toString();
            sign = json.get("sign").toString();
            time = json.get("time").toString();
            // For failures uid, uname, pid and passport stay empty strings, and the signature
            // check below uses them that way.
            if (retCode == 0) {
                uid = json.get("uid").toString();
                uname = json.get("username").toString();
                pid = json.get("pid").toString();
                passport = json.get("passport").toString();
            }
        } catch (NumberFormatException | JSONException e1) {
            // A missing key or non-numeric ret ends here with the network-failure toast; nothing
            // is saved and the delegate is not called.
            XDHelper.showToast(ctx, ctx.getResources().getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
            e1.printStackTrace();
            return;
        }
        // verify the response signature
        final String info = String.format(Locale.CHINESE, "%d%s%s%s%s%s%s", timestamp, time, ret, uid, uname, pid,
                passport);
        // Worked example: request time 1500000000, server time "1500000002", ret "0", uid "42",
        // username "user1", pid "7", passport "p" give info "15000000001500000002042user17p". Its
        // MD5 with the fixed salt appended is hashed again, and that result must equal the
        // response's sign.
        String step1 = String.format(Locale.CHINESE, "%s%s", CometUtility.md5(info), "YOUR_SIGN_SALT");
        final String step2 = CometUtility.md5(step1);
        // On mismatch only an error toast appears; the response's code and fields are ignored
        // entirely.
        if (!step2.equals(sign)) {
            XDHelper.showToast(ctx, ctx.getString(CometPassport.getIdentifier(ctx, "ERROR_SIGNAUTH_FAILED", "string")));
            return;
        } else {
            // Code 92001 shows ERROR_QUIT_INFO, and confirming ends the whole process with
            // System.exit(0).
            if (retCode == 92001) {
                new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(ctx.getString(CometPassport.getIdentifier(ctx, "ERROR_QUIT_INFO", "string"))).setPositiveButton(
                        ctx.getString(CometPassport.getIdentifier(ctx, "ERROR_CONFIRM", "string")),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        }).create().show();
                return;
            } else if (retCode == 32203) {
                // Code 32203 shows the server's msg with an ok button that does nothing further;
                // no session is stored.
                new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(msg).setPositiveButton("ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
                return;
            } else if (retCode != 0) {
                // Any other nonzero code shows the server message as a toast and stops.
                try {
                    XDHelper.showToast(ctx, json.get("msg").toString());
                    return;
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return;
                }
            }
        }
        // Saved before alertDialog so that anything the delegate reads through getPassportInfo
        // already sees the new uid, sid and username.
        saveSP(ctx, json, inType, timestamp);
        alertDialog(ctx, msg);
    }

    /**
     * Uses the UPDATE_ values stored by init to decide how a successful sign-in finishes. Code 0
     * completes at once; code 1 completes after either button, the confirm button also opening the
     * update URL; code 2 only opens the URL and never calls loginCallback or loginSuccess. Any
     * other code does nothing.
     */
    private void alertDialog(final Activity ctx, final String msg) {
        int m_update_code = SP.getInt(ctx, Constants.UPDATE_CODE, 0);
        final String m_update_url = SP.getString(ctx, Constants.UPDATE_URL, "");
        final String m_update_msg = SP.getString(ctx, Constants.UPDATE_MSG, "");

        if (m_update_code == 0) {
            m_obj.loginCallback(ctx);
            m_obj.loginSuccess(ctx, msg);
        } else if (m_update_code == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
                    .setMessage(m_update_msg)
                    .setCancelable(true)
                    .setPositiveButton(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                            CometUtility.startBrower(ctx, Uri.parse(m_update_url));
                            m_obj.loginCallback(ctx);
                            m_obj.loginSuccess(ctx, msg);
                        }
                    })
                    .setNegativeButton(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_CANCEL", "string")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                            m_obj.loginCallback(ctx);
                            m_obj.loginSuccess(ctx, msg);
                        }
                    });
            AlertDialog mDialog = builder.create();
            // Outside taps are ignored, but setCancelable(true) means Back closes the dialog
            // without running either button, so the sign-in is left unfinished.
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        } else if (m_update_code == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
                    .setMessage(m_update_msg)
                    .setCancelable(true)
                    .setPositiveButton(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                            CometUtility.startBrower(ctx, Uri.parse(m_update_url));
                        }
                    });
            AlertDialog mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }
    }

    /**
     * Notifies the delegate that showSignIn stored in CometOptions; both the fast path in
     * showSignIn and alertDialog reach it.
     */
    public void loginCallback(Activity ctx) {
        LogUtil.d(TAG, "sdk txwyDidPassport start");
        CometOptions.m_signin_delegete.txwyDidPassport();
        LogUtil.d(TAG, "sdk txwyDidPassport end");
    }

    /**
     * Finishes the sign-in: a store-review alert on mBaseAct when STORE_REVIEW is 1, then ctx is
     * finished and a toast shown.
     */
    private void loginSuccess(Activity ctx, String msg) {
        // 审核版
        if (mBaseAct != null && SP.getInt(mBaseAct, Constants.STORE_REVIEW, 0) == 1) {
            // Shown on mBaseAct rather than ctx, which is finished next.
            XDHelper.showReviewAlert(mBaseAct, false);
        }

        if (ctx != null) {
            ctx.finish();
        }

        // Same choice as showSignIn's fast path: the welcome string when XD_UNAME is set,
        // otherwise the msg from this response.
        if (!SP.getString(ctx, Constants.XD_UNAME, "").isEmpty()) {
            XDHelper.showToast(ctx, ctx.getString(CometPassport.getIdentifier(ctx, "MSG_WELCOME", "string")));
        }
        else {
            XDHelper.showToast(ctx, msg);
        }
    }
}
