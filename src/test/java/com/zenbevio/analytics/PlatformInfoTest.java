package com.zenbevio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Surface;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.analytics.stubs.ShadowProcessMemory;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlatformInfoTest {

    /**
     * This field is replaced before every test, so no test sees another's activity or shadow
     * settings.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // PlatformInfo finds its Context through currentActivity, so it must be set before any
        // call.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Robolectric's StatFs uses 4096-byte blocks. 1000000 total blocks × 4096 / 1024 = 4000000
        // and 250000 available blocks give 1000000, the capacity and available_storage figures the
        // tests expect.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 250000, 250000);
    }

    private void sendBattery(int level, int scale, int temperature, int status) {
        // Each call sends a new sticky broadcast that replaces the last one, so later readings see
        // only the newest values.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /** Makes the app request exactly these permissions, all granted. */
    private void setGrantedPermissions(String... permissions) {
        // The package info is replaced in place, so permissions requested in the manifest are
        // dropped. Calling this with no arguments leaves the app requesting nothing, which several
        // tests use to withdraw ACCESS_NETWORK_STATE.
        PackageInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
    }

    private ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Parses a fresh getAllData() result on every call, so a change made to a shadow between calls
     * is seen.
     */
    private JSONObject allData() throws Exception {
        return new JSONObject(PlatformInfo.getAllData());
    }

    private void setTotalMemory(long bytes) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Both RAM readings are expected in 1024-byte units, rounded down. For example, 3000000000
        // / 1024 = 2929687.5, which is reported as 2929687.
        memoryInfo.totalMem = bytes;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memoryInfo);
    }

    private ShadowApplication application() {
        return shadowOf((Application) activity.getApplicationContext());
    }

    private JSONObject installReferrer() throws Exception {
        return new JSONObject(PlatformInfo.getInstallReferrer());
    }

    @Test
    public void initializeStoresThePlayStoresReferrer() throws Exception {
        // The referrer service answers only for the package it is given, so it is keyed to this
        // app's package name.
        GetInstallReferrerService playStore = new GetInstallReferrerService();
        playStore.setInstallReferrer(activity.getPackageName(), "utm_source=test", 100, 200);
        playStore.install(activity, 80837300);
        // The sent flag is set before initialize() so the test can show that storing the Play
        // Store's referrer clears it again.
        PlatformInfo.setInstallReferrerSent();

        PlatformInfo.initialize();
        // The bind completes on the main looper, so idle() lets the connection callback run and
        // store the referrer.
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject referrer = installReferrer();
        assertEquals("utm_source=test", referrer.getString(PlatformInfo.INSTALL_REFERRER_PLAY_SHAREDPREF_KEY));
        assertEquals(200, referrer.getLong(PlatformInfo.INSTALL_BEGIN_PLAY_SHAREDPREF_KEY));
        assertEquals(100, referrer.getLong(PlatformInfo.REFERRER_CLICK_PLAY_SHAREDPREF_KEY));
        assertFalse(PlatformInfo.getInstallReferrerSent());
        // Exactly one connection has been unbound, so the test expects the binding to be released
        // once the referrer is read.
        assertEquals(1, application().getUnboundServiceConnections().size());
    }

    @Test
    @Config(shadows = ShadowProcessMemory.class)
    public void getUsedRAMAddsTheSixSummaryFigures() {
        Debug.MemoryInfo memory = new Debug.MemoryInfo();
        memory.dalvikPrivateDirty = 1000;   // summary.java-heap
        memory.nativePrivateDirty = 2000;   // summary.native-heap
        memory.otherPrivateDirty = 100;     // stack 40, graphics 20, private-other 40
        memory.otherPrivateClean = 30;      // code 30
        // otherStats is a private flat array indexed by category × NUM_CATEGORIES + offset, so it
        // is reached by reflection.
        int[] other = ReflectionHelpers.getField(memory, "otherStats");
        int size = Debug.MemoryInfo.NUM_CATEGORIES;
        other[Debug.MemoryInfo.OTHER_STACK * size + Debug.MemoryInfo.OFFSET_PRIVATE_DIRTY] = 40;
        other[Debug.MemoryInfo.OTHER_GL * size + Debug.MemoryInfo.OFFSET_PRIVATE_DIRTY] = 20;
        other[Debug.MemoryInfo.OTHER_SO * size + Debug.MemoryInfo.OFFSET_PRIVATE_CLEAN] = 30;
        ShadowProcessMemory.setProcessMemoryInfo(
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE), memory);

        // The summary figures are java-heap 1000 + native-heap 2000 + code 30 + stack 40 +
        // graphics 20 + private-other 40, which totals 3130.
        assertEquals(3130, PlatformInfo.getUsedRAM());
    }

    @Test
    public void getAllDataReportsTheChangingReadings() throws Exception {
        // Level 45 of scale 100 gives 0.45, and 305 tenths of a degree gives 30.5.
        sendBattery(45, 100, 305, BatteryManager.BATTERY_STATUS_CHARGING);
        // Without ACCESS_NETWORK_STATE the network keys are left out altogether, as
        // noNetworkAndNoNetworkPermission shows.
        setGrantedPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        telephony().setNetworkOperator("310260");
        telephony().setNetworkOperatorName("Carrier");
        telephony().setSimOperatorName("SimCarrier");

        JSONObject data = allData();

        assertEquals(0.45, data.getDouble("battery_level"), 0.0001);
        assertEquals(30.5, data.getDouble("battery_temperature"), 0.0001);
        assertEquals("Charging", data.getString("battery_status"));
        assertEquals("WIFI", data.getString("network_type"));
        assertEquals(ConnectivityManager.TYPE_WIFI, data.getInt("active_network_raw"));
        // The cellular raw value stays -1 because the active network is Wi-Fi, not mobile.
        assertEquals(-1, data.getInt("cellular_network_raw"));
        assertEquals(0, data.getJSONArray("cell_type").length());
        // With no READ_PHONE_STATE granted, slot 0 comes from the default TelephonyManager.
        assertEquals("310260", data.getJSONArray("network_operator").getString(0));
        assertEquals("Carrier", data.getJSONArray("network_operator_names").getString(0));
        assertEquals("SimCarrier", data.getString("sim_operator_name"));
        assertEquals(0, data.getInt("airplane_mode"));
        assertEquals(1000000, data.getLong("available_storage"));
        assertEquals(0, data.getInt("vpn_connection"));
        assertEquals("Portrait", data.getString("device_orientation"));
        assertEquals("[\"android.permission.ACCESS_NETWORK_STATE\"]",
                data.getJSONArray("user_granted_permissions").toString());
    }

    @Test
    public void getAllStaticDataReportsCapacitiesAndPermissions() throws Exception {
        setTotalMemory(3000000000L);
        // The manifest's permissions are requested; only the first is granted here.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .requestedPermissionsFlags[0] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;

        JSONObject data = new JSONObject(PlatformInfo.getAllStaticData());

        // 1000000 blocks × 4096 bytes / 1024 = 4000000.
        assertEquals(4000000, data.getLong("device_storage_capacity"));
        assertEquals(2929687, data.getLong("device_ram"));
        assertEquals("[\"android.permission.ACCESS_NETWORK_STATE\","
                + "\"com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE\"]",
                data.getJSONArray("requested_permissions").toString());
        assertEquals("[\"android.permission.ACCESS_NETWORK_STATE\"]",
                data.getJSONArray("user_granted_permissions").toString());
    }

    @Test
    public void getCellularInfoReportsTheRegisteredCell() throws Exception {
        // Cell details are reported only with a location permission; coarse is enough here, and
        // cellTypesSkippingUnregisteredCells shows that fine also works.
        setGrantedPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        telephony().setAllCellInfo(Arrays.<CellInfo>asList(CellInfoGsmBuilder.newBuilder()
                .setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(42).setLac(7).build())
                .build()));

        JSONObject cells = new JSONObject(PlatformInfo.getCellularInfo());

        assertEquals("[\"GSM\"]", cells.getJSONArray("cell_type").toString());
        assertEquals("[42]", cells.getJSONArray("cell_cid").toString());
        assertEquals("[7]", cells.getJSONArray("cell_lac").toString());
        // Only the count is checked, one strength per registered cell, since the signal value
        // built here is not set.
        assertEquals(1, cells.getJSONArray("cell_signal_strength").length());
    }

    @Test
    public void isConnectedToVPNReportsAConnectedVpn() {
        // With no VPN network info present the result is 0; it is -1 only when the network-state
        // permission is missing.
        assertEquals(0, PlatformInfo.isConnectedToVPN());

        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_VPN, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, true));

        assertEquals(1, PlatformInfo.isConnectedToVPN());
    }

    @Test
    public void capacitiesAreInUnitsOf1024Bytes() {
        // 2048 × 1024 bytes / 1024 = 2048, and storage is 1000000 blocks × 4096 / 1024 = 4000000.
        setTotalMemory(2048L * 1024);

        assertEquals(2048f, PlatformInfo.getTotalDeviceRAM(), 0f);
        assertEquals(4000000f, PlatformInfo.getTotalStorageCapacity(), 0f);
    }

    @Test
    public void batteryReadingsComeFromTheStickyBroadcast() {
        // 3 / 4 = 0.75, and 251 tenths of a degree is 25.1.
        sendBattery(3, 4, 251, BatteryManager.BATTERY_STATUS_FULL);

        assertEquals(25.1f, PlatformInfo.getBatteryTemperature(), 0.0001f);
        assertEquals(0.75f, PlatformInfo.getBatteryLevel(), 0.0001f);
    }

    @Test
    public void getInstallReferrerWithNothingStored() throws Exception {
        // With no stored referrer, the strings come back as "" and the timestamps as -1; the key
        // is present, not absent.
        JSONObject referrer = installReferrer();

        assertEquals("", referrer.getString(PlatformInfo.INSTALL_REFERRER_SHAREDPREF_KEY));
        assertEquals("", referrer.getString(PlatformInfo.INSTALL_REFERRER_PLAY_SHAREDPREF_KEY));
        assertEquals(-1, referrer.getLong(PlatformInfo.INSTALL_BEGIN_PLAY_SHAREDPREF_KEY));
        assertEquals(-1, referrer.getLong(PlatformInfo.REFERRER_CLICK_PLAY_SHAREDPREF_KEY));
    }

    @Test
    public void installReferrerBroadcastIsStoredAndReported() throws Exception {
        // Sent through the application context to this package, so the install-referrer receiver
        // gets it once the looper runs.
        activity.getApplicationContext().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(activity.getPackageName())
                .putExtra("referrer", "utm_source=broadcast"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=broadcast", installReferrer().getString(PlatformInfo.INSTALL_REFERRER_SHAREDPREF_KEY));
    }

    @Test
    public void installReferrerSentFlag() {
        // Robolectric gives every test fresh shared preferences, so the flag starts false.
        assertFalse(PlatformInfo.getInstallReferrerSent());

        PlatformInfo.setInstallReferrerSent();

        assertTrue(PlatformInfo.getInstallReferrerSent());
    }

    @Test
    public void initializeStoresEmptyWithoutACompatiblePlayStore() throws Exception {
        GetInstallReferrerService playStore = new GetInstallReferrerService();
        playStore.setInstallReferrer(activity.getPackageName(), "utm_source=test", 100, 200);

        // Missing: "" is stored, and once it is, initialize() asks no more.
        PlatformInfo.initialize();
        assertEquals("", installReferrer().getString(PlatformInfo.INSTALL_REFERRER_PLAY_SHAREDPREF_KEY));
        // The second initialize() finds the stored "" and asks no more, so even a compatible Play
        // Store is not bound.
        playStore.install(activity, 80837300);
        PlatformInfo.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        assertNothingBoundAndEmptyStored();

        // Older than 80837300.
        clearReferrer();
        playStore.install(activity, 80837299);
        PlatformInfo.initialize();
        assertNothingBoundAndEmptyStored();

        // Resolving to another package.
        clearReferrer();
        playStore.install(activity, 80837300);
        ResolveInfo other = new ResolveInfo();
        other.serviceInfo = new ServiceInfo();
        other.serviceInfo.packageName = "com.example.other";
        other.serviceInfo.name = "com.example.other.ReferrerService";
        other.serviceInfo.applicationInfo = new ApplicationInfo();
        // This resolve entry points ACTION at com.example.other. The test expects nothing bound,
        // so a service from any package other than the Play Store is not used.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(GetInstallReferrerService.ACTION).setComponent(GetInstallReferrerService.COMPONENT), other);
        PlatformInfo.initialize();
        assertNothingBoundAndEmptyStored();
    }

    private void assertNothingBoundAndEmptyStored() throws Exception {
        // Checks currently bound connections, not unbound ones, so a bind followed by an unbind
        // would also fail this test.
        assertTrue(application().getBoundServiceConnections().isEmpty());
        assertEquals("", installReferrer().getString(PlatformInfo.INSTALL_REFERRER_PLAY_SHAREDPREF_KEY));
    }

    private void clearReferrer() {
        // commit() writes synchronously, so the following initialize() already sees the file
        // empty.
        activity.getSharedPreferences(PlatformInfo.INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE)
                .edit().clear().commit();
    }

    @Test
    public void batteryStatusLevelAndMissingExtras() throws Exception {
        // names[i] pairs with statuses[i]. A status outside these five, such as 99, leaves
        // battery_status out of the JSON.
        String[] names = {"Unknown", "Charging", "Discharging", "NotCharging", "Full"};
        int[] statuses = {BatteryManager.BATTERY_STATUS_UNKNOWN, BatteryManager.BATTERY_STATUS_CHARGING,
                BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING,
                BatteryManager.BATTERY_STATUS_FULL};
        for (int i = 0; i < statuses.length; i++) {
            sendBattery(1, 2, 0, statuses[i]);
            assertEquals(names[i], allData().getString("battery_status"));
        }

        sendBattery(1, 2, 0, 99);
        assertFalse(allData().has("battery_status"));

        // A battery broadcast with no extras gives results that match -1 for every missing value:
        // level -1 / scale -1 = 1.0, and -1 tenths = -0.1.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(1.0f, PlatformInfo.getBatteryLevel(), 0f);
        assertEquals(-0.1f, PlatformInfo.getBatteryTemperature(), 0.0001f);
    }

    @Test
    public void getAllDataStopsAtAFailingStep() throws Exception {
        // Without a battery broadcast the battery step, the first to put a key, throws; the
        // exception is caught and the object holds what was put before it: nothing.
        assertEquals("{}", PlatformInfo.getAllData());
    }

    @Test
    public void mobileNetworkTypeMapsToAGeneration() throws Exception {
        sendBattery(1, 2, 0, BatteryManager.BATTERY_STATUS_FULL);
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        // Each type is paired by index with its expected generation, so EDGE gives 2G, HSPAP gives
        // 3G and LTE gives LTE, while NR is expected to give "Unknown".
        int[] types = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR};
        String[] generations = {"2G", "3G", "LTE", "Unknown"};

        for (int i = 0; i < types.length; i++) {
            telephony().setNetworkType(types[i]);
            JSONObject data = allData();
            assertEquals(generations[i], data.getString("network_type"));
            assertEquals(types[i], data.getInt("cellular_network_raw"));
            assertEquals(ConnectivityManager.TYPE_MOBILE, data.getInt("active_network_raw"));
        }
    }

    @Test
    public void noNetworkAndNoNetworkPermission() throws Exception {
        sendBattery(1, 2, 0, BatteryManager.BATTERY_STATUS_FULL);
        // A null active network gives NOT_CONNECTED, and both raw values become -1.
        shadowOf(connectivity()).setActiveNetworkInfo(null);

        JSONObject data = allData();
        assertEquals("NOT_CONNECTED", data.getString("network_type"));
        assertEquals(-1, data.getInt("active_network_raw"));
        assertEquals(-1, data.getInt("cellular_network_raw"));

        // Requesting no permissions at all removes the network keys and turns the VPN result into
        // -1, in getAllData and in the direct call alike.
        setGrantedPermissions();
        data = allData();
        assertFalse(data.has("network_type"));
        assertFalse(data.has("active_network_raw"));
        assertEquals(-1, data.getInt("vpn_connection"));
        assertEquals(-1, PlatformInfo.isConnectedToVPN());
    }

    @Test
    public void operatorsPerSimSlot() throws Exception {
        sendBattery(1, 2, 0, BatteryManager.BATTERY_STATUS_FULL);
        // Two phone slots are set but only slot 0 has an active subscription, so the two arrays
        // always have length 2.
        telephony().setPhoneCount(2);
        telephony().setNetworkOperator("310260");
        telephony().setNetworkOperatorName("Default");
        shadowOf((SubscriptionManager) activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder()
                        .setId(1).setSimSlotIndex(0).setMcc("310").setMnc("26")
                        .setCarrierName("Slot0").buildSubscriptionInfo());

        // With READ_PHONE_STATE each slot is read from its subscription; slot 1 has none.
        setGrantedPermissions(Manifest.permission.READ_PHONE_STATE);
        JSONObject data = allData();
        // The MCC "310" and MNC "26" of slot 0 come out as "310026", so the expected value shows
        // the MNC padded to three digits. Slot 1, with no subscription, reads "SimCard Inactive".
        assertEquals("[\"310026\",\"SimCard Inactive\"]", data.getJSONArray("network_operator").toString());
        assertEquals("[\"Slot0\",\"SimCard Inactive\"]", data.getJSONArray("network_operator_names").toString());

        // Without it only slot 0 is read, from the default TelephonyManager.
        setGrantedPermissions();
        data = allData();
        // Slot 0 falls back to the TelephonyManager's values, and slot 1 reads "Not Available".
        assertEquals("[\"310260\",\"Not Available\"]", data.getJSONArray("network_operator").toString());
        assertEquals("[\"Default\",\"Not Available\"]", data.getJSONArray("network_operator_names").toString());

        // The SIM operator name is read only from a ready SIM.
        telephony().setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("Not Available", allData().getString("sim_operator_name"));
    }

    @Test
    public void cellTypesSkippingUnregisteredCells() throws Exception {
        // Three cells are listed, but the GSM cell is unregistered, so only the LTE and WCDMA
        // cells are expected in the result.
        telephony().setAllCellInfo(Arrays.<CellInfo>asList(
                CellInfoLteBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(11).setTac(12).build())
                        .build(),
                CellInfoGsmBuilder.newBuilder().setRegistered(false).build(),
                CellInfoWcdmaBuilder.newBuilder().setRegistered(true).build()));

        // Without a location permission the arrays are empty.
        JSONObject cells = new JSONObject(PlatformInfo.getCellularInfo());
        assertEquals(0, cells.getJSONArray("cell_type").length());
        assertEquals(0, cells.getJSONArray("cell_cid").length());

        setGrantedPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        cells = new JSONObject(PlatformInfo.getCellularInfo());
        assertEquals("[\"LTE\",\"WCDMA\"]", cells.getJSONArray("cell_type").toString());
        assertEquals(11, cells.getJSONArray("cell_cid").getInt(0));
        // For LTE, the CI is reported as cell_cid and the TAC as cell_lac.
        assertEquals(12, cells.getJSONArray("cell_lac").getInt(0));
        // There is one signal strength for each of the two registered cells; the unregistered GSM
        // cell adds none.
        assertEquals(2, cells.getJSONArray("cell_signal_strength").length());
    }

    @Test
    public void orientationFromConfigurationAndRotation() throws Exception {
        sendBattery(1, 2, 0, BatteryManager.BATTERY_STATUS_FULL);
        // A naturally landscape device gives 0 and 180 in landscape; a phone gives 90 and 270.
        String[] qualifiers = {"port", "port", "port", "land", "land", "land", "land"};
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_180, Surface.ROTATION_90,
                Surface.ROTATION_0, Surface.ROTATION_180, Surface.ROTATION_90, Surface.ROTATION_270};
        // Reading each column: port at 0, 180 and 90 gives Portrait, PortraitUpsideDown and
        // Unknown; land at 0 and 90 gives LandscapeLeft, and land at 180 and 270 gives
        // LandscapeRight.
        String[] expected = {"Portrait", "PortraitUpsideDown", "Unknown", "LandscapeLeft", "LandscapeRight",
                "LandscapeLeft", "LandscapeRight"};

        for (int i = 0; i < expected.length; i++) {
            // The "+" qualifier changes only the orientation and keeps the rest of the
            // configuration, and the rotation is then set separately on the default display.
            RuntimeEnvironment.setQualifiers("+" + qualifiers[i]);
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotations[i]);
            assertEquals(expected[i], allData().getString("device_orientation"));
        }
    }
}
