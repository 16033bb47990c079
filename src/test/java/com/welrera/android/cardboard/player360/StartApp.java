/*
 * Launches MainActivity under Robolectric and steps the paused main looper until the category list
 * has both an adapter and laid-out rows. It then reads each adapter item as a VideoInfo for the
 * printout. Last, it draws the decor view into an ARGB bitmap that it writes out as a PNG.
 */
package com.welrera.android.cardboard.player360;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.welrera.android.cardboard.player360.videos.models.VideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Runs the app in its host here, Robolectric (see the README): starts MainActivity on the feed at the
 * default address, waits for the Videos list, prints its rows and saves a screenshot to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.videoCategoryListView);
        // Each round sleeps 100 ms of real time, which lets work off the main thread progress, and
        // then runs 100 ms of queued main-looper tasks. At most 100 rounds means about 10 s before
        // the run goes on with whatever the list holds.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getChildCount() == 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (int i = 0; i < list.getCount(); i++) {
            // This cast requires every adapter item to be a VideoInfo, or it throws
            // ClassCastException.
            VideoInfo video = (VideoInfo) list.getItemAtPosition(i);
            System.out.println("row " + i + ": id " + video.getId() + ", tag " + video.getVideoTag() + ", locked "
                    + video.isLocked() + ", in library " + video.inDB() + ", downloaded " + video.isDownloaded());
        }
        View window = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap rejects a zero width or
        // height.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // The target directory must exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
