/*
 * A modal review prompt whose layout, style, ids and texts are all looked up by resource name
 * through XDHelper rather than R constants. onCreate inflates the layout, binds the three buttons
 * to this dialog as click handler and fills every text from string resources. A click is ignored
 * when XDHelper reports a double click; otherwise the button's resolved id picks which of the
 * three caller-supplied listeners runs.
 */
package com.soldevel.passport.xdsdk.wight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.soldevel.passport.xdsdk.XDHelper;

public class ReviewDialog extends Dialog implements View.OnClickListener{

    private TextView mTitle;
    private TextView mMessage;
    private TextView mReview;
    private TextView mWait;
    private TextView mNone;
    private OnReviewOnClickListener mOnReviewOnClickListener;
    private OnWaitOnClickListener mOnWaitOnClickListener;
    private OnRefuseOnClickListener mOnRefuseOnClickListener;

    public ReviewDialog(Context context) {
        // The context is cast to Activity for the style lookup, so it must be an Activity or
        // construction throws ClassCastException.
        super(context, XDHelper.getIdentifier((Activity) context,"review_dialog","style"));
    }

    public void setOnReviewOnClickListener(OnReviewOnClickListener onReviewOnClickListener) {
        this.mOnReviewOnClickListener = onReviewOnClickListener;
    }

    public void setOnWaitOnClickListener(OnWaitOnClickListener onWaitOnClickListener) {
        this.mOnWaitOnClickListener = onWaitOnClickListener;
    }

    public void setOnRefuseOnClickListener(OnRefuseOnClickListener onRefuseOnClickListener) {
        this.mOnRefuseOnClickListener = onRefuseOnClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(XDHelper.getIdentifier(getContext(),"txwy_review_dialog","layout"), null);
        this.setContentView(v);
        // Outside touches do not cancel, so the prompt closes only through whatever the button
        // listeners do.
        this.setCanceledOnTouchOutside(false);

        mTitle = v.findViewById(XDHelper.getIdentifier(getContext(),"dialog_title","id"));
        mMessage = v.findViewById(XDHelper.getIdentifier(getContext(),"dialog_message","id"));
        mReview = v.findViewById(XDHelper.getIdentifier(getContext(),"dialog_review","id"));
        mWait = v.findViewById(XDHelper.getIdentifier(getContext(),"dialog_wait","id"));
        mNone = v.findViewById(XDHelper.getIdentifier(getContext(),"dialog_refuse","id"));
        mReview.setOnClickListener(this);
        mWait.setOnClickListener(this);
        mNone.setOnClickListener(this);

        // These are resource ids, so the int overload of setText resolves them; the defaults
        // overwrite anything set before onCreate.
        mTitle.setText(XDHelper.getIdentifier(getContext(),"TXWY_REVIEW_DIALOG_TITLE","string"));

        mMessage.setText(XDHelper.getIdentifier(getContext(),"TXWY_REVIEW_DIALOG_MESSAGE","string"));

        mReview.setText(XDHelper.getIdentifier(getContext(),"TXWY_REVIEW_DIALOG_REVIEW","string"));

        mWait.setText(XDHelper.getIdentifier(getContext(),"TXWY_REVIEW_DIALOG_WAIT","string"));

        mNone.setText(XDHelper.getIdentifier(getContext(),"TXWY_REVIEW_DIALOG_REFUSE","string"));
    }


    /**
     * Before onCreate has run mTitle is null and the text is dropped, so call this after show() to
     * replace the resource title.
     */
    public void setTitle(String text){
        if(mTitle != null){
            mTitle.setText(text);
        }
    }


    /**
     * Same rule as setTitle: no effect until onCreate has bound mMessage.
     */
    public void setMessage(String message){
        if(mMessage != null){
            mMessage.setText(message);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The guard covers all three buttons, so a quick second tap on any of them is swallowed.
        if(!XDHelper.isDoubleClick()){
            // Ids are resolved again by the same names as in onCreate so they match the bound
            // views; each listener must be set before its button is clicked, as it is called
            // without a null check.
            if(id == XDHelper.getIdentifier(getContext(),"dialog_review","id")){
                mOnReviewOnClickListener.onReview();

            }
            if(id == XDHelper.getIdentifier(getContext(),"dialog_wait","id")){
                mOnWaitOnClickListener.onWait();
            }
            if(id == XDHelper.getIdentifier(getContext(),"dialog_refuse","id")){
                mOnRefuseOnClickListener.onRefuse();
            }
        }
    }


    public interface OnReviewOnClickListener{
        void onReview();
    }

    public interface OnWaitOnClickListener{
        void onWait();
    }

    public interface OnRefuseOnClickListener{
        void onRefuse();
    }
}
