// Stand-in for Unity's UnityPlayer, which the game's Unity runtime supplies: only the activity that
// this plug-in reads. It stays out of the built jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
