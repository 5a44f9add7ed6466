package com.brirerio.paintbynumber;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
    @Test
    public void isAppInstalledIsTrueOnlyForAnInstalledEnabledApp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowPackageManager packages = shadowOf(UnityPlayer.currentActivity.getPackageManager());
        packages.installPackage(packageInfo("com.example.enabled", true));
        packages.installPackage(packageInfo("com.example.disabled", false));

        assertTrue(AndroidUtil.isAppInstalled("com.example.enabled"));
        assertFalse(AndroidUtil.isAppInstalled("com.example.disabled"));
        assertFalse(AndroidUtil.isAppInstalled("com.example.missing"));
    }

    private static PackageInfo packageInfo(String packageName, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        return info;
    }
}
