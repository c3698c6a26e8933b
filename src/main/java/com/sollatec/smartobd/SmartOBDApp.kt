/*
 * Sets up process-wide libraries once, when the application starts: Firebase, a default
 * Calligraphy font applied through the fontPath attribute, and an encrypted default Realm
 * configuration that later default Realm instances use.
 */
package com.sollatec.smartobd

import android.app.Application
import com.google.firebase.FirebaseApp
import com.sollatec.smartobd.constants.Constants.BYTE_KEY_LENGTH
import com.sollatec.smartobd.constants.Constants.CONSOLE_PASSWORD_KEY
import com.sollatec.smartobd.utils.Utils

import io.realm.Realm
import io.realm.RealmConfiguration

import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class SmartOBDApp:Application(){

    /**
     * Must be raised whenever the Realm model classes change, or opening the existing file with
     * the new schema fails.
     */
    val REALM_SCHEMA_VERSION = 1L
    val REALM_SCHEMA_NAME = "app.realm"

    override fun onCreate() {
        super.onCreate()

        // Options come from the google_app_id, google_api_key, project_id and gcm_defaultSenderId strings
        FirebaseApp.initializeApp(this)

        CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/robotoslab_regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build())

        // The Realm file is stored under the name given by REALM_SCHEMA_NAME
        Realm.init(this)
        // Realm.init must run before this. The key is BYTE_KEY_LENGTH (64) bytes built from
        // CONSOLE_PASSWORD_KEY, which is the length Realm requires, and the same key must be used
        // on every start to reopen the file.
        Realm.setDefaultConfiguration(RealmConfiguration.Builder()
                .schemaVersion(REALM_SCHEMA_VERSION)
                .name(REALM_SCHEMA_NAME)
                .encryptionKey(Utils.getByteFromString(CONSOLE_PASSWORD_KEY, BYTE_KEY_LENGTH))
                .build())
    }

}
