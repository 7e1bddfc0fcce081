/*
 * Static SDK entry points that mostly forward to helper singletons for sign-in, Facebook, store
 * billing, event tracking and store prompts. Payment and product lookup are routed by an integer
 * stored in SP under THIRD_PAY, together with a player level compared to stored thresholds. The
 * route leads to store billing, a payment options screen, or a MainActivity screen opened with
 * request code 1. Web payment results reach callers through a listener parked in the static
 * CometOptions.m_payment_delegete before the activity starts, so only one pending web listener
 * exists at a time. The v2 and inventory methods adapt newer listener interfaces onto the older
 * ones.
 */
package com.soldevel.passport.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.FacebookHelper;
import com.soldevel.passport.xdsdk.IabPayment;
import com.soldevel.passport.xdsdk.ThirdParty;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import java.net.URL;
import java.util.List;
import java.util.Locale;

public class SDKTxwyPassport {
    public static final String TAG = "SDK";

    public interface ProductQueringListener {
        void onQuery(List<SkuDetails> skus);
    }

    public interface SignInDelegete {
        void txwyDidPassport();
    }

    public interface PaymentListener {
        void onPayment(SkuDetails skuDetail);

        void onCancel();
    }

    /**
     * Within this class only txwyDidPay and txwyPayCancelled are called, and the adapters here
     * pass serial 1 and the caller's mark as outOrderId.
     */
    public interface PassportPayDelegete {
        void txwyDidPay(String productID, Number price, String Currency, Number serial,
                String outOrderId);

        void txwyWillPay(String productID, Number price, String Currency, Number serial);

        void txwyDidBindAdExchange(String productID, Number price, String Currency, Number errorCode);

        void txwyPayCancelled(String outOrderId);
    }

    public interface InventoryDelegete {
        void txwyDidInventory(List<SkuDetails> sku);

        void txwyDidInventory();
    }

    public static final void setAppInfo(Activity ctx, String appId, String AppKey,
            String fuid) {
        // The app key is replaced by *** in the log line, while appId and fuid are logged as
        // given.
        LogUtil.d(TAG,
                String.format("setAppInfo(%s, %s, %s)", appId, "***", fuid));
        CometPassport.model().setAppInfo(ctx, appId, AppKey, fuid);
    }

    public static final void signIn(Activity ctx, SignInDelegete delegete) {
        CometPassport.model().showSignIn(ctx, delegete);
    }

    public static final void signOut(Activity ctx) {
        CometPassport.model().signOut(ctx);
    }

    public static final SDKTxwyPassportInfo getPassportInfo(Activity ctx) {
        return CometPassport.model().getPassportInfo(ctx);
    }

    public static final boolean handleActivityResult(Activity activity, int requestCode,
            int resultCode, Intent data) {
        LogUtil.d(TAG, "handleActivityResult");
        // Facebook gets the result first. Because || short-circuits, IabPayment sees the result
        // only when Facebook does not consume it and an IabPayment instance already exists.
        // Returns true when either one consumed it.
        return (FacebookHelper.model().onActivityResult(activity, requestCode,
                resultCode, data) || (IabPayment.getInstance() != null && IabPayment.getInstance()
                .onActivityResult(requestCode, resultCode, data)));
    }

    public interface storeReviewListener {
        abstract void onClickReview();
        abstract void onClickWait();
        abstract void onClickRefuse();
    };

    public static void storeReview(Activity activity,
            final storeReviewListener listener) {

        // The listener is set on XDHelper before the alert is shown, so it is in place before any
        // choice can be made.
        XDHelper.setStoreReviewListener(listener);
        XDHelper.showReviewAlert(activity,  true);
    }

    public static final void payWithProductID(Activity ctx, String productid,
            String svrId, String mark, int level, final PaymentListener delegete) {
        // Branches are checked in order: a non-empty txwysdk_sk third-party value wins, then
        // THIRD_PAY values 2, 1 and 3, and any other value, including the default 0, goes to store
        // billing.
        LogUtil.d(TAG, String.format(Locale.CHINESE,
                "payWithProductID(%s, %s, %s, %d) With Google", productid,
                svrId, mark, level));

        if(XDHelper.getThirdParty(ctx, "txwysdk_sk").length()>0){
            Log.d(TAG, "passportSKPay");
            // This branch starts IabPayment even when an instance already exists, unlike the later
            // branches.
            IabPayment.payWithProductID(ctx, productid, svrId, mark, level,delegete);
        } else if (SP.getInt(ctx, Constants.THIRD_PAY, 0) == 2) {
            // The listener is stored statically before MainActivity starts, replacing any earlier
            // pending listener.
            CometOptions.m_payment_delegete = delegete;
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.putExtra("type", "thirdPay");
            intent.putExtra("productid", productid);
            intent.putExtra("svrId", svrId);
            intent.putExtra("mark", mark);
            intent.putExtra("level", level);
            ctx.startActivityForResult(intent, 1);
        } else if (SP.getInt(ctx, Constants.THIRD_PAY, 0) == 1) {
            // Only a level strictly above THIRD_PAY_LEVEL gets the payment options. For example,
            // with threshold 10, level 11 shows the options and level 10 goes to store billing.
            if (level > SP.getInt(ctx, Constants.THIRD_PAY_LEVEL, 0))
                CometUtility.passportShowPayOptions(ctx, productid, svrId, mark,
                        level, delegete);
            else if (IabPayment.getInstance() == null)
                IabPayment.payWithProductID(ctx, productid, svrId, mark, level,
                        delegete);
        } else if (SP.getInt(ctx, Constants.THIRD_PAY, 0) == 3) {
            // Uses the same strict comparison as value 1, but higher levels go to web payment
            // through an adapter that maps its success and cancel onto the PaymentListener.
            if (level > SP.getInt(ctx, Constants.THIRD_PAY_LEVEL, 0))
                payWithWeb(ctx, svrId, mark, level, new PassportPayDelegete() {

                    // Will-pay and ad-exchange events are dropped by this adapter.
                    @Override
                    public void txwyWillPay(String productID, Number price,
                            String Currency, Number serial) {
                    }

                    @Override
                    public void txwyDidPay(String productID, Number price,
                            String Currency, Number serial, String mark) {
                        // Web success carries no product data, so the listener gets a freshly
                        // constructed SkuDetails.
                        delegete.onPayment(new SkuDetails());
                    }

                    @Override
                    public void txwyDidBindAdExchange(String productID,
                            Number price, String Currency, Number serial) {

                    }

                    @Override
                    public void txwyPayCancelled(String mark) {
                        delegete.onCancel();
                    }
                });
            else if (IabPayment.getInstance() == null)
                IabPayment.payWithProductID(ctx, productid, svrId, mark, level,
                        delegete);
        } else {
            // Store billing starts only when no IabPayment instance exists. When one does, this
            // call starts nothing and calls neither listener method, and the same holds for the
            // store branches under values 1 and 3.
            if (IabPayment.getInstance() == null)
                IabPayment.payWithProductID(ctx, productid, svrId, mark, level,
                        delegete);
        }
    }

    public static final void payWithProductIDv2(Activity ctx,
            String productid, String svrId, final String mark, int level,
            final PassportPayDelegete delegete) {
        LogUtil.d(
                TAG,
                String.format(Locale.CHINESE,
                        "payWithProductIDv2(%s, %s, %s, %d) With Google",
                        productid, svrId, mark, level));
        // Adapts the result onto PassportPayDelegete: price and currency come from the SkuDetails,
        // serial is always 1, and outOrderId is the caller's mark rather than anything from the
        // store.
        payWithProductID(ctx, productid, svrId, mark, level,
                new PaymentListener() {
                    @Override
                    public void onPayment(SkuDetails skuDetail) {
                        delegete.txwyDidPay(skuDetail.getSku(),
                                skuDetail.getAmount(), skuDetail.getCur(), 1,
                                mark);
                    }

                    @Override
                    public void onCancel() {
                        delegete.txwyPayCancelled(mark);
                    }
                });

    }

    public static final void queryWithProducts(Activity context,
            List<String> products, final ProductQueringListener delegete) {
        Log.d(TAG, String.format("queryWithProducts(%s)", products));
        // With THIRD_PAY 2 the requested IDs are ignored and the whole list for the stored APPID
        // (empty string if unset) is fetched from the server. That path reports failure as an
        // empty or partial list, while the store path reports it as null.
        if (SP.getInt(context, Constants.THIRD_PAY, 0) == 2) {
            Log.d(TAG, "getThirdInventory");
            ProductQuery.getThirdInventory(context,
                    SP.getString(context, Constants.APPID, ""), delegete);
        } else {
            // The cache-then-store path; the adapter passes the list through unchanged, including
            // null.
            ProductQuery.queryProducts(context, products,
                    new ProductQuery.ProductQueryListener() {

                        @Override
                        public void onQuery(List<SkuDetails> skus) {
                            delegete.onQuery(skus);
                        }
                    });
        }
    }

    public static final void googleInventory(Activity ctx, String svrId,
            List<String> sku, String mark, final InventoryDelegete delegete) {
        queryWithProducts(ctx, sku, new ProductQueringListener() {
            @Override
            public void onQuery(List<SkuDetails> sku) {
                // An empty or failed (null) result calls the no-argument txwyDidInventory instead
                // of passing a list.
                if (sku == null || sku.isEmpty())
                    delegete.txwyDidInventory();
                else
                    delegete.txwyDidInventory(sku);
            }
        });
    }

    /**
     * Leaves CometOptions.m_payment_delegete as it is, so a result goes to whatever listener an
     * earlier call stored. The mark is empty and the level is fixed at 1.
     */
    public static final void payWithWeb(Activity activity, String svrID) {
        Log.d(TAG, String.format("payWithWeb(%s)", svrID));

        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("type", "thirdPay");
        intent.putExtra("svrId", svrID);
        intent.putExtra("mark", "");
        intent.putExtra("level", 1);
        activity.startActivityForResult(intent, 1);
    }

    public static final void payWithWeb(Activity ctx, String svrID,
            final String mark, Integer level, final PassportPayDelegete delegete) {
        // Set before payWithWeb starts the activity, so the listener is in place for its result.
        // Success reports an empty product ID, price 0, an empty currency and serial 1, with the
        // caller's mark.
        CometOptions.m_payment_delegete = new PaymentListener() {
            @Override
            public void onPayment(SkuDetails skuDetail) {
                delegete.txwyDidPay("", 0, "", 1, mark);
            }

            @Override
            public void onCancel() {
                delegete.txwyPayCancelled(mark);
            }
        };
        payWithWeb(ctx, svrID);
    }

    public static final boolean isSupportWebPayment(Activity context, Integer level) {
        Log.d(TAG, String.format("isSupportWebPayment(%d)", level));
        // Uses an inclusive comparison against WEB_PAYMENT_LEVEL, a key separate from the
        // THIRD_PAY_LEVEL used by payWithProductID. With the default 0, every non-negative level
        // is supported, and a null level throws NullPointerException when unboxed.
        return (level >= SP.getInt(context, Constants.WEB_PAYMENT_LEVEL, 0));
    }

    public static void evtCreateRole(Activity ctx) {
        LogUtil.d(TAG, "evtCreateRole");
        // The flag is stored before ThirdParty is told of the sign-in.
        SP.putInt(ctx, Constants.ROLE_CREATE, 1);
        ThirdParty.didSignIn(ctx);
    }

    public static void trackAccount(Activity ctx, String svrId, Integer level) {
        LogUtil.d(TAG, String.format("trackAccount(%s, %s)", svrId, level));
        // Stores the constant 1 under ROLE_LEVEL, not the given level; the level itself goes only
        // to ThirdParty.
        SP.putInt(ctx, Constants.ROLE_LEVEL, 1);
        ThirdParty.trackAccount(ctx, svrId, level);
    }

    public static void evtCompletedTutorial(Activity ctx) {
        LogUtil.d(TAG, "evtCompletedTutorial");
        SP.putInt(ctx, Constants.ROLE_TUTORIAL, 1);
        FacebookHelper.model().evtCompletedTutorial(ctx);
    }

    public static void evtUnlockedAchievement(Activity ctx) {
        LogUtil.d(TAG, "evtUnlockedAchievement");
        SP.putInt(ctx, Constants.ROLE_ACHIEVEMENT, 1);
        FacebookHelper.model().evtUnlockedAchievement(ctx);
    }

    public static void setLanguage(Activity ctx, String langID) {
        LogUtil.d(TAG, String.format("setLanguage(%s)", langID));
        CometUtility.setLanguage(ctx, langID);
    }

    public static final void bugReport(Activity ctx, String svrId,
            String nickname, String version) {
        LogUtil.d(TAG,
                String.format("bugReport(%s, %s, %s)", svrId, nickname, version));

        // When no IabPayment instance exists, one is created and rePayment is called before the
        // screen opens; userCenter does the same.
        if (IabPayment.getInstance() == null) {
            IabPayment help = new IabPayment(ctx);
            help.rePayment();
        }

        // Opened with type bugReport and request code 1, the same code every MainActivity launch
        // in this class uses.
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("type", "bugReport");
        intent.putExtra("svrId", svrId);
        intent.putExtra("nickname", nickname);
        intent.putExtra("version", version);
        ctx.startActivityForResult(intent, 1);
    }

    public static final void userCenter(Activity ctx, String svrId,
            String nickname, String version) {
        LogUtil.d(TAG,
                String.format("userCenter(%s, %s, %s)", svrId, nickname, version));

        if (IabPayment.getInstance() == null) {
            IabPayment help = new IabPayment(ctx);
            help.rePayment();
        }

        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("type", "userCenter");
        intent.putExtra("svrId", svrId);
        intent.putExtra("nickname", nickname);
        intent.putExtra("version", version);
        ctx.startActivityForResult(intent, 1);
    }

    public static void iLikeWithSvrID(Activity ctx, String svrId,
            String nickname) {
        LogUtil.d(TAG,
                String.format("iLikeWithSvrID(%s, %s)", svrId, nickname));
        CometPassport.model().iLikeWithSvrID(ctx, svrId, nickname);
    }

    public static void shareToLine(Activity ctx, String content, URL link) {
    }

    public static final void feedWithImage(Activity ctx, URL link, String message,
            Bitmap image, final feedDelegete delegete) {
        // Because link.toString() runs in the log line, a null link throws NullPointerException
        // before Facebook is called.
        LogUtil.d(
                TAG,
                String.format("feedWithImage(%s, %s)", link.toString(), message));
        FacebookHelper.model().feedWithImage(ctx, link, message, image, delegete);
    }

    public interface feedDelegete {
        void txwyDidFeed(String postId);
    }
}
