/*
 * Saves the referrer extra of a received install broadcast into private shared preferences, under
 * the file name and key that PlatformInfo defines, so a later getInstallReferrer() call can read
 * it.
 */
package com.zenbevio.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * This stores the referrer of the Play Store's com.android.vending.INSTALL_REFERRER broadcast,
 * which getInstallReferrer() reports under install_referrer.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPref =
                context.getSharedPreferences(PlatformInfo.INSTALL_REFERRER_SHAREDPREF_NAME,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // If the intent has no "referrer" extra, the value is null, and putString with a null
        // value removes the key instead of storing one.
        editor.putString(PlatformInfo.INSTALL_REFERRER_SHAREDPREF_KEY,
                intent.getStringExtra("referrer"));
        // commit() writes before onReceive returns; its boolean result is not checked.
        editor.commit();
    }
}
