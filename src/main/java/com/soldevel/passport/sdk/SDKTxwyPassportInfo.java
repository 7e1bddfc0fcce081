/*
 * Plain holder of a signed-in account's fields, returned by getPassportInfo; its defaults are
 * non-guest, inviter 0, no Facebook data.
 */
package com.soldevel.passport.sdk;

import org.json.JSONObject;

public class SDKTxwyPassportInfo {
    public String sid;
    public int uid;
    public String uname;
    public String nickname;
    public int inviter_uid = 0;
    public boolean isGuest = false;
    public boolean isBindPhoneNum;
    public String facebookid = null;
    public JSONObject data = null;
    public String facebookAccessToken = null;
}
