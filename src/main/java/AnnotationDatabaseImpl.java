/*
 * Fills caller-supplied collections with fixed class and member names that the AnnotationDatabase
 * base class exposes as injection metadata. The field method builds a two-level map: annotation
 * name maps to declaring class, which maps to the set of annotated field names. The method and
 * constructor variants add nothing. The other two methods list the classes that hold injection
 * points and the types that can be bound. Fragment manager types are added only when FragmentUtil
 * reports them.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {

    /**
     * Adds no entries and leaves the map as passed.
     */
    public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> map) {


    }

    public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> map) {
        // This variable is shared across the blocks below: after the first block it holds the
        // Inject map, so the following class blocks add to it until it is reassigned to the
        // InjectView map.
        Map<String, Set<String>> specfic;
        {
            // The inner map is fetched or created, so entries the caller already placed under this
            // annotation are kept.
            specfic = map.get("com.google.inject.Inject");
            if (specfic==null) {
                specfic = new HashMap<String, Set<String>>();
                map.put("com.google.inject.Inject",specfic);
            }

            Set<String> stringArray = new HashSet<String>();
            stringArray.add("prefs");
            // put replaces any set already stored for this class rather than merging with it.
            specfic.put("com.sollatec.smartobd.controller.TroubleCodesActivity", stringArray);
        }

        {

            Set<String> stringArray = new HashSet<String>();
            stringArray.add("notificationManager");
            specfic.put("com.sollatec.smartobd.io.AbstractGatewayService", stringArray);
        }

        {

            Set<String> stringArray = new HashSet<String>();
            stringArray.add("prefs");
            specfic.put("com.sollatec.smartobd.controller.TestModeActivity", stringArray);
        }

        {

            Set<String> stringArray = new HashSet<String>();
            stringArray.add("prefs");
            specfic.put("com.sollatec.smartobd.io.ObdGatewayService", stringArray);
        }

        {

            Set<String> stringArray = new HashSet<String>();
            stringArray.add("ignored");
            specfic.put("com.sollatec.smartobd.controller.RoboAppCompatActivity", stringArray);
        }

        {

            Set<String> stringArray = new HashSet<String>();
            stringArray.add("prefs");
            specfic.put("com.sollatec.smartobd.controller.DashboardActivity", stringArray);
        }

        {

            Set<String> stringArray = new HashSet<String>();
            stringArray.add("powerManager");
            stringArray.add("sensorManager");
            // MainActivity has three Inject fields; a HashSet would keep just one copy of any
            // repeated name.
            stringArray.add("prefs");
            specfic.put("com.sollatec.smartobd.controller.MainActivity", stringArray);
        }

        {
            // MainActivity also appears here, but under a separate inner map, so its Inject entry
            // above is not overwritten.
            specfic = map.get("roboguice.inject.InjectView");
            if (specfic==null) {
                specfic = new HashMap<String, Set<String>>();
                map.put("roboguice.inject.InjectView",specfic);
            }

            Set<String> stringArray = new HashSet<String>();
            stringArray.add("vv");
            stringArray.add("btStatusTextView");
            stringArray.add("compass");
            stringArray.add("obdStatusTextView");
            stringArray.add("gpsStatusTextView");
            stringArray.add("tl");
            specfic.put("com.sollatec.smartobd.controller.MainActivity", stringArray);
        }

    }

    /**
     * Adds no entries and leaves the map as passed.
     */
    public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> map) {


    }

    /**
     * Adds the same seven classes that are keys in the Inject and InjectView maps above.
     */
    public void fillClassesContainingInjectionPointSet(HashSet<String> set) {
        set.add("com.sollatec.smartobd.controller.TroubleCodesActivity");
        set.add("com.sollatec.smartobd.io.AbstractGatewayService");
        set.add("com.sollatec.smartobd.controller.TestModeActivity");
        set.add("com.sollatec.smartobd.io.ObdGatewayService");
        set.add("com.sollatec.smartobd.controller.RoboAppCompatActivity");
        set.add("com.sollatec.smartobd.controller.MainActivity");
        set.add("com.sollatec.smartobd.controller.DashboardActivity");
    }

    public void fillBindableClasses(HashSet<String> set) {
        set.add("android.hardware.SensorManager");
        set.add("android.os.PowerManager");
        set.add("android.widget.LinearLayout");
        set.add("android.widget.TextView");
        set.add("android.content.SharedPreferences");
        set.add("android.app.NotificationManager");
        set.add("android.widget.TableLayout");
        set.add("roboguice.inject.ContentViewListener");
        // Each flag is checked on its own, so both, one or neither FragmentManager type can be
        // added.
        if (FragmentUtil.hasNative)
            set.add("android.app.FragmentManager");
        if (FragmentUtil.hasSupport)
            set.add("android.support.v4.app.FragmentManager");
        
    }

}
