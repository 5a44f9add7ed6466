/*
 * Checks that AndroidUtil.isAppInstalled is true only for a package that is both installed and
 * enabled, using packages that Game.install adds to the shadowed package manager.
 */
package com.brirerio.paintbynumber;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
    @Test
    public void isAppInstalledIsTrueOnlyForAnInstalledEnabledApp() {
        // Game.start must come first, since install goes through the package manager of the
        // activity it sets.
        Game.start();
        Game.install("com.example.enabled", true);
        Game.install("com.example.disabled", false);

        assertTrue(AndroidUtil.isAppInstalled("com.example.enabled"));
        assertFalse(AndroidUtil.isAppInstalled("com.example.disabled"));
        assertFalse(AndroidUtil.isAppInstalled("com.example.missing"));
    }
}
