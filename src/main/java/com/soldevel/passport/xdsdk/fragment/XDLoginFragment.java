/*
 * Shows a login screen and routes each tap on it to sign-in, registration, password recovery, or a
 * Google or Facebook login. onCreateView picks one of two layouts by the "txwysdk_xindong"
 * third-party flag. initView then looks up the views by resource name, and initListener points
 * every view it found at this fragment's onClick. onClick copies the trimmed username and password
 * into fields first, so gotoSubmit and checkRegist read the text typed at the moment of the tap.
 * The same flag decides whether registering opens XDRegistFragment or submits straight from this
 * screen, and the recovery and registration screens replace fl_content and join the back stack.
 */
package com.soldevel.passport.xdsdk.fragment;

import static android.content.Context.INPUT_METHOD_SERVICE;
import static com.soldevel.passport.xdsdk.XDHelper.getIdentifier;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.DeviceHelper;
import com.soldevel.passport.xdsdk.FacebookHelper;
import com.soldevel.passport.xdsdk.GoogleHelper;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.Locale;

public class XDLoginFragment extends Fragment implements View.OnClickListener {

    RelativeLayout back;

    TextView forgetPwd;

    RelativeLayout close;

    EditText inputUser;

    EditText inputPwd;

    TextView btnSubmit;

    Button btnRegister;

    Button fbLogin;

    Button ggLogin;

    RelativeLayout content;

    public static final String TAG = "SDK";

    String  username;
    String password;

    FragmentTransaction transaction;

    XDRegistFragment xdregistfragment;

    /**
     * Sent with every sign-in; it starts empty and nothing in this class assigns it another value.
     */
    String captcha = "";

    View view;

    WebViewsShow webShow;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The flag is set on the host activity's window rather than on this fragment's view, and
        // nothing here clears it.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The comparison is a case-sensitive match on the string "true", so any other value, such
        // as "TRUE", selects the txwy layout.
        if(XDHelper.getThirdParty(getActivity(), "txwysdk_xindong").equals("true")){
            view = inflater.inflate(XDHelper.getIdentifier(getActivity(), "txwy_login_fragment", "layout"), container, false);
        }else {
            view = inflater.inflate(XDHelper.getIdentifier(getActivity(), "txwy_login_txwy", "layout"), container, false);
        }
        // initView must run before initListener, because the listeners are attached to the views
        // initView finds.
        initView();
        initListener();
        return view;


    }

    @Override
    public void onClick(View v) {
        // Both fields are read on every click, before the double-click check, so the branches
        // below see the current text.
        username = inputUser.getText().toString().trim();
        password = inputPwd.getText().toString().trim();
        int id = v.getId();
        // A tap that XDHelper.isDoubleClick reports as a repeat does nothing.
        if (!XDHelper.isDoubleClick()){
            // Ids are resolved by resource name at run time, so they are not compile-time
            // constants and cannot be switch cases; an if-else chain compares them instead.
            if (id == getIdentifier(getActivity(),"btn_register","id")){
                if(XDHelper.getThirdParty(getActivity(), "txwysdk_xindong").equals("true")){
                    goToRegistPage();
                }else {
                    // Without the flag, the login screen registers directly with the typed name
                    // and password and an empty confirmation.
                    checkRegist();
                }

            }else if (id == getIdentifier(getActivity(),"btn_back","id")){
                // Back and close behave the same way: they hide the soft keyboard if it is active,
                // then pop the back stack.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(INPUT_METHOD_SERVICE);
                if(imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                getFragmentManager().popBackStack();
            }else if (id == getIdentifier(getActivity(),"btn_close","id")){
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(INPUT_METHOD_SERVICE);
                if(imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                getFragmentManager().popBackStack();
            }
            else if (id == getIdentifier(getActivity(),"rl_login_content","id")){
                // Tapping the content area only dismisses the keyboard.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(INPUT_METHOD_SERVICE);
                if(imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
            }
            else if (id == getIdentifier(getActivity(),"btn_submit","id")){
                gotoSubmit();
            }
            else if (id == getIdentifier(getActivity(),"tv_forget_password","id")){
                goToWebShow();
            }else if (id == XDHelper.getIdentifier(getActivity(), "btn_gg_login", "id")) {
                //点击google+登录
                GoogleHelper.getUsername(getActivity());
            } else if (id == XDHelper.getIdentifier(getActivity(), "btn_fb_login", "id")) {
                //点击facebook登录
                FacebookHelper.model().doLogin(getActivity());
            }
        }
    }

    /**
     * Stops at the first empty field with a toast; only when both name and password are non-empty
     * does it call registSubmit.
     */
    private  void checkRegist(){
        if (TextUtils.isEmpty(username)){
            Toast.makeText(getActivity(), XDHelper.getIdentifier(getActivity(), "MSG_INPUT_USERNAME", "string"), Toast.LENGTH_SHORT).show();
        }else if (TextUtils.isEmpty(password)){
            Toast.makeText(getActivity(), XDHelper.getIdentifier(getActivity(), "MSG_INPUT_USERNAME", "string"), Toast.LENGTH_SHORT).show();
        }
        else {
            CometPassport.model().registSubmit(getActivity(), username, password,"");
        }

    }

    /**
     * Only the username is checked here; the password goes to signIn even if it is empty, together
     * with the captcha and the captcha_identifier stored in SP, which defaults to 0 when absent.
     */
    private void gotoSubmit() {
        if(TextUtils.isEmpty(username))
        {
            Toast.makeText(getActivity(), XDHelper.getIdentifier(getActivity(), "MSG_INPUT_USERNAME", "string"), Toast.LENGTH_SHORT).show();
        } else {
            int captcha_identifier = SP.getInt(getActivity(), "captcha_identifier", 0);
            Log.d(TAG,captcha_identifier +username+ captcha);
            CometPassport.model().signIn(getActivity(), username, password, captcha, captcha_identifier);
        }
    }

    /**
     * Replaces whatever is in fl_content with a new XDRegistFragment and adds the step to the back
     * stack, so a later popBackStack returns to this login screen.
     */
    private void goToRegistPage() {
        FragmentManager fm = getFragmentManager();
        transaction = fm.beginTransaction();
        xdregistfragment = new XDRegistFragment();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(getIdentifier(getActivity(), "fl_content", "id"), xdregistfragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }


    /**
     * Builds the password recovery URL and hands it to a new WebViewsShow as the "url" argument,
     * shown in fl_content with a back stack entry.
     */
    public void goToWebShow() {
        String device_id = DeviceHelper.getDeviceID(getActivity());
        String appid = SP.getString(getActivity(), Constants.APPID, "");
        String ad_id = SP.getString(getActivity(), Constants.ADVERTISING_ID, "");
        // The host comes from CometOptions; the device id, advertising id and stored language are
        // URL-encoded, while appid is inserted as stored, and missing SP values default to empty
        // strings.
        String url = String.format(Locale.CHINESE, "http://%s?appid=%s&deviceid=%s&adid=%s&l=%s", CometOptions.getForgetPasswordHost(getActivity()) ,
                appid, CometUtility.urlencode(device_id), CometUtility.urlencode(ad_id), CometUtility.urlencode(SP.getString(getActivity(), Constants.LANGUAGE, "")));
        FragmentManager fm = getFragmentManager();
        transaction = fm.beginTransaction();
        webShow = new WebViewsShow();
        Bundle bundle = new Bundle();
        bundle.putString("url",url);
        webShow.setArguments(bundle);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(getIdentifier(getActivity(),"fl_content","id"),webShow);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * findViewById returns null for an id not present in the chosen layout, so any of these fields
     * can stay null.
     */
    private void initView() {
        btnSubmit = view.findViewById(getIdentifier(getActivity(),"btn_submit","id"));
        content = view.findViewById(getIdentifier(getActivity(),"rl_login_content","id"));
        inputUser = view.findViewById(getIdentifier(getActivity(),"et_input_username","id"));
        inputPwd = view.findViewById(getIdentifier(getActivity(),"et_input_password","id"));
        btnRegister = view.findViewById(getIdentifier(getActivity(),"btn_register","id"));
        forgetPwd = view.findViewById(getIdentifier(getActivity(),"tv_forget_password","id"));
        back = view.findViewById(getIdentifier(getActivity(),"btn_back","id"));
        close = view.findViewById(getIdentifier(getActivity(),"btn_close","id"));
        fbLogin = view.findViewById(XDHelper.getIdentifier(getActivity(), "btn_fb_login", "id"));
        ggLogin = view.findViewById(XDHelper.getIdentifier(getActivity(), "btn_gg_login", "id"));
    }

    /**
     * The null checks let either layout work even if it lacks some of these views.
     */
    private void initListener() {
        if(close != null) close.setOnClickListener(this);
        if(back != null) back.setOnClickListener(this);
        if(btnSubmit != null) btnSubmit.setOnClickListener(this);
        if(content != null) content.setOnClickListener(this);
        if(btnRegister != null) btnRegister.setOnClickListener(this);
        if(forgetPwd != null) forgetPwd.setOnClickListener(this);
        if(fbLogin != null)  fbLogin.setOnClickListener(this);
        if(ggLogin != null)  ggLogin.setOnClickListener(this);
    }

    private boolean checkStr(String checkStr){
        if (checkStr.matches("^\\w+"))
            return true;
        else
            return false;

    }
}
