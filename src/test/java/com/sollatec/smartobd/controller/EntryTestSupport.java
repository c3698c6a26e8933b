/*
 * Holds static helpers only. The two looper helpers alternate 20 ms of main-looper time with 20 ms
 * of real sleep. Server answers are produced on other threads in real time and only then posted to
 * the main looper, so advancing the looper alone would not let them arrive. The Realm helpers open
 * and close their own instance on each call.
 */
package com.sollatec.smartobd.controller;

import android.app.Dialog;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollatec.smartobd.R;
import com.sollatec.smartobd.common.CustomAlertDialog;
import com.sollatec.smartobd.rlmModel.Product;
import com.sollatec.smartobd.rlmModel.User;
import com.sollatec.smartobd.utils.DialogUtility;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.realm.Realm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the entry-flow tests share: the backend stand-in, waiting for the app's callbacks on the
 * main looper, what the product-key check would have stored, and reading the screens.
 */
final class EntryTestSupport {

    private EntryTestSupport() {
    }

    /**
     * Ends a test whose screen showed the loading dialog: the app keeps it in a static field, which
     * must not reach into the next test's looper.
     */
    static void dismissLoading() {
        DialogUtility.dismissProgressDialog();
    }

    /**
     * Runs the main looper (Retrofit and the Realm stand-in call back on it) until the condition
     * holds.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A real-time limit of 20 s; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper for the given time: long enough for an answer of the backend stand-in
     * that is on its way to be delivered.
     */
    static void runLooperFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Stores a product behind the check, as ProductKeyActivity would on an accepted key.
     */
    static void storeProduct(final String userType, final String vehicleCode, final User... users) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            // insertOrUpdate replaces rows with the same primary key, so a test may store the
            // product again without a duplicate error.
            r.insertOrUpdate(new Product("KEY-7Q2", vehicleCode, "2018-04-02 10:00:00", userType, 1,
                    "2018-04-02 10:00:00", "00:1D:A5:68:98:8B", "OBDII"));
            // With no users given, only the product is stored.
            for (User user : users) {
                r.insertOrUpdate(user);
            }
        });
        realm.close();
    }

    /**
     * Only the id, login time and login flag vary; every other field is fixed or built from the
     * id.
     */
    static User user(String userId, long loginDateTime, boolean loggedIn) {
        return new User(userId, "Asha " + userId, userId + "@example.com", "98765" + userId, "0",
                "2018-04-02 10:00:00", "KEY-7Q2", "1", "secret1", "device", loginDateTime, loggedIn);
    }

    static <T> List<T> all(Class<T> clazz) {
        Realm realm = Realm.getDefaultInstance();
        // Raw casts let any class be passed to where(); the results are copied into a list before
        // the instance is closed.
        List<T> rows = new ArrayList<T>((List) realm.where((Class) clazz).findAll());
        realm.close();
        return rows;
    }

    /**
     * The title and message of the alert dialog shown last, or null when none shows.
     */
    static String shownDialog() {
        String shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The loop keeps overwriting, so the last showing CustomAlertDialog wins; dialogs of
            // other types and dismissed ones are ignored.
            if (dialog instanceof CustomAlertDialog && dialog.isShowing()) {
                shown = ((TextView) dialog.findViewById(R.id.title)).getText() + ": "
                        + ((TextView) dialog.findViewById(R.id.msg)).getText();
            }
        }
        return shown;
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // A spinner without an adapter gives an empty list.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return items;
    }
}
