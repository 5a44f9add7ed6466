package com.brirerio.paintbynumber;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.unity3d.player.UnityPlayer;

import device.AvcEncoderStandIn;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

// What the game's C# does before and around an export, for the tests.
final class Game {
    /** 20x10 source pixels; with margin 20 each one fills 30x30 output pixels from (20, 170). */
    static final int MARGIN = 20;

    static Activity start() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AvcEncoderStandIn.register();
        return UnityPlayer.currentActivity;
    }

    static void install(String packageName, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(UnityPlayer.currentActivity.getPackageManager()).installPackage(info);
    }

    static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Exports the replay of a red 20x10 picture with a black mask, drawn in 10 pixels (x 0 to 9 on
     * bottom-up row 3) in batches of 4, and waits for onFinished.
     */
    static VideoEncoder exportVideo(int exportId, int shareTarget) throws InterruptedException {
        short[] drawn = new short[10];
        for (int i = 0; i < drawn.length; i++) {
            drawn[i] = (short) (i << 8 | 3);
        }
        CountDownLatch finished = new CountDownLatch(1);
        VideoEncoder encoder = VideoEncoder.getInstance();
        encoder.initialize(exportId, 640, 640, shareTarget, finished::countDown);
        encoder.generateVideo(png(20, 10, Color.RED), png(20, 10, Color.BLACK), drawn, MARGIN, 4, 30);
        assertTrue("onFinished", finished.await(60, TimeUnit.SECONDS));
        return encoder;
    }
}
