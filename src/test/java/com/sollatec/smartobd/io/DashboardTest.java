/*
 * Runs DashboardActivity under Robolectric with the gateway services and an Elm327Simulator joined
 * to the Bluetooth socket. Each test stores a session through IoTestSupport and, where a service
 * is needed, makes it bindable before the screen is set up, so the screen's bindService receives
 * it. The test drives the screen by clicks and uses waitFor to idle the main looper while the
 * service's worker thread talks to the simulator. The fields hold what tearDown must release. The
 * tests cover the start/stop cycle with the real and the mock service, and the drawer's entries.
 */
package com.sollatec.smartobd.io;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollatec.smartobd.R;
import com.sollatec.smartobd.controller.ConfigActivity;
import com.sollatec.smartobd.controller.DashboardActivity;
import com.sollatec.smartobd.controller.ProductKeyActivity;
import com.sollatec.smartobd.controller.SelectVehicleActivity;
import com.sollatec.smartobd.helper.ProductHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.elm.Elm327Simulator;

import static com.sollatec.smartobd.io.IoTestSupport.app;
import static com.sollatec.smartobd.io.IoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard (issue 7): live data through the gateway services, and its drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Wildcard type so either ObdGatewayService or MockObdGatewayService fits; it stays null in
     * drawerEntries.
     */
    private ServiceController<? extends AbstractGatewayService> service;
    private ActivityController<DashboardActivity> screen;
    private Elm327Simulator elm;

    /**
     * Each field is null-checked because drawerEntries creates neither a service nor a simulator.
     * The screen is stopped first, then the service is destroyed, then the simulator thread is
     * stopped.
     */
    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop(); // onDestroy removes a GpsStatus listener, which Robolectric refuses
        }
        if (service != null) {
            service.destroy();
        }
        if (elm != null) {
            elm.stop();
        }
    }

    /**
     * Pick the adapter, start: the tiles and the gauge show what the adapter stand-in computed, the
     * script runs again each period; stop: unbound, tiles reset, the debug log is offered by mail.
     */
    @Test
    public void pickStartShowReadingsAndStop() throws Exception {
        IoTestSupport.storeSession("user", null);
        elm = IoTestSupport.pairAdapter();
        // Registered before setup, so the screen's bind request during setup finds this service.
        ServiceController<ObdGatewayService> obd = IoTestSupport.bindable(ObdGatewayService.class);
        service = obd;
        screen = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = screen.get();

        // Opens the device dialog, whose list rows show the bonded device's name, a newline and
        // its MAC.
        activity.findViewById(R.id.bluetoothImg).performClick();
        // Runs the posted work so the dialog's RecyclerView has laid out its rows before
        // getChildAt is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView devices = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        assertEquals("OBDII\n" + IoTestSupport.MAC, ((TextView) devices.getChildAt(0).findViewById(R.id.titleTxt)).getText().toString());
        // The row is picked by a touch at its centre dispatched through the RecyclerView, and the
        // pick is saved as bluetooth_list_preference.
        tap(devices, devices.getChildAt(0));
        assertEquals(IoTestSupport.MAC, IoTestSupport.prefs().getString("bluetooth_list_preference", null));

        activity.findViewById(R.id.startStopImg).performClick();
        final TextView speed = activity.findViewById(R.id.speedTxt);
        final View gauge = activity.findViewById(R.id.gaugeView);
        // The speed tile's 60 and the gauge's target of 1.5 both come from the simulator's
        // answers. mTargetValue is read by reflection as a float.
        waitFor("the first readings", () -> "60".equals(speed.getText().toString())
                && (float) ReflectionHelpers.getField(gauge, "mTargetValue") == 1.5f);
        assertTrue(obd.get().isRunning());

        // Only the simulator's next answer changes, so the tile can show 82 only after another
        // round of the script.
        elm.speed = 82;
        // a GPS fix with a short latitude
        IoTestSupport.gpsFix(activity);
        // Waits until the worker has taken every job of the current round. Then idleFor moves the
        // main looper's clock 4 seconds, which the test relies on to cover the screen's period, so
        // the script is queued again.
        waitFor("the round's jobs taken", () -> obd.get().queueEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor("the next round", () -> "82".equals(speed.getText().toString()));
        // The latitude 12.0 prints as "12.0", the longitude 77.59461 shows as 77.5946, and the
        // altitude is 0.0 because the fix sets none.
        assertEquals("Lat: 12.0 Lon: 77.5946 Alt: 0.0", ((TextView) activity.findViewById(R.id.gpsTxt)).getText().toString());
        // Cleared again, so the stop path treats GPS as not started, matching the flag that gpsFix
        // set by hand.
        ReflectionHelpers.setField(activity, "mGpsIsStarted", false);

        // The same button stops a running session.
        activity.findViewById(R.id.startStopImg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(obd.get().isRunning());
        // No bound connections left means the screen unbound from the service on stop.
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
        assertEquals(activity.getString(R.string.na), speed.getText().toString());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the offer to send the debug log starts a chooser, which nextStarted finds
        // after idling.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = IoTestSupport.nextStarted(Intent.ACTION_CHOOSER);
        // The mail intent is wrapped in the chooser as EXTRA_INTENT; only its first recipient is
        // checked.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * Bluetooth is off when the screen resumes (and may not be switched on silently); switched on
     * afterwards, start binds the mock service, whose simulated answers reach the screen.
     */
    @Test
    public void withBluetoothOffTheMockServiceRuns() throws Exception {
        IoTestSupport.storeSession("user", null);
        elm = IoTestSupport.pairAdapter();
        // Bluetooth is off and enable_bluetooth_preference is false, so the screen must ask with
        // ACTION_REQUEST_ENABLE instead of switching it on. The MAC is saved in advance, so no
        // device needs picking.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        IoTestSupport.prefs().edit().putBoolean("enable_bluetooth_preference", false)
                .putString("bluetooth_list_preference", IoTestSupport.MAC).apply();
        service = IoTestSupport.bindable(MockObdGatewayService.class);
        screen = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = screen.get();
        // the user declines the enable prompt; the screen resumes without asking again
        IoTestSupport.declineBluetoothPrompt(screen);
        // nextStarted returns null once the queue runs out, so this proves the resumed screen
        // started no second prompt.
        assertNull(IoTestSupport.nextStarted(BluetoothAdapter.ACTION_REQUEST_ENABLE));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The state-change broadcast tells the screen Bluetooth is on; idle delivers it before
        // start is clicked.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.startStopImg).performClick();

        final View gauge = activity.findViewById(R.id.gaugeView);
        // Done once the gauge has a positive target and the VIN answer has been saved in
        // preferences.
        waitFor("the simulated readings", () -> (float) ReflectionHelpers.getField(gauge, "mTargetValue") > 0
                && "SMARTOBDSIM000001".equals(IoTestSupport.prefs().getString("VIN", null)));
        assertTrue(service.get().isRunning());
        // The mock run leaves no unread bytes in the socket's outgoing sink.
        assertEquals(0, shadowOf(IoTestSupport.socket()).getOutputStreamSink().available());
    }

    /**
     * The drawer: vehicle info (VIN, manufacturer, model; the registration number edited and
     * shown), settings, change vehicle, change product key, logout (back to vehicle selection)
     * and exit (asks, then closes the screen).
     */
    @Test
    public void drawerEntries() throws Exception {
        // The "agent" session without a paired adapter or service is enough, because only the
        // drawer is used.
        IoTestSupport.storeSession("agent", null);
        // The vehicle info dialog shows this saved VIN, together with the manufacturer and model
        // of the stored Vehicle.
        IoTestSupport.prefs().edit().putString("VIN", "MA3SIM17VIN000001").apply();
        screen = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = screen.get();

        activity.findViewById(R.id.vehicleInfoLL).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        String details = ((TextView) info.findViewById(R.id.msg)).getText().toString();
        assertTrue(details, details.contains("MA3SIM17VIN000001") && details.contains("Maruti Suzuki") && details.contains("Swift"));
        // The registration field upper-cases letters as they are typed.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                ((EditText) info.findViewById(R.id.dialogEditText)).getInputType());
        ((EditText) info.findViewById(R.id.dialogEditText)).setText("KA01AB1234");
        info.findViewById(R.id.ok_btn_id).performClick();
        // After OK, the edited registration number is shown in timeTxt.
        assertEquals("KA01AB1234", ((TextView) activity.findViewById(R.id.timeTxt)).getText().toString());

        // The two arrays pair by index: clicking entries[i] must start screens[i].
        int[] entries = {R.id.settingsLL, R.id.vehicleChangeLL, R.id.changeProductKeyLL};
        Class<?>[] screens = {ConfigActivity.class, SelectVehicleActivity.class, ProductKeyActivity.class};
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), IoTestSupport.nextStartedScreen());
        }
        activity.findViewById(R.id.logoutLL).performClick();
        // Logout asks first; OK clears the login and starts SelectVehicleActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn_id).performClick();
        assertFalse(ProductHelper.INSTANCE.isUserLoggedIn());
        assertEquals(SelectVehicleActivity.class.getName(), IoTestSupport.nextStartedScreen());

        Dialog exit = IoTestSupport.openExitDialog(activity);
        exit.findViewById(R.id.ok_btn_id).performClick();
        // Confirming exit starts no further screen.
        assertNull(IoTestSupport.nextStartedScreen());
    }

    /**
     * Sends ACTION_DOWN then ACTION_UP 50 ms apart at the child's centre. getLeft and getTop are
     * relative to the parent, which is what the parent's dispatch expects. For example, a child at
     * left 0 with width 300 gives x = 150.
     */
    private static void tap(View parent, View child) {
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
