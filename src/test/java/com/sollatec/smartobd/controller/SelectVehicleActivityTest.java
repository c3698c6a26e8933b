/*
 * Tests the vehicle selection screen against the test backend: the manufacturer, model and fuel
 * spinners that fill one after another, the agent and user button sets, storing the chosen vehicle
 * and its OBD command list, a list answer that arrives too late, and a vehicle the server has no
 * commands for. open stores a product of the given user type and optional vehicle code, builds the
 * screen and waits until the fuel spinner has an adapter, which the tests treat as the list having
 * loaded. choose and chooseFuel select by item text, then wait for the screen's reaction, because
 * the next spinner and the buttons change only after the selection callback runs.
 */
package com.sollatec.smartobd.controller;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.sollatec.smartobd.R;
import com.sollatec.smartobd.TestBackend;
import com.sollatec.smartobd.rlmModel.CommandOBD;
import com.sollatec.smartobd.rlmModel.Vehicle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import io.realm.Realm;

import static com.sollatec.smartobd.controller.EntryTestSupport.all;
import static com.sollatec.smartobd.controller.EntryTestSupport.items;
import static com.sollatec.smartobd.controller.EntryTestSupport.shownDialog;
import static com.sollatec.smartobd.controller.EntryTestSupport.storeProduct;
import static com.sollatec.smartobd.controller.EntryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectVehicleActivityTest {

    private SelectVehicleActivity activity;
    private Spinner manufacturers;
    private Spinner models;
    private Spinner fuels;

    @Before
    public void startBackend() throws Exception {
        // Spinners tell their listener of a selection from layout, with the selected view, as
        // Android does; Robolectric's shortcut would call it at once with no view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The property is set before any screen is built, and tearDown clears it so that other
        // test classes keep the default behaviour.
        TestBackend.get();
    }

    @After
    public void dismissLoading() {
        EntryTestSupport.dismissLoading();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private void open(String userType, String vehicleCode) throws Exception {
        storeProduct(userType, vehicleCode);
        activity = Robolectric.buildActivity(SelectVehicleActivity.class).setup().get();
        manufacturers = activity.findViewById(R.id.manufacturerSpinner);
        models = activity.findViewById(R.id.modelSpinner);
        fuels = activity.findViewById(R.id.fuelTypeSpinner);
        waitFor("the vehicle list", () -> fuels.getAdapter() != null);
    }

    /**
     * Chooses the item and waits until the next spinner offers what goes with it.
     */
    private void choose(Spinner spinner, String item, Spinner next, String... offered) throws Exception {
        // The wait compares the next spinner's whole item list, in order, so the expected list
        // must include the leading "Select".
        spinner.setSelection(items(spinner).indexOf(item));
        waitFor(item + " chosen", () -> items(next).equals(Arrays.asList(offered)));
    }

    private void chooseFuel(String fuel) throws Exception {
        fuels.setSelection(items(fuels).indexOf(fuel));
        // An enabled register button is the sign that the fuel choice took effect.
        waitFor("buttons enabled", () -> activity.findViewById(R.id.registerButton).isEnabled());
    }

    @Test
    public void agentChoosesInCascadeAndTestModeStoresCommands() throws Exception {
        open("agent", null);

        // The first item is the "Select" placeholder, followed by the manufacturers from the
        // backend.
        assertEquals(Arrays.asList("Select", "Maruti Suzuki", "Hyundai", "Mahindra", "Tata"), items(manufacturers));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.testModeButton).getVisibility());
        // An agent sees the test mode button, but it stays disabled until a fuel is chosen.
        assertFalse(activity.findViewById(R.id.testModeButton).isEnabled());
        choose(manufacturers, "Mahindra", models, "Select", "XUV500", "Scorpio");
        choose(models, "Scorpio", fuels, "Select", "Diesel");
        chooseFuel("Diesel");

        activity.findViewById(R.id.testModeButton).performClick();
        // The screen finishes only after the command list is stored, so the checks below read the
        // final store.
        waitFor("the next screen", activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestModeActivity.class.getName(), next.getComponent().getClassName());
        // Exactly one vehicle is marked selected, and it is the one that was chosen.
        assertEquals(1, all(Vehicle.class).stream().filter(Vehicle::isSelected).count());
        assertTrue(all(Vehicle.class).stream().filter(Vehicle::isSelected).allMatch(v -> v.getVehicleCode().equals("MAH-SCORPIO-D")));
        // the 29-bit command master, stored without spaces
        assertTrue(all(CommandOBD.class).stream().anyMatch(c -> "ATSP7".equals(c.getCommand())));
    }

    @Test
    public void userGetsStoredVehicleBackAndRegisterStoresCommands() throws Exception {
        open("user", "HYU-CRETA-D");
        // For a user with a stored code, the screen restores the vehicle and enables register with
        // no choosing.
        waitFor("the stored vehicle", () -> activity.findViewById(R.id.registerButton).isEnabled());

        assertEquals(View.GONE, activity.findViewById(R.id.testModeButton).getVisibility());
        assertEquals("Hyundai", manufacturers.getSelectedItem());
        assertEquals("Creta", models.getSelectedItem());
        assertEquals("Diesel", fuels.getSelectedItem());
        // The restored choice is locked: all three spinners are disabled.
        assertFalse(manufacturers.isEnabled() || models.isEnabled() || fuels.isEnabled());

        activity.findViewById(R.id.registerButton).performClick();
        waitFor("the next screen", activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(all(CommandOBD.class).stream().anyMatch(c -> "ATSP6".equals(c.getCommand())));
    }

    /**
     * The vehicle list that arrives after the screen is gone (turned, say) is dropped.
     */
    @Test
    public void listArrivingAfterDestroyIsDropped() throws Exception {
        storeProduct("agent", null);
        synchronized (TestBackend.get()) { // the stand-in answers once the screen is gone
            Robolectric.buildActivity(SelectVehicleActivity.class).setup().pause().stop().destroy();
        }
        // The main looper runs for 2000 ms so the late list reaches the destroyed screen.
        EntryTestSupport.runLooperFor(2000);
        // Nothing stored proves the list was dropped.
        assertTrue(all(Vehicle.class).isEmpty());
    }

    @Test
    public void vehicleUnknownToServerShowsOops() throws Exception {
        open("user", null);
        // a vehicle stored here that the server has no command master for
        Realm realm = Realm.getDefaultInstance();
        // The vehicle is inserted after open, once the list has loaded.
        realm.executeTransaction(r -> r.insertOrUpdate(new Vehicle("Tata", "Nexon", "CNG", "TATA-NEXON-CNG", "29", "")));
        realm.close();
        choose(manufacturers, "Tata", models, "Select", "Nexon");
        choose(models, "Nexon", fuels, "Select", "Petrol", "CNG");
        chooseFuel("CNG");

        activity.findViewById(R.id.registerButton).performClick();
        waitFor("the answer", () -> shownDialog() != null);

        // The dialog shows the no-result text, the screen stays open, nothing starts and no
        // commands are stored.
        assertEquals("Oops!: " + activity.getString(R.string.no_result_desc), shownDialog());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(all(CommandOBD.class).isEmpty());
    }
}
