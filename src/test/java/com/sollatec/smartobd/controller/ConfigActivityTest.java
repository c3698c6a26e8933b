/*
 * Pairs one shadow Bluetooth device and builds the settings screen under Robolectric, then checks
 * its lists. It then writes the polling period through the preference and reads it back with
 * ConfigActivity.getObdUpdatePeriod.
 */
package com.sollatec.smartobd.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /**
     * The settings screen offers the paired adapters (name shown, address stored) and the OBD
     * protocols; the polling period set there is what the screens poll by, and an unreadable one
     * falls back to 4 s.
     */
    @Test
    public void settingsOfferDevicesAndSetThePollingPeriod() {
        // Granted first, because newer Android versions require this permission for reading paired
        // devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:1D:A5:68:98:8B");
        shadowOf(device).setName("OBDII");
        // The adapter reports exactly this one paired device, so the device list must hold exactly
        // one entry.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        ConfigActivity screen = Robolectric.buildActivity(ConfigActivity.class).setup().get();

        ListPreference devices = (ListPreference) screen.findPreference("bluetooth_list_preference");
        assertEquals(Arrays.asList("OBDII"), Arrays.asList(devices.getEntries()));
        assertEquals(Arrays.asList("00:1D:A5:68:98:8B"), Arrays.asList(devices.getEntryValues()));
        ListPreference protocols = (ListPreference) screen.findPreference("obd_protocols_preference");
        assertTrue(Arrays.asList(protocols.getEntryValues()).contains("AUTO"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        ((EditTextPreference) screen.findPreference("obd_update_period_preference")).setText("2");
        // The value is in seconds: "2" becomes 2000 ms.
        assertEquals(2000, ConfigActivity.getObdUpdatePeriod(prefs));
        ((EditTextPreference) screen.findPreference("obd_update_period_preference")).setText("soon");
        // A text that is not a number gives the 4000 ms default instead of an exception.
        assertEquals(4000, ConfigActivity.getObdUpdatePeriod(prefs));
    }
}
