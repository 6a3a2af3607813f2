// Stand-in for the Play Store's install-referrer service
// (com.android.vending/com.google.android.finsky.externalreferrer.GetInstallReferrerService).
// It answers getInstallReferrer for the package_name in the request with what the run gave it for
// that package, and install() puts a Play Store that serves it on Robolectric's device.
package com.google.android.finsky.externalreferrer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowPackageManager;

public class GetInstallReferrerService extends IGetInstallReferrerService.Stub {
    public static final ComponentName COMPONENT = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    public static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    private final Map<String, Bundle> referrers = new HashMap<String, Bundle>();

    public void setInstallReferrer(String packageName, String referrer, long clickSeconds,
                                   long installBeginSeconds) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        referrers.put(packageName, details);
    }

    @Override
    public Bundle getInstallReferrer(Bundle request) {
        Bundle details = referrers.get(request.getString("package_name"));
        return details == null ? new Bundle() : new Bundle(details);
    }

    /** Installs the Play Store at this version code, resolving ACTION to this service. */
    public void install(Context context, int versionCode) {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = COMPONENT.getPackageName();
        playStore.versionCode = versionCode;

        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.installPackage(playStore);
        packageManager.addServiceIfNotPresent(COMPONENT);
        packageManager.addIntentFilterForService(COMPONENT, new IntentFilter(ACTION));
        shadowOf((Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindService(COMPONENT, this);
    }
}
