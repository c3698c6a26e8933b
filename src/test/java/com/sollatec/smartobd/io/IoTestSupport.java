/*
 * Shared setup for the io tests, called in a fixed order: storeSession first, then pairAdapter,
 * then bindable before the screen is set up. While a test runs, it uses waitFor and the
 * nextStarted helpers. storeSession fetches the vehicle's commands through RestAPIHelper and
 * writes Product, User, Vehicle and CommandOBD rows to the default Realm in one transaction.
 * pairAdapter joins an Elm327Simulator to both streams of the single RFCOMM socket that socket()
 * returns. waitFor idles the main looper in a loop so posted UI work runs while the services'
 * worker threads go on.
 */
package com.sollatec.smartobd.io;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollatec.smartobd.R;
import com.sollatec.smartobd.TestBackend;
import com.sollatec.smartobd.helper.RestAPIHelper;
import com.sollatec.smartobd.model.CommandModel;
import com.sollatec.smartobd.model.CommandOBDRequest;
import com.sollatec.smartobd.rlmModel.CommandOBD;
import com.sollatec.smartobd.rlmModel.Product;
import com.sollatec.smartobd.rlmModel.User;
import com.sollatec.smartobd.rlmModel.Vehicle;
import com.sollatec.smartobd.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import io.realm.Realm;
import standin.elm.Elm327Simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the io tests share: the session they start behind (a product, a logged-in user, the
 * selected vehicle and its commands from the backend stand-in), the paired adapter stand-in joined
 * to the Bluetooth socket, the gateway services made bindable, and waiting for the worker thread.
 */
final class IoTestSupport {

    /**
     * The bonded device's address, which tests also save as bluetooth_list_preference.
     */
    static final String MAC = "00:1D:A5:68:98:8B";
    /**
     * Ties together the Product, the Vehicle and the command request.
     */
    static final String V_CODE = "MSZ-SWIFT-P";
    static final String MASTER_PASSWORD = "secret1";

    private IoTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Stores what the product-key and vehicle screens would have stored: the product of the given
     * user type, a logged-in user, the selected vehicle and its commands (the backend's command
     * master, with the spaces removed as the vehicle screen does), changed by the given edit.
     */
    static void storeSession(final String userType, Consumer<List<CommandModel>> edit) throws IOException {
        // Called before RestAPIHelper's request is made; its return value is not used.
        TestBackend.get();
        // execute() runs the call on this thread, so the commands are in hand before the
        // transaction opens.
        final List<CommandModel> commands = RestAPIHelper.INSTANCE.getOBDCommands(new CommandOBDRequest(V_CODE))
                .execute().body().getCommandModels();
        // A null edit stores the commands as fetched; otherwise the test may change the list
        // first.
        if (edit != null) {
            edit.accept(commands);
        }
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm r) {
                r.insertOrUpdate(new Product("OBD-KEY-1", V_CODE, "2018-04-02 10:15:00", userType, 1,
                        "2018-04-02 10:15:00", null, null));
                // The login time is now and the flag is true, so this user outranks any earlier
                // logged-in user.
                r.insertOrUpdate(new User("1001", "Asha", "asha@mail.example", "9800000001", "1",
                        "2018-04-02 10:15:00", "OBD-KEY-1", "1", MASTER_PASSWORD, "device-1",
                        System.currentTimeMillis(), true));
                r.insertOrUpdate(new Vehicle("Maruti Suzuki", "Swift", "Petrol", V_CODE, "11",
                        "2018-04-02 10:15:00", true));
                for (CommandModel c : commands) {
                    // Every text field except the command key passes through removeSpaceNewline
                    // before it is stored.
                    r.insertOrUpdate(new CommandOBD(c.getNo(), Utils.removeSpaceNewline(c.getName()), c.getCommandKey(),
                            Utils.removeSpaceNewline(c.getCommand()), Utils.removeSpaceNewline(c.getCType()),
                            Utils.removeSpaceNewline(c.getOffset()), Utils.removeSpaceNewline(c.getFormula()),
                            Utils.removeSpaceNewline(c.getQType()), Utils.removeSpaceNewline(c.getOn()),
                            Utils.removeSpaceNewline(c.getOff())));
                }
            }
        });
        realm.close();
    }

    /**
     * Pairs the adapter (Bluetooth on) and joins the ELM327 stand-in to the socket that the app's
     * RFCOMM connection to it gets (Robolectric hands out one socket).
     */
    static Elm327Simulator pairAdapter() throws IOException {
        return pairAdapter(null);
    }

    /**
     * As above; what the app writes to the adapter is also kept in heard.
     */
    static Elm327Simulator pairAdapter(final StringBuffer heard) throws IOException {
        // The permissions are granted first, so Bluetooth calls that check BLUETOOTH_CONNECT or
        // BLUETOOTH_SCAN succeed.
        shadowOf(app()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("OBDII");
        // Only this device is bonded, so the picker lists a single "OBDII" row.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The sink yields what the app writes to the socket. The simulator reads from it and
        // answers into the input feeder, which the app reads.
        InputStream fromApp = shadowOf(socket()).getOutputStreamSink();
        if (heard != null) {
            // Each byte returned by read() is appended to heard as a char; the -1 at end of stream
            // is not.
            fromApp = new FilterInputStream(fromApp) {
                @Override
                public int read() throws IOException {
                    int c = super.read();
                    if (c >= 0) {
                        heard.append((char) c);
                    }
                    return c;
                }
            };
        }
        Elm327Simulator elm = new Elm327Simulator(fromApp, shadowOf(socket()).getInputStreamFeeder());
        // The simulator is started before it is returned, so callers must stop it in tearDown.
        elm.start();
        return elm;
    }

    /**
     * Same device and UUID on every call, so tests and app get the one socket Robolectric hands
     * out.
     */
    static BluetoothSocket socket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /**
     * Creates the service and lets bindService hand it to the screen, as Android would.
     */
    static <T extends AbstractGatewayService> ServiceController<T> bindable(Class<T> serviceClass) {
        // create() runs onCreate. The binder from onBind(null) is registered under the service's
        // component, so a bindService for that class receives it.
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), serviceClass),
                controller.get().onBind(null));
        return controller;
    }

    /**
     * The next activity started with this action, skipping the others (permission requests).
     */
    static Intent nextStarted(String action) {
        // Intents skipped here are consumed and lost for later calls; null means the queue ran out
        // without a match.
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && !action.equals(intent.getAction()));
        return intent;
    }

    /**
     * The class name of the next screen started, skipping the intents that name none (permission
     * requests).
     */
    static String nextStartedScreen() {
        // Intents with no component are skipped, and null means no screen start is left in the
        // queue.
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Hands the screen a GPS fix whose latitude prints short (12.0). Robolectric refuses the GPS
     * status listener, so the screen's started flag is set here.
     */
    static void gpsFix(LocationListener screen) {
        // Latitude 12.0 prints as "12.0", and longitude 77.59461 is shown by the screen as
        // 77.5946.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.0);
        fix.setLongitude(77.59461);
        // The flag is set before onLocationChanged, which the screen only acts on once GPS counts
        // as started.
        ReflectionHelpers.setField(screen, "mGpsIsStarted", true);
        screen.onLocationChanged(fix);
    }

    /**
     * The user declines the enable-Bluetooth prompt that the screen asked for, and the screen
     * resumes.
     */
    static void declineBluetoothPrompt(ActivityController<? extends Activity> screen) {
        Intent prompt = nextStarted(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Pausing before delivering the cancelled result and resuming after it makes the screen
        // see the result, then run onResume again.
        screen.pause();
        shadowOf(screen.get()).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        screen.resume();
    }

    /**
     * Taps the drawer's exit entry, which reads "Exit app", and returns the exit dialog it opens,
     * titled the same.
     */
    static Dialog openExitDialog(Activity screen) {
        ViewGroup entry = screen.findViewById(R.id.exitLL);
        // The entry's first child holds its label.
        assertEquals(screen.getString(R.string.exit_app), ((TextView) entry.getChildAt(0)).getText().toString());
        entry.performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.exit_app), ((TextView) exit.findViewById(R.id.title)).getText().toString());
        return exit;
    }

    /**
     * Runs the main looper until the condition holds; the services' worker threads run meanwhile.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Deadline of 15 seconds from now.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Posted UI work runs before each check, so the condition sees the screen's latest
            // updates.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds at the deadline still passes;
            // fail throws an AssertionError.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            // Sleeping 20 ms between polls gives the worker threads time to progress.
            Thread.sleep(20);
        }
    }
}
