/*
 * Drives the vehicle dashboard screen. It binds an OBD gateway service, using the real one when
 * Bluetooth is on and the mock one otherwise, queues the configured OBD commands again on a timer,
 * and shows each finished command on the gauge, labels and coloured status dots. Results reach the
 * screen through the Otto bus, which is registered only between onResume and onPause, and go
 * through stateUpdate into updateData. Bluetooth state lives in a static flag kept current by a
 * broadcast receiver and by the enable prompt, while GPS goes through gpsInit and then gpsStart,
 * with runtime permission requests in between. A navigation drawer offers vehicle info, settings,
 * stealth mode (a separate background service behind a master password), logout and exit, and each
 * drawer or back path that finishes the activity first calls stopLiveDataProcess.
 */
package com.sollatec.smartobd.controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.pires.obd.commands.ObdCommand;
import com.google.inject.Inject;
import com.squareup.otto.Subscribe;
import com.sollatec.smartobd.R;
import com.sollatec.smartobd.adapter.DeviceListAdapter;
import com.sollatec.smartobd.common.CustomAlertDialog;
import com.sollatec.smartobd.common.CustomAlertEditTextDialog;
import com.sollatec.smartobd.common.RecyclerTouchListener;
import com.sollatec.smartobd.config.SmartObdConfig;
import com.sollatec.smartobd.constants.Constants;
import com.sollatec.smartobd.enums.OBDCommandNames;
import com.sollatec.smartobd.enums.OBDCommandNamesKey;
import com.sollatec.smartobd.event.ActivityToServiceEvent;
import com.sollatec.smartobd.event.OBDResultEvent;
import com.sollatec.smartobd.event.ServiceToActivityCommEvent;
import com.sollatec.smartobd.event.ServiceToActivityEvent;
import com.sollatec.smartobd.helper.BusProvider;
import com.sollatec.smartobd.helper.ProductHelper;
import com.sollatec.smartobd.helper.VehicleHelper;
import com.sollatec.smartobd.intf.OnCustomDialogListener;
import com.sollatec.smartobd.intf.OnRecyclerItemClickListener;
import com.sollatec.smartobd.io.AbstractGatewayService;
import com.sollatec.smartobd.io.BackgroundService;
import com.sollatec.smartobd.io.MockObdGatewayService;
import com.sollatec.smartobd.io.ObdCommandJob;
import com.sollatec.smartobd.io.ObdGatewayService;
import com.sollatec.smartobd.io.ObdProgressListener;
import com.sollatec.smartobd.rlmModel.CommandOBD;
import com.sollatec.smartobd.rlmModel.User;
import com.sollatec.smartobd.utils.Utils;

import io.realm.Realm;
import io.realm.RealmResults;
import io.sule.gaugelibrary.GaugeView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import roboguice.RoboGuice;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts at once as the OBD progress listener, the GPS location and status listener and the drawer
 * listener. The gateway service (through setContext), the LocationManager and the NavigationView
 * therefore all call back into this one instance.
 */
public class DashboardActivity extends RoboAppCompatActivity implements
        ObdProgressListener, LocationListener, GpsStatus.Listener, NavigationView.OnNavigationItemSelectedListener {

    private final String TAG = DashboardActivity.class.getSimpleName();
    /**
     * Static, so every instance of this activity shares it and it outlives recreation. onResume,
     * onActivityResult and mReceiver write it; the start and Bluetooth buttons read it to choose
     * between connecting and opening system settings.
     */
    private static boolean bluetoothDefaultIsEnable = false;
    private static final int START_LIVE_DATA = 2;
    private static final int STOP_LIVE_DATA = 3;
    private static final int SETTINGS = 4;
    private static final int GET_DTC = 5;
    private static final int TABLE_ROW_MARGIN = 7;
    private static final int NO_ORIENTATION_SENSOR = 8;
    private static final int NO_GPS_SUPPORT = 9;
    private static final int TRIPS_LIST = 10;
    private static final int SAVE_TRIP_NOT_AVAILABLE = 11;
    /**
     * These ids go to showDialog. onCreateDialog builds a plain message dialog only for 0, 1, 8, 9
     * and 11, and returns null for any other id.
     */
    private static final int NO_BLUETOOTH_ID = 0;
    private static final int BLUETOOTH_DISABLED = 1;

    static {
        // Runs once when the class loads, before RoboGuice injects prefs in onCreate. It makes
        // RoboGuice find injection points by reflection instead of generated annotation databases.
        RoboGuice.setUseAnnotationDatabases(false);
    }

    /**
     * True only from onCreate until the first onResume has finished.
     */
    private boolean mFirstStart;
    private boolean isVisible;
    private LocationManager mLocService;
    private LocationProvider mLocProvider;
    private Location mLastLocation;
    /**
     * Set in onServiceConnected and cleared by doUnbindService or onServiceDisconnected.
     * queueCommands and doUnbindService act only while it is true, because service may not be
     * usable before that.
     */
    private boolean isServiceBound;
    /**
     * Set when the user taps stop. While it is true, stateUpdate still logs results but stops
     * writing them to the views, so results that arrive late cannot overwrite the reset screen.
     */
    private boolean mUserStopped;
    /**
     * Injected by RoboGuice. Every preference read in this class uses it, except the FCM token
     * lookup in onCreate.
     */
    @Inject
    private SharedPreferences prefs;
    /**
     * Null until the first onServiceConnected. It comes from the binder, so it points at whichever
     * of the two gateway services doBindService chose.
     */
    private AbstractGatewayService service;

    private ImageView mSignalImageView;
    private ImageView mStartImg;
    private ImageView mMenuImg;
    private TextView mBluetoohTxt;
    private TextView mGPSTxt;
    private ImageView mGPSImg;
    private ImageView mObdStatusImg;
    private ConstraintLayout mRootCL;
    private GaugeView mGaugeView;
    private ImageView mBluetoothButton;
    private ImageView mACImageView;
    /**
     * Static time in milliseconds of the last back press. onBackPressed compares it with
     * Constants.BACK_PRESS_DELAY.
     */
    private static long backPressed;

    /**
     * Called for each finished command job. Utils.LookUpCommand turns the command name into an id
     * string, which updateData later passes to OBDCommandNamesKey.valueOf. An execution error with
     * a non-null raw result, or any success, turns the OBD dot green; a NOT_SUPPORTED job is only
     * logged. The view update is skipped while mUserStopped is set.
     */
    @Override
    public void stateUpdate(final ObdCommandJob job) {
        final String cmdName = job.getCommand().getName();
        // The same id serves in the log lines and as the enum constant name in updateData.
        String cmdID = Utils.LookUpCommand(cmdName);

        if (job.getState().equals(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR)) {
            String cmdResult = job.getCommand().getResult();
            if (cmdResult != null) {
                // A failed job that still returned raw data counts as a live link for the OBD dot.
                setImageStatus(-1, mObdStatusImg, 1);
            }
            Log.w(TAG, "stateUpdate EXECUTION_ERROR Name= " + cmdName + " ID=" + cmdID + " result="
                    + cmdResult);
        } else if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED)) {
            getString(R.string.status_obd_no_support);
            Log.w(TAG, "stateUpdate NOT_SUPPORTED Name= " + cmdName + " ID=" + cmdID);
        } else {
            job.getCommand().getFormattedResult();
            setImageStatus(-1, mObdStatusImg, 1);
            Log.i(TAG, "stateUpdate Success Name= " + cmdName + " ID=" + cmdID + " Result="
                    + job.getCommand().getResult() + " Calculated Result=" + job.getCommand().getCalculatedResult()
                    + " Formatted Result=" + job.getCommand().getFormattedResult());
        }

        if (!mUserStopped) {
            updateData(job.getCommand(), cmdID);
        }
    }

    /**
     * Looks up every view the rest of the class reads and wires the start/stop and Bluetooth
     * buttons. It then sets up the drawer and its header from the logged-in user, and either
     * resumes stealth mode or shows its start entry. It must run after setContentView, because
     * each lookup returns null before the layout is set.
     */
    private void initViews() {

        mBluetoothButton = findViewById(R.id.bluetoothImg);
        mMenuImg = findViewById(R.id.menuImg);

        mGPSTxt = findViewById(R.id.gpsTxt);
        mBluetoohTxt = findViewById(R.id.companyNameTxt);
        mSignalImageView = findViewById(R.id.signalImg);
        mACImageView = findViewById(R.id.acImg);
        mStartImg = findViewById(R.id.startStopImg);
        mObdStatusImg = findViewById(R.id.powerImg);

        mRootCL = findViewById(R.id.rootCL);
        mGaugeView = findViewById(R.id.gaugeView);
        mGPSImg = findViewById(R.id.milImg);

        ((TextView) findViewById(R.id.vehicleNoTxt)).setText(Utils.getSmallCapsString(getString(R.string.app_name)));
        ((TextView) findViewById(R.id.dateTxt)).setText(VehicleHelper.INSTANCE.getModel());
        ((TextView) findViewById(R.id.timeTxt)).setText(prefs.getString("vehicle_id_preference", getString(R.string.vehicle_no)));

        // With Bluetooth on and at least one paired device, this shows the in-app picker.
        // Otherwise it sends the user to the system Bluetooth settings to turn it on or pair a
        // device.
        mBluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bluetoothDefaultIsEnable && Utils.getPairedDeviceCount() > 0) {
                    showBluetoothDeviceListDialog();
                } else {
                    openBluetoothSettings();
                }
            }
        });

        // The selected state of this button doubles as the live/connected flag.
        // setConnectionStatus, stopLiveDataProcess and the service events all read or write it.
        mStartImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stop path. The stop is marked as user-initiated before stopLiveData, so
                // stateUpdate ignores any results still in flight.
                if (mStartImg.isSelected()) {
                    mUserStopped = true;
                    stopLiveData(false);
                    mStartImg.setSelected(false);
                    startStopSignalLoadingImg(false);
                } else {

                    // Without a stored device address no connection can be tried, so the picker
                    // opens instead and the button stays unselected.
                    if (bluetoothDefaultIsEnable) {

                        // start obd or mock service
                        if (TextUtils.isEmpty(Utils.getSelectedRemoteDeviceID(prefs))) {
                            showBluetoothDeviceListDialog();
                        } else {
                            // In stealth mode the background service owns the connection. Instead
                            // of binding here, the activity asks that service over the bus to
                            // retry.
                            if (Utils.isStealthModeOn(DashboardActivity.this, null)) {
                                startStealthMode();
                                BusProvider.getInstance().post(new ActivityToServiceEvent(Constants.ActivityServiceComm.RETRY_OBD_CONNECTION, -1, null));
                            } else {
                                startLiveData();
                            }

                            // Both start paths show the selected state and the signal animation at
                            // once. The animation is stopped later by onServiceToActivityCommEvent
                            // or by a stop.
                            mSignalImageView.setVisibility(View.VISIBLE);
                            mStartImg.setSelected(true);
                            startStopSignalLoadingImg(true);
                            mUserStopped = false;
                        }
                    } else {
                        showDialog(BLUETOOTH_DISABLED);
                        mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_disabled)));
                    }
                }
            }
        });


        // The OBD dot starts grey: status -1 falls into the default case of setImageStatus.
        setImageStatus(-1, mObdStatusImg, -1);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        initNavigationItems(navigationView);

        // start stealth mode if it is on
        if (Utils.isStealthModeOn(this, null)) {
            // Stealth mode was saved as on, so the background service is started again. The
            // activity then asks the service over the bus whether it is running, which disables
            // the start button until a reply arrives.
            startStealthMode();
            tryConnectingBackgroundServiceToActivity();
        } else {
            // Stealth mode is off: the drawer shows the start entry and hides the stop entry.
            showHideStealthModeOptions(true);
        }

        mMenuImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View menuView) {
                drawer.openDrawer(GravityCompat.START);
            }
        });

        // The Realm instance is closed right after the header is filled, so the user's fields must
        // be read before close. Realm objects cannot be used once their instance is closed.
        Realm realm = Realm.getDefaultInstance();
        User user = ProductHelper.INSTANCE.getLoggedInUser(realm);
        if (user != null) {
            View headerView = navigationView.getHeaderView(0);
            ((TextView) headerView.findViewById(R.id.nameTxt)).setText(user.getName());
            ((TextView) headerView.findViewById(R.id.mobileNoTxt)).setText(user.getMobile());
            ((TextView) headerView.findViewById(R.id.emailTxt)).setText(user.getEmail());
        }
        realm.close();

        // Accounts whose type is user, compared without regard to case, lose the vehicle change,
        // product key and logout entries. getUserType must not return null here.
        if (ProductHelper.INSTANCE.getUserType().equalsIgnoreCase("user")) {
            int[] hideableViewIds = new int[]{R.id.vehicleChangeLL, R.id.changeProductKeyLL, R.id.logoutLL};
            for (int i = 0; i < hideableViewIds.length; i++) {
                navigationView.findViewById(hideableViewIds[i]).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wraps the base context so the Calligraphy library can apply its font settings to every view
     * this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Order matters here. The layout is set before initViews looks up views, and
     * checkStoredCommands runs after that so it can hide panels the stored command set does not
     * cover. The Bluetooth state receiver registered at the end is unregistered in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_dashboard);
        // This local hides the injected prefs field and reads a separate preferences file. It is
        // used only to log whether an FCM token is stored.
        SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        String fcmToken = Utils.getFCMToken(prefs);
        Log.i(TAG, "FCM Token available = " + !TextUtils.isEmpty(fcmToken));


        Utils.setDashboardForeground(this, true);

        initViews();

        mFirstStart = true;

        checkStoredCommands();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "Entered onStart...");
    }

    /**
     * Undoes what the activity set up. It stops the repeating command runnable, detaches the GPS
     * listeners, unbinds the gateway service and unregisters the Bluetooth receiver. Last, it
     * turns Bluetooth off unless stealth mode still needs it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // removeCallbacks clears the pending mQueueCommands post, which ends its loop of
            // rescheduling itself.
            mHandler.removeCallbacks(mQueueCommands);
        }

        if (mLocService != null) {
            mLocService.removeGpsStatusListener(this);
            mLocService.removeUpdates(this);
        }

        if (isServiceBound) {
            doUnbindService();
        }

        // Matches registerReceiver in onCreate. Unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        unregisterReceiver(mReceiver);

        BluetoothAdapter localAdapter = BluetoothAdapter.getDefaultAdapter();
        if (localAdapter != null) {
            // The stealth-mode background service goes on using the adapter after this activity is
            // gone. So Bluetooth is switched off only while stealth mode is off.
            if (localAdapter.isEnabled() && !Utils.isStealthModeOn(this, null)) {
                localAdapter.disable();
            }
        }
    }

    /**
     * Unregisters from the Otto bus, so service events posted while the activity is paused are not
     * delivered to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "Pausing..");
        isVisible = false;
        BusProvider.getInstance().unregister(this);
        Utils.setTrackActivityForeground(this, false);
    }

    /**
     * Request code of the system enable-Bluetooth prompt; onActivityResult matches on it.
     */
    private static final int REQUEST_ENABLE_BT = 104;

    /**
     * True when Bluetooth was on, or was switched on, during the latest onResume. doBindService
     * uses it to choose between the real and the mock gateway service, and it also decides whether
     * connection status texts are shown.
     */
    private boolean preRequisites = true;

    // Set when the user declines the enable prompt, so that the resume that follows asks no more.
    private boolean mBtRequestDeclined;

    /**
     * Registers with the bus again, then settles Bluetooth. When the adapter is off and
     * enable_bluetooth_preference is true (its default), it calls enable() without asking;
     * otherwise, if the adapter is still off and the user has not declined before, it opens the
     * system enable prompt. The status text and icon then cover three cases: a device is selected,
     * devices are paired but none is selected, or none are paired. GPS is set up again on every
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Resuming..");

        BusProvider.getInstance().register(this);
        Utils.setTrackActivityForeground(this, true);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        preRequisites = btAdapter != null && btAdapter.isEnabled();

        if (btAdapter != null) {

            if (!preRequisites && prefs.getBoolean("enable_bluetooth_preference", true)) {
                // enable() only starts turning the radio on, so isEnabled() right after it may
                // still be false. mReceiver sets the static flag once STATE_ON arrives.
                preRequisites = btAdapter.enable();
                bluetoothDefaultIsEnable = btAdapter.isEnabled();

            } else {
                bluetoothDefaultIsEnable = btAdapter.isEnabled();
                // Reached when the adapter is already on or the enable preference is false.
                // Returning from the prompt triggers another onResume, which is why the declined
                // flag is checked before prompting.
                if (!btAdapter.isEnabled() && !mBtRequestDeclined) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
            }

            if (!btAdapter.isEnabled()) {
                mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_disabled)));
                setBluetoothStatus(getString(R.string.bluetooth_status_format, getString(R.string.bluetooth_settings)));
                mBluetoothButton.setImageResource(R.drawable.ic_settings_bluetooth_white_24dp);
            } else {
                mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_ok)));
                // A non-empty stored device address means a device was picked earlier in the list
                // dialog.
                if (!TextUtils.isEmpty(Utils.getSelectedRemoteDeviceID(prefs))) {
                    setBluetoothStatus(getString(R.string.selected_obd_format, Utils.getSelectedDeviceName(prefs)));
                    mBluetoothButton.setImageResource(R.drawable.ic_bluetooth_white_24dp);
                } else {
                    if (Utils.getPairedDeviceCount() > 0) {
                        setBluetoothStatus(getString(R.string.select_obd_device));
                        mBluetoothButton.setImageResource(R.drawable.ic_settings_bluetooth_white_24dp);
                    } else {
                        setBluetoothStatus(getString(R.string.bluetooth_settings));
                        mBluetoothButton.setImageResource(R.drawable.ic_settings_bluetooth_white_24dp);
                    }
                }
            }
            mBluetoothButton.setEnabled(true);
            mStartImg.setEnabled(true);
        } else {
            // No adapter at all: dialog id 0 is shown and both buttons are disabled. Neither
            // button can then start a connection or open the device list.
            showDialog(NO_BLUETOOTH_ID);
            mBluetoohTxt.setText(getString(R.string.text_no_bluetooth_id));
            bluetoothDefaultIsEnable = false;
            setBluetoothStatus(getString(R.string.bluetooth_settings));
            mBluetoothButton.setEnabled(false);
            mBluetoothButton.setImageResource(R.drawable.ic_bluetooth_disabled_white_24dp);

            mStartImg.setEnabled(false);
        }

        // Runs on every resume, so a permission granted or a GPS provider switched on while the
        // user was away is picked up.
        gpsInit();

        mFirstStart = false;
    }

    /**
     * Binds the gateway service and posts mQueueCommands right away. That runnable waits until the
     * service is connected and running before it queues anything. GPS starts only when
     * enable_gps_preference is true, which defaults to false; otherwise the GPS text and dot show
     * that GPS is not used.
     */
    private void startLiveData() {
        Log.d(TAG, "Starting live data..");

        Utils.setLiveTrackStatus(this, true);
        resetAllViews();

        doBindService();

        // start command execution
        mHandler.post(mQueueCommands);

        if (prefs.getBoolean("enable_gps_preference", false)) {
            gpsStart();
        } else {
            mGPSTxt.setText(getString(R.string.status_gps_not_used));
            setImageStatus(-1, mGPSImg, -1);
        }
    }

    /**
     * Stops GPS and unbinds, which also stops a running service, and then resets the views. With
     * finish false, as on a stop from the start button, the user is asked whether to send the log
     * by e-mail through ObdGatewayService.saveLogcatToFile. Callers that are leaving the screen
     * pass true and skip that dialog.
     */
    private void stopLiveData(boolean finish) {
        Log.d(TAG, "Stopping live data..");

        Utils.setLiveTrackStatus(this, false);
        gpsStop();

        doUnbindService();

        final String devemail = "support@company.example";
        if (devemail != null && !finish) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ObdGatewayService.saveLogcatToFile(getApplicationContext(), devemail);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_debug_log_send_email))
                    .setMessage(getString(R.string.message_debug_log_send_email))
                    .setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.no), dialogClickListener).show();
        }

        resetViews();
    }

    /**
     * Managed-dialog hook called through showDialog. Each known id gets a dialog that holds only a
     * message.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case NO_BLUETOOTH_ID:
                builder.setMessage(getString(R.string.text_no_bluetooth_id));
                return builder.create();
            case BLUETOOTH_DISABLED:
                builder.setMessage(getString(R.string.text_bluetooth_disabled));
                return builder.create();
            case NO_ORIENTATION_SENSOR:
                builder.setMessage(getString(R.string.text_no_orientation_sensor));
                return builder.create();
            case NO_GPS_SUPPORT:
                builder.setMessage(getString(R.string.text_no_gps_support));
                return builder.create();
            case SAVE_TRIP_NOT_AVAILABLE:
                builder.setMessage(getString(R.string.text_save_trip_not_available));
                return builder.create();
        }
        return null;
    }

    /**
     * Queues one job for each command from SmartObdConfig.getFinalCommands, which reads prefs. The
     * bound check keeps it from using service before onServiceConnected has set it.
     */
    private void queueCommands() {
        if (isServiceBound) {
            for (ObdCommand Command : SmartObdConfig.getFinalCommands(prefs)) {
                service.queueJob(new ObdCommandJob(Command));
            }
        }
    }

    /**
     * Does nothing while bound. With Bluetooth ready it binds the real ObdGatewayService,
     * otherwise MockObdGatewayService, both through the same serviceConn. BIND_AUTO_CREATE creates
     * the service if needed, and onServiceConnected then starts it.
     */
    private void doBindService() {

        if (!isServiceBound) {
            Log.d(TAG, "Binding OBD service..");
            if (preRequisites) {
                mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_connecting)));
                Intent serviceIntent = new Intent(this, ObdGatewayService.class);
                bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
            } else {
                mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_disabled)));
                Intent serviceIntent = new Intent(this, MockObdGatewayService.class);
                bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Acts only while bound: it stops the service if it is running, unbinds, clears the bound flag
     * and turns the OBD dot grey. The flag has to be cleared here, because unbinding does not call
     * onServiceDisconnected.
     */
    private void doUnbindService() {
        if (isServiceBound) {
            if (service.isRunning()) {
                service.stopService();
                if (preRequisites) {
                    mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_ok)));
                }
            }
            Log.d(TAG, "Unbinding OBD service..");
            unbindService(serviceConn);
            isServiceBound = false;

            setImageStatus(-1, mObdStatusImg, -1);
        }
    }

    /**
     * Keeps gpsStart and gpsStop from registering or removing twice. It also tells mQueueCommands
     * whether to show coordinates.
     */
    boolean mGpsIsStarted = false;

    /**
     * Polling loop that posts itself again. On each tick it queues a new batch of commands only if
     * the service is running and its queue is empty, so batches never pile up. It then posts
     * itself again after ConfigActivity.getObdUpdatePeriod, and keeps going until onDestroy
     * removes it.
     */
    private final Runnable mQueueCommands = new Runnable() {
        public void run() {
            if (service != null && service.isRunning() && service.queueEmpty()) {

                Log.d(TAG, "mQueueCommands Started, Period=" + ConfigActivity.getObdUpdatePeriod(prefs));

                queueCommands();

                if (mGpsIsStarted && mLastLocation != null) {
                    String lat = String.valueOf(mLastLocation.getLatitude());
                    String lon = String.valueOf(mLastLocation.getLongitude());
                    // Coordinates are cut to at most 7 characters. For example, 12.3456789 shows
                    // as 12.3456, while a shorter value such as 1.5 stays whole.
                    lat = lat.substring(0, Math.min(7, lat.length()));
                    lon = lon.substring(0, Math.min(7, lon.length()));
                    String alt = String.valueOf(mLastLocation.getAltitude());
                    mGPSTxt.setText("Lat: " + lat + " Lon: " + lon + " Alt: " + alt);

                    setImageStatus(-1, mGPSImg, 1);

                }
            }
            // run again in period defined in preferences
            mHandler.postDelayed(mQueueCommands, ConfigActivity.getObdUpdatePeriod(prefs));
        }
    };

    /**
     * Created during field setup on the thread that constructs the activity, so it posts to the
     * main looper. The polling runnable and the animation delays all run there.
     */
    private final Handler mHandler = new Handler();

    // keeps the bluetooth flag in sync with the adapter state
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Only the final states change the flag. The turning-on and turning-off states, and a
        // missing extra (read as ERROR), are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF:
                        bluetoothDefaultIsEnable = false;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothDefaultIsEnable = true;
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Both bindService calls share this connection. On connect it stores the binder's service,
     * gives it this activity through setContext and starts it. An IOException from startService
     * shows the connect-error text and unbinds at once.
     */
    private ServiceConnection serviceConn = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, className.toString() + " service is bound");
            isServiceBound = true;
            service = ((AbstractGatewayService.AbstractGatewayServiceBinder) binder).getService();
            service.setContext(DashboardActivity.this);
            Log.d(TAG, "Starting live data");
            try {
                service.startService();
                if (preRequisites) {
                    mBluetoohTxt.setText(getString(R.string.status_bluetooth_connecting));
                }
            } catch (IOException ioe) {
                Log.e(TAG, "Failure Starting live data");
                mBluetoohTxt.setText(getString(R.string.status_bluetooth_error_connecting));
                doUnbindService();
            }
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        // The system calls this only when the service's process dies, not on unbindService.
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, className.toString() + " service is unbound");
            isServiceBound = false;
        }
    };

    /**
     * Only stores the fix. mQueueCommands shows it on its next tick while GPS is started.
     */
    public void onLocationChanged(Location location) {
        mLastLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Maps GPS engine events to a text and a dot colour: started is orange (3), stopped is red (0)
     * and first fix is green (1). Satellite status updates change nothing.
     */
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                mGPSTxt.setText(getString(R.string.status_gps_started));
                setImageStatus(-1, mGPSImg, 3);
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                mGPSTxt.setText(getString(R.string.status_gps_stopped));
                setImageStatus(-1, mGPSImg, 0);
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                mGPSTxt.setText(getString(R.string.status_gps_fix));
                setImageStatus(-1, mGPSImg, 1);
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                break;
        }
    }

    /**
     * Asks for updates only when GPS is not started, the provider from gpsInit exists and is
     * enabled, and a location permission is held. Without permission it asks for one, and a grant
     * calls back into this method from onRequestPermissionsResult. If GPS is not running and
     * cannot start, the no-support text shows; if it is already running, nothing changes. It is
     * synchronized with gpsStop, so the started flag and the registration change together.
     */
    @SuppressWarnings({"ResourceType", "MissingPermission"})
    private synchronized void gpsStart() {
        if (!mGpsIsStarted && mLocProvider != null && mLocService != null && mLocService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                requestLocationPermission(REQUEST_CODE_LOCATION_FOR_START_GPS);
            } else {
                // The update interval and the minimum distance both come from ConfigActivity's
                // preference readers.
                mLocService.requestLocationUpdates(mLocProvider.getName(), ConfigActivity.getGpsUpdatePeriod(prefs),
                        ConfigActivity.getGpsDistanceUpdatePeriod(prefs), this);
                mGpsIsStarted = true;
            }

        } else if (!mGpsIsStarted || mLocProvider == null || mLocService == null) {
            mGPSTxt.setText(getString(R.string.status_gps_no_support));
            setImageStatus(-1, mGPSImg, -1);
        }
    }

    /**
     * Does nothing unless GPS is started. It removes the updates that gpsStart registered and
     * shows the stopped state in red; the GPS status listener stays attached.
     */
    private synchronized void gpsStop() {
        if (mGpsIsStarted) {
            mLocService.removeUpdates(this);
            mGpsIsStarted = false;
            mGPSTxt.setText(getString(R.string.status_gps_stopped));
            setImageStatus(-1, mGPSImg, 0);
        }
    }

    /**
     * Separate request codes let onRequestPermissionsResult resume the right step: either provider
     * setup or starting updates.
     */
    private static final int REQUEST_CODE_LOCATION_FOR_GPS_INIT = 101;
    private static final int REQUEST_CODE_LOCATION_FOR_START_GPS = 103;

    /**
     * Gets the LocationManager. When a location permission is held, it looks up the GPS provider
     * and attaches the status listener. It returns true only when that provider exists and is
     * enabled, after showing the ready text with an orange dot; without permission it asks for one
     * and returns false, and a grant runs it again.
     */
    @SuppressWarnings({"ResourceType", "MissingPermission"})
    private boolean gpsInit() {
        mLocService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (mLocService != null) {

            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                requestLocationPermission(REQUEST_CODE_LOCATION_FOR_GPS_INIT);
            } else {
                mLocProvider = mLocService.getProvider(LocationManager.GPS_PROVIDER);
                if (mLocProvider != null) {
                    mLocService.addGpsStatusListener(this);
                    if (mLocService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        mGPSTxt.setText(getString(R.string.status_gps_ready));
                        setImageStatus(-1, mGPSImg, 3);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Asks for Constants.PERMISSIONS_LOCATION. The answer arrives in onRequestPermissionsResult
     * under the given code.
     */
    private void requestLocationPermission(int requestCode) {
        ActivityCompat.requestPermissions(this, Constants.PERMISSIONS_LOCATION, requestCode);
    }

    /**
     * Treats the permission as granted when either of the first two results is granted, matching
     * the fine-or-coarse checks elsewhere. A refusal during setup shows the no-GPS text, dot and
     * dialog, while a refusal when starting GPS shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_LOCATION_FOR_GPS_INIT:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                        grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    gpsInit();
                } else {
                    mGPSTxt.setText(getString(R.string.status_gps_no_support));
                    setImageStatus(-1, mGPSImg, -1);

                    showDialog(NO_GPS_SUPPORT);
                    Log.e(TAG, "Unable to get GPS PROVIDER");
                }
                break;
            case REQUEST_CODE_LOCATION_FOR_START_GPS:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                        grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    gpsStart();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles only the Bluetooth prompt, so other request codes, such as 100 from the settings
     * entry, go straight through. The user's answer is saved in enable_bluetooth_preference.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ENABLE_BT) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                // Reads the adapter again, since the prompt may have turned Bluetooth on.
                bluetoothDefaultIsEnable = btAdapter.isEnabled();
            }
            if (resultCode == Activity.RESULT_OK) {
                prefs.edit().putBoolean("enable_bluetooth_preference", true).apply();
                Log.d(TAG, "Bluetooth Enabled OK=" + bluetoothDefaultIsEnable);
            } else {
                prefs.edit().putBoolean("enable_bluetooth_preference", false).apply();
                mBtRequestDeclined = true;
                Log.d(TAG, "Bluetooth Enabled User Cancel=" + bluetoothDefaultIsEnable);
            }
        }
    }

    private void resetAllViews() {
        for (String tag : Constants.OBD_COMMAND.OBD_COMMANDS_TAGS) {
        }
    }

    /**
     * An open drawer is closed first. Otherwise a second press within Constants.BACK_PRESS_DELAY
     * milliseconds of the last one stops live data and exits, while an earlier press only shows a
     * toast. Every press records its time, whether or not it exits.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (backPressed + Constants.BACK_PRESS_DELAY > System.currentTimeMillis()) {
                stopLiveDataProcess();
                super.onBackPressed();
            } else {
                Utils.showToast(this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT);
            }
            backPressed = System.currentTimeMillis();
        }
    }

    /**
     * Drawer menu items only close the drawer. The entries do their work through the click
     * listeners set in initNavigationItems.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Sends a click on each drawer entry to onCustomNavigationItemSelected. Every listed id must
     * exist in the navigation view, because a missing one makes findViewById return null here.
     * finalI is a copy because the listener can capture only an effectively final variable.
     */
    private void initNavigationItems(NavigationView view) {

        final int[] navigationViews = new int[]{
                R.id.vehicleInfoLL, R.id.settingsLL, R.id.startStealthModeLL, R.id.stopStealthModeLL,
                R.id.vehicleChangeLL, R.id.changeProductKeyLL, R.id.logoutLL, R.id.exitLL};

        for (int i = 0; i < navigationViews.length; i++) {
            final int finalI = i;
            view.findViewById(navigationViews[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    onCustomNavigationItemSelected(navigationViews[finalI]);
                }
            });
        }
    }

    /**
     * Closes the drawer, then acts on the entry. Vehicle change and product key stop live data,
     * open their screen and finish this one. The stealth entries first ask for the master
     * password, and settings opens ConfigActivity with request code 100.
     */
    private void onCustomNavigationItemSelected(int selectedItemId) {

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        switch (selectedItemId) {

            case R.id.vehicleChangeLL:
                stopLiveDataProcess();
                startActivity(new Intent(DashboardActivity.this, SelectVehicleActivity.class));
                finish();
                break;
            case R.id.changeProductKeyLL:
                stopLiveDataProcess();
                startActivity(new Intent(DashboardActivity.this, ProductKeyActivity.class));
                finish();
                break;
            case R.id.vehicleInfoLL:
                showVehicleInfoDialog();
                break;
            case R.id.startStealthModeLL:
                showMasterPasswordDialog(true);
                break;
            case R.id.stopStealthModeLL:
                showMasterPasswordDialog(false);
                break;
            case R.id.logoutLL:
                showLogoutDialog();
                break;
            case R.id.settingsLL:
                startActivityForResult(new Intent(DashboardActivity.this, ConfigActivity.class), 100);
                break;
            case R.id.exitLL:
                showExitDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation before exiting: yes stops live data and then finishes, while no and
     * back only dismiss.
     */
    private void showExitDialog() {

        final CustomAlertDialog dialog = new CustomAlertDialog(this, getString(R.string.exit_app), getString(R.string.areusure));
        dialog.enableIcon(false);
        dialog.setCancelBtnText(getString(R.string.no));
        dialog.setOkBtnText(getString(R.string.yes));

        dialog.setOnCustomDialogListener(new OnCustomDialogListener() {
            @Override
            public void onOkClicked() {
                stopLiveDataProcess();
                dialog.dismiss();
                DashboardActivity.this.finish();
            }

            @Override
            public void onCancelClicked() {
                dialog.dismiss();
            }

            @Override
            public void onBackPressed() {
                dialog.dismiss();
            }
        });
        Utils.setDialogAnimation(dialog, 0);
        dialog.show();
    }

    /**
     * Same as showExitDialog, but yes opens SelectVehicleActivity after stopping live data.
     */
    private void showExitTestModeDialog() {

        final CustomAlertDialog dialog = new CustomAlertDialog(this, getString(R.string.exit_test_mode), getString(R.string.areusure));
        dialog.enableIcon(false);
        dialog.setCancelBtnText(getString(R.string.no));
        dialog.setOkBtnText(getString(R.string.yes));

        dialog.setOnCustomDialogListener(new OnCustomDialogListener() {
            @Override
            public void onOkClicked() {
                dialog.dismiss();
                stopLiveDataProcess();
                Intent intent = new Intent(DashboardActivity.this, SelectVehicleActivity.class);
                startActivity(intent);
                DashboardActivity.this.finish();
            }

            @Override
            public void onCancelClicked() {
                dialog.dismiss();
            }

            @Override
            public void onBackPressed() {
                dialog.dismiss();
            }
        });
        Utils.setDialogAnimation(dialog, 0);
        dialog.show();
    }

    /**
     * On yes it stops live data before logging the user out through ProductHelper, then opens
     * SelectVehicleActivity and finishes this screen.
     */
    private void showLogoutDialog() {

        final CustomAlertDialog dialog = new CustomAlertDialog(this, getString(R.string.logout), getString(R.string.areusure));
        dialog.enableIcon(false);
        dialog.setCancelBtnText(getString(R.string.no));
        dialog.setOkBtnText(getString(R.string.yes));
        dialog.setOnCustomDialogListener(new OnCustomDialogListener() {
            @Override
            public void onOkClicked() {
                dialog.dismiss();
                stopLiveDataProcess();
                ProductHelper.INSTANCE.logoutUser();

                Intent intent = new Intent(DashboardActivity.this, SelectVehicleActivity.class);
                startActivity(intent);
                DashboardActivity.this.finish();
            }

            @Override
            public void onCancelClicked() {
                dialog.dismiss();
            }

            @Override
            public void onBackPressed() {
                dialog.dismiss();
            }
        });
        Utils.setDialogAnimation(dialog, 0);
        dialog.show();
    }

    /**
     * Bus callback for each command result. The work moves onto the UI thread because views may
     * only be touched there. Any result also marks the connection as up.
     */
    @Subscribe
    public void onOBDResultEvent(final OBDResultEvent obdResultEvent) {

        Log.i(TAG, "onOBDResultEvent: " + obdResultEvent.getData().getCommand().getName());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setConnectionStatus(true);
                stateUpdate(obdResultEvent.getData());
            }
        });
    }

    /**
     * Connection status from the service. Status 0 means the link is down, and if an exception is
     * attached it also shows the error text and unbinds; any other status shows connected. In both
     * cases the signal animation stops.
     */
    @Subscribe
    public void onServiceToActivityCommEvent(final ServiceToActivityCommEvent serviceToActivityCommEvent) {

        Log.i(TAG, "onServiceToActivityCommEvent: " + serviceToActivityCommEvent.getStatus() + " Message=" + serviceToActivityCommEvent.getMessage());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startStopSignalLoadingImg(false);

                if (serviceToActivityCommEvent.getStatus() == 0) {

                    if (serviceToActivityCommEvent.getException() != null) {
                        Log.e(TAG, "Failure Starting live data");
                        mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_error_connecting)));
                        doUnbindService();
                    }
                    setConnectionStatus(false);
                } else {
                    if (preRequisites) {
                        mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_connected)));
                    }
                    setConnectionStatus(true);
                }
            }
        });
    }

    /**
     * Lists the bonded devices in a full-width dialog. One loop fills two lists, one with name and
     * address for display and one with the address alone, so a tapped position means the same
     * device in both. A tap stores that address in bluetooth_list_preference and closes the
     * dialog; the single button opens system settings instead.
     */
    public void showBluetoothDeviceListDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_list_dialog);

        dialog.setCanceledOnTouchOutside(false);
        String title = getString(R.string.select_obd_device);
        ((TextView) dialog.findViewById(R.id.title)).setText(title);

        dialog.findViewById(R.id.error_icon).setVisibility(View.GONE);
        dialog.findViewById(R.id.cancel_btn_id).setVisibility(View.GONE);

        // setting open button
        Button okBtn = dialog.findViewById(R.id.ok_btn_id);
        okBtn.setText(getString(R.string.bluetooth_settings));
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                openBluetoothSettings();
                dialog.dismiss();
            }
        });

        final ArrayList<String> deviceList = new ArrayList<>();
        final ArrayList<String> macAddressVals = new ArrayList<>();
        // getDefaultAdapter is taken as non-null here. Callers reach this only when Bluetooth is
        // flagged on, and onResume disables both buttons when there is no adapter.
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // add the name and the MAC address of the object to the arrayList
                deviceList.add(device.getName() + "\n" + device.getAddress());
                macAddressVals.add(device.getAddress());
            }
        }

        RecyclerView recyclerView = dialog.findViewById(R.id.recycler_view);

        recyclerView.setHasFixedSize(false);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // The adapter gets the display strings together with the stored address, or null if none
        // is stored.
        DeviceListAdapter listAdapter = new DeviceListAdapter(deviceList, prefs.getString("bluetooth_list_preference", null));
        recyclerView.setAdapter(listAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new OnRecyclerItemClickListener() {
            @Override
            public void onClick(View clickedView, int position) {
                // Update the preference with the selected device mac address
                prefs.edit().putString("bluetooth_list_preference", macAddressVals.get(position)).apply();
                setBluetoothStatus(getString(R.string.selected_obd_format, Utils.getSelectedDeviceName(prefs)));
                dialog.dismiss();
            }

            @Override
            public void onLongClick(View clickedView, int position) {
                // not implemented
            }
        }));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        Utils.setDialogAnimation(dialog, 0);
        dialog.show();

        // Done after show. The window's current attributes are copied and only width and height
        // are replaced, which stretches the dialog across the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());

        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    private void openBluetoothSettings() {
        //create a new intent of the class Bluetooth Settings call
        Intent intentOpenBluetoothSettings = new Intent();
        //for the action with the Bluetooth Settings
        intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        //start the new activity
        startActivity(intentOpenBluetoothSettings);
    }

    private void setBluetoothStatus(String status) {
    }

    /**
     * Hides each dashboard panel whose command has no stored CommandOBD row. For every
     * OBDCommandNames constant it finds the OBDCommandNamesKey constant of the same name, which
     * must exist or valueOf throws, and scans all rows for a matching key. For example, with no
     * row for key 206 the fuel panel is hidden. Key 201 hides both the gauge and its label, and
     * 204 has no panel to hide.
     */
    private void checkStoredCommands() {

        Realm realm = Realm.getDefaultInstance();
        RealmResults<CommandOBD> realmResults = realm.where(CommandOBD.class).findAll();
        for (OBDCommandNames obdCommandKeyName : OBDCommandNames.values()) {
            boolean found = false;
            for (int i = 0; i < realmResults.size(); i++) {
                CommandOBD commandOBD = realmResults.get(i);
                if (OBDCommandNamesKey.valueOf(obdCommandKeyName.name()).getValue() == commandOBD.getCommandKey()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                switch (OBDCommandNamesKey.valueOf(obdCommandKeyName.name()).getValue()) {
                    case 201:
                        findViewById(R.id.rpmLbl).setVisibility(View.GONE);
                        findViewById(R.id.gaugeView).setVisibility(View.GONE);
                        break;
                    case 202:
                        findViewById(R.id.coolantLL).setVisibility(View.GONE);
                        break;
                    case 203:
                        findViewById(R.id.speedLL).setVisibility(View.GONE);
                        break;
                    case 204:
                        break;
                    case 205:
                        findViewById(R.id.batteryVoltageLL).setVisibility(View.GONE);
                        break;
                    case 206:
                        findViewById(R.id.fuelLL).setVisibility(View.GONE);
                        break;
                    case 207:
                        findViewById(R.id.odometerLL).setVisibility(View.GONE);
                        break;
                    case 208:
                        findViewById(R.id.seatBeltLL).setVisibility(View.GONE);
                        break;
                    case 209:
                        findViewById(R.id.doorLL).setVisibility(View.GONE);
                        break;
                    case 210:
                        findViewById(R.id.rangeLL).setVisibility(View.GONE);
                        break;
                    case 211:
                        findViewById(R.id.mileageLL).setVisibility(View.GONE);
                        break;
                    case 212:
                        findViewById(R.id.acLL).setVisibility(View.GONE);
                        break;
                }
            }
        }
        // Closed only after the loop, since the results are valid only while the instance is open.
        realm.close();

        Log.d(TAG, "checkStoredCommands()");
    }

    /**
     * Acts only while the start button is selected, that is, while live or connected. It passes
     * finish as true, so no log dialog appears as the screen is left.
     */
    private void stopLiveDataProcess() {

        if (mStartImg.isSelected()) {
            stopLiveData(true);
            setConnectionStatus(false);
        }
    }

    /**
     * Start sets the repeating animation as the background and starts it 500 ms later. Stop reads
     * the current background, then 200 ms later stops it and clears the background. The background
     * must be null or an AnimationDrawable, or the cast throws.
     */
    private void startStopSignalLoadingImg(boolean isStart) {
        if (isStart) {
            mSignalImageView.setBackgroundResource(R.drawable.center_signal_animation_repeat);
            final AnimationDrawable frameAnimation = (AnimationDrawable) mSignalImageView.getBackground();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    frameAnimation.start();
                }
            }, 500);

        } else {
            final AnimationDrawable frameAnimation = (AnimationDrawable) mSignalImageView.getBackground();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (frameAnimation != null) {
                        frameAnimation.stop();
                    }

                    mSignalImageView.setBackgroundResource(0);
                }
            }, 200);
        }
    }

    /**
     * The start button's selected state serves as the connected flag, and the Bluetooth icon
     * switches between its connected and plain forms.
     */
    private void setConnectionStatus(boolean isConnected) {

        mStartImg.setSelected(isConnected);
        mBluetoothButton.setImageResource(isConnected ? (R.drawable.ic_bluetooth_connected_white_24dp) : (R.drawable.ic_bluetooth_white_24dp));
    }

    /**
     * Writes one result to its view, chosen by OBDCommandNamesKey.valueOf(tag).getValue(). Text
     * results that start with -1 show NA. An unknown or null tag, or an integer that fails to
     * parse, throws inside the outer try and is printed, and the view stays unchanged.
     */
    private void updateData(ObdCommand command, String tag) {

        try {
            OBDCommandNamesKey nameKey = OBDCommandNamesKey.valueOf(tag);

            switch (nameKey.getValue()) {
                case 201:

                    // The calculated result is divided by 1000 for the gauge, so 2500 shows as
                    // 2.5. An empty result leaves the gauge as it is, and one that fails to parse
                    // sets it to 0. The engine dot is green only for a value above 0, otherwise
                    // grey.
                    String value = command.getCalculatedResult();
                    float valueF = 0;
                    if (!TextUtils.isEmpty(value)) {
                        try {
                            valueF = Float.parseFloat(value);
                            valueF = valueF / 1000f;

                            mGaugeView.setTargetValue(valueF);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mGaugeView.setTargetValue(valueF);
                        }
                    }

                    setImageStatus(-1, (ImageView) findViewById(R.id.engineImg), (valueF > 0) ? 1 : -1);
                    break;

                case 202:
                    ((TextView) findViewById(R.id.coolantTxt)).setText(command.getFormattedResult().startsWith("-1") ? "NA" : command.getFormattedResult());
                    break;
                case 203:
                    ((TextView) findViewById(R.id.speedTxt)).setText(command.getCalculatedResult().startsWith("-1") ? "NA" : command.getCalculatedResult());
                    ((TextView) findViewById(R.id.speedUnitTxt)).setText(command.getResultUnit());
                    break;
                case 204:
                    if (!TextUtils.isEmpty(command.getFormattedResult())) {
                        // Key 204 has no view. A non-empty result is stored as VIN, which
                        // showVehicleInfoDialog displays.
                        prefs.edit().putString("VIN", command.getFormattedResult()).apply();
                    }
                    break;
                case 205:
                    ((TextView) findViewById(R.id.batteryVoltageTxt)).setText(command.getFormattedResult());
                    break;
                case 206:
                    ((TextView) findViewById(R.id.fuelQuantityTxt)).setText(command.getCalculatedResult().startsWith("-1") ? "NA" : command.getCalculatedResult());
                    ((TextView) findViewById(R.id.fuelUnitTxt)).setText(command.getResultUnit());
                    break;
                case 207:
                    ((TextView) findViewById(R.id.odometerTxt)).setText(command.getCalculatedResult().startsWith("-1") ? "NA" : command.getCalculatedResult());
                    ((TextView) findViewById(R.id.odometerLbl)).setText(command.getResultUnit());
                    break;
                case 208:
                    // The calculated result is used directly as the dot status, so 0 gives red, 1
                    // green, 3 orange and other numbers grey.
                    setImageStatus(208, (ImageView) findViewById(R.id.seatBeltImg), Integer.parseInt(command.getCalculatedResult()));
                    break;
                case 209:
                    setImageStatus(209, (ImageView) findViewById(R.id.doorImg), Integer.parseInt(command.getCalculatedResult()));
                    break;
                case 210:
                    ((TextView) findViewById(R.id.rangeTxt)).setText(command.getFormattedResult().startsWith("-1") ? "NA" : command.getFormattedResult());
                    break;
                case 211:
                    ((TextView) findViewById(R.id.fuelEconomyTxt)).setText(command.getFormattedResult().startsWith("-1") ? "NA" : command.getFormattedResult());
                    break;
                case 212:
                    // Boolean.parseBoolean is true only for the text true in any letter case.
                    // Anything else, including null, stops the AC animation.
                    startStopACImg(Boolean.parseBoolean(command.getCalculatedResult()));
                    break;
                default:
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a status number to a dot colour: 0 and 2 give red, 1 green, 3 orange, and anything
     * else, such as -1, dark grey.
     */
    private void setImageStatus(int tag, ImageView imageView, int status) {
        switch (status) {
            case 0:
                imageView.setImageResource(R.drawable.ic_solid_circle_red_24dp);
                break;
            case 1:
                imageView.setImageResource(R.drawable.ic_solid_circle_green_24dp);
                break;
            case 2:
                imageView.setImageResource(R.drawable.ic_solid_circle_red_24dp);
                break;
            case 3:
                imageView.setImageResource(R.drawable.ic_solid_circle_orange_24dp);
                break;
            default:
                imageView.setImageResource(R.drawable.ic_solid_circle_dark_grey_24dp);
                break;
        }
    }

    /**
     * Uses the same timing as the signal animation. Stopping replaces the background with ac_off,
     * and the stop path is wrapped so a background that is not an AnimationDrawable is only
     * printed.
     */
    private void startStopACImg(boolean isStart) {

        if (isStart) {
            mACImageView.setBackgroundResource(R.drawable.ac_animation);
            final AnimationDrawable frameAnimation = (AnimationDrawable) mACImageView.getBackground();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    frameAnimation.start();
                }
            }, 500);

        } else {
            try {
                final AnimationDrawable frameAnimation = (AnimationDrawable) mACImageView.getBackground();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (frameAnimation != null) {
                            frameAnimation.stop();
                        }
                        mACImageView.setBackgroundResource(R.drawable.ac_off);
                    }
                }, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns every live value to its idle look after a stop. The odometer shows its label string
     * instead of NA.
     */
    private void resetViews() {

        mGaugeView.setTargetValue(0);
        ((TextView) findViewById(R.id.coolantTxt)).setText(getString(R.string.na));
        ((TextView) findViewById(R.id.speedTxt)).setText(getString(R.string.na));
        ((TextView) findViewById(R.id.batteryVoltageTxt)).setText(getString(R.string.na));
        ((TextView) findViewById(R.id.fuelQuantityTxt)).setText(getString(R.string.na));
        ((TextView) findViewById(R.id.odometerTxt)).setText(getString(R.string.odometer));
        ((TextView) findViewById(R.id.rangeTxt)).setText(getString(R.string.na));
        ((TextView) findViewById(R.id.fuelEconomyTxt)).setText(getString(R.string.na));
        startStopACImg(false);
        setImageStatus(208, (ImageView) findViewById(R.id.seatBeltImg), -1);
        setImageStatus(209, (ImageView) findViewById(R.id.doorImg), -1);
        setImageStatus(-1, (ImageView) findViewById(R.id.engineImg), -1);
    }

    /**
     * Shows VIN (NA until key 204 has been read), manufacturer and model, along with an editable
     * vehicle number. Update saves that number to vehicle_id_preference and refreshes timeTxt,
     * which initViews fills from the same key.
     */
    private void showVehicleInfoDialog() {
        final CustomAlertEditTextDialog dialog = new CustomAlertEditTextDialog(this,
                getString(R.string.vehicle_info),
                getString(R.string.vehicle_info_details_format, prefs.getString("VIN", "NA"),
                        VehicleHelper.INSTANCE.getManufacturer(), VehicleHelper.INSTANCE.getModel()));

        dialog.enableIcon(false);
        dialog.setCancelBtnText(getString(R.string.done));
        dialog.setOkBtnText(getString(R.string.update));
        dialog.setEditTextHint(getString(R.string.vehicle_reg_no));
        dialog.setEditTextText(prefs.getString("vehicle_id_preference", ""));
        dialog.setEditTextInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        dialog.setOnCustomDialogListener(new OnCustomDialogListener() {
            @Override
            public void onOkClicked() {
                String str_vehicleID = dialog.getText();
                prefs.edit().putString("vehicle_id_preference", str_vehicleID).apply();
                ((TextView) findViewById(R.id.timeTxt)).setText(prefs.getString("vehicle_id_preference", getString(R.string.vehicle_no)));

                dialog.dismiss();
            }

            @Override
            public void onCancelClicked() {
                dialog.dismiss();
            }

            @Override
            public void onBackPressed() {
                dialog.dismiss();
            }
        });
        Utils.setDialogAnimation(dialog, 0);
        dialog.show();
    }

    /**
     * Asks for the master password before turning stealth mode on or off, and lets the user pick
     * its update interval. The spinner starts at the entry equal to the stored duration, and both
     * the interval_vals entries and the selected item must parse as integers. On a wrong password
     * the field shows an error and the dialog stays open.
     */
    private void showMasterPasswordDialog(final boolean startStealthMode) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_input_text_options_dialog);
        String title = getString(startStealthMode ? R.string.start_stealth_mode : R.string.stop_stealth_mode);
        ((TextView) dialog.findViewById(R.id.title)).setText(title);

        ((TextView) dialog.findViewById(R.id.msg)).setText(getString(R.string.enter_master_password_msg));

        final EditText editText = dialog.findViewById(R.id.dialogEditText);

        final Spinner spinner = dialog.findViewById(R.id.optionSpinner);

        int updateDuration = Utils.getStealthModeUpdateDuration(this, null);
        String[] intervalVals = getResources().getStringArray(R.array.interval_vals);
        for (int i = 0; i < intervalVals.length; i++) {
            if (Integer.parseInt(intervalVals[i]) == updateDuration) {
                spinner.setSelection(i);
                break;
            }
        }

        dialog.findViewById(R.id.cancel_btn_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.ok_btn_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = editText.getText().toString();
                if (!password.equals(ProductHelper.INSTANCE.getUserMasterPassword())) {
                    editText.setError(getString(R.string.invalid_password));
                } else {
                    dialog.dismiss();

                    int updateDuration = Integer.parseInt(spinner.getSelectedItem().toString());

                    Utils.updateStealthModeDuration(DashboardActivity.this, null, updateDuration);
                    mUserStopped = false;

                    // Starting stops foreground live data first, so only the background service
                    // holds the connection, and showProgressOnly disables the start button while
                    // the signal animation runs. Stopping ends the background service before the
                    // foreground cleanup.
                    if (startStealthMode) {
                        stopLiveDataProcess();
                        showProgressOnly();
                        startStealthMode();
                    } else {
                        stopStealthMode();
                        stopLiveDataProcess();
                    }
                }
            }
        });
        Utils.setDialogAnimation(dialog, 0);
        dialog.show();
    }

    /**
     * Asks for location permission with the setup code when neither fine nor coarse is held, so a
     * grant runs gpsInit.
     */
    private void checkGPSPermission() {

        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

            requestLocationPermission(REQUEST_CODE_LOCATION_FOR_GPS_INIT);
        }
    }

    /**
     * Checks location permission, starts BackgroundService, saves the on state through Utils and
     * switches the drawer to show the stop entry.
     */
    private void startStealthMode() {

        checkGPSPermission();

        // start background service
        startService(new Intent(getApplicationContext(), BackgroundService.class));
        Utils.updateStealthModeStatus(this, null, true);

        showHideStealthModeOptions(false);
    }

    /**
     * Stops the background service, saves the off state and shows the start entry again.
     */
    private void stopStealthMode() {

        // stop background service
        stopService(new Intent(getApplicationContext(), BackgroundService.class));

        Utils.updateStealthModeStatus(this, null, false);
        showHideStealthModeOptions(true);
    }

    /**
     * Exactly one of the two stealth entries is visible at any time.
     */
    private void showHideStealthModeOptions(boolean showStartStealthModeButton) {

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.findViewById(R.id.startStealthModeLL).setVisibility(showStartStealthModeButton ? View.VISIBLE : View.GONE);
        navigationView.findViewById(R.id.stopStealthModeLL).setVisibility(!showStartStealthModeButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Busy state: the start button is unselected and disabled while the signal animation runs.
     */
    private void showProgressOnly() {
        mStartImg.setSelected(false);
        mStartImg.setEnabled(false);
        startStopSignalLoadingImg(true);
    }

    /**
     * First step of a two-step query: it asks the background service whether it is running, and
     * onServiceToActivityEvent handles the reply.
     */
    private void tryConnectingBackgroundServiceToActivity() {

        showProgressOnly();
        BusProvider.getInstance().post(new ActivityToServiceEvent(Constants.ActivityServiceComm.RUNNING_STATUS, -1, null));
    }

    /**
     * Replies from the background service. A RUNNING_STATUS of 1 keeps the busy state and asks for
     * OBD_RUNNING_STATUS; in these two replies any other result re-enables the start button,
     * selected only when the OBD link is reported up (1). GPS_STATUS replies drive the GPS text
     * and dot in the same way as onGpsStatusChanged.
     */
    @Subscribe
    public void onServiceToActivityEvent(final ServiceToActivityEvent event) {

        Log.i(TAG, "onServiceToActivityEvent: " + event.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event.getRequestCode()) {
                    case Constants.ActivityServiceComm.RUNNING_STATUS:
                        if (event.getResultCode() == 1) {
                            showProgressOnly();
                            BusProvider.getInstance().post(new ActivityToServiceEvent(Constants.ActivityServiceComm.OBD_RUNNING_STATUS, -1, null));
                        } else {
                            mStartImg.setEnabled(true);
                            mStartImg.setSelected(false);
                            startStopSignalLoadingImg(false);
                        }
                        break;
                    case Constants.ActivityServiceComm.OBD_RUNNING_STATUS:
                        if (event.getResultCode() == 1) {
                            mStartImg.setEnabled(true);
                            mStartImg.setSelected(true);
                            startStopSignalLoadingImg(false);
                            // connected
                        } else {
                            // not connected
                            mStartImg.setEnabled(true);
                            mStartImg.setSelected(false);
                            startStopSignalLoadingImg(false);
                        }
                        break;
                    case Constants.ActivityServiceComm.GPS_STATUS:
                        switch (event.getResultCode()) {
                            case Constants.Status.READY:
                                mGPSTxt.setText(getString(R.string.status_gps_ready));
                                setImageStatus(-1, mGPSImg, 3);
                                break;
                            case Constants.Status.OFF:
                                mGPSTxt.setText(getString(R.string.status_gps_stopped));
                                setImageStatus(-1, mGPSImg, 0);
                                break;
                            case Constants.Status.ON:
                                mGPSTxt.setText(getString(R.string.status_gps_fix));
                                setImageStatus(-1, mGPSImg, 1);
                                break;
                            case Constants.Status.NA:
                                mGPSTxt.setText(getString(R.string.status_gps_no_support));
                                setImageStatus(-1, mGPSImg, -1);
                                break;
                        }
                        break;
                }
            }
        });
    }
}
