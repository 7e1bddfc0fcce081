package com.soldevel.passport.xdsdk.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.wight.CustomProgressDialog;

import java.util.Locale;

public class WebViewsShow extends Fragment implements View.OnClickListener,FragmentBackHandler {

	private View view;
	private WebView mWebView;
	private static final String TAG = "SDK";
	private Dialog mDialog;
	/**
	 * Starting URL; onBackPressed compares against it so history navigation stops at the first
	 * page.
	 */
	private String url;
	private TextView webTittle;
	private int webType;

	/**
	 * 初始化页面
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		// Sets full screen on the whole host window, not only on this fragment's view.
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		view = inflater.inflate(XDHelper.getIdentifier(getActivity(), "txwy_webview_show", "layout"), container, false);
		view.findViewById(XDHelper.getIdentifier(getActivity(), "back", "id")).setOnClickListener(this);
		view.findViewById(XDHelper.getIdentifier(getActivity(), "close", "id")).setOnClickListener(this);
		init();

		return view;
	}

	/**
	 * 初始化数据
	 */
	private void init() {
		// Shown before loading starts and dismissed in onPageFinished; back can cancel it but a
		// touch outside cannot.
		mDialog = CustomProgressDialog.createLoadingDialog(getActivity(), getResources().getString(XDHelper.getIdentifier(getActivity(), "MSG_LOADING", "string")));
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
		webTittle = view.findViewById(XDHelper.getIdentifier(getActivity(), "txwy_xd_tv_web", "id"));
		mWebView = view.findViewById(XDHelper.getIdentifier(getActivity(), "wv_webview_show", "id"));
		// JavaScript, DOM storage and database are enabled for page scripts; LOAD_NO_CACHE makes
		// every load skip the cache.
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//重写web处理内部视图中而不是默认浏览器
				final Uri uri = Uri.parse(url);

				//l log事件
				LogUtil.d("sdk uri", uri.toString());
				//关闭当前页面
				if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_webview_close") == 0) {
					getActivity().finish();

				}else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_payment_callback")==0){
					Intent intent = new Intent();
					// Reports RESULT_OK to the caller before finishing. The payment delegate, when
					// set, then gets an empty SkuDetails.
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
					LogUtil.d("WebView", "sdk txwyDidPay start");
					if (CometOptions.m_payment_delegete != null) {
						CometOptions.m_payment_delegete.onPayment(new SkuDetails());
					}
					LogUtil.d("WebView", "sdk txwyDidPay end");
				}else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_question_callback")==0){
					Intent intent = new Intent();
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				} else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_request_storereview")==0){
					// Passing false keeps the Utils.showReviewDialog check in force.
					XDHelper.showReviewAlert(view.getContext(),false);
				} else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_webview_close")==0) {
					getActivity().finish();
				} else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("sdk_target_outside")>=0 ) {
					//打开浏览器外
					CometUtility.startBrower(getActivity(), uri);

				} else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_should_take_photos")==0 ) {
					//通知页面截图
					view.loadUrl(String.format("javascript:sdk_should_take_snapshot('%s');", "ok"));
				} else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_should_guest_bind_facebook")==0 ) {
					//重新授权facebook
					view.loadUrl(String.format("javascript:sdk_should_guest_bind_facebook('%s');", "ok"));
				} else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_guest_bind_facebook")==0 ) {

				} else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_should_guest_bind_google")==0 ) {
					//重新授权google
					view.loadUrl(String.format("javascript:sdk_should_guest_bind_google('%s');", "ok"));
				} else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_guest_bind_google")==0 ) {

				}else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_request_photos") == 0) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// Opens a picker for any image type; the result comes back with request code
					// 5002.
					startActivityForResult(intent, 5002);
				} else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://") == 0) {

				} else {
					//刷新为当前的view
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The page title replaces the "Loading..." text set in onPageStarted, and the
				// loading dialog is closed after each finished page.
				webTittle.setText(view.getTitle());
				mDialog.dismiss();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				webTittle.setText("Loading...");
			}
		});
		// Both values come from the fragment arguments; without arguments getArguments() returns
		// null and these calls throw.
		webType = getArguments().getInt("webType");
		url = getArguments().getString("url");
		LogUtil.d(TAG, "url:" + url);
		mWebView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		// The view's context is cast to Activity for the resource lookup.
		if (v.getId() == XDHelper.getIdentifier((Activity) v.getContext(), "close", "id")) {
			Intent intent = getActivity().getIntent();
			Bundle bundle = intent.getExtras();
			// Close finishes the host when it was launched with a non-empty "type" extra, and pops
			// this fragment from the back stack in either case.
			if (bundle != null && bundle.getString("type", "").length() > 0) {
				getActivity().finish();
			}
			getFragmentManager().popBackStack();
		} else if (v.getId() == XDHelper.getIdentifier((Activity) v.getContext(), "back", "id")) {
			onBackPressed();
		}
	}

	@Override
	public boolean onBackPressed() {
		// Steps back while history exists and the current page is not the starting URL. For
		// example, after two followed links, two presses return to the start and the third reaches
		// back().
		if (mWebView.canGoBack() && !mWebView.getUrl().equals(url)) {
			mWebView.goBack();
			return true;
		}

		return back();
	}

	private boolean back() {
		Intent intent = getActivity().getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.getString("type", "").length() > 0) {
			getActivity().finish();
		}
		// Returns false even after finishing the host, so the press is always reported as not
		// consumed.
		return false;
	}
}
