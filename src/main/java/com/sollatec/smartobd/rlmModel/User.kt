/*
 * Defines a user record that Realm stores, keyed by userId. Every field is nullable except the
 * login flag, so Realm can build an empty instance through the no-argument constructor and fill in
 * the fields itself. The secondary constructor fills every field at once.
 */
package com.sollatec.smartobd.rlmModel

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@Suppress("PropertyName")
@RealmClass
open class User() : RealmModel {
    /**
     * Realm requires this key to be unique among stored users, so saving a second record with the
     * same id conflicts with the existing one.
     */
    @PrimaryKey var userId : String? = null
    var name : String? = null
    var email : String? = null
    var mobile : String? = null
    var master : String? = null
    var dateTime : String? = null
    var mobileVerified : String? = null
    var obdKey : String? = null
    var masterPassword : String? = null
    var deviceId : String? = null
    var loginDateTime : Long? = null
    var isLoggedIn : Boolean = false

    /**
     * This delegates to this() first, then overwrites every field. Note the parameter order:
     * obdKey comes before mobileVerified, which differs from the field order, so positional
     * callers must follow this list.
     */
    constructor(userId : String,
                name : String,
                email : String,
                mobile : String,
                master : String,
                dateTime : String,
                obdKey : String,
                mobileVerified : String,
                masterPassword : String,
                deviceId : String,
                loginDateTime : Long,
                isLoggedIn : Boolean) : this() {
        this.deviceId = deviceId
        this.userId = userId
        this.name = name
        this.email = email
        this.mobile = mobile
        this.master = master
        this.dateTime = dateTime
        this.obdKey = obdKey
        this.mobileVerified = mobileVerified
        this.masterPassword = masterPassword
        this.loginDateTime = loginDateTime
        this.isLoggedIn = isLoggedIn
    }
}
