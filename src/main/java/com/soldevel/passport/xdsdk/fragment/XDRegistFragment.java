/*
 * Shows a registration form with name, password and confirmation fields, checks the input and
 * passes it to CometPassport.model().registSubmit. onCreateView inflates a single layout, initView
 * finds the views by resource name, and initListener routes their clicks to onClick. onClick
 * copies the three trimmed fields on each tap, and checkRegist validates those copies in a fixed
 * order before any submit. Back pops the back stack, close starts MainActivity, and the terms link
 * opens a fixed URL in WebViewsShow inside fl_content.
 */
package com.soldevel.passport.xdsdk.fragment;

import static android.content.Context.INPUT_METHOD_SERVICE;
import static com.soldevel.passport.xdsdk.XDHelper.getIdentifier;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.XDHelper;

public class XDRegistFragment extends Fragment implements android.view.View.OnClickListener{

    RelativeLayout back;

    RelativeLayout content;

    Button regist;

    EditText inputUser;

    EditText inputPwd;

    EditText confirmPwd;

    RelativeLayout close;

    String  username;

    String password;

    String confirm;

    FrameLayout flcontent;

    TextView terms;

    FragmentTransaction transaction;

    public static final String TAG = "XDRegistFragment";
    View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        view = inflater.inflate(XDHelper.getIdentifier(getActivity(), "txwy_register_fragment", "layout"), container, false);
        initView();
        initListener();
        return view;
    }


    @Override
    public void onClick(View view) {
        // The fields are copied on every click, including taps on the edit texts themselves, which
        // match no branch below.
        username = inputUser.getText().toString().trim();
        password = inputPwd.getText().toString().trim();
        confirm = confirmPwd.getText().toString().trim();
        int id = view.getId();
        if (!XDHelper.isDoubleClick()){
            if (id == getIdentifier(getActivity(), "btn_back", "id")) {
                getFragmentManager().popBackStack();
            } else if (id == getIdentifier(getActivity(), "btn_close", "id")) {
                // Close starts MainActivity as a new activity instead of popping the back stack.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
            } else if (id == getIdentifier(getActivity(), "rl_regist_content", "id")) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                }
            } else if (id == getIdentifier(getActivity(), "btn_register", "id")) {

                checkRegist();
            }else if (id == getIdentifier(getActivity(), "tv_xd_terms", "id")) {

                gotoXDTerms();
            }
        }
    }

    /**
     * Loads a fixed URL into WebViewsShow through the "url" argument; the back stack entry lets
     * back return to this form.
     */
    private void gotoXDTerms() {
        FragmentManager fm = getFragmentManager();
        transaction = fm.beginTransaction();
        WebViewsShow webShow = new WebViewsShow();
        Bundle bundle = new Bundle();
        bundle.putString("url","https://api.partner.example/privacy");
        webShow.setArguments(bundle);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(getIdentifier(getActivity(), "fl_content", "id"), webShow);
        transaction.addToBackStack(null);
        transaction.commit();

    }


    /**
     * Checks run in this order, and only the first failure shows a toast: any empty field, a
     * password that differs from the confirmation, a name or password shorter than 6 characters,
     * then characters outside \w. For example, "player1", "abc12", "abc12" passes the equality
     * check but stops at length 5. "player1", "pass-word", "pass-word" passes the length check and
     * fails on the hyphen.
     */
    private  void checkRegist(){
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(confirm)) {
            Toast.makeText(getActivity(), XDHelper.getIdentifier(getActivity(), "MSG_INPUT_USERNAME", "string"), Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.isEmpty(username) || !TextUtils.isEmpty(password) || !TextUtils.isEmpty(confirm)) {
            if(!password.equals(confirm)){
                Toast.makeText(getActivity(), XDHelper.getIdentifier(getActivity(), "MSG_INPUT_CONFIRM", "string"), Toast.LENGTH_SHORT).show();
            }else if(username.length() < 6 || password.length() < 6){
                Toast.makeText(getActivity(), XDHelper.getIdentifier(getActivity(), "reg_uesrname", "string"), Toast.LENGTH_SHORT).show();
            }
            else if(checkStr(username) && checkStr(password) && checkStr(confirm) && username.length() >= 6 && password.length() >= 6){
                // Unlike the login screen, this call passes the confirmation as the fourth
                // argument.
                CometPassport.model().registSubmit(getActivity(), username, password,confirm);
            }  else if (!checkStr(username) || !checkStr(password) || !checkStr(confirm)){
                Toast.makeText(getActivity(), XDHelper.getIdentifier(getActivity(), "XD_SDK_MSG_USERNAME_FAILS", "string"), Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void initView() {
        regist = view.findViewById(getIdentifier(getActivity(),"btn_register","id"));
        back = view.findViewById(getIdentifier(getActivity(),"btn_back","id"));
        close = view.findViewById(getIdentifier(getActivity(),"btn_close","id"));
        content = view.findViewById(getIdentifier(getActivity(),"rl_regist_content","id"));
        inputUser = view.findViewById(getIdentifier(getActivity(),"et_input_username","id"));
        inputPwd = view.findViewById(getIdentifier(getActivity(),"et_input_password","id"));
        confirmPwd = view.findViewById(getIdentifier(getActivity(),"et_input_confirm_password","id"));
        flcontent = view.findViewById(getIdentifier(getActivity(), "framel_xd_regist", "id"));
        terms = view.findViewById(getIdentifier(getActivity(),"tv_xd_terms","id"));
    }

    /**
     * There are no null checks, so the layout must contain every one of these views or a
     * NullPointerException is thrown here.
     */
    private void initListener() {
        close.setOnClickListener(this);
        regist.setOnClickListener(this);
        back.setOnClickListener(this);
        content.setOnClickListener(this);
        inputPwd.setOnClickListener(this);
        inputUser.setOnClickListener(this);
        confirmPwd.setOnClickListener(this);
        terms.setOnClickListener(this);
    }

    /**
     * String.matches requires the whole string to match, so this returns true only for one or more
     * ASCII letters, digits or underscores; an empty string gives false.
     */
    private boolean checkStr(String checkStr){
        if (checkStr.matches("^\\w+"))
            return true;
        else
            return false;

    }
}
