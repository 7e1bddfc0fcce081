package sdk.xg;

import com.tencent.android.tpush.XGPushManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Tencent push (XG): binds the game's account to this device's push token.
 */
public class XGHelper {
    public static void doSetAccount(String account) {
        XGPushManager.registerPush(Cocos2dxActivity.getContext(), account);
    }
}
