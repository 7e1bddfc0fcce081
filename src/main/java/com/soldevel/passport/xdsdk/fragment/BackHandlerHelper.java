package com.soldevel.passport.xdsdk.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.soldevel.passport.xdsdk.XDHelper;

public class BackHandlerHelper {
    /**
     * The fragment shown in fl_content gets the back press if it is a FragmentBackHandler;
     * otherwise the back stack pops. True when either took it.
     */
    public static boolean handleBackPress(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment shown = fm.findFragmentById(XDHelper.getIdentifier(activity, "fl_content", "id"));
        if (shown instanceof FragmentBackHandler && ((FragmentBackHandler) shown).onBackPressed()) {
            return true;
        }
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return true;
        }
        return false;
    }
}
