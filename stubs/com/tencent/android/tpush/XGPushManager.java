/*
 * Stand-in for Tencent's push SDK (XG), which is not served anywhere: it logs the account bound.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public class XGPushManager {
    public static void registerPush(Context context, String account) {
        Log.i("XGPushManager", "registerPush " + context.getPackageName() + " account=" + account);
    }
}
