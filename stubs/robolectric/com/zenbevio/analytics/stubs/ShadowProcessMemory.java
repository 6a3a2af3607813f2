// Stand-in for the device's per-process memory stats, which Robolectric's ActivityManager lacks
// (its getProcessMemoryInfo returns null). Register it with @Config(shadows = ShadowProcessMemory.class):
// getProcessMemoryInfo then gives each pid the Debug.MemoryInfo that the run set, whose real
// getMemoryStats() computes the summary.* figures.
package com.zenbevio.analytics.stubs;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
    private Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();

    public static void setProcessMemoryInfo(ActivityManager activityManager, Debug.MemoryInfo info) {
        ((ShadowProcessMemory) Shadow.extract(activityManager)).memoryInfo = info;
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        // Every pid shares this one object; Android reads each process's own stats.
        Arrays.fill(infos, memoryInfo);
        return infos;
    }
}
