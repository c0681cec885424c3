/*
 * Checks the nearby people screen reached from the discover tab. openNearby grants the location
 * permissions, enables the GPS provider of the shadowed LocationManager and gives it a last known
 * fix at LAT, LNG, then walks from the main screen to the nearby screen. Users are placed on the
 * server a small step north of that point, so the list's order and distances follow from their
 * offsets, and the requests the app sent are read back with server.last.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.NearbyPersonActivity;
import com.obtalin.activity.UserInfoActivity;

import backend.Backend;
import backend.CommunityCmds;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;

/**
 * People nearby from the discover tab. The device's fix comes from Android's LocationManager
 * (the location stand-in hands it on); the list is of the users the server knows near it, nearest
 * first, and can be narrowed to one sex.
 */
public class NearbyJobTest extends JobBase {
    /**
     * The device's fix; placed users share its longitude and differ only in latitude.
     */
    private static final double LAT = 25.0330, LNG = 121.5654;

    private Backend.User placed(int sex, double north) {
        Backend.User u = singer();
        u.sex = sex;
        // Places the user the given number of degrees of latitude north of the fix.
        CommunityCmds.INSTANCE.place(u.uid, LAT + north, LNG);
        return u;
    }

    private NearbyPersonActivity openNearby() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_discover));
        click(main.findViewById(R.id.discover_nearby_layout));
        return open(NearbyPersonActivity.class, started(NearbyPersonActivity.class));
    }

    /** The user's row, once the list shows it (while loading, a progress view stands in the list's place). */
    private View row(View screen, Backend.User user) {
        waitForText(screen, user.nick);
        View row = findText(screen, user.nick);
        // Climbs from the nick's text view to the item view that is a direct child of the
        // RecyclerView, which the adapter position lookup and the row click need.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    @Test
    public void theNearestPeopleAreListedWithTheirDistanceAndOpenTheirProfile() {
        // The filter starts at 2; the filter test shows that picking the first option changes it
        // to 0.
        Configure.ins().setLocationSex(2);
        // One degree of latitude is about 111 km, so 0.0108 is about 1.2 km and 0.0027 about 300
        // m, the distances the rows are expected to show.
        Backend.User far = placed(1, 0.0108);
        Backend.User near = placed(0, 0.0027);
        logIn(alice());
        NearbyPersonActivity nearby = openNearby();
        View screen = nearby.getWindow().getDecorView();
        View nearRow = row(screen, near);
        View farRow = row(screen, far);
        RecyclerView list = (RecyclerView) nearRow.getParent();
        assertEquals("300" + app.getString(R.string.meter), text(nearRow, R.id.nearby_item_distance));
        assertEquals("1.20" + app.getString(R.string.kilometer), text(farRow, R.id.nearby_item_distance));
        // Nearest first: the 300 m row has a lower adapter position than the 1.20 km row.
        assertTrue(list.getChildAdapterPosition(nearRow) < list.getChildAdapterPosition(farRow));
        Map<String, String> report = server.last("user.reportLocation");
        // The app reports the device's own fix to the server before asking for people nearby.
        assertEquals(LAT, Double.parseDouble(report.get("latitude")), 1e-9);

        click(nearRow);
        Intent profile = started(UserInfoActivity.class);
        // Clicking a row opens that user's profile, with the uid passed as an int extra.
        assertEquals(near.uid, profile.getIntExtra("uid", 0));
    }

    @Test
    public void theSexFilterNarrowsTheListAndIsKept() {
        Configure.ins().setLocationSex(2);
        // man is nearer (0.0018, about 200 m) than woman (0.0036, about 400 m); with the filter at
        // 2 both are listed, and man's row is waited for as proof the list loaded.
        Backend.User man = placed(1, 0.0018);
        Backend.User woman = placed(0, 0.0036);
        logIn(alice());
        NearbyPersonActivity nearby = openNearby();
        View screen = nearby.getWindow().getDecorView();
        row(screen, man);
        // the pull-down header closes before the list can be refreshed again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        click(nearby.findViewById(R.id.action_right));
        ListView options = (ListView) nearby.getSupportFragmentManager().findFragmentByTag("nearby_fragment").getView().findViewById(R.id.list);
        // The first option selects sex 0: the next nearby request carries it, the setting keeps
        // it, and man, with sex 1, leaves the list.
        options.performItemClick(options.getChildAt(0), 0, 0);
        idle();
        row(screen, woman);
        assertNull(findText(screen, man.nick));
        assertEquals("0", server.last("user.nearbyPeople").get("sex"));
        assertEquals(0, Configure.ins().getLocationSex());
        // Puts the saved filter back to the value the tests start from.
        Configure.ins().setLocationSex(2);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
