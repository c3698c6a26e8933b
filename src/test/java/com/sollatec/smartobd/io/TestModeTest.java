/*
 * Robolectric test of TestModeActivity, the per-command check screen, running against
 * ObdGatewayService and the ELM327 simulator. The test first stores a session in which command 207
 * asks for a PID the simulated car lacks, then pairs the simulator and makes the gateway service
 * available. It then follows the screen through start, the table of answers, a GPS fix, stop, a
 * declined Bluetooth prompt and both exit dialogs. Table rows are found by view tags. tearDown
 * uses every field without a null check, so each test must set all three.
 */
package com.sollatec.smartobd.io;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sollatec.smartobd.R;
import com.sollatec.smartobd.controller.SelectVehicleActivity;
import com.sollatec.smartobd.controller.TestModeActivity;
import com.sollatec.smartobd.model.CommandModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.elm.Elm327Simulator;

import static com.sollatec.smartobd.io.IoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test mode, the installer's check of each command (issue 7).
 */
@RunWith(RobolectricTestRunner.class)
public class TestModeTest {

    /**
     * Set inside the test; tearDown reads isRunning's owner from here and destroys it.
     */
    private ServiceController<ObdGatewayService> service;
    private ActivityController<TestModeActivity> screen;
    private Elm327Simulator elm;

    @After
    public void tearDown() {
        screen.pause().stop(); // onDestroy removes a GpsStatus listener, which Robolectric refuses
        service.destroy();
        elm.stop();
    }

    /**
     * Start fills the table per command (the odometer asked by a PID this car lacks shows the
     * adapter's error) and a GPS fix shows; the stop button stops; a declined Bluetooth prompt is
     * not asked again on resume; exit asks; exit test mode returns to vehicle selection.
     */
    @Test
    public void startFillsTheTableStopAndExit() throws Exception {
        // Command 207 is changed to ask for 01 A6, which the simulated car does not answer, so the
        // ODOMETER row shows the adapter's NODATA.
        IoTestSupport.storeSession("agent", commands -> {
            for (CommandModel c : commands) {
                if (c.getCommandKey() == 207) {
                    c.setCommand("01 A6");
                    c.setOffset("a,9,8");
                }
            }
        });
        elm = IoTestSupport.pairAdapter();
        IoTestSupport.prefs().edit().putString("bluetooth_list_preference", IoTestSupport.MAC).apply();
        // The controller is kept so the test can check isRunning and tearDown can destroy the
        // service.
        service = IoTestSupport.bindable(ObdGatewayService.class);
        screen = Robolectric.buildActivity(TestModeActivity.class).setup();
        TestModeActivity activity = screen.get();

        // The start image begins the round, and each row fills as its command answers.
        activity.findViewById(R.id.startImg).performClick();
        final View table = activity.findViewById(R.id.scrollView);
        // The AC row is the last to fill, so once it shows ready the whole table is done.
        waitFor("the last row", () -> activity.getString(R.string.status_obd_ready).equals(row(table, "AC")));
        assertEquals(activity.getString(R.string.status_obd_ready), row(table, "SPEED"));
        assertEquals("NODATA", row(table, "ODOMETER"));
        // a GPS fix with a short latitude
        IoTestSupport.gpsFix(activity);
        // Advances the main looper's clock 4 seconds before the GPS text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The short latitude shows as 12.0, while the longitude keeps its four decimals.
        assertEquals("Lat: 12.0 Lon: 77.5946 Alt: 0.0", ((TextView) activity.findViewById(R.id.gpsTxt)).getText().toString());
        ReflectionHelpers.setField(activity, "mGpsIsStarted", false);

        // The fab stops the round: the service stops running, the table hides and the start image
        // comes back.
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.get().isRunning());
        assertEquals(View.GONE, table.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startImg).getVisibility());

        // Bluetooth off and not to be switched on silently: the user declines the prompt once
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        IoTestSupport.prefs().edit().putBoolean("enable_bluetooth_preference", false).apply();
        screen.pause().resume();
        IoTestSupport.declineBluetoothPrompt(screen);
        // After the prompt is declined once, the resume asks for no second Bluetooth enable.
        assertNull(IoTestSupport.nextStarted(BluetoothAdapter.ACTION_REQUEST_ENABLE));

        Dialog exit = IoTestSupport.openExitDialog(activity);
        // Cancelling the exit dialog leaves the activity where it is.
        exit.findViewById(R.id.cancel_btn_id).performClick();

        // Confirming exit of test mode starts SelectVehicleActivity.
        activity.findViewById(R.id.exitTestModeButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn_id).performClick();
        assertEquals(SelectVehicleActivity.class.getName(), IoTestSupport.nextStartedScreen());
    }

    /**
     * Rows are found by their tag, a command name such as "SPEED", and must be TextViews or the
     * cast fails.
     */
    private static String row(View table, String tag) {
        return ((TextView) table.findViewWithTag(tag)).getText().toString();
    }
}
