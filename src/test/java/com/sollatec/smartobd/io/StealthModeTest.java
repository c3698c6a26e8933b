/*
 * Robolectric tests of BackgroundService in stealth mode, driven through the Otto bus,
 * DashboardActivity and the job scheduler. setUp pairs the ELM327 simulator, selects its MAC as
 * the adapter preference and registers one Heard subscriber. Heard records the service's status
 * answers and finished jobs, and the tests compare them with the order they expect. Readings are
 * checked at two ends: at TestBackend, where the service posts them, and in the Realm store, where
 * they wait while the server is down. tearDown undoes setUp and shuts down only the screen and
 * service that a test actually built.
 */
package com.sollatec.smartobd.io;

import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;
import com.sollatec.smartobd.R;
import com.sollatec.smartobd.TestBackend;
import com.sollatec.smartobd.config.SmartObdConfig;
import com.sollatec.smartobd.constants.Constants;
import com.sollatec.smartobd.controller.DashboardActivity;
import com.sollatec.smartobd.event.ActivityToServiceEvent;
import com.sollatec.smartobd.event.OBDResultEvent;
import com.sollatec.smartobd.event.ServiceToActivityEvent;
import com.sollatec.smartobd.helper.BusProvider;
import com.sollatec.smartobd.rlmModel.OBDDataPost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.realm.Realm;
import standin.elm.Elm327Simulator;

import static com.sollatec.smartobd.io.IoTestSupport.app;
import static com.sollatec.smartobd.io.IoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stealth mode: io.BackgroundService, the upload of its readings and io.TestJobService (issue 8).
 */
@RunWith(RobolectricTestRunner.class)
public class StealthModeTest {

    /**
     * One subscriber per test instance, registered in setUp and unregistered in tearDown, so
     * events from one test never land in another test's lists.
     */
    private final Heard heard = new Heard();
    /**
     * Stays null in tests that never open the dashboard, which is why tearDown checks it.
     */
    private ActivityController<DashboardActivity> screen;
    /**
     * Stays null until a test builds the service, and is set back to null once a test destroys it
     * itself, so tearDown never destroys it twice.
     */
    private ServiceController<BackgroundService> background;
    private Elm327Simulator elm;

    /**
     * What the service posts: the handshake answers (as "code:result") and the finished jobs.
     */
    public static class Heard {
        /**
         * Copy-on-write lists, so the waitFor conditions can read them while another thread adds
         * to them.
         */
        final List<String> answers = new CopyOnWriteArrayList<>();
        final List<ObdCommandJob> jobs = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onAnswer(ServiceToActivityEvent event) {
            // GPS status answers are dropped so the list holds only the handshake codes, whose
            // exact sequence the tests assert.
            if (event.getRequestCode() != Constants.ActivityServiceComm.GPS_STATUS) {
                // Stored as "code:result", for example "100:1".
                answers.add(event.getRequestCode() + ":" + event.getResultCode());
            }
        }

        @Subscribe
        public void onResult(OBDResultEvent event) {
            // The offline test counts these entries to tell when one full round of commands has
            // been read.
            jobs.add(event.getData());
        }
    }

    @Before
    public void setUp() throws Exception {
        IoTestSupport.storeSession("user", null);
        // The simulator gets paired and its MAC becomes the selected adapter, so the service
        // connects to the simulator.
        elm = IoTestSupport.pairAdapter();
        IoTestSupport.prefs().edit().putString("bluetooth_list_preference", IoTestSupport.MAC).apply();
        // Registered before any service starts, so the announcement posted when a service starts
        // is caught.
        BusProvider.getInstance().register(heard);
    }

    @After
    public void tearDown() throws Exception {
        BusProvider.getInstance().unregister(heard);
        if (screen != null) {
            screen.pause().stop(); // onDestroy removes a GpsStatus listener, which Robolectric refuses
        }
        if (background != null) {
            background.destroy();
        }
        elm.stop();
        // The result is discarded and the call is kept only for its effect on the backend, which
        // the offline test stops.
        TestBackend.get();
    }

    /**
     * Start stealth mode from the drawer (a wrong master password is refused), then start: the
     * readings reach the server at the chosen interval; stop it from the drawer.
     */
    @Test
    public void startUploadAndStop() throws Exception {
        // The backend keeps the readings from earlier tests, so the new reading is looked up at
        // this index. If 3 readings are already posted, the new one is postedReadings().get(3).
        final int postedBefore = postedReadings().size();
        screen = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = screen.get();
        // The drawer item opens the password dialog, and getLatestDialog returns it.
        activity.findViewById(R.id.startStealthModeLL).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.optionSpinner)).setSelection(0);
        // A wrong password leaves the dialog open and puts the error on the text field.
        enterPassword(dialog, "wrong1");
        assertEquals(activity.getString(R.string.invalid_password),
                ((EditText) dialog.findViewById(R.id.dialogEditText)).getError().toString());
        // The master password closes the dialog and sends a start intent for the service.
        enterPassword(dialog, IoTestSupport.MASTER_PASSWORD);
        assertFalse(dialog.isShowing());
        // Robolectric only records a started service, so the test builds the service from the
        // recorded intent, and the service gets the same extras.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), start.getComponent().getClassName());
        background = Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
        // Runs the tasks posted to the main looper so the service's announcement reaches Heard
        // before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // This list holds one more 101:0 than the service's start alone yields in
        // handshakeAnswers.
        assertEquals(Arrays.asList("100:1", "101:0", "101:0"), heard.answers);

        // Starts the reading round. The speed text reaching the simulator's 60 shows that the
        // values got to the screen.
        activity.findViewById(R.id.startStopImg).performClick();
        final TextView speed = activity.findViewById(R.id.speedTxt);
        waitFor("the readings on the screen", () -> "60".equals(speed.getText().toString()));
        // Only after the service has taken every queued job does the main looper's clock move on.
        waitFor("the round's jobs taken", () -> background.get().queueEmpty());
        // Advances the main looper's clock by 10 seconds so the delayed upload falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the reading at the server", () -> postedReadings().size() > postedBefore);
        // The values the simulator gives (1500 rpm, 60 speed) must arrive together with the key,
        // vehicle code and user id that the service sends.
        JsonObject reading = postedReadings().get(postedBefore);
        assertEquals("1500", reading.get("rpm").getAsString());
        assertEquals("60", reading.get("speed").getAsString());
        assertEquals("OBD-KEY-1", reading.get("obd_key").getAsString());
        assertEquals(IoTestSupport.V_CODE, reading.get("v_code").getAsString());
        assertEquals("1001", reading.get("user_id").getAsString());

        // Stopping stealth mode also asks for the master password.
        activity.findViewById(R.id.stopStealthModeLL).performClick();
        enterPassword(ShadowDialog.getLatestDialog(), IoTestSupport.MASTER_PASSWORD);
        assertEquals(BackgroundService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records stopService, so the test destroys the service itself and clears
        // the field for tearDown.
        background.destroy();
        background = null;
        // Destroying the service closes its Bluetooth socket to the simulator.
        assertFalse(IoTestSupport.socket().isConnected());
    }

    /**
     * With the server unreachable the reading is stored and the upload job scheduled; once the
     * server is back, the job uploads it and deletes it.
     */
    @Test
    public void offlineReadingIsKeptAndUploadedByTheJob() throws Exception {
        // Built without an intent and without the dashboard, so only the bus drives the service.
        background = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        // The backend goes down before the connection, so the round's upload fails and the reading
        // must be stored.
        TestBackend.stop();
        // RETRY_OBD_CONNECTION makes the service connect to the adapter and start a round.
        BusProvider.getInstance().post(new ActivityToServiceEvent(Constants.ActivityServiceComm.RETRY_OBD_CONNECTION, -1, null));
        // Each command of the final list yields one OBDResultEvent, so a round is complete when
        // the job count reaches the list's size. With 12 commands, the wait ends at 12 jobs.
        final int script = SmartObdConfig.getFinalCommands(IoTestSupport.prefs()).size();
        waitFor("a round of readings", () -> heard.jobs.size() == script);
        // Advances the clock 30 seconds so the failed upload has been tried and the reading kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor("the stored reading", () -> storedReadings() == 1);
        // The job the service scheduled with id 0 runs TestJobService.
        assertEquals(TestJobService.class.getName(),
                app().getSystemService(JobScheduler.class).getPendingJob(0).getService().getClassName());

        // The posted count is taken before the job runs, so exactly one new reading can be
        // asserted.
        int uploadedBefore = TestBackend.get().postedReadings().size();
        // The job is built and started by hand with null parameters, since the scheduler only
        // records it.
        TestJobService job = Robolectric.buildService(TestJobService.class).create().get();
        job.onStartJob(null);
        // Waits until the service reports the job finished.
        waitFor("the upload", () -> shadowOf(job).getIsJobFinished());
        // The uploaded row is gone from the store, and the backend has one more reading with the
        // stored rpm.
        assertEquals(0, storedReadings());
        List<JsonObject> uploaded = TestBackend.get().postedReadings();
        assertEquals(uploadedBefore + 1, uploaded.size());
        assertEquals("1500", uploaded.get(uploadedBefore).get("rpm").getAsString());
    }

    /**
     * Started, the service announces itself (100: 1, then 101: 0); it answers 100 and 101
     * whenever asked, and 101 is 1 once 103 has connected it.
     */
    @Test
    public void handshakeAnswers() throws Exception {
        background = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        // Delivers the start announcement before the requests are posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Each post is answered before the next line runs, since the list is checked with no idle.
        // The connect request adds no entry, the running-status request adds "100:1" and the OBD
        // status request adds "101:1", so entries 3 and 4 follow the announcement.
        BusProvider.getInstance().post(new ActivityToServiceEvent(Constants.ActivityServiceComm.RETRY_OBD_CONNECTION, -1, null));
        BusProvider.getInstance().post(new ActivityToServiceEvent(Constants.ActivityServiceComm.RUNNING_STATUS, -1, null));
        BusProvider.getInstance().post(new ActivityToServiceEvent(Constants.ActivityServiceComm.OBD_RUNNING_STATUS, -1, null));
        assertEquals(Arrays.asList("100:1", "101:0", "100:1", "101:1"), heard.answers);
    }

    /**
     * Sets the text and then clicks OK; the dialog's click handler checks the password and either
     * sets the error or closes the dialog.
     */
    private static void enterPassword(Dialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.dialogEditText)).setText(password);
        dialog.findViewById(R.id.ok_btn_id).performClick();
    }

    /**
     * Turns the checked exception from TestBackend.get() into an unchecked one, so this can be
     * called inside waitFor's lambdas.
     */
    private static List<JsonObject> postedReadings() {
        try {
            return TestBackend.get().postedReadings();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counts the readings not yet uploaded (uploadStatus 0). The instance is closed on every call
     * so its reference count stays balanced.
     */
    private static int storedReadings() {
        Realm realm = Realm.getDefaultInstance();
        int count = realm.where(OBDDataPost.class).equalTo("uploadStatus", 0).findAll().size();
        realm.close();
        return count;
    }
}
