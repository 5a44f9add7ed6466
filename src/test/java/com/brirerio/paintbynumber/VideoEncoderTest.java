/*
 * Tests VideoEncoder on its own: the jpg written by saveImage, the frames written to the mp4, the
 * reuse of the last export, and the fit-rectangle and YUV helpers. The video/avc codec registered
 * by Game.start copies each input frame to its output unchanged. That is why this test can read
 * the mp4 as consecutive FRAME-sized raw frames.
 */
package com.brirerio.paintbynumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
    /**
     * One 640x640 YUV 4:2:0 frame: 409600 luma bytes followed by 204800 chroma bytes, 614400 in
     * all.
     */
    private static final int FRAME = 614400;

    private Activity activity;

    @Before
    public void startGame() {
        activity = Game.start();
    }

    @Test
    public void saveImageWritesTheFittedPictureWithItsOverlay() {
        VideoEncoder encoder = VideoEncoder.getInstance();
        encoder.initialize(101, 600, 600, 0, null);
        encoder.saveImage(Game.png(20, 10, Color.RED), Game.png(10, 10, Color.BLUE), Game.MARGIN);

        File jpg = new File(activity.getExternalCacheDir(), "export_cache/paintbynumber_101.jpg");
        Bitmap image = BitmapFactory.decodeFile(jpg.getPath());
        assertEquals(640, image.getWidth());
        assertEquals(640, image.getHeight());
        // computeFitRect(20, 10, 20) is (20, 170) to (620, 470).
        assertColor(Color.RED, image.getPixel(23, 173));
        assertColor(Color.RED, image.getPixel(616, 466));
        // Rows 165 and 475 lie just outside the fitted rows 170 to 470, so the margin there stays
        // white.
        assertColor(Color.WHITE, image.getPixel(320, 165));
        assertColor(Color.WHITE, image.getPixel(320, 475));
        assertColor(Color.BLUE, image.getPixel(597, 597));
        assertColor(Color.WHITE, image.getPixel(603, 603));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(jpg.getPath()));

        // A second export with no overlay still writes its own jpg, named from id 102.
        encoder.initialize(102, 600, 600, 0, null);
        encoder.saveImage(Game.png(10, 20, Color.GREEN), Game.MARGIN);
        assertTrue(new File(jpg.getParentFile(), "paintbynumber_102.jpg").exists());
    }

    @Test
    public void generateVideoEncodesTheReplayFrames() throws Exception {
        VideoEncoder encoder = Game.exportVideo(103, 0);

        File mp4 = new File(encoder.outputPath);
        assertEquals("paintbynumber_103.mp4", mp4.getName());
        byte[] frames = Files.readAllBytes(mp4.toPath());
        // Frames 0 to 5 (picture, mask, 3 batches, white) go in; the drain brings the last one out.
        assertEquals(6 * FRAME, frames.length);
        // Frame 5 is the closing white frame, so its luma at this spot is 255.
        assertEquals(255, frames[5 * FRAME + 365 * 640 + 35] & 0xFF);
        // Source pixel (0, 6), drawn first, fills output (20, 350) to (50, 380).
        int revealed = 365 * 640 + 35;
        int red = 77;
        assertEquals(red, frames[revealed] & 0xFF);
        // Frame 1 shows the faded mask rather than the picture, and the tolerance of 2 allows for
        // rounding.
        assertTrue(Math.abs((frames[FRAME + revealed] & 0xFF) - 204) <= 2);
        // Frame 2 holds the first batch of 4 drawn pixels, which includes this one, so the red is
        // back.
        assertEquals(red, frames[2 * FRAME + revealed] & 0xFF);
        // Source pixel (1, 0) is never drawn: it keeps the faded mask.
        assertEquals(frames[FRAME + 185 * 640 + 65], frames[4 * FRAME + 185 * 640 + 65]);
    }

    @Test
    public void generateVideoForTheLastExportSharesAgainWithoutEncoding() throws Exception {
        VideoEncoder encoder = Game.exportVideo(104, 0);
        File mp4 = new File(encoder.outputPath);
        long length = mp4.length();
        long modified = mp4.lastModified();
        Object task = encoder.renderTask;

        AtomicBoolean finished = new AtomicBoolean();
        encoder.initialize(104, 640, 640, 0, () -> finished.set(true));
        // The empty arrays are never read: the callback has run by the time the call returns,
        // renderTask is the same object, and the mp4 keeps its length and time.
        encoder.generateVideo(new byte[0], new byte[0], new short[0], Game.MARGIN, 4, 30);

        assertTrue(finished.get());
        assertSame(task, encoder.renderTask);
        assertEquals(length, mp4.length());
        assertEquals(modified, mp4.lastModified());
    }

    @Test
    public void fitRectAndYuvRules() {
        // With margin 20, 640 - 40 = 600 pixels are free. A 200x100 picture scales to 600x300 and
        // is centred at (640 - 300) / 2 = 170.
        assertEquals(new Rect(20, 170, 620, 470), VideoEncoder.computeFitRect(200, 100, 20));
        assertEquals(new Rect(170, 20, 470, 620), VideoEncoder.computeFitRect(100, 200, 20));

        Bitmap bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        byte[] white = VideoEncoder.convertToYuv(bitmap);
        assertEquals(FRAME, white.length);
        assertEquals(255, white[0] & 0xFF);
        // Index 409600 is the first byte after the luma plane. White and black carry no colour, so
        // both bytes of a chroma pair are 128.
        assertEquals(128, white[409600] & 0xFF);
        assertEquals(128, white[409601] & 0xFF);
        bitmap.eraseColor(Color.BLACK);
        byte[] black = VideoEncoder.convertToYuv(bitmap);
        // No & 0xFF is needed here, because the signed byte 0 still equals 0.
        assertEquals(0, black[640 * 640 - 1]);
        assertEquals(128, black[FRAME - 2] & 0xFF);
        assertEquals(128, black[FRAME - 1] & 0xFF);
    }

    private static void assertColor(int expected, int actual) {
        // Compares red, green and blue only, allowing a difference of 8 per channel for jpg loss;
        // alpha is ignored.
        int[] shifts = {16, 8, 0};
        for (int shift : shifts) {
            int difference = Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF));
            assertTrue(String.format("expected %08x, got %08x", expected, actual), difference <= 8);
        }
    }
}
