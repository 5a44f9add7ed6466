/*
 * Runs one export end to end on pictures named by the picture, mask and overlay system properties,
 * and leaves the results in target/example. It sets up the activity and prints whether two
 * packages count as installed. It saves the jpg, builds a drawing order from the picture's
 * colours, encodes the replay, and waits on a latch that the encoder's finish callback counts
 * down. It then copies both files out and prints where the export went: a share intent, a toast or
 * the media scanner.
 */
package com.brirerio.paintbynumber;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the game's C# part on the user's own pictures (see README): checks two apps, exports the
 * picture as a jpg and its replay as an mp4, and shares the mp4.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportExample {
    @Test
    public void run() throws Exception {
        byte[] picture = read("picture");
        byte[] mask = read("mask");
        byte[] overlay = read("overlay");
        // As in ShareTest, 4 leads to the share chooser, 3 to a send aimed at one package, and 1
        // to the media scanner.
        int shareTarget = Integer.parseInt(System.getProperty("shareTarget", "4"));

        Activity activity = Game.start();
        System.out.println("own app installed: " + AndroidUtil.isAppInstalled(activity.getPackageName()));
        System.out.println("Instagram installed: " + AndroidUtil.isAppInstalled("com.instagram.android"));

        CountDownLatch finished = new CountDownLatch(1);
        VideoEncoder encoder = VideoEncoder.getInstance();
        // Export id 1 is why the jpg read below is named paintbynumber_1.jpg.
        encoder.initialize(1, 630, 630, shareTarget, finished::countDown);
        encoder.saveImage(picture, overlay, 20);
        short[] drawn = drawnInColouringOrder(picture);
        // The batch size aims at about 30 drawing frames, so 9000 pixels give batches of 300; with
        // fewer than 30 pixels the division gives 0, and max raises that to 1.
        encoder.generateVideo(picture, mask, drawn, overlay, 20, Math.max(1, drawn.length / 30), 30);
        // The latch counts down only in the onFinished callback, so a timeout means the export
        // never finished.
        if (!finished.await(10, TimeUnit.MINUTES)) {
            fail("onFinished did not come");
        }
        // Runs whatever the export posted to the main thread, such as a toast, before the results
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        Path out = Files.createDirectories(Paths.get("target", "example"));
        File jpg = new File(activity.getExternalCacheDir(), "export_cache/paintbynumber_1.jpg");
        for (File file : new File[]{jpg, new File(encoder.outputPath)}) {
            Files.copy(file.toPath(), out.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("wrote " + out.resolve(file.getName()) + ": " + file.length() + " bytes");
        }

        Intent shared = shadowOf(activity).getNextStartedActivity();
        // The share-sheet path wraps the real send intent in a chooser, so it is unwrapped to
        // print the send itself.
        if (shared != null && Intent.ACTION_CHOOSER.equals(shared.getAction())) {
            shared = shared.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        if (shared != null) {
            System.out.println("shared: " + shared.getAction() + " " + shared.getType() + " package "
                    + shared.getPackage() + " " + shared.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        } else {
            System.out.println("media scanner: " + ShadowMediaScannerConnection.getSavedPaths());
        }
    }

    private static byte[] read(String property) throws Exception {
        String path = System.getProperty(property);
        // decodeFile returns null for a file that is not a readable image, and fail throws, so the
        // return is never reached in that case.
        if (path == null || BitmapFactory.decodeFile(path) == null) {
            String problem = "Cannot read the " + property + " PNG: " + path;
            System.out.println(problem);
            fail(problem);
        }
        return Files.readAllBytes(Paths.get(path));
    }

    /** One colour after another, in the order they first appear, row by row within each. */
    private static short[] drawnInColouringOrder(byte[] picture) {
        // Each pixel is packed with x in the high byte and its row counted from the bottom in the
        // low byte. In a 20x10 picture, top-row pixel (2, 0) becomes 2 << 8 | 9 = 521. One byte
        // each limits this to 256 pixels a side.
        Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        // LinkedHashMap keeps colours in the order they are first met, and that order sets the
        // drawing order.
        Map<Integer, List<Short>> byColour = new LinkedHashMap<>();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int bottomUpY = bitmap.getHeight() - 1 - y;
                byColour.computeIfAbsent(bitmap.getPixel(x, y), colour -> new ArrayList<>())
                        .add((short) (x << 8 | bottomUpY));
            }
        }
        List<Short> order = new ArrayList<>();
        byColour.values().forEach(order::addAll);
        short[] drawn = new short[order.size()];
        for (int i = 0; i < drawn.length; i++) {
            drawn[i] = order.get(i);
        }
        return drawn;
    }
}
