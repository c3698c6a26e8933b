/*
 * Takes an OBD product key, typed in or scanned from a QR code, and checks it against the REST
 * API. An accepted key's product and its users are saved to Realm in a background transaction, and
 * the app then moves to the next screen. That screen depends on the stored vehicle code, whether
 * its commands are loaded, the user type and the login state. The boolean extra "data" selects
 * recheck mode: without it the app is reset first; with it the stored key is resubmitted
 * automatically and the logged-in user's session is carried over. A Realm instance is opened in
 * onCreate and closed in onDestroy.
 */
package com.sollatec.smartobd.controller

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import com.google.zxing.integration.android.IntentIntegrator
import com.sollatec.smartobd.R
import com.sollatec.smartobd.helper.ProductHelper
import com.sollatec.smartobd.helper.RestAPIHelper
import com.sollatec.smartobd.helper.VehicleHelper
import com.sollatec.smartobd.model.ProductDetailsResponse
import com.sollatec.smartobd.model.ProductRequest
import com.sollatec.smartobd.rlmModel.Product
import com.sollatec.smartobd.rlmModel.User
import com.sollatec.smartobd.utils.DialogUtility
import com.sollatec.smartobd.utils.Utils
import com.sollatec.smartobd.view.WaveFormView
import io.realm.Realm
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProductKeyActivity : AppCompatActivity() {

    /**
     * Opened in onCreate and used only to start the async write in storeProductDetails.
     */
    private var mRealm: Realm? = null
    private var productKeyEdit: EditText? = null
    private var waveFormView: WaveFormView? = null

    /**
     * True when the activity is launched to re-validate a stored key. It changes four things:
     * whether resetApp runs at start, automatic resubmission, carrying over the login, and a reset
     * when the server rejects the key.
     */
    private var recheckKey: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_product_key)

        mRealm = Realm.getDefaultInstance()

        recheckKey = intent.getBooleanExtra("data", false)

        // On a normal start all stored app state is wiped before the views are set up.
        if (!recheckKey) {
            ProductHelper.resetApp()
        }

        initViews()

        // initViews must run first, because the stored key is written into productKeyEdit and then
        // read back from the field to be submitted.
        if (recheckKey) {
            if (!TextUtils.isEmpty(ProductHelper.getObdKey())) {
                if (productKeyEdit != null) {
                    productKeyEdit!!.setText(ProductHelper.getObdKey())
                }
                getProductDetails(productKeyEdit?.text.toString())
            }
        }
    }

    private fun initViews() {
        val submitButton = findViewById<Button>(R.id.submitButton)
        val scanQRButton = findViewById<ImageButton>(R.id.scanQRButton)
        productKeyEdit = findViewById(R.id.productKeyEdit)
        waveFormView = findViewById(R.id.waveFormView)

        if (waveFormView != null) {
            waveFormView!!.visibility = View.GONE
        }

        submitButton.setOnClickListener {
            // A missing field is treated like an empty one, so the request is only sent when there
            // is a non-empty key.
            if (TextUtils.isEmpty(if (productKeyEdit == null) "" else productKeyEdit!!.text)) {
                if (productKeyEdit != null) {
                    productKeyEdit!!.error = getString(R.string.invalid_product_key)
                }
            } else {
                getProductDetails(productKeyEdit?.text.toString())
            }
        }

        // Starts a ZXing scan. Its result comes back through onActivityResult, which only fills in
        // the field and does not submit it.
        scanQRButton.setOnClickListener {
            val scanIntegrator = IntentIntegrator(this)
            scanIntegrator.setOrientationLocked(false)
            scanIntegrator.initiateScan()
        }
    }

    /**
     * The intent starts with SelectVehicleActivity as its target; setClass only changes the
     * target, so the "key" extra is kept for every destination. For example, with a vehicle code
     * stored, its commands loaded, user type "agent" and no recheck, it goes to TestModeActivity.
     * With no vehicle code, it goes to vehicle selection. finish() removes this screen from the
     * back stack.
     */
    private fun openNextActivity() {
        val intent = Intent(this@ProductKeyActivity, SelectVehicleActivity::class.java).apply {
            putExtra("key", "Kotlin")
        }
        if (TextUtils.isEmpty(VehicleHelper.getVehicleCode())) {
            intent.setClass(this@ProductKeyActivity, SelectVehicleActivity::class.java)
        } else {
            if (VehicleHelper.isCommandsForVehicleLoaded()) {
                // User types are compared without regard to case, so "User" and "USER" take this
                // branch too.
                if (ProductHelper.getUserType().equals("user", ignoreCase = true)) {
                    if (!ProductHelper.isUserLoggedIn()) {
                        intent.setClass(this@ProductKeyActivity, RegisterActivity::class.java)
                    } else {
                        intent.setClass(this@ProductKeyActivity, DashboardActivity::class.java)
                    }
                } else if (ProductHelper.getUserType().equals("agent", ignoreCase = true)) {
                    // An agent gets the register-or-dashboard routing only when rechecking while
                    // the dashboard is in the foreground; otherwise an agent goes to test mode.
                    if (recheckKey && Utils.isDashboardForeground(this@ProductKeyActivity)) {
                        if (!ProductHelper.isUserLoggedIn()) {
                            intent.setClass(this@ProductKeyActivity, RegisterActivity::class.java)
                        } else {
                            intent.setClass(this@ProductKeyActivity, DashboardActivity::class.java)
                        }
                    } else {
                        intent.setClass(this@ProductKeyActivity, TestModeActivity::class.java)
                    }
                } else {
                    // An unrecognised user type is reported with a toast and sent back to vehicle
                    // selection.
                    Utils.showToast(this@ProductKeyActivity, "Unknown User Type", Toast.LENGTH_LONG)
                    intent.setClass(this@ProductKeyActivity, SelectVehicleActivity::class.java)
                }
            } else {
                intent.setClass(this@ProductKeyActivity, SelectVehicleActivity::class.java)
            }
        }
        startActivity(intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data == null) {
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            // parseActivityResult returns null for results that are not from the scanner, which
            // then go to super. Null contents, as when the scan is cancelled, leave the field
            // unchanged.
            val scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            if (scanningResult == null) {
                super.onActivityResult(requestCode, resultCode, data)
            } else if (scanningResult.contents != null) {
                val barcodeValue = scanningResult.contents
                if (productKeyEdit != null) {
                    productKeyEdit!!.setText(barcodeValue)
                }

            }
        }
    }

    /**
     * While a request is in flight, the key field, the scan button and the submit button are
     * disabled, so no second lookup can start until this one ends.
     */
    private fun showHideLoadingWaveView(show: Boolean) {
        if (waveFormView != null) {
            waveFormView!!.visibility = if (show) View.VISIBLE else View.GONE
        }
        productKeyEdit?.isEnabled = !show
        findViewById<ImageButton>(R.id.scanQRButton).isEnabled = !show
        findViewById<Button>(R.id.submitButton).isEnabled = !show
    }

    /**
     * Sends the device's Android ID, the fixed value "1" and the key. Status 1 passes the response
     * on to storeProductDetails, which hides the loading view itself. Any other status shows the
     * server's description, or a generic text if it is empty. A non-success HTTP reply shows the
     * HTTP message, and a transport failure shows the throwable's message.
     */
    private fun getProductDetails(obdKey: String) {
        if (Utils.isInternetAvailable(this@ProductKeyActivity)) {
            showHideLoadingWaveView(true)

            RestAPIHelper.getProductDetails(ProductRequest(Utils.setAndGetAndroidID(this@ProductKeyActivity, null), "1", obdKey))
                    .enqueue(
                            object : Callback<ProductDetailsResponse> {
                                override fun onResponse(call: Call<ProductDetailsResponse>, response: Response<ProductDetailsResponse>?) {

                                    if (response != null && response.isSuccessful) {
                                        val productDetailsResponse = response.body()

                                        // The status comes as a string; only a value that parses
                                        // to 1 counts as acceptance.
                                        if (Integer.parseInt(productDetailsResponse.status) == 1) {
                                            storeProductDetails(productDetailsResponse)
                                        } else {
                                            showHideLoadingWaveView(false)

                                            DialogUtility.showCustomAlertDialog(
                                                    this@ProductKeyActivity,
                                                    getString(R.string.oops),
                                                    if (!TextUtils.isEmpty(productDetailsResponse.description))
                                                        productDetailsResponse.description
                                                    else
                                                        getString(R.string.error_desc),
                                                    false, false, true)

                                            // In recheck mode a rejected key also clears stored
                                            // state, so an invalidated key does not stay in use.
                                            if (recheckKey) {
                                                ProductHelper.resetApp()
                                            }
                                        }

                                    } else {
                                        showHideLoadingWaveView(false)

                                        val errorMessage = getString(R.string.connection_issue_desc)
                                        DialogUtility.showCustomAlertDialog(
                                                this@ProductKeyActivity,
                                                getString(R.string.connection_issue_title),
                                                if (response != null) response.raw().message() else errorMessage,
                                                false, false, true)
                                    }

                                }

                                override fun onFailure(call: Call<ProductDetailsResponse>, t: Throwable) {
                                    showHideLoadingWaveView(false)

                                    DialogUtility.showCustomAlertDialog(
                                            this@ProductKeyActivity,
                                            getString(R.string.error_title),
                                            getString(R.string.connection_issue_desc) + ": " + t.localizedMessage,
                                            false, false, true)
                                }
                            })

        } else {
            showHideLoadingWaveView(false)
            DialogUtility.showCustomAlertDialog(this@ProductKeyActivity, getString(R.string.no_internet_title), getString(R.string.no_internet_desc), false, false, true)
        }
    }

    /**
     * The whole write runs in one background Realm transaction. The success callback hides the
     * loading view and calls openNextActivity, so routing reads the newly stored product. The
     * error callback hides the loading view and shows the exception's message.
     */
    private fun storeProductDetails(productDetailsResponse: ProductDetailsResponse) {
        if (mRealm != null) {
            mRealm!!.executeTransactionAsync(
                    { realm ->

                        Log.d("ProductKey", "storeProductDetails Product = " + productDetailsResponse.obdKey
                                + " VCode=" + productDetailsResponse.vehicleCode)

                        // insert product details in database
                        realm.insertOrUpdate(
                                Product(
                                        productDetailsResponse.obdKey,
                                        productDetailsResponse.vehicleCode,
                                        productDetailsResponse.dateTime,
                                        productDetailsResponse.userType,
                                        Utils.getIntValueOfBooleanString(productDetailsResponse.registered!!),
                                        productDetailsResponse.registeredDateTime,
                                        productDetailsResponse.obdMacAddress,
                                        productDetailsResponse.obdName
                                )
                        )

                        // userModels is optional; without it, only the product record is written.
                        if (productDetailsResponse.userModels != null) {
                            // The logged-in user is read through the transaction's own realm
                            // before any user record is overwritten, so the old session values are
                            // still there to copy.
                            val loggedInUser = ProductHelper.getLoggedInUser(realm)

                            for (userModel in productDetailsResponse.userModels!!) {
                                // insert user details from above product
                                // master in 1 for true & 0 for false
                                val user = User(
                                        userModel.userId!!,
                                        userModel.name ?: "",
                                        userModel.email ?: "",
                                        userModel.mobile ?: "",
                                        Utils.getIntValueOfBooleanString(userModel.master ?: "false").toString(),
                                        userModel.dateTime ?: "",
                                        productDetailsResponse.obdKey!!,
                                        Utils.getIntValueOfBooleanString(userModel.mobileVerified ?: "false").toString(),
                                        userModel.masterPassword ?: "",
                                        userModel.deviceId ?: "",
                                        0,
                                        false)

                                // In recheck mode, the user whose id exactly matches
                                // (case-sensitive) the logged-in user keeps the login flag, login
                                // time and device id. Every other user is saved with the values
                                // built above.
                                if (recheckKey &&
                                        loggedInUser != null
                                        && loggedInUser.isLoggedIn
                                        && loggedInUser.userId.equals(user.userId, ignoreCase = false)) {
                                    user.isLoggedIn = true
                                    user.loginDateTime = loggedInUser.loginDateTime
                                    user.deviceId = loggedInUser.deviceId
                                }

                                Log.d("ProductKey", "storeProductDetails User = ${userModel.userId!!}, ${userModel.name
                                        ?: ""}, ${userModel.email
                                        ?: ""}, ${userModel.mobile ?: ""}")

                                realm.insertOrUpdate(user)
                            }
                        }
                    },
                    {
                        // Realm runs these callbacks on the thread that started the transaction,
                        // here the main thread, so the views can be changed directly.
                        showHideLoadingWaveView(false)
                        openNextActivity()
                    }
            ) { error ->
                showHideLoadingWaveView(false)
                DialogUtility.showCustomAlertDialog(
                        this@ProductKeyActivity,
                        getString(R.string.error_title),
                        error.message,
                        false, false, true)
            }
        }
    }

    /**
     * Closes the instance opened in onCreate; the async transaction uses its own realm.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mRealm != null) {
            mRealm!!.close()
        }
    }

}
