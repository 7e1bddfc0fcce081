/*
 * Google sign-in takes two steps. getUsername starts the system account chooser for a result, and
 * the activity must then pass its result to onActivityResult, which sends the chosen account name
 * to the passport model.
 */
package com.soldevel.passport.xdsdk;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

/**
 * Google sign-in: the system's account chooser picks a Google account, whose name goes to the
 * passport server.
 */
public class GoogleHelper {
    public static final int REQUEST_CODE_PICK_ACCOUNT = 1000;

    public static void getUsername(Activity ctx) {
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null);
        ctx.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    public static void onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        // Only a result for this chooser's request code, with RESULT_OK and data, signs in. A
        // cancelled or foreign result does nothing.
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT && resultCode == Activity.RESULT_OK && data != null) {
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (email != null) {
                CometPassport.model().signWithGoogle(ctx, email);
            }
        }
    }
}
