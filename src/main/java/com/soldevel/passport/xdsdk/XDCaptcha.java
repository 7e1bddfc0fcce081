/*
 * Shows a captcha dialog whose image is fetched from the server under a random identifier. On
 * confirm, or on the keyboard's action key, it sends the typed code with that identifier to the
 * sign-in call. reload_captcha writes the identifier to SP and submit reads it back, so the image
 * and the submitted code stay paired through shared preferences. The dialog and context are
 * static, so getInstance and each constructor call replace what every earlier instance uses. show
 * records the action that submit checks, and only "login" leads to sign-in.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldevel.passport.xdsdk.utils.SP;

public class XDCaptcha {

	static final String TAG = "XDCaptcha";
	private LayoutInflater inflater;
	private LinearLayout layout;
	/**
	 * Static and reassigned by every constructor, so show and submit on an older instance act on
	 * the newest dialog.
	 */
	private static AlertDialog dialog;
	/**
	 * Read by submit; any other value makes submit skip the sign-in call and only store the code
	 * and dismiss.
	 */
	private String xd_action = "login";
	
	private static Context context_;
	
	private static XDCaptcha instance;
	
        /**
         * Builds the dialog without showing it; the first image is loaded only when the dialog
         * appears, through the show listener.
         */
        public XDCaptcha(final Context context) {
		context_ = context;

		// 加载验证码布局
		inflater = (LayoutInflater) context_
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	
		// Inflated with no parent; the builder's setView gives it its container.
		layout = (LinearLayout) inflater.inflate(getIdentifier("txwy_layout_captcha", "layout"),
				null);
		// 实例化Dialog对象
		AlertDialog.Builder builder = new AlertDialog.Builder(context_,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		// 获取布局上对应的ui元素
		final ImageButton button = layout
				.findViewById(getIdentifier("captcha_image", "id"));
		
		final EditText text = layout.findViewById(getIdentifier("captcha", "id"));
		// 显示的内容
		text.setText(null);
		// 获取自定义的dialog布局，父容器是一个竖的线性布局,可以add多个text 之类的
		builder.setView(layout)
		// 这里面可以设置dialog标题等配置
		.setTitle(context.getString(getIdentifier("XD_SDK_MSG_INPUT_CODE", "string"))).setPositiveButton(context
				.getString(getIdentifier("MESSAGE_UPDATE_CONFIRM", "string")), null)
				.setNegativeButton(context
						.getString(getIdentifier("MESSAGE_UPDATE_CANCEL", "string")),new DialogInterface.OnClickListener() {
                                            // Empty handler: the negative button only closes the
                                            // dialog through AlertDialog's own dismiss behaviour.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
							}
		});
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload_captcha(((ImageButton) v));
			}
		});
		text.setOnEditorActionListener(new EditText.OnEditorActionListener(){
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        submit(text);
                        text.setText(null);
                        // Returning false lets the editor's default action handling still run
                        // after the submit.
                        return false;
                    }
		});
		dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Each time the dialog appears it gets a fresh image under a new
                        // identifier.
                        reload_captcha(button);
                        // 确认按钮提交后不自动关闭对话框
                        Button b = XDCaptcha.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        // The positive button exists only after show, so its listener is replaced
                        // here; this drops AlertDialog's automatic dismiss and leaves submit to
                        // close the dialog after the sign-in call.
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                submit(text);
                                text.setText(null);
                            }
                        });

                         // Opens the soft keyboard on the code field so typing can start at once.
                         InputMethodManager inputMgr = (InputMethodManager) text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMgr.showSoftInput(text,0);
                    }
		});
	}

	public static XDCaptcha getInstance(final Context context) {
		// A new instance is made on the first call or for a different context; the same context
		// gets the cached one back.
		if(context_ == null || !context_.equals(context)) {
			instance = new XDCaptcha(context);
		}
		
		return instance;
	}

	
	public void show(String action) {
		xd_action = action;
		dialog.show();
	}
	
	private void reload_captcha(final ImageButton button) { 
		// Math.random() is below 1, so the identifier runs from 0 to 9999; for example 0.12345
		// gives 1234 and the path /security/captcha/1234.
		int captcha_identifier = (int)(Math.random()*10000);

                SP.putInt(context_,"captcha_identifier",captcha_identifier);

		// The path uses the value read back from SP, the same value submit later sends; the stored
		// context must be an Activity for this cast.
		XDHTTPService.getImage("/security/captcha/" + SP.getInt(context_,"captcha_identifier",0), new XDHTTPService.bitmapHandler() {
			@Override
			public void onSuccess(Bitmap image) {
				button.setImageBitmap(image);
			}
		}, (Activity)context_);
	}

	private void submit(EditText text) {
		String captcha = text.getText().toString();
		SP.putString(context_, "captch", captcha);

		// The identifier saved by the latest reload_captcha, or 0 if none was ever saved.
		int captcha_identifier = SP.getInt(context_,"captcha_identifier",0);

		if(xd_action.equals("login")) {
                    // Username and password come from SP and default to empty strings.
                    CometPassport.model().signIn((Activity) context_, SP.getString(context_,"username",""),
                        SP.getString(context_, "password",""), captcha, captcha_identifier);
        }

                Log.e("XDCaptcha:::::::::::::",  SP.getString(context_,"username",""));
		dialog.dismiss();
	}
	
	private int getIdentifier(String name, String defType) {
		return context_.getApplicationContext().getResources()
				.getIdentifier(name, defType, context_.getPackageName());
	}
}
