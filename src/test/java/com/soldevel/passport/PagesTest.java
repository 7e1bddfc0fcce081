package com.soldevel.passport;

import static org.junit.Assert.*;

import android.net.Uri;

import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.fragment.WebViewsShow;

import java.net.URLDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.txwy.TXWYHelper;

@RunWith(RobolectricTestRunner.class)
public class PagesTest extends SdkTestBase {
    private static WebViewsShow page(MainActivity activity) {
        int content = XDHelper.getIdentifier(activity, "fl_content", "id");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(content) instanceof WebViewsShow);
        return (WebViewsShow) activity.getSupportFragmentManager().findFragmentById(content);
    }

    @Test
    public void bugReportShowsTheSignedServiceCenterPageUntilClosed() throws Exception {
        startGame();
        guestLogin();
        TXWYHelper.bugReport("s1", "Hero", "1.0");
        idle();
        MainActivity activity = opened(game, MainActivity.class);
        Uri url = Uri.parse(page(activity).getArguments().getString("url"));
        assertEquals("localhost", url.getHost());
        assertEquals("/service/", url.getPath());
        String uid = String.valueOf(SDKTxwyPassport.getPassportInfo(game).uid);
        String uname = SDKTxwyPassport.getPassportInfo(game).uname;
        assertEquals(uid, url.getQueryParameter("uid"));
        assertEquals(CometUtility.md5("s1Hero" + url.getQueryParameter("time") + "YOUR_APP_ID" + uid + uname + "YOUR_APP_KEY"),
                url.getQueryParameter("sig"));
        String info = URLDecoder.decode(url.getQueryParameter("i"), "UTF-8"); // encoded twice by the SDK
        assertTrue(info.startsWith("system=ANDROID|fbl=") && info.endsWith("|ver=1.0"));
        settle();
        assertFalse(activity.isFinishing());
        tap(view(activity, "close"));
        assertTrue(activity.isFinishing());
    }
}
