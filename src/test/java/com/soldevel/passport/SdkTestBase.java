package com.soldevel.passport;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.fragment.WebViewsShow;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServers;

/**
 * Plays the host: the stand-in servers, the game activity, the main looper, the player's taps.
 * Every test has the same configuration, so all share one sandbox and its stand-in servers, which
 * hold the ports; Android's HTTP stack is played for Facebook's requests.
 */
@Config(shadows = ShadowFacebookRequest.class, instrumentedPackages = "com.facebook")
public abstract class SdkTestBase {
    protected static final String SIGNED_IN = "1,\\d+,[0-9a-f]{32},0,0";
    protected StandInServers servers;
    protected GameActivity game;
    private static int nextHandle = 1;

    @Before
    public void startServers() throws Exception {
        servers = StandInServers.start("YOUR_APP_ID", "YOUR_APP_KEY");
    }

    /** Starts the game and waits until start-up has stored the passport server's answer. */
    protected GameActivity startGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        waitFor(() -> SP.getInt(game, Constants.WEB_PAYMENT_LEVEL, -1) != -1);
        return game;
    }

    protected static int handle() {
        return nextHandle++;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the SDK's threads go on. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** What the Lua function of this handle receives. */
    protected static String lua(int handle) {
        waitFor(() -> Cocos2dxLuaJavaBridge.received(handle) != null);
        return Cocos2dxLuaJavaBridge.received(handle);
    }

    /** Opens the activity that the given activity started last, as Android would. */
    protected static <T extends Activity> T opened(Activity from, Class<T> type) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("not started: " + type.getName() + ", but " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lua asks to log in; with no fresh session the login screen opens. */
    protected MainActivity loginScreen(int handle) {
        sdk.txwy.TXWYHelper.login(handle);
        return opened(game, MainActivity.class);
    }

    /** Guest login from the login screen, through the first-time dialog; what Lua receives. */
    protected String guestLogin() {
        int h = handle();
        MainActivity screen = loginScreen(h);
        tap(view(screen, "iv_guest_login"));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        String answer = lua(h);
        assertTrue(screen.isFinishing());
        return answer;
    }

    /** Once the screen's sign-in is done: Lua logs out and asks again; the player opens the login form. */
    protected MainActivity loginFormAfterLogout(MainActivity screen, int handle) {
        waitFor(screen::isFinishing);
        sdk.txwy.TXWYHelper.logout(handle());
        idle();
        MainActivity next = loginScreen(handle);
        tap(view(next, "iv_login"));
        return next;
    }

    /** Lets the SDK's threads and the main looper run for a while. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The web page that the activity shows in fl_content. */
    protected static WebViewsShow page(MainActivity activity) {
        int content = XDHelper.getIdentifier(activity, "fl_content", "id");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(content) instanceof WebViewsShow);
        return (WebViewsShow) activity.getSupportFragmentManager().findFragmentById(content);
    }

    protected static View view(Activity activity, String id) {
        return activity.findViewById(XDHelper.getIdentifier(activity, id, "id"));
    }

    protected static void tap(View view) {
        XDHelper.initLastClickTime();
        view.performClick();
        idle();
    }
}
