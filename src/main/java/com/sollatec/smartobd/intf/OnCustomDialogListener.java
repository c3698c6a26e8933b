/*
 * One callback for each way of leaving a custom dialog: OK, Cancel or Back.
 */
package com.sollatec.smartobd.intf;

/**
 * Button and back-key callbacks of the custom alert dialogs.
 */
public interface OnCustomDialogListener {

    void onOkClicked();

    void onCancelClicked();

    void onBackPressed();
}
