/*
 * Logs each finished media-scanner pass over a saved image, with its path and resulting Uri, under
 * the VideoEncoder tag.
 */
package helper;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

public class ImageScanListener implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.i("VideoEncoder", "image scanned: " + path + " -> " + uri);
    }
}
