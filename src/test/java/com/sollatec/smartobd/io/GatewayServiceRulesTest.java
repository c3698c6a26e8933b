/*
 * Checks the gateway services' job handling by queueing ObdCommandJobs directly and collecting
 * what they post on the Otto bus from BusProvider. Posted is registered in setUp and keeps
 * OBDResultEvent jobs and ServiceToActivityCommEvent outcomes in arrival order. tearDown
 * unregisters it, destroys the service and stops any simulator. Tests with ObdGatewayService pair
 * an Elm327Simulator and save its MAC as bluetooth_list_preference before startService. The mock
 * service needs neither.
 */
package com.sollatec.smartobd.io;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.DistanceMILOnCommand;
import com.squareup.otto.Subscribe;
import com.sollatec.smartobd.commands.BatteryVoltageCommand;
import com.sollatec.smartobd.config.SmartObdConfig;
import com.sollatec.smartobd.event.OBDResultEvent;
import com.sollatec.smartobd.event.ServiceToActivityCommEvent;
import com.sollatec.smartobd.helper.BusProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.elm.Elm327Simulator;

import static com.sollatec.smartobd.io.IoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
 * The rules the gateway services' jobs rest on (issue 7).
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayServiceRulesTest {

    /**
     * One Posted per test instance; the bus holds it only between setUp and tearDown.
     */
    private final Posted posted = new Posted();
    /**
     * tearDown calls destroy on this without a null check, so every test assigns it.
     */
    private ServiceController<? extends AbstractGatewayService> service;
    private Elm327Simulator elm;

    public static class Posted {
        final List<ObdCommandJob> jobs = new CopyOnWriteArrayList<>();
        final List<ServiceToActivityCommEvent> outcomes = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onResult(OBDResultEvent event) {
            jobs.add(event.getData());
        }

        @Subscribe
        public void onOutcome(ServiceToActivityCommEvent event) {
            outcomes.add(event);
        }
    }

    @Before
    public void setUp() {
        BusProvider.getInstance().register(posted);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(posted);
        service.destroy();
        if (elm != null) {
            elm.stop();
        }
    }

    /**
     * The stored script reaches the adapter one command at a time, in queue order, and the results
     * are posted in that order.
     */
    @Test
    public void scriptRunsInQueueOrder() throws Exception {
        IoTestSupport.storeSession("user", null);
        StringBuffer heard = new StringBuffer();
        // heard receives every byte the app writes to the adapter.
        elm = IoTestSupport.pairAdapter(heard);
        IoTestSupport.prefs().edit().putString("bluetooth_list_preference", IoTestSupport.MAC).apply();
        service = Robolectric.buildService(ObdGatewayService.class).create();
        // startService connects to the saved MAC and throws IOException when it cannot.
        service.get().startService();

        // The script list is kept so assertSame can compare each posted job's command by identity.
        final List<ObdCommand> script = SmartObdConfig.getFinalCommands(IoTestSupport.prefs());
        for (ObdCommand command : script) {
            service.get().queueJob(new ObdCommandJob(command));
        }
        waitFor("every result", () -> posted.jobs.size() == script.size());
        StringBuilder sent = new StringBuilder();
        for (int i = 0; i < script.size(); i++) {
            assertSame(script.get(i), posted.jobs.get(i).getCommand());
            // The expected wire text is each command's cmd field followed by a carriage return, in
            // script order; commands "AB" and "CD" would give "AB\rCD\r".
            sent.append((String) ReflectionHelpers.getField(script.get(i), "cmd")).append('\r');
        }
        assertEquals(sent.toString(), heard.toString());
        // The first outcome reports status 1 for the successful connect.
        assertEquals(1, posted.outcomes.get(0).getStatus());
    }

    /**
     * A battery below ten volts answers two digits once the point is removed, and still reads.
     */
    @Test
    public void batteryBelowTenVolts() throws Exception {
        elm = IoTestSupport.pairAdapter();
        elm.batteryVolts = 9.8;
        IoTestSupport.prefs().edit().putString("bluetooth_list_preference", IoTestSupport.MAC).apply();
        service = Robolectric.buildService(ObdGatewayService.class).create();
        service.get().startService();
        BatteryVoltageCommand battery = new BatteryVoltageCommand();
        service.get().queueJob(new ObdCommandJob(battery));
        waitFor("the result", () -> posted.jobs.size() == 1);
        // The answer for 9.8 volts must parse back to 9.8 within 1e-9.
        assertEquals(9.8, battery.getVoltage(), 1e-9);
    }

    /**
     * A connect that fails throws IOException to the screen and reports status 0 with it.
     */
    @Test
    public void failedConnect() throws Exception {
        elm = IoTestSupport.pairAdapter();
        IoTestSupport.prefs().edit().putString("bluetooth_list_preference", IoTestSupport.MAC).apply();
        // Robolectric hands out one socket, so closing it here gives the service a closed socket
        // and its connect fails.
        IoTestSupport.socket().close();
        service = Robolectric.buildService(ObdGatewayService.class).create();
        try {
            service.get().startService();
            fail("connected");
        } catch (IOException expected) {
            // as the screens expect
        }
        // The outcome can arrive after the exception is thrown, so the test waits for it.
        waitFor("the outcome", () -> !posted.outcomes.isEmpty());
        assertEquals(0, posted.outcomes.get(0).getStatus());
        assertNotNull(posted.outcomes.get(0).getException());
        assertFalse(service.get().isRunning());
    }

    /**
     * A request the car refuses ends NOT_SUPPORTED, and the next job still runs (mock service).
     */
    @Test
    public void unsupportedCommand() throws Exception {
        service = Robolectric.buildService(MockObdGatewayService.class).create();
        service.get().startService();
        // The mock refuses DistanceMILOnCommand and answers SpeedCommand; the refused job comes
        // first to show the queue keeps running.
        service.get().queueJob(new ObdCommandJob(new DistanceMILOnCommand()));
        service.get().queueJob(new ObdCommandJob(new SpeedCommand()));
        waitFor("both results", () -> posted.jobs.size() == 2);
        assertEquals(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED, posted.jobs.get(0).getState());
        assertEquals(ObdCommandJob.ObdCommandJobState.FINISHED, posted.jobs.get(1).getState());
    }
}
