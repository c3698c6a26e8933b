/*
 * Backs the settings screen and gives other code typed access to its values. onCreate loads the
 * preference XML, then fills two list preferences at run time, one with the paired Bluetooth
 * devices and one with the OBD protocols. The static getters share getPositiveFloat for parsing
 * and fallback, and two of them convert seconds to milliseconds.
 */
package com.sollatec.smartobd.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import com.github.pires.obd.enums.ObdProtocols;
import com.sollatec.smartobd.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * Settings screen on the default shared preferences, the same file RoboGuice injects into the
 * activities. The static getters read the update periods from any SharedPreferences and fall back
 * to their defaults when a value is missing, unreadable or not positive.
 */
public class ConfigActivity extends PreferenceActivity {

    /**
     * The Bluetooth and protocol keys are passed to findPreference, so they must match keys in
     * R.xml.preferences; otherwise the fill methods receive null.
     */
    public static final String BLUETOOTH_LIST_KEY = "bluetooth_list_preference";
    public static final String OBD_PROTOCOLS_LIST_KEY = "obd_protocols_preference";
    public static final String OBD_UPDATE_PERIOD_KEY = "obd_update_period_preference";
    public static final String GPS_UPDATE_PERIOD_KEY = "gps_update_period_preference";
    public static final String GPS_DISTANCE_PERIOD_KEY = "gps_distance_update_period_preference";

    /**
     * Defaults are in the stored units, seconds or metres, not milliseconds.
     */
    private static final float DEFAULT_OBD_UPDATE_PERIOD_SECONDS = 4;
    private static final float DEFAULT_GPS_UPDATE_PERIOD_SECONDS = 1;
    private static final float DEFAULT_GPS_DISTANCE_METRES = 5;

    /**
     * The stored value is in seconds, e.g. "4" or "0.5"; the result is in milliseconds.
     */
    public static int getObdUpdatePeriod(SharedPreferences prefs) {
        // "0.5" gives 500 ms, while "abc", "0" or "-1" fall back to 4 s, which is 4000 ms; the
        // cast drops any fraction of a millisecond.
        return (int) (getPositiveFloat(prefs, OBD_UPDATE_PERIOD_KEY, DEFAULT_OBD_UPDATE_PERIOD_SECONDS) * 1000);
    }

    /**
     * The stored value is in seconds; the result is in milliseconds.
     */
    public static long getGpsUpdatePeriod(SharedPreferences prefs) {
        return (long) (getPositiveFloat(prefs, GPS_UPDATE_PERIOD_KEY, DEFAULT_GPS_UPDATE_PERIOD_SECONDS) * 1000);
    }

    /**
     * The stored value and the result are in metres.
     */
    public static float getGpsDistanceUpdatePeriod(SharedPreferences prefs) {
        return getPositiveFloat(prefs, GPS_DISTANCE_PERIOD_KEY, DEFAULT_GPS_DISTANCE_METRES);
    }

    private static float getPositiveFloat(SharedPreferences prefs, String key, float defaultValue) {
        float value = defaultValue;
        try {
            // The fallback string is the default written as a float, e.g. "4.0". A value stored
            // under the key with a non-String type makes getString throw, and the catch covers
            // that too.
            value = Float.parseFloat(prefs.getString(key, String.valueOf(defaultValue)).trim());
        } catch (Exception e) {
            // Not a number: the default applies.
        }
        // Zero, negative and NaN values fail this test and give the default.
        return value > 0 ? value : defaultValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be loaded first, because findPreference finds nothing before it is.
        addPreferencesFromResource(R.xml.preferences);

        fillBluetoothDevices((ListPreference) findPreference(BLUETOOTH_LIST_KEY));
        fillObdProtocols((ListPreference) findPreference(OBD_PROTOCOLS_LIST_KEY));
    }

    /**
     * Offers the paired devices: names are shown and addresses stored.
     */
    private void fillBluetoothDevices(ListPreference listBtDevices) {
        ArrayList<CharSequence> pairedDeviceStrings = new ArrayList<>();
        ArrayList<CharSequence> vals = new ArrayList<>();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices != null) {
                for (BluetoothDevice device : pairedDevices) {
                    // Entries and values are added in the same pass, so index i of both lists is
                    // always the same device.
                    pairedDeviceStrings.add(TextUtils.isEmpty(device.getName()) ? device.getAddress() : device.getName());
                    vals.add(device.getAddress());
                }
            }
        }
        // Without an adapter or paired devices, both arrays are empty and the list offers nothing.
        listBtDevices.setEntries(pairedDeviceStrings.toArray(new CharSequence[0]));
        listBtDevices.setEntryValues(vals.toArray(new CharSequence[0]));
    }

    /**
     * Stored values must be ObdProtocols constant names; the entries come from the enum when the
     * XML gives none.
     */
    private void fillObdProtocols(ListPreference listProtocols) {
        // Entry values from the XML take precedence, and then the enum names are not used.
        if (listProtocols.getEntryValues() != null && listProtocols.getEntryValues().length > 0) {
            return;
        }
        ArrayList<CharSequence> protocolStrings = new ArrayList<>();
        for (ObdProtocols protocol : ObdProtocols.values()) {
            protocolStrings.add(protocol.name());
        }
        CharSequence[] names = protocolStrings.toArray(new CharSequence[0]);
        listProtocols.setEntries(names);
        listProtocols.setEntryValues(names);
    }
}
