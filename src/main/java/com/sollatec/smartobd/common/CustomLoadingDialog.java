/*
 * Shows a buttonless loading dialog with a title and a message from custom_loading_dialog over a
 * transparent window. The five-argument constructor decides whether back and an outside touch can
 * cancel it, and onCreate applies both flags; the other constructors leave both false.
 */
package com.sollatec.smartobd.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollatec.smartobd.R;

public class CustomLoadingDialog extends AlertDialog {

    private static final int defaultTheme = R.style.AppTheme_PopupOverlayDialog;
    private int mDialogHeight;
    private String mTitle;
    private String mMessage;
    /**
     * Both flags default to false, so dialogs built with the shorter constructors cannot be
     * cancelled by back or by a touch outside.
     */
    private boolean mCancelOnOutsideTouch;
    private boolean mCancellable ;

    protected CustomLoadingDialog(Context context) {
        super(context, defaultTheme);
    }

    public CustomLoadingDialog(Context context, String title, String message) {
        super(context, defaultTheme);
        this.mTitle = title;
        this.mMessage = message;
    }

    public CustomLoadingDialog(Context context,String title, String message, boolean isCancelabe,boolean cancelOnoutSideTouch){
        super(context, defaultTheme);
        this.mTitle = title;
        this.mMessage = message;
        this.mCancellable = isCancelabe;
        this.mCancelOnOutsideTouch = cancelOnoutSideTouch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        //noinspection ConstantConditions
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.custom_loading_dialog);
        ((TextView) findViewById(R.id.titleTxt)).setText(mTitle);
        ((TextView) findViewById(R.id.messageTxt)).setText(mMessage);
        setDialogHeight();

        // Because this runs on creation, it overrides any setCancelable or
        // setCanceledOnTouchOutside call made on the instance before it is first shown.
        setCancelable(mCancellable);
        setCanceledOnTouchOutside(mCancelOnOutsideTouch);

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

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        /** outside click cannot dismiss the dialog, unless it was built to cancel on one **/
        final Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        // Touches outside the window's hit rect are consumed here before the default dialog touch
        // handling sees them, unless the dialog cancels on an outside touch.
        if (!mCancelOnOutsideTouch && !dialogBounds.contains((int) event.getX(), (int) event.getY())) {
            // Returning true marks the event as handled, so nothing below sees it.
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * onCreate reads this value once, so it is set before the dialog is first shown; zero keeps
     * the layout height.
     */
    public void setMinimumHeight(int heightInDp) {
        mDialogHeight = heightInDp;
    }
}
