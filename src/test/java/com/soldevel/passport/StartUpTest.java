/*
 * Checks what start-up stores from the app's own information and from the servers' init answer,
 * and how the update prompt behaves. Server settings are put before startGame, because startGame
 * waits until start-up has stored the init answer. The prompt tests read dialogs through
 * ShadowAlertDialog, so each dismisses or resets the earlier dialog before looking for the next
 * one.
 */
package com.soldevel.passport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.utils.SP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends SdkTestBase {
    @Test
    public void startUpStoresAppInfoAndTheServersSettings() throws Exception {
        // Each of these settings comes back in the init answer and is checked below as a stored
        // preference.
        servers.settings.put("thirdpay", 1).put("thirdpaylevel", 5).put("pubkey", "KEY").put("xd_uid", 77);
        startGame();
        assertEquals("YOUR_APP_ID", SP.getString(game, Constants.APPID, ""));
        assertEquals("YOUR_APP_KEY", SP.getString(game, Constants.APPKEY, ""));
        // The fuid, language and Facebook app id are not among the settings put above; they come
        // from the app's own configuration.
        assertEquals("android_tw_ydzm", SP.getString(game, Constants.FUID, ""));
        assertFalse(SP.getString(game, Constants.DEVICEID, "").isEmpty());
        assertEquals("tw", SP.getString(game, Constants.LANGUAGE, ""));
        assertEquals("100000000000001", SP.getString(game, Constants.FACKBOOK_APP_ID, ""));
        assertEquals(1, SP.getInt(game, Constants.THIRD_PAY, 0));
        assertEquals(5, SP.getInt(game, Constants.THIRD_PAY_LEVEL, 0));
        assertEquals("KEY", SP.getString(game, Constants.PUBKEY, ""));
        assertEquals(77, SP.getInt(game, Constants.XD_UID, 0));
        // The servers record the scheme of each path, so this shows the init request went over
        // https.
        assertEquals("https", servers.schemes.get("/api2/init"));
    }

    @Test
    public void forcedUpdatePromptOpensTheStorePage() throws Exception {
        // With update_code 2 the prompt has no negative button, so the player cannot skip it, and
        // its positive button opens update_url with ACTION_VIEW.
        servers.settings.put("update_code", 2).put("update_url", "https://store.example/game").put("update_msg", "Please update");
        startGame();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        tap(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://store.example/game", browser.getDataString());
    }

    @Test
    public void optionalUpdatePromptLetsTheLoginThrough() throws Exception {
        // With update_code 1 the prompt can be dismissed at start-up.
        servers.settings.put("update_code", 1).put("update_msg", "A new version is out");
        startGame();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The reset drops the start-up prompt so the lookups below find the dialogs that open
        // later.
        ShadowAlertDialog.reset();
        int h = handle();
        MainActivity screen = loginScreen(h);
        tap(view(screen, "iv_guest_login"));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The update message is shown again after the guest login is confirmed; its negative
        // button lets the sign-in finish.
        waitFor(() -> "A new version is out".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(lua(h).startsWith("1,"));
    }
}
