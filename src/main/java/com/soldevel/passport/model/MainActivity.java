package com.soldevel.passport.model;

import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;

/**
 * The screen that the SDK opens for sign-in and for each passport action (the "type" extra).
 */
public class MainActivity extends XDWayLoginActivity {
}
