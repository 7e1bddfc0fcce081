package com.soldevel.passport.sdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product: Google Play's SKU details JSON, or an entry of the product-list server in the same
 * form (productId, price, price_amount_micros, price_currency_code).
 */
public class SkuDetails {
    private String mSku;
    private String mPrice = "";
    private long mPriceAmountMicros;
    private String mCurrency = "";
    private String mJson;

    public SkuDetails() {
    }

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mCurrency = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    /**
     * The price as the store shows it, currency sign included.
     */
    public String getDisplayPrice() {
        return mPrice;
    }

    public Number getAmount() {
        return mPriceAmountMicros / 1000000.0;
    }

    public String getCur() {
        return mCurrency;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
