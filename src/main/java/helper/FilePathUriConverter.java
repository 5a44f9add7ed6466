package helper;

import android.net.Uri;

// Wraps a file path in a Uri whose toString() is the path itself, as the media scanner takes paths.
public class FilePathUriConverter {
    public static Uri fromPath(String path) {
        return Uri.parse(path);
    }
}
