/*
 * Exercises the SDK's payment paths: Google Play purchases through the billing service, the
 * third-party charge page in a WebView, web payment and product queries. playStore binds a billing
 * binder, or none, to the Play Store's bind intent, and playStoreSelling fills it with priced
 * products; each test does this before startGame. purchaseScreen answers the SDK's launched buy
 * intent with the result from payNextPurchase, or with a cancellation. chargePage reads the URL
 * the charge activity loaded, and pageLink feeds it a link as if the page had navigated there.
 * Outcomes arrive as the Lua string for a handle ("1" or "0") or through the recorder delegate.
 */
package com.soldevel.passport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.webkit.WebView;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.wight.ReviewDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import sdk.txwy.TXWYHelper;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends SdkTestBase {
    /**
     * Unlike gem_60 in realSkuWithoutGoogleSignatureIsRefusedAndNotResubmitted, a purchase of this
     * sku is accepted even with the empty signature the billing service returns.
     */
    private static final String TEST_SKU = "android.test.purchased";

    /** Puts the Play Store's billing service on this device (null: a device without one). */
    private static void playStore(IBinder service) {
        // Maps the explicit bind intent to a component and binder; with a null binder, binding
        // finds no billing service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), service);
    }

    private PlayStoreBillingStandIn playStoreSelling(String... skus) {
        PlayStoreBillingStandIn store = new PlayStoreBillingStandIn(RuntimeEnvironment.getApplication());
        // The i-th sku costs NT$30 times (i+1), in micros 30,000,000 times (i+1), in TWD; for
        // example q1 and q2 become NT$30 and NT$60, and 30,000,000 micros is reported as 30.0.
        for (int i = 0; i < skus.length; i++) {
            store.addProduct(skus[i], "NT$" + 30 * (i + 1), 30_000_000L * (i + 1), "TWD");
        }
        playStore(store);
        return store;
    }

    /** Plays Google Play's purchase screen once the SDK opened it. */
    private void purchaseScreen(PlayStoreBillingStandIn store) {
        // The SDK has launched the buy intent once the activity records an intent sender request.
        waitFor(() -> shadowOf(game).getLastIntentSenderRequest() != null);
        Intent data = store.purchaseScreenResult();
        // A null result (no payNextPurchase) is delivered as RESULT_CANCELED, a paid one as
        // RESULT_OK, both with request code 0.
        shadowOf(game).callOnActivityResult(0, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    private static String chargePage(MainActivity activity) {
        WebView web = (WebView) view(activity, "wv_webview_show");
        // The captured web view is not looked up again, so if it is null the wait runs until it
        // times out.
        waitFor(() -> web != null && shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static void pageLink(MainActivity activity, String url) {
        WebView web = (WebView) view(activity, "wv_webview_show");
        // Calls the page's WebViewClient directly as if the page had navigated to url; idle then
        // runs what it posted.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idle();
    }

    /** A Java game's pay delegate that records what it is told. */
    private static SDKTxwyPassport.PassportPayDelegete recorder(List<Object> paid) {
        return new SDKTxwyPassport.PassportPayDelegete() {
            public void txwyDidPay(String productID, Number price, String currency, Number serial, String outOrderId) {
                paid.addAll(Arrays.asList(productID, price, currency, outOrderId));
            }

            public void txwyWillPay(String productID, Number price, String currency, Number serial) {
            }

            public void txwyDidBindAdExchange(String productID, Number price, String currency, Number errorCode) {
            }

            public void txwyPayCancelled(String outOrderId) {
                paid.add("cancelled");
            }
        };
    }

    @Test
    public void googlePlayPurchaseIsVerifiedByThePayServerAndConsumed() throws Exception {
        PlayStoreBillingStandIn store = playStoreSelling(TEST_SKU);
        startGame();
        guestLogin();
        int h = handle();
        TXWYHelper.pay(TEST_SKU, "s1", "mark1", 10, h);
        store.payNextPurchase();
        purchaseScreen(store);
        assertEquals("1", lua(h));
        // The order is found by its mark, since the servers hold orders from every test that ran
        // in the sandbox.
        StandInServers.Order order = servers.orders.values().stream().filter(o -> "mark1".equals(o.mark)).findFirst().get();
        assertTrue(order.paid);
        // 30,000,000 micros from playStoreSelling reach the pay server as an amount of 30.0.
        assertEquals("30.0", order.amount);
        // The purchase list becomes empty only once the SDK has consumed the purchase.
        waitFor(() -> store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        // The tracker log line must carry the server's order id, the sku and the amount text shown
        // here.
        assertTrue(ShadowLog.getLogsForTag("TyrantdbGameTracker").stream()
                .anyMatch(l -> l.msg.equals("onChargeOnlySuccess " + order.id + " " + TEST_SKU + " 3000 USD")));
    }

    @Test
    public void reviewPromptShowsAfterAPaidPurchase() throws Exception {
        // With storeReview set, a review dialog follows a paid purchase; the dialog reset clears
        // the guest-login dialog so the latest one is the review.
        servers.settings.put("storeReview", 1);
        PlayStoreBillingStandIn store = playStoreSelling(TEST_SKU);
        startGame();
        guestLogin();
        ShadowDialog.reset();
        int h = handle();
        TXWYHelper.pay(TEST_SKU, "s1", "mark12", 10, h);
        store.payNextPurchase();
        purchaseScreen(store);
        assertEquals("1", lua(h));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ReviewDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unpaidPurchaseScreenCancels() {
        PlayStoreBillingStandIn store = playStoreSelling(TEST_SKU);
        startGame();
        guestLogin();
        int h = handle();
        TXWYHelper.pay(TEST_SKU, "s1", "mark2", 10, h);
        // Without payNextPurchase the purchase screen returns no data and is cancelled, so Lua
        // gets "0".
        purchaseScreen(store);
        assertEquals("0", lua(h));
    }

    @Test
    public void realSkuWithoutGoogleSignatureIsRefusedAndNotResubmitted() {
        PlayStoreBillingStandIn store = playStoreSelling("gem_60");
        startGame();
        guestLogin();
        int h = handle();
        TXWYHelper.pay("gem_60", "s1", "mark3", 10, h);
        store.payNextPurchase();
        purchaseScreen(store);
        // A paid gem_60 purchase with an empty signature is refused, with the [02] toast.
        assertEquals("0", lua(h));
        assertEquals("[02]in-app billing failed.", ShadowToast.getTextOfLatestToast());

        // After the refusal, opening the user center and letting threads run for a second must
        // produce no toast, so the refused purchase is not sent again.
        ShadowToast.reset();
        TXWYHelper.userCenter("s1", "Hero", "1.0");
        settle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutThePlayStoreSetupFails() {
        // With no billing binder, setup fails before any purchase screen, giving the [01] toast.
        playStore(null);
        startGame();
        guestLogin();
        int h = handle();
        TXWYHelper.pay(TEST_SKU, "s1", "mark4", 10, h);
        assertEquals("0", lua(h));
        assertEquals("[01]in-app billing failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payWithProductIDv2ReportsPriceAndCurrency() {
        PlayStoreBillingStandIn store = playStoreSelling(TEST_SKU);
        startGame();
        guestLogin();
        List<Object> paid = new ArrayList<>();
        SDKTxwyPassport.payWithProductIDv2(game, TEST_SKU, "s1", "mark5", 10, recorder(paid));
        store.payNextPurchase();
        purchaseScreen(store);
        waitFor(() -> !paid.isEmpty());
        // Price 30.0 and TWD come from the sku details that playStoreSelling added.
        assertEquals(Arrays.asList(TEST_SKU, 30.0, "TWD", "mark5"), paid);
    }

    @Test
    public void thirdPayModeTwoPaysOnTheChargePage() throws Exception {
        // With thirdpay 2, pay opens the charge activity instead of Google Play, with the app id,
        // server, mark, level, language and user name in its URL.
        servers.settings.put("thirdpay", 2);
        startGame();
        guestLogin();
        int h = handle();
        TXWYHelper.pay("gem_60", "s1", "mark6", 10, h);
        MainActivity charge = opened(game, MainActivity.class);
        assertTrue(chargePage(charge).startsWith("http://localhost/charge.ashx?t=YOUR_APP_ID&s=s1&mark=mark6&level=10&l=tw&username=guest"));
        // The payment callback link finishes the charge activity and reports success to Lua.
        pageLink(charge, "comet://sdk_payment_callback");
        assertTrue(charge.isFinishing());
        assertEquals("1", lua(h));
    }

    @Test
    public void payWithProductIDv2ReachesTheGameWhenTheChargePagePays() throws Exception {
        servers.settings.put("thirdpay", 2);
        startGame();
        guestLogin();
        List<Object> paid = new ArrayList<>();
        SDKTxwyPassport.payWithProductIDv2(game, "gem_60", "s2", "v2-mark", 9, recorder(paid));
        MainActivity charge = opened(game, MainActivity.class);
        chargePage(charge);
        pageLink(charge, "comet://sdk_payment_callback");
        // A charge-page payment gives the delegate no product id, a price of 0.0 and an empty
        // currency; only the mark is carried through.
        assertEquals(Arrays.asList(null, 0.0, "", "v2-mark"), paid);
    }

    @Test
    public void thirdPayModeOneAboveTheLevelOffersBothWays() throws Exception {
        // With thirdpay 1 and the player's level 10 above thirdpaylevel 5, a dialog offers a
        // choice; item 1 leads to the charge page.
        servers.settings.put("thirdpay", 1).put("thirdpaylevel", 5);
        startGame();
        guestLogin();
        TXWYHelper.pay("gem_60", "s1", "mark7", 10, handle());
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(chargePage(opened(game, MainActivity.class)).contains("&mark=mark7&level=10&"));
    }

    @Test
    public void webPayAndThirdPayModeThreeAboveTheLevel() throws Exception {
        servers.settings.put("web_payment_level", 20).put("thirdpay", 3).put("thirdpaylevel", 5);
        startGame();
        guestLogin();
        // web_payment_level 20 sets the threshold: level 19 gives 0 and level 20 gives 1.
        assertEquals(0, TXWYHelper.isSupportWebPayment(19));
        assertEquals(1, TXWYHelper.isSupportWebPayment(20));
        int h = handle();
        TXWYHelper.payWeb("s1", "mark8", 20, h);
        MainActivity charge = opened(game, MainActivity.class);
        // The web payment URL carries an empty mark and level=1 whatever mark and level were
        // passed.
        assertTrue(chargePage(charge).contains("&s=s1&mark=&level=1&"));
        pageLink(charge, "comet://sdk_payment_callback");
        assertEquals("1", lua(h));

        h = handle();
        // With thirdpay 3 and level 10 above 5, pay of gem_60 also opens the charge page, again
        // with an empty mark and level=1.
        TXWYHelper.pay("gem_60", "s2", "mark10", 10, h);
        charge = opened(game, MainActivity.class);
        assertTrue(chargePage(charge).contains("&s=s2&mark=&level=1&"));
        pageLink(charge, "comet://sdk_payment_callback");
        assertEquals("1", lua(h));
    }

    @Test
    public void payServerRefusesAnOrderBeforeSignIn() {
        playStoreSelling(TEST_SKU);
        startGame();
        int h = handle();
        // No guestLogin has run, so the pay server refuses the order with the sign-in toast.
        TXWYHelper.pay(TEST_SKU, "s1", "mark11", 10, h);
        assertEquals("0", lua(h));
        assertEquals("Sign in first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleProductQueryIsCached() {
        playStoreSelling("q1", "q2");
        startGame();
        int h = handle();
        TXWYHelper.queryWidthProducts("q1,q2", "s1", "", h);
        // The answer lists each found sku and its price, each followed by a comma.
        assertEquals("q1,NT$30,q2,NT$60,", lua(h));

        List<Object> found = new ArrayList<>();
        SDKTxwyPassport.InventoryDelegete inventory = new SDKTxwyPassport.InventoryDelegete() {
            public void txwyDidInventory(List<SkuDetails> sku) {
                found.addAll(sku);
            }

            // The no-argument callback is the one called when nothing is found, for example for
            // q9, which was never added.
            public void txwyDidInventory() {
                found.add("none");
            }
        };
        SDKTxwyPassport.googleInventory(game, "s1", Arrays.asList("q9"), "", inventory);
        waitFor(() -> !found.isEmpty());
        assertEquals(Arrays.asList("none"), found);

        // Removing the billing service shows that q2 is still answered, from the earlier query.
        playStore(null);
        h = handle();
        TXWYHelper.queryWidthProducts("q2", "s1", "", h);
        assertEquals("q2,NT$60,", lua(h));

        // without the Play Store an uncached product finds nothing
        found.clear();
        SDKTxwyPassport.googleInventory(game, "s1", Arrays.asList("q8"), "", inventory);
        waitFor(() -> !found.isEmpty());
        assertEquals(Arrays.asList("none"), found);
    }

    @Test
    public void thirdPayModeTwoListsTheServersProducts() throws Exception {
        servers.settings.put("thirdpay", 2);
        startGame();
        int h = handle();
        // In thirdpay mode 2 the requested sku list is ignored and the servers' own products are
        // listed with their prices.
        TXWYHelper.queryWidthProducts("ignored", "s1", "", h);
        assertEquals("gem_60,US$1.99,gem_300,US$9.99,", lua(h));
    }

    @Test
    public void activityResultsGoToFacebookFirstThenToThePurchase() throws Exception {
        PlayStoreBillingStandIn store = playStoreSelling(TEST_SKU);
        startGame();
        guestLogin();
        // The feed request goes through Facebook; the toast shows that it has finished.
        SDKTxwyPassport.feedWithImage(game, new URL("http://game.example/"), "Join me", null, postId -> { });
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // A result with request code 4242 is reported as handled, and is not taken for the
        // purchase.
        assertTrue(TXWYHelper.onActivityResult(4242, Activity.RESULT_OK, null));
        int h = handle();
        TXWYHelper.pay(TEST_SKU, "s1", "mark9", 10, h);
        waitFor(() -> shadowOf(game).getLastIntentSenderRequest() != null);
        // The purchase's result with request code 0 is reported as not handled, yet it still ends
        // the purchase, and Lua gets "0".
        assertFalse(TXWYHelper.onActivityResult(0, Activity.RESULT_CANCELED, null));
        assertEquals("0", lua(h));
    }
}
