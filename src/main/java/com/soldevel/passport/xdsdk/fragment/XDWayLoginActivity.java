/*
 * Shows a sign-in screen with account, guest, Google and Facebook login. When launched with a
 * non-empty "type" extra it hides that screen and goes straight to CometPassport's bug report,
 * user center or third-party pay flow. onCreate picks the layout from a third-party setting, then
 * either runs the requested flow or wires the buttons, and pushes a terms fragment when the stored
 * language is "kr" and terms are not yet agreed. Clicks go through onClick to the login helpers,
 * and onResume signs a stored session in again by its saved login type.
 */
package com.soldevel.passport.xdsdk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.DeviceHelper;
import com.soldevel.passport.xdsdk.FacebookHelper;
import com.soldevel.passport.xdsdk.GoogleHelper;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.Locale;

/**
 * Implements OnClickListener so one onClick method serves every button, telling them apart by
 * resource id.
 */
public class XDWayLoginActivity extends FragmentActivity implements View.OnClickListener{

    static final String TAG ="XDWayLoginActivity";
    /**
     * Holds the latest fragment transaction; onCreate and gotoLogin each start a fresh one and
     * commit it straight away.
     */
    FragmentTransaction transaction;
    ImageView fblogin;
    ImageView gglogin;
    ImageView yklogin;
    ImageView xdlogin;
    RelativeLayout close;
    RelativeLayout main;
    ImageView logo;
    TextView forgetPwd;
    /**
     * Replaced by a new instance on every account-login click; nothing reads it afterwards.
     */
    XDLoginFragment xdloginfragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //全屏显示.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Runs before setContentView, so any locale it applies is already set when the layout
        // inflates; "en" is used if no language is stored.
        CometUtility.setLanguage(this, SP.getString(this, Constants.LANGUAGE,"en"));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Only the exact value "true" picks txwy_main; any other value picks
        // txwy_retrieve_account, and either layout must supply every id looked up below.
        if (XDHelper.getThirdParty(this, "txwysdk_xindong").equals("true")){
            setContentView(XDHelper.getIdentifier(this,"txwy_main","layout"));
        }else{
            setContentView(XDHelper.getIdentifier(this,"txwy_retrieve_account","layout"));
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Action mode: rl_main is hidden and no listeners or Facebook setup happen; a type other
        // than the three checked below only hides the view.
        if(bundle!=null && bundle.getString("type","").length()>0){
            RelativeLayout view = findViewById(XDHelper.getIdentifier(this, "rl_main","id"));
            view.setVisibility(View.GONE);
            String log_type = bundle.getString("type","");
            if(log_type.equals("bugReport")){
                CometPassport.model().bugReport(this,bundle.getString("svrId"),bundle.getString("nickname"), bundle.getString("version"));
            }
            if(log_type.equals("userCenter")){
                CometPassport.model().userCenter(this,bundle.getString("svrId"),bundle.getString("nickname"),bundle.getString("version"));
            }

            if(log_type.equals("thirdPay")){
                // Amount-like arguments are fixed at 0 and 0.0 here, and a missing "level" extra
                // reads as 0.
                CometPassport.model().thirdPay(this,bundle.getString("svrId"),0, 0.0,bundle.getString("mark"),bundle.getInt("level"), CometOptions.m_payment_delegete);
            }

        }else{

            // Must run before initListener, which attaches listeners to the fields this fills.
            initView();

            initListener();

            // Only initialized in login mode, which is the mode where the Facebook button can
            // start a login whose result reaches onActivityResult.
            FacebookHelper.model().onCreate(this, savedInstanceState);

            // Korean-language users who have not agreed see the terms fragment over fl_content
            // before anything else.
            if (SP.getString(this, Constants.LANGUAGE, "").equals("kr") && !SP.getBoolean(this, Constants.TERMS_AGREE, false)) {
                XDTermsFragment terms=new XDTermsFragment();
                FragmentManager fm = getSupportFragmentManager();
                transaction=fm.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.replace(XDHelper.getIdentifier(this, "fl_content", "id"), terms);
                // Putting it on the back stack lets a back press pop the terms page.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }



    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Google helper sees every result first; the Facebook check runs after it, and its
        // return ends the method with nothing left to skip.
        GoogleHelper.onActivityResult(this,requestCode, resultCode, data);
        if (FacebookHelper.model().onActivityResult(this, requestCode, resultCode, data)) {
            return;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Blocks rapid repeat taps for the login, close and forget-password buttons, but the logo
        // check below sits outside it so quick taps still add to its count.
        if (!XDHelper.isDoubleClick()){

            if (id == XDHelper.getIdentifier(this, "iv_login", "id")){
                //小动物登录
                gotoLogin();
            }else if (id == XDHelper.getIdentifier(this, "iv_guest_login", "id")){
                //游客登录
                boolean isAlert = SP.getBoolean(this, Constants.IS_ALERT_GUEST_LOGIN, false);
                // Once IS_ALERT_GUEST_LOGIN is true the guest signs in directly; this activity
                // only reads the flag and never sets it.
                if (isAlert){

                    CometPassport.model().signWithGuest(this);
                }else{
                    //如果是第一次弹个弹窗
                    alertDialog(this);
                }

            }else if (id == XDHelper.getIdentifier(this, "iv_gg_login", "id")){
                //google
                GoogleHelper.getUsername(this);

            }else if (id == XDHelper.getIdentifier(this, "iv_fb_login", "id")){
                //facebook
                FacebookHelper.model().doLogin(this);

            }else if (id == XDHelper.getIdentifier(this, "btn_close", "id")){
                //关闭
                if (CometOptions.m_signin_delegete != null) {
                    // The sign-in delegate is told before the activity finishes.
                    CometOptions.m_signin_delegete.txwyDidPassport();
                }
                finish();
            }else if (id == XDHelper.getIdentifier(this, "tv_forget_password", "id")){
                //忘记密码

                goToWebShow();

            }
        }
        if (id == XDHelper.getIdentifier(this, "iv_logo", "id")){
            splashClick();
        }

    }

    /**
     * The positive button casts the context to Activity, so callers must pass an Activity, as
     * onClick does with this.
     */
    private void alertDialog(final Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(mContext.getString(getIdentifier("GUEST_FIRST_LOGON_INFO", "string")))
                .setMessage(mContext.getString(getIdentifier("GUEST_FIRST_LOGON_TEXT", "string")))
                .setPositiveButton(mContext.getString(getIdentifier("GUEST_FIRST_LOGON_LOGIN", "string")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CometPassport.model().signWithGuest((Activity) mContext);
                    }
                })
                .setNegativeButton(mContext.getString(getIdentifier("GUEST_FIRST_LOGON_CANEL", "string")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog mAlertDialog = builder.create();
        // Touching outside does not dismiss it; the user must choose one of the two buttons.
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }
    /**
     * Looks the name up in the app's own package; Resources.getIdentifier returns 0 when no such
     * resource exists.
     */
    private int getIdentifier(String name, String defType){
        return getApplicationContext().getResources().getIdentifier(name, defType, getPackageName());
    }

    /**
     * Replaces fl_content with a new login fragment and adds it to the back stack, so back returns
     * to the login choices.
     */
    private void gotoLogin() {
        transaction=getSupportFragmentManager().beginTransaction();
        xdloginfragment=new XDLoginFragment();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(XDHelper.getIdentifier(this, "fl_content", "id"), xdloginfragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }

    private void initView() {

        main = findViewById(XDHelper.getIdentifier(this, "main", "id"));
        fblogin = findViewById(XDHelper.getIdentifier(this, "iv_fb_login", "id"));
        gglogin = findViewById(XDHelper.getIdentifier(this, "iv_gg_login", "id"));
        yklogin = findViewById(XDHelper.getIdentifier(this, "iv_guest_login", "id"));
        xdlogin = findViewById(XDHelper.getIdentifier(this, "iv_login", "id"));
        close = findViewById(XDHelper.getIdentifier(this, "btn_close", "id"));
        logo = findViewById(XDHelper.getIdentifier(this, "iv_logo", "id"));
        forgetPwd = findViewById(XDHelper.getIdentifier(this, "tv_forget_password", "id"));
    }

    /**
     * Static, so logo taps keep counting across instances of this activity in the same process.
     */
    public static long splashLineClick = 0;
    private void splashClick() {
        splashLineClick += 1;
        // Example: taps 1 to 19 only raise the count; tap 20 reaches 20, resets it to 0 and opens
        // the check page.
        if (splashLineClick >= 20) {
            splashLineClick=0;
            String m_appid = SP.getString(this, Constants.APPID, "");
            String m_fuid = SP.getString(this, Constants.FUID, "");

            String m_fackbook_app_id = XDHelper.getThirdParty(this,"facebook_app_id");
            int ver = CometOptions.version;
            String talking_id = "";
            String dev_id = DeviceHelper.getDeviceID(this);
            String tapjoy_id = "";
            String party_id = XDHelper.getThirdParty(this,"txwysdk_party_id");
            String trackid = XDHelper.getThirdParty(this,"ga_trackingId");
            String ChartboostID = "";
            String AFDev = XDHelper.getThirdParty(this,"txwysdk_appflyer");
            String tyrantID =  XDHelper.getThirdParty(this,"txwysdk_tyrant");
            String metapsID = "";
            int t1 = SP.getInt(this, Constants.ROLE_LEVEL, 0);
            int t2 = SP.getInt(this, Constants.ROLE_TUTORIAL, 0);
            int t3 = SP.getInt(this, Constants.ROLE_ACHIEVEMENT, 0);
            int t4 = SP.getInt(this, Constants.ROLE_CREATE, 0);
            // Appid, Facebook app id and fuid go in unencoded while most other values are
            // urlencoded; the talkingdata, tapjoy, ChartboostID and metaps fields are always
            // empty, and t1 to t4 default to 0.
            String get = String.format(Locale.CHINESE,
                    "appid=%s&facebookappid=%s&ver=%d&talkingdata=%s&fuid=%s&packagename=%s&gatrackerid=%s&sdkver=%s&device_id=%s&tapjoy=%s&imei=%s&mac=%s&InternalAD=Support&party=%s&ChartboostID=%s&appsflyerid=%s&ShortCut=Support&tyrant=%s&metaps=%s&t1=%d&t2=%d&t3=%d&t4=%d",
                     m_appid, m_fackbook_app_id, ver,talking_id, m_fuid, CometUtility.urlencode(getPackageName()), CometUtility.urlencode(trackid), CometUtility.urlencode(CometPassport.SDK_Ver), CometUtility.urlencode(dev_id),CometUtility.urlencode(tapjoy_id),CometUtility.urlencode(CometUtility.getIMEI(this)),CometUtility.urlencode(CometUtility.getLocalMacAddress(this)),CometUtility.urlencode(party_id),CometUtility.urlencode(ChartboostID),CometUtility.urlencode(AFDev),
                    CometUtility.urlencode(tyrantID),CometUtility.urlencode(metapsID),t1, t2, t3,t4
            );

            // The query goes through CometUtility.setPost, and its result rather than the raw
            // string becomes the URL's query.
            get = CometUtility.setPost(XDWayLoginActivity.this,get);

            // Host comes from CometOptions at call time; the path is fixed at /internal/appcheck.
            String url = String.format(Locale.CHINESE, "https://%s/internal/appcheck?%s", CometOptions.getHost(this),get);
            LogUtil.d(TAG,"url"+url);
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            CometUtility.webView(this, bundle);
            return;
        }
    }

    private void initListener() {
        // These four views are used without null checks, so the layout must contain them, while
        // close and forgetPwd may be absent.
        fblogin.setOnClickListener(this);
        gglogin.setOnClickListener(this);
        yklogin.setOnClickListener(this);
        xdlogin.setOnClickListener(this);
        if (close != null){
            close.setOnClickListener(this);
        }
        logo.setOnClickListener(this);
        if (forgetPwd != null) {
            forgetPwd.setOnClickListener(this);
        }
    }


    /**
     * Builds the forget-password URL on the forget-password host and opens it in the same web view
     * helper, passed under the "url" key as splashClick does.
     */
    public void goToWebShow() {
        final String device_id = DeviceHelper.getDeviceID(this);

        String appid = SP.getString(this, Constants.APPID, "");
        String ad_id = SP.getString(this, Constants.ADVERTISING_ID, "");

        // Appid is inserted as stored, while device id, advertising id and language are
        // urlencoded; unset values become empty parameters.
        String url = String.format(Locale.CHINESE,
                "https://%s?appid=%s&deviceid=%s&adid=%s&l=%s",
                CometOptions.getForgetPasswordHost(this), appid, CometUtility.urlencode(device_id), CometUtility.urlencode(ad_id),CometUtility.urlencode(SP.getString(this, Constants.LANGUAGE, "")));

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        CometUtility.webView(this, bundle);
    }

    @Override
    public void onBackPressed() {
        // Fragments get the back press first through BackHandlerHelper; only if none handles it
        // does the default run, which pops a back-stack fragment or finishes, and the delegate is
        // told in either case.
        if(!BackHandlerHelper.handleBackPress(this)){
            super.onBackPressed();
            if (CometOptions.m_signin_delegete != null){
                CometOptions.m_signin_delegete.txwyDidPassport();
            }
        }
    }

    @Override
    protected void onResume() {
        // On the login screen (not in action mode), with a stored session id and login type, the
        // user is signed in again by that type.
        super.onResume();
        // onResume runs after onCreate and on each return to the screen, so this sign-in repeats
        // on every resume while both values are stored.
        String sid = SP.getString(this, Constants.SID,"");
        String inType = SP.getString(this,Constants.INTYPE,"");
        // getStringExtra returns null for a missing extra, which isEmpty treats as empty, so plain
        // launches qualify.
        if(!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(inType) && TextUtils.isEmpty(getIntent().getStringExtra("type"))){
            switch(inType){
                case "facebook":
                    String id=SP.getString(this,Constants.FACEBOOK_ID,"");
                    // Both the Facebook id and the token read as empty strings if they were never
                    // stored.
                    String accesstoken = SP.getString(this,Constants.ASSCESS_TOKEN,"");
                    CometPassport.model().signWithFb(this,id,accesstoken);
                    break;
                // Only the exact stored value "goggle" picks this branch; any other spelling goes
                // to default.
                case "goggle":
                    String mEmail = SP.getString(this,Constants.EMAIL,"");
                    CometPassport.model().signWithGoogle(this,mEmail);
                    break;
                case "guest":
                    CometPassport.model().signWithGuest(this);
                    break;
                // Any other type ("txwy", "xindong" or an unknown one) re-signs through
                // signWithXDTwice.
                default:
                    CometPassport.model().signWithXDTwice(this);
                    break;
            }

        }
    }
}
