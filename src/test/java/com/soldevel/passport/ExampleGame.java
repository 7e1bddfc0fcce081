package com.soldevel.passport;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.soldevel.passport.model.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sdk.txwy.TXWYHelper;

/**
 * The example: a game that uses the SDK, with Robolectric as its Android host and the stand-in
 * servers on this machine. It makes the calls that the game's Lua scripts make and prints what
 * Lua receives. Run it with: mvn -B -ntp -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame extends SdkTestBase {
    private static void print(String call, Object answer) {
        System.out.println("[example] " + call + (answer == null ? "" : " -> Lua receives \"" + answer + "\""));
    }

    @Test
    public void play() {
        // The device's Play Store, selling two products.
        PlayStoreBillingStandIn playStore = new PlayStoreBillingStandIn(RuntimeEnvironment.getApplication());
        playStore.addProduct("gem_60", "US$1.99", 1990000, "USD");
        playStore.addProduct("gem_300", "US$9.99", 9990000, "USD");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), playStore);

        startGame(); // GameActivity.onCreate: SdkAPI.start, TXWYHelper.onCreate
        TXWYHelper.setLanguage("en");
        print("setLanguage(\"en\")", null);

        int login = handle();
        MainActivity screen = loginScreen(login); // Android opens the screen the SDK asked for
        tap(view(screen, "iv_guest_login")); // the player taps Guest ...
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)); // ... and confirms
        print("login", lua(login));

        int query = handle();
        TXWYHelper.queryWidthProducts("gem_60,gem_300", "s1", "", query);
        print("queryWidthProducts(\"gem_60,gem_300\")", lua(query));

        print("isSupportWebPayment(10)", TXWYHelper.isSupportWebPayment(10));

        TXWYHelper.userCenter("s1", "Hero", "1.0");
        String page = page(opened(game, MainActivity.class)).getArguments().getString("url");
        print("userCenter(\"s1\", \"Hero\", \"1.0\") shows " + page.substring(0, page.indexOf("&uname")) + "...", null);

        int logout = handle();
        TXWYHelper.logout(logout);
        print("logout", lua(logout));
    }
}
