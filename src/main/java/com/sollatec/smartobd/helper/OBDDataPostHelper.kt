/*
 * Stores OBD readings as OBDDataPost rows in the default Realm and answers queries about them.
 * addObject copies an OBDDataPostRequest into a new row whose id is one above the current highest,
 * all inside one write transaction. delete and deleteAll remove rows by id or entirely, and
 * isOfflineDataPresent reports whether any row still has uploadStatus 0. getSelectedVehicle and
 * getMaxUniqueId use a Realm the caller passes in, while the other methods open the default
 * instance themselves and close it before returning.
 */
package com.sollatec.smartobd.helper

import android.util.Log
import com.sollatec.smartobd.model.OBDDataPostRequest
import com.sollatec.smartobd.rlmModel.OBDDataPost
import com.sollatec.smartobd.rlmModel.Vehicle
import io.realm.Realm

object OBDDataPostHelper {
    const val TAG = "OBDDataPostHelper"

    /**
     * Returns the first Vehicle flagged isSelected, or null when none is; the result stays bound
     * to the caller's Realm, so it must be read before that Realm is closed.
     */
    fun getSelectedVehicle(realm: Realm): Vehicle? {
        val vehicle = realm.where(Vehicle::class.java).equalTo("isSelected",true).findFirst()
        Log.d(TAG, "getSelectedVehicle: vCode=${vehicle?.vehicleCode} Name=${vehicle?.model}")
        return vehicle
    }
    /**
     * Derives the next id from the largest stored id: an empty table gives 1, and stored ids 3 and
     * 7 give 8.
     */
    fun getMaxUniqueId(realm: Realm): Int {
        val currentIdNum = realm.where(OBDDataPost::class.java).max("id")
        return if (currentIdNum == null) {
            1
        } else {
            currentIdNum.toInt() + 1
        }
    }
    fun addObject(obdDataRequest: OBDDataPostRequest) {
        val realm: Realm = Realm.getDefaultInstance()

        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                // Reading the maximum inside the write transaction keeps another writer from
                // taking the same id before this row is inserted.
                val nextId = getMaxUniqueId(realm)
                val obdDataPost: OBDDataPost =
                    OBDDataPost(
                        nextId,
                        obdDataRequest.rpm,
                        obdDataRequest.speed,
                        obdDataRequest.odometer,
                        obdDataRequest.coolant,
                        obdDataRequest.batteryVolt,
                        obdDataRequest.fuelEconomy,
                        obdDataRequest.fuelQuantity,
                        obdDataRequest.range,
                        obdDataRequest.vin,
                        obdDataRequest.ac,
                        obdDataRequest.door,
                        obdDataRequest.seatBelt,
                        obdDataRequest.cdt,
                        obdDataRequest.locationCdt,
                        obdDataRequest.latitude,
                        obdDataRequest.longitude,
                        obdDataRequest.location,
                        0
                    )

                realm.insertOrUpdate(obdDataPost)
                Log.d(TAG, "addObject :" + obdDataPost.getId())
            }
        })
        realm.close()
    }

    fun deleteAll() {
        val realm: Realm = Realm.getDefaultInstance()
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                realm.delete(OBDDataPost::class.java)
                Log.d(TAG, "deleteAll ")
            }
        })

        realm.close()
    }
    /**
     * Removes every row whose id matches; an id with no row commits an empty transaction.
     */
    fun delete(id: Int) {
        val realm: Realm = Realm.getDefaultInstance()
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                val list = realm.where(OBDDataPost::class.java).equalTo("id", id).findAll()
                list.deleteAllFromRealm()
                Log.d(TAG, "deleteAllCommands ")
            }
        })

        realm.close()
    }
    fun isOfflineDataPresent(): Boolean {
        val realm: Realm = Realm.getDefaultInstance()
        var resp = false
        // Only rows with uploadStatus 0 count, and the size is read before close because the
        // results can't be used afterwards.
        val list = realm.where(OBDDataPost::class.java).equalTo("uploadStatus", 0).findAll()
        if (list.size > 0)
            resp = true

        realm.close()

        Log.d(TAG, "isOfflineDataPresent=$resp")
        return resp
    }

}
