/*
 * Gathers device state and install-attribution data for a Unity game and returns it through static
 * methods, as JSON strings or plain numbers, all read through UnityPlayer.currentActivity, which
 * must be non-null whenever a method runs. initialize starts a Play Store install referrer query.
 * The nested connection binds to that service and stores the referrer and two timestamps in a
 * private SharedPreferences file. getInstallReferrer, setInstallReferrerSent and
 * getInstallReferrerSent read and write the same file. getAllData builds a snapshot of changing
 * state such as battery, active network, registered cells, per-SIM operators, free storage,
 * orientation and granted permissions, while getAllStaticData reports total storage, RAM and the
 * permission lists. When a permission, API level or service reply is missing, the helpers fall
 * back to -1, empty arrays or "Not Available".
 */
package com.zenbevio.analytics;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformInfo {

    /**
     * Name of the private preference file shared by the referrer connection and the public
     * referrer getters and setters; the key constants below name entries inside it.
     */
    public static final String INSTALL_REFERRER_SHAREDPREF_NAME = "com.zenbevio.install_referrer";
    public static final String INSTALL_REFERRER_SHAREDPREF_KEY = "install_referrer";
    /**
     * Once this entry exists, even as an empty string, initialize treats the Play lookup as
     * finished and skips it.
     */
    public static final String INSTALL_REFERRER_PLAY_SHAREDPREF_KEY = "play_install_referrer";
    public static final String INSTALL_BEGIN_PLAY_SHAREDPREF_KEY = "play_install_begin";
    public static final String REFERRER_CLICK_PLAY_SHAREDPREF_KEY = "play_referrer_click";
    /**
     * Written as false when a new Play referrer is stored and as true by setInstallReferrerSent.
     */
    public static final String INSTALL_REFERRER_SENT_SHAREDPREF_KEY = "install_referrer_sent";

    /**
     * Keys of the Bundle returned by the Play referrer service, distinct from the preference keys
     * above that the values are copied into.
     */
    private static final String KEY_INSTALL_REFERRER = "install_referrer";
    private static final String KEY_INSTALL_BEGIN_TIMESTAMP = "install_begin_timestamp_seconds";
    private static final String KEY_REFERRER_CLICK_TIMESTAMP = "referrer_click_timestamp_seconds";

    /**
     * Log tag for every warning and error written by this class.
     */
    private static String TAG = "UNITY_PLATFORMINFO";

    // Magic value that is returned when an error is encountered
    private static final int DEFAULT_RAW_VALUE = -1;
    /**
     * Reported for the SIM operator name when the SIM is not ready, and for operator slots that
     * cannot be read on the running API level.
     */
    private static final String NOT_AVAILABLE = "Not Available";

    // Default signal strength DBM value when error occurs fetching cellular signal
    // strength for a registered cell
    private static final int DEFAULT_SIGNALSTRENGTH_DBM = Integer.MIN_VALUE;

    // Value reported for a SIM slot without an active subscription
    private static final String SIM_NOT_ACTIVE = "SimCard Inactive";

    /**
     * Does nothing once the play key exists in the preference file. While the key is absent, for
     * example after a failed remote call or a thrown exception, each call starts a new lookup.
     */
    public static void initialize() {

        // only query the Play Store if no Play install referrer has been stored yet.
        SharedPreferences sharedPref = UnityPlayer.currentActivity.getSharedPreferences(
                INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE);

        if (!sharedPref.contains(INSTALL_REFERRER_PLAY_SHAREDPREF_KEY)) {
            // The instance is not kept here; the bind call inside the constructor passes it to the
            // system, which later calls onServiceConnected on it.
            new InstallReferrerServiceConnection();
        }
    }

    /**
     *  This handles the logic of querying the Play Store for install referrer information when
     *  installed from Play Store.
     */
    private static class InstallReferrerServiceConnection implements ServiceConnection {
        private static final String SERVICE_PACKAGE_NAME = "com.android.vending";
        private static final String SERVICE_NAME =
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
        private static final String SERVICE_ACTION_NAME =
                "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

        // Minimum version of the Play Store app that supports install referrer
        private static final int PLAY_STORE_MIN_APP_VER = 80837300;

        /**
         * Application context, so the bind, the unbind and the preference writes all go through
         * the same long-lived context rather than the activity.
         */
        private Context mApplicationContext = UnityPlayer.currentActivity.getApplicationContext();
        /**
         * Set only in onServiceConnected; null until the service connects.
         */
        private IGetInstallReferrerService mService = null;

        /**
         * Checks that the Play Store resolves the referrer service and is new enough, then binds.
         * If either check fails, it writes an empty Play referrer so initialize will not try
         * again. Any exception is only logged and leaves the preference untouched, so the next
         * initialize retries.
         */
        private InstallReferrerServiceConnection() {

            try{
                Intent serviceIntent = new Intent(SERVICE_ACTION_NAME);
                serviceIntent.setComponent(new ComponentName(SERVICE_PACKAGE_NAME, SERVICE_NAME));

                // Resolving first confirms the service exists on this device; an empty or null
                // result skips binding and goes to the fallback write below.
                List<ResolveInfo> intentServices = mApplicationContext.getPackageManager().
                        queryIntentServices(serviceIntent, 0);

                if (intentServices != null && !intentServices.isEmpty()) {
                    // Only the first match is examined; the explicit component above limits
                    // matches to the named Play service.
                    ResolveInfo resolveInfo = intentServices.get(0);
                    if (resolveInfo.serviceInfo != null) {
                        String packageName = resolveInfo.serviceInfo.packageName;
                        String className = resolveInfo.serviceInfo.name;
                        // The resolved package must be the Play Store itself and its versionCode
                        // at least PLAY_STORE_MIN_APP_VER; otherwise control reaches the warning
                        // and the empty-string write.
                        if (SERVICE_PACKAGE_NAME.equals(packageName) && (className != null) &&
                            isPlayStoreCompatible()) {

                            // The intent names the component that was set above, so the bind is
                            // explicit and targets only the Play Store service.
                            mApplicationContext.bindService(serviceIntent, this,
                                    Context.BIND_AUTO_CREATE);
                            // Returning here skips the empty-string write, so the play key stays
                            // absent until onServiceConnected stores the real values.
                            return;
                        }

                        Log.w(TAG, "Play Store missing or incompatible. " +
                                "Version 8.3.73 or later required.");
                    }
                }

                // Reached when nothing resolves, when serviceInfo is null, or when the package or
                // version check fails; only the last case logs the warning above.
                SharedPreferences sharedPref =
                        mApplicationContext.getSharedPreferences(INSTALL_REFERRER_SHAREDPREF_NAME,
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // An empty string still counts as present for sharedPref.contains, which is what
                // stops initialize from repeating the lookup.
                editor.putString(INSTALL_REFERRER_PLAY_SHAREDPREF_KEY, "");
                // commit writes synchronously, so the marker is stored before the constructor
                // returns.
                editor.commit();

            } catch (Exception e) {
                Log.w(TAG, e.getMessage());
            }
        }

        /**
         * Returns false when the Play Store package is not installed, because
         * NameNotFoundException is swallowed while result is still false.
         */
        private boolean isPlayStoreCompatible() {
            PackageManager packageManager = mApplicationContext.getPackageManager();
            boolean result = false;

            try {
                // Only the versionCode of the returned PackageInfo is used; the metadata flag does
                // not affect it.
                PackageInfo packageInfo = packageManager.getPackageInfo(SERVICE_PACKAGE_NAME, PackageManager.GET_META_DATA);
                result = packageInfo.versionCode >= PLAY_STORE_MIN_APP_VER;
            } catch (PackageManager.NameNotFoundException e)
            {
                // Do nothing as if the App was not found result should still be false
            }

            return result;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Wraps the binder in the AIDL proxy so that getInstallReferrer can be called on it.
            mService = IGetInstallReferrerService.Stub.asInterface(iBinder);

            Bundle paramsBundle = new Bundle();
            // The service is asked about this app's own package.
            paramsBundle.putString("package_name",
                    mApplicationContext.getPackageName());

            try {
                // Blocking remote call made on the main thread, where onServiceConnected is
                // delivered; a transport failure raises RemoteException, handled below.
                Bundle result = mService.getInstallReferrer(paramsBundle);
                SharedPreferences sharedPref =
                        mApplicationContext.getSharedPreferences(INSTALL_REFERRER_SHAREDPREF_NAME,
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Copies the referrer and the two timestamps from the returned bundle into the
                // preference keys that getInstallReferrer later reads.
                editor.putString(INSTALL_REFERRER_PLAY_SHAREDPREF_KEY,
                        result.getString(KEY_INSTALL_REFERRER));
                editor.putLong(INSTALL_BEGIN_PLAY_SHAREDPREF_KEY,
                        result.getLong(KEY_INSTALL_BEGIN_TIMESTAMP));
                editor.putLong(REFERRER_CLICK_PLAY_SHAREDPREF_KEY,
                        result.getLong(KEY_REFERRER_CLICK_TIMESTAMP));
                // A newly stored referrer is marked as not yet sent, so getInstallReferrerSent
                // returns false until setInstallReferrerSent runs.
                editor.putBoolean(INSTALL_REFERRER_SENT_SHAREDPREF_KEY, false);
                editor.commit();

                // The service is unbound once the referrer values have been committed, or once the
                // call has failed.
                mApplicationContext.unbindService(this);
            } catch (RemoteException e) {
                // Nothing is written on this path, so the play key stays absent and the next
                // initialize binds again.
                Log.w(TAG, "RemoteException getting install referrer information");
                mApplicationContext.unbindService(this);
            }
        }

        /**
         * Left empty: the connection is unbound right after its single call, so no further state
         * needs clearing here.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    /**
     * Builds one JSON snapshot of current device state and returns it as a string. If a step
     * throws, the error is logged and the keys written so far are still returned, so callers can
     * receive a partial object.
     */
    public static String getAllData() {

        JSONObject platformInfo = new JSONObject();

        try {
            List<String> networkOperatorNamesList = new ArrayList<String>();
            List<String> networkOperatorsList = new ArrayList<String>();
            // Fills two parallel lists with one entry per SIM slot, or a single default entry;
            // index i in both lists describes the same slot.
            getNetworkOperatorInfo(networkOperatorsList, networkOperatorNamesList);

            // populate the platformInfo JSON Object
            getBatteryInfo(platformInfo);
            // Adds the network keys only when ACCESS_NETWORK_STATE is granted, and catches its own
            // exceptions, so a failure there does not stop the keys that follow.
            getNetworkType(platformInfo);
            // Adds the four cell arrays, which are empty when location permission or registered
            // cells are missing.
            getCellularInfo(platformInfo);

            platformInfo.put("network_operator_names", new JSONArray(networkOperatorNamesList));
            platformInfo.put("network_operator", new JSONArray(networkOperatorsList));
            platformInfo.put("sim_operator_name",  getSimOperatorName());
            // Stored as 1 or 0 rather than as a JSON boolean.
            platformInfo.put("airplane_mode", isAirplaneModeTurnedOn() ? 1: 0);
            // These two puts replace the temperature and level that getBatteryInfo wrote above,
            // using a fresh read of the battery intent; battery_status from getBatteryInfo is
            // kept.
            platformInfo.put("battery_temperature", getBatteryTemperature());
            platformInfo.put("battery_level", getBatteryLevel());
            platformInfo.put("available_storage", getAvailableStorage());
            // Integer value: -1 without ACCESS_NETWORK_STATE, otherwise 1 or 0.
            platformInfo.put("vpn_connection", isConnectedToVPN());
            platformInfo.put("device_orientation", getDeviceOrientation());
            platformInfo.put("user_granted_permissions", new JSONArray(getUserGrantedPermissions()));
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while getting all data " + e.getMessage());
        }

        return platformInfo.toString();
    }

    /**
     * Collects total storage and RAM, both in kilobytes, together with both permission lists. As
     * in getAllData, an exception leaves a partial object.
     */
    public static String getAllStaticData() {
        JSONObject staticData = new JSONObject();

        try {
            staticData.put("device_storage_capacity", getTotalStorageCapacity());
            staticData.put("device_ram", getTotalDeviceRAM());
            // The array comes from getRequestedPermissions, which returns an empty array when the
            // package lookup throws.
            staticData.put("requested_permissions", new JSONArray(Arrays.asList(getRequestedPermissions())));
            staticData.put("user_granted_permissions", new JSONArray(getUserGrantedPermissions()));
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while getting static infromation" + e.getMessage());
        }

        return staticData.toString();
    }

    /**
     * On Android M and later, sums six summary categories of this process's memory stats; earlier
     * versions return -1.
     */
    public static long getUsedRAM() {
        long ramused = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityManager activityManager = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
            int pid = android.os.Process.myPid();
            // Only this process's pid is passed, so the single result is read at index 0.
            android.os.Debug.MemoryInfo[] memInfos = activityManager.getProcessMemoryInfo(new int[] { pid });
            Map<String, String> memoryStats = memInfos[0].getMemoryStats();

            // Each stat arrives as a decimal string and is parsed to int before the six values are
            // summed.
            int summaryJavaHeap = Integer.parseInt(memoryStats.get("summary.java-heap"));
            int summaryNativeHeap = Integer.parseInt(memoryStats.get("summary.native-heap"));
            int summaryGraphics = Integer.parseInt(memoryStats.get("summary.graphics"));
            int summaryStack = Integer.parseInt(memoryStats.get("summary.stack"));
            int summaryCode = Integer.parseInt(memoryStats.get("summary.code"));
            int summaryPrivateOther = Integer.parseInt(memoryStats.get("summary.private-other"));

            // Example: java-heap 20000 + native-heap 30000 + graphics 15000 + stack 500 + code
            // 10000 + private-other 4500 gives 80000.
            ramused = summaryJavaHeap + summaryNativeHeap +
                    summaryGraphics + summaryStack + summaryCode + summaryPrivateOther;
        }

        return ramused;

    }

    /**
     * Returns -1 when ACCESS_NETWORK_STATE is not granted, 1 when the VPN network is connected or
     * connecting, and 0 otherwise, including when no VPN network info exists.
     */
    public static int isConnectedToVPN() {

        if (!hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            return -1;
        }

        ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo vpnInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);

        return (vpnInfo != null && vpnInfo.isConnectedOrConnecting()) ? 1 : 0;

    }

    /**
     * Total device RAM in kilobytes.
     */
    public static float getTotalDeviceRAM() {

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        // totalMem is in bytes, and the long division truncates before the float conversion:
        // 4,294,967,296 bytes gives 4,194,304.
        return mi.totalMem /1024;
    }

    /**
     * Total size of the data partition in kilobytes, or -1 below API 18, where the long StatFs
     * getters do not exist.
     */
    public static float getTotalStorageCapacity() {

        long size = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long totalBytes = 0;
            long blockSize;
            long blockCount;

            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
            // Example: 4096-byte blocks times 15,000,000 blocks is 61,440,000,000 bytes, which
            // divided by 1024 gives 60,000,000 KB.
            totalBytes = blockSize * blockCount;

            size = totalBytes / 1024;
        }

        return size;
    }

    /**
     * Writes temperature, charge fraction and a status label into the given object, all read from
     * the sticky battery intent.
     */
    private static void getBatteryInfo(JSONObject platformInfo) throws JSONException {
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and only returns the last sticky
        // ACTION_BATTERY_CHANGED broadcast.
        Intent batteryStatus = UnityPlayer.currentActivity.registerReceiver(null, batteryFilter);

        int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // The temperature extra is in tenths of a degree Celsius: 312 becomes 31.2.
        platformInfo.put("battery_temperature", temperature/10f);
        // The float cast avoids integer division: level 45 and scale 100 give 0.45 rather than 0.
        platformInfo.put("battery_level", (float)level / scale);

        // A status outside the five listed constants writes no battery_status key.
        switch (status) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                platformInfo.put("battery_status", "Unknown");
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                platformInfo.put("battery_status", "Charging");
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                platformInfo.put("battery_status", "Discharging");
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                platformInfo.put("battery_status", "NotCharging");
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                platformInfo.put("battery_status", "Full");
                break;
        }
    }

    /**
     * Standalone read of the battery temperature in degrees Celsius, taken from the sticky intent
     * in the same way as getBatteryInfo.
     */
    public static float getBatteryTemperature() {
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = UnityPlayer.currentActivity.registerReceiver(null, batteryFilter);
        int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

        return temperature/10f;
    }

    /**
     * Charge as level over scale, for example 80 of 100 returns 0.8.
     */
    public static float getBatteryLevel() {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = UnityPlayer.currentActivity.registerReceiver(null, iFilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        return (float)level / scale;
    }

    /**
     * Public wrapper that returns the cell arrays as a JSON string; a thrown exception is logged
     * and whatever was written is returned, possibly an empty object.
     */
    public static String getCellularInfo() {
        JSONObject cellularData = new JSONObject();

        try {
            getCellularInfo(cellularData);
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while getting cellular data " + e.getMessage());
        }

        return cellularData.toString();
    }

    /**
     * Fills four parallel arrays with one entry per registered cell: technology name, signal in
     * dBm, cell id and area code. It writes four empty arrays instead when the API is below 17,
     * neither location permission is granted, the list is null, or no cell is registered.
     */
    private static void getCellularInfo(JSONObject cellularData) throws JSONException {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))) {

            List<CellInfo> cellInfoList = getTelephonyManager().getAllCellInfo();


            if (cellInfoList != null) {
                // The first pass counts registered cells so the arrays are sized exactly;
                // unregistered neighbour cells are skipped in both passes.
                int size = 0;

                for (CellInfo cellInfo : cellInfoList)
                {
                    if (cellInfo.isRegistered()) {
                        size++;
                    }
                }

                if (size > 0) {
                    String[] cellType = new String[size];
                    int[] cellSignalStrengthArray = new int[size];
                    int[] cellCid = new int[size];
                    int[] cellLac = new int[size];

                    // i advances only for registered cells, so it ends equal to size. Example:
                    // [LTE registered, GSM unregistered, WCDMA registered] gives size 2, with LTE
                    // at index 0 and WCDMA at index 1.
                    int i = 0;
                    for (CellInfo info : cellInfoList) {
                        if (info.isRegistered()) {
                            if (info instanceof CellInfoGsm) {
                                cellType[i] = "GSM";
                                cellSignalStrengthArray[i] = ((CellInfoGsm) info).getCellSignalStrength().getDbm();
                                cellCid[i] = ((CellInfoGsm) info).getCellIdentity().getCid();
                                cellLac[i] = ((CellInfoGsm) info).getCellIdentity().getLac();
                            } else if (info instanceof CellInfoLte) {
                                cellType[i] = "LTE";
                                cellSignalStrengthArray[i] = ((CellInfoLte) info).getCellSignalStrength().getDbm();
                                // For LTE, the cell id comes from getCi and the area slot holds
                                // the TAC.
                                cellCid[i] = ((CellInfoLte) info).getCellIdentity().getCi();
                                cellLac[i] = ((CellInfoLte) info).getCellIdentity().getTac();
                            } else if (info instanceof CellInfoCdma) {
                                cellType[i] = "CDMA";
                                cellSignalStrengthArray[i] = ((CellInfoCdma) info).getCellSignalStrength().getDbm();
                                // For CDMA, the base station id fills the cid slot and the network
                                // id fills the lac slot.
                                cellCid[i] = ((CellInfoCdma) info).getCellIdentity().getBasestationId();
                                cellLac[i] = ((CellInfoCdma) info).getCellIdentity().getNetworkId();
                            } else if (info instanceof CellInfoWcdma) {
                                cellType[i] = "WCDMA";
                                cellSignalStrengthArray[i] = ((CellInfoWcdma) info).getCellSignalStrength().getDbm();
                                cellCid[i] = ((CellInfoWcdma) info).getCellIdentity().getCid();
                                cellLac[i] = ((CellInfoWcdma) info).getCellIdentity().getLac();
                            } else {
                                // For an unknown cell type set values to the defaults
                                cellType[i] = "";
                                cellSignalStrengthArray[i] = DEFAULT_SIGNALSTRENGTH_DBM;
                                cellCid[i] = DEFAULT_RAW_VALUE;
                                cellLac[i] = DEFAULT_RAW_VALUE;
                            }
                            i++;
                        }
                    }

                    cellularData.put("cell_type", new JSONArray(cellType));
                    cellularData.put("cell_signal_strength", new JSONArray(cellSignalStrengthArray));
                    cellularData.put("cell_cid", new JSONArray(cellCid));
                    cellularData.put("cell_lac", new JSONArray(cellLac));
                    // Returning here skips the empty-array writes below, which would otherwise
                    // replace the filled arrays.
                    return;
                }
            }
        }

        // The empty arrays keep the same four keys present as in the filled case.
        cellularData.put("cell_type", new JSONArray());
        cellularData.put("cell_signal_strength", new JSONArray());
        cellularData.put("cell_cid", new JSONArray());
        cellularData.put("cell_lac", new JSONArray());
    }

    /**
     * Function to fetch install referrer information from share preferences
     * @return JSON string for install referrer information
     */
    public static String getInstallReferrer() {

        SharedPreferences sharedPref = UnityPlayer.currentActivity.getSharedPreferences(INSTALL_REFERRER_SHAREDPREF_NAME,
                Context.MODE_PRIVATE);

        // Entries never stored come back as empty strings and -1, for example before the Play
        // service has answered.
        JSONObject installReferrer = new JSONObject();

        try {
            installReferrer.put(INSTALL_REFERRER_SHAREDPREF_KEY,
                    sharedPref.getString(INSTALL_REFERRER_SHAREDPREF_KEY, ""));
            installReferrer.put(INSTALL_REFERRER_PLAY_SHAREDPREF_KEY,
                    sharedPref.getString(INSTALL_REFERRER_PLAY_SHAREDPREF_KEY, ""));
            // The timestamps stay at -1 when only the empty fallback string was written for the
            // Play referrer.
            installReferrer.put(INSTALL_BEGIN_PLAY_SHAREDPREF_KEY,
                    sharedPref.getLong(INSTALL_BEGIN_PLAY_SHAREDPREF_KEY, -1L));
            installReferrer.put(REFERRER_CLICK_PLAY_SHAREDPREF_KEY,
                    sharedPref.getLong(REFERRER_CLICK_PLAY_SHAREDPREF_KEY, -1L));
        } catch (Exception e) {
            // A failure is logged and the object built so far is returned.
            Log.e(TAG, "Exception occurred while getting network type " + e.getMessage());
        }

        return installReferrer.toString();
    }

    /**
     * Marks the stored referrer as sent; onServiceConnected resets the flag to false when it
     * stores a new referrer.
     */
    public static void setInstallReferrerSent() {

        SharedPreferences sharedPref =
                UnityPlayer.currentActivity.getSharedPreferences(INSTALL_REFERRER_SHAREDPREF_NAME,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(INSTALL_REFERRER_SENT_SHAREDPREF_KEY, true);
        editor.commit();
    }

    /**
     * Defaults to false when the flag was never written.
     */
    public static boolean getInstallReferrerSent() {

        return (UnityPlayer.currentActivity.getSharedPreferences(
                INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE)).
                getBoolean(INSTALL_REFERRER_SENT_SHAREDPREF_KEY, false);
    }

    /**
     * Free space on the data partition available to this app, in kilobytes, or -1 below API 18.
     */
    private static long getAvailableStorage() {
        long size = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            // Example: 2,000,000 available blocks of 4096 bytes is 8,192,000,000 bytes, which
            // divided by 1024 gives 8,000,000 KB.
            size = availableBlocks * blockSize / 1024;
        }

        return size;
    }

    /**
     * Fetches the default TelephonyManager
     * @return default Telephony Manager ( Not necessarily for the preferred phone)
     */
    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Callers in this class reach it only on API 22 and later, inside their version checks.
     */
    private static SubscriptionManager getSubscriptionManager() {
        return (SubscriptionManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }

    /**
     * Function to get the sim operator name for the preferred sim.
     * @return the SIM operator for the preferred domain.
     */
    private static String getSimOperatorName() {
        TelephonyManager tm = getTelephonyManager();

        String name = NOT_AVAILABLE;
        // The name is read only when the SIM reports READY; absent, locked or other states return
        // Not Available.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            name = tm.getSimOperatorName();
        }

        return name;
    }

    /**
    * Check if a specific permission has been granted.
    * @param permission the secific permission name as can be found in android.Manifest.permission
    * @return true if permission has been granted, false otherwise
    */
    private static boolean hasPermission(String permission) {
        PackageManager pManager = UnityPlayer.currentActivity.getPackageManager();
        String packageName = UnityPlayer.currentActivity.getPackageName();

        // Checks the grant for this app's own package, so the result reflects the current grant
        // state.
        return (pManager.checkPermission(permission, packageName) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
    * Fetch the number of sim cards available on the phone.
    * @return the count on success, -1 if it cannot be determined.
    */
    private static int getSimCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later this is the number of phone slots the device supports, not the
            // number of active SIMs, and no permission check is made here.
            return getTelephonyManager().getPhoneCount();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
            hasPermission(Manifest.permission.READ_PHONE_STATE)) {

            // On API 22 the count of active subscriptions is used instead, which requires
            // READ_PHONE_STATE.
            return getSubscriptionManager().getActiveSubscriptionInfoCount();
        }

        // -1 makes getNetworkOperatorInfo fall back to a single default operator entry.
        return -1;
    }

    /**
     * Returns the permissions declared by this app, or an empty array when the package lookup
     * throws.
     */
    private static String[] getRequestedPermissions() {
        PackageInfo pInfo;
        String[] requestedPermissions;

        try {
            PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
            String applicationPackageName = UnityPlayer.currentActivity.getPackageName();

            pInfo = packageManager.getPackageInfo(applicationPackageName, PackageManager.GET_PERMISSIONS);
            requestedPermissions = pInfo.requestedPermissions;

		} catch (Exception ex) {
            Log.d(TAG, "Unable to get the package name : " + ex.getMessage());

			requestedPermissions = new String[0];
		}

        return requestedPermissions;
    }

    /**
     * Returns a two-element array of operator code and operator name for one SIM slot.
     */
    private static String[] getNetworkOperatorAndNameForSlot(int slotIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                SubscriptionInfo sInfo =
                        getSubscriptionManager().getActiveSubscriptionInfoForSimSlotIndex(slotIndex);

                if (sInfo != null) {
                    // MCC and MNC are zero-padded to three digits each: MCC 310 with MNC 26 gives
                    // "310026".
                    return new String[]{String.format("%03d%03d", sInfo.getMcc(), sInfo.getMnc()),
                            sInfo.getCarrierName().toString()};
                } else {
                    // A slot without an active subscription yields the inactive marker in both
                    // positions.
                    return new String[]{SIM_NOT_ACTIVE, SIM_NOT_ACTIVE};
                }
            } else if (slotIndex == 0) {
                // Without READ_PHONE_STATE, only slot 0 gets values, from the default
                // TelephonyManager; other slots fall through to Not Available.
                TelephonyManager tm = getTelephonyManager();

                return new String[]{tm.getNetworkOperator(), tm.getNetworkOperatorName()};
            }
        }


        // Below API 22 every slot reports Not Available.
        return new String[]{NOT_AVAILABLE, NOT_AVAILABLE};
    }

    private static void getNetworkOperatorInfo(List<String> networkOperator, List<String> networkOperatorName) {
        int simCount = getSimCount();

        // A count of 0 or -1 both take the else branch.
        if (simCount != -1 && simCount > 0) {
            for (int iCt = 0; iCt < simCount; iCt++) {
                // Slot indexes run from 0 to simCount - 1; with two slots, index 0 of each list is
                // slot 0.
                String[] info = getNetworkOperatorAndNameForSlot(iCt);
                networkOperator.add(info[0]);
                networkOperatorName.add(info[1]);
            }
        } else {
            // The fallback reads the default TelephonyManager and adds exactly one entry to each
            // list.
            networkOperator.add(getTelephonyManager().getNetworkOperator());
            networkOperatorName.add(getTelephonyManager().getNetworkOperatorName());
        }
    }

    /**
     * Groups raw TelephonyManager network types into 2G, 3G or LTE labels; any other value,
     * including unknown types, maps to Unknown.
     */
    private static String getNetworkTypeMapping(int rawType) {
        switch (rawType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";

            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3G";

            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";

            default:
                return "Unknown";
        }
    }

    /**
     * Writes active_network_raw, network_type and cellular_network_raw. Wi-Fi reports -1 as the
     * cellular raw value, mobile reports the TelephonyManager type and its label, other active
     * types write only active_network_raw, and no active network writes NOT_CONNECTED with -1 for
     * both raw values.
     */
    private static void getNetworkType(JSONObject platformInfo) {
        try {
            if (hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
                ConnectivityManager cm =
                        (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();


                if (netInfo != null) {
                    int activeNetworkRaw = netInfo.getType();

                    platformInfo.put("active_network_raw", activeNetworkRaw);

                    if (activeNetworkRaw == ConnectivityManager.TYPE_WIFI) {
                        // name() writes the constant's name, here WIFI, rather than the label
                        // stored in the enum.
                        platformInfo.put("network_type", NetworkConnection.WIFI.name());
                        platformInfo.put("cellular_network_raw", DEFAULT_RAW_VALUE);
                    } else if (activeNetworkRaw == ConnectivityManager.TYPE_MOBILE) {
                        int typeRawValue =
                                getTelephonyManager().getNetworkType();

                        platformInfo.put("network_type", getNetworkTypeMapping(typeRawValue));
                        platformInfo.put("cellular_network_raw", typeRawValue);
                    }
                } else {
                    platformInfo.put("network_type", NetworkConnection.NOT_CONNECTED.name());
                    platformInfo.put("active_network_raw", DEFAULT_RAW_VALUE);
                    platformInfo.put("cellular_network_raw", DEFAULT_RAW_VALUE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while getting network type " + e.getMessage());
        }
    }

    /**
     * Any nonzero setting value counts as airplane mode on.
     */
    private static boolean isAirplaneModeTurnedOn() {
        return Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Combines the configuration orientation with the display rotation; a portrait configuration
     * with rotation 90 or 270 keeps Unknown.
     */
    private static String getDeviceOrientation() {
        String result = Orientation.Unknown.value;

        WindowManager windowManager = (WindowManager) UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (UnityPlayer.currentActivity.getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_PORTRAIT) {

            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    result = Orientation.Portrait.value;
                    break;
                case Surface.ROTATION_180:
                    result = Orientation.PortraitUpsideDown.value;
                    break;
            }
        } else {
            // A device that is naturally landscape reports 0 or 180 here; a phone turned on its
            // side reports 90 or 270.
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                    result = Orientation.LandscapeLeft.value;
                    break;
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    result = Orientation.LandscapeRight.value;
                    break;
            }
        }

        return result;
    }

    /**
     * Returns the requested permissions whose grant flag bit is set, walking requestedPermissions
     * and requestedPermissionsFlags as parallel arrays.
     */
    private static List<String> getUserGrantedPermissions() {
        List<String> permissionList = new ArrayList<String>();

        try {
            PackageInfo pi = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(
                    UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_PERMISSIONS);

            // requestedPermissions is null for an app that requests none; the resulting exception
            // is caught and an empty list is returned.
            for (int iCt = 0; iCt < pi.requestedPermissions.length; iCt++) {
                // A requested runtime permission that the user denied has the
                // REQUESTED_PERMISSION_GRANTED bit clear and is left out.
                if ((pi.requestedPermissionsFlags[iCt] & PackageInfo.REQUESTED_PERMISSION_GRANTED)
                    != 0) {
                    permissionList.add(pi.requestedPermissions[iCt]);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while looking up the granted permissions list");
        }

        return permissionList;
    }

    /**
     * Connection states; getNetworkType writes name() of a constant into the JSON.
     */
    private enum NetworkConnection {
        WIFI("Wi-Fi"),
        MOBILE("Mobile-Network"),
        NOT_CONNECTED("No Network");

        private String network;

        NetworkConnection(String connectionName) {
            this.network = connectionName;
        }
    }

    /**
     * Orientation labels; getDeviceOrientation returns the value field, which here equals each
     * constant's name.
     */
    private enum Orientation {
        Unknown("Unknown"),
        Portrait("Portrait"),
        PortraitUpsideDown("PortraitUpsideDown"),
        LandscapeLeft("LandscapeLeft"),
        LandscapeRight("LandscapeRight");

        private String value;

        Orientation(String orientationValue) {
            this.value = orientationValue;
        }
    }

}
