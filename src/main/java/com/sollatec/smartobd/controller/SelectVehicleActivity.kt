/*
 * Lets the user pick a vehicle through three chained spinners (manufacturer, then model, then
 * fuel), then downloads that vehicle's OBD commands and opens the next screen. On create it clears
 * stored vehicles, commands and two preferences, requests the vehicle list over Retrofit, writes
 * it to Realm asynchronously and fills the manufacturer spinner from Realm. Each spinner's
 * selection rebuilds the next one from Realm, and only a real fuel choice enables the two buttons.
 * A button press first flags the chosen row in Realm, then fetches and stores its commands and
 * only then starts the chosen activity. One Realm instance, opened in onCreate and closed in
 * onDestroy, serves every query.
 */
package com.sollatec.smartobd.controller

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import com.sollatec.smartobd.R
import com.sollatec.smartobd.helper.ProductHelper
import com.sollatec.smartobd.helper.RestAPIHelper
import com.sollatec.smartobd.helper.VehicleHelper
import com.sollatec.smartobd.model.CommandOBDRequest
import com.sollatec.smartobd.model.CommandOBDResponse
import com.sollatec.smartobd.model.CommandModel
import com.sollatec.smartobd.model.VehicleModel
import com.sollatec.smartobd.model.VehicleRequest
import com.sollatec.smartobd.model.VehiclesResponse
import com.sollatec.smartobd.rlmModel.CommandOBD
import com.sollatec.smartobd.rlmModel.Vehicle
import com.sollatec.smartobd.utils.DialogUtility
import com.sollatec.smartobd.utils.Utils

import io.realm.Realm
import io.realm.RealmResults

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectVehicleActivity : AppCompatActivity() {

    /**
     * Opened in onCreate and closed in onDestroy; all queries and the synchronous transaction
     * below use this UI-thread instance, so nothing may touch it after onDestroy.
     */
    private var mRealm: Realm? = null
    private var mManufacturerAdapter: ArrayAdapter<String>? = null
    private var mModelAdapter: ArrayAdapter<String>? = null
    private var mFuelAdapter: ArrayAdapter<String>? = null
    private var mManufacturerSpinner: Spinner? = null
    private var mModelSpinner: Spinner? = null
    private var mFuelSpinner: Spinner? = null
    /**
     * Rows behind the fuel spinner, one per distinct fuel for the current manufacturer and model;
     * spinner position p maps to row p - 1 because position 0 holds the placeholder, and
     * setSelectedVehicle depends on that mapping.
     */
    private var mFuelResults: RealmResults<Vehicle>? = null
    /**
     * Set only when a stored vehicle code matches a downloaded row for a "user"; while non-null,
     * the spinner listeners pass its model and fuel down the cascade so each level preselects
     * them.
     */
    private var mSelectedVehicle: Vehicle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_vehicle)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        mRealm = Realm.getDefaultInstance()
        initViews()
        // Runs after initViews, which only starts the vehicle request and does not wait for its
        // result.
        deleteSelectedVehicleData()
    }

    private fun initViews() {
        val registerButton = findViewById<Button>(R.id.registerButton)
        val testModeButton = findViewById<Button>(R.id.testModeButton)
        mManufacturerSpinner = findViewById(R.id.manufacturerSpinner)
        mModelSpinner = findViewById(R.id.modelSpinner)
        mFuelSpinner = findViewById(R.id.fuelTypeSpinner)

        // Both buttons call setSelectedVehicle before loadVehicleOBDCommands, so the chosen row is
        // flagged in Realm before the command fetch; they are enabled only while the fuel spinner
        // is past position 0, which keeps the index in setSelectedVehicle at zero or above.
        testModeButton.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                setSelectedVehicle()
                val intent = Intent(this@SelectVehicleActivity, TestModeActivity::class.java)
                loadVehicleOBDCommands(intent)
            }
        })

        registerButton.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                setSelectedVehicle()
                val intent = Intent()
                // The destination is decided by login state at click time, matching the label that
                // onResume puts on this button.
                if (!ProductHelper.isUserLoggedIn()) {
                    intent.setClass(this@SelectVehicleActivity, RegisterActivity::class.java)
                } else {
                    intent.setClass(this@SelectVehicleActivity, DashboardActivity::class.java)
                }
                loadVehicleOBDCommands(intent)
            }
        })

        // Start of the cascade: each time loadManufacturers installs an adapter and selection,
        // this rebuilds the model spinner, whose listener rebuilds the fuel spinner. With
        // mSelectedVehicle set, its model name is passed so loadModels preselects it; otherwise
        // the model spinner starts at the placeholder.
        mManufacturerSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (mSelectedVehicle == null) {
                    loadModels(parent.getItemAtPosition(position).toString(), null)
                } else {
                    loadModels(parent.getItemAtPosition(position).toString(), mSelectedVehicle!!.model)
                }
            }
        }

        mModelSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}

            // The manufacturer comes from the other spinner's current item, so the fuel query
            // always pairs this model with whatever manufacturer is shown now; with
            // mSelectedVehicle set its fuel is passed for preselection.
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (mSelectedVehicle == null) {
                    loadFuels(
                        mManufacturerSpinner?.selectedItem.toString(),
                        parent.getItemAtPosition(position).toString(),
                        null
                    )
                } else {
                    loadFuels(
                        mManufacturerSpinner?.selectedItem.toString(),
                        parent.getItemAtPosition(position).toString(),
                        mSelectedVehicle!!.fuel
                    )
                }
            }
        }

        mFuelSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Position 0 is the "select" placeholder, so both buttons stay disabled until a
                // real fuel is chosen; each rebuild of the fuel spinner without a preselected fuel
                // lands on 0 and disables them again.
                if (position > 0) {
                    testModeButton.isEnabled = true
                    registerButton.isEnabled = true
                } else {
                    testModeButton.isEnabled = false
                    registerButton.isEnabled = false
                }
            }
        }

        when {
            // Matching ignores case, so "Agent" shows the test mode button like "agent"; any type
            // other than these two gets a toast and the button hidden.
            ProductHelper.getUserType().equals("user", true) -> testModeButton.visibility =
                    View.GONE
            ProductHelper.getUserType().equals("agent", true) -> testModeButton.visibility =
                    View.VISIBLE
            else -> {
                Utils.showToast(this, "Unknown User Type", Toast.LENGTH_LONG)
                testModeButton.visibility = View.GONE
            }
        }
        loadVehicleList()
    }

    override fun onResume() {
        super.onResume()
        // Re-evaluated on every resume, so the label follows a login that happened in another
        // screen.
        if (!ProductHelper.isUserLoggedIn()) {
            findViewById<Button>(R.id.registerButton).setText(R.string.register_now)
        } else {
            findViewById<Button>(R.id.registerButton).setText(R.string.dashboard)
        }
    }

    private fun loadVehicleList() {
        // Without connectivity no request is made and an alert is shown, leaving all three
        // spinners empty.
        if (Utils.isInternetAvailable(this)) {
            DialogUtility.showLoadingProgress(
                this,
                null,
                getString(R.string.loading),
                false
            )
            // The request carries the value returned by Utils.setAndGetAndroidID together with the
            // fixed second argument; the callback runs later, after the call completes.
            RestAPIHelper.getVehicles(VehicleRequest(Utils.setAndGetAndroidID(this@SelectVehicleActivity, null), "1"))
                .enqueue(object : Callback<VehiclesResponse> {

                    override fun onResponse(
                        call: Call<VehiclesResponse>,
                        response: Response<VehiclesResponse>?
                    ) {
                        // The activity may be destroyed before the response arrives; returning
                        // here keeps the callback off the closed Realm and away from dialogs on a
                        // dead window.
                        if (isDestroyed) {
                            return
                        }
                        if (response != null && response.isSuccessful) {
                            val results = response.body()
                            DialogUtility.dismissProgressDialog()
                            // A null list and an empty list both take the "no result" branch; only
                            // a non-empty list is stored, so the spinners are filled only after a
                            // successful store.
                            if (results.vehicleModels != null && results.vehicleModels?.size != 0) {
                                storeVehicleList(results.vehicleModels)
                            } else {
                                DialogUtility.showCustomAlertDialog(
                                    this@SelectVehicleActivity,
                                    getString(R.string.oops),
                                    getString(R.string.no_result_desc),
                                    false,
                                    false,
                                    true
                                )
                            }
                        } else {
                            DialogUtility.dismissProgressDialog()
                            // A null response keeps the generic text; a non-null but unsuccessful
                            // one shows the HTTP reason phrase from the raw response instead, such
                            // as "Not Found" for a 404.
                            var errorMsg = getString(R.string.connection_issue_desc)
                            if (response != null) {
                                errorMsg = response.raw().message()
                            }
                            DialogUtility.showCustomAlertDialog(
                                this@SelectVehicleActivity,
                                getString(R.string.connection_issue_title),
                                errorMsg, false, false, true)
                        }
                    }

                    // Reached on network errors or when the body cannot be converted; the
                    // throwable's localized message is appended after a colon.
                    override fun onFailure(call: Call<VehiclesResponse>, t: Throwable) {
                        if (isDestroyed) {
                            return
                        }
                        DialogUtility.dismissProgressDialog()
                        DialogUtility.showCustomAlertDialog(
                            this@SelectVehicleActivity,
                            getString(R.string.error_title),
                            getString(R.string.connection_issue_desc) + ": " + t.localizedMessage,
                            false,
                            false,
                            true
                        )
                    }
                })
        } else {
            DialogUtility.dismissProgressDialog()
            DialogUtility.showCustomAlertDialog(
                this,
                getString(R.string.no_internet_title),
                getString(R.string.no_internet_desc),
                false,
                false,
                true
            )
        }
    }

    private fun storeVehicleList(vehicleModels: List<VehicleModel>?) {
        // The write block runs on a Realm background thread with its own realm argument, so it
        // must not use mRealm; insertOrUpdate replaces an existing row that shares a primary key
        // instead of failing on the duplicate.
        mRealm?.executeTransactionAsync(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                vehicleModels?.let {
                    for (vehicle in it) {
                        realm.insertOrUpdate(
                            Vehicle(vehicle.manufacturer, vehicle.model, vehicle.fuel, vehicle.vehicleCode, vehicle.obdType, vehicle.dateTime)
                        )
                    }
                }
            }
        }, object : Realm.Transaction.OnSuccess {
            // OnSuccess is delivered back on the thread that started the transaction, which is why
            // mRealm can be queried here. Only a "user" with a non-empty stored vehicle code whose
            // row exists gets the locked preselection; every other case gets an open manufacturer
            // list.
            override fun onSuccess() {
                if (!TextUtils.isEmpty(ProductHelper.getVehicleCode()) && ProductHelper.getUserType().equals("user", true)) {
                    val vehicle = mRealm!!.where(Vehicle::class.java)
                        .equalTo("vehicleCode", ProductHelper.getVehicleCode())
                        .findFirst()
                    if (vehicle != null) {
                        setExistingSelectedVehicle(vehicle)
                    } else {
                        loadManufacturers(null)
                    }
                } else {
                    loadManufacturers(null)
                }
            }
        }, object : Realm.Transaction.OnError {
            override fun onError(error: Throwable) {
                DialogUtility.showCustomAlertDialog(
                    this@SelectVehicleActivity,
                    getString(R.string.error_title),
                    error.message,
                    false,
                    false,
                    true
                )
            }
        })

    }

    private fun loadManufacturers(manufacturerName: String?) {
        // One row per distinct manufacturer; the placeholder goes first, so a match at index i is
        // selected at i + 1. Example: rows Audi and BMW with name "bmw" give [select, Audi, BMW]
        // and position 2; a null or unmatched name leaves position 0.
        val results = mRealm!!.where(Vehicle::class.java)
            .distinctValues("manufacturer")
            .findAll()
        val list = ArrayList<String?>()
        var position = 0
        list.add(getString(R.string.select))
        if (results.size > 0) {
            for (i in results.indices) {
                list.add(results[i]?.manufacturer!!)
                if (!TextUtils.isEmpty(manufacturerName) && manufacturerName.equals(results[i]?.manufacturer!!, true)) {
                    position = i + 1
                }
            }
        }
        mManufacturerAdapter =
                ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, list)
        mManufacturerSpinner?.adapter = mManufacturerAdapter
        // Setting the selection triggers the manufacturer listener, which continues the cascade
        // into loadModels.
        mManufacturerSpinner?.setSelection(position)
    }

    private fun loadModels(manufacturer: String, modelName: String?) {
        // Same placeholder-plus-distinct-values pattern, filtered by the manufacturer text; when
        // the manufacturer spinner shows the placeholder, that placeholder text is what gets
        // filtered on.
        val results = mRealm!!.where(Vehicle::class.java)
            .equalTo("manufacturer", manufacturer)
            .distinctValues("model")
            .findAll()
        val list = ArrayList<String?>()
        var position = 0
        list.add(getString(R.string.select))
        if (results.size > 0) {
            for (i in results.indices) {
                list.add(results[i]?.model!!)
                if (!TextUtils.isEmpty(modelName) && modelName.equals(results[i]?.model!!, true)) {
                    position = i + 1
                }
            }
        }
        mModelAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, list)
        mModelSpinner?.adapter = mModelAdapter
        mModelSpinner?.setSelection(position)
    }

    private fun loadFuels(manufacturer: String, model: String, fuelName: String?) {
        // Kept in a field rather than a local because setSelectedVehicle later indexes into these
        // same rows by the fuel spinner position.
        mFuelResults =
            mRealm!!.where(Vehicle::class.java).equalTo("manufacturer", manufacturer)
                .equalTo("model", model)
                .distinctValues("fuel").findAll()
        val list = ArrayList<String?>()
        var position = 0
        list.add(getString(R.string.select))
        if (mFuelResults!!.size > 0) {
            for (i in mFuelResults!!.indices) {
                list.add(mFuelResults!![i]?.fuel!!)
                if (!TextUtils.isEmpty(fuelName) && fuelName.equals(mFuelResults!![i]?.fuel!!, true)) {
                    position = i + 1
                }
            }
        }
        mFuelAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, list)
        mFuelSpinner?.adapter = mFuelAdapter
        mFuelSpinner?.setSelection(position)
    }

    private fun setSelectedVehicle() {
        // Spinner position 0 is the "select" placeholder, hence the offset
        val selectedVehicle = mFuelResults!![mFuelSpinner!!.selectedItemPosition - 1]
        // Every stored vehicle is updated in one synchronous transaction on the UI thread: rows
        // whose vehicleCode equals the chosen one ignoring case get isSelected true and all others
        // false, so an earlier selection is cleared in the same step.
        val existingVehicles = mRealm!!.where(Vehicle::class.java).findAll()
        mRealm!!.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                for (vehicle in existingVehicles) {
                    vehicle.isSelected = vehicle.vehicleCode.equals(selectedVehicle!!.vehicleCode, true)
                }
            }
        })
        // Logged after the transaction, so the printed row is the one just flagged.
        Log.d(
            "SelectVehicle", "SelectedVehicle=" + selectedVehicle!!.vehicleCode +
                    " Manuf=" + selectedVehicle.manufacturer + " Model=" + selectedVehicle.model +
                    " Fuel=" + selectedVehicle.fuel + " ObdType=" + selectedVehicle.obdType
        )
    }

    /**
     * Preselection goes through the normal cascade starting at the manufacturer, with model and
     * fuel supplied later by the listeners from mSelectedVehicle; disabling the spinners stops the
     * user changing it, while programmatic selections still apply.
     */
    private fun setExistingSelectedVehicle(vehicle: Vehicle) {
        mSelectedVehicle = vehicle
        loadManufacturers(mSelectedVehicle!!.manufacturer)
        mManufacturerSpinner?.isEnabled = false
        mModelSpinner?.isEnabled = false
        mFuelSpinner?.isEnabled = false
    }

    private fun loadVehicleOBDCommands(intent: Intent) {
        // With no vehicle code from VehicleHelper the method returns silently, so the button press
        // neither navigates nor shows a message.
        if (TextUtils.isEmpty(VehicleHelper.getVehicleCode())) {
            return
        }
        if (Utils.isInternetAvailable(this)) {
            DialogUtility.showLoadingProgress(
                this,
                null,
                getString(R.string.loading),
                false
            )
            // The intent is carried through to storeCommands and started only after the commands
            // are stored, so the next screen never opens before its commands are in Realm.
            RestAPIHelper.getOBDCommands(CommandOBDRequest(VehicleHelper.getVehicleCode()!!))
                .enqueue(object : Callback<CommandOBDResponse> {

                    override fun onResponse(
                        call: Call<CommandOBDResponse>,
                        response: Response<CommandOBDResponse>?
                    ) {
                        // Same guard as the vehicle request: a destroyed activity ignores the late
                        // response.
                        if (isDestroyed) {
                            return
                        }
                        if (response != null && response.isSuccessful) {
                            val obdCommands = response.body()
                            DialogUtility.dismissProgressDialog()
                            // A missing or empty command list shows "no result" and keeps the user
                            // on this screen without navigating.
                            if (obdCommands.commandModels != null && obdCommands.commandModels?.size != 0) {
                                storeCommands(obdCommands.commandModels, intent)
                            } else {
                                DialogUtility.showCustomAlertDialog(
                                    this@SelectVehicleActivity,
                                    getString(R.string.oops),
                                    getString(R.string.no_result_desc),
                                    false,
                                    false,
                                    true
                                )
                            }
                        } else {
                            DialogUtility.dismissProgressDialog()
                            // As in loadVehicleList, the raw HTTP reason phrase replaces the
                            // generic text whenever a response object exists.
                            var errorMsg = getString(R.string.connection_issue_desc)
                            if (response != null) {
                                errorMsg = response.raw().message()
                            }
                            DialogUtility.showCustomAlertDialog(
                                this@SelectVehicleActivity,
                                getString(R.string.connection_issue_title),
                                errorMsg,
                                false,
                                false,
                                true
                            )
                        }
                    }

                    // A failed call dismisses the progress dialog and shows the throwable's
                    // localized message; nothing is stored and no navigation occurs.
                    override fun onFailure(call: Call<CommandOBDResponse>, t: Throwable) {
                        if (isDestroyed) {
                            return
                        }
                        DialogUtility.dismissProgressDialog()
                        DialogUtility.showCustomAlertDialog(
                            this@SelectVehicleActivity,
                            getString(R.string.error_title),
                            getString(R.string.connection_issue_desc) + ": " + t.localizedMessage,
                            false,
                            false,
                            true
                        )
                    }
                })
        } else {
            DialogUtility.dismissProgressDialog()
            DialogUtility.showCustomAlertDialog(
                this,
                getString(R.string.no_internet_title),
                getString(R.string.no_internet_desc),
                false,
                false,
                true
            )
        }
    }

    private fun storeCommands(commandModels: List<CommandModel>?, intent: Intent) {
        // Each command is written on a background thread; every text field except the number and
        // commandKey passes through Utils.removeSpaceNewline before storage, while the log below
        // prints the values as received.
        mRealm?.executeTransactionAsync(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                commandModels?.let {
                    for (commandModel in it) {
                        realm.insertOrUpdate(CommandOBD(
                            commandModel.no, Utils.removeSpaceNewline(commandModel.name),
                            commandModel.commandKey, Utils.removeSpaceNewline(commandModel.command),
                            Utils.removeSpaceNewline(commandModel.cType),
                            Utils.removeSpaceNewline(commandModel.offset),
                            Utils.removeSpaceNewline(commandModel.formula),
                            Utils.removeSpaceNewline(commandModel.qType),
                            Utils.removeSpaceNewline(commandModel.on),
                            Utils.removeSpaceNewline(commandModel.off)
                        ))
                        Log.i("SelectVehicleActivity",
                            "storeCommands Name=" + commandModel.name +
                                    " Command=" + commandModel.command + " qType=" + commandModel.qType
                        )
                    }
                }
            }
        }, object : Realm.Transaction.OnSuccess {
            override fun onSuccess() {
                // Finishing after the start removes this screen from the back stack, so pressing
                // back from the next screen does not return to vehicle selection.
                startActivity(intent)
                finish()
            }
        }, object : Realm.Transaction.OnError {
            // A failed write only shows an alert; the intent is not started, so the user can press
            // the button again.
            override fun onError(error: Throwable) {
                DialogUtility.showCustomAlertDialog(
                    this@SelectVehicleActivity,
                    getString(R.string.error_title),
                    error.message,
                    false,
                    false,
                    true
                )
            }
        } )
    }

    override fun onDestroy() {
        // Closed before super.onDestroy; pending network callbacks check isDestroyed and return,
        // so they do not reach the closed instance.
        mRealm?.close()
        super.onDestroy()
    }

    /**
     * Clears stored commands and vehicles through VehicleHelper and blanks two preference keys, so
     * every visit starts without a previous vehicle or VIN; each key is written by its own edit
     * and apply.
     */
    private fun deleteSelectedVehicleData() {
        VehicleHelper.deleteAllCommands()
        VehicleHelper.deleteAllVehicles()
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        preferences.edit().putString("vehicle_id_preference", "").apply()
        preferences.edit().putString("VIN", "").apply()
    }

}
