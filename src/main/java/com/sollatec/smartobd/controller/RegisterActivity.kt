/*
 * Collects a user's name, mobile number, email and password, checks them locally, and sends a
 * registration request through RestAPIHelper. A successful reply either stores the user in Realm
 * and opens DashboardActivity at once, or opens an OTP dialog when the number still needs
 * verifying. That dialog's submit button calls validateOTP, which stores the user and opens the
 * dashboard when the code is accepted. The Realm instance is opened in onCreate and closed in
 * onDestroy, so every write in between shares it. While resumed, the activity listens on the bus
 * for SMS events that fill the OTP field, and the visible flag tracks that same window.
 */
package com.sollatec.smartobd.controller

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.squareup.otto.Subscribe
import com.sollatec.smartobd.R
import com.sollatec.smartobd.constants.Constants
import com.sollatec.smartobd.event.SMSReceivedEvent
import com.sollatec.smartobd.helper.BusProvider
import com.sollatec.smartobd.helper.ProductHelper
import com.sollatec.smartobd.helper.RestAPIHelper
import com.sollatec.smartobd.helper.VehicleHelper
import com.sollatec.smartobd.model.UserRegisterRequest
import com.sollatec.smartobd.model.UserRegisterResponse
import com.sollatec.smartobd.model.ValidateOTPRequest
import com.sollatec.smartobd.model.ValidateOTPResponse
import com.sollatec.smartobd.rlmModel.User
import com.sollatec.smartobd.utils.DialogUtility
import com.sollatec.smartobd.utils.Utils

import io.realm.Realm

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : AppCompatActivity() {

    /**
     * True only between onResume and onPause. registerUserProcess reads it with !!, which holds
     * because it starts as false and is only ever set to true or false.
     */
    private var visible: Boolean? = false

    private var mNameEdit: EditText? = null
    private var mMobileNoEdit: EditText? = null
    private var mEmailIdEdit: EditText? = null
    /**
     * Its text is sent as masterPassword in the register request and is also stored in the Realm
     * User.
     */
    private var mMasterPasswordEdit: EditText? = null
    /**
     * Assigned each time showOTPDialog builds a new dialog and null until then, so
     * onSMSReceivedEvent and the submit button reach it with safe calls.
     */
    private var otpEditText: EditText? = null

    private val TAG = RegisterActivity::class.java.simpleName

    /**
     * Holds the most recent OTP dialog. Both success paths dismiss it, but only if it is still
     * showing, before leaving for the dashboard.
     */
    var otpDialog: Dialog? = null

    /**
     * Opened with the default configuration in onCreate and closed in onDestroy. Network callbacks
     * that write to it return early once isDestroyed is true.
     */
    var mRealm: Realm? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Must be opened before any request is sent, since both success paths write through this
        // instance.
        mRealm = Realm.getDefaultInstance()

        initViews()

        // Asked at start-up so that an incoming OTP message can later arrive as an
        // SMSReceivedEvent.
        checkSMSPermission()

    }

    /**
     * The toolbar's home arrow just closes the screen. Any other item falls through to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initViews() {

        mNameEdit = findViewById(R.id.nameEdit)
        mMobileNoEdit = findViewById(R.id.mobileNoEdit)
        mEmailIdEdit = findViewById(R.id.emailIdEdit)
        mMasterPasswordEdit = findViewById(R.id.passwordEdit)

        val submitButton = findViewById<Button>(R.id.submitButton)

        submitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // Calling toString on a null safe-call result gives "null", not an empty string,
                // so these reads rely on initViews having found every field.
                val name = mNameEdit?.text.toString()
                val mobileNo = mMobileNoEdit?.text.toString()
                val emailId = mEmailIdEdit?.text.toString()
                val masterPassword = mMasterPasswordEdit?.text.toString()

                // Any failing check clears this flag. Every check still runs, so each invalid
                // field shows its own error.
                var flag = true

                // Checks run from the bottom field up, so the last requestFocus wins and focus
                // lands on the topmost invalid field. With an empty name and password "abc", both
                // fields get errors and focus ends on the name. A password needs at least six
                // characters, so "12345" fails and "123456" passes.
                if (TextUtils.isEmpty(masterPassword) || masterPassword.length < 6) {
                    flag = false
                    mMasterPasswordEdit?.error = getString(R.string.invalid_password_msg)
                    mMasterPasswordEdit?.requestFocus()
                }
                if(!Utils.isValidEmail(emailId)){
                    flag = false
                    mEmailIdEdit?.error = getString(R.string.invalid_email_id_msg)
                    mEmailIdEdit?.requestFocus()
                }
                // Only length is checked here: "98765" fails, while any ten or more characters
                // pass.
                if (TextUtils.isEmpty(mobileNo) || mobileNo.length < 10){
                    flag = false
                    mMobileNoEdit?.error = getString(R.string.invalid_mobile_no_msg)
                    mMobileNoEdit?.requestFocus()
                }
                if(TextUtils.isEmpty(name)) {
                    flag = false
                    mNameEdit?.error = getString(R.string.invalid_name_msg)
                    mNameEdit?.requestFocus()
                }

                // The request is sent only when all four checks pass.
                if (flag) {
                    registerUserProcess(name, mobileNo, emailId, masterPassword)
                }
            }
        })
    }

    /**
     * Sends the registration and routes the reply. Errors end in an alert, a verified number goes
     * straight to the dashboard, and anything else asks for an OTP.
     */
    private fun registerUserProcess(name: String, mobileNo: String, emailId: String, masterPassword: String) {

        val context = this@RegisterActivity

        // Without a connection no request is made. If the screen is not in the foreground it
        // returns silently; otherwise it clears any progress dialog and shows a no-internet alert.
        if (!Utils.isInternetAvailable(this@RegisterActivity)) {
            if (!visible!!) {
                return
            }
            DialogUtility.dismissProgressDialog()
            DialogUtility.showCustomAlertDialog(context,
                    getString(R.string.no_internet_title),
                    getString(R.string.no_internet_desc),
                    false, false, true)

            return
        }

        // This progress dialog stays up until one of the callback branches dismisses it.
        DialogUtility.showLoadingProgress(this@RegisterActivity, null,
                getString(R.string.sendingrequest), true)

        // The master field is "0" when ProductHelper already reports a master user and "1"
        // otherwise. A missing vehicle code is sent as an empty string.
        RestAPIHelper.registerUser(UserRegisterRequest(
                Utils.setAndGetAndroidID(this@RegisterActivity, null),
                "1",
                ProductHelper.getObdKey()!!,
                name,
                emailId,
                mobileNo,
                if (ProductHelper.isMasterUserPresent()) "0" else "1",
                VehicleHelper.getVehicleCode() ?: "",
                masterPassword)).enqueue(object : Callback<UserRegisterResponse> {
            override fun onResponse(call: Call<UserRegisterResponse>, response: Response<UserRegisterResponse>?) {
                // A reply that arrives after the activity is destroyed is dropped, so no dialog is
                // shown on a finished screen.
                if (isDestroyed) {
                    return
                }
                // A missing or non-2xx response shows the HTTP reason phrase when there is one,
                // and the stock connection message otherwise.
                if (response == null || !response.isSuccessful) {
                    DialogUtility.dismissProgressDialog()
                    DialogUtility.showCustomAlertDialog(context,
                            getString(R.string.connection_issue_title),
                            response?.raw()?.message()
                                    ?: getString(R.string.connection_issue_desc),
                            false, false, true)
                } else {

                    val registerResponse = response.body()

                    // The status string is parsed as an integer. Only 1 counts as success; any
                    // other value shows the server's description as an error.
                    val status = registerResponse.status!!.toInt()

                    if (status == 1) {


                        DialogUtility.dismissProgressDialog()

                        // Spaces are stripped and case is ignored, so "OK" and "o k" both match. A
                        // description other than Ok sends the user to OTP entry even on status 1.
                        if (registerResponse.description?.replace(" ", "")!!.equals("Ok", true)) {
                            // A mobileVerified value that Utils converts to 1 means no OTP is
                            // needed; otherwise the OTP dialog is shown.
                            if (Utils.getIntValueOfBooleanString(registerResponse.mobileVerified) == 1) {

                                try {
                                    // Saves the user synchronously. insertOrUpdate replaces a
                                    // stored User with the same primary key rather than adding a
                                    // second one.
                                    mRealm?.executeTransaction(object : Realm.Transaction {
                                        override fun execute(realm: Realm) {
                                            // The master flag prefers the server's value and falls
                                            // back to the same rule used in the request. A missing
                                            // dateTime is stored as an empty string.
                                            mRealm?.insertOrUpdate(User(
                                                    registerResponse.userId!!,
                                                    name,
                                                    emailId,
                                                    mobileNo,
                                                    registerResponse.master ?: if (ProductHelper.isMasterUserPresent()) "0" else "1",
                                                    registerResponse.dateTime ?: "",
                                                    ProductHelper.getObdKey()!!,
                                                    Utils.getIntValueOfBooleanString(registerResponse.mobileVerified ?: "false").toString(),
                                                    masterPassword,
                                                    Utils.setAndGetAndroidID(this@RegisterActivity, null),
                                                    Utils.getCurrentTimeMills(),
                                                    true
                                            ))
                                        }
                                    })

                                    // Runs only after the Realm write has returned, so the vehicle
                                    // code is not updated for a user that failed to save.
                                    ProductHelper.updateVehicleCode(VehicleHelper.getVehicleCode() ?: "")

                                    // The dialog may be absent here, because this branch is
                                    // reached without ever showing it.
                                    if (otpDialog != null) {
                                        if (otpDialog!!.isShowing) {
                                            otpDialog!!.dismiss()
                                        }
                                    }

                                    DialogUtility.dismissProgressDialog()

                                    val intent = Intent(this@RegisterActivity, DashboardActivity::class.java)
                                    startActivity(intent)
                                    // finish removes this screen, so Back from the dashboard does
                                    // not return to registration.
                                    finish()

                                } catch (e: IllegalArgumentException) {
                                    // Reached when the save or a step after it throws
                                    // IllegalArgumentException. The user stays on this screen and
                                    // sees the exception's message.
                                    DialogUtility.dismissProgressDialog()
                                    DialogUtility.showCustomAlertDialog(this@RegisterActivity,
                                            getString(R.string.error_title),
                                            e.message,
                                            false, false, true)
                                }

                            } else {
                                // userId is required here. It is carried into the OTP dialog so
                                // that validateOTP can send it and store it.
                                showOTPDialog(registerResponse.userId!!, name, emailId, mobileNo, masterPassword)
                            }
                        } else {
                            showOTPDialog(registerResponse.userId!!, name, emailId, mobileNo, masterPassword)
                        }


                    } else {
                        DialogUtility.dismissProgressDialog()

                        DialogUtility.showCustomAlertDialog(this@RegisterActivity,
                                getString(R.string.error_title),
                                registerResponse.description,
                                false, false, true)
                    }

                }
            }

            // Transport failures add the throwable's localized message to the stock connection
            // text.
            override fun onFailure(call: Call<UserRegisterResponse>, t: Throwable) {
                if (isDestroyed) {
                    return
                }
                DialogUtility.dismissProgressDialog()

                DialogUtility.showCustomAlertDialog(this@RegisterActivity,
                        getString(R.string.error_title),
                        getString(R.string.connection_issue_desc) + ": " + t.localizedMessage,
                        false, false, true)


            }
        })
    }

    /**
     * Sends the OTP typed in the dialog together with the userId from registration. Unlike
     * registerUserProcess it does not check visible, because its only caller is the dialog's
     * submit button.
     */
    private fun validateOTP(userId: String, name: String, emailId: String, mobileNo: String, otp: String, password: String) {

        val context = this@RegisterActivity

        if (!Utils.isInternetAvailable(this@RegisterActivity)) {
            DialogUtility.dismissProgressDialog()
            DialogUtility.showCustomAlertDialog(context,
                    getString(R.string.no_internet_title),
                    getString(R.string.no_internet_desc),
                    false, false, true)

            return
        }


        DialogUtility.showLoadingProgress(this@RegisterActivity, null,
                getString(R.string.validating_otp), true)

        // The OTP dialog stays open under the progress dialog, so a rejected code can be corrected
        // and submitted again.
        RestAPIHelper.validateOTP(ValidateOTPRequest(
                Utils.setAndGetAndroidID(this@RegisterActivity, null),
                "1",
                userId,
                otp)).enqueue(object : Callback<ValidateOTPResponse> {
            override fun onResponse(call: Call<ValidateOTPResponse>, response: Response<ValidateOTPResponse>?) {
                if (isDestroyed) {
                    return
                }
                if (response == null || !response.isSuccessful) {
                    DialogUtility.dismissProgressDialog()
                    DialogUtility.showCustomAlertDialog(context,
                            getString(R.string.connection_issue_title),
                            response?.raw()?.message()
                                    ?: getString(R.string.connection_issue_desc),
                            false, false, true)
                } else {

                    val otpResponse = response.body()

                    val status = otpResponse.status!!.toInt()

                    // On status 1 the same save-and-navigate sequence as a verified registration
                    // runs, but userId, master, dateTime and mobileVerified come from the OTP
                    // reply.
                    if (status == 1) {

                        try {
                            mRealm?.executeTransaction(object : Realm.Transaction {
                                override fun execute(realm: Realm) {
                                    mRealm?.insertOrUpdate(User(
                                            otpResponse.userId!!,
                                            name,
                                            emailId,
                                            mobileNo,
                                            otpResponse.master ?: if (ProductHelper.isMasterUserPresent()) "0" else "1",
                                            otpResponse.dateTime ?: "",
                                            ProductHelper.getObdKey()!!,
                                            Utils.getIntValueOfBooleanString(otpResponse.mobileVerified ?: "false").toString(),
                                            password,
                                            Utils.setAndGetAndroidID(this@RegisterActivity, null),
                                            Utils.getCurrentTimeMills(),
                                            true
                                    ))
                                }
                            })


                            ProductHelper.updateVehicleCode(VehicleHelper.getVehicleCode() ?: "")

                            if (otpDialog != null) {
                                if (otpDialog!!.isShowing) {
                                    otpDialog!!.dismiss()
                                }
                            }

                            DialogUtility.dismissProgressDialog()

                            val intent = Intent(this@RegisterActivity, DashboardActivity::class.java)
                            startActivity(intent)
                            finish()

                        } catch (e: IllegalArgumentException) {
                            DialogUtility.dismissProgressDialog()
                            DialogUtility.showCustomAlertDialog(this@RegisterActivity,
                                    getString(R.string.error_title),
                                    e.message,
                                    false, false, true)
                        }


                    } else {
                        // A rejected OTP shows the server's description, and the dialog is not
                        // dismissed.
                        DialogUtility.dismissProgressDialog()

                        DialogUtility.showCustomAlertDialog(this@RegisterActivity,
                                getString(R.string.error_title),
                                otpResponse.description,
                                false, false, true)
                    }

                }
            }

            override fun onFailure(call: Call<ValidateOTPResponse>, t: Throwable) {
                if (isDestroyed) {
                    return
                }
                DialogUtility.dismissProgressDialog()

                DialogUtility.showCustomAlertDialog(this@RegisterActivity,
                        getString(R.string.error_title),
                        getString(R.string.connection_issue_desc) + ": " + t.localizedMessage,
                        false, false, true)


            }

        })

    }

    /**
     * Builds a fresh dialog on every call and stores it in otpDialog and otpEditText, replacing
     * earlier references. The casts assume custom_validate_otp_dialog holds every view looked up
     * here.
     */
    fun showOTPDialog(userId: String, name: String, emailId: String, mobileNo: String, masterPassword: String) {
        otpDialog = Dialog(this@RegisterActivity)
        otpDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        otpDialog?.setContentView(R.layout.custom_validate_otp_dialog)
        // Taps outside the dialog don't close it, and the cancel button is hidden below.
        otpDialog?.setCanceledOnTouchOutside(false)

        val msg = otpDialog?.findViewById(R.id.msg) as TextView
        msg.text = getString(R.string.otp_message_desc)

        val title = otpDialog?.findViewById(R.id.title) as TextView
        title.text = getString(R.string.verify_mobile_number)

        val errorIcon = otpDialog?.findViewById(R.id.error_icon) as ImageView
        errorIcon.visibility = View.GONE


        val cancelBtn = otpDialog?.findViewById(R.id.cancel_btn_id) as Button
        cancelBtn.visibility = View.GONE

        val okButton = otpDialog?.findViewById(R.id.ok_btn_id) as Button
        otpEditText = otpDialog?.findViewById(R.id.otpEditText) as EditText

        val checkImage = otpDialog?.findViewById(R.id.checkImg) as ImageView
        otpEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // The tick turns blue at six or more characters, but it is only a hint. Submit accepts
            // any non-empty text, so "1234" is still sent.
            override fun afterTextChanged(s: Editable) {
                if (s.length >= 6) {
                    checkImage.setImageResource(R.drawable.ic_done_blue_24dp)
                } else {
                    checkImage.setImageResource(R.drawable.ic_done_light_grey_24dp)
                }

            }
        })

        okButton.text = getString(R.string.submit)
        okButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (TextUtils.isEmpty(otpEditText?.text.toString())) {
                    otpEditText?.error = getString(R.string.please_enter_valid_number)
                    otpEditText?.requestFocus()
                } else {
                    // The values captured from registration are passed through together with the
                    // typed OTP.
                    validateOTP(userId, name, emailId, mobileNo, otpEditText?.text.toString(), masterPassword)
                }
            }
        })
        Utils.setDialogAnimation(otpDialog, 0)
        otpDialog?.show()

    }

    /**
     * A request is made only when neither READ_SMS nor RECEIVE_SMS is granted, so holding either
     * one is treated as enough.
     */
    private fun checkSMSPermission() {
        if (ActivityCompat.checkSelfPermission(this@RegisterActivity, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this@RegisterActivity, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Cant read SMS... requesting persmission")
            requestSMSPermission(Constants.REQUEST_SMS_READ)

        } else {
            Log.i(TAG, "Can read SMS")
        }
    }

    /**
     * The permission list comes from Constants.PERMISSIONS_SMS, and requestCode identifies this
     * request in the system's result callback.
     */
    private fun requestSMSPermission(requestCode: Int) {
        ActivityCompat.requestPermissions(this@RegisterActivity,
                Constants.PERMISSIONS_SMS,
                requestCode)

    }

    /**
     * The bus delivers this only while the activity is registered, between onResume and onPause.
     * It fills the OTP field when the dialog is showing and leaves submitting to the user.
     */
    @Subscribe
    fun onSMSReceivedEvent(smsReceivedEvent: SMSReceivedEvent) {
        Log.i(TAG, "SMSReceivedEvent: " + smsReceivedEvent.data)

        if (otpDialog != null) {
            if (otpDialog!!.isShowing) {
                otpEditText?.setText(smsReceivedEvent.data)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here pairs with the register in onResume, so the activity holds one bus
        // registration per resume.
        visible = false
        BusProvider.getInstance().unregister(this@RegisterActivity)
    }

    override fun onResume() {
        super.onResume()
        visible = true
        BusProvider.getInstance().register(this@RegisterActivity)
    }

    /**
     * Closing before super.onDestroy releases the Realm opened in onCreate. Late callbacks check
     * isDestroyed and so don't touch it afterward.
     */
    override fun onDestroy() {
        mRealm?.close()
        super.onDestroy()
    }
}
