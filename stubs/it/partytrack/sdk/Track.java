/*
 * Stand-in for the Party Track SDK, which is not served anywhere: it logs each call.
 */
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public class Track {
    public static void start(Context context, int appId, String appKey) {
        Log.i("Track", "start " + appId);
    }

    public static void payment(String itemName, float price, String currency, int quantity) {
        Log.i("Track", "payment " + itemName + " " + price + " " + currency + " x" + quantity);
    }
}
