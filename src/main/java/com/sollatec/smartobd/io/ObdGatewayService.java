/*
 * Opens a Bluetooth RFCOMM socket to the stored adapter address and hands its streams to the base
 * service as in and out; closeConnection closes the socket again. Connection results reach the app
 * through postCommEvent: status 1 with the address on success, status 0 with the exception on
 * failure. A static helper, independent of the connection, dumps the app's log to a file and opens
 * an e-mail chooser for it.
 */
package com.sollatec.smartobd.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.Inject;
import com.sollatec.smartobd.R;
import com.sollatec.smartobd.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

/**
 * Runs the jobs on the ELM327 adapter chosen in bluetooth_list_preference, over a Bluetooth RFCOMM
 * (serial port profile) socket.
 */
public class ObdGatewayService extends AbstractGatewayService {

    private static final String TAG = ObdGatewayService.class.getSimpleName();
    /**
     * The service record UUID the socket is created for; the remote adapter must offer this
     * service.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Inject
    SharedPreferences prefs;

    private BluetoothSocket sock;

    /**
     * Connects on the calling thread. On failure the status 0 event with the exception is posted
     * and the IOException is thrown to the caller.
     */
    @Override
    public void startService() throws IOException {
        Log.d(TAG, "Starting service..");
        String remoteDevice = Utils.getSelectedRemoteDeviceID(prefs);
        try {
            // An empty selection is turned into an IOException so it takes the same failure path
            // as a refused connection.
            if (TextUtils.isEmpty(remoteDevice)) {
                throw new IOException("No Bluetooth device selected");
            }
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                throw new IOException("No Bluetooth adapter");
            }
            BluetoothDevice dev = btAdapter.getRemoteDevice(remoteDevice);
            // Discovery slows a connection down, so it is cancelled first.
            btAdapter.cancelDiscovery();
            Log.d(TAG, "Starting Bluetooth connection to " + remoteDevice);
            sock = dev.createRfcommSocketToServiceRecord(MY_UUID);
            sock.connect();
        } catch (IOException e) {
            Log.e(TAG, "There was an error while establishing Bluetooth connection.", e);
            // Closing first releases a socket created before connect failed and leaves sock null,
            // so a later start begins clean.
            closeConnection();
            postCommEvent(0, e.getMessage(), e);
            // Rethrown after the event, so the caller sees the failure too.
            throw e;
        }
        in = sock.getInputStream();
        out = sock.getOutputStream();
        isRunning = true;
        postCommEvent(1, "Connected to " + remoteDevice, null);
    }

    @Override
    protected void closeConnection() {
        if (sock != null) {
            try {
                sock.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            // Nulled so that a second call does nothing.
            sock = null;
        }
    }

    /**
     * Writes the app's log to a file and offers it by e-mail to the given address. It is called
     * with the application context, so the chooser starts in a new task.
     */
    public static void saveLogcatToFile(Context context, String devemail) {
        File dir = context.getExternalFilesDir(null);
        // External app storage can be unavailable; the internal files directory is used then.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // The millisecond stamp gives each call its own file.
        File logFile = new File(dir, "logcat_" + System.currentTimeMillis() + ".txt");
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-f", logFile.getAbsolutePath()});
            // logcat -d dumps the buffer and exits; waiting lets the file be complete before it is
            // attached.
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "saveLogcatToFile: " + e);
            // On failure the file is still written, holding the error, so the attachment explains
            // what went wrong.
            try (FileWriter writer = new FileWriter(logFile)) {
                writer.write("The log could not be read: " + e + "\n");
            } catch (IOException ioe) {
                Log.e(TAG, "saveLogcatToFile: " + ioe);
            }
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{devemail});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " debug log");
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
        Intent chooser = Intent.createChooser(emailIntent, context.getString(R.string.title_debug_log_send_email));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
