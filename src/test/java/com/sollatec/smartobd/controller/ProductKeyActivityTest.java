/*
 * Exercises the product key screen against the test backend: field validation, a refused licence
 * check, a recheck that wipes stored data, QR scanning, the offline dialog and the routing after a
 * stored product. Each test opens the activity with a boolean "data" extra: false for a plain
 * entry, true for a recheck of the stored key. Backend answers arrive off the main thread, so the
 * tests poll with waitFor until a dialog shows and read it back as one "title: message" string.
 * The routing test reaches the private next-step method by reflection, and it empties and refills
 * the Realm store before each case.
 */
package com.sollatec.smartobd.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.sollatec.smartobd.R;
import com.sollatec.smartobd.TestBackend;
import com.sollatec.smartobd.helper.ProductHelper;
import com.sollatec.smartobd.rlmModel.CommandOBD;
import com.sollatec.smartobd.rlmModel.Product;
import com.sollatec.smartobd.rlmModel.User;
import com.sollatec.smartobd.rlmModel.Vehicle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import io.realm.Realm;

import static com.sollatec.smartobd.controller.EntryTestSupport.all;
import static com.sollatec.smartobd.controller.EntryTestSupport.shownDialog;
import static com.sollatec.smartobd.controller.EntryTestSupport.storeProduct;
import static com.sollatec.smartobd.controller.EntryTestSupport.user;
import static com.sollatec.smartobd.controller.EntryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductKeyActivityTest {

    @Before
    public void startBackend() throws Exception {
        // Called only for its side effect; the returned server goes unused, but fetching it first
        // means a request made while the screen opens has a backend to reach.
        TestBackend.get();
    }

    @After
    public void dismissLoading() {
        // This runs after every test, including those that leave a request or dialog in flight.
        EntryTestSupport.dismissLoading();
    }

    private static ProductKeyActivity open(boolean recheck) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductKeyActivity.class);
        // setup() takes the activity through create, start and resume, so with recheck true the
        // screen starts its check with no click.
        return Robolectric.buildActivity(ProductKeyActivity.class, intent.putExtra("data", recheck)).setup().get();
    }

    @Test
    public void emptyKeyShowsFieldError() {
        ProductKeyActivity activity = open(false);

        activity.findViewById(R.id.submitButton).performClick();

        // The field error is set and no dialog appears, so the empty key is stopped before any
        // server answer can show one.
        assertEquals(activity.getString(R.string.invalid_product_key),
                ((EditText) activity.findViewById(R.id.productKeyEdit)).getError().toString());
        assertNull(shownDialog());
    }

    @Test
    public void keyRefusedByLicenceCheckShowsServerDescription() throws Exception {
        ProductKeyActivity activity = open(false);
        EditText key = activity.findViewById(R.id.productKeyEdit);
        key.setText("KEY-7Q2");

        activity.findViewById(R.id.submitButton).performClick();
        // This is checked straight after the click and before the wait, so it sees the state while
        // the request is still running.
        assertTrue("inputs locked while the request runs", !key.isEnabled());
        waitFor("the refusal", () -> shownDialog() != null);

        // The dialog title is followed by the description the server returned.
        assertEquals("Oops!: Invalid product key", shownDialog());
        assertTrue(key.isEnabled());
        // After a refusal, no screen is started and no Product row is stored.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(all(Product.class).isEmpty());
    }

    @Test
    public void refusedRecheckWipesStoredData() throws Exception {
        // A stored product and user give the recheck something to wipe.
        storeProduct("user", "HYU-I20-P", user("7", 100, true));

        ProductKeyActivity activity = open(true);

        // The recheck fills the field from the stored product, with no typing.
        assertEquals("KEY-7Q2", ((EditText) activity.findViewById(R.id.productKeyEdit)).getText().toString());
        // The refusal arrives without any click, because a recheck submits on its own.
        waitFor("the refusal", () -> shownDialog() != null);
        assertEquals("Oops!: Invalid product key", shownDialog());
        // The refusal empties both the Product and the User tables.
        assertTrue(all(Product.class).isEmpty());
        assertTrue(all(User.class).isEmpty());
    }

    @Test
    public void qrButtonScansAndResultFillsField() {
        ProductKeyActivity activity = open(false);

        activity.findViewById(R.id.scanQRButton).performClick();

        // The scan button starts the capture activity through the ZXing scan action.
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intents.Scan.ACTION, scan.getAction());
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // This plays the capture activity's answer, and the RESULT extra is copied into the key
        // field.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "QR-KEY-55").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        assertEquals("QR-KEY-55", ((EditText) activity.findViewById(R.id.productKeyEdit)).getText().toString());
    }

    @Test
    public void withoutNetworkShowsNoInternetDialog() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is Wi-Fi in the DISCONNECTED state, set before the activity is built
        // so that its connectivity check sees it.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ProductKeyActivity activity = open(false);
        ((EditText) activity.findViewById(R.id.productKeyEdit)).setText("KEY-7Q2");

        activity.findViewById(R.id.submitButton).performClick();

        // The screen's own strings are joined with ": ", the same way shownDialog formats a
        // dialog.
        assertEquals(activity.getString(R.string.no_internet_title) + ": " + activity.getString(R.string.no_internet_desc),
                shownDialog());
    }

    /**
     * Where an accepted key leads (the stand-in never accepts one, so the step after the store is
     * called directly): by the stored vehicle, its commands, the user type and the login.
     */
    @Test
    public void routesByVehicleCommandsUserTypeAndLogin() throws Exception {
        ProductKeyActivity activity = open(false);

        // Each call passes (user type, vehicle stored, commands stored, logged in). A missing
        // vehicle or missing commands leads to vehicle selection, a logged-out user to
        // registration, a logged-in "USER" to the dashboard (so the type check ignores case), and
        // an agent to test mode.
        assertEquals(SelectVehicleActivity.class, route(activity, "user", false, true, false));
        assertEquals(SelectVehicleActivity.class, route(activity, "user", true, false, false));
        assertEquals(RegisterActivity.class, route(activity, "user", true, true, false));
        assertEquals(DashboardActivity.class, route(activity, "USER", true, true, true));
        assertEquals(TestModeActivity.class, route(activity, "agent", true, true, true));
        // An unknown type such as "dealer" still opens vehicle selection, after a toast.
        assertEquals(SelectVehicleActivity.class, route(activity, "dealer", true, true, false));
        assertEquals("Unknown User Type", ShadowToast.getTextOfLatestToast());
    }

    private static Class<?> route(ProductKeyActivity activity, String userType, boolean vehicle, boolean commands,
                                  boolean loggedIn) throws Exception {
        // Each case starts from an empty store, so rows left by the previous case cannot change
        // its route.
        ProductHelper.INSTANCE.resetApp();
        storeProduct(userType, "HYU-I20-P", user("7", 100, loggedIn));
        Realm realm = Realm.getDefaultInstance();
        // One transaction inserts the optional vehicle and command rows, each depending on its
        // flag.
        realm.executeTransaction(r -> {
            if (vehicle) {
                r.insertOrUpdate(new Vehicle("Hyundai", "i20", "Petrol", "HYU-I20-P", "11", "", true));
            }
            if (commands) {
                r.insertOrUpdate(new CommandOBD(1, "Reset", 100, "ATZ", "AT", "", "", "Q", "", ""));
            }
        });
        realm.close();
        // The method is private, so setAccessible is needed before invoke.
        Method openNext = ProductKeyActivity.class.getDeclaredMethod("openNextActivity");
        openNext.setAccessible(true);
        openNext.invoke(activity);
        // getNextStartedActivity takes a recorded start off the list, so each case reads only the
        // screen its own call opened.
        return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
