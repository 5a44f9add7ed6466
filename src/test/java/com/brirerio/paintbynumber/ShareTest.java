/*
 * Exports a replay through Game.exportVideo with different share targets and checks where the
 * video goes. Target 4 starts a chooser around a send of the mp4 through the file provider. Target
 * 3 sends straight to one package or, when that package is missing, posts a toast. Target 1 gives
 * the path to the media scanner. Each export uses its own id, because repeating the last export's
 * id shares again without encoding.
 */
package com.brirerio.paintbynumber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String AUTHORITY = "com.calvofen.number.sanbox.pixel.art.wdg.share.provider";
    private static final String INSTAGRAM = "com.instagram.android";

    private Activity activity;

    @Before
    public void startGame() throws Exception {
        activity = Game.start();
        // FileProvider keeps each authority's roots for the process; every test has new cache folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void shareSheetOffersTheVideoThroughTheProvider() throws Exception {
        VideoEncoder encoder = Game.exportVideo(201, 4);

        // exportVideo waits for onFinished, so the share has already started by this point.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        assertEquals("#pixelcolor #paintbynumber", share.getStringExtra(Intent.EXTRA_TEXT));
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, uri.getAuthority());
        // Reading the URI back through the content resolver shows that the provider maps it to the
        // very file at outputPath.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(Paths.get(encoder.outputPath)), in.readAllBytes());
        }
    }

    @Test
    public void instagramGetsTheVideoOnlyWhenInstalled() throws Exception {
        Game.install(INSTAGRAM, true);
        Game.exportVideo(202, 3);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(INSTAGRAM, share.getPackage());
        assertEquals(AUTHORITY, share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getAuthority());

        // Once the package is removed, the same target 3 must fall back to the toast and start
        // nothing.
        shadowOf(activity.getPackageManager()).deletePackage(INSTAGRAM);
        Game.exportVideo(203, 3);
        // No toast yet: the notice is posted to the main thread and shows only once its looper
        // runs.
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Instagram is not installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mediaScannerGetsTheVideoPath() throws Exception {
        VideoEncoder encoder = Game.exportVideo(204, 1);

        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(encoder.outputPath));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("video/mp4"));
    }
}
