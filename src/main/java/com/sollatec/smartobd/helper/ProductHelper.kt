/*
 * Reads and clears the app's stored Product and User records in the default Realm. Each public
 * getter opens its own Realm, copies one field of the first Product or of the logged-in User into
 * a local value, closes the Realm and returns the copy. When no record exists it falls back to an
 * empty string, -1 or false. Updates such as logoutUser and updateVehicleCode change the managed
 * object inside a write transaction on the same instance that fetched it. resetApp runs several
 * deletions, each in its own transaction, and ends by wiping every class.
 */
package com.sollatec.smartobd.helper

import android.util.Log
import com.sollatec.smartobd.rlmModel.Product
import com.sollatec.smartobd.rlmModel.User
import io.realm.Realm
import io.realm.Sort

object ProductHelper {

    const val TAG = "ProductHelper"

    /**
     * Takes the first Product with no sort, so only one Product row is expected to exist.
     */
    fun getProduct(realm: Realm): Product? {
        val product = realm.where(Product::class.java).findFirst()
        Log.d(TAG, "getProduct: obdKey=${product?.getObdKey()}")
        return product
    }

    /**
     * The key is copied into a plain String before close, since a Realm object can't be read after
     * its Realm is closed; with no Product the result is an empty string.
     */
    public fun getObdKey(): String? {
        var key = ""
        val realm: Realm = Realm.getDefaultInstance()
        val product = getProduct(realm)
        product?.let {
            key = "${product.getObdKey()}"

        }

        Log.d(TAG, "getObdKey: obdKey=$key")
        realm.close()
        return key
    }

    public fun getVehicleCode(): String? {
        var key = ""
        val realm: Realm = Realm.getDefaultInstance()
        val product = getProduct(realm)
        product?.let {
            key = "${product.getVehicleCode()}"

        }

        Log.d(TAG, "getVehicleCode: vehicleCode=$key")
        realm.close()
        return key
    }

    public fun getUserType(): String? {
        var key = ""
        val realm: Realm = Realm.getDefaultInstance()
        val product = getProduct(realm)
        product?.let {
            key = "${product.getUserType()}"

        }

        Log.d(TAG, "getUserType: userType=$key")
        realm.close()
        return key
    }

    /**
     * Returns -1 when no Product is stored, so callers can tell that case apart from a stored
     * registration value.
     */
    public fun getRegistered(): Int? {
        var register = -1
        val realm: Realm = Realm.getDefaultInstance()
        val product = getProduct(realm)
        product?.let {
            register = product.getRegistered()

        }

        Log.d(TAG, "getRegistered: registered=$register")
        realm.close()
        return register
    }

    public fun getOBDMacAddress(): String? {
        var mac = ""
        val realm: Realm = Realm.getDefaultInstance()
        val product = getProduct(realm)
        product?.let {
            mac = "${product.getObdMacAddress()}"

        }

        Log.d(TAG, "getOBDMacAddress: obdMacAddress=$mac")
        realm.close()
        return mac
    }

    public fun getOBDName(): String? {
        var cName = ""
        val realm: Realm = Realm.getDefaultInstance()
        val product = getProduct(realm)
        product?.let {
            cName = "${product.getObdName()}"

        }

        Log.d(TAG, "getOBDName: obdName=$cName")
        realm.close()
        return cName
    }

    /**
     * Removes every Product row in one write transaction.
     */
    public fun deleteAllObdKey() {

        val realm: Realm = Realm.getDefaultInstance()
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                realm.delete(Product::class.java)
                Log.d(TAG, "deleteAllObdKey ")
            }
        })

        realm.close()
    }

    fun deleteAllUsers() {

        val realm: Realm = Realm.getDefaultInstance()
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {

                realm.delete(User::class.java)
                Log.d(TAG, "deleteAllUsers ")
            }
        })

        realm.close()
    }

    /**
     * deleteAll removes the objects of every class in the schema, not just Product and User.
     */
    public fun deleteDatabase() {

        val realm: Realm = Realm.getDefaultInstance()
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                realm.deleteAll()
                Log.d(TAG, "deleteDatabase ")
            }
        })

        realm.close()
    }
    /**
     * Each step commits on its own, so if one throws, the deletions already run stay committed and
     * the later steps are skipped.
     */
    fun resetApp(){
        deleteAllObdKey()
        deleteAllUsers()
        VehicleHelper.deleteAllCommands()
        VehicleHelper.deleteAllVehicles()
        deleteDatabase()

        Log.d(TAG, "resetApp ")
    }

    /**
     * Among users flagged isLoggedIn, picks the one with the latest loginDateTime, so several
     * flagged users resolve to the most recent login.
     */
    fun getLoggedInUser(realm: Realm): User? {
        val user =
            realm.where(User::class.java).equalTo("isLoggedIn", true).sort("loginDateTime", Sort.DESCENDING).findFirst()
        Log.d(TAG, "getLoggedInUser=${user}")
        return user
    }
    fun isUserLoggedIn(): Boolean {
        var isLogged = false
        val realm: Realm = Realm.getDefaultInstance()
        val user = getLoggedInUser(realm)
        user?.let {
            isLogged = user.isLoggedIn

        }?: kotlin.run {
            isLogged = false
        }

        Log.d(TAG, "isUserLoggedIn: registered=$isLogged")
        realm.close()
        return isLogged
    }
    /**
     * Logs only the call, not the password, and returns an empty string when there is no user or
     * no stored password.
     */
    fun getUserMasterPassword(): String {
        var masterPwd = ""
        val realm: Realm = Realm.getDefaultInstance()
        val user = getLoggedInUser(realm)
        user?.let {
            masterPwd =  user.masterPassword?:""
        }
        Log.d(TAG, "getUserMasterPassword")
        realm.close()
        return masterPwd
    }
    fun getUserId(): String {
        var userId = ""
        val realm: Realm = Realm.getDefaultInstance()
        val user = getLoggedInUser(realm)
        user?.let {
            userId =  user.userId?:""
        }
        Log.d(TAG, "getUserId = $userId")
        realm.close()
        return userId
    }
    fun logoutUser(): Boolean {
        var isLogout = false
        val realm: Realm = Realm.getDefaultInstance()
        val user = getLoggedInUser(realm)
        user?.let {
            // The user was fetched from this same Realm instance, so it can be changed directly
            // inside the transaction; the result is true whenever a logged-in user existed.
            realm.executeTransaction(object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    user.isLoggedIn = false
                }
            })
            isLogout = true

        }?: kotlin.run {
            isLogout = false
        }

        Log.d(TAG, "isUserLoggedIn: registered=$isLogout")
        realm.close()
        return isLogout
    }
    /**
     * The master field is compared to the string "1", not to a boolean or number.
     */
    fun isMasterUserPresent(): Boolean {
        var isMaster = false
        val realm: Realm = Realm.getDefaultInstance()
        val user =
            realm.where(User::class.java).equalTo("master", "1").findFirst()
        user?.let {
            isMaster = true

        }?: kotlin.run {
            isMaster = false
        }

        Log.d(TAG, "isMasterUserPresent:=$isMaster")
        realm.close()
        return isMaster
    }

    /**
     * A null vCode is written as given; false means no Product existed to update.
     */
    fun updateVehicleCode(vCode: String?): Boolean {
        var isUpdated = false
        val realm: Realm = Realm.getDefaultInstance()
        val product = getProduct(realm)
        product?.let {
            realm.executeTransaction(object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    product.setVehicleCode(vCode)
                }
            })
            isUpdated = true
        } ?: kotlin.run {
            isUpdated = false
        }

        Log.d(TAG, "updateVehicleCode: ${vCode} result=$isUpdated")
        realm.close()
        return isUpdated
    }

}
