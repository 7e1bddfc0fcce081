/*
 * Robolectric tests of sign-in as the game drives it. Each test starts the game activity, takes a
 * handle, triggers login through TXWYHelper or the login screen, and checks what lua(h) yields
 * together with the session kept in SP and SDKTxwyPassport. The tests cover guest, form, Google
 * and Facebook sign-in, reuse and renewal of a stored session, closing the screen, and logout, all
 * against the servers object from SdkTestBase.
 */
package com.soldevel.passport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.LoginActivity;

import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.utils.SP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sdk.txwy.TXWYHelper;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SdkTestBase {
    @Test
    public void guestLoginThroughTheConfirmDialog() {
        startGame();
        assertTrue(guestLogin().matches(SIGNED_IN));
    }

    @Test
    public void aFreshSessionAnswersAtOnce() {
        startGame();
        String first = guestLogin();
        int h = handle();
        TXWYHelper.login(h);
        // A second login right after a guest login must answer with the same string and start no
        // activity. It must also greet the guest by the uid taken from the second comma-separated
        // field.
        assertEquals(first, lua(h));
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals("Welcome, guest" + first.split(",")[1] + "!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOldSessionSignsInAgainByItsTypeOnTheLoginScreen() {
        startGame();
        // A Facebook session is written by hand with a timestamp 90000 seconds in the past. The
        // asserts below expect the login screen to open, sign in on its own, finish, and keep the
        // type facebook.
        SP.putString(game, Constants.SID, "old");
        SP.putString(game, Constants.INTYPE, "facebook");
        SP.putString(game, Constants.FACEBOOK_ID, "fb123");
        SP.putString(game, Constants.ASSCESS_TOKEN, "token");
        SP.putLong(game, Constants.TIMESTAMP, System.currentTimeMillis() / 1000L - 90000);
        int h = handle();
        MainActivity screen = loginScreen(h);
        assertTrue(lua(h).matches(SIGNED_IN));
        assertTrue(screen.isFinishing());
        assertEquals("facebook", SP.getString(game, Constants.INTYPE, ""));
    }

    @Test
    public void registerThenSignInWithTheLoginForm() {
        startGame();
        MainActivity screen = loginScreen(handle());
        tap(view(screen, "iv_login"));
        // Submitting the empty form must show the MSG_INPUT_USERNAME string, which is looked up by
        // name in the screen's resources.
        tap(view(screen, "btn_submit"));
        assertEquals(screen.getString(screen.getResources().getIdentifier("MSG_INPUT_USERNAME", "string",
                screen.getPackageName())), ShadowToast.getTextOfLatestToast());

        // The name varies with the clock, so a rerun is unlikely to collide with a name registered
        // earlier on the same servers.
        String name = "alice" + System.nanoTime() % 100000;
        ((EditText) view(screen, "et_input_username")).setText(name);
        ((EditText) view(screen, "et_input_password")).setText("secret1");
        tap(view(screen, "btn_register"));
        int h = handle();
        // From here the same name is tried with a wrong password, then registered again, then
        // submitted with the right password. h is the handle whose answer is checked at the end.
        screen = loginFormAfterLogout(screen, h);
        ((EditText) view(screen, "et_input_username")).setText(name);
        ((EditText) view(screen, "et_input_password")).setText("wrong");
        tap(view(screen, "btn_submit"));
        // waitFor polls because the server's error toast arrives only after the request completes.
        waitFor(() -> "Wrong user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) view(screen, "et_input_password")).setText("secret1");
        tap(view(screen, "btn_register"));
        waitFor(() -> "This user name is taken.".equals(ShadowToast.getTextOfLatestToast()));
        tap(view(screen, "btn_submit"));
        assertTrue(lua(h).matches(SIGNED_IN));
        assertEquals(name, SDKTxwyPassport.getPassportInfo(game).uname);
        // The servers record the scheme per path, so these asserts prove that registration and
        // sign-in both went over https.
        assertEquals("https", servers.schemes.get("/api2/reg"));
        assertEquals("https", servers.schemes.get("/api2/signin"));
    }

    @Test
    public void googleAccountChosenSignsIn() {
        startGame();
        int h = handle();
        MainActivity screen = loginScreen(h);
        tap(view(screen, "iv_gg_login"));
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // This plays the account chooser: the intent that GoogleHelper started is answered with
        // RESULT_OK and an account name, which must become the signed-in user name.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        assertTrue(lua(h).matches(SIGNED_IN));
        assertEquals("player@example.com", SDKTxwyPassport.getPassportInfo(game).uname);
    }

    @Test
    public void facebookLoginSignsInAsTheGraphUser() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        StandInServers.FacebookUser user = new StandInServers.FacebookUser();
        user.id = "fb" + System.nanoTime();
        user.name = "Mei Lin";
        user.gender = "female";
        user.minAge = 21;
        // Registers a Graph user under the token that the login page will hand back, token-
        // followed by the id.
        servers.facebookUsers.put("token-" + user.id, user);
        startGame();
        int h = handle();
        MainActivity screen = loginScreen(h);
        tap(view(screen, "iv_fb_login"));

        // Facebook's login screen, and the player signing in on its page
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Robolectric does not run the started activity, so the Facebook LoginActivity is built
        // from the captured intent, with the login screen set as its caller so it can return a
        // result.
        ActivityController<LoginActivity> facebook = Robolectric.buildActivity(LoginActivity.class, started.intent);
        shadowOf(facebook.get()).setCallingActivity(screen.getComponentName());
        shadowOf(facebook.get()).setCallingPackage(screen.getPackageName());
        facebook.setup();
        idle();
        // The login dialog's WebView is reached by reflection and fed the redirect carrying the
        // access token, as a finished sign-in in the page would send.
        WebView page = ReflectionHelpers.callInstanceMethod(ShadowDialog.getLatestDialog(), "getWebView");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "fbconnect://success#access_token=token-" + user.id + "&expires_in=5183999");
        idle();
        assertTrue(facebook.get().isFinishing());
        // The result is handed back by hand because Robolectric does not route it to the calling
        // activity.
        screen.onActivityResult(started.requestCode, shadowOf(facebook.get()).getResultCode(),
                shadowOf(facebook.get()).getResultIntent());

        assertTrue(lua(h).matches(SIGNED_IN));
        // Proves that the Graph user's name was fetched and stored after sign-in.
        assertEquals("Mei Lin", SP.getString(game, Constants.FB_NAME, ""));
    }

    @Test
    public void closeAndBackTellLuaNobodySignedIn() {
        startGame();
        int h = handle();
        MainActivity screen = loginScreen(h);
        tap(view(screen, "btn_close"));
        // Closing answers "0" and finishes the screen.
        assertEquals("0", lua(h));
        assertTrue(screen.isFinishing());

        h = handle();
        screen = loginScreen(h);
        tap(view(screen, "iv_login"));
        // On the login form, the first back press only pops the form and keeps the screen open.
        // The second press closes the screen and answers "0".
        screen.onBackPressed();
        idle();
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertEquals("0", lua(h));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void logoutClearsTheSession() {
        startGame();
        guestLogin();
        assertNotNull(SDKTxwyPassport.getPassportInfo(game));
        int h = handle();
        TXWYHelper.logout(h);
        // Logout answers an empty string and removes the stored passport.
        assertEquals("", lua(h));
        assertNull(SDKTxwyPassport.getPassportInfo(game));
    }
}
