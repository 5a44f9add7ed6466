/*
 * Turns a coloring session's picture data into a 640x640 H.264 replay or a single JPEG, then hands
 * the result to a share action. A caller takes the getInstance singleton and sets the export id,
 * overlay corner, share target and callback through initialize, then calls generateVideo or
 * saveImage. For a new export id, generateVideo starts a FrameRenderTask on its own thread.
 * renderVideoFrames draws every frame onto one Bitmap, converts it to semi-planar YUV and passes
 * it to encodeFrame, which needs the codec and muxer that setupEncoder opens. finishAndShare
 * drains and releases both, records the export id, runs the share action and signals the callback.
 */
package com.brirerio.paintbynumber;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.content.FileProvider;

import helper.FilePathUriConverter;
import helper.FrameRenderTask;
import helper.ImageScanListener;
import helper.InstagramMissingNotifier;
import helper.ShareScanListener;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

// Renders the coloring replay into a 640x640 H.264 mp4 (or a single jpg) and shares or exports it.
public class VideoEncoder {
    /**
     * Set by initialize. Its onFinished runs at the end of every finishAndShare call, including
     * calls that share nothing.
     */
    public VideoEncodingCallback callback;

    /**
     * Export id that finishAndShare last completed. generateVideo compares it with exportId to
     * decide between re-rendering and only resharing.
     */
    public int lastExportId;
    /**
     * Names the output files paintbynumber_<exportId>.mp4 and paintbynumber_<exportId>.jpg inside
     * export_cache.
     */
    public int exportId;
    /**
     * right and bottom give the overlay's bottom-right corner in 640x640 output pixels. The
     * overlay keeps its own size and extends up and to the left from that corner.
     */
    public int right;
    public int bottom;
    /**
     * Chooses what finishAndShare does with the video: 4 opens a share chooser, 3 sends it to
     * Instagram, 1 runs the media scanner, and any other value does nothing.
     */
    public int shareTarget;

    /**
     * Runnable that generateVideo starts on a fresh thread for each new export.
     */
    public FrameRenderTask renderTask;

    /** the singleton instance */
    public static volatile VideoEncoder instance;

    /**
     * Ends the stream and drains the codec into the muxer, releases the codec before the muxer,
     * then shares by shareTarget. The callback runs whether or not a file was found or shared.
     */
    public final void finishAndShare() {
        // A null codec means no AVC encoder was set up, so there is nothing to drain.
        if (codec != null) {
            // Frames still inside the encoder reach the muxer before its end-of-stream buffer.
            boolean endQueued = false;
            // bufferInfo is shared with encodeFrame. The loop ends only when a dequeued output
            // buffer carries the end-of-stream flag.
            while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                // After the end-of-stream input is queued, -1 stops further input requests, so the
                // flag is sent once. Until then, each pass waits up to 10 ms for a free input
                // buffer.
                int inputBufIndex = endQueued ? -1 : codec.dequeueInputBuffer(10000);
                if (inputBufIndex >= 0) {
                    codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    endQueued = true;
                }
                int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 10000);
                if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // If encodeFrame never saw the format change, it can first arrive here, so the
                    // track is added and the muxer started here instead.
                    trackIndex = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (encoderStatus >= 0) {
                    // Empty output buffers are released without being written to the muxer.
                    if (bufferInfo.size != 0) {
                        ByteBuffer encodedData = codec.getOutputBuffer(encoderStatus);
                        encodedData.position(bufferInfo.offset);
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);
                        muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    }
                    // Each dequeued buffer must go back to the codec, or the codec runs out of
                    // output buffers.
                    codec.releaseOutputBuffer(encoderStatus, false);
                }
            }
            // The codec is stopped and released before the muxer. Setting it to null makes a later
            // call skip the drain.
            codec.stop();
            codec.release();
            codec = null;
            Log.i("VideoEncoder", "RELEASE CODEC");
        }
        if (muxer != null) {
            // stop() needs a started muxer, which encodeFrame or the drain above starts on
            // INFO_OUTPUT_FORMAT_CHANGED; an encoder that never reported one wrote nothing.
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
            // Clearing the flag keeps the next export from stopping a muxer that was never
            // started.
            muxerStarted = false;
            Log.i("VideoEncoder", "RELEASE MUXER");
        }

        // Recording the id sends a repeated generateVideo with the same exportId straight back
        // here, without rendering again.
        lastExportId = exportId;
        // Sharing needs a non-empty path to a file that exists; otherwise only the callback runs.
        if (!TextUtils.isEmpty(outputPath) && new File(outputPath).exists()) {
            Activity activity = UnityPlayer.currentActivity;
            switch (shareTarget) {
                case 4: {
                    // generic share sheet
                    if (activity != null) {
                        // getUriForFile throws IllegalArgumentException unless a FileProvider is
                        // registered under this authority and the file lies inside its configured
                        // paths.
                        Uri uri = FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".wdg.share.provider", new File(outputPath));
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("video/mp4");
                        // Putting the same URI in ClipData lets the read-permission grant reach
                        // whichever app is picked in the chooser.
                        share.setClipData(ClipData.newRawUri("", uri));
                        share.putExtra(Intent.EXTRA_TEXT, "#pixelcolor #paintbynumber");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(Intent.createChooser(share, "Share video by..."));
                    }
                    break;
                }
                case 3: {
                    // share directly to Instagram
                    try
                    {
                        PackageManager packageManager = activity.getPackageManager();
                        // getApplicationInfo throws NameNotFoundException when Instagram is
                        // absent. In that case an InstagramMissingNotifier is posted to the UI
                        // thread and the share is skipped.
                        packageManager.getApplicationInfo("com.instagram.android", 0);
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        activity.runOnUiThread(new InstagramMissingNotifier(activity));
                        Log.e("d", "Sharing video got error!");
                        break;
                    }

                    // Replaces the process VM policy with one built from an empty builder before
                    // the share starts.
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("video/*");
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                            activity.getPackageName()+".wdg.share.provider", new File(outputPath)));
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // setPackage restricts the intent to Instagram, so no chooser appears.
                    share.setPackage("com.instagram.android");

                    activity.startActivity(share);

                    break;
                }
                case 1: {
                    // make the video known to the media scanner
                    MediaScannerConnection.scanFile(activity, new String[]{
                            FilePathUriConverter.fromPath(outputPath).toString()
                    }, new String[]{"video/mp4"},
                            new ShareScanListener()
                    );

                    break;
                }
                default:
                    break;
            }
        }

        // Runs whether or not a file existed or was shared, and also when no codec or muxer was
        // ever set up.
        if (callback != null) {
            callback.onFinished();
        }
    }

    // Lazily created singleton (double-checked locking)
    @Keep
    public static VideoEncoder getInstance() {
        // Once the instance exists, this unlocked check skips the lock. Because the field is
        // volatile, other threads see the instance only after it is fully built.
        if (null == instance) {
            // If instance is not available then multiple threads
            //    can enter here
            synchronized(VideoEncoder.class) {
                if (null == instance) {
                    instance = new VideoEncoder();
                }
            }
        }

        return instance;
    }

    @Keep
    public void saveImage(byte[] base, int expandToFit) {
        // Same as the overlay version, with no overlay drawn.
        this.saveImage(base, null, expandToFit);
    }

    /**
     * Must run before generateVideo or saveImage: exportId names the output files and decides
     * whether to re-render, and right and bottom place the overlay.
     */
    @Keep
    public void initialize(int exportId, int right, int bottom, int shareTarget, VideoEncodingCallback callback) {
        Log.i("VideoEncoder", "initialize Video Encoder");
        this.exportId = exportId;
        this.right = right;
        this.bottom = bottom;
        this.shareTarget = shareTarget;
        this.callback = callback;
    }

    /**
     * Draws base, fitted, into a white 640x640 frame and pins any overlay at (right, bottom). It
     * writes the frame as a quality-100 JPEG under export_cache in the external cache, then asks
     * the media scanner to index it.
     */
    @Keep
    public void saveImage(byte[] base, byte[] overlay, int expandToFit) {
        Bitmap baseBitmap = BitmapFactory.decodeByteArray(base, 0, base.length);

        Bitmap overlayBitmap = null;
        if (overlay != null) {
            overlayBitmap = BitmapFactory.decodeByteArray(overlay, 0, overlay.length);
        }

        Bitmap result = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // With filtering and anti-aliasing off, each source pixel scales to a hard-edged block.
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);

        // render base
        Rect baseRect = new Rect();
        baseRect.top = 0;
        baseRect.left = 0;
        baseRect.right = baseBitmap.getWidth();
        baseRect.bottom = baseBitmap.getHeight();

        // expandToFit is the margin, in output pixels, kept beside the picture's longer side.
        Rect destRect = computeFitRect(baseBitmap.getWidth(), baseBitmap.getHeight(), expandToFit);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(baseBitmap, baseRect, destRect, paint);

        if (overlayBitmap != null) {
            Rect overlayRect = new Rect();
            // Example: right 620, bottom 620 and a 200x80 overlay give the rectangle from (420,
            // 540) to (620, 620).
            overlayRect.top = bottom - overlayBitmap.getHeight();
            overlayRect.left = right - overlayBitmap.getWidth();
            overlayRect.right = right;
            overlayRect.bottom = bottom;

            Rect overlaySourceRect = new Rect();
            overlaySourceRect.top = 0;
            overlaySourceRect.left = 0;
            overlaySourceRect.right = overlayBitmap.getWidth();
            overlaySourceRect.bottom = overlayBitmap.getHeight();

            canvas.drawBitmap(overlayBitmap, overlaySourceRect, overlayRect, paint);
        }

        baseBitmap.recycle();

        // save to file
        FileOutputStream os = null;

        File filesDir = UnityPlayer.currentActivity.getExternalCacheDir();
        File outputDir = new File(filesDir, "export_cache");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        // A repeated exportId overwrites the earlier JPEG.
        File imagePath = new File(outputDir, "paintbynumber_" + this.exportId + ".jpg");

        try {
            os = new FileOutputStream(imagePath);
            result.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            result.recycle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The scan is requested whatever the outcome of the write, with image/jpg and image/jpeg
        // as MIME types.
        MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[]{
                FilePathUriConverter.fromPath(imagePath.getPath()).toString()
        }, new String[]{"image/jpg", "image/jpeg"},
                new ImageScanListener()
        );
    }

    /**
     * setupEncoder fills codec, muxer, bufferInfo and outputPath. trackIndex and muxerStarted are
     * set when the codec first reports its output format, and finishAndShare releases codec and
     * muxer.
     */
    public MediaCodec codec;
    public MediaMuxer muxer;
    public boolean muxerStarted;
    public MediaCodec.BufferInfo bufferInfo;
    public int trackIndex;
    public String outputPath;

    @Keep
    public void generateVideo(byte[] base, byte[] mask, short[] drawn, int expandToFit, int batchSize, int fps) {
        // Same as the overlay version, with no overlay drawn.
        this.generateVideo(base, mask, drawn, null, expandToFit, batchSize, fps);
    }

    @Keep
    public void generateVideo(byte[] base, byte[] mask, short[] drawn, byte[] overlay, int expandToFit, int batchSize, int fps) {
        Log.i("VideoEncoder", "Start generating video");

        // A new exportId renders on a background thread. An unchanged exportId reuses the finished
        // export's file and only runs finishAndShare.
        if (lastExportId != this.exportId) {
            this.renderTask = new FrameRenderTask(batchSize, expandToFit, fps, this, base, mask, overlay, drawn);
            new Thread(renderTask).start();
        } else {
            finishAndShare();
        }
    }

    /**
     * Frame 0 is the finished picture and frame 1 the faded mask. After that, a frame follows
     * every num_pixel_draw1frame revealed pixels and the last pixel, then a white closing frame.
     * Example: 10 drawn pixels with a batch of 4 give frames after pixels 4, 8 and 10, then white,
     * six frames in all. An empty drawn array yields only frames 0 and 1. encodeFrame needs
     * setupEncoder's codec, muxer and bufferInfo to exist.
     */
    public static void renderVideoFrames(int num_pixel_draw1frame, int expandToFit, int fps, VideoEncoder videoEncoder, byte[] base, byte[] mask, byte[] overlay, short[] drawn) {
        Bitmap baseBitmap = BitmapFactory.decodeByteArray(base, 0, base.length);

        Bitmap overlayBitmap = null;
        Rect overlayRect = null;
        Rect overlaySourceRect = null;
        if (overlay != null) {
            overlayBitmap = BitmapFactory.decodeByteArray(overlay, 0, overlay.length);

            overlaySourceRect = new Rect();
            overlaySourceRect.top = 0;
            overlaySourceRect.left = 0;
            overlaySourceRect.right = overlayBitmap.getWidth();
            overlaySourceRect.bottom = overlayBitmap.getHeight();

            overlayRect = new Rect();
            // Computed once and reused for every frame, with the same placement as in saveImage.
            overlayRect.top = videoEncoder.bottom - overlayBitmap.getHeight();
            overlayRect.left = videoEncoder.right - overlayBitmap.getWidth();
            overlayRect.right = videoEncoder.right;
            overlayRect.bottom = videoEncoder.bottom;
        }

        Bitmap maskBitmap = BitmapFactory.decodeByteArray(mask, 0, mask.length);
        Bitmap fadedMask = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint fadedMaskPaint = new Paint();
        // Redrawing the mask at alpha 255 / 5 = 51, about 20% opacity, onto a transparent bitmap
        // makes it show pale on the white canvas.
        fadedMaskPaint.setAlpha(255 / 5);
        Canvas fadedMaskCanvas = new Canvas(fadedMask);
        Rect maskRect = new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
        fadedMaskCanvas.drawBitmap(maskBitmap, maskRect, maskRect, fadedMaskPaint);

        maskBitmap.recycle();

        // Revealed pixels are written into this copy. Frames draw it through baseRect and setPixel
        // uses base coordinates, so mask and base are expected to share dimensions.
        Bitmap maskBitmapCopy = fadedMask.copy(Bitmap.Config.ARGB_8888,true);
        fadedMask.recycle();

        Bitmap result = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);

        int source_h = baseBitmap.getHeight();
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);

        // render base
        Rect baseRect = new Rect();
        baseRect.top = 0;
        baseRect.left = 0;
        baseRect.right = baseBitmap.getWidth();
        baseRect.bottom = baseBitmap.getHeight();

        Rect destRect = computeFitRect(baseBitmap.getWidth(), baseBitmap.getHeight(), expandToFit);

        // frame 0: the finished picture in color
        canvas.drawColor(Color.WHITE);
        // Taken before the base is drawn, so whiteFrame holds the plain white canvas; it is reused
        // as the closing frame.
        byte[] whiteFrame = convertToYuv(result);
        // Frame 0 shows the finished picture before the reveal starts.
        canvas.drawBitmap(baseBitmap, baseRect, destRect, paint);

        if (overlay != null) {
            canvas.drawBitmap(overlayBitmap, overlaySourceRect, overlayRect, paint);
        }
        videoEncoder.encodeFrame(fps, convertToYuv(result), 0);

        // frame 1: only the faded mask
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(maskBitmapCopy, baseRect, destRect, paint);

        if (overlay != null) {
            canvas.drawBitmap(overlayBitmap, overlaySourceRect, overlayRect, paint);
        }
        videoEncoder.encodeFrame(fps, convertToYuv(result), 1);

        //the drawing part
        int segmentIdx = 2;
        int index = 0;
        for (int i = 0; i < drawn.length; i++) {
            short xy = drawn[i];
            // Each entry packs x into its high byte. The & 0xFF masks keep both coordinates in
            // 0..255.
            int x = (xy >> 8) & 0xFF;
            // The row is mirrored against source_h. With source_h 64 and xy 0x0305, x is 3 and y
            // is (63 - 773) & 0xFF = 58, which equals 63 - 5.
            int y = (source_h - 1 - xy) & 0xFF;

            // Copies the finished color over the faded pixel, so that pixel appears fully colored
            // from the next frame on.
            maskBitmapCopy.setPixel(x, y, baseBitmap.getPixel(x, y));

            index++;
            // index is incremented before this check, so a batch size of 1 or less makes one frame
            // per pixel. The last pixel always flushes a partial batch.
            if (index >= num_pixel_draw1frame || i == drawn.length - 1) {
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(maskBitmapCopy, baseRect, destRect, paint);

                if (overlay != null) {
                    canvas.drawBitmap(overlayBitmap, overlaySourceRect, overlayRect, paint);
                }

                videoEncoder.encodeFrame(fps, convertToYuv(result), segmentIdx);
                segmentIdx++;
                if (i == drawn.length - 1) {
                    // The white frame captured before frame 0 closes the clip once, right after
                    // the last batch.
                    videoEncoder.encodeFrame(fps, whiteFrame, segmentIdx);
                    segmentIdx++;
                }
                index = 0;
            }
        }

        // Bitmaps are recycled only after the last frame, because every frame redraws from them.
        baseBitmap.recycle();

        maskBitmapCopy.recycle();

        result.recycle();
    }

    /**
     * Prepares the AVC encoder and the mp4 muxer for one export. An IOException while creating the
     * codec reaches the caller.
     */
    public static void setupEncoder(VideoEncoder videoEncoder, int fps) throws IOException {
        videoEncoder.bufferInfo = new MediaCodec.BufferInfo();
        // look for an encoder that supports video/avc
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
        MediaCodecInfo result = null;
        for (MediaCodecInfo info : codecInfos) {
            if (info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase("video/avc")) {
                        result = info;
                        break;
                    }
                }
            }
            if (result != null) {
                break;
            }
        }
        // The search only confirms that some encoder lists video/avc; the codec itself comes from
        // createEncoderByType. With no such encoder, codec stays null and only the muxer is
        // created.
        if (result == null) {
            Log.e("VideoEncoder", "Unable to find an appropriate codec for " + "video/avc");
        } else {
            videoEncoder.codec = MediaCodec.createEncoderByType("video/avc");
            MediaFormat mediaFormat;
            mediaFormat = MediaFormat.createVideoFormat("video/avc", 640, 640);
            // 640x640 at 800000 bit/s and the given frame rate, with a key frame every second.
            // Input is semi-planar YUV 4:2:0, the layout convertToYuv writes.
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 800000);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoEncoder.codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            videoEncoder.codec.start();
        }

        try {
            File filesDir = null;

            // getExternalCacheDir returns null when external storage is unavailable, and the
            // internal cache is used instead.
            filesDir = UnityPlayer.currentActivity.getExternalCacheDir();
            if (filesDir == null) {
                filesDir = UnityPlayer.currentActivity.getCacheDir();
            }

            File outputDir = new File(filesDir, "export_cache");
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }


            File outputFile = new File(outputDir, "paintbynumber_" + videoEncoder.exportId +".mp4");
            // outputPath is set before MediaMuxer is constructed, so it holds the path even if
            // construction throws. That IOException is caught and muxer is left as it was.
            videoEncoder.outputPath = outputFile.toString();
            videoEncoder.muxer = new MediaMuxer(videoEncoder.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4); // Set up MediaMuxer for our recording
        } catch (IOException e) {
        }
    }

    /**
     * Scales a picture so its longer side spans 640 - 2 * expandToFit and centers the shorter
     * side. Example: 100x50 with expandToFit 20 gives width 600 and height 50 * 600 / 100 = 300,
     * so left 20, top (640 - 300) / 2 = 170, right 620, bottom 470.
     */
    public static Rect computeFitRect(int width, int height, int expandToFit) {
        Rect destRect = new Rect();

        // Square pictures take this branch.
        if (width >= height) {
            int destWidth = 640 - expandToFit * 2;
            int destHeight = height * destWidth / width;
            destRect.left = expandToFit;
            destRect.top = (640 - destHeight) / 2;
            destRect.right = expandToFit + destWidth;
            destRect.bottom = destRect.top + destHeight;
        } else {
            int destHeight = 640 - expandToFit * 2;
            // Example: 50x100 with expandToFit 0 gives height 640 and width 320, centered from
            // left 160 to right 480.
            int destWidth = width * destHeight / height;
            destRect.left = (640 - destWidth) / 2;
            destRect.top = expandToFit;
            destRect.right = destRect.left + destWidth;
            destRect.bottom = expandToFit + destHeight;
        }

        return destRect;
    }

    /**
     * Feeds one frame and handles at most one output event per call, so encoded output trails the
     * input; finishAndShare drains the rest.
     */
    public final void encodeFrame(int fps, byte[] dst, int frameIndex) {
        int timeoutUs = 10000;
        // If no input buffer frees within 10 ms, this frame is not queued and the call only checks
        // for output.
        int inputBufIndex = codec.dequeueInputBuffer(timeoutUs);
        // presentation time of this frame in microseconds
        long ptsUsec = 132L + frameIndex * 1000000L / fps;

        // Timestamp example: fps 30 and frameIndex 2 give 132 + 2000000 / 30 = 66798 microseconds.
        // fps must be positive.
        if (inputBufIndex >= 0) {
            final ByteBuffer inputBuf = codec.getInputBuffer(inputBufIndex);
            inputBuf.clear();
            inputBuf.put(dst);
            codec.queueInputBuffer(inputBufIndex, 0, dst.length, ptsUsec, 0);
        }

        // INFO_TRY_AGAIN_LATER only means nothing was ready within 10 ms. Remaining output is
        // collected by later calls or by finishAndShare.
        int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.i("CODEC", "no output from encoder' available");
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat newFormat = codec.getOutputFormat();
            // The first format change adds the single video track and starts the muxer.
            // writeSampleData needs both before it runs.
            trackIndex = muxer.addTrack(newFormat);
            muxer.start();
            muxerStarted = true;
        } else if (encoderStatus < 0) {
            Log.i("CODEC", "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
        } else if (bufferInfo.size != 0) {
            ByteBuffer encodedData = codec.getOutputBuffer(encoderStatus);
            if (encodedData == null) {
                Log.i("CODEC", "encoderOutputBuffer " + encoderStatus + " was null");
            } else {
                // position and limit bound the buffer to this sample's bytes before the muxer
                // reads it.
                encodedData.position(bufferInfo.offset);
                encodedData.limit(bufferInfo.offset + bufferInfo.size);
                muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                codec.releaseOutputBuffer(encoderStatus, false);
            }
        }
    }

    /**
     * Converts the top-left 640x640 pixels of bmp to the layout setupEncoder configures: one Y
     * byte per pixel, then U and V interleaved for each 2x2 block.
     */
    public static byte[] convertToYuv(Bitmap bmp) {
        int bytes = 640 * 640;
        // 640 * 640 = 409600 Y bytes plus 204800 bytes for 320 * 320 UV pairs, 614400 bytes in
        // all.
        byte [] yuv = new byte[bytes + ((bytes+1) >> 1) ];
        int yIndex = 0;
        int uvIndex = bytes;
        int a, R, G, B, Y, U, V;
        int index = 0;

        final int[] argb = new int[640 * 640];
        bmp.getPixels(argb, 0, 640, 0, 0, 640, 640);

        for (int j = 0; j < 640; j++) {
            for (int i = 0; i < 640; i++) {
                // Color is scaled by alpha toward black, so fully transparent pixels encode as
                // black. The frames drawn here start from opaque white.
                a = (argb[index] >> 24) & 0xff;
                R = ((argb[index] >> 16) & 0xff) * a / 255;
                G = ((argb[index] >>  8) & 0xff) * a / 255;
                B = ((argb[index]       ) & 0xff) * a / 255;

                // well known RGB to YUV algorithm
                Y = ( (  77 * R + 150 * G +  29 * B + 128) >> 8);
                // The Y weights sum to 256, so white gives (65280 + 128) >> 8 = 255. The U and V
                // weights sum to 0, so any gray gives 128.
                U = ( ( -43 * R -  84 * G + 127 * B + 128) >> 8) + 128;
                V = ( ( 127 * R - 106 * G -  21 * B + 128) >> 8) + 128;

                // a full Y plane followed by interleaved U and V samples, one pair for every
                //    other pixel on every other scanline
                yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // The width 640 is even, so index % 2 equals i % 2, and pairs are written only for
                // even columns of even rows.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv[uvIndex++] = (byte)((U<0) ? 0 : ((U > 255) ? 255 : U));
                    yuv[uvIndex++] = (byte)((V<0) ? 0 : ((V > 255) ? 255 : V));
                }

                index ++;
            }
        }

        return yuv;
    }
}
