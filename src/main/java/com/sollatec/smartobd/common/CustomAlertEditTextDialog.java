/*
 * Shows a modal prompt with a title, a message, one text field and OK and Cancel buttons, built
 * from custom_input_text_dialog over a transparent window. Hint, starting text, input type,
 * labels, sizes and visibility are stored by the public setters and applied in onCreate once the
 * views exist, so they are set before the dialog is first shown. The buttons only notify the
 * listener and leave the dialog open, so closing it after a click is left to the listener or
 * caller. Back notifies and dismisses, and touches outside the window are swallowed.
 */
package com.sollatec.smartobd.common;

import android.app.Dialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollatec.smartobd.R;
import com.sollatec.smartobd.intf.OnCustomDialogListener;

public class CustomAlertEditTextDialog extends Dialog {

    private static final int defaultTheme = R.style.AppTheme_PopupOverlayDialog;
    private String mTitle;
    private String mMessage;
    private OnCustomDialogListener mBtnListener;
    private boolean isCancelRequired = true;
    private boolean mShowIcon = true; // default
    private int mDialogHeight;
    private String mOkBtnText;
    /**
     * Null until onCreate finds the view; getText and getEditText depend on it.
     */
    private EditText mEditText;
    private String mEditTextHint;
    private String mEditTextText;
    /**
     * Zero unless setEditTextInputType is called; onCreate passes the value on unchanged.
     */
    private int mEditTextInputType;
    private String mCancelBtnText;
    private int mBtnHeight = 0;
    private int mBtnTextSize = 0;

    protected CustomAlertEditTextDialog(Context context) {
        super(context, defaultTheme);
    }

    public CustomAlertEditTextDialog(Context context, String title, String message) {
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
        setContentView(R.layout.custom_input_text_dialog);
        ((TextView) findViewById(R.id.title)).setText(mTitle);
        ((TextView) findViewById(R.id.msg)).setText(mMessage);

        // The field is looked up before the three calls below, which all write to it.
        mEditText = findViewById(R.id.dialogEditText);
        setHint(mEditTextHint);
        setText(mEditTextText);
        // setInputType writes to mEditText without a check, so the lookup above must find the
        // view.
        setInputType(mEditTextInputType);

        // These helpers run only after setContentView, when the views they look up exist.
        setDialogHeight();
        initDialogHeader();
        initOKButton();
        initCancelButton();
        initDialogAlertIcon();

    }

    private View.OnClickListener mOnBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Neither branch closes the dialog, so it stays visible after a click until something
            // dismisses it.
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
        }
    };

    private void initOKButton() {
        Button btnOK = findViewById(R.id.ok_btn_id);

        // A null or empty text keeps the label from the layout.
        if (!TextUtils.isEmpty(mOkBtnText)) { // check if txt is changed
            btnOK.setText(mOkBtnText);
        }

        if (mBtnTextSize != 0) {  // check if txt size is changed
            btnOK.setTextSize(mBtnTextSize);
        }

        btnOK.setOnClickListener(mOnBtnClickListener);
    }

    private void initCancelButton() {
        Button btnCancel = findViewById(R.id.cancel_btn_id);

        // Only the Cancel button takes the custom height; zero keeps the layout height.
        if (mBtnHeight != 0) { // check if height is changed
            btnCancel.setHeight(mBtnHeight);
        }

        if (mBtnTextSize != 0) {  // check if txt size is changed
            btnCancel.setTextSize(mBtnTextSize);
        }

        if (!TextUtils.isEmpty(mCancelBtnText)) { // check if txt is changed
            btnCancel.setText(mCancelBtnText);
        }

        // The button gets the listener even when hidden below; GONE means it takes no space.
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
        getWindow().getDecorView().getHitRect(dialogBounds);
        // A touch outside the decor view's hit rect returns true, so it is consumed before the
        // default dialog handling.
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

    /**
     * Before onCreate the field is null and this does nothing; callers store a hint through
     * setEditTextHint instead.
     */
    private void setHint(String text) {
        if (mEditText != null) {
            mEditText.setHint(text);
        }
    }

    private void setText(String text) {
        if (mEditText != null) {
            mEditText.setText(text);
        }
    }

    /**
     * Returns the field's current contents, or an empty string before onCreate has created the
     * field.
     */
    public String getText() {
        if (mEditText != null) {
            return mEditText.getText().toString();
        } else {
            return "";
        }
    }

    /**
     * Null before onCreate.
     */
    public EditText getEditText() {
        return mEditText;
    }

    /**
     * No null check, so this is called only after onCreate has looked up the field.
     */
    private void setInputType(int inputType) {
        mEditText.setInputType(inputType);
    }

    @SuppressWarnings("unused")
    public String getEditTextHint() {
        return mEditTextHint;
    }

    public void setEditTextHint(String editTextHint) {
        this.mEditTextHint = editTextHint;
    }

    /**
     * Read once in onCreate as the field's starting content; calling this later does not change a
     * field already shown.
     */
    public void setEditTextText(String editTextText) {
        this.mEditTextText = editTextText;
    }

    public int getEditTextInputType() {
        return mEditTextInputType;
    }

    public void setEditTextInputType(int editTextInputType) {
        this.mEditTextInputType = editTextInputType;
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
        // here.
        dismiss();
    }
}
