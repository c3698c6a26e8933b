/*
 * Shows app-wide alert and loading dialogs from static helpers. The last non-forced alert and the
 * last loading dialog are kept in static fields, so later calls can check, replace or dismiss
 * them. Both kinds of dialog get a window animation through Utils.setDialogAnimation before
 * show().
 */
package com.sollatec.smartobd.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sollatec.smartobd.R;
import com.sollatec.smartobd.common.CustomAlertDialog;
import com.sollatec.smartobd.common.CustomLoadingDialog;

public class DialogUtility {

    /**
     * Holds the last non-forced alert. The reference stays set after dismissal, so its isShowing()
     * decides whether a new alert may be created.
     */
    private static CustomAlertDialog mCustomAlertDialog;
    private static CustomLoadingDialog mProgressDialog;

    public static void showCustomAlertDialog(Context context, String title, String msg, boolean enableCancel, boolean enableIcon, boolean force) {
        try {
            if (force) {
                // A forced dialog is held only in a local, not the field, so it is never tracked:
                // dismissCustomAlertDialog cannot close it, and it does not block later non-forced
                // calls.
                CustomAlertDialog forcedDialog = new CustomAlertDialog(context, title, msg);
                forcedDialog.enableCancel(enableCancel);
                forcedDialog.enableIcon(enableIcon);
                // Passes 0 where the loading dialog passes a scale animation style.
                Utils.setDialogAnimation(forcedDialog, 0);
                forcedDialog.show();
            } else if (mCustomAlertDialog == null || (mCustomAlertDialog != null && !mCustomAlertDialog.isShowing())) {
                // Reached only when no tracked alert is on screen. A second non-forced call made
                // while one is showing is silently dropped, along with its title and message.
                mCustomAlertDialog = new CustomAlertDialog(context, title, msg);
                mCustomAlertDialog.enableCancel(enableCancel);
                mCustomAlertDialog.enableIcon(enableIcon);
                Utils.setDialogAnimation(mCustomAlertDialog, 0);
                mCustomAlertDialog.show();
            }
        } catch (Exception e) {
            // Any failure while building or showing the alert is only logged, so callers never see
            // it.
            Log.d("showCustomAlertDialog", "Caught Exception : " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Closes only the tracked non-forced alert, and the field keeps its reference afterward.
     */
    public static void dismissCustomAlertDialog() {
        if(mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }
    }

    public static void dismissProgressDialog(){
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }


    /**
     * Dismisses any showing loading dialog before replacing the field, so at most one tracked
     * loading dialog is on screen. Unlike the alert path, exceptions reach the caller.
     */
    public static void showLoadingProgress(Context context, String strTitle, String strMessage, boolean isCancelable){
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // A null or empty message falls back to the loading string resource, while a null or empty
        // title is passed on unchanged.
        if(TextUtils.isEmpty(strMessage)) {
            strMessage = context.getString(R.string.loading);
        }

        mProgressDialog = new CustomLoadingDialog(context, strTitle, strMessage);
        mProgressDialog.setCancelable(isCancelable);
        Utils.setDialogAnimation(mProgressDialog, R.style.ScaleDialogAnimation);
        mProgressDialog.show();
    }

}
