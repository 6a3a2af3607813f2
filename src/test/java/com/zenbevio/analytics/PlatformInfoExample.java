/*
 * Runs one scripted session and prints results rather than asserting them. It fakes a battery,
 * per-process memory and a Play Store that holds a referrer, sends the install broadcast,
 * initializes PlatformInfo and drains the main looper. It then prints what every getter returns.
 */
package com.zenbevio.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.analytics.stubs.ShadowProcessMemory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Does Unity's part on Robolectric: creates the game's activity, sets UnityPlayer.currentActivity,
 * puts on the device what a phone has and Robolectric lacks, then calls PlatformInfo as a game's
 * scripts would and prints each result.
 *
 *     mvn -q test -Dtest=PlatformInfoExample -Dreferrer='utm_source=example'
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemory.class)
public class PlatformInfoExample {

    @Test
    public void run() {
        // setup() takes the activity through its start-up lifecycle so it can serve as the
        // Context, and it is assigned before any PlatformInfo call, as Unity would.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // A sticky broadcast stays available to later readers. By the ratios the tests expect,
        // level 80 of scale 100 gives 0.8, and a temperature of 312 tenths gives 31.2.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // With otherStats left at zero, all of otherPrivateDirty counts as private-other, so the
        // summary figures should add to 24576 + 18432 + 6144 = 49152.
        Debug.MemoryInfo memory = new Debug.MemoryInfo();
        memory.dalvikPrivateDirty = 24576;
        memory.nativePrivateDirty = 18432;
        memory.otherPrivateDirty = 6144;
        // This works only because the class registers ShadowProcessMemory in @Config. Without it,
        // the cast inside setProcessMemoryInfo fails.
        ShadowProcessMemory.setProcessMemoryInfo(
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE), memory);

        // The value comes from -Dreferrer on the command line; without that option the referrer is
        // the empty string.
        String referrer = System.getProperty("referrer", "");
        // Timestamps are in whole seconds. The click is set 120 s ago and the install begin 60 s
        // ago, matching setInstallReferrer's clickSeconds and installBeginSeconds order.
        long now = System.currentTimeMillis() / 1000;
        GetInstallReferrerService playStore = new GetInstallReferrerService();
        playStore.setInstallReferrer(activity.getPackageName(), referrer, now - 120, now - 60);
        // 80837300 is the lowest version code that the tests see accepted; at 80837299,
        // initialize() binds nothing.
        playStore.install(activity, 80837300);

        // The Play Store's broadcast on install, then the game's first call.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(activity.getPackageName())
                .putExtra("referrer", referrer));
        // The broadcast and the service connection are only queued at this point. idle() delivers
        // them, so the referrer is stored before the getters run.
        PlatformInfo.initialize();
        shadowOf(Looper.getMainLooper()).idle();

        print("getInstallReferrer", PlatformInfo.getInstallReferrer());
        print("getInstallReferrerSent", PlatformInfo.getInstallReferrerSent());
        // Sets the flag between two reads so the printout shows it change.
        PlatformInfo.setInstallReferrerSent();
        print("getInstallReferrerSent", PlatformInfo.getInstallReferrerSent());
        print("getAllData", PlatformInfo.getAllData());
        print("getAllStaticData", PlatformInfo.getAllStaticData());
        print("getCellularInfo", PlatformInfo.getCellularInfo());
        print("getUsedRAM", PlatformInfo.getUsedRAM());
        print("isConnectedToVPN", PlatformInfo.isConnectedToVPN());
        print("getTotalDeviceRAM", PlatformInfo.getTotalDeviceRAM());
        print("getTotalStorageCapacity", PlatformInfo.getTotalStorageCapacity());
        print("getBatteryTemperature", PlatformInfo.getBatteryTemperature());
        print("getBatteryLevel", PlatformInfo.getBatteryLevel());
    }

    /**
     * Prints one line per call, as "name() = value".
     */
    private static void print(String call, Object result) {
        System.out.println(call + "() = " + result);
    }
}
