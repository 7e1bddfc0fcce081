/*
 * Runs one Google Play in-app purchase from billing setup to server confirmation and reports the
 * result to a SDKTxwyPassport.PaymentListener. payWithProductID fills the request fields and calls
 * startPayment, which sets up billing and queries the inventory. An owned purchase found there is
 * resubmitted directly; otherwise getOrderID fetches an order id from the pay host on a worker
 * thread, and perperPay launches the purchase flow. submit posts the signed receipt to the
 * callback endpoint on another thread, and finishPay, run on the UI thread, consumes the purchase
 * and reports revenue. Results reach the listener through invoke, which also clears the static
 * current instance.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.billing.IabHelper;
import com.soldevel.passport.sdk.billing.IabResult;
import com.soldevel.passport.sdk.billing.Inventory;
import com.soldevel.passport.sdk.billing.Purchase;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IabPayment {


    /**
     * Set by every constructor call, so a newer payment replaces an older one here; invoke sets it
     * back to null when a result is delivered.
     */
    private static IabPayment ourInstance = null;

    /**
     * Returns null before any payment object exists and after the latest one has delivered its
     * result.
     */
    public static IabPayment getInstance() {
        return ourInstance;
    }
    @Override
    protected void finalize() {
        if (ourInstance == this) {
            ourInstance = null;
        }
    }

    /**
     * Google Play Billing Helper
     */
    private IabHelper mIabHelper;
    private Activity mActivity;
    /**
     * Receives onPayment or onCancel from invoke; a null listener means results are dropped.
     */
    private SDKTxwyPassport.PaymentListener mListener;

    private String mSvrID;
    private String mProductID;
    private String mMark;
    private int mLevel;
    /**
     * Order id taken from the getorder response message; it is sent as the developer payload and
     * later passed to ThirdParty.paymentSuccess.
     */
    private String mOrderID;
    /**
     * Kept so finishPay can consume the purchase after the server has accepted its receipt.
     */
    private Purchase mPurchase;
    /**
     * Makes startPayment start billing setup at most once per object; later calls return without
     * doing anything.
     */
    private boolean mSetupDone;

    private Inventory mInventory;
    /**
     * SKU details for mProductID; getOrderID reads amount and currency from it, and invoke passes
     * it to onPayment.
     */
    private SkuDetails mDetails;

    /**
     * Only creates the billing helper with the public key from CometUtility and registers this
     * object as current; setup starts later in startPayment.
     */
    public IabPayment(Activity activity) {
        ourInstance = this;
        mSetupDone = false;
        mIabHelper = new IabHelper(activity, CometUtility.getIABPubkey(activity));
        mActivity = activity;
    }

    /**
     * The fields must be filled before startPayment, because its callbacks read mProductID and the
     * later steps read the server id, mark and level.
     */
    public static IabPayment payWithProductID(Activity activity, String productID, String svrID, String mark, int level, SDKTxwyPassport.PaymentListener listener) {
        IabPayment helper = new IabPayment(activity);
        helper.mListener = listener;
        helper.mSvrID = svrID;
        helper.mMark = mark;
        helper.mLevel = level;
        helper.mProductID = productID;
        helper.startPayment();
        return helper;
    }

    public void getOrderID() {

        // The network request runs off the main thread, and each result either calls invoke or
        // continues to perperPay from this worker thread.
        Thread thread = new Thread() {
            public void run() {
                // Amount and currency come from mDetails, so this only runs after startPayment has
                // found non-null details; user values come from SP with empty or zero defaults,
                // and paytype is fixed at 47.
                String pdata = String.format(CometOptions.lang, "amount=%s&currency=%s&gameId=%s&serverId=%s&passportid=%s&username=%s&xd_uname=%s&paytype=47&mark=%s&level=%d&sdkver=%s&version=&device_id=%s&adid=%s&pid=%s&l=%s",mDetails.getAmount(), CometUtility.urlencode(mDetails.getCur()), SP.getString(mActivity,Constants.APPID,""), CometUtility.urlencode(mSvrID), SP.getInt(mActivity, Constants.UID, 0)+"", CometUtility.urlencode(SP.getString(mActivity,Constants.USERNAME,"")),SP.getString(mActivity,Constants.XD_UNAME,""),  CometUtility.urlencode(mMark), mLevel, CometUtility.urlencode(CometPassport.SDK_Ver),
                       CometUtility.urlencode(SP.getString(mActivity,Constants.DEVICEID,"")),CometUtility.urlencode(SP.getString(mActivity,Constants.ADVERTISING_ID,"")), CometUtility.urlencode(mProductID), CometUtility.urlencode(SP.getString(mActivity, Constants.LANGUAGE, "")));
                String host = String.format("https://%s/srv/getorder.ashx?", CometOptions.getPayHost(mActivity));
                // When the stored app id equals this fixed value, the sandbox getorder endpoint
                // replaces the normal one.
                if(SP.getString(mActivity,Constants.APPID,"").equals("10000000")) {
                    host = String.format("https://%s/pay/sandbox/getorder.ashx?",CometOptions.getPayHost(mActivity));
                }
                JSONObject data = HttpHelper.get(host + pdata);
                LogUtil.d("SDK",host + pdata);
                LogUtil.d("SDK",data.toString());
                int ret = 0;
                if(data.has("ret"))
                {
                    try {
                        ret = data.getInt("ret");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // "code" is read after "ret", so it decides the status when both keys are present;
                // a missing or unreadable status stays 0, which counts as success.
                if(data.has("code"))
                {
                    try {
                        ret = data.getInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String msg = "";
                if(data.has("msg"))
                {
                    try {
                        msg = data.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // In the same way, "Msg" overrides "msg" when both keys are present.
                if(data.has("Msg"))
                {
                    try {
                        msg = data.getString("Msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // On success the message is the order id: {"code":0,"msg":"A1"} sets mOrderID to
                // "A1" and launches the purchase, while {"ret":3,"msg":"x"} shows "x" and cancels.
                if(ret != 0)
                {
                    XDHelper.showToast(mActivity, msg);
                    invoke(false);

                    return;
                }
                else {
                    mOrderID = msg;
                    // A zero status with an empty message still ends as a cancel.
                    if(mOrderID.isEmpty()) {
                        invoke(false);
                        return;
                    }
                    else {
                        perperPay();
                    }
                }
            }
        };

        thread.start();
    }
    /**
     * The host activity has to forward its results here so the helper can finish the purchase
     * flow; the returned flag comes straight from the helper.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void perperPay() {
        try {
            // The developer payload is {"orderid":"<mOrderID>"}, which ties the store purchase to
            // the order created by getOrderID.
            JSONObject jsonObject = new JSONObject();
            try { jsonObject.put("orderid", mOrderID); }
            catch (JSONException e) { e.printStackTrace(); }
            String developerPaylout = jsonObject.toString();

            mIabHelper.launchPurchaseFlow(mActivity, mProductID, 0, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    Log.d("SDK", String.format("Purchase finished: [%d]%s , purchase: %s", result.getResponse(), result, purchase));
                    // A user cancellation calls onCancel without a toast. Other failures show code
                    // 02 and cancel, except for the product id "android.test.purchased", which
                    // falls through to submit as if it had succeeded.
                    if(result.isFailure()) {
                        if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                            invoke(false);
                            return;
                        } else if(!mProductID.equals("android.test.purchased")) {
                            showFail("02");
                            invoke(false);
                            return;
                        }
                    }
                    submit(purchase);
                }
            }, developerPaylout);
        } catch (IllegalStateException e) {
            // If the launch throws IllegalStateException, only a retry toast appears and the
            // listener is not called.
            XDHelper.showToast(mActivity, mActivity.getResources().getString(XDHelper.getIdentifier(mActivity, "MSG_PAYMENT_RETRY", "string")));
        }
    }

    public void startPayment() {
        if (!mSetupDone) {
            mSetupDone = true;
            // Setup and the inventory query both run asynchronously; a setup failure shows code
            // 01, a query failure shows code 04, and both then cancel.
            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isFailure()) {
                        Log.d("SDK", "Setup successful. Querying inventory.");
                        List<String> productList = new ArrayList<String>();
                        productList.add(mProductID);
                        // Passing true with a list that holds only mProductID requests SKU details
                        // for that product, so mDetails can be looked up afterwards.
                        mIabHelper.queryInventoryAsync(true, productList, new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                if (result.isFailure()) {
                                    Log.d("SDK", "Query inventory failed: " + result);
                                    showFail("04");
                                    invoke(false);
                                    return;
                                }

                                mInventory = inv;
                                Log.d("SDK", "Query inventory success.");
                                // An owned purchase of any SKU is treated as an unfinished earlier
                                // payment: it is submitted instead of starting a new purchase, and
                                // the loop stops at the first SKU that has a purchase record.
                                if (!inv.getAllOwnedSkus().isEmpty()) {
                                    Iterator<String> iter = inv.getAllOwnedSkus().iterator();
                                    while (iter.hasNext()) {
                                        String sku = iter.next();
                                        final Purchase purchase = inv.getPurchase(sku);
                                        if(purchase != null) {
                                            Log.d("SDK", "Show Repayment message.");
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    XDHelper.showToast(mActivity, mActivity.getResources().getString(XDHelper.getIdentifier(mActivity, "ERROR_PAY_RETRY", "string")));
                                                }
                                            });

                                            // mDetails is still looked up for mProductID, not for
                                            // the owned SKU being submitted.
                                            mDetails = mInventory.getSkuDetails(mProductID);
                                                submit(purchase);
                                                return;
                                        }
                                    }
                                }
                                mDetails = mInventory.getSkuDetails(mProductID);
                                // Without details for the product there is nothing to price the
                                // order with, so the code shows 10 and cancels.
                                if (mDetails == null) {
                                    Log.d("SDK", "mDetails is null");
                                    showFail("10");
                                    invoke(false);
                                } else {
                                    Log.d("SDK", "Getting Order ID.");
                                    // The order id request starts on its own thread, and the
                                    // purchase launch continues from that thread.
                                    getOrderID();
                                }
                            }
                        });
                    } else {
                        Log.d("SDK", "Problem setting up in-app billing: " + result);
                        showFail("01");
                        invoke(false);
                    }
                }
            });
        }
    }

    /**
     * Unlike startPayment, this has no mSetupDone guard and queries owned items without SKU
     * details. It only resubmits a pending purchase and cancels when none is owned.
     */
    public void rePayment() {
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isFailure()) {
                    Log.d("SDK", "Setup successful. Querying inventory.");
                    mIabHelper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            if (result.isFailure()) {
                                Log.d("SDK", "Query inventory failed: " + result);
                                invoke(false);
                                return;
                            }

                            mInventory = inv;
                            Log.d("SDK", "Query inventory success.");
                            Log.d("SDK", result.toString());
                            Log.d("SDK", inv.getAllOwnedSkus().toString());

                            if (!inv.getAllOwnedSkus().isEmpty()) {

                                Log.d("SDK", "Query inventory success122.");
                                Iterator<String> iter = inv.getAllOwnedSkus().iterator();
                                while (iter.hasNext()) {
                                    String sku = iter.next();
                                    final Purchase purchase = inv.getPurchase(sku);
                                    if(purchase != null) {
                                        Log.d("SDK", "Show Repayment message.");
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                XDHelper.showToast(mActivity, mActivity.getResources().getString(XDHelper.getIdentifier(mActivity, "ERROR_PAY_RETRY", "string")));
                                            }
                                        });
                                        // mProductID switches to the owned SKU, so the sandbox
                                        // flag, the mDetails lookup and the analytics report all
                                        // use that product.
                                        mProductID = sku;
                                        mDetails = mInventory.getSkuDetails(mProductID);
                                        submit(purchase);
                                        return;
                                    }
                                }
                            }
                            invoke(false);
                        }
                    });
                } else {
                    Log.d("SDK", "Problem setting up in-app billing: " + result);
                    invoke(false);
                }
            }
        });
    }

    /**
     * For example, showFail("04") shows "[04]in-app billing failed.".
     */
    private void showFail(String extra) {
        XDHelper.showToast(mActivity, String.format("[%s]in-app billing failed.", extra));
    }


    /**
     * The purchase is stored before sending so finishPay can consume it; failing to build the
     * receipt shows code 06 and cancels.
     */
    private void submit(Purchase purchase) {
        mPurchase = purchase;
        String receipt;
        try {
            JSONObject data = new JSONObject();
            // The receipt is {"INAPP_PURCHASE_DATA": original JSON, "INAPP_DATA_SIGNATURE":
            // signature}, URL-encoded into the request body below.
            data.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
            data.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
            receipt = data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            showFail("06");
            invoke(false);
            return;
        }

        Thread thread = new Thread() {
            public void run()
            {
                // sandbox is 1 only for the product id "android.test.purchased" and 0 for every
                // other product.
                String pdata = String.format(CometOptions.lang,"receipt=%s&sandbox=%d", CometUtility.urlencode(receipt), mProductID.equals("android.test.purchased") ? 1 : 0);
                String paylink = String.format("https://%s/pay/googleplay/callback.ashx?format=json&", CometOptions.getPayHost(mActivity));
                // This is the same fixed app id check as in getOrderID, here switching to the
                // sandbox callback.
                if(SP.getString(mActivity,Constants.APPID,"").equals("10000000")) {
                    paylink = String.format("https://%s/pay/sandbox/callback.ashx?format=json", CometOptions.getPayHost(mActivity));
                }
                JSONObject data = HttpHelper.post(paylink, pdata);
                LogUtil.d("SDK",paylink + pdata);
                LogUtil.d("SDK",data.toString());
                int ret = 0;
                if(data.has("ret"))
                {
                    try {
                        ret = data.getInt("ret");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Status and message follow the same precedence as in getOrderID: "code" over
                // "ret", "Msg" over "msg", and a missing status means success.
                if(data.has("code"))
                {
                    try {
                        ret = data.getInt("code");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String msg = "";
                if(data.has("msg"))
                {
                    try {
                        msg = data.getString("msg");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(data.has("Msg"))
                {
                    try {
                        msg = data.getString("Msg");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(ret != 0)
                {
                    XDHelper.showToast(mActivity, msg);
                    invoke(false);

                    return;
                }
                else {
                    // "ok" marks success without a reported price; a price that cannot be read as
                    // a string becomes "", which finishPay treats as failure.
                    String price = "ok";
                    if (data.has("price")) {
                        try {
                            price = data.getString("price");

                        } catch (JSONException e) {
                            price = "";
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    int storeReview = 0;
                    if(data.has("storeReview"))
                    {
                        try {
                            storeReview = data.getInt("storeReview");
                        // storeReview 1 asks for the review prompt, shown on the UI thread.
                        if(storeReview == 1)
                        {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    XDHelper.showReviewAlert(mActivity, false);
                                }
                            });
                        }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // finishPay uses the helper and the listener, so it is posted to the UI thread
                    // with a final copy of price.
                    final String price_ui = price;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishPay(price_ui);
                        }
                    });
                    return;
                }
            }
        };

        thread.start();
    }

    /**
     * A price of "" cancels without consuming the purchase, so it stays owned and can be
     * resubmitted by the owned-purchase path in startPayment or rePayment.
     */
    public void finishPay(String price) {
        if(price.equals("")){
            invoke(false);
        }else{
            // The consumption result is only logged; invoke(true) runs right away without waiting
            // for it.
            mIabHelper.consumeAsync(mPurchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.d("SDK", "Consumption finished. Purchase: " + purchase + ", result: " + result);
                }
            });
            invoke(true);
            // Revenue is reported only when the server returned a price
            if(!price.equals("ok")) {
                int amount = 0;
                try {
                    // A non-numeric price leaves amount at 0, while "5" gives 5; the amount is
                    // reported with the currency fixed to "USD".
                    amount = Integer.parseInt(price);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                ThirdParty.paymentSuccess(mActivity, mProductID, amount,mOrderID,"USD");
            }
        }

    }
    
    /**
     * Runs on the UI thread and clears ourInstance to mark this payment finished. Success passes
     * mDetails to onPayment, failure calls onCancel, and a null listener drops the result.
     */
    private void invoke(final boolean success) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ourInstance = null;
                if (mListener != null) {
                    if (success) {
                        LogUtil.d("sdk","onPayment start");
                        mListener.onPayment(mDetails);
                        LogUtil.d("sdk","onPayment end");
                    } else {
                        LogUtil.d("sdk","onCancel start");
                        mListener.onCancel();
                        LogUtil.d("sdk","onCancel end");
                    }
                }
            }
        });
    }
}
