/*
 * Reads every stored reading whose uploadStatus is 0 from Realm, converts each one to an
 * OBDDataPostRequest, closes Realm, then posts the requests one at a time. Rows and requests are
 * kept in two parallel lists, so the id at index i belongs to request i. The whole pass runs on a
 * thread of its own, which ends the job without asking for a reschedule.
 */
package com.sollatec.smartobd.io;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.sollatec.smartobd.helper.OBDDataPostHelper;
import com.sollatec.smartobd.helper.RestAPIHelper;
import com.sollatec.smartobd.model.BasicResponse;
import com.sollatec.smartobd.model.OBDDataPostRequest;
import com.sollatec.smartobd.rlmModel.OBDDataPost;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * The job Utils.scheduleJob schedules with a network requirement: it uploads the readings that
 * stealth mode stored while offline and deletes each one the server accepts.
 */
public class TestJobService extends JobService {

    private static final String TAG = TestJobService.class.getSimpleName();

    /**
     * The upload runs on its own thread; jobFinished is called when it is done.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "onStartJob");
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadStoredReadings();
                jobFinished(params, false);
            }
        }, TAG).start();
        // Returning true tells the scheduler the work goes on after this method returns, until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob");
        // Returning true asks the scheduler to run the job again later when it is stopped before
        // finishing.
        return true;
    }

    private void uploadStoredReadings() {
        List<Integer> ids = new ArrayList<>();
        List<OBDDataPostRequest> requests = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        RealmResults<OBDDataPost> rows = realm.where(OBDDataPost.class).equalTo("uploadStatus", 0).findAll();
        for (int i = 0; i < rows.size(); i++) {
            OBDDataPost row = rows.get(i);
            // Starts from the request BackgroundService builds, then copies every stored field
            // over it.
            OBDDataPostRequest request = BackgroundService.newOBDDataPostRequest(this);
            request.setRpm(row.getRpm());
            request.setSpeed(row.getSpeed());
            request.setOdometer(row.getOdometer());
            request.setCoolant(row.getCoolant());
            request.setBatteryVolt(row.getBatteryVolt());
            request.setFuelEconomy(row.getFuelEconomy());
            request.setFuelQuantity(row.getFuelQuantity());
            request.setRange(row.getRange());
            request.setVin(row.getVin());
            request.setAc(row.getAc());
            request.setDoor(row.getDoor());
            request.setSeatBelt(row.getSeatBelt());
            request.setCdt(row.getCdt());
            request.setLocationCdt(row.getLocationCdt());
            request.setLatitude(row.getLatitude());
            request.setLongitude(row.getLongitude());
            request.setLocation(row.getLocation());
            ids.add(row.getId());
            requests.add(request);
        }
        // Everything needed is copied out first, because Realm objects cannot be read once their
        // instance is closed.
        realm.close();

        for (int i = 0; i < requests.size(); i++) {
            try {
                // execute() blocks this thread until the server answers.
                Response<BasicResponse> response = RestAPIHelper.INSTANCE.postOBDData(requests.get(i)).execute();
                // Only a successful HTTP answer whose body status is "1" deletes the row; any
                // other answer keeps it for the next run.
                if (response.isSuccessful() && response.body() != null && "1".equals(response.body().getStatus())) {
                    OBDDataPostHelper.INSTANCE.delete(ids.get(i));
                }
            } catch (IOException e) {
                Log.e(TAG, "uploadStoredReadings: " + e);
                // A network failure ends the pass; the remaining rows stay stored.
                return;
            }
        }
    }
}
