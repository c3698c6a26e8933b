/*
 * Shows a modal alert with a title, a message, OK and Cancel buttons and an optional icon, laid
 * out from custom_alert_dialog over a transparent window. The public setters only store values,
 * and onCreate applies them once the views exist, so callers set them before the dialog is first
 * shown. Either button reports to the listener and then cancels the dialog. Back reports and
 * dismisses it, and touches outside the window are swallowed.
 */
package com.sollatec.smartobd.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollatec.smartobd.R;
import com.sollatec.smartobd.intf.OnCustomDialogListener;

public class CustomAlertDialog extends AlertDialog {

    private static final int defaultTheme = R.style.AppTheme_PopupOverlayDialog;
    private String mTitle;
    private String mMessage;
    private OnCustomDialogListener mBtnListener;
    /**
     * Default true: the Cancel button shows unless enableCancel(false) is called before creation.
     */
    private boolean isCancelRequired = true;
    private boolean mShowIcon = true; // default
    /**
     * Zero means keep the layout's own height; any other value replaces the root layout params.
     */
    private int mDialogHeight;
    private String mOkBtnText;
    private String mCancelBtnText;
    /**
     * Zero here and in mBtnTextSize means leave the layout's value unchanged.
     */
    private int mBtnHeight = 0;
    private int mBtnTextSize = 0;

    protected CustomAlertDialog(Context context) {
        super(context, defaultTheme);
    }

    public CustomAlertDialog(Context context, String title, String message) {
        super(context, defaultTheme);
        this.mTitle = title;
        this.mMessage = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be dropped before super.onCreate and setContentView install the
        // window content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        //noinspection ConstantConditions
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.custom_alert_dialog);
        ((TextView) findViewById(R.id.title)).setText(mTitle);
        ((TextView) findViewById(R.id.msg)).setText(mMessage);

        // The views exist only after setContentView, so the helpers run here, each applying one
        // group of stored options.
        setDialogHeight();
        initDialogHeader();
        initOKButton();
        initCancelButton();
        initDialogAlertIcon();

    }

    private View.OnClickListener mOnBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the two button ids reach the listener, but the dialog cancels after any click,
            // with or without a listener.
            switch (view.getId()) {
                case R.id.ok_btn_id: {
                    if (mBtnListener != null) mBtnListener.onOkClicked();
                    break;
                }

                case R.id.cancel_btn_id: {
                    if (mBtnListener != null) mBtnListener.onCancelClicked();
                    break;
                }
            }
            cancel();
        }
    };

    private void initOKButton() {
        Button btnOK = findViewById(R.id.ok_btn_id);

        // A null or empty text keeps the label from the layout.
        if (!TextUtils.isEmpty(mOkBtnText)) { // check if txt is changed
            btnOK.setText(mOkBtnText);
        }

       if ( mBtnTextSize != 0 ){  // check if txt size is changed
            btnOK.setTextSize(mBtnTextSize);
        }

        btnOK.setOnClickListener(mOnBtnClickListener);
    }

    private void initCancelButton() {
        Button btnCancel = findViewById(R.id.cancel_btn_id);

        // Only the Cancel button takes the custom height; the OK button keeps its layout height.
        if (mBtnHeight != 0){ // check if height is changed
            btnCancel.setHeight(mBtnHeight);
        }

        if ( mBtnTextSize != 0 ){  // check if txt size is changed
            btnCancel.setTextSize(mBtnTextSize);
        }

        if (!TextUtils.isEmpty(mCancelBtnText)) { // check if txt is changed
            btnCancel.setText(mCancelBtnText);
        }

        // GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
        btnCancel.setOnClickListener(mOnBtnClickListener);

        // Hide if cancel button is not required
        if (isCancelRequired)
            btnCancel.setVisibility(View.VISIBLE);
        else
            btnCancel.setVisibility(View.GONE);
    }

    private void initDialogAlertIcon() {
        ImageView iconImg = findViewById(R.id.error_icon);
        /**
         * Enable the alert icon
         */
        if (mShowIcon) {
            iconImg.setVisibility(View.VISIBLE);
        } else {
            iconImg.setVisibility(View.GONE);
        }
    }

    private void setDialogHeight() {
        LinearLayout lnlayout = findViewById(R.id.layout_root);
        /**
         * if height is changed through {@link setMinimumHeight} method
         */
        if (mDialogHeight != 0) {
            // Width fills the parent; the stored height is passed on as given.
            lnlayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mDialogHeight));
        }
    }

    private void initDialogHeader() {
        RelativeLayout headerLayout = findViewById(R.id.header_layout);
        /**
         * Hide the header if there is no title
         */
        if (TextUtils.isEmpty(mTitle)) {
            headerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        /** outside click cannot dismiss the dialog **/
        final Rect dialogBounds = new Rect();
        // A touch outside the decor view's hit rect returns true, so it is consumed and the
        // default outside-touch handling never sees it.
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int) event.getX(), (int) event.getY())) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public void setOnCustomDialogListener(OnCustomDialogListener l) {
        mBtnListener = l;
    }

    public void enableCancel(boolean enable) {
        isCancelRequired = enable;
    }

    public void enableIcon(boolean enable) {
        mShowIcon = enable;
    }

    public void setOkBtnText(String text) {
        mOkBtnText = text;
    }

    public void setCancelBtnText(String text) {
        mCancelBtnText = text;
    }

    public void setMinimumHeight(int heightInDp) {
        mDialogHeight = heightInDp;
    }

    public void setButtonMinimumHeight(int heightInDp){
        mBtnHeight = heightInDp;
    }

    public void setButtonTextSize(int textSize){
        mBtnTextSize = textSize;
    }

    // If user clicks back button
    @Override
    public void onBackPressed() {
        if (mBtnListener != null)
            mBtnListener.onBackPressed();

        // Back dismisses rather than cancels, so a cancel listener set on the dialog is not called
        // here, unlike the button path.
        dismiss();
    }
}
