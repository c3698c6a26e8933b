/*
 * get starts the server lazily and remembers its port. The first start asks for port 0 and the
 * system picks a free one; every later start after stop asks for that same port.
 */
package com.sollatec.smartobd;

import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import standin.backend.BackendServer;

/**
 * The backend stand-in that the tests share. The app's REST client keeps the first address it is
 * given, so one server on one port serves every test of the run; stopped, it starts again there.
 * The device gets the ANDROID_ID that the requests carry, which a device always has.
 */
public final class TestBackend {

    private static BackendServer server;
    private static int port;

    private TestBackend() {
    }

    public static synchronized BackendServer get() throws IOException {
        // Written on every call, not just the first, so each test's device has it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2e8a41c09d7b36");
        if (server == null) {
            server = BackendServer.start(port);
            port = server.getPort();
            System.setProperty("smartobd.server.url", server.url());
        }
        return server;
    }

    public static synchronized void stop() {
        server.stop();
        server = null;
    }
}
