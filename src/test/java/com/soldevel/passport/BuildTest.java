package com.soldevel.passport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.utils.SP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.txwy.TXWYHelper;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void startUp() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals("YOUR_APP_ID", SP.getString(game, Constants.APPID, ""));
        assertEquals("tw", SP.getString(game, Constants.LANGUAGE, ""));
        assertFalse(SP.getString(game, Constants.DEVICEID, "").isEmpty());
    }

    @Test
    public void loginScreen() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        TXWYHelper.login(7);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(screen.findViewById(screen.getResources().getIdentifier("iv_guest_login", "id", screen.getPackageName())));
    }
}
