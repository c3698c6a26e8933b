/*
 * Runs a test screen that reads live OBD data over Bluetooth and shows each command's result in a
 * table whose rows are found by tag. In normal mode it binds to ObdGatewayService, or to
 * MockObdGatewayService when Bluetooth is not ready. A main-thread runnable then queues the
 * configured commands whenever the service's queue is empty, and repeats after each update period.
 * Results reach stateUpdate through the ObdProgressListener callback or through OBDResultEvent on
 * the bus. In stealth mode a BackgroundService does the reading instead, and this screen asks it
 * for its state over the bus with a RUNNING_STATUS then OBD_RUNNING_STATUS exchange. onResume
 * settles Bluetooth and GPS state, and the bus is registered only between onResume and onPause.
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
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import com.sollatec.smartobd.event.MessageEvent;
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
import com.sollatec.smartobd.view.WaveFormView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import roboguice.RoboGuice;

public class TestModeActivity extends RoboAppCompatActivity implements ObdProgressListener, LocationListener, GpsStatus.Listener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Request ids for showDialog. onCreateDialog builds a message-only dialog for NO_BLUETOOTH_ID,
     * BLUETOOTH_DISABLED, NO_ORIENTATION_SENSOR, NO_GPS_SUPPORT and SAVE_TRIP_NOT_AVAILABLE, and
     * returns null for the other ids.
     */
    private final static int NO_BLUETOOTH_ID = 0;
    private final static int BLUETOOTH_DISABLED = 1;
    private final static int START_LIVE_DATA = 2;
    private final static int STOP_LIVE_DATA = 3;
    private final static int SETTINGS = 4;
    private final static int GET_DTC = 5;
    private final static int TABLE_ROW_MARGIN = 7;
    private final static int NO_ORIENTATION_SENSOR = 8;
    private final static int NO_GPS_SUPPORT = 9;
    private final static int TRIPS_LIST = 10;
    private final static int SAVE_TRIP_NOT_AVAILABLE = 11;
    private final String TAG = TestModeActivity.class.getSimpleName();
    /**
     * True only between a successful requestLocationUpdates in gpsStart and the next gpsStop. It
     * keeps gpsStart from registering twice, and it lets the queue runnable print coordinates only
     * while updates are on.
     */
    boolean mGpsIsStarted = false;
    private NestedScrollView mScrollView;
    private FloatingActionButton mStopFAB;
    private ImageView mStartImg;
    private LocationManager mLocService;
    private LocationProvider mLocProvider;
    /**
     * Latest fix from onLocationChanged. It stays null until the first update arrives, and the
     * queue runnable skips the GPS line while it is null.
     */
    private Location mLastLocation;
    private TextView mGPSTxt, mBluetoohTxt, mObdStatusTxt;
    private Button mBluetoothButton, mExitTextMode;
    private WaveFormView mWaveFormView;
    private boolean mFirstStart;
    /**
     * Set in onServiceConnected and not cleared on unbind, so a non-null value does not mean a
     * live binding. isServiceBound is the flag the other methods check before using it.
     */
    private AbstractGatewayService service;
    /*
     * Runnable that periodically queues OBD commands
     */
    private final Runnable mQueueCommands = new Runnable() {
        // Runs on the main-thread handler and always reposts itself after
        // ConfigActivity.getObdUpdatePeriod(prefs). Once posted, it keeps looping until onDestroy
        // removes it. While no service is running, each pass only reschedules.
        public void run() {
            /*
             * If Service is not ready, wait until it gets ready
             */
            if (service != null && service.isRunning() && service.queueEmpty()) {
                // Jobs are added only when the queue is empty, so a service that has not finished
                // the last round is not handed a second copy of every command.
                queueCommands();

                /*
                 * Update GPS information Probably doesn't belong in this
                 * thread since it's not OBD-related.
                 */
                if (mGpsIsStarted && mLastLocation != null) {
                    String lat = String.valueOf(mLastLocation.getLatitude());
                    String lon = String.valueOf(mLastLocation.getLongitude());
                    // Coordinates are cut to their first seven characters. A latitude of
                    // 12.971598712 becomes 12.9715, while 8.5 stays whole because min(7, length)
                    // is 3.
                    lat = lat.substring(0, Math.min(7, lat.length()));
                    lon = lon.substring(0, Math.min(7, lon.length()));
                    String alt = String.valueOf(mLastLocation.getAltitude());
                    mGPSTxt.setText("Lat: " + lat + " Lon: " + lon + " Alt: " + alt);
                }
            }

            /*
             * Run this thread again after configured time
             */
            mHandler.postDelayed(mQueueCommands, ConfigActivity.getObdUpdatePeriod(prefs));
        }
    };
    /**
     * Recomputed on every onResume. It is true when an adapter exists and is on, or when the call
     * to switch it on was accepted. doBindService uses it to choose the real service over the mock
     * one, and several Bluetooth status lines are written only when it is true.
     */
    private boolean preRequisites = true;

    // Set when the user declines the enable request, so that the resume that follows asks no more.
    private boolean mBtRequestDeclined;
    /*
     * Service Connection Service connection listener for service access
     */
    private ServiceConnection serviceConn = new ServiceConnection() {
        // Runs once bindService has connected. It records the binding, hands this activity to the
        // service as its context and starts the service's own work. Before this point service is
        // null, so the queue runnable only reschedules.
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            Log.d(TAG, className.toString() + " service is bound");
            isServiceBound = true;
            // The cast relies on the bound service returning an AbstractGatewayServiceBinder; both
            // the real and the mock service must do so, or this line throws ClassCastException.
            service = ((AbstractGatewayService.AbstractGatewayServiceBinder) binder).getService();
            // The context is set before startService is called, so it is already in place when the
            // service starts.
            service.setContext(TestModeActivity.this);
            Log.d(TAG, "Starting live data");
            try {
                service.startService();
                if (preRequisites)
                    mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_connecting)));
            } catch (IOException ioe) {
                Log.e(TAG, "Failure Starting live data");
                mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_error_connecting)));
                // An IOException leaves the binding in place, so it is dropped here.
                // doUnbindService stops the service only if it reports running, then releases the
                // binding and resets the OBD status line.
                doUnbindService();
            }
        }

        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        // This method is *only* called when the connection to the service is lost unexpectedly
        // and *not* when the client unbinds.
        // So the isServiceBound attribute should also be set to false when we unbind from the service.
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, className.toString() + " service is unbound");
            isServiceBound = false;
        }
    };
    /**
     * Shared preferences injected by RoboGuice. This file reads and writes
     * enable_bluetooth_preference, bluetooth_list_preference and vehicle_id_preference, only reads
     * enable_gps_preference and VIN, and passes prefs on to ConfigActivity, SmartObdConfig and
     * Utils helpers.
     */
    @Inject
    private SharedPreferences prefs;
    /**
     * isServiceBound turns true only in onServiceConnected, and false in doUnbindService or when
     * the connection is lost. queueCommands, doBindService and doUnbindService all test it.
     */
    private boolean isServiceBound, isVisible;
    /**
     * Created during construction on the main thread, so it posts to the main looper and the queue
     * runnable can touch views directly.
     */
    private final Handler mHandler = new Handler();
    /*
     * Broadcast receiver and intent filtering
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Mirrors the adapter's on and off transitions into bluetoothDefaultIsEnable. The
        // turning-on and turning-off states, and any other action, fall through without a change,
        // so the flag keeps its last settled value.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra reads as ERROR, which matches neither case below.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            bluetoothDefaultIsEnable = true;
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            bluetoothDefaultIsEnable = false;
                            break;
                    }
                    break;
            }
        }
    };
    /**
     * Time of the last back press in milliseconds. It is static, so it outlives this instance, and
     * it starts at 0.
     */
    private static long backPressed;
    /**
     * Static view of whether Bluetooth is on. It is written by the receiver, onResume and
     * onActivityResult, and read by the Bluetooth button and start image click handlers. Because
     * it is static, a new instance starts with whatever an earlier one left.
     */
    private static boolean bluetoothDefaultIsEnable;

    static {
        // Runs once when the class loads, before any instance is injected, and turns off
        // RoboGuice's use of generated annotation databases.
        RoboGuice.setUseAnnotationDatabases(false);
    }

    @Override
    public void stateUpdate(final ObdCommandJob job) {
        // Maps one finished job to its table row: the command name is looked up to an id, and the
        // TextView whose tag equals that id gets the text. An execution error shows the command's
        // raw result and also puts it, lower-cased, on the OBD status line. An unsupported command
        // shows the no-support text. Any other state writes the ready text to the row and the data
        // text to the status line, while the raw, calculated and formatted values go only to the
        // log. If no row carries the id, the table does not change.
        final String cmdName = job.getCommand().getName();
        String cmdResult = "";
        final String cmdID = Utils.LookUpCommand(cmdName);

        if (job.getState().equals(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR)) {
            cmdResult = job.getCommand().getResult();
            if (cmdResult != null) {
                // The null check keeps toLowerCase from throwing when the failed command has no
                // result.
                mObdStatusTxt.setText(getString(R.string.obd_status_format, cmdResult.toLowerCase()));
            }
            Log.w(TAG, "stateUpdate EXECUTION_ERROR Name= " + cmdName + " ID=" + cmdID + " result=" + cmdResult);
        } else if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED)) {
            cmdResult = getString(R.string.status_obd_no_support);
            Log.w(TAG, "stateUpdate NOT_SUPPORTED Name= " + cmdName + " ID=" + cmdID);
        } else {
            cmdResult = getString(R.string.status_obd_ready);

            mObdStatusTxt.setText(getString(R.string.obd_status_format, getString(R.string.status_obd_data)));
            Log.i(TAG, "stateUpdate Success Name= " + cmdName + " ID=" + cmdID + " Result=" + job.getCommand().getResult() + " Calculated Result=" + job.getCommand().getCalculatedResult() + " Formatted Result=" + job.getCommand().getFormattedResult());
        }

        // update command table
        if (mScrollView.findViewWithTag(cmdID) != null) {
            //noinspection ConstantConditions
            ((TextView) mScrollView.findViewWithTag(cmdID)).setText(cmdResult);
        }
    }

    /*
     * Initialize GPS service
     */
    private boolean gpsInit() {
        // Looks up the GPS provider and registers for GPS status events. It returns true only when
        // the manager exists, location permission is held, the provider exists and the provider is
        // enabled. Without either location permission it asks for them and returns false; a later
        // grant comes back through onRequestPermissionsResult, which calls this method again.
        mLocService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (mLocService != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission(Constants.REQUEST_ENABLE_MAP_LOCATION);
            } else {
                mLocProvider = mLocService.getProvider(LocationManager.GPS_PROVIDER);
                if (mLocProvider != null) {
                    // Added before the enabled check, so the status listener is in place even when
                    // this call returns false because the provider is off.
                    mLocService.addGpsStatusListener(this);
                    if (mLocService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        mGPSTxt.setText(getString(R.string.status_gps_ready));
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come first, because initViews and checkStoredCommands look up views
        // in that layout. The Bluetooth receiver is registered last and stays registered until
        // onDestroy.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_test_mode);
        // Only whether a token exists is logged, never the token itself.
        String fcmToken = Utils.getFCMToken(getSharedPreferences("app_prefs", Context.MODE_PRIVATE));
        Log.i(TAG, "FCM Token available = " + !TextUtils.isEmpty(fcmToken));
        Utils.setDashboardForeground(this, false);
        initViews();
        mFirstStart = true;
        checkStoredCommands();

        /*
         * Bluetooth Status Broadcast Receiver
         */
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }

    /**
     * Wires the screen. It finds the views and hides the progress wave, table and stop button,
     * then attaches click handlers and sets up the drawer and its custom items. Finally it applies
     * the current stealth mode and fills the drawer header from the logged-in user.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mBluetoothButton = findViewById(R.id.bluetoothButton);
        mExitTextMode = findViewById(R.id.exitTestModeButton);
        mGPSTxt = findViewById(R.id.gpsTxt);
        mBluetoohTxt = findViewById(R.id.bluetoothStatusTxt);
        mObdStatusTxt = findViewById(R.id.obdStatusTxt);
        mWaveFormView = findViewById(R.id.waveFormView);
        mStartImg = findViewById(R.id.startImg);
        mScrollView = findViewById(R.id.scrollView);
        mStopFAB = findViewById(R.id.fab);
        // Only the start image is left visible. The first result or status event later swaps these
        // views.
        mWaveFormView.setVisibility(View.GONE);
        mScrollView.setVisibility(View.GONE);
        mStopFAB.setVisibility(View.GONE);
        mBluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The device list is offered only when Bluetooth is on and at least one device is
                // paired. Otherwise the system Bluetooth settings open, so the user can switch it
                // on or pair a device.
                if (bluetoothDefaultIsEnable && Utils.getPairedDeviceCount() > 0) {
                    showBluetoothDeviceListDialog();
                } else {
                    openBluetoothSettings();
                }
            }
        });
        mStartImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting needs Bluetooth on and a stored device id. With no device the picker
                // opens instead, and with Bluetooth off the disabled dialog shows.
                if (bluetoothDefaultIsEnable) {
                    String selectedDevice = Utils.getSelectedRemoteDeviceID(prefs);
                    if (!TextUtils.isEmpty(selectedDevice)) {
                        if (Utils.isStealthModeOn(TestModeActivity.this, null)) {
                            // In stealth mode this makes sure the background service runs and asks
                            // it over the bus to retry the OBD connection, instead of binding
                            // here.
                            startStealthMode();
                            BusProvider.getInstance().post(new ActivityToServiceEvent(Constants.ActivityServiceComm.RETRY_OBD_CONNECTION, Activity.RESULT_OK, null));
                        } else {
                            startLiveData();
                        }
                        // The wave view stands in as progress and the start image is hidden until
                        // a result or status event decides what to show.
                        mWaveFormView.setVisibility(View.VISIBLE);
                        mStartImg.setVisibility(View.GONE);
                    } else {
                        showBluetoothDeviceListDialog();
                    }
                } else {
                    showDialog(BLUETOOTH_DISABLED);
                    mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_disabled)));
                }
            }
        });
        mStopFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing false means stopping from this button also offers to save the debug log.
                stopLiveData(false);
                mScrollView.setVisibility(View.GONE);
                mStartImg.setVisibility(View.VISIBLE);
                mStopFAB.setVisibility(View.GONE);
            }
        });
        mExitTextMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitTestModeDialog();
            }
        });
        // The OBD line starts as disconnected until a job result or a bind changes it.
        mObdStatusTxt.setText(getString(R.string.obd_status_format, getString(R.string.status_obd_disconnected)));
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The overrides only call through to the parent, so the toggle behaves like a plain
        // ActionBarDrawerToggle. syncState below aligns the drawer icon with the drawer's current
        // state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Code here will be triggered once the drawer closes
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Code here will be triggered once the drawer open
                super.onDrawerOpened(drawerView);
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        initNavigationItems(navigationView);
        // When stealth mode is already on, the screen shows progress and asks the background
        // service whether it is running; the reply arrives in onServiceToActivityEvent.
        if (Utils.isStealthModeOn(this, null)) {
            startStealthMode();
            tryConnectingBackgroundServiceToActivity();
        } else {
            showHideStealthModeOptions(true);
        }
        // A Realm instance is opened only to read the logged-in user. The name, mobile and email
        // are read before close, since Realm objects cannot be used after their instance is
        // closed.
        Realm realmDB = Realm.getDefaultInstance();
        User user = ProductHelper.INSTANCE.getLoggedInUser(realmDB);
        if (user != null) {
            View v = navigationView.getHeaderView(0);
            ((TextView) v.findViewById(R.id.nameTxt)).setText(user.getName());
            ((TextView) v.findViewById(R.id.mobileNoTxt)).setText(user.getMobile());
            ((TextView) v.findViewById(R.id.emailTxt)).setText(user.getEmail());
        }
        realmDB.close();
    }

    protected void onStart() {
        super.onStart();
        Log.d(TAG, "Entered onStart...");
    }

    /**
     * Teardown stops the queue loop, drops the GPS listeners, unbinds the OBD service if bound and
     * unregisters the Bluetooth receiver that onCreate registered.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(mQueueCommands);
        }
        if (mLocService != null) {
            mLocService.removeGpsStatusListener(this);
            mLocService.removeUpdates(this);
        }
        // Unbind service
        if (isServiceBound)
            doUnbindService();

        unregisterReceiver(mReceiver);
        BluetoothAdapter btAdap = BluetoothAdapter.getDefaultAdapter();
        if (btAdap != null) {
            // Outside stealth mode the screen switches Bluetooth off when it is destroyed. In
            // stealth mode Bluetooth is left on.
            if (btAdap.isEnabled() && !Utils.isStealthModeOn(this, null)) {
                btAdap.disable();
            }
        }
    }

    /**
     * Unregistering here means bus events posted while the screen is paused are not delivered to
     * it; onResume registers again.
     */
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "Pausing..");
        isVisible = false;
        BusProvider.getInstance().unregister(this);
        Utils.setTrackActivityForeground(this, false);
    }

    /**
     * Settles Bluetooth on each resume. It switches the adapter on silently when the enable
     * preference allows, and otherwise may ask through the system dialog. It then sets the status
     * texts and button states, and runs GPS setup.
     */
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Resuming..");
        BusProvider.getInstance().register(this);
        Utils.setTrackActivityForeground(this, true);
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Starts as "adapter present and on". The branch below may set it to true when enable()
        // accepts the request.
        preRequisites = mBtAdapter != null && mBtAdapter.isEnabled();
        if (mBtAdapter != null) {
            if (!preRequisites && prefs.getBoolean("enable_bluetooth_preference", true)) {
                // enable() returns once the request is accepted, and the adapter turns on later,
                // so isEnabled() on the next line can still be false. The receiver sets
                // bluetoothDefaultIsEnable when STATE_ON arrives.
                preRequisites = mBtAdapter.enable();
                bluetoothDefaultIsEnable = mBtAdapter.isEnabled();
            } else {
                bluetoothDefaultIsEnable = mBtAdapter.isEnabled();
                // This branch covers an adapter that is already on, where nothing is asked, and
                // one that is off while the enable preference is false.
                if (!mBtAdapter.isEnabled() && !mBtRequestDeclined) {
                    Intent enableBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Reached when the adapter is off and the user last cancelled the enable
                    // request, which stored the preference as false, on an earlier visit to this
                    // screen. The answer comes back in onActivityResult as request 104.
                    startActivityForResult(enableBleIntent, Constants.REQUEST_ENABLE_BT);
                }
            }
            // Button text: with Bluetooth off it points to settings. With Bluetooth on it names
            // the chosen device; with no device chosen it prompts for a selection when any are
            // paired, and otherwise points to settings.
            if (!mBtAdapter.isEnabled()) {
                mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_disabled)));
                setBluetoothStatus(getString(R.string.bluetooth_status_format, getString(R.string.bluetooth_settings)));
            } else {
                mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_ok)));
                if (!TextUtils.isEmpty(Utils.getSelectedRemoteDeviceID(prefs))) {
                    setBluetoothStatus(getString(R.string.selected_obd_format, Utils.getSelectedDeviceName(prefs)));
                } else if (Utils.getPairedDeviceCount() > 0) {
                    setBluetoothStatus(getString(R.string.select_obd_device));
                } else {
                    setBluetoothStatus(getString(R.string.bluetooth_settings));
                }
            }
            mBluetoothButton.setEnabled(true);
            // Both controls are re-enabled on every resume with an adapter, undoing the disabled
            // state set when none was found.
            mStartImg.setEnabled(true);
        } else {
            // With no adapter at all, the no-Bluetooth dialog shows and both Bluetooth controls
            // are disabled.
            showDialog(NO_BLUETOOTH_ID);
            mBluetoohTxt.setText(getString(R.string.text_no_bluetooth_id));
            bluetoothDefaultIsEnable = false;
            setBluetoothStatus(getString(R.string.bluetooth_settings));
            mBluetoothButton.setEnabled(false);
            mStartImg.setEnabled(false);
        }
        // GPS setup runs again on every resume, so a permission or provider change made while away
        // is picked up.
        gpsInit();
        mFirstStart = false;
    }

    /**
     * Marks live tracking on, blanks the table, binds the service and starts the queue loop at
     * once. The loop queues nothing until the service connects and reports running. GPS updates
     * start only when enable_gps_preference is true, which defaults to false.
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
            // Let's set proper message
            mGPSTxt.setText(getString(R.string.status_gps_not_used));
        }
    }

    /**
     * Undoes startLiveData: tracking is marked off, GPS updates are removed, and the service is
     * stopped and unbound.
     */
    private void stopLiveData(boolean silent) {
        Log.d(TAG, "Stopping live data..");
        Utils.setLiveTrackStatus(this, false);
        gpsStop();
        doUnbindService();
        // With silent false the user is asked whether to save the logcat. Silent callers such as
        // stopLiveDataProcess skip the question.
        if ("debug.logs@company.example" != null && !silent) {/* ask user if log has to be sent via mail */
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes saves the logcat through the gateway service's static helper; No
                            // does nothing.
                            ObdGatewayService.saveLogcatToFile(getApplicationContext(), "debug.logs@company.example");
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //Do nothing
                            break;
                    }
                }
            };

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_debug_log_send_email)).setMessage(getString(R.string.message_debug_log_send_email)).setPositiveButton(getString(R.string.yes), listener).setNegativeButton(getString(R.string.no), listener).show();
        }

        // Rows are set back to the na text after stopping, so stale values do not remain.
        resetAllViews();
    }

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
     * Queues every configured OBD command on the bound service.
     */
    private void queueCommands() {
        // Adds one job per command from SmartObdConfig.getFinalCommands(prefs) to the bound
        // service, and does nothing without a binding. The list is fetched again on each call, so
        // preference changes apply on the next round.
        if (isServiceBound) {
            for (ObdCommand Command : SmartObdConfig.getFinalCommands(prefs)) {
                service.queueJob(new ObdCommandJob(Command));
            }
        }
    }

    /**
     * BIND_AUTO_CREATE creates the chosen service if needed, and onServiceConnected later starts
     * it. A call while already bound does nothing.
     */
    private void doBindService() {
        if (!isServiceBound) {
            Log.d(TAG, "Binding OBD service..");
            if (preRequisites) {
                mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_connecting)));
                bindService(new Intent(this, ObdGatewayService.class), serviceConn, Context.BIND_AUTO_CREATE);
            } else {
                mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_disabled)));
                bindService(new Intent(this, MockObdGatewayService.class), serviceConn, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void doUnbindService() {
        if (isServiceBound) {
            // The service is stopped only when it reports running. Either way the binding is then
            // released and the OBD line is reset to disconnected.
            if (service.isRunning()) {
                service.stopService();
                if (preRequisites)
                    mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_ok)));
            }
            Log.d(TAG, "Unbinding OBD service..");
            unbindService(serviceConn);
            isServiceBound = false;
            mObdStatusTxt.setText(getString(R.string.obd_status_format, getString(R.string.status_obd_disconnected)));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stores the fix; the queue runnable formats it on its next pass.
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
     * Maps GPS engine events to the label. Satellite status events are ignored, so the label keeps
     * the last started, stopped or fix text.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                mGPSTxt.setText(getString(R.string.status_gps_started));
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                mGPSTxt.setText(getString(R.string.status_gps_stopped));
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                mGPSTxt.setText(getString(R.string.status_gps_fix));
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                break;
        }
    }

    /**
     * Requests location updates at the configured time and distance intervals, but only when not
     * already started and the provider exists and is enabled. Without permission it asks instead,
     * and a grant comes back through onRequestPermissionsResult, which calls this method again.
     * synchronized makes the check and the flag update one step.
     */
    private synchronized void gpsStart() {
        if (!mGpsIsStarted && mLocProvider != null && mLocService != null && mLocService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission(Constants.REQUEST_GET_LOCATION);
            } else {
                mLocService.requestLocationUpdates(mLocProvider.getName(), ConfigActivity.getGpsUpdatePeriod(prefs), ConfigActivity.getGpsDistanceUpdatePeriod(prefs), this);
                mGpsIsStarted = true;
            }
        } else if (!mGpsIsStarted || mLocProvider == null || mLocService == null) {
            mGPSTxt.setText(getString(R.string.status_gps_no_support));
        }

    }

    /**
     * Does nothing unless gpsStart succeeded, which means mLocService is non-null here.
     */
    private synchronized void gpsStop() {
        if (mGpsIsStarted) {
            mLocService.removeUpdates(this);
            mGpsIsStarted = false;
            mGPSTxt.setText(getString(R.string.status_gps_stopped));
        }

    }

    /**
     * requestID comes back in onRequestPermissionsResult and decides whether a grant re-runs
     * gpsInit or gpsStart.
     */
    private void requestLocationPermission(int requestID) {
        // We don't have the Permission to get Location
        ActivityCompat.requestPermissions(this, Constants.PERMISSIONS_LOCATION, requestID);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A grant of either the first or the second requested permission counts. For the init
        // request a refusal shows the no-support dialog; for the start request a refusal is
        // ignored.
        switch (requestCode) {
            case Constants.REQUEST_ENABLE_MAP_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, yay!
                    gpsInit();
                } else {
                    // permission denied, boo! Disable the functionality that depends on this permission.
                    mGPSTxt.setText(getString(R.string.status_gps_no_support));
                    showDialog(NO_GPS_SUPPORT);
                    Log.e(TAG, "Unable to get GPS PROVIDER");
                }
                break;
            case Constants.REQUEST_GET_LOCATION:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, yay!
                    gpsStart();
                }
                break;
        }
    }

    /**
     * The user's answer is remembered. OK stores true, so later resumes switch Bluetooth on
     * silently. Cancel stores false, so a later visit to this screen shows the system request
     * again; the resume right after the cancel does not.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Bluetooth enable request is handled here. Other codes, such as 100 from the
        // settings screen, only reach the parent call above.
        if (requestCode == Constants.REQUEST_ENABLE_BT) {
            BluetoothAdapter btAdap = BluetoothAdapter.getDefaultAdapter();
            if (btAdap != null) {
                // The flag is refreshed from the adapter whatever the user answered.
                bluetoothDefaultIsEnable = btAdap.isEnabled();
            }
            if (resultCode == RESULT_OK) {
                prefs.edit().putBoolean("enable_bluetooth_preference", true).apply();
                Log.d(TAG, "Bluetooth Enabled OK=" + bluetoothDefaultIsEnable);
            } else {
                prefs.edit().putBoolean("enable_bluetooth_preference", false).apply();
                mBtRequestDeclined = true;
                Log.d(TAG, "Bluetooth Enabled User Cancel=" + bluetoothDefaultIsEnable);
            }
        }
    }

    /**
     * Sets every row listed in OBD_COMMANDS_TAGS to the na text. Tags with no matching view in the
     * table are skipped.
     */
    private void resetAllViews() {
        for (String key : Constants.OBD_COMMAND.OBD_COMMANDS_TAGS) {
            if (mScrollView.findViewWithTag(key) != null) {
                ((TextView) mScrollView.findViewWithTag(key)).setText(getString(R.string.na));
            }
        }
    }

    /**
     * Back first closes an open drawer. Otherwise two presses within Constants.BACK_PRESS_DELAY
     * milliseconds stop live data and leave. With a delay D, a press at time t shows the toast and
     * a press at t + D - 1 exits, while a press at t + D only shows the toast again.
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
                Utils.showToast(TestModeActivity.this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT);
            }
            // Stamped after every press outside the drawer, so each toast press restarts the
            // window.
            backPressed = System.currentTimeMillis();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void initNavigationItems(NavigationView navView) {
        // Each id must exist inside the navigation view, because findViewById returns null for a
        // missing id and the setOnClickListener call below would then throw.
        final int[] navigationViews = new int[]{R.id.changeProductKeyLL, R.id.vehicleChangeLL, R.id.vehicleInfoLL,
                R.id.settingsLL, R.id.startStealthModeLL, R.id.stopStealthModeLL, R.id.exitTestModeLL, R.id.exitLL};
        for (int i = 0; i < navigationViews.length; i++) {
            // Copied to a final local because the anonymous listener may only capture final or
            // effectively final variables.
            final int finalI = i;
            navView.findViewById(navigationViews[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCustomNavigationItemSelected(navigationViews[finalI]);
                }
            });
        }
    }

    /**
     * Leaving for the product key or vehicle screens stops live data first and finishes this
     * activity. Settings opens on top of this screen, and the other items only open dialogs.
     */
    private void onCustomNavigationItemSelected(int id) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        switch (id) {
            case R.id.changeProductKeyLL:
                stopLiveDataProcess();
                startActivity(new Intent(this, ProductKeyActivity.class));
                finish();
                break;
            case R.id.vehicleChangeLL:
                stopLiveDataProcess();
                startActivity(new Intent(this, SelectVehicleActivity.class));
                finish();
                break;
            case R.id.vehicleInfoLL:
                showVehicleInfoDialog();
                break;
            case R.id.settingsLL:
                // Settings
                startActivityForResult(new Intent(this, ConfigActivity.class), 100);
                break;
            case R.id.startStealthModeLL:
                showMasterPasswordDialog(true);
                break;
            case R.id.stopStealthModeLL:
                showMasterPasswordDialog(false);
                break;
            case R.id.exitTestModeLL:
                showExitTestModeDialog();
                break;
            case R.id.exitLL:
                showExitDialog();
                break;
        }
    }

    /**
     * Confirms leaving the app. Only OK stops live data and finishes; cancel and back only
     * dismiss.
     */
    private void showExitDialog() {
        final CustomAlertDialog dialog = new CustomAlertDialog(TestModeActivity.this,
                getString(R.string.exit_app), getString(R.string.areusure));
        dialog.enableIcon(false);
        dialog.setCancelBtnText(getString(R.string.no));
        dialog.setOkBtnText(getString(R.string.yes));
        dialog.setOnCustomDialogListener(new OnCustomDialogListener() {

            @Override
            public void onOkClicked() {
                stopLiveDataProcess();
                dialog.dismiss();
                finish();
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
     * OK moves to vehicle selection after stopping live data and finishes this screen. Cancel and
     * back only dismiss.
     */
    private void showExitTestModeDialog() {
        final CustomAlertDialog dialog = new CustomAlertDialog(TestModeActivity.this,
                getString(R.string.exit_test_mode), getString(R.string.areusure));
        dialog.enableIcon(false);
        dialog.setCancelBtnText(getString(R.string.no));
        dialog.setOkBtnText(getString(R.string.yes));
        dialog.setOnCustomDialogListener(new OnCustomDialogListener() {

            @Override
            public void onOkClicked() {
                dialog.dismiss();
                stopLiveDataProcess();
                Intent intent = new Intent(TestModeActivity.this, SelectVehicleActivity.class);
                startActivity(intent);
                finish();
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

    @Subscribe
    public void onOBDResultEvent(final OBDResultEvent obdResultEvent) {
        Log.i(TAG, "onOBDResultEvent: " + obdResultEvent.getData().getCommand().getName());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mScrollView.getVisibility() == View.GONE) {
                    mWaveFormView.setVisibility(View.GONE);
                    mStartImg.setVisibility(View.GONE);
                    mScrollView.setVisibility(View.VISIBLE);
                    mStopFAB.setVisibility(Utils.isStealthModeOn(TestModeActivity.this, null) ? View.GONE : View.VISIBLE);
                }
                stateUpdate(obdResultEvent.getData());
            }
        });
    }

    @Subscribe
    public void onServiceToActivityCommEvent(final ServiceToActivityCommEvent serviceToActivityCommEvent) {
        Log.i(TAG, "onServiceToActivityCommEvent: " + serviceToActivityCommEvent.getStatus() + " Message=" + serviceToActivityCommEvent.getMessage());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWaveFormView.setVisibility(View.GONE);
                if (serviceToActivityCommEvent.getStatus() == 0) {
                    if (serviceToActivityCommEvent.getException() != null) {
                        Log.e(TAG, "Failure Starting live data");
                        mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_error_connecting)));
                        doUnbindService();
                    }
                    mStartImg.setVisibility(View.VISIBLE);
                    mScrollView.setVisibility(View.GONE);
                    mStopFAB.setVisibility(View.GONE);
                } else {
                    if (preRequisites)
                        mBluetoohTxt.setText(getString(R.string.bluetooth_status_format, getString(R.string.status_bluetooth_connected)));
                    mStartImg.setVisibility(View.GONE);
                    mScrollView.setVisibility(View.VISIBLE);
                    mStopFAB.setVisibility(Utils.isStealthModeOn(TestModeActivity.this, null) ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows the paired devices in a list. Tapping one stores its address under
     * bluetooth_list_preference and updates the button text. The single remaining button is
     * relabelled to open Bluetooth settings. Touching outside the dialog does not close it.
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
        Button okButton = dialog.findViewById(R.id.ok_btn_id);
        okButton.setText(getString(R.string.bluetooth_settings));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBluetoothSettings();
                dialog.dismiss();
            }
        });
        final ArrayList<String> nameValues = new ArrayList<>(), macAddressVals = new ArrayList<>();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bonded devices are read fresh each time the dialog opens, so a device paired in settings
        // shows up on the next open.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                // Add the name and address to an array
                nameValues.add(device.getName() + "\n" + device.getAddress());
                // Kept in the same order as nameValues, so a list position picks the matching
                // address.
                macAddressVals.add(device.getAddress());
            }
        }
        RecyclerView mRecyclerView = dialog.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        final String selectedBluetoothDevice = prefs.getString("bluetooth_list_preference", null);
        DeviceListAdapter adapter = new DeviceListAdapter(nameValues, selectedBluetoothDevice);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, mRecyclerView, new OnRecyclerItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                prefs.edit().putString("bluetooth_list_preference", macAddressVals.get(position)).apply();
                setBluetoothStatus(getString(R.string.selected_obd_format, Utils.getSelectedDeviceName(prefs)));
                dialog.dismiss();
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        Utils.setDialogAnimation(dialog, 0);
        dialog.show();
        // After show, the dialog window is stretched to the full screen width, with its height
        // fitted to the content.
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        final Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    /**
     * The status text is shown on the Bluetooth button itself, not on a separate label.
     */
    private void setBluetoothStatus(String status) {
        mBluetoothButton.setText(status);
    }

    private void openBluetoothSettings() {
        Intent intentOpenBluetoothSettings = new Intent();
        intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intentOpenBluetoothSettings);
    }


    /**
     * Hides the table row of each command in OBDCommandNames that has no stored CommandOBD with
     * the same key. The key comes from OBDCommandNamesKey under the same constant name, so valueOf
     * throws IllegalArgumentException if the two enums drift apart. Each name scans all stored
     * records, and a key with no case below hides nothing.
     */
    private void checkStoredCommands() {
        Realm realmDB = Realm.getDefaultInstance();
        RealmResults<CommandOBD> commandOBDs = realmDB.where(CommandOBD.class).findAll();
        boolean isFound;
        for (OBDCommandNames obdCommandName : OBDCommandNames.values()) {
            isFound = false;
            for (int i = 0; i < commandOBDs.size(); i++) {
                CommandOBD commandOBD = commandOBDs.get(i);
                if (OBDCommandNamesKey.valueOf(obdCommandName.name()).getValue() == commandOBD.getCommandKey().intValue()) {
                    isFound = true;
                    break;
                }
            }
            // Hide the rows of commands that are not stored
            if (!isFound) {
                switch (OBDCommandNamesKey.valueOf(obdCommandName.name()).getValue()) {
                    case SmartObdConfig.RPM_KEY:
                        findViewById(R.id.rpmLL).setVisibility(View.GONE);
                        break;
                    case SmartObdConfig.COOLANT_TEMP_KEY:
                        findViewById(R.id.coolantLL).setVisibility(View.GONE);
                        break;
                    case SmartObdConfig.SPEED_KEY:
                        findViewById(R.id.speedLL).setVisibility(View.GONE);
                        break;
                    case SmartObdConfig.VIN_KEY:
                        findViewById(R.id.vinLL).setVisibility(View.GONE);
                        break;
                    case SmartObdConfig.BATTERY_VOLT_KEY:
                        findViewById(R.id.batteryVoltageLL).setVisibility(View.GONE);
                        break;
                    case SmartObdConfig.FUEL_QUANTITY_KEY:
                        findViewById(R.id.fuelLL).setVisibility(View.GONE);
                        break;
                    case SmartObdConfig.ODOMETER_KEY:
                        findViewById(R.id.odometerLL).setVisibility(View.GONE);
                        break;
                    case SmartObdConfig.SEAT_BELT_KEY:
                        findViewById(R.id.seatBeltLL).setVisibility(View.GONE);
                        break;
                    case SmartObdConfig.DOOR_KEY:
                        findViewById(R.id.doorLL).setVisibility(View.GONE);
                        break;
                    case SmartObdConfig.RANGE_KEY:
                        findViewById(R.id.rangeLL).setVisibility(View.GONE);
                        break;
                    case SmartObdConfig.FUEL_ECONOMY_KEY:
                        findViewById(R.id.mileageLL).setVisibility(View.GONE);
                        break;
                    case SmartObdConfig.AC_KEY:
                        findViewById(R.id.acLL).setVisibility(View.GONE);
                        break;
                }
            }
        }
        // Closed only after the loop, because the RealmResults are read inside it.
        realmDB.close();
        Log.d(TAG, "checkStoredCommands()");
    }

    /**
     * Acts only when the table is showing, which is taken as the sign that live data is running.
     * It stops without the log prompt and puts the start image back.
     */
    private void stopLiveDataProcess() {
        if (mScrollView.getVisibility() == View.VISIBLE) {
            stopLiveData(true);
            resetAllViews();
            mScrollView.setVisibility(View.GONE);
            mStartImg.setVisibility(View.VISIBLE);
            mStopFAB.setVisibility(View.GONE);
        }
    }

    private void showVehicleInfoDialog() {
        // The message is built from the stored VIN, NA when absent, and the vehicle helper's
        // manufacturer and model. The text field starts with the saved registration number.
        final CustomAlertEditTextDialog dialog = new CustomAlertEditTextDialog(this, getString(R.string.vehicle_info), getString(R.string.vehicle_info_details_format, prefs.getString("VIN", "NA"), VehicleHelper.INSTANCE.getManufacturer(), VehicleHelper.INSTANCE.getModel()));
        dialog.enableIcon(false);
        dialog.setCancelBtnText(getString(R.string.done));
        dialog.setOkBtnText(getString(R.string.update));
        dialog.setEditTextHint(getString(R.string.vehicle_reg_no));
        dialog.setEditTextText(prefs.getString("vehicle_id_preference", ""));
        dialog.setEditTextInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        dialog.setOnCustomDialogListener(new OnCustomDialogListener() {

            @Override
            public void onOkClicked() {
                String vehicleRegNo = dialog.getText();
                // Update saves the typed text, empty included, and copies it to the timeTxt view.
                prefs.edit().putString("vehicle_id_preference", vehicleRegNo).apply();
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
     * Asks for the master password before switching stealth mode, and lets the user pick the
     * update interval. A wrong or empty password marks the field with an error and keeps the
     * dialog open. A correct one saves the interval, then either stops live data, shows progress
     * and starts stealth mode, or stops stealth mode and then live data.
     */
    private void showMasterPasswordDialog(final boolean startStealthMode) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_input_text_options_dialog);
        ((TextView) dialog.findViewById(R.id.title)).setText(getString(startStealthMode ? R.string.start_stealth_mode : R.string.stop_stealth_mode));
        ((TextView) dialog.findViewById(R.id.msg)).setText(getString(R.string.enter_master_password_msg));
        final EditText passwordInputText = dialog.findViewById(R.id.dialogEditText);
        final Spinner optionSpinner = dialog.findViewById(R.id.optionSpinner);
        int updateInterval = Utils.getStealthModeUpdateDuration(this, null);
        String[] options = getResources().getStringArray(R.array.interval_vals);
        // Preselects the option equal to the stored interval; if none matches, the spinner keeps
        // its default selection.
        for (int i = 0; i < options.length; i++) {
            if (Integer.parseInt(options[i]) == updateInterval) {
                optionSpinner.setSelection(i);
                break;
            }
        }
        dialog.findViewById(R.id.cancel_btn_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.ok_btn_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String password = passwordInputText.getText().toString();
                if (TextUtils.isEmpty(password) || !password.equals(ProductHelper.INSTANCE.getUserMasterPassword())) {
                    passwordInputText.setError(getString(R.string.invalid_password));
                } else {
                    dialog.dismiss();
                    // The chosen option is parsed back to an int, so every entry of interval_vals
                    // must be a plain integer for this and the loop above not to throw.
                    int interval = Integer.parseInt(optionSpinner.getSelectedItem().toString());
                    Utils.updateStealthModeDuration(TestModeActivity.this, null, interval);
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
     * Only asks for location permission. The answer returns under the init request code, so a
     * grant runs gpsInit.
     */
    private void checkGPSPermission() {
        // Request the location permission if it is not granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission(Constants.REQUEST_ENABLE_MAP_LOCATION);
        }
    }


    /**
     * Starts BackgroundService with the application context, records stealth mode as on and swaps
     * the drawer to show the stop item.
     */
    private void startStealthMode() {
        checkGPSPermission();
        // Start Background service
        startService(new Intent(getApplicationContext(), BackgroundService.class));
        Utils.updateStealthModeStatus(this, null, true);
        showHideStealthModeOptions(false);
    }

    private void stopStealthMode() {
        // Stop background service
        stopService(new Intent(getApplicationContext(), BackgroundService.class));
        Utils.updateStealthModeStatus(this, null, false);
        showHideStealthModeOptions(true);
    }

    /**
     * Exactly one of the two stealth items is visible: true offers start, false offers stop.
     */
    private void showHideStealthModeOptions(boolean show) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.findViewById(R.id.startStealthModeLL).setVisibility(show ? View.VISIBLE : View.GONE);
        navigationView.findViewById(R.id.stopStealthModeLL).setVisibility(!show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the wave view as progress and hides the rest until a status event decides what to
     * show.
     */
    private void showProgressOnly() {
        mWaveFormView.setVisibility(View.VISIBLE);
        mStartImg.setVisibility(View.GONE);
        mScrollView.setVisibility(View.GONE);
        mStopFAB.setVisibility(View.GONE);
    }

    /**
     * First step of the exchange with the background service. A running reply leads
     * onServiceToActivityEvent to ask for the OBD state next.
     */
    private void tryConnectingBackgroundServiceToActivity() {
        showProgressOnly();
        BusProvider.getInstance().post(new ActivityToServiceEvent(Constants.ActivityServiceComm.RUNNING_STATUS, Activity.RESULT_OK, null));
    }

    @Subscribe
    public void onServiceToActivityEvent(final ServiceToActivityEvent event) {

        Log.i(TAG, "onServiceToActivityEvent: " + event.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Result code 1 means yes for both questions: a running service is then asked for
                // its OBD state, and a running OBD link shows the table. Any other code returns to
                // the start image.
                switch (event.getRequestCode()) {
                    case Constants.ActivityServiceComm.RUNNING_STATUS:
                        if (event.getResultCode() == 1) {
                            showProgressOnly();
                            BusProvider.getInstance().post(new ActivityToServiceEvent(Constants.ActivityServiceComm.OBD_RUNNING_STATUS, Activity.RESULT_OK, null));
                        } else {
                            mWaveFormView.setVisibility(View.GONE);
                            mStartImg.setVisibility(View.VISIBLE);
                            mScrollView.setVisibility(View.GONE);
                            mStopFAB.setVisibility(View.GONE);
                        }
                        break;
                    case Constants.ActivityServiceComm.OBD_RUNNING_STATUS:
                        if (event.getResultCode() == 1) {
                            mWaveFormView.setVisibility(View.GONE);
                            mStartImg.setVisibility(View.GONE);
                            mScrollView.setVisibility(View.VISIBLE);
                            // The stop button stays hidden here, and stealth mode is stopped
                            // through the password dialog in the drawer instead.
                            mStopFAB.setVisibility(View.GONE);
                        } else {
                            mWaveFormView.setVisibility(View.GONE);
                            mStartImg.setVisibility(View.VISIBLE);
                            mScrollView.setVisibility(View.GONE);
                            mStopFAB.setVisibility(View.GONE);
                        }
                        break;
                    // 102 carries GPS state from the background service. NA shows the no-support
                    // text, OFF the stopped text, ON the status_gps_fix text and READY the ready
                    // text. Other codes leave the label as it is.
                    case Constants.ActivityServiceComm.GPS_STATUS:
                        switch (event.getResultCode()) {
                            case Constants.Status.NA:
                                mGPSTxt.setText(getString(R.string.status_gps_no_support));
                                break;
                            case Constants.Status.OFF:
                                mGPSTxt.setText(getString(R.string.status_gps_stopped));
                                break;
                            case Constants.Status.ON:
                                mGPSTxt.setText(getString(R.string.status_gps_fix));
                                break;
                            case Constants.Status.READY:
                                mGPSTxt.setText(getString(R.string.status_gps_ready));
                                break;

                        }
                        break;
                }
            }
        });
    }

    @Subscribe
    public void onMessageEvent(final MessageEvent event) {
        Log.i(TAG, "onMessageEvent: " + event.getData());
        Utils.showToast(this, event.getData(), Toast.LENGTH_LONG);
    }

}
