package com.belsaro.mdc.android.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.FreshAppRunner;
import com.belsaro.mdc.host.RhinoWebViewShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Files;
import java.nio.file.Path;

/** "Incident report" given |GR| (GPS location required) by the server: the save waits for a GPS fix. */
@RunWith(FreshAppRunner.class)
@Config(shadows = {RhinoWebViewShadow.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CollectLocationTest {

    /** The GPS fix Robolectric's LocationManager has when the user saves is stored as answer idd 999999999. */
    @Test
    public void savedRecordCarriesTheGpsPosition() throws Exception {
        try (Driver d = answerIncident()) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(45.4642);
            fix.setLongitude(9.19);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locationManager()).simulateLocation(fix);
            d.menu("Save");
            assertEquals(d.report(), "Data collection completed.", Collect.dialog(d));
            String loc = Collect.answers(3).get(999999999);
            assertTrue(loc, loc.startsWith("lat=45.4642&lng=9.19&"));
        }
    }

    /** No fix within the timeout (10 s): the save is refused with the app's message; once the phone has a fix, saving again completes. */
    @Test
    public void noFixRefusesTheSave() throws Exception {
        try (Driver d = answerIncident()) {
            d.menu("Save").waitMs(11000);
            assertEquals("Unable to save: the position is not available yet.", Collect.dialog(d));
            assertTrue(Collect.rows("SELECT * FROM answers").isEmpty());

            d.click("OK").location(45.46, 9.19).menu("Save");
            assertEquals(d.report(), "Data collection completed.", Collect.dialog(d));
        }
    }

    /** GPS on, location permission granted (on the phone the fine grant takes the coarse one along); "Incident report" answered up to its summary. */
    private static Driver answerIncident() throws Exception {
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Driver d = Collect.open();
        Path ext = d.server().getDataDir().resolve("tables/questionnairesext.txt");
        Files.writeString(ext, Files.readString(ext).replace("|TBO:3|HMO:3|", "|TBO:3|HMO:3|GR|"));
        d.drawer("Synchronize").drawer("Incident report").click("Medium").menu("Next").menu("Next").menu("Next");
        return d.type("txtInput", "Ladder fell over").menu("Next");
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}
