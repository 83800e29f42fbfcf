/*
 * Tests the Near Me Now beacon grid by handing lists of AltBeacon Beacon objects straight to the
 * BeaconManager's ranging notifier, then reading the grid the menu or list screen shows. Distances
 * come from a fixed curve-fitted calculator set before each test. The site's zone limits decide
 * which of the site's beacons count as in range, and beacons with another UUID are ignored. The
 * tap helper finds a name's index in appglobals.nearMeNowBeaconsList, so that list must keep the
 * grid's order. Ranging needs Bluetooth LE and coarse location, and the tests cover a missing
 * feature and a refused permission.
 */
package com.cyvotro.adelaide_uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;

/** Beacons handed to AltBeacon's range notifier in place of the radio. */
public class NearMeNowTest extends HubTestBase {

    /**
     * The UUID the site's beacons carry; the beacon with a different UUID is left out of the grid.
     */
    static final String SITE = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    /** With these numbers -70 dBm is about 1.93 m, -60 dBm about 1.02 m and -52 dBm about 0.28 m. */
    static Beacon beacon(String uuid, String minor, int rssi) {
        // The major id is always 1 and the minor picks the place; txPower -59 is the strength at 1
        // m, so the distance works from the ratio rssi/txPower.
        return new Beacon.Builder().setId1(uuid).setId2("1").setId3(minor).setRssi(rssi).setTxPower(-59).build();
    }

    static final Beacon LIBRARY = beacon(SITE, "2", -70);   // far zone, 12 m: in
    static final Beacon HUB = beacon(SITE, "3", -70);       // immediate zone, 1.5 m: out
    static final Beacon HUB_CLOSE = beacon(SITE, "3", -52); // immediate zone, 1.5 m: in
    static final Beacon CAFE = beacon(SITE, "4", -60);      // near zone, 5 m: in
    static final Beacon ELDER_HALL = beacon(SITE, "5", -60); // far zone: in, nothing pinned
    static final Beacon MAWSON_LAB = beacon(SITE, "6", -70); // far zone: in, only a beacon preview
    static final Beacon FOREIGN = beacon("0e2a4b6c-8d0e-4f10-a2b4-c6d8e0f2a4b6", "2", -50);

    @Before
    public void radio() {
        // When the ratio is below 1, AltBeacon's calculator returns the ratio to the 10th power
        // (-52/-59 ≈ 0.881, about 0.28 m). Otherwise it returns 0.42093·ratio^6.9476 + 0.54992
        // (-70/-59 ≈ 1.186, about 1.93 m).
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
    }

    private void enableBluetoothLe() {
        shadowOf(appglobals.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private void range(Beacon... beacons) {
        // Calls the notifier the screen registered, as if a scan had found exactly these beacons,
        // then settles so the UI updates that follow can run.
        BeaconManager.getInstanceForApplication(appglobals).getRangingNotifier()
                .didRangeBeaconsInRegion(Arrays.asList(beacons), new Region("TopicMenuRanging", null, null, null));
        settle();
    }

    private static String names(Activity host) {
        GridView grid = (GridView) host.findViewById(R.id.beacon_grid);
        StringBuilder names = new StringBuilder();
        // Builds each cell fresh, with a null convertView, and joins the names with commas in grid
        // order.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            names.append(i == 0 ? "" : ", ").append(((TextView) cell.findViewById(R.id.text_name)).getText());
        }
        return names.toString();
    }

    private static String count(Activity host) {
        return ((TextView) host.findViewById(R.id.text_beacon_count)).getText().toString();
    }

    private void tap(Activity host, String name) {
        GridView grid = (GridView) host.findViewById(R.id.beacon_grid);
        // The grid may be collapsed; a tap on the count line shows it first.
        if (grid.getVisibility() != View.VISIBLE) host.findViewById(R.id.text_beacon_count).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Clicks every index whose name matches, which relies on the global list and the grid
        // sharing one order.
        for (int i = 0; i < appglobals.nearMeNowBeaconsList.size(); i++) {
            if (appglobals.nearMeNowBeaconsList.get(i).get("name").equals(name)) grid.performItemClick(null, i, 0);
        }
        settle();
    }

    private MenuActivity menuWithRanging() {
        enableBluetoothLe();
        // Granting coarse location before the menu starts skips the permission dialog tested last.
        shadowOf(appglobals).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return launchToMenu();
    }

    @Test
    public void withoutBluetoothLeTheMenuSaysSoAndDoesNotRange() {
        MenuActivity menu = launchToMenu();

        assertEquals(menu.getString(R.string.bluetoothLE_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(appglobals.beaconSupportEnabled);
        // Without the feature, ranging is never set up, so no beacon list exists at all.
        assertNull(appglobals.nearMeNowBeaconsList);
    }

    @Test
    public void siteBeaconsInTheirZonesAreShownNearestFirstWithThumbnails() {
        MenuActivity menu = menuWithRanging();

        range(LIBRARY, HUB, CAFE, FOREIGN);

        // HUB at about 1.93 m lies outside its 1.5 m immediate zone and FOREIGN has another UUID,
        // which leaves two.
        assertEquals("2", count(menu));
        // Nearest comes first: the cafe at about 1.02 m is listed before the library at 1.93 m.
        assertEquals("Union Cafe, Barr Smith Library", names(menu));
        assertEquals("http://elockers.example/files/cafe.png", appglobals.nearMeNowBeaconsList.get(0).get("previewUrl"));
        assertEquals("http://elockers.example/files/library_thumb.png", appglobals.nearMeNowBeaconsList.get(1).get("previewUrl"));

        range(LIBRARY, HUB_CLOSE, CAFE, FOREIGN);

        // At -52 dBm the hub is about 0.28 m away, so it is inside its zone and now the nearest.
        assertEquals("Hub Central, Union Cafe, Barr Smith Library", names(menu));
        assertEquals("http://elockers.example/files/preview_c.png", appglobals.nearMeNowBeaconsList.get(0).get("previewUrl"));

        // A cell handed back for another place shows that place's beacon
        GridView grid = (GridView) menu.findViewById(R.id.beacon_grid);
        // getView(1) gets the cell built for position 0, so a reused view must be filled again
        // with position 1's beacon.
        View recycled = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
        assertEquals("Union Cafe", ((TextView) recycled.findViewById(R.id.text_name)).getText().toString());
    }

    @Test
    public void beaconsWithNoItemsOrOnlyAPreviewAreShownAndATapSaysSo() {
        PinboardActivity list = openTopic(menuWithRanging(), R.id.layoutTopic2, PinboardActivity.class);
        range(ELDER_HALL, MAWSON_LAB);

        assertEquals("Elder Hall, Mawson Lab", names(list));
        assertEquals("dummyURL", appglobals.nearMeNowBeaconsList.get(0).get("previewUrl"));

        tap(list, "Mawson Lab");
        // Mawson Lab has a preview but no items to open, so the tap leaves the list open and shows
        // a toast.
        assertEquals(list.getString(R.string.no_pinboard_items_beacon), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
    }

    @Test
    public void aBeaconMissingFromAScanStaysForTheRetentionTimeThenGoes() {
        MenuActivity menu = menuWithRanging();
        range(LIBRARY, CAFE);

        // The cafe is missing from this scan but stays listed, still first.
        range(LIBRARY);
        assertEquals("Union Cafe, Barr Smith Library", names(menu));

        HashMap<String, Object> cafe = appglobals.nearMeNowBeaconsList.get(0);
        // Moving the cafe's last-seen timestamp back by 11001 ms makes it older than the retention
        // time, so the next scan drops it.
        cafe.put("timestamp", (Long) cafe.get("timestamp") - 11001);
        range(LIBRARY);
        assertEquals("1", count(menu));
        assertEquals("Barr Smith Library", names(menu));
    }

    @Test
    public void aTapInTheMenuOpensTheBeaconsItemOrList() {
        MenuActivity menu = menuWithRanging();
        range(LIBRARY, CAFE);

        tap(menu, "Union Cafe");
        next(menu, PinboardItemViewActivity.class);
        // The cafe opens its one item directly, and its place becomes the selected topic name.
        assertEquals("cafe_menu.pdf", appglobals.selectedPinboardItem.getName());
        assertEquals("Union Cafe", appglobals.selectedTopicName);

        tap(menu, "Barr Smith Library");
        next(menu, PinboardActivity.class);
        // The library opens as a list, and its three loaded items are kept in eLockerItemsList.
        assertEquals(3, appglobals.eLockerItemsList.size());
    }

    @Test
    public void aTapInTheListRefreshesItInPlaceOrOpensTheOneItem() {
        MenuActivity menu = menuWithRanging();
        PinboardActivity list = openTopic(menu, R.id.layoutTopic2, PinboardActivity.class);
        range(LIBRARY, CAFE);

        // Inside the list screen, a tap reloads the same screen with the beacon's items and
        // heading instead of starting another screen.
        tap(list, "Barr Smith Library");
        assertFalse(list.isFinishing());
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertEquals("Barr Smith Library", ((TextView) list.findViewById(R.id.textBannerHeading)).getText().toString());

        tap(list, "Union Cafe");
        next(list, PinboardItemViewActivity.class);
        // Opening a single item from the list also finishes the list.
        assertTrue(list.isFinishing());
    }

    @Test
    public void locationAccessIsAskedForAndARefusalIsExplained() {
        enableBluetoothLe();
        MenuActivity menu = launchToMenu();
        // Without coarse location granted, the menu first shows an explanation dialog.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.location_access_title), shadowOf(ask).getTitle().toString());
        ask.dismiss();
        // Dismissing the dialog posts the permission request, and idling the main looper lets it
        // run.
        shadowOf(menu.getMainLooper()).idle();
        Intent request = shadowOf(menu).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);

        NearMeNowFragment fragment = (NearMeNowFragment) menu.getFragmentManager().findFragmentById(R.id.fragmentNearMeNow);
        // Results go straight to the fragment's handler with request code 1; a denial leaves
        // beacon support off and explains why in a second dialog.
        fragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(appglobals.beaconSupportEnabled);
        assertEquals(menu.getString(R.string.location_access_denied_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        fragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A later grant turns beacon support on, after which ranging fills the grid.
        assertTrue(appglobals.beaconSupportEnabled);
        range(LIBRARY);
        assertEquals("1", count(menu));
    }
}
