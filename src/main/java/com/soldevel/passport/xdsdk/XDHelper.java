/*
 * Static helpers shared by the SDK screens: a click debounce, resource lookup by name, toasts that
 * work from any thread, and a store review dialog. The review listener is a single static field,
 * so setStoreReviewListener replaces it for every later dialog. Each button of the dialog reports
 * to that listener when one is set, then dismisses the dialog.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.utils.Utils;
import com.soldevel.passport.xdsdk.wight.ReviewDialog;

public class XDHelper {
	/** 最近一次点击的时间 */
	private static long lastClickTime;
	/**
	 * Window in milliseconds within which a second click counts as a repeat.
	 */
	private static final int SPACE_TIME=500;
	public static SDKTxwyPassport.storeReviewListener mStoreReviewListener;
	
	/** 初始化点击时间 */
	public static void initLastClickTime()  {
		// After a reset to 0, the next isDoubleClick returns false.
		lastClickTime=0;
	}
	
	// 是否重复点击
	public static synchronized boolean isDoubleClick() {
		// Every call records its own time, even one that is reported as a repeat, so steady
		// tapping faster than 500 ms stays blocked. For example, clicks at 1000, 1300 and 1900 ms
		// give false, true, false. synchronized keeps the read and the update of lastClickTime
		// together across threads.
		long currentTime = System.currentTimeMillis();  
        boolean doubleClick;  
        if (currentTime - lastClickTime > SPACE_TIME) {  
            doubleClick = false;  
        } else {  
            doubleClick = true;  
        }  
        lastClickTime = currentTime;  

        return doubleClick;
	}
	// 获取字符串id
	public static int getIdentifier(Activity ctx, String name, String defType) {
		// Returns 0 when the app's package has no resource of that name and type.
		return ctx.getApplicationContext().getResources()
				.getIdentifier(name, defType, ctx.getPackageName());
	}
	
	public static int getIdentifier(Context ctx, String name, String defType) {
		return ctx.getApplicationContext().getResources()
				.getIdentifier(name, defType, ctx.getPackageName());
	}
	
	public static void showToast(final Activity ctx, final String msg){
		// On the main thread the toast keeps its default placement; from any other thread it is
		// posted to the UI thread and placed at the top.
		if("main".equals(Thread.currentThread().getName())){
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		}else{
			ctx.runOnUiThread(new Runnable(){
				@Override		
				public void run() {
					final Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT); toast.setGravity(Gravity.TOP, 0, 0); toast.show();
				}
			});
		}
		
	}
	
	public static String getThirdParty(Activity ctx, String msg) {
		String thirdpary="";
		// Any failure, such as a missing string resource, leaves the empty string as the result.
		try {
			thirdpary = ctx.getString(XDHelper.getIdentifier(ctx, msg, "string"));
		}
		 catch (Exception e) {
			}
		return thirdpary;
	}

	/**
	 * GooglePlay评价回调
	 * @param storeReviewListener
	 */
	public static void setStoreReviewListener(SDKTxwyPassport.storeReviewListener storeReviewListener){
		mStoreReviewListener = storeReviewListener;
	}

	/**
	 * Dialog 应用评价弹窗
	 * @param mContext
	 * @param isThird
	 */
	public static void showReviewAlert(final Context mContext , boolean isThird) {
		// The dialog appears only when Utils.showReviewDialog allows it or isThird forces it; a
		// null context shows nothing.
		if(mContext != null && (Utils.showReviewDialog(mContext) || isThird)) {
			final ReviewDialog mReviewDialog = new ReviewDialog(mContext);
			mReviewDialog.setOnReviewOnClickListener(new ReviewDialog.OnReviewOnClickListener() {
				@Override
				public void onReview(){
					try {
						// Opens the app's page in the Play Store app; if no activity handles that
						// intent, it falls back to the store's web page.
						Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
						Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
						goMarket.setPackage("com.android.vending");
						mContext.startActivity(goMarket);
					} catch (ActivityNotFoundException e) {
						Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getPackageName());
						Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
						mContext.startActivity(goMarket);

					}
					// The listener hears of the review only after the store has been opened.
					if(mStoreReviewListener != null){
						mStoreReviewListener.onClickReview();
					}
					mReviewDialog.dismiss();
				}
			});
			mReviewDialog.setOnWaitOnClickListener(new ReviewDialog.OnWaitOnClickListener() {
				@Override
				public void onWait() {
					if(mStoreReviewListener != null) {
						mStoreReviewListener.onClickWait();
					}
					mReviewDialog.dismiss();

				}
			});
			mReviewDialog.setOnRefuseOnClickListener(new ReviewDialog.OnRefuseOnClickListener() {
				@Override
				public void onRefuse() {
					if(mStoreReviewListener != null) {
						mStoreReviewListener.onClickRefuse();
					}
					// Only refusing records a time through Utils; review and wait do not.
					Utils.setShowReviewDialogHistotyTime(mContext);
					mReviewDialog.dismiss();
				}
			});
			mReviewDialog.show();
		}
	}
}
