/*
 * Bridges Lua game code to the passport SDK. onCreate must run first: it stores the activity and
 * registers the app info, and every later call reads that activity. Login, pay and product query
 * each store a Lua function handle in a static field, start the SDK call and, when the SDK
 * answers, post the result string to the GL thread, where the handle is called once, released and
 * reset to 0. Logout keeps its handle in a local instead; the tracking calls go straight through
 * to the SDK.
 */
package sdk.txwy;

import android.content.Intent;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;
import com.soldevel.passport.sdk.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class TXWYHelper {

    /**
     * Null until onCreate, so any other method called earlier fails on first use.
     */
    private static Cocos2dxActivity _activity;
    private static String appID = "YOUR_APP_ID";
    private static String appKey = "YOUR_APP_KEY";
    private static String fuid = "android_tw_ydzm";

    /**
     * Zero means no callback is pending; a nonzero value is a Lua function reference owned here
     * until the matching do*Callback releases it.
     */
    private static int _loginCallbackHandler = 0;
    private static int _payCallbackhandler = 0;
    private static int _queryProductsHandler = 0;

    public static void onCreate(Cocos2dxActivity context) {
        _activity = context;

        SDKTxwyPassport.setAppInfo(_activity, appID, appKey, fuid);
    }

    /**
     * Inverts the SDK result: returns true when the passport SDK did not handle the activity
     * result, so the caller can pass it on.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return !SDKTxwyPassport.handleActivityResult(_activity, requestCode, resultCode, data);
    }

    public static void login(int callbackHandler) {
        // A second login before the first answers replaces the stored handle; only the latest one
        // receives the result.
        _loginCallbackHandler = callbackHandler;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKTxwyPassport.signIn(_activity, new SDKTxwyPassport.SignInDelegete() {
                    @Override
                    public void txwyDidPassport() {
                        // Result is "0" without passport info, else "1,uid,sid,guest,phoneBound"
                        // with flags as 1/0, e.g. "1,<uid>,<sid>,1,0" for a guest with no bound
                        // phone.
                        String result;
                        SDKTxwyPassportInfo passportInfo = SDKTxwyPassport.getPassportInfo(_activity);
                        if (passportInfo ==null){
                            result = "0";
                        }else {
                            result = "1" +  ",";
                            result += passportInfo.uid + ",";
                            result += passportInfo.sid + ",";
                            if(passportInfo.isGuest){
                                result += "1,";
                            }else {
                                result += "0,";
                            }
                            if(passportInfo.isBindPhoneNum){
                                result += "1";
                            }else {
                                result += "0";
                            }
                        }
                        doLoginCallback(result);
                    }
                });
            }
        });
    }

    private static void doLoginCallback(final String result) {
        // The Lua function runs on the GL thread; after one call it is released and the field
        // zeroed, so a repeated SDK callback is ignored.
        if (0 != _loginCallbackHandler) {
            _activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
                            _loginCallbackHandler, result);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(_loginCallbackHandler);
                    _loginCallbackHandler = 0;
                }
            });
        }
    }

    /**
     * The handle is captured in a local rather than a field, so overlapping logouts each get their
     * own callback.
     */
    public static void logout(final int logoutCallbackHandler) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKTxwyPassport.signOut(_activity);
                // Posted from inside the UI runnable so the Lua callback always follows signOut.
                _activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
                                logoutCallbackHandler, "");
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(logoutCallbackHandler);
                    }
                });
            }
        });

    }

    public static void pay(final String proudctId, final String serverId, final String orderId, final int price, int payCallbackhandler) {
        // Shares _payCallbackhandler with payWeb, so starting either payment replaces a pending
        // handle from the other.
        _payCallbackhandler = payCallbackhandler;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKTxwyPassport.payWithProductID(_activity, proudctId, serverId, orderId, price, new SDKTxwyPassport.PaymentListener() {
                    @Override
                    public void onPayment(SkuDetails skuDetails) {
                        // "1" for a completed purchase, "0" on cancel; the SkuDetails are not
                        // passed to Lua.
                        doPayCallback("1");
                    }

                    @Override
                    public void onCancel() {
                        doPayCallback("0");
                    }
                });
            }
        });
    }

    private static void doPayCallback(final String result) {
        if (0 != _payCallbackhandler) {
            _activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
                            _payCallbackhandler, result);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(_payCallbackhandler);
                    _payCallbackhandler = 0;
                }
            });
        }
    }

    public static void payWeb(final String serverId, final String orderId, final int price, int payCallbackhandler) {
        _payCallbackhandler = payCallbackhandler;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKTxwyPassport.payWithWeb(_activity, serverId, orderId, price, new SDKTxwyPassport.PassportPayDelegete() {
                    @Override
                    public void txwyWillPay(String s, Number number, String s1, Number number1) {

                    }

                    @Override
                    public void txwyDidPay(String s, Number number, String s1, Number number1, String s2) {
                        doPayCallback("1");
                    }

                    @Override
                    public void txwyDidBindAdExchange(String s, Number number, String s1, Number number1) {

                    }

                    @Override
                    public void txwyPayCancelled(String s) {
                        doPayCallback("0");
                    }
                });
            }
        });
    }

    /**
     * Maps the SDK boolean to 1 or 0 so the value crosses the Lua bridge as an int.
     */
    public static int isSupportWebPayment(int price) {
        if (!SDKTxwyPassport.isSupportWebPayment(_activity, price)) {
            return 0;
        }
        return 1;
    }

    public static void setLanguage(String language) {
        SDKTxwyPassport.setLanguage(_activity, language);
    }

    public static void queryWidthProducts(String productsId, String serverId, String orderId, int querryCallbackhandler) {
        _queryProductsHandler = querryCallbackhandler;
        // "a,b" gives ["a","b"]; an empty string gives one empty id, which is still sent.
        String ids[] = productsId.split(",");
        List<String> products = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            products.add(ids[i]);
        }
        // Unlike login and pay, the query starts on the calling thread rather than the UI thread.
        SDKTxwyPassport.queryWithProducts(_activity, products, new SDKTxwyPassport.ProductQueringListener() {
            @Override
            public void onQuery(List list) {
                String result = "";
                if (list != null) {
                    // Counts from 1 and reads index i-1, so every element is visited; two items
                    // give "sku1,price1,sku2,price2," with a trailing comma, and a null or empty
                    // list gives "".
                    for (int i = 1; i <= list.toArray().length; i++) {
                        SkuDetails skuDetails = (SkuDetails) list.toArray()[i - 1];
                        if (skuDetails != null) {
                            result += skuDetails.getSku() + "," + skuDetails.getDisplayPrice() + ",";
                        }
                    }
                }
                doQueryProductsCallback(result);
            }
        });
    }

    private static void doQueryProductsCallback(final String result) {
        if (0 != _queryProductsHandler) {
            _activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
                            _queryProductsHandler, result);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(_queryProductsHandler);
                    _queryProductsHandler = 0;
                }
            });
        }
    }

    public static void evtCreateRole() {
        SDKTxwyPassport.evtCreateRole(_activity);
    }

    public static void trackAccount(String orderId, int currencyAmount) {
        SDKTxwyPassport.trackAccount(_activity, orderId, currencyAmount);
    }

    public static void evtCompletedTutorial() {
        SDKTxwyPassport.evtCompletedTutorial(_activity);

    }

    public static void evtUnlockedAchievement() {
        SDKTxwyPassport.evtUnlockedAchievement(_activity);

    }

    /**
     * Runs the SDK call on the UI thread, as it may open a screen.
     */
    public static void bugReport(final String zoonName,final String serviceName,final String qq_num) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKTxwyPassport.bugReport(_activity, zoonName, serviceName, qq_num);
            }
        });
    }

    /**
     * Called directly on the caller's thread, with no UI-thread hop.
     */
    public static void iLikeWithSvrID(final String svrID, final String svrRole){
        SDKTxwyPassport.iLikeWithSvrID(_activity, svrID, svrRole);
    }

    /**
     * Both feed methods have empty bodies and do nothing with their arguments.
     */
    public static void simpleFeedWithMessage(String msg, String url) {

    }

    public static void feedWithImage(String msg, String url, String picurl) {

    }

    /**
     * Opens the SDK user center on the UI thread with the given server, role name and version.
     */
    public static void userCenter(final String serverId,final String roleName,final String ver) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKTxwyPassport.userCenter(_activity, serverId, roleName, ver);
            }
        });
    }

}
