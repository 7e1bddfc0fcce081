/*
 * Static entry points for the Cocos2d-x side: start keeps the running activity and xgRegisterPush
 * forwards an account to XGHelper. Every other method, covering SDK setup, lifecycle events, user
 * and charge tracking and ASdk login, logout and payment, has an empty body and so returns without
 * effect.
 */
package sdk;

import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

import sdk.xg.XGHelper;

public class SdkAPI {

	private static Cocos2dxActivity _activity; 
	

	/**
	 * Overwrites the stored activity on each call; nothing here clears it.
	 */
	public static void start(Cocos2dxActivity activity) {
		_activity = activity;
	}
	

	public static void  initXingGe(){
		
	}



	public static void initTabDB(int appid,String channelid,String version,String openid){
		
		

	}

	public static void initGoogle(int callback,int erroCallBack){

	}
	public static void initFacebook(){
		

	}
	public static void initGash(){
		
	}
	public static void initAppsFlayer(){

	}
	
	public static void initAsdk(){


	}

	public static void onStart() {
		
	}

	public static void onStop() {
		

	}

	public static void onDestroy() {
	
	}

	public static void onResume() {
		
	}

	public static void onPause() {
		

	}

	public static void onRestart() {
		
	}
	
	public static void onNewIntent(Intent intent){
		
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data){

	}

	/**
	 * Passes the account straight to XGHelper on the calling thread, with no check on null or
	 * empty input.
	 */
	public static void xgRegisterPush(String account){
		XGHelper.doSetAccount(account);
	}

	public static void userLogin(String userId,int level,int type,int zoneid,String name){
		
	}

	public static void onUserLevelChange(int level){
	}
	
	public static void onUserServerChange(String sid){
	}
	
	/**
	 * Accepts the full charge request details but records nothing; the success and failure calls
	 * below are equally empty.
	 */
	public static void onChargeRequest(String orderId,String product, int coin, String cash,int level, String platform){

	}

	public static void onChargeSuccess(String orderId){

	}

	public static void onChargeFail(String orderId, String failReason){
	}

	public static void loginASdk(int platId){
	}

	public static void logoutASdk(int platId){
	}


	public static void payASdk(String product,String productiName,String price,String orderid,String callbackUrl , int callbackfunc){

	}
	
}
