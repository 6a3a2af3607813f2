// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), a host that is not rebuilt here.
// It holds only what the plug-in uses: the activity that the game runs in, which Unity sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
