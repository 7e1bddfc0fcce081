/*
 * Shows two terms texts with a checkbox each and records consent only after both are ticked.
 * onClick re-evaluates the two checkboxes whenever either is tapped and enables the agree button
 * only when both are checked. Tapping agree stores TERMS_AGREE as true in SP and pops this
 * fragment off the back stack. onBackPressed returns true and does nothing else.
 */
package com.soldevel.passport.xdsdk.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;

public class XDTermsFragment extends Fragment implements View.OnClickListener, FragmentBackHandler {

    CheckBox terms1;
    CheckBox terms2;
    Button agree;
    View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(XDHelper.getIdentifier(getActivity(), "txwy_terms_fragment", "layout"), container, false);
        initView();
        initListener();
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The ids compared here come from the views found in initView, so onClick depends on
        // initView having run first.
        if (id == agree.getId()) {
            SP.putBoolean(getActivity(), Constants.TERMS_AGREE, true);
            getFragmentManager().popBackStack();
        } else if (id == terms1.getId() || id == terms2.getId()) {
            if (terms1.isChecked() && terms2.isChecked()) {
                agree.setEnabled(true);
            } else if (!terms1.isChecked() || !terms2.isChecked()) {
                agree.setEnabled(false);
            }
        }
    }

    private void initView() {
        terms1 = view.findViewById(XDHelper.getIdentifier(getActivity(), "cbTerms1", "id"));
        terms2 = view.findViewById(XDHelper.getIdentifier(getActivity(), "cbTerms2", "id"));
        agree = view.findViewById(XDHelper.getIdentifier(getActivity(), "btnAgree", "id"));
        TextView tvTerms1 = view.findViewById(XDHelper.getIdentifier(getActivity(), "tvTerms1", "id"));
        TextView tvTerms2 = view.findViewById(XDHelper.getIdentifier(getActivity(), "tvTerms2", "id"));
        // A scrolling movement method lets long terms text scroll inside its TextView.
        tvTerms1.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvTerms2.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    private void initListener() {
        terms1.setOnClickListener(this);
        terms2.setOnClickListener(this);
        agree.setOnClickListener(this);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
