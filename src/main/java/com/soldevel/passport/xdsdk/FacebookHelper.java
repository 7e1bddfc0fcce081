/*
 * Wraps the Facebook SDK for login, app-event logging and link sharing, and feeds login results
 * into CometPassport. onCreate must run before doLogin, onStart or onStop, because it creates the
 * shared statusCallback that they attach to the session. When a session opens,
 * SessionStatusCallback fetches the user's profile, stores it and the access token through SP
 * under the static m_ctx set by doLogin, then calls signWithFb. feedWithImage optionally uploads a
 * bitmap off the UI thread and then shows the native share dialog. Its result returns through
 * onActivityResult to dialogCallback, which reports to the stored feed delegate.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.utils.SP;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {

	private static FacebookHelper m_obj = null;
	public static long lastTime = 0L;
	/**
	 * Set by feedWithImage and told by dialogCallback whether the share ended in "cancel",
	 * "success" or an "Error: ..." message.
	 */
	private SDKTxwyPassport.feedDelegete mFeedDelegate;
	/**
	 * Stays null until onCreate runs; doLogin, onStart and onStop all pass this same instance to
	 * the session.
	 */
	private Session.StatusCallback statusCallback = null;
	private UiLifecycleHelper uiHelper;
	/**
	 * Pending call of the most recently presented share dialog; onActivityResult matches its
	 * request code to route the result to dialogCallback.
	 */
	private FacebookDialog.PendingCall mShareCall;
	/**
	 * Static and set only by doLogin; SessionStatusCallback uses it for its SP writes and for
	 * signWithFb.
	 */
	private static Activity m_ctx = null;
	/**
	 * Lazily creates the shared instance on the first call; later calls return that same object.
	 */
	public static FacebookHelper model() {
		if (m_obj != null) {
			return m_obj;
		}
		m_obj = new FacebookHelper();
		return m_obj;
	}

	/**
	 * Relies on an active session existing, which onCreate sets up.
	 */
	public void onStart() {
		Session.getActiveSession().addCallback(statusCallback);
	}

	public void onStop() {
		Session.getActiveSession().removeCallback(statusCallback);
	}

	public void doLogin(Activity ctx) {
		m_ctx = ctx;
		Log.d("doLogin", "doLogin");
		Session session = Session.getActiveSession();
		// With no usable active session, builds one from the stored app id when that id is
		// non-empty, and otherwise with the plain constructor.
		if (session == null || session.getApplicationId() == null) {
            String m_fackbook_app_id = SP.getString(ctx, Constants.FACKBOOK_APP_ID, "");
			Log.d("doLogin","m_fackbook_app_id:" + m_fackbook_app_id);
			if (m_fackbook_app_id != null && m_fackbook_app_id.length() > 0) {
				session = new Session.Builder(ctx).setApplicationId(m_fackbook_app_id).build();
			}else{
				session = new Session(ctx);
			}
		}
		
		// A session that has been neither opened nor closed is opened for reading with only the
		// user_friends permission; any other session goes through openActiveSession with UI
		// allowed.
		if(!session.isOpened() && !session.isClosed()){
			Log.d("facebook","openForRead");
			List<String> permissions = new ArrayList<String>();
			permissions.add("user_friends");
			session.openForRead(new Session.OpenRequest(ctx)
			.setCallback(statusCallback)
			.setPermissions(permissions)
			);
		}else{
			Log.d("facebook","openActiveSession");
			Session.openActiveSession(ctx, true, statusCallback);
		}
	}
	

	
	/**
	 * An existing active session is left as it is; otherwise one is restored from
	 * savedInstanceState or built the same way as in doLogin, then made active.
	 */
	public void onCreate(Activity ctx, Bundle savedInstanceState) {
		statusCallback = new SessionStatusCallback();
		
		Session session = Session.getActiveSession();
		
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(ctx, null, statusCallback,savedInstanceState);
			}
			if (session == null) {
                String m_fackbook_app_id = SP.getString(ctx, Constants.FACKBOOK_APP_ID, "");
			    if (m_fackbook_app_id != null && m_fackbook_app_id.length() > 0) {
	                session = new Session.Builder(ctx).setApplicationId(m_fackbook_app_id).build();
			    }else{
			        session = new Session(ctx);
			    }
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			}
		}
	}
	
	public boolean onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
		// The active session gets the first chance to consume the result; only if it declines and
		// the request code matches the pending share call does uiHelper route it to
		// dialogCallback.
		if(Session.getActiveSession() != null && Session.getActiveSession().onActivityResult(ctx, requestCode, resultCode, data)){
		    return true;
		}else if (uiHelper != null && mShareCall != null && mShareCall.getRequestCode() == requestCode) {
		    uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
		    return true;
		}
		return false;
	}
	
    public void completedRegistration(Context ctx) {
    	// Each event method builds a new logger bound to the app id stored in SP.
    	AppEventsLogger logger = AppEventsLogger.newLogger(ctx, SP.getString(ctx, Constants.FACKBOOK_APP_ID, ""), null);
    	logger.logEvent("fb_mobile_complete_registration");
    }
    
    public void trackAccount(Activity ctx, String svrId, Integer level) {
		AppEventsLogger logger = AppEventsLogger.newLogger(ctx, SP.getString(ctx, Constants.FACKBOOK_APP_ID, ""), null);
		// level is unboxed here, so it must be non-null; it is logged as the event's value to sum.
		logger.logEvent("fb_mobile_level_achieved", level.intValue());
    }
   
   public void evtCompletedTutorial(Activity ctx){
	   AppEventsLogger logger = AppEventsLogger.newLogger(ctx, SP.getString(ctx, Constants.FACKBOOK_APP_ID, ""), null);
	   logger.logEvent("fb_mobile_tutorial_completion", 0.0);
   }
   
   public void evtUnlockedAchievement(Activity ctx) {
	    AppEventsLogger logger = AppEventsLogger.newLogger(ctx, SP.getString(ctx, Constants.FACKBOOK_APP_ID, ""), null);
	    logger.logEvent("fb_mobile_achievement_unlocked", 0.0);
   }
    
    public void onChargeSuccess(Context ctx, int amount, String cur) {
    	// Uses the default logger, not the stored app id; cur must be a valid ISO 4217 code or
    	// Currency.getInstance throws, so amount 5 with "USD" logs a purchase of 5 USD.
    	AppEventsLogger logger = AppEventsLogger.newLogger(ctx);
    	logger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(cur));
	}
    
	public void onSaveInstanceState(Bundle outState) {
		Session session = Session.getActiveSession();
		// Writes the active session into the bundle that onCreate later passes to restoreSession.
		Session.saveSession(session, outState);
	}   

	/**
	 * Reacts to session state changes: when the session is open, requests the user's profile and
	 * signs in with it.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(final Session session, SessionState state,
				Exception exception) {
			Log.d("facebook","state:" + (state != null ? state.toString():""));
			Log.d("facebook","onCompleted0");
			if (session.isOpened()) {
				Log.d("facebook","onCompleted1");
				// The token is captured now so the asynchronous profile callback stores and signs
				// in with the token from when the session opened.
				final String asscesstoken = session.getAccessToken();
				
				Request request = Request.newMeRequest(session,
						new Request.GraphUserCallback() {
							@Override
							public void onCompleted(final GraphUser user,Response response) {
								Log.d("facebook","onCompleted2");
								// If the profile request returns no user or no id, nothing is
								// stored and no sign-in is attempted.
								if (user != null && user.getId() != null) {
									String fbId = user.getId();
                                    SP.putString(m_ctx, Constants.FACEBOOK_ID, fbId);
                                    SP.putString(m_ctx, Constants.ASSCESS_TOKEN, asscesstoken);
									JSONObject data = response.getGraphObject().getInnerJSONObject();
                                    Log.d("login fb data", data.toString());
                                    SP.putString(m_ctx, Constants.FB_NAME, user.getName());
									// A missing gender or age_range field throws and skips the
									// remaining writes in this block (a missing gender also skips
									// age), but signWithFb below still runs.
									try {
	                                    SP.putString(m_ctx, Constants.FB_GENDER, data.getString("gender"));
	                                    // Stores only the lower bound of the age range, so
	                                    // {"min":21} saves 21.
	                                    SP.putInt(m_ctx, Constants.FB_AGE, data.getJSONObject("age_range").getInt("min"));
									} catch (JSONException e) {
									}
									CometPassport.model().signWithFb(m_ctx, fbId, asscesstoken);
								}
							}
						});
				Bundle parameters = new Bundle();
				// These fields are the ones read back in the callback above.
				parameters.putString("fields", "id,name,age_range,gender");
				request.setParameters(parameters);
				Request.executeBatchAsync(request);
			}
		}
	}
	
	public void activateApp(Context context, String applicationId) {
		AppEventsLogger.activateApp(context, applicationId);
	}
	
	public void feedWithImage(final Activity ctx, final URL link, final String message, final Bitmap image, final SDKTxwyPassport.feedDelegete delegete) {
        // A new helper is made for each share and later receives the pending dialog call.
        uiHelper = new UiLifecycleHelper(ctx, new SessionStatusCallback());

		mFeedDelegate =  delegete;
		// The upload runs on a separate thread, so the dialog and toasts are posted back to the UI
		// thread.
		new Thread() {
			public void run() {
			if(image==null){
				 // With no image, shares the link with an empty picture URL.
				 shareDialog(ctx,"", link, message );
			}else{
				// Convert to byte array
				
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Encodes the bitmap as JPEG at full quality before posting the bytes.
				image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] byte_arr = stream.toByteArray();
				JSONObject json = HttpHelper.postByte("http://images.example/upimg.php",
						byte_arr);
				Log.d("SDK::feedWithImage", json.toString());
				try {
					// A missing or empty "url" shows the localized MSG_SHARED_ERROR toast, and the
					// feed delegate is not notified.
					if (!json.has("url")
							|| json.getString("url").length() == 0) {
						final String msg = String.format(
								CometOptions.lang,
								ctx.getString(ctx
										.getApplicationContext()
										.getResources()
										.getIdentifier(
												"MSG_SHARED_ERROR",
												"string",
												ctx.getPackageName())), "");
						ctx.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
							}
						});
					} else {
						String url = json.getString("url");
						 shareDialog(ctx,url,link, message );
					}

				} catch (JSONException e) {
					// A JSON failure is only printed, and the delegate gets no result.
					e.printStackTrace();
				}
			}
			}
		}.start();
	}
	
	// check whether the native fb share dialog can be shown
	private void shareDialog(final Activity ctx,final String picture,final URL link, final String message ){
		
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
					// When the native share dialog cannot be shown, a toast is the only feedback
					// and the delegate is not called.
					if (FacebookDialog.canPresentShareDialog(ctx,
							FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
						FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(ctx)
								.setLink(link.toString())
								.setDescription(message)
								.setPicture(picture)
								.build();
						 // Stores the pending call so onActivityResult can match its request code.
						 uiHelper.trackPendingDialogCall(mShareCall = shareDialog.present());
					} else {
						String msg = ctx.getString(ctx
								.getApplicationContext()
								.getResources()
								.getIdentifier(
										"MSG_SHARED_ERROR",
										"string", ctx.getPackageName()));
						msg = String.format(CometOptions.lang, msg,"");
						Toast.makeText(ctx,msg , Toast.LENGTH_LONG).show();
					}
			}});
	}
	
	// callback after fb dialog has closed
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall,
				Exception error, Bundle data) {
			Log.d("SDK::dialogCallback",
					String.format("Error: %s", error.toString()));
			Log.d("SDK","txwyDidFeed start");
			// The delegate receives the same "Error: ..." text that is logged above.
			mFeedDelegate.txwyDidFeed(String.format("Error: %s", error.toString()));
			Log.d("SDK","txwyDidFeed end");
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall,
				Bundle data) {
			boolean didComplete = FacebookDialog
					.getNativeDialogDidComplete(data);
			// If the dialog did not complete, the delegate is not called at all.
			if (didComplete) {
				String gesture = FacebookDialog
						.getNativeDialogCompletionGesture(data);

				// A null gesture or "cancel" reports "cancel"; any other gesture reports
				// "success".
				if ((gesture == null) || "cancel".equals(gesture)) {
					Log.d("SDK","txwyDidFeed start");
					mFeedDelegate.txwyDidFeed("cancel");
					Log.d("SDK","txwyDidFeed end");
					Log.d("SDK::dialogCallback", "Cancel!");
				} else {
					Log.d("SDK","txwyDidFeed start");
					mFeedDelegate.txwyDidFeed("success");
					Log.d("SDK","txwyDidFeed end");
					Log.d("SDK::dialogCallback", "Success!");
				}
			}
		}
	};
	
	
}
