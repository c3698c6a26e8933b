/*
 * Keeps reading the car on a timer driven from the main looper. onCreate subscribes to the bus,
 * and a RETRY_OBD_CONNECTION request runs connectAndPoll, which connects and starts the poll
 * chain. Each poll tick posts the GPS status, turns the previous round's finished jobs into one
 * request through buildReading, hands it to sendReading, and queues a new round for the inherited
 * worker to run in the meantime. roundJobs is the state shared across ticks: the poll writes the
 * list, and the worker only changes the states of the jobs in it.
 */
package com.sollatec.smartobd.io;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.github.pires.obd.commands.ObdCommand;
import com.squareup.otto.Subscribe;
import com.sollatec.smartobd.config.SmartObdConfig;
import com.sollatec.smartobd.constants.Constants;
import com.sollatec.smartobd.event.ActivityToServiceEvent;
import com.sollatec.smartobd.event.ServiceToActivityEvent;
import com.sollatec.smartobd.helper.BusProvider;
import com.sollatec.smartobd.helper.OBDDataPostHelper;
import com.sollatec.smartobd.helper.ProductHelper;
import com.sollatec.smartobd.helper.RestAPIHelper;
import com.sollatec.smartobd.helper.VehicleHelper;
import com.sollatec.smartobd.model.BasicResponse;
import com.sollatec.smartobd.model.OBDDataPostRequest;
import com.sollatec.smartobd.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stealth mode: a started service that keeps its own link to the adapter and polls the stored
 * commands every Utils.getStealthModeUpdateDuration seconds, also while no screen is open. At each
 * interval the readings of the previous round go to the server, or are stored for TestJobService
 * when they can't be sent. Screens talk to it over the bus (ActivityToServiceEvent 100, 101, 103).
 */
public class BackgroundService extends ObdGatewayService {

    private static final String TAG = BackgroundService.class.getSimpleName();

    /**
     * Poll ticks and the state announcements all run on the main thread, so roundJobs is only read
     * and replaced there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first onStartCommand and never reset; it answers RUNNING_STATUS requests.
     */
    private boolean started;
    private List<ObdCommandJob> roundJobs = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration lets the bus deliver ActivityToServiceEvent here; onDestroy undoes it so
        // that the bus drops its reference to the service.
        BusProvider.getInstance().register(this);
    }

    /**
     * Called on every startService. A screen asks for the state in its onCreate, before it
     * registers on the bus, so the state is announced here, from the main looper, once that screen
     * has registered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new ServiceToActivityEvent(Constants.ActivityServiceComm.RUNNING_STATUS, 1, null));
                // RUNNING_STATUS is always 1 here, since this service is being started; the link
                // status is read when the posted runnable runs.
                BusProvider.getInstance().post(new ServiceToActivityEvent(Constants.ActivityServiceComm.OBD_RUNNING_STATUS, isRunning() ? 1 : 0, null));
            }
        });
        // START_STICKY asks the system to recreate the service after killing it, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending poll tick is removed first, so that none runs on the main looper after the
        // service is gone.
        handler.removeCallbacks(poll);
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onActivityToServiceEvent(ActivityToServiceEvent event) {
        Log.i(TAG, "onActivityToServiceEvent: " + event.toString());
        // Answers are posted at once, on the thread the request came on; codes other than these
        // three are ignored.
        switch (event.getRequestCode()) {
            case Constants.ActivityServiceComm.RUNNING_STATUS:
                BusProvider.getInstance().post(new ServiceToActivityEvent(Constants.ActivityServiceComm.RUNNING_STATUS, started ? 1 : 0, null));
                break;
            case Constants.ActivityServiceComm.OBD_RUNNING_STATUS:
                BusProvider.getInstance().post(new ServiceToActivityEvent(Constants.ActivityServiceComm.OBD_RUNNING_STATUS, isRunning() ? 1 : 0, null));
                break;
            case Constants.ActivityServiceComm.RETRY_OBD_CONNECTION:
                connectAndPoll();
                break;
        }
    }

    /**
     * Connects unless the link is up (a screen waiting on the outcome still gets it), then starts
     * the polling over.
     */
    private void connectAndPoll() {
        if (!isRunning()) {
            try {
                startService();
            } catch (IOException e) {
                // No poll chain starts when the connection fails; another retry request must come.
                return;
            }
        } else {
            // Already connected: the connected outcome is posted again for the screen that asked.
            postCommEvent(1, "Connected", null);
        }
        // Removing before posting keeps a single chain; without it, repeated retries would run
        // several ticks per interval.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // A dropped link ends the chain, since this tick schedules no next one; only
            // connectAndPoll restarts it.
            if (!isRunning()) {
                return;
            }
            postGpsStatus();
            if (!roundJobs.isEmpty()) {
                // The round queued one tick ago is read now, after the worker has had a whole
                // interval to run it.
                sendReading(buildReading(roundJobs));
            }
            // A fresh list is made each tick, so a skipped round leaves it empty and the next tick
            // sends nothing.
            roundJobs = new ArrayList<>();
            // A new round is queued only when the worker has taken all jobs, so slow answers never
            // pile up rounds in the queue.
            if (queueEmpty()) {
                for (ObdCommand command : SmartObdConfig.getFinalCommands(prefs)) {
                    ObdCommandJob job = new ObdCommandJob(command);
                    roundJobs.add(job);
                    queueJob(job);
                }
            }
            // The duration is in seconds: 30 gives a delay of 30000 ms.
            handler.postDelayed(poll, Utils.getStealthModeUpdateDuration(BackgroundService.this, null) * 1000L);
        }
    };

    /**
     * The last known GPS location, or null when there is none or no permission to read it.
     */
    @SuppressWarnings("MissingPermission")
    private Location getLastLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // No location manager, no GPS provider or no fine location permission gives null before
        // any lookup; getLastKnownLocation may also return null itself.
        if (locationManager == null || locationManager.getProvider(LocationManager.GPS_PROVIDER) == null
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    private void postGpsStatus() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // NA when the device has no GPS provider, OFF when the provider is disabled, ON with a
        // known fix, and READY when it is enabled but has no fix.
        int status;
        if (locationManager == null || locationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
            status = Constants.Status.NA;
        } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            status = Constants.Status.OFF;
        } else {
            status = getLastLocation() != null ? Constants.Status.ON : Constants.Status.READY;
        }
        BusProvider.getInstance().post(new ServiceToActivityEvent(Constants.ActivityServiceComm.GPS_STATUS, status, null));
    }

    /**
     * A request with the ids of the product, vehicle, user and device filled in.
     */
    static OBDDataPostRequest newOBDDataPostRequest(Context context) {
        OBDDataPostRequest request = new OBDDataPostRequest();
        request.setDeviceId(Utils.setAndGetAndroidID(context, null));
        request.setObdKey(ProductHelper.INSTANCE.getObdKey());
        request.setVehicleCode(VehicleHelper.INSTANCE.getVehicleCode());
        request.setUserId(ProductHelper.INSTANCE.getUserId());
        return request;
    }

    /**
     * One reading set from the jobs of a round that finished; the others keep the request's
     * defaults.
     */
    private OBDDataPostRequest buildReading(List<ObdCommandJob> jobs) {
        OBDDataPostRequest request = newOBDDataPostRequest(this);
        // The registration number comes from the "vehicle_id_preference" setting and is null if
        // that was never set.
        request.setVehicleRegNo(prefs.getString("vehicle_id_preference", null));
        // The timestamp is the time of building, at the tick after the round was queued.
        request.setCdt(Utils.getCurrentDataTime(null));
        for (ObdCommandJob job : jobs) {
            // Jobs that failed, were not supported or are still waiting leave their fields at the
            // request's defaults.
            if (!job.getState().equals(ObdCommandJob.ObdCommandJobState.FINISHED)) {
                continue;
            }
            ObdCommand command = job.getCommand();
            try {
                // LookUpCommand maps the command's name to a constant; names with no case here are
                // skipped.
                switch (Utils.LookUpCommand(command.getName())) {
                    case Constants.OBD_COMMAND.ENGINE_RPM:
                        request.setRpm(command.getCalculatedResult());
                        break;
                    case Constants.OBD_COMMAND.COOLANT_TEMPERATURE:
                        request.setCoolant(command.getCalculatedResult());
                        break;
                    case Constants.OBD_COMMAND.SPEED:
                        request.setSpeed(command.getCalculatedResult());
                        break;
                    case Constants.OBD_COMMAND.VIN:
                        // VIN uses the formatted result; for VinCommand both results are the same
                        // string.
                        request.setVin(command.getFormattedResult());
                        break;
                    case Constants.OBD_COMMAND.BATTERY_VOLTAGE:
                        request.setBatteryVolt(command.getCalculatedResult());
                        break;
                    case Constants.OBD_COMMAND.FUEL_QUANTITY:
                        request.setFuelQuantity(command.getCalculatedResult());
                        break;
                    case Constants.OBD_COMMAND.ODOMETER:
                        request.setOdometer(command.getCalculatedResult());
                        break;
                    case Constants.OBD_COMMAND.SEAT_BELT:
                        // "1" gives 1; text such as "NA" throws NumberFormatException, which is
                        // caught below, and the field keeps its default.
                        request.setSeatBelt(Integer.parseInt(command.getCalculatedResult()));
                        break;
                    case Constants.OBD_COMMAND.DOOR:
                        request.setDoor(Integer.parseInt(command.getCalculatedResult()));
                        break;
                    case Constants.OBD_COMMAND.RANGE:
                        request.setRange(command.getCalculatedResult());
                        break;
                    case Constants.OBD_COMMAND.FUEL_ECONOMY:
                        request.setFuelEconomy(command.getCalculatedResult());
                        break;
                    case Constants.OBD_COMMAND.AC:
                        // "true" in any case gives 1; anything else, null included, gives 0.
                        request.setAc(Boolean.parseBoolean(command.getCalculatedResult()) ? 1 : 0);
                        break;
                }
            } catch (Exception e) {
                // One unreadable value skips only its own field; the rest of the reading is kept.
                Log.e(TAG, "buildReading: " + command.getName() + " " + e);
            }
        }
        // The position is the last fix at build time, not when the commands ran.
        Location location = getLastLocation();
        if (location != null) {
            request.setLatitude(String.valueOf(location.getLatitude()));
            request.setLongitude(String.valueOf(location.getLongitude()));
        }
        return request;
    }

    /**
     * Sends a reading; when offline, or when the server does not accept it, it is stored and the
     * upload job is scheduled.
     */
    private void sendReading(final OBDDataPostRequest request) {
        Log.d(TAG, "sendReading: " + request);
        // Without a connection, the reading is stored at once and no call is made.
        if (!Utils.isInternetAvailable(this)) {
            storeOffline(request);
            return;
        }
        // enqueue returns at once; the callback runs later, after poll has moved on.
        RestAPIHelper.INSTANCE.postOBDData(request).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                // The reading counts as accepted only on an HTTP success whose body has status
                // "1"; anything else, an empty body included, stores it.
                if (!response.isSuccessful() || response.body() == null || !"1".equals(response.body().getStatus())) {
                    storeOffline(request);
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                Log.e(TAG, "sendReading: " + t);
                storeOffline(request);
            }
        });
    }

    private void storeOffline(OBDDataPostRequest request) {
        OBDDataPostHelper.INSTANCE.addObject(request);
        // Storing before scheduling lets the upload job send the stored readings later.
        Utils.scheduleJob(this);
    }
}
