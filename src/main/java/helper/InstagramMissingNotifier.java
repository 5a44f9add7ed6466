package helper;

import android.app.Activity;
import android.widget.Toast;

// Runs on the UI thread to tell the user that the video can't go to Instagram.
public class InstagramMissingNotifier implements Runnable {
    private final Activity activity;

    public InstagramMissingNotifier(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, "Instagram is not installed", Toast.LENGTH_SHORT).show();
    }
}
