/*
 * Fills in and toggles a shared error view inside whichever Activity is passed: a container
 * noResultsLL holding errorTitleTxt, errorDescTxt, errorImg and errorRetryButton. Each setter
 * takes an error type constant and an optional override, and an empty text or null drawable falls
 * back to the resource that the get...Res lookups map the type to. Every setter and show/hide
 * method wraps its work in try/catch and returns true on success, or false after printing the
 * stack trace. A layout lacking one of these ids therefore fails softly instead of crashing. The
 * single instance holds no state, so calls may come in any order.
 */
package com.sollatec.smartobd.helper;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollatec.smartobd.R;

public class ErrorMessageHelper {

    /**
     * Created eagerly and holds no state; getInstance always returns this same object.
     */
    private static ErrorMessageHelper ourInstance = new ErrorMessageHelper();

    public static ErrorMessageHelper getInstance() {
        return ourInstance;
    }

    private ErrorMessageHelper() {
    }

    /**
     * Error type codes accepted by every errorType parameter. Any other int falls back to the
     * TYPE_OTHER resources through the default branches.
     */
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_NO_RESULT = 1;
    public static final int TYPE_NO_INTERNET = 2;
    public static final int TYPE_CONNECTION_ISSUE = 3;
    public static final int TYPE_SESSION_EXPIRED = 4;

    /**
     * Shows or hides the whole error container; true means the view was found and updated. GONE
     * also removes the container from layout.
     */
    public boolean showHideErrorView(Activity mActivity, boolean isShow) {

        try {

            mActivity.findViewById(R.id.noResultsLL).setVisibility(isShow ? View.VISIBLE : View.GONE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean setErrorTitle(Activity mActivity, int errorType, String errorTitle) {

        try {

            // TextUtils.isEmpty treats null and "" alike, so both use the type's default title;
            // for example, (TYPE_NO_INTERNET, null) shows R.string.no_internet_title.
            if (TextUtils.isEmpty(errorTitle)) {
                ((TextView) mActivity.findViewById(R.id.errorTitleTxt)).setText(getErrorTitleRes(errorType));
            } else {
                ((TextView) mActivity.findViewById(R.id.errorTitleTxt)).setText(errorTitle);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean setErrorDescription(Activity mActivity, int errorType, String errorDescription) {

        try {

            if (TextUtils.isEmpty(errorDescription)) {
                ((TextView) mActivity.findViewById(R.id.errorDescTxt)).setText(getErrorDescriptionRes(errorType));
            } else {
                ((TextView) mActivity.findViewById(R.id.errorDescTxt)).setText(errorDescription);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean setErrorImg(Activity mActivity, int errorType, Drawable errorDrawable) {

        try {

            // Only null falls back to the type's image. Any non-null drawable is shown as given.
            if (errorDrawable == null) {
                ((ImageView) mActivity.findViewById(R.id.errorImg)).setImageResource(getErrorImgRes(errorType));
            } else {
                ((ImageView) mActivity.findViewById(R.id.errorImg)).setImageDrawable(errorDrawable);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resets all four parts to the type's defaults in one call. If a view is missing, the parts
     * set before it keep their new values and false is returned.
     */
    public boolean setErrorLayout(Activity mActivity, int errorType) {

        try {

            ((TextView) mActivity.findViewById(R.id.errorTitleTxt)).setText(getErrorTitleRes(errorType));
            ((TextView) mActivity.findViewById(R.id.errorDescTxt)).setText(getErrorDescriptionRes(errorType));
            ((ImageView) mActivity.findViewById(R.id.errorImg)).setImageResource(getErrorImgRes(errorType));
            ((Button) mActivity.findViewById(R.id.errorRetryButton)).setText(getRetryButtonTitle(errorType));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean setRetryButtonTitle(Activity mActivity, int errorType, String buttonTitle) {

        try {

            // As with titles, null or empty text uses getRetryButtonTitle.
            if (TextUtils.isEmpty(buttonTitle)) {
                ((Button) mActivity.findViewById(R.id.errorRetryButton)).setText(getRetryButtonTitle(errorType));
            } else {
                ((Button) mActivity.findViewById(R.id.errorRetryButton)).setText(buttonTitle);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean showHideRetryButton(Activity mActivity, boolean isShow) {

        try {

            mActivity.findViewById(R.id.errorRetryButton).setVisibility(isShow ? View.VISIBLE : View.GONE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null both when no view has this id and when the lookup throws, so check the result
     * before attaching a listener.
     */
    public Button getRetryButton(Activity mActivity) {

        try {

            return mActivity.findViewById(R.id.errorRetryButton);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps a type to its description string resource; unknown types get R.string.error_desc, the
     * same as TYPE_OTHER.
     */
    public int getErrorDescriptionRes(int errorType) {

        int errorDescriptionRes;
        switch (errorType) {

            case TYPE_OTHER:
                errorDescriptionRes = R.string.error_desc;
                break;
            case TYPE_NO_RESULT:
                errorDescriptionRes = R.string.no_result_desc;
                break;
            case TYPE_NO_INTERNET:
                errorDescriptionRes = R.string.no_internet_desc;
                break;
            case TYPE_CONNECTION_ISSUE:
                errorDescriptionRes = R.string.connection_issue_desc;
                break;
            case TYPE_SESSION_EXPIRED:
                errorDescriptionRes = R.string.session_expiry_desc;
                break;
            default:
                errorDescriptionRes = R.string.error_desc;
                break;
        }

        return errorDescriptionRes;
    }

    /**
     * TYPE_OTHER, TYPE_NO_RESULT, TYPE_CONNECTION_ISSUE and unknown types share the outline icon.
     * Only no-internet and session-expired get distinct images.
     */
    public int getErrorImgRes(int errorType) {

        int errorImgRes;
        switch (errorType) {

            case TYPE_OTHER:
                errorImgRes = R.drawable.ic_error_outline_grey_24dp;
                break;
            case TYPE_NO_RESULT:
                errorImgRes = R.drawable.ic_error_outline_grey_24dp;
                break;
            case TYPE_NO_INTERNET:
                errorImgRes = R.drawable.ic_signal_wifi_off_grey_24dp;
                break;
            case TYPE_CONNECTION_ISSUE:
                errorImgRes = R.drawable.ic_error_outline_grey_24dp;
                break;
            case TYPE_SESSION_EXPIRED:
                errorImgRes = R.drawable.ic_no_encryption_dark_grey_24dp;
                break;
            default:
                errorImgRes = R.drawable.ic_error_outline_grey_24dp;
                break;
        }

        return errorImgRes;
    }

    /**
     * Title counterpart of getErrorDescriptionRes, with the same fallback to the generic error
     * resource for unknown types.
     */
    public int getErrorTitleRes(int errorType) {

        int errorTitleRes;
        switch (errorType) {

            case TYPE_OTHER:
                errorTitleRes = R.string.error_title;
                break;
            case TYPE_NO_RESULT:
                errorTitleRes = R.string.no_result_title;
                break;
            case TYPE_NO_INTERNET:
                errorTitleRes = R.string.no_internet_title;
                break;
            case TYPE_CONNECTION_ISSUE:
                errorTitleRes = R.string.connection_issue_title;
                break;
            case TYPE_SESSION_EXPIRED:
                errorTitleRes = R.string.session_expiry_title;
                break;
            default:
                errorTitleRes = R.string.error_title;
                break;
        }

        return errorTitleRes;
    }

    /**
     * Every type, known or not, gets R.string.retry.
     */
    public int getRetryButtonTitle(int errorType) {

        return R.string.retry;
    }
}
