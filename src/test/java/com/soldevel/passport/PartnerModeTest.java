/*
 * Drives the login screen in partner mode as a player would, by typing into fields and tapping
 * views, then checks each outcome against a toast or the Lua callback. The typing helpers and
 * toast checks all act on the screen field, which each test sets from loginScreen after startGame
 * and handle. Expected toasts are looked up as string resources by name, so they match the texts
 * chosen for this resource qualifier. A result whose Lua answer begins with "1," is a sign-in, as
 * in the base class's SIGNED_IN pattern.
 */
package com.soldevel.passport;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.EditText;

import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Partner mode: txwysdk_xindong is "true" in src/test/res/values-mcc460. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc460")
public class PartnerModeTest extends SdkTestBase {
    /**
     * Activity that type, text and register act on; each test assigns it before calling them.
     */
    private MainActivity screen;

    /**
     * Finds the view by resource name and casts it, so a name that is not an EditText fails with
     * ClassCastException.
     */
    private void type(String id, String text) {
        ((EditText) view(screen, id)).setText(text);
    }

    /**
     * Resolves the string's id at run time from its name, because the expected text depends on the
     * active resource qualifier.
     */
    private String text(String name) {
        return screen.getString(XDHelper.getIdentifier(screen, name, "string"));
    }

    /**
     * Overwrites all three fields before each submit, so one form can be reused across successive
     * attempts.
     */
    private void register(String name, String password, String confirm) {
        type("et_input_username", name);
        type("et_input_password", password);
        type("et_input_confirm_password", confirm);
        tap(view(screen, "btn_register"));
    }

    @Test
    public void registerFormChecksInOrderThenRegistersWithThePartner() {
        startGame();
        int h = handle();
        screen = loginScreen(h);
        // Passes through the login form to the registration form; register then taps btn_register
        // again after each fill.
        tap(view(screen, "iv_login"));
        tap(view(screen, "btn_register"));
        // Each input below gets past the checks before it and is caught by the next one, so the
        // asserts follow the form's order of checks; for example the third input has matching
        // passwords and is stopped only by the reg_uesrname check.
        register("", "", "");
        assertEquals(text("MSG_INPUT_USERNAME"), ShadowToast.getTextOfLatestToast());
        register("bob", "abc", "abd");
        assertEquals(text("MSG_INPUT_CONFIRM"), ShadowToast.getTextOfLatestToast());
        register("bob", "abc", "abc");
        assertEquals(text("reg_uesrname"), ShadowToast.getTextOfLatestToast());
        register("bob-01", "secret1", "secret1");
        assertEquals(text("XD_SDK_MSG_USERNAME_FAILS"), ShadowToast.getTextOfLatestToast());

        // The terms link opens a web page fragment whose url argument is the partner's privacy
        // page; going back and idling returns to the form.
        tap(view(screen, "tv_xd_terms"));
        assertEquals("https://api.partner.example/privacy", page(screen).getArguments().getString("url"));
        screen.onBackPressed();
        idle();

        // The nanoTime remainder gives a suffix from 0 to 99999, so repeated runs against the same
        // servers are unlikely to reuse a name.
        register("bob" + System.nanoTime() % 100000, "secret1", "secret1");
        assertTrue(lua(h).startsWith("1,"));
    }

    @Test
    public void anOwnAccountNameRegistersWithThePassportServer() {
        startGame();
        int h = handle();
        screen = loginScreen(h);
        String name = "dave" + System.nanoTime() % 100000;
        CometPassport.model().registSubmit(screen, "@" + name, "secret1", "secret1");
        assertTrue(lua(h).startsWith("1,"));
        assertEquals(name, SDKTxwyPassport.getPassportInfo(game).uname);
    }

    @Test
    public void partnerLoginAsksForACaptchaAfterRepeatedFailures() {
        startGame();
        String name = "carol" + System.nanoTime() % 100000;
        screen = loginScreen(handle());
        tap(view(screen, "iv_login"));
        tap(view(screen, "btn_register"));
        register(name, "secret1", "secret1");
        // The handle is taken after registration; loginFormAfterLogout logs out and asks for login
        // again under it.
        int h = handle();
        screen = loginFormAfterLogout(screen, h);
        type("et_input_username", name);
        for (int i = 0; i < 3; i++) {
            // Resetting before each attempt keeps waitFor from matching the toast left by the
            // previous attempt.
            ShadowToast.reset();
            type("et_input_password", "wrong" + i);
            tap(view(screen, "btn_submit"));
            waitFor(() -> "Wrong user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        }
        type("et_input_password", "secret1");
        tap(view(screen, "btn_submit"));
        // After three failures even the right password is answered with the code-failure toast and
        // a captcha dialog.
        waitFor(() -> text("XD_SDK_MSG_CODE_FAILS").equals(ShadowToast.getTextOfLatestToast()));
        AlertDialog captcha = ShadowAlertDialog.getLatestAlertDialog();
        // The captcha identifier the SDK stored in preferences is the key for looking up the code
        // the servers issued.
        int identifier = SP.getInt(screen, "captcha_identifier", 0);
        waitFor(() -> servers.captchaCode(identifier) != null);
        ((EditText) captcha.findViewById(XDHelper.getIdentifier(screen, "captcha", "id"))).setText(servers.captchaCode(identifier));
        tap(captcha.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(lua(h).startsWith("1,"));
    }
}
