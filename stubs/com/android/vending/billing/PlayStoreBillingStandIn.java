/*
 * Stand-in for the Play Store's billing service, kept in memory. Products and prices come only
 * from addProduct; it owns nothing at first, and its purchase screen answers unpaid (cancelled)
 * unless payNextPurchase was called. A paid purchase carries the developer payload it was given
 * and an empty signature: it holds no Google key. Tests bind it with Robolectric; nothing in src/
 * does.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {
    private final Context mContext;
    private final Map<String, JSONObject> mProducts = new LinkedHashMap<>();
    private final Map<String, String> mOwned = new LinkedHashMap<>(); // token -> purchase data
    private boolean mPayNext = false;
    private String mPendingSku;
    private String mPendingPayload;
    private int mOrders = 0;

    public PlayStoreBillingStandIn(Context context) {
        mContext = context;
    }

    public synchronized void addProduct(String sku, String price, long priceAmountMicros, String currency) {
        try {
            mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                    .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currency));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The next purchase screen completes with payment.
     */
    public synchronized void payNextPurchase() {
        mPayNext = true;
    }

    /**
     * Plays the purchase screen that getBuyIntent opened: the result data of a paid purchase, or
     * null when it is closed unpaid.
     */
    public synchronized Intent purchaseScreenResult() {
        if (!mPayNext || mPendingSku == null) {
            mPendingSku = null;
            return null;
        }
        mPayNext = false;
        String token = "token-" + (++mOrders);
        String data;
        try {
            data = new JSONObject().put("orderId", "GPA.STANDIN-" + mOrders).put("packageName", mContext.getPackageName())
                    .put("productId", mPendingSku).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("developerPayload", mPendingPayload).put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mOwned.put(token, data);
        mPendingSku = null;
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.containsKey(sku)) {
                details.add(mProducts.get(sku).toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        if (!mProducts.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 4); // item unavailable
            return answer;
        }
        mPendingSku = sku;
        mPendingPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < mOwned.size(); i++) {
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned.values()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
    }
}
