package com.soldevel.passport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.wight.ReviewDialog;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import sdk.SdkAPI;

import sdk.txwy.TXWYHelper;

@RunWith(RobolectricTestRunner.class)
public class PagesTest extends SdkTestBase {
    @Test
    public void bugReportShowsTheSignedServiceCenterPageUntilClosed() throws Exception {
        startGame();
        guestLogin();
        TXWYHelper.bugReport("s1", "Hero", "1.0");
        idle();
        MainActivity activity = opened(game, MainActivity.class);
        // The page fragment carries the full URL in its url argument, which is parsed here to
        // check the host, path and query.
        Uri url = Uri.parse(page(activity).getArguments().getString("url"));
        assertEquals("localhost", url.getHost());
        assertEquals("/service/", url.getPath());
        String uid = String.valueOf(SDKTxwyPassport.getPassportInfo(game).uid);
        String uname = SDKTxwyPassport.getPassportInfo(game).uname;
        assertEquals(uid, url.getQueryParameter("uid"));
        // sig is the MD5 of server, role name, time, app id, uid, user name and app key joined
        // without separators. For s1 and Hero the input starts "s1Hero" followed by the time, so
        // any change to a value or to the order changes sig.
        assertEquals(CometUtility.md5("s1Hero" + url.getQueryParameter("time") + "YOUR_APP_ID" + uid + uname + "YOUR_APP_KEY"),
                url.getQueryParameter("sig"));
        // getQueryParameter decodes i once and URLDecoder decodes it again. The result is
        // pipe-separated key=value pairs that start with system=ANDROID and end with the version
        // passed in, here 1.0.
        String info = URLDecoder.decode(url.getQueryParameter("i"), "UTF-8"); // encoded twice by the SDK
        assertTrue(info.startsWith("system=ANDROID|fbl=") && info.endsWith("|ver=1.0"));
        // After the page settles, the activity must still be open; only the close button finishes
        // it.
        settle();
        assertFalse(activity.isFinishing());
        tap(view(activity, "close"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userCenterShowsTheSignedUserCenterPage() throws Exception {
        startGame();
        guestLogin();
        TXWYHelper.userCenter("s2", "Hero", "1.0");
        MainActivity activity = opened(game, MainActivity.class);
        Uri url = Uri.parse(page(activity).getArguments().getString("url"));
        assertEquals("/usercenter", url.getPath());
        assertEquals("s2", url.getQueryParameter("s"));
        assertTrue(URLDecoder.decode(url.getQueryParameter("i"), "UTF-8").contains("|ver=1.0|sysln="));
        WebView web = (WebView) view(activity, "wv_webview_show");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "comet://sdk_webview_close");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eventsSetTheirFlagsAndReachTheAnalyticsSdks() {
        startGame();
        // The uid is the second comma-separated field of the login answer.
        String uid = guestLogin().split(",")[1];
        // Facebook profile values are stored by hand and must reappear in the setUser log line as
        // TGTSexFemale, 21 and Ann.
        SP.putString(game, Constants.FB_NAME, "Ann");
        SP.putString(game, Constants.FB_GENDER, "female");
        SP.putInt(game, Constants.FB_AGE, 21);
        TXWYHelper.evtCreateRole();
        TXWYHelper.trackAccount("s1", 12);
        TXWYHelper.evtCompletedTutorial();
        TXWYHelper.evtUnlockedAchievement();
        // Each of the four events must store its flag as 1.
        for (String flag : new String[]{Constants.ROLE_CREATE, Constants.ROLE_LEVEL, Constants.ROLE_TUTORIAL, Constants.ROLE_ACHIEVEMENT}) {
            assertEquals(flag, 1, SP.getInt(game, flag, 0));
        }
        // The trackers log each call, so the test reads those logs. It expects init with the
        // channel, setUser with uid, type, gender, age and name, then the server and level given
        // to trackAccount.
        List<String> tyrant = ShadowLog.getLogsForTag("TyrantdbGameTracker").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(tyrant.containsAll(Arrays.asList("init tyrant-test channel=android_tw_ydzm",
                "setUser " + uid + " TGTTypeRegistered TGTSexFemale 21 Ann", "setServer s1", "setLevel 12")));
        assertFalse(ShadowLog.getLogsForTag("Track").isEmpty());
    }

    @Test
    public void setLanguageGoesWithTheNextRequest() {
        startGame();
        TXWYHelper.setLanguage("kr");
        // setLanguage stores kr and switches CometOptions.lang to Locale.KOREAN. The account
        // created by the next guest login must then record kr on the server.
        assertEquals("kr", SP.getString(game, Constants.LANGUAGE, ""));
        assertEquals(Locale.KOREAN, CometOptions.lang);
        String uid = guestLogin().split(",")[1];
        assertEquals("kr", servers.accounts.stream().filter(a -> String.valueOf(a.uid).equals(uid)).findFirst().get().language);
    }

    @Test
    public void iLikeOpensTheLikePageInTheBrowser() {
        startGame();
        TXWYHelper.iLikeWithSvrID("s1", "Big Hero");
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The nickname is form-encoded, with a space becoming +. With no language set in this
        // test, l is tw.
        assertEquals("https://apps.portal.example/interfaces/fb_hd.aspx?appid=YOUR_APP_ID&svrid=s1&nickname=Big+Hero&l=tw",
                browser.getDataString());
    }

    @Test
    public void storeReviewButtonsAndThirtyDaysAfterRefusing() throws Exception {
        startGame();
        List<String> clicks = new ArrayList<>();
        SDKTxwyPassport.storeReviewListener listener = new SDKTxwyPassport.storeReviewListener() {
            public void onClickReview() { clicks.add("review"); }
            public void onClickWait() { clicks.add("wait"); }
            public void onClickRefuse() { clicks.add("refuse"); }
        };
        SDKTxwyPassport.storeReview(game, listener);
        // Called directly, the dialog's review button must open the app's Play Store page through
        // the com.android.vending package.
        tap(ShadowDialog.getLatestDialog().findViewById(XDHelper.getIdentifier(game, "dialog_review", "id")));
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals("market://details?id=com.soldevel.passport", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        SDKTxwyPassport.storeReview(game, listener);
        // The wait button only reports the click to the listener.
        tap(ShadowDialog.getLatestDialog().findViewById(XDHelper.getIdentifier(game, "dialog_wait", "id")));

        // With the server setting storeReview at 1, the next guest login shows the review dialog
        // by itself, and refuse is tapped there.
        servers.settings.put("storeReview", 1);
        ShadowDialog.reset();
        guestLogin();
        tap(ShadowDialog.getLatestDialog().findViewById(XDHelper.getIdentifier(game, "dialog_refuse", "id")));
        // The listener must have seen the three buttons in the order they were tapped.
        assertEquals(Arrays.asList("review", "wait", "refuse"), clicks);
        ShadowDialog.reset();
        TXWYHelper.logout(handle());
        guestLogin();
        // After the refusal, a later login shows no review dialog even though the setting is still
        // 1.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ReviewDialog);
    }

    @Test
    public void forgetPasswordFromTheLoginScreenAndTheLoginForm() {
        startGame();
        MainActivity screen = loginScreen(handle());
        // The link on the choice screen opens the forgotten-password page with the app id.
        tap(view(screen, "tv_forget_password"));
        Uri url = Uri.parse(page(screen).getArguments().getString("url"));
        assertEquals("/forgetpassword", url.getPath());
        assertEquals("YOUR_APP_ID", url.getQueryParameter("appid"));
        tap(view(screen, "close"));
        tap(view(screen, "iv_login"));
        // The same link on the login form must open a page that also carries l=tw.
        tap(view(screen, "tv_forget_password"));
        url = Uri.parse(page(screen).getArguments().getString("url"));
        assertEquals("YOUR_APP_ID", url.getQueryParameter("appid"));
        assertEquals("tw", url.getQueryParameter("l"));
    }

    @Test
    public void twentyTapsOnTheLogoOpenTheAppCheckPage() {
        startGame();
        MainActivity screen = loginScreen(handle());
        // Nineteen taps must leave fl_content empty; the twentieth tap opens the app check page in
        // it.
        for (int i = 0; i < 19; i++) {
            view(screen, "iv_logo").performClick();
        }
        idle();
        assertNull(screen.getSupportFragmentManager().findFragmentById(XDHelper.getIdentifier(screen, "fl_content", "id")));
        view(screen, "iv_logo").performClick();
        String url = page(screen).getArguments().getString("url");
        // The URL must start with the app id, Facebook app id and ver=3, and carry the package
        // name and tyrant value among its later parameters.
        assertTrue(url.startsWith("https://localhost/internal/appcheck?appid=YOUR_APP_ID&facebookappid=100000000000001&ver=3&"));
        assertTrue(url.contains("&packagename=com.soldevel.passport&") && url.contains("&tyrant=tyrant-test&"));
    }

    @Test
    public void koreanTermsComeFirstAndNeedBothBoxes() {
        startGame();
        // The language is set before the login screen opens, so the screen starts on the terms
        // page.
        SP.putString(game, Constants.LANGUAGE, "kr");
        MainActivity screen = loginScreen(handle());
        View agree = view(screen, "btnAgree");
        tap(view(screen, "cbTerms1"));
        // Agree is enabled only while both boxes are ticked, so one box alone, or unticking one
        // again, disables it.
        assertFalse(agree.isEnabled());
        tap(view(screen, "cbTerms2"));
        assertTrue(agree.isEnabled());
        tap(view(screen, "cbTerms1"));
        assertFalse(agree.isEnabled());
        // A back press must leave the terms page in place.
        screen.onBackPressed();
        idle();
        assertNotNull(view(screen, "btnAgree"));
        // cbTerms2 is still ticked, so ticking cbTerms1 again enables agree. Tapping agree stores
        // TERMS_AGREE and removes the page.
        tap(view(screen, "cbTerms1"));
        tap(agree);
        assertTrue(SP.getBoolean(game, Constants.TERMS_AGREE, false));
        assertNull(view(screen, "btnAgree"));
    }

    @Test
    public void feedWithImageUploadsItThenChecksTheShareDialog() throws Exception {
        startGame();
        int before = servers.images.size();
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        SDKTxwyPassport.feedWithImage(game, new URL("http://game.example/"), "Join me", image, postId -> { });
        // waitFor polls because the toast comes only after the upload has run. By then the server
        // holds exactly one more image.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Sharing failed. ", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, servers.images.size());
    }

    @Test
    public void pushAccountIsBound() {
        startGame();
        SdkAPI.xgRegisterPush("acc");
        // The push call reaches XGPushManager, whose first log line names the package and the
        // account.
        assertEquals("registerPush com.soldevel.passport account=acc", ShadowLog.getLogsForTag("XGPushManager").get(0).msg);
    }

    @Test
    public void webViewLinks() {
        startGame();
        TXWYHelper.userCenter("s1", "Hero", "1.0");
        MainActivity activity = opened(game, MainActivity.class);
        page(activity);
        WebView web = (WebView) view(activity, "wv_webview_show");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The first URL is kept so that the back history set up below can start from it.
        String first = shadowOf(web).getLastLoadedUrl();

        client.shouldOverrideUrlLoading(web, "comet://sdk_should_take_photos");
        assertEquals("javascript:sdk_should_take_snapshot('ok');", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "comet://sdk_should_guest_bind_facebook");
        assertEquals("javascript:sdk_should_guest_bind_facebook('ok');", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "comet://sdk_should_guest_bind_google");
        assertEquals("javascript:sdk_should_guest_bind_google('ok');", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "comet://something_else");
        // An unknown comet link loads nothing, so the last URL is still the previous callback.
        assertEquals("javascript:sdk_should_guest_bind_google('ok');", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "http://localhost/faq");
        // Plain links load in the WebView itself.
        assertEquals("http://localhost/faq", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "http://news.example/?sdk_target_outside=1");
        // A link carrying sdk_target_outside opens through an intent to another app, not in the
        // WebView.
        assertEquals("http://news.example/?sdk_target_outside=1", shadowOf(activity).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(web, "comet://sdk_request_photos");
        assertEquals("image/*", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
        client.shouldOverrideUrlLoading(web, "comet://sdk_request_storereview");
        // sdk_request_storereview shows the review dialog, which is then dismissed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(web).pushEntryToHistory(first); // the pages the WebView went through
        shadowOf(web).pushEntryToHistory("http://localhost/faq");
        // With two pages in the history, back goes back once in the WebView instead of closing the
        // activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        client.shouldOverrideUrlLoading(web, "comet://sdk_question_callback");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
