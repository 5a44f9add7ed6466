/*
 * Holds everything one replay export needs so it can run on another thread: run sets up the
 * encoder at the frame rate, renders the frames from the picture, mask, overlay and drawn-pixel
 * list in batches, then calls finishAndShare.
 */
package helper;

import android.util.Log;

import com.brirerio.paintbynumber.VideoEncoder;

import java.io.IOException;

// Encodes the replay off the caller's thread, then shares it; finishAndShare runs in any case so the
// callback always comes.
public class FrameRenderTask implements Runnable {
    private final int batchSize;
    private final int expandToFit;
    private final int fps;
    private final VideoEncoder encoder;
    private final byte[] base;
    private final byte[] mask;
    private final byte[] overlay;
    private final short[] drawn;

    public FrameRenderTask(int batchSize, int expandToFit, int fps, VideoEncoder encoder, byte[] base, byte[] mask, byte[] overlay, short[] drawn) {
        this.batchSize = batchSize;
        this.expandToFit = expandToFit;
        this.fps = fps;
        this.encoder = encoder;
        this.base = base;
        this.mask = mask;
        this.overlay = overlay;
        this.drawn = drawn;
    }

    @Override
    public void run() {
        // An IOException from setup or rendering skips the rest of the rendering and is only
        // logged; the code after the catch runs either way.
        try {
            VideoEncoder.setupEncoder(encoder, fps);
            VideoEncoder.renderVideoFrames(batchSize, expandToFit, fps, encoder, base, mask, overlay, drawn);
        } catch (IOException e) {
            Log.e("FrameRenderTask", "encoding failed", e);
        }
        encoder.finishAndShare();
    }
}
