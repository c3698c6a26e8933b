/*
 * Reads the currently selected vehicle from the default Realm and clears stored vehicles and OBD
 * commands. getSelectedVehicle works on a Realm the caller supplies. Each other method opens the
 * default instance, does one query or transaction, and closes it before returning, so the getters
 * hand back plain strings rather than Realm objects. The getters return an empty string when no
 * vehicle is selected.
 */
package com.sollatec.smartobd.helper

import android.util.Log

import com.sollatec.smartobd.rlmModel.CommandOBD
import com.sollatec.smartobd.rlmModel.Vehicle

import io.realm.Realm

object VehicleHelper{

    const val TAG = "VehicleHelper"

    fun getSelectedVehicle(realm: Realm): Vehicle? {

        // Returns the first Vehicle whose isSelected is true, or null if there is none. No sort is
        // applied, so if several vehicles are flagged, the query order decides which one is
        // returned.
        val vehicle = realm.where(Vehicle::class.java).equalTo("isSelected", true).findFirst()
        Log.d(TAG, "getSelectedVehicle: " + "vCode=" + vehicle?.vehicleCode + " Name=" + vehicle?.model)
        // The returned object stays bound to the passed Realm, so its fields must be read before
        // that instance is closed, as the getters below do.
        return vehicle
    }

    fun getObdType(): String? {
        var resp = ""
        val realm = Realm.getDefaultInstance()

        val vehicle = getSelectedVehicle(realm)
        if (vehicle != null){
            // The string template turns a null obdType into the text "null" rather than leaving
            // resp empty; the other getters behave the same way.
            resp = "${vehicle.obdType}"
            Log.d(TAG, "getObdType: " + "obdType=" + resp)
        }

        // Closed only after the value has been copied into resp, because the Vehicle cannot be
        // read once its Realm is closed.
        realm.close()
        return resp
    }

    fun getVehicleCode(): String? {
        var resp = ""

        val realm = Realm.getDefaultInstance()

        val vehicle = getSelectedVehicle(realm)
        if (vehicle != null){
            resp = "${vehicle.vehicleCode}"
            Log.d(TAG, "getVehicleCode: " + "getVehicleCode=" + resp)
        }

        realm.close()
        return resp
    }

    fun getManufacturer(): String? {

        var resp = ""

        val realm = Realm.getDefaultInstance()

        val vehicle = getSelectedVehicle(realm)
        if (vehicle != null){
            resp = "${vehicle.manufacturer}"
            Log.d(TAG, "getManufacturer: " + "manufacturer=" + resp)
        }

        realm.close()
        return resp


    }

    fun getModel(): String? {
        var resp = ""

        val realm = Realm.getDefaultInstance()

        val vehicle = getSelectedVehicle(realm)
        if (vehicle != null){
            resp = "${vehicle.model}"
            Log.d(TAG, "getModel: " + "model=" + resp)
        }

        realm.close()
        return resp

    }

    fun getFuel(): String? {
        var resp = ""
        val realm = Realm.getDefaultInstance()

        val vehicle = getSelectedVehicle(realm)
        if (vehicle != null){
            resp = "${vehicle.fuel}"
            Log.d(TAG, "getFuel: " + "fuel=" + resp)
        }

        realm.close()
        return resp
    }

    fun deleteAllVehicles(){
        val realm = Realm.getDefaultInstance()
        // executeTransaction commits the deletion of every Vehicle row, or cancels it if execute
        // throws.
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(transactionRealm: Realm) {
                realm.delete(Vehicle::class.java)
                Log.d(TAG, "deleteAllVehicles ")
            }
        })
        realm.close()
    }

    fun deleteAllCommands(){
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(transactionRealm: Realm) {
                realm.delete(CommandOBD::class.java)
                Log.d(TAG, "deleteAllCommands ")
            }
        })
        realm.close()
    }

    fun isCommandsForVehicleLoaded(): Boolean {
        val realm = Realm.getDefaultInstance()

        // True as soon as any CommandOBD is stored. The query has no vehicle filter, so commands
        // saved for any vehicle count.
        val loaded = realm.where(CommandOBD::class.java).findAll().size > 0

        realm.close()

        Log.d(TAG, "isCommandsForVehicleLoaded=" + loaded)
        return loaded
    }


}
