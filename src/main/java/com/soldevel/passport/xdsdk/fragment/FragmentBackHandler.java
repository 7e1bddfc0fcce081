package com.soldevel.passport.xdsdk.fragment;

/**
 * A fragment that wants the back press first; true when it took it.
 */
public interface FragmentBackHandler {
    boolean onBackPressed();
}
