/*
 * Looks up store product details for a list of product IDs. When every ID is already in a static
 * cache it answers from there; otherwise it runs an asynchronous billing setup and inventory
 * query, and the results fill the cache. The static entry points build a short-lived instance
 * around an IabHelper, which is disposed whenever the query path finishes, so each instance serves
 * one query. A separate static path downloads a JSON array of product details over HTTP on a
 * worker thread, hands the parsed list back on the activity's UI thread and never touches the
 * cache.
 */
package com.soldevel.passport.sdk;

import android.app.Activity;
import android.util.Log;

import com.soldevel.passport.sdk.billing.IabHelper;
import com.soldevel.passport.sdk.billing.IabResult;
import com.soldevel.passport.sdk.billing.Inventory;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.HttpHelper;
import com.soldevel.passport.xdsdk.XDHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductQuery {
    public interface ProductQueryListener {
        void onQuery(List<SkuDetails> skus);
    }

    /**
     * Shared by every instance and every caller for the life of the process. Entries are keyed by
     * product ID, added only after a successful inventory query and never removed here, so once
     * all requested IDs are cached, later calls for them never reach the store again.
     */
    private static HashMap<String, SkuDetails> mSkuDetails = new HashMap<>();

    private IabHelper mIabHelper;
    private Activity mContext;

    public ProductQuery(Activity context) {
        // The helper is created with the public key from CometUtility but is not set up until
        // query runs; on a cache hit it is never set up at all.
        mIabHelper = new IabHelper(context, CometUtility.getIABPubkey(context));
        mContext = context;
    }

    /**
     * The listener runs synchronously when the cache holds every ID, and otherwise runs later from
     * the billing callbacks. An empty list counts as fully cached and yields an empty list at
     * once. Example: with cache {a} and products [a, b], the lookup misses, so both a and b are
     * queried again, not only b.
     */
    public static void queryProducts(Activity context, final List<String> products,
            ProductQueryListener listener) {
        ProductQuery querier = new ProductQuery(context);
        List<SkuDetails> ret = querier.queryInCache(products);
        if (ret != null) {
            listener.onQuery(ret);
        } else {
            querier.query(products, listener);
        }
    }

    /**
     * Wraps the single ID in a list so it follows the same cache-then-query path.
     */
    public static void queryProduct(Activity context, String productID,
            ProductQueryListener listener) {
        List<String> list = new ArrayList<String>();
        list.add(productID);
        queryProducts(context, list, listener);
    }

    private void query(final List<String> products,
            final ProductQueryListener listener) {
        // Setup and the inventory query are both asynchronous. The listener receives null on
        // either failure, so callers must tell null (failure) apart from an empty list (no product
        // found).
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    // error
                    Log.d(SDKTxwyPassport.TAG, "Problem setting up in-app billing: " + result);
                    // The code is shown to the user in a toast before the listener is told. The
                    // helper is disposed here because no query will follow.
                    showFail("01");
                    mIabHelper.dispose();
                    listener.onQuery(null);
                } else {
                    Log.d(SDKTxwyPassport.TAG, "Setup successful. Querying inventory.");
                    mIabHelper.queryInventoryAsync(true, products,
                            new IabHelper.QueryInventoryFinishedListener() {

                                public void onQueryInventoryFinished(IabResult result,
                                        Inventory inventory) {
                                    // The helper is disposed before the result is checked, so it
                                    // is released on both outcomes and this instance cannot query
                                    // again.
                                    mIabHelper.dispose();
                                    if (result.isFailure()) {
                                        Log.d(SDKTxwyPassport.TAG, "Query inventory failed: "
                                                + result);
                                        showFail("04");
                                        listener.onQuery(null);
                                    } else {
                                        Log.d(SDKTxwyPassport.TAG, "Query inventory success.");
                                        List<SkuDetails> ret = new ArrayList<SkuDetails>();
                                        // Walks the requested IDs rather than the inventory, which
                                        // keeps request order. IDs without details are dropped, so
                                        // the list can be shorter than the input, and a repeated
                                        // ID appears twice.
                                        for (String sku : products) {
                                            SkuDetails skuDetail = inventory.getSkuDetails(sku);
                                            if (skuDetail != null) {
                                                Log.d(SDKTxwyPassport.TAG,
                                                        "Get sku details: " + skuDetail);
                                                mSkuDetails.put(sku, skuDetail);
                                                ret.add(skuDetail);
                                            }
                                        }
                                        listener.onQuery(ret);
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Puts the code into a fixed message; for example, code 04 gives [04]in-app billing failed.
     */
    private void showFail(String code) {
        XDHelper.showToast(mContext, String.format("[%s]in-app billing failed.", code));
    }

    /**
     * Returns null as soon as one ID is missing, and returns a full list in request order only
     * when every ID hits; null tells the caller to query the store.
     */
    private List<SkuDetails> queryInCache(List<String> products) {
        List<SkuDetails> ret = new ArrayList<SkuDetails>();
        for (String k : products) {
            SkuDetails sku = mSkuDetails.get(k);
            if (sku == null) {
                ret = null;
                break;
            } else
                ret.add(sku);
        }

        return ret;

    }
    
    //////get inventory through web server
    public static void getThirdInventory(final Activity ctx, final String appid, final SDKTxwyPassport.ProductQueringListener delegete) {

        // Taken once, in whole seconds, before the thread starts, and appended to the URL as its
        // query string after the appid path part.
        final long timestamp = System.currentTimeMillis() / 1000L;

        // The network call runs on this new thread. Every exit path posts the delegate call
        // through runOnUiThread, so the delegate never runs on the worker.
        Thread thread = new Thread() {

            public void run() {

                final String url = String.format(Locale.CHINESE, "https://lpush.app.example/app_defines/%s.json?%d", appid, timestamp);
                Log.d("third inventory url",url);
                String result =HttpHelper.getWithString(url);
                final List<SkuDetails> skus = new ArrayList<SkuDetails>();
                
                // A null or empty response reports an empty list, never null.
                if (result == null || result.length() == 0) {

                    ctx.runOnUiThread(new Runnable() {

                        public void run() {
                            Log.d("ThirdInventory", "sdk txwyDidInventory start");
                            delegete.onQuery(skus);
                            Log.d("ThirdInventory", "sdk txwyDidInventory end");
                        }
                    });
                    return;
                }
                
                try {
					
					 JSONArray ja = new JSONArray(result);
					 
					 for(int i = 0;  i<ja.length() ;i++){
						 // Each array element is turned back into JSON text and parsed by the
						 // SkuDetails constructor.
						 SkuDetails s = new SkuDetails(ja.get(i).toString());
						 skus.add(s);
					 }
					 
				} catch (JSONException e) {
					// On a parse error the list already holds the elements parsed before the
					// failing one, so the delegate gets a partial list rather than null.
					ctx.runOnUiThread(new Runnable() {

	                    public void run() {
	                        Log.d("ThirdInventory", "sdk txwyDidInventory start");
	                        delegete.onQuery(skus);
	                        Log.d("ThirdInventory", "sdk txwyDidInventory end");
	                    }
	                });
					return;
				}
                Log.d("ThirdInventory skus", skus.toString());
                ctx.runOnUiThread(new Runnable() {

                    public void run() {
                        Log.d("ThirdInventory", "sdk txwyDidInventory s start ");
                        delegete.onQuery(skus);
                        Log.d("ThirdInventory", "sdk txwyDidInventory s end");
                    }
                });
            
            }
        };

        thread.start();
    };
 
}
