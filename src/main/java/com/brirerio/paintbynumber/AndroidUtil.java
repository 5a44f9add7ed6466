/*
 * Reports whether a package is installed and enabled by looking it up through the current Unity
 * activity's PackageManager; a package that is not found yields false.
 */
package com.brirerio.paintbynumber;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Keep;

import com.unity3d.player.UnityPlayer;

public class AndroidUtil {
    @Keep
    public static boolean isAppInstalled(String packageName) {
        try {
            PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            // A package that is installed but disabled also yields false.
            return ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
