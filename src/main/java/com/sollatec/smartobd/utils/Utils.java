/*
 * Static helpers shared across the app: Locale.US date parsing and formatting, number formatting,
 * styled text on TextViews, flags kept in the "app_prefs" preferences file, Bluetooth pairing
 * lookups, and decoding of OBD adapter replies. The OBD path runs in two steps. customReadRawData
 * reads bytes up to the adapter's '>' prompt, with the read length capped through maxLengthToRead,
 * and strips noise markers. performCalculationsFromCommand then cuts named hex fields out of that
 * reply using a CommandModel's offsets, and either passes them to evaluateExpression or compares
 * them with on/off values. State carried between calls lives in SharedPreferences, and
 * getSelectedRemoteDeviceID relies on getSelectedDeviceName and isDefaultOBDDevicePaired to check
 * and repair the stored Bluetooth selection.
 */
package com.sollatec.smartobd.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sollatec.smartobd.R;
import com.sollatec.smartobd.config.SmartObdConfig;
import com.sollatec.smartobd.constants.Constants;
import com.sollatec.smartobd.enums.OBDCommandNames;
import com.sollatec.smartobd.helper.ProductHelper;
import com.sollatec.smartobd.io.TestJobService;
import com.sollatec.smartobd.model.CommandModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class Utils {

    private static final String TAG = "Utils";

    //Fonts
    public static String FONT_PATH_BOLD = "fonts/robotoslab_bold.ttf";
    /**
     * Font paths are relative to the app's assets folder. They are public and not final, so any
     * caller can repoint them, and setCustomFont falls back to FONT_PATH_BOLD.
     */
    public static String FONT_PATH_REGULAR = "fonts/robotoslab_regular.ttf";
    public static String FONT_PATH_ITALIC = "fonts/roboto_italic.ttf";
    public static String FONT_PATH_DIGITAL = "fonts/digital-7.ttf";

    /**
     * Every formatter built from these patterns here uses Locale.US, so month names and the AM/PM
     * marker parse and print the same whatever the device language is. SERVER_DATE_FORMAT is
     * 12-hour with a marker; SERVER_DATE_FORMAT2 is 24-hour with no marker.
     */
    public static final String SERVER_DATE_FORMAT = "MM/dd/yyyy hh:mm:ss a";// MM/dd/yyyy hh:mm:ss a
    public static final String SERVER_DATE_FORMAT2 = "yyyy-MM-dd HH:mm:ss";
    public static final String SHORT_DATE_FORMAT = "dd MMM,yy";//23 May,16
    public static final String SHORT_DATE_FORMAT1 = "dd MMM EEE";//23 May Sat
    public static final String SHORT_DATE_TIME_FORMAT1 = "dd MMM hh:mm a";//26 May 06:10 PM
    public static final String SHORT_TIME_FORMAT1 = "hh:mm a";//06:10 PM
    public static final String NOTIFICATION_SERVER_TIME = "MMM dd yyyy hh:mma";//Nov 08 2016 03:15pm

    /*Check for Google Play Service*/
    public static boolean checkPlayServices(Activity context) {
        // Returns true only for ConnectionResult.SUCCESS. Any other code returns false, and when
        // the user can fix the problem, Play's own dialog is shown first; its outcome comes back
        // to the activity under Constants.PLAY_SERVICES_RESOLUTION_REQUEST.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(context, resultCode, Constants.PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            }
            return false;
        }
        return true;
    }

    /*Retrieve and Persist FCM Token Instance*/
    public static String getFCMToken(SharedPreferences prefs) {
        /*Check if token is available*/
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        // A fresh token is saved only when it differs, ignoring case, from the one stored under
        // "FCM_TOKEN". This avoids rewriting preferences on every call.
        if (!TextUtils.isEmpty(fcmToken) && !fcmToken.equalsIgnoreCase(prefs.getString("FCM_TOKEN", ""))) {
            /*Store FCM Token*/
            prefs.edit().putString("FCM_TOKEN", fcmToken).apply();
            Log.i(TAG, "getFCMToken: Stored FCM TOKEN: " + fcmToken);
        } else if (TextUtils.isEmpty(fcmToken) && !TextUtils.isEmpty(prefs.getString("FCM_TOKEN", ""))) {
            /*If Token is empty then retrieve the saved token*/
            fcmToken = prefs.getString("FCM_TOKEN", "");
            Log.i(TAG, "getFCMToken: Retrieving Stored FCM TOKEN: " + fcmToken);
        }
        // When both the fresh token and the stored one are empty, the empty or null value from
        // FirebaseInstanceId is returned unchanged, so callers must handle that case.
        Log.i(TAG, "getFCMToken: FCM TOKEN: " + fcmToken);
        return fcmToken;
    }

    /*Send Data Upstream to Server*/
    public static void sendUpstreamData(int msgId, String message) {
        // msgId is sent twice, once as the message id and once as the "msgId" data entry next to
        // the text.
        FirebaseMessaging.getInstance().send(new RemoteMessage.Builder("YOUR_SENDER_ID@gcm.googleapis.com")
                .setMessageId(Integer.toString(msgId))
                .addData("message", message)
                .addData("msgId", String.valueOf(msgId))
                .build());
        Log.i(TAG, "sendUpstreamData: " + msgId + " Data=" + message);
    }

    /**
     * JobScheduler exists from API 21, so callers on older releases must check the version before
     * calling this.
     */
    @TargetApi(21)
    public static void scheduleJob(Context context) {
        ComponentName jobService = new ComponentName(context, TestJobService.class);
        // The fixed job id 0 means each call replaces any job already scheduled under that id
        // rather than adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(0, jobService);
        // The period is given in milliseconds: 120000 ms is two minutes.
        builder.setPeriodic(120000);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobScheduler jobScheduler;
        // The typed getSystemService(Class) overload is only available from API 23; older releases
        // use the string service name and a cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            jobScheduler = context.getSystemService(JobScheduler.class);
        } else {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        jobScheduler.schedule(builder.build());
        Log.d(TAG, "scheduleJob");
    }

    /**
     * @param sServerDate for example "02/20/2016 05:47:11 PM"
     * @param format      for example "dd MMM,yy"
     * @return String for example "20 Feb,16"
     */
    public static String getFormattedDate(String sServerDate, String format) {
        // Stays null if the input cannot be parsed, so callers get null rather than an exception.
        String sFormattedDate = null;
        String sFormat = SHORT_DATE_FORMAT;/*"dd MMM,yy"*/
        if (!TextUtils.isEmpty(format)) {
            sFormat = format;
        }
        // The input must always match SERVER_DATE_FORMAT whatever format is passed. The format
        // argument only shapes the output, for example "02/20/2016 05:47:11 PM" becomes "20
        // Feb,16" with the default.
        SimpleDateFormat serverDateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT/*"MM/dd/yyyy hh:mm:ss a"*/, Locale.US);
        SimpleDateFormat requiredDateFormat = new SimpleDateFormat(sFormat/*"dd MMM,yy"*/, Locale.US);
        Date date = null;
        try {
            date = serverDateFormat.parse(sServerDate);
            sFormattedDate = requiredDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getShortFormattedDate=" + sFormattedDate);
        return sFormattedDate;
    }

    public static long getMilliFromServerDateTime(String sServerDate, String format) {
        String sFormat = SERVER_DATE_FORMAT/*"MM/dd/yyyy hh:mm:ss a"*/;
        if (!TextUtils.isEmpty(format)) {
            sFormat = format;
        }
        // Returns 0 for an empty input or one that does not match the pattern, so 0 doubles as the
        // failure value.
        long milli = 0;
        if (!TextUtils.isEmpty(sServerDate)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(sFormat, Locale.US);
            try {
                milli = simpleDateFormat.parse(sServerDate).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "getMilliFromServerDateTime: ServerDateS=" + sServerDate + " Milli=" + milli);
        return milli;
    }

    /*
    Function is used to check given date is before, after or equal with current date
    1 : if dateToCompare is before current date
    0 : if dateToCompare is equal to current date
    -1 : if dateToCompare is after current date or null
     */
    public static int compareDateFromNow(Date dateToCompare) {
        if (dateToCompare == null) {
            return -1;
        }
        Date date = Calendar.getInstance().getTime();
        // Positive diff means the date lies in the past. For example, now = 10000 ms and date =
        // 4000 ms gives diff 6000 and a result of 1. Equality needs the same millisecond.
        long diff = date.getTime() - dateToCompare.getTime();
        if (diff > 0) {
            return 1;
        } else if (diff < 0) {
            return -1;
        } else {
            return 0;
        }
    }

    public static int compareDateFromNow(String serverDate) {
        if (TextUtils.isEmpty(serverDate)) {
            return -1;
        }
        // Expects the 24-hour SERVER_DATE_FORMAT2 form, for example "2016-02-20 17:47:11". An
        // empty string gives -1, the same answer as a null Date.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT2, Locale.US);
        Date date;
        try {
            date = simpleDateFormat.parse(serverDate);
            return compareDateFromNow(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure returns 0, the same value as "equal to now".
        return 0;
    }

    /*Helper method to check internet availability*/
    public static boolean isInternetAvailable(Context context) {
        // Returns false for a null context, a missing ConnectivityManager or no active network.
        boolean isAvailable = false;
        if (context == null) {
            return isAvailable;
        }
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting also counts as available.
            isAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
            Log.d(TAG, "isInternetAvailable: " + isAvailable);
        } else {
            Log.d(TAG, "isInternetAvailable: false ConnectivityManager is null");
        }
        return isAvailable;
    }

    /**
     * @return Date Time This function will return start time of current day
     * for example "02/20/2016 12:00:00 AM" needed format is "MM/dd/yyyy hh:mm:ss a"
     */
    public static String getDayStartDateTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        String sDate = sdf.format(c.getTime());
        // Midnight is appended as fixed text rather than computed, so the result is always today's
        // date in the device time zone at "12:00:00 AM".
        sDate += " " + "12:00:00 AM";
        Log.i(TAG, "Format Time=" + sDate);
        return sDate;
    }

    public static String getDayStartDateTime2() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String sDate = sdf.format(c.getTime());
        // Same idea in the 24-hour form with milliseconds, for example "2016-02-20 00:00:00.000".
        sDate += " " + "00:00:00.000";
        Log.i(TAG, "Format Time=" + sDate);
        return sDate;
    }

    public static String getCurrentDataTime(String dateFormat) {
        // An empty or null pattern falls back to SERVER_DATE_FORMAT.
        if (TextUtils.isEmpty(dateFormat)) {
            dateFormat = SERVER_DATE_FORMAT/*"MM/dd/yyyy hh:mm:ss a"*/;
        }
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        String sDate = sdf.format(c.getTime());
        Log.i(TAG, "getCurrentDataTime=" + sDate);
        return sDate;
    }

    public static boolean checkCurrentAPIVersionGreaterThanEqualTarget(int targetAPIVersion) {
        return Build.VERSION.SDK_INT >= targetAPIVersion;
    }

    public static String setAndGetAndroidID(Context context, SharedPreferences prefs) {
        if (prefs == null) {
            // A null prefs argument falls back to the shared "app_prefs" file, the same file the
            // flag methods below use.
            prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        }
        String androidID = prefs.getString("android_id", "");
        // The id is read from Settings.Secure only while nothing is cached under "android_id".
        // After the first call, the stored copy is returned.
        if (androidID.length() <= 0) {
            androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            prefs.edit().putString("android_id", androidID).apply();
            Log.v(TAG, "setAndGetAndroidID set=" + androidID);
        }
        return androidID;
    }

    // Show or hide keyboard
    public static void showOrHideSoftKeyBoard(View input, boolean isShow) {
        InputMethodManager inputManager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isShow) {
            // SHOW_FORCED keeps the keyboard open until it is explicitly hidden, rather than
            // closing it when focus moves.
            inputManager.showSoftInput(input, InputMethodManager.SHOW_FORCED);
        } else {
            inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        //Set view focusable
        input.setFocusable(true);
    }

    public static String getFormattedDoubleValue(double number, boolean isIncludeCommas) {
        String stringValue;
        try {
            // '#' digits and fraction digits are optional, so at most two decimals are kept and
            // trailing zeros vanish. For example, 3.0 gives "3" and 2.5 gives "2.5".
            DecimalFormat formatter = new DecimalFormat("##############0.##");
            if (isIncludeCommas) {
                // With several grouping commas, DecimalFormat uses only the last interval, three
                // digits. So 1234567.891 gives "1,234,567.89", not an Indian-style grouping.
                formatter = new DecimalFormat("##,##,##,##,##,##,##0.##");
            }
            // Keeps whole numbers free of a dangling separator, so 3.0 prints "3" and not "3.".
            formatter.setDecimalSeparatorAlwaysShown(false);
            stringValue = formatter.format(number);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            stringValue = String.valueOf(number);
        }
        return stringValue;
    }

    public static String getFormattedDoubleValueUpToFourDecimal(double number, boolean isIncludeCommas) {
        String stringValue;
        try {
            // Same as getFormattedDoubleValue but keeps up to four decimals, for example 3.14159
            // gives "3.1416".
            DecimalFormat formatter = new DecimalFormat("##############0.####");
            if (isIncludeCommas) {
                formatter = new DecimalFormat("##,##,##,##,##,##,##0.####");
            }
            formatter.setDecimalSeparatorAlwaysShown(false);
            stringValue = formatter.format(number);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            stringValue = String.valueOf(number);
        }
        return stringValue;
    }

    public static void setSubTextColor(TextView textView, String sText, String subText, int color) {
        // subText must occur in sText. If it does not, indexOf returns -1 and setSpan throws for a
        // negative start.
        textView.setText(sText, TextView.BufferType.SPANNABLE);
        // Only the first occurrence is coloured. For example, "Speed 80 km" with subText "80"
        // colours the range 6 to 8.
        int startIndex = sText.indexOf(subText);
        int endIndex = subText.length() + startIndex;
        Spannable spannable = (Spannable) textView.getText();
        spannable.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static int getIntValueOfBooleanString(String sBoolean) {
        if (!TextUtils.isEmpty(sBoolean)) {
            try {
                // Case is ignored, so "TRUE" gives 1. Any other text, such as "yes" or "1", gives
                // 0, as do empty and null.
                return Boolean.parseBoolean(sBoolean.toLowerCase()) ? 1 : 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static double parseDoubleFromString(String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                // Empty, null or unparsable text yields 0, so 0 cannot be told apart from a real
                // zero.
                return Double.parseDouble(value.toLowerCase());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static boolean isDataOlder(long timeMillis) {
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        long diff = currentTimeMillis - timeMillis;
        // Data counts as stale once more than 20000 ms, 20 seconds, have passed since timeMillis.
        return diff > 20000;
    }

    public static long getCurrentTimeMills() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public static boolean isFromDateTimeGreaterThanToDateTime(String fromDateTime, String toDateTime, String dateFormat) {
        boolean isGreater = false;
        if (!TextUtils.isEmpty(fromDateTime) && !TextUtils.isEmpty(toDateTime)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
            try {
                long fDateTime = simpleDateFormat.parse(fromDateTime).getTime();
                long tDateTime = simpleDateFormat.parse(toDateTime).getTime();
                // Despite its name, this returns true when toDateTime is strictly later than
                // fromDateTime. Equal times, empty inputs or a parse failure give false.
                if ((tDateTime - fDateTime) > 0) {
                    isGreater = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "isFromDateTimeGreaterThanToDateTime: From=" + fromDateTime + " To=" + toDateTime + " Result=" + isGreater);
        return isGreater;
    }

    public static boolean isRequestInRange(String fromDateTime, String toDateTime, String dateFormat, long intervalMillis) {
        boolean isRequestInRange = false;
        if (!TextUtils.isEmpty(fromDateTime) && !TextUtils.isEmpty(toDateTime)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
            try {
                long fDateTime = simpleDateFormat.parse(fromDateTime).getTime();
                long tDateTime = simpleDateFormat.parse(toDateTime).getTime();
                // True when the gap from from to to is at most intervalMillis. A to before from
                // gives a negative gap, which also passes.
                if ((tDateTime - fDateTime) <= intervalMillis) {
                    isRequestInRange = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "isFromDateTimeGreaterThanToDateTime: From=" + fromDateTime + " To=" + toDateTime + " Result=" + isRequestInRange);
        return isRequestInRange;
    }

    public static String getHourMinTime(String sInputMin) {
        if (!TextUtils.isEmpty(sInputMin)) {
            // The input must be a whole number of minutes. Non-numeric text throws
            // NumberFormatException, because nothing here catches it.
            int iMin = Integer.parseInt(sInputMin);
            int iHr = iMin / 60;
            int iRestMins = iMin % 60;
            DecimalFormat formatter = new DecimalFormat("00");
            // Hours are padded to two digits but minutes are not. For example, "135" gives "02 hr
            // 15 min" and "65" gives "01 hr 5 min".
            sInputMin = formatter.format(iHr) + " hr " + iRestMins + " min";
        }
        return sInputMin;
    }

    //Function to check whether the given string is valid EMail or not
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            // Empty or null input is rejected before the platform e-mail pattern is applied.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    //Function to check whether more than the given seconds have passed since the given millis
    public static boolean isDataOlder(long millis, long thrSecond) {
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        // Both times are cut to whole seconds before subtracting. For example, now = 10999 ms and
        // millis = 1000 ms gives 10 - 1 = 9 seconds, which is compared with thrSecond.
        long diff = (currentTimeMillis / 1000) - (millis / 1000);
        return diff > thrSecond;
    }

    //Function to set Animation
    public static void setDialogAnimation(Dialog dialog, int animationStyle) {
        // Zero or a negative style id selects R.style.ScaleDialogAnimation.
        if (animationStyle <= 0) {
            animationStyle = R.style.ScaleDialogAnimation;
        }
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.windowAnimations = animationStyle;
    }

    public static void setCustomFont(Context context, TextView tv, String sFontPath, String sText, String toSetSpan) {
        if (TextUtils.isEmpty(sFontPath)) {
            sFontPath = FONT_PATH_BOLD;
        }
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append(toSetSpan);
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), sFontPath));
        // By default the typeface span covers all of toSetSpan. If sText is found inside it, only
        // the first occurrence of sText gets the font.
        int startIndex = 0, endIndex = toSetSpan.length();
        if (!TextUtils.isEmpty(sText)) {
            int foundIndex = toSetSpan.indexOf(sText);
            if (foundIndex >= 0) {
                startIndex = foundIndex;
                endIndex = startIndex + sText.length();
            }
        }
        spannableString.setSpan(typefaceSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    public static String setLastWordOnNewLine(TextView textView, String sText, boolean isSetScale, boolean isSetAboveLine, float sizeScale) {
        try {
            // Words are split on single spaces. Text with no space gives one word, so nothing is
            // set on the TextView and sText is returned as is.
            String[] words = sText.split(" ");
            if (words != null && words.length > 1) {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                // All words but the last are joined with single spaces. The space before the last
                // word is replaced by the newline added below.
                for (int i = 0; i < (words.length - 1); i++) {
                    sb.append(words[i]);
                    if (i < (words.length - 2)) {
                        sb.append(" ");
                    }
                }
                String lastWord = words[words.length - 1];
                sb.append("\n");
                sb.append(lastWord);
                if (isSetScale) {
                    if (sizeScale <= 0) {
                        sizeScale = 1.25f;
                    }
                    // Indices are taken from sText but applied to sb. They line up because the
                    // single space before the last word became "\n", keeping both strings the same
                    // length. For example, "Engine Speed RPM" becomes "Engine Speed\nRPM", with
                    // "RPM" at 13 to 16.
                    int si = sText.lastIndexOf(lastWord);
                    int ei = si + lastWord.length();
                    // With isSetAboveLine, the first word is scaled instead of the last one.
                    if (isSetAboveLine) {
                        si = sText.indexOf(words[0]);
                        ei = si + words[0].length();
                    }
                    sb.setSpan(new RelativeSizeSpan(sizeScale), si, ei, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                textView.setText(sb, TextView.BufferType.SPANNABLE);
                // The last word is returned only when the text was split. Otherwise, or after an
                // exception, the original text comes back.
                return lastWord;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sText;
    }

    public static void scaleUpText(TextView textView, String subText, String completeText, float sizeScale) {
        try {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(completeText);
            // Zero or a negative scale falls back to 1.25 times the normal size.
            if (sizeScale <= 0) {
                sizeScale = 1.25f;
            }
            // If subText is missing, si is -1 and setSpan throws. The catch below then leaves the
            // TextView unchanged.
            int si = completeText.indexOf(subText);
            int ei = si + subText.length();
            sb.setSpan(new RelativeSizeSpan(sizeScale), si, ei, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(sb, TextView.BufferType.SPANNABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * returns the byte array of the asset, or null if it cannot be read.
     */
    public static byte[] getBytesFromAssets(Context context, String assetName) {
        byte[] data = null;
        InputStream is = null;
        try {
            is = context.getAssets().open(assetName);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The asset is copied in 16 KB chunks into an in-memory buffer, so the whole file must
            // fit in memory.
            byte[] buffer = new byte[16384];
            int len;
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            data = outputStream.toByteArray();
        } catch (Exception e) {
            // Any failure to open or read the asset gives null, as the method comment promises.
            // The finally block still closes the stream.
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ignored) {
            }
        }
        return data;
    }

    public static void showToast(Context context, String sMessage, int length) {
        Toast.makeText(context, sMessage, length).show();
    }

    public static boolean canDrawOverlays(Context context) {
        boolean canDrawOverlays = false;
        // Overlay permission needs no grant below Android M, so only M and later ask
        // Settings.canDrawOverlays.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canDrawOverlays = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlays = Settings.canDrawOverlays(context);
        }
        return canDrawOverlays;
    }


    public static String getFormattedDoubleValue(String sNumber, boolean isIncludeCommas) {
        // Empty, null or non-numeric input is handed back unchanged instead of formatted.
        String stringValue = sNumber;
        try {
            if (TextUtils.isEmpty(sNumber)) {
                return stringValue;
            }
            double number = Double.parseDouble(sNumber);
            DecimalFormat formatter = new DecimalFormat("##############0.##");
            if (isIncludeCommas) {
                formatter = new DecimalFormat("##,##,##,##,##,##,##0.##");
            }
            formatter.setDecimalSeparatorAlwaysShown(false);
            stringValue = formatter.format(number);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            stringValue = sNumber;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringValue;
    }

    public static String getFormattedDoubleValueOnePlace(String sNumber, boolean isIncludeCommas) {
        String stringValue = sNumber;
        try {
            if (TextUtils.isEmpty(sNumber)) {
                return stringValue;
            }
            double number = Double.parseDouble(sNumber);
            // One optional decimal, for example "12.34" gives "12.3" and "12.0" gives "12".
            DecimalFormat formatter = new DecimalFormat("##############0.#");
            if (isIncludeCommas) {
                formatter = new DecimalFormat("##,##,##,##,##,##,##0.#");
            }
            formatter.setDecimalSeparatorAlwaysShown(false);
            stringValue = formatter.format(number);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            stringValue = sNumber;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringValue;
    }

    public static String getFormattedDoubleValueOnePlace(double number, boolean isIncludeCommas) {
        String stringValue = String.valueOf(number);
        try {
            DecimalFormat formatter = new DecimalFormat("##############0.#");
            if (isIncludeCommas) {
                formatter = new DecimalFormat("##,##,##,##,##,##,##0.#");
            }
            formatter.setDecimalSeparatorAlwaysShown(false);
            stringValue = formatter.format(number);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            stringValue = String.valueOf(number);
        }
        return stringValue;
    }

    public static String getFormattedIntegerValue(String sNumber, boolean isIncludeCommas) {
        String stringValue = sNumber;
        try {
            if (TextUtils.isEmpty(sNumber)) {
                return stringValue;
            }
            // The cast drops the fraction toward zero before formatting. For example, "12.9" gives
            // "12" and "-1.5" gives "-1".
            long number = (long) Double.parseDouble(sNumber);
            DecimalFormat formatter = new DecimalFormat("##############0");
            if (isIncludeCommas) {
                formatter = new DecimalFormat("##,##,##,##,##,##,##0");
            }
            formatter.setDecimalSeparatorAlwaysShown(false);
            stringValue = formatter.format(number);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            stringValue = sNumber;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringValue;
    }

    /**
     * Null or unparsable input yields 0. A null string throws NullPointerException, which the
     * second catch handles.
     */
    public static double getDoubleValue(String sNumber) {
        try {
            return Double.parseDouble(sNumber);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static SpannableString getSmallCapsString(String sNormalText) {
        char[] chars = sNormalText.toCharArray();
        // Each run of lowercase ASCII letters gets its start index stored in capsStartIndexes and
        // its end in capsEndIndexes. Both arrays are sized to the text, which bounds the number of
        // runs.
        int index = 0, capsStartIndexes[] = new int[chars.length], sCount = 0, capsEndIndexes[] = new int[chars.length], eCount = 0;
        boolean isCapsFind = false;
        for (char c : chars) {
            if (c >= 'a' && c <= 'z') {
                if (!isCapsFind) {
                    capsStartIndexes[sCount] = index;
                    sCount++;
                }
                isCapsFind = true;
                // Moving from lowercase to uppercase in ASCII is a fixed offset, 'A' - 'a' = -32.
                // For example, 'e' (101) becomes 'E' (69).
                chars[index] = (char) (c + ('A' - 'a'));
            } else {
                if (isCapsFind) {
                    capsEndIndexes[eCount] = index;
                    eCount++;
                }
                isCapsFind = false;
            }
            index++;
        }
        // A run that reaches the end of the text is closed at chars.length, because no later
        // character ends it.
        if (isCapsFind) {
            capsEndIndexes[eCount] = chars.length;
        }
        SpannableString spannableString = new SpannableString(String.valueOf(chars));
        for (int i = 0; i < Math.min(capsStartIndexes.length, capsEndIndexes.length); i++) {
            // Each former-lowercase run is drawn at 0.8 size. For example, "Hello" becomes "HELLO"
            // with "ELLO" smaller, giving a small-caps look.
            spannableString.setSpan(new RelativeSizeSpan(0.8f), capsStartIndexes[i], capsEndIndexes[i], Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return spannableString;
    }

    public static String convertHexToString(String hex) {
        // Each pair of hex digits becomes one character with that code; for example, "41" is 65,
        // which is 'A'. The loop condition stops before a lone trailing digit, so "414" yields
        // only the character for "41".
        StringBuilder sb = new StringBuilder();
        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for (int i = 0; i < hex.length() - 1; i += 2) {
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char) decimal);
        }

        return sb.toString();
    }

    public static String performCalculationsFromCommand(String sCommandResponse, CommandModel commandModel) {
        String result = null;
        // Spaces are removed first so the offsets below count hex digits only. For example, "41 0C
        // 1A F8" becomes "410C1AF8".
        sCommandResponse = sCommandResponse.replaceAll(" ", "");
        Log.d(TAG, "performCalculationsFromCommand: Message=" + sCommandResponse + " Command=" + commandModel.toString());
        HashMap<String, String> mapVariablesValues = new HashMap<>();
        String firstVariableValue = null;
        if (!TextUtils.isEmpty(commandModel.getOffset())) {
            // The offset spec is "name,from,length" entries joined by ';'. For example,
            // "a,4,2;b,6,2" on "410C1AF8" gives a = "1A" and b = "F8".
            String[] arrayOffsets = commandModel.getOffset().split(";");
            if (arrayOffsets != null && arrayOffsets.length > 0) {
                for (int i = 0; i < arrayOffsets.length; i++) {
                    String[] offset = arrayOffsets[i].split(",");
                    int indexFrom = Integer.parseInt(offset[1]);
                    int offsetLength = Integer.parseInt(offset[2]);
                    int indexTo = indexFrom + offsetLength;
                    // A reply too short for any field makes the whole result null at once, even if
                    // earlier fields fit.
                    if (sCommandResponse.length() >= indexTo) {
                        // The first field is kept apart for the on/off comparison below.
                        if (i == 0) {
                            firstVariableValue = sCommandResponse.substring(indexFrom, indexTo);
                        }
                        // Names are lowercased to match the formula, which is also lowercased
                        // before evaluation.
                        mapVariablesValues.put(offset[0].toLowerCase(), sCommandResponse.substring(indexFrom, indexTo));
                        Log.d(TAG, "performCalculationsFromCommand HashMap put:" + offset[0].toLowerCase() + " : " + sCommandResponse.substring(indexFrom, indexTo));
                    } else {
                        Log.d(TAG, "performCalculationsFromCommand: Result=null");
                        return null;
                    }
                }
            }
        }
        // A formula takes precedence. On/off matching is used only when no formula is set, and
        // with neither the result stays null.
        if (!TextUtils.isEmpty(commandModel.getFormula())) {
            Log.d(TAG, "performCalculationsFromCommand: evaluateExpression");
            result = evaluateExpression(commandModel.getFormula().toLowerCase(), mapVariablesValues);
        } else if (!TextUtils.isEmpty(commandModel.getOn()) || !TextUtils.isEmpty(commandModel.getOff())) {
            Log.d(TAG, "performCalculationsFromCommand: Check ON or OFF");
            // With an on value set, the result is "1" only when the first field equals it,
            // ignoring case. Every other case gives "0", whatever the off value is.
            if (!TextUtils.isEmpty(commandModel.getOn())) {
                if (firstVariableValue.equalsIgnoreCase(commandModel.getOn())) {
                    result = "1";
                } else if (!TextUtils.isEmpty(commandModel.getOff())) {
                    if (firstVariableValue.equalsIgnoreCase(commandModel.getOff())) {
                        result = "0";
                    } else {
                        result = "0";
                    }
                } else {
                    result = "0";
                }
            } else if (!TextUtils.isEmpty(commandModel.getOff())) {
                if (firstVariableValue.equalsIgnoreCase(commandModel.getOff())) {
                    result = "0";
                } else {
                    result = "1";
                }
            }
        }
        Log.d(TAG, "performCalculationsFromCommand: Result=" + result);
        return result;
    }

    public static int maxLengthToRead(String sOffset) {
        // An empty spec still yields 25, the slack added below.
        int maxLengthToRead = 0;
        if (!TextUtils.isEmpty(sOffset)) {
            String[] arrayOffsets = sOffset.split(";");
            if (arrayOffsets != null && arrayOffsets.length > 0) {
                for (int i = 0; i < arrayOffsets.length; i++) {
                    String[] offset = arrayOffsets[i].split(",");
                    int indexFrom = Integer.parseInt(offset[1]);
                    int offsetLength = Integer.parseInt(offset[2]);
                    int indexTo = indexFrom + offsetLength;
                    if (maxLengthToRead < indexTo) {
                        maxLengthToRead = indexTo;
                    }
                }
            }
        }
        // The reply is read up to the furthest field end plus 25 characters of slack. For example,
        // "a,4,2;b,6,2" gives max(6, 8) + 25 = 33.
        maxLengthToRead += 25;
        Log.d(TAG, "maxLengthToRead String=" + sOffset + " Result=" + maxLengthToRead);
        return maxLengthToRead;
    }

    public static String evaluateExpression(final String expression,
                                            final HashMap<String, String> mapVariablesValues) {
        return new Object() {
            // pos is the index of the current character and ch its code, or -1 past the end. Every
            // parse method shares this cursor.
            int pos = -1, ch;

            void nextChar() {
                ch = (++pos < expression.length()) ? expression.charAt(pos) : -1;
            }

            // Spaces before an expected symbol are skipped. When the symbol does not match, the
            // cursor stays put.
            boolean eat(int charToEat) {
                while (ch == ' ') nextChar();
                if (ch == charToEat) {
                    nextChar();
                    return true;
                }
                return false;
            }

            String parse() {
                Log.i(TAG, "evaluateExpression Start: " + expression + " map:" + mapVariablesValues.keySet() + " vals:" + mapVariablesValues.values());
                nextChar();
                String x = parseExpression();
                // Anything left after a full expression is rejected, so stray trailing characters
                // throw instead of being ignored.
                if (pos < expression.length()) throw new RuntimeException("Unexpected: " + (char) ch);
                Log.i(TAG, "evaluateExpression End: " + expression + " map:" + mapVariablesValues.keySet() + " vals:" + mapVariablesValues.values() + " Result=" + x);
                return x;
            }

            // Grammar:
            // expression = term | expression `+` term | expression `-` term
            // term = factor | term `*` factor | term `/` factor
            // factor = `+` factor | `-` factor | `&` factor | `(` expression `)`
            //        | number | letter factor

            String parseExpression() {
                // Values travel as strings. Each +, -, * or / parses both sides as doubles and
                // stores the result back as text, so "2+3" yields "5.0". Hex field values must
                // pass through d() before any arithmetic.
                String x = parseTerm();
                for (; ; ) {
                    if (eat('+'))
                        x = String.valueOf(Double.parseDouble(x) + Double.parseDouble(parseTerm())); // addition
                    else if (eat('-'))
                        x = String.valueOf(Double.parseDouble(x) - Double.parseDouble(parseTerm())); // subtraction
                    else
                        return x;
                }
            }

            String parseTerm() {
                String x = parseFactor();
                for (; ; ) {
                    if (eat('*'))
                        x = String.valueOf(Double.parseDouble(x) * Double.parseDouble(parseFactor())); // multiplication
                    else if (eat('/'))
                        x = String.valueOf(Double.parseDouble(x) / Double.parseDouble(parseFactor())); // division
                    else
                        return x;
                }
            }

            String parseFactor() {
                // '&' is accepted like a unary plus and otherwise has no effect.
                if (eat('+') || eat('&')) return parseFactor(); // unary plus
                if (eat('-')) return String.valueOf(-Double.parseDouble(parseFactor())); // unary minus

                String x = "";
                int startPos = this.pos;
                if (eat('(')) { // parentheses
                    x = parseExpression();
                    eat(')');
                } else if (ch == ')') { // empty operand before a closing parenthesis
                    x = "";
                } else if (ch >= '0' && ch <= '9' || ch == '.') { // numbers
                    while (ch >= '0' && ch <= '9' || ch == '.') nextChar();
                    x = expression.substring(startPos, this.pos);
                } else if (ch >= 'a' && ch <= 'z') { // single-letter functions or variables
                    // Only one letter is consumed, so each name is a single letter.
                    if (ch >= 'a' && ch <= 'z') nextChar();
                    String func = expression.substring(startPos, this.pos);
                    // Every letter takes the following factor as its operand, so a letter needs
                    // something after it that parses, such as ')', a digit, another letter or '('.
                    // A letter at the very end throws.
                    x = parseFactor();
                    // "d" hands its operand to SmartObdConfig.getDecimalFromHex, and "s" turns hex
                    // pairs into characters through convertHexToString.
                    if (func.equals("d")) {
                        x = String.valueOf(SmartObdConfig.getDecimalFromHex(x));
                    } else if (func.equals("s")) {
                        x = convertHexToString(x);
                    } else {
                        // Any other letter is looked up as a field and concatenated with what
                        // follows. For example, "(ab)" with a = "01" and b = "F4" yields "01F4",
                        // so "d(ab)" joins two reply bytes before converting.
                        x = mapVariablesValues.get(func) + x;
                    }
                } else {
                    throw new RuntimeException("Unexpected: " + (char) ch);
                }

                return x;
            }
        }.parse();
    }

    /**
     * Evaluates a plain numeric expression with the same cursor scheme as evaluateExpression, but
     * on doubles throughout.
     */
    public static double eval(final String str) {
        return new Object() {
            int pos = -1, ch;

            void nextChar() {
                ch = (++pos < str.length()) ? str.charAt(pos) : -1;
            }

            boolean eat(int charToEat) {
                while (ch == ' ') nextChar();
                if (ch == charToEat) {
                    nextChar();
                    return true;
                }
                return false;
            }

            double parse() {
                nextChar();
                double x = parseExpression();
                if (pos < str.length()) throw new RuntimeException("Unexpected: " + (char) ch);
                return x;
            }

            // Grammar:
            // expression = term | expression `+` term | expression `-` term
            // term = factor | term `*` factor | term `/` factor
            // factor = `+` factor | `-` factor | `(` expression `)`
            //        | number | functionName factor | factor `^` factor

            double parseExpression() {
                double x = parseTerm();
                for (; ; ) {
                    if (eat('+')) x += parseTerm(); // addition
                    else if (eat('-')) x -= parseTerm(); // subtraction
                    else return x;
                }
            }

            double parseTerm() {
                double x = parseFactor();
                for (; ; ) {
                    if (eat('*')) x *= parseFactor(); // multiplication
                    else if (eat('/')) x /= parseFactor(); // division
                    else return x;
                }
            }

            double parseFactor() {
                // Unary minus binds looser than '^' here, because the operand is parsed as a full
                // factor. For example, "-2^2" gives -4.
                if (eat('+')) return parseFactor(); // unary plus
                if (eat('-')) return -parseFactor(); // unary minus

                double x;
                int startPos = this.pos;
                if (eat('(')) { // parentheses
                    x = parseExpression();
                    eat(')');
                } else if (ch >= '0' && ch <= '9' || ch == '.') { // numbers
                    while (ch >= '0' && ch <= '9' || ch == '.') nextChar();
                    x = Double.parseDouble(str.substring(startPos, this.pos));
                } else if (ch >= 'a' && ch <= 'z') { // functions
                    while (ch >= 'a' && ch <= 'z') nextChar();
                    String func = str.substring(startPos, this.pos);
                    x = parseFactor();
                    // Trigonometric arguments are taken in degrees. For example, "sin(90)" gives
                    // 1.0. Unknown names throw.
                    if (func.equals("sqrt")) x = Math.sqrt(x);
                    else if (func.equals("sin")) x = Math.sin(Math.toRadians(x));
                    else if (func.equals("cos")) x = Math.cos(Math.toRadians(x));
                    else if (func.equals("tan")) x = Math.tan(Math.toRadians(x));
                    else throw new RuntimeException("Unknown function: " + func);
                } else {
                    throw new RuntimeException("Unexpected: " + (char) ch);
                }

                // The exponent is parsed as a factor, which may itself contain '^', so powers
                // group to the right. For example, "2^3^2" is 2^9 = 512.
                if (eat('^')) x = Math.pow(x, parseFactor()); // exponentiation

                return x;
            }
        }.parse();
    }

    /**
     * Reads the adapter's reply byte by byte until its '>' prompt or the end of the stream. The
     * method blocks while the stream has no data.
     */
    public static String customReadRawData(InputStream inputStream, String methodName, boolean isNewOBDVersion, String sPID) throws IOException {
        Log.d(TAG, "customReadRawData Start=" + methodName);
        StringBuilder buf = new StringBuilder();
        byte b = 0;
        char c;
        if (isNewOBDVersion) {
            int length = 0;
            // sPID is read as an offset spec. Reading stops once more than maxLengthToRead
            // characters were taken; for example, a cap of 33 allows at most 34.
            int maxLengthToRead = maxLengthToRead(sPID);
            // read until '>' arrives or the max length is exceeded
            while ((b = (byte) inputStream.read()) > -1 && (c = (char) b) != '>' && (length <= maxLengthToRead)) {
                buf.append(c);
                length++;
            }
        } else {
            // read until '>' arrives
            while ((b = (byte) inputStream.read()) > -1 && (c = (char) b) != '>') {
                buf.append(c);
            }
        }
        String rawData = buf.toString();
        // "SEARCHING" and all whitespace, including line breaks, are stripped, leaving bare hex
        // text.
        rawData = rawData.replaceAll("SEARCHING", "");
        rawData = rawData.replaceAll("\\s", "");
        Log.d(TAG, "customReadRawData End 1=" + methodName + " Rawdata=" + rawData);

        //Remove BUFFERFULL and complete or partial <DATAERROR> markers
        rawData = rawData.replaceAll("BUFFERFULL", "");
        // Markers are removed from the longest form down to the shortest. Removing "<D" first
        // would turn a full "<DATAERROR>" into leftover "ATAERROR>". The shorter forms catch a
        // marker cut off by the length cap.
        rawData = rawData.replaceAll("<DATAERROR>", "");
        rawData = rawData.replaceAll("<DATAERROR", "");
        rawData = rawData.replaceAll("<DATAERRO", "");
        rawData = rawData.replaceAll("<DATAERR", "");
        rawData = rawData.replaceAll("<DATAER", "");
        rawData = rawData.replaceAll("<DATAE", "");
        rawData = rawData.replaceAll("<DATA", "");
        rawData = rawData.replaceAll("<DAT", "");
        rawData = rawData.replaceAll("<DA", "");
        rawData = rawData.replaceAll("<D", "");
        Log.d(TAG, "customReadRawData End 2=" + methodName + " Rawdata=" + rawData);
        return rawData;
    }

    public static String removeSpaceNewline(String rawData) {
        // "\\s" already covers plain spaces, so the second replace finds nothing left to remove.
        rawData = rawData.replaceAll("\\s","");
        rawData = rawData.replaceAll(" ","");
        return rawData;
    }

    public static boolean isDefaultOBDDevicePaired() {
        boolean isDefaultDevicePaired = false;
        // The default adapter address comes from ProductHelper.INSTANCE. With no address set, the
        // answer is false without touching Bluetooth.
        String obdAddress = ProductHelper.INSTANCE.getOBDMacAddress();
        if (!TextUtils.isEmpty(obdAddress)) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // If there are paired devices
            if (pairedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices) {
                    // Addresses are compared ignoring case, so "aa:bb…" and "AA:BB…" match.
                    if (device.getAddress().equalsIgnoreCase(obdAddress)) {
                        isDefaultDevicePaired = true;
                        break;
                    }
                }
            }
        }
        return isDefaultDevicePaired;
    }

    public static String getSelectedRemoteDeviceID(SharedPreferences prefs) {
        String sBTDeviceAddress = null;
        String sSelectedBTDeviceAddress = prefs.getString("bluetooth_list_preference", null);
        String defaultOBDAddress = ProductHelper.INSTANCE.getOBDMacAddress();
        if (!TextUtils.isEmpty(sSelectedBTDeviceAddress)) {
            sBTDeviceAddress = sSelectedBTDeviceAddress;
            // A stored selection is kept only if getSelectedDeviceName finds it among bonded
            // devices with a non-empty name. Otherwise it is replaced by the default OBD device
            // when that is paired, or dropped to null.
            if (TextUtils.isEmpty(getSelectedDeviceName(prefs))) {
                if (isDefaultOBDDevicePaired()) {
                    sBTDeviceAddress = defaultOBDAddress;
                    // The repaired choice is written back so later calls and getSelectedDeviceName
                    // see the default address.
                    prefs.edit().putString("bluetooth_list_preference", defaultOBDAddress).apply();
                } else {
                    sBTDeviceAddress = null;
                }
            }
        } else {
            // With nothing selected, the default OBD device is chosen and saved only if it is
            // paired. Otherwise the result stays null.
            if (isDefaultOBDDevicePaired()) {
                sBTDeviceAddress = defaultOBDAddress;
                prefs.edit().putString("bluetooth_list_preference", defaultOBDAddress).apply();
            }
        }
        return sBTDeviceAddress;
    }

    public static String getSelectedDeviceName(SharedPreferences prefs) {
        String sBTDeviceName = null;
        String sSelectedBTDeviceAddress = prefs.getString("bluetooth_list_preference", null);
        // The result is null when nothing is selected, "" when the selected address is not among
        // bonded devices, and otherwise the device's name.
        if (!TextUtils.isEmpty(sSelectedBTDeviceAddress)) {
            sBTDeviceName = "";
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // If there are paired devices
            if (pairedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getAddress().equalsIgnoreCase(sSelectedBTDeviceAddress)) {
                        sBTDeviceName = device.getName();
                        break;
                    }
                }
            }
        }
        return sBTDeviceName;
    }

    public static int getPairedDeviceCount() {
        // -1 signals that the bonded set came back null, which is distinct from 0 paired devices.
        int iDeviceCount = -1;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices != null) {
            iDeviceCount = pairedDevices.size();
        }
        return iDeviceCount;
    }

    /*Lookup command names based on the returned values*/
    public static String LookUpCommand(String sen) {
        // Reverse lookup from a value to its enum constant name. The first match in declaration
        // order wins, and an unmatched value is returned unchanged.
        for (OBDCommandNames obdCommandNames : OBDCommandNames.values()) {
            if (obdCommandNames.getValue().equals(sen))
                return obdCommandNames.name();
        }
        return sen;
    }

    /*Method to check whether live tracking is on*/
    public static boolean isLiveTrackOn(Context context) {
        // All flag methods below share the "app_prefs" file, so these keys live next to
        // "android_id" from setAndGetAndroidID.
        SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        boolean isLiveTrackOn = false;
        isLiveTrackOn = prefs.getBoolean("live_track_on", false);
        Log.d(TAG, "isLiveTrackOn = " + isLiveTrackOn);
        return isLiveTrackOn;
    }

    public static void setLiveTrackStatus(Context context, boolean status) {
       /*get the SharedPrefs*/
        SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("live_track_on", status).apply();
        // apply() updates the in-memory copy at once and writes to disk later, so this read-back
        // already sees the new value.
        boolean isLiveTrackOn = prefs.getBoolean("live_track_on", false);
        Log.d(TAG, "setLiveTrackStatus = " + isLiveTrackOn);
    }

    public static boolean isTrackActivityForeground(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        boolean isTrackActivityForeground = false;
        isTrackActivityForeground = prefs.getBoolean("track_activity_foreground", false);
        Log.d(TAG, "isTrackActivityForeground = " + isTrackActivityForeground);
        return isTrackActivityForeground;
    }

    public static void setTrackActivityForeground(Context context, boolean status) {
       /*get the SharedPrefs*/
        SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("track_activity_foreground", status).apply();
        boolean isTrackActivityForeground = prefs.getBoolean("track_activity_foreground", false);
        Log.d(TAG, "setTrackActivityForeground = " + isTrackActivityForeground);
    }

    public static boolean isDashboardForeground(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        boolean isDashboardForeground = false;
        isDashboardForeground = prefs.getBoolean("dashboard_foreground", false);
        Log.d(TAG, "isDashboardForeground = " + isDashboardForeground);
        return isDashboardForeground;
    }

    public static void setDashboardForeground(Context context, boolean status) {
       /*get the SharedPrefs*/
        SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("dashboard_foreground", status).apply();
        boolean isDashboardForeground = prefs.getBoolean("dashboard_foreground", false);
        Log.d(TAG, "setDashboardForeground = " + isDashboardForeground);
    }

    public static boolean isStealthModeOn(Context context, SharedPreferences prefs) {
        boolean isStealthMode = false;

        // A null prefs falls back to "app_prefs". Callers passing their own prefs must use that
        // same file, or the stealth flag is read from elsewhere.
        if (prefs == null) {
           /*get the SharedPrefs*/
            prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        }
        isStealthMode = prefs.getBoolean("STEALTH_MODE", false);
        Log.d(TAG, "isStealthModeOn = " + isStealthMode);
        return isStealthMode;
    }

    public static void updateStealthModeStatus(Context context, SharedPreferences prefs, boolean status) {
        if (prefs == null) {
           /*get the SharedPrefs*/
            prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        }
        prefs.edit().putBoolean("STEALTH_MODE", status).apply();
        boolean isStealthMode = prefs.getBoolean("STEALTH_MODE", false);
        Log.d(TAG, "updateStealthModeStatus = " + isStealthMode);
    }

    public static int getStealthModeUpdateDuration(Context context, SharedPreferences prefs) {
        int stealthModeUpdateDuration = Constants.STEALTH_MODE_UPDATE_DURATION_DEFAULT;

        if (prefs == null) {
           /*get the SharedPrefs*/
            prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        }
        // Constants.STEALTH_MODE_UPDATE_DURATION_DEFAULT is returned until
        // updateStealthModeDuration has stored a value.
        stealthModeUpdateDuration = prefs.getInt("STEALTH_MODE_UPDATE_DURATION", Constants.STEALTH_MODE_UPDATE_DURATION_DEFAULT);
        Log.d(TAG, "getStealthModeUpdateDuration = " + stealthModeUpdateDuration);
        return stealthModeUpdateDuration;
    }

    public static void updateStealthModeDuration(Context context, SharedPreferences prefs, int duration) {
        if (prefs == null) {
           /*get the SharedPrefs*/
            prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        }
        prefs.edit().putInt("STEALTH_MODE_UPDATE_DURATION", duration).apply();
        int stealthModeUpdateDuration = prefs.getInt("STEALTH_MODE_UPDATE_DURATION", Constants.STEALTH_MODE_UPDATE_DURATION_DEFAULT);
        Log.d(TAG, "updateStealthModeDuration = " + stealthModeUpdateDuration);
    }

    public static byte[] getByteFromString(String data, int byteSize) {
        byte[] targetArray = new byte[byteSize];
        // The string's bytes are right-aligned in an array of byteSize, with zeros padding the
        // front. For example, "AB" with byteSize 4 gives {0, 0, 'A', 'B'}. data.length() must not
        // exceed byteSize, or the negative destination index makes arraycopy throw.
        System.arraycopy(data.getBytes(), 0, targetArray, byteSize - data.length(), data.length());
        return targetArray;
    }
}
