/*
 * Drives CardboardPlayerActivity under Robolectric with fake media sources registered in
 * ShadowMediaPlayer. Each test starts the player from an intent and then advances the paused main
 * looper in virtual time to cross its timed points: a delayed start near 5 s and a controls hide
 * near 3 s. The private scene is read by reflection to check playback, position, gyroscope drawing
 * and video format. The last test calls the static eye-rectangle rule directly.
 */
package com.welrera.android.cardboard.player360.player360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.welrera.android.cardboard.player360.R;
import com.welrera.android.cardboard.player360.videos.models.VideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.time.Duration;

/**
 * The player as the app and other apps start it, with the video registered in Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The MediaInfo is a 120000 ms (two-minute) clip with no preparation delay. ShadowMediaPlayer
     * looks it up by data source, so the string must match exactly what the player sets. The info
     * is returned so a test can schedule events on it.
     */
    private static ShadowMediaPlayer.MediaInfo register(String source) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(120000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
        return info;
    }

    private static CardboardPlayerActivity start(Intent intent) {
        return Robolectric.buildActivity(CardboardPlayerActivity.class, intent).setup().get();
    }

    /**
     * Reads the private field named scene, so renaming that field breaks these tests when they
     * run, not when they compile.
     */
    private static SphereScene scene(CardboardPlayerActivity player) {
        return ReflectionHelpers.getField(player, "scene");
    }

    /**
     * Runs every main-looper task that falls due within the next ms milliseconds of virtual time.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sends one event at (100, 100) whose down time and event time are both the current uptime.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100f, 100f, 0));
    }

    /**
     * The button must carry a PorterDuffColorFilter, or this cast throws.
     */
    private static int tint(View button) {
        return ((PorterDuffColorFilter) ((ImageButton) button).getColorFilter()).getColor();
    }

    @Test
    public void downloadedVideoPlaysWithItsControls() {
        String path = "/sdcard/Movies/360Player/vid_1_1.mp4";
        // At 1000 ms into playback, the scheduled event calls the listener the player stored in
        // MediaPlayer's private field, reporting 50 percent buffered.
        register(path).scheduleEventAtOffset(1000, (mp, smp) -> ((MediaPlayer.OnBufferingUpdateListener)
                ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener")).onBufferingUpdate(mp, 50));
        VideoInfo video = VideoInfo.NewLocalVideoAtPath(path);
        CardboardPlayerActivity player = start(CardboardPlayerActivity.getIntentToPlayFile(video, app()));
        SphereScene scene = scene(player);
        View top = player.findViewById(R.id.mediacontroller_top_toolBar);
        View bottom = player.findViewById(R.id.mediacontroller_bottom_toolBar);

        // Playback must still be off at 4900 ms and on by 5100 ms, which pins the delayed start to
        // about 5 s.
        idleFor(4900);
        assertFalse(scene.isPlaying());
        idleFor(200);
        assertTrue(scene.isPlaying());
        idleFor(1000);
        SeekBar bar = player.findViewById(R.id.mediacontroller_progress);
        // The 50 percent buffering report shows as 500, on the same 1000-step scale that maps 250
        // to 30000 ms below.
        assertEquals(500, bar.getSecondaryProgress());

        player.findViewById(R.id.mediacontroller_play_pause_btn).performClick();
        assertFalse(scene.isPlaying());

        assertEquals(View.GONE, top.getVisibility());
        View screen = player.findViewById(R.id.cardboard_view);
        // A DOWN followed by an UP on the cardboard view counts as a tap, which shows both
        // toolbars.
        touch(screen, MotionEvent.ACTION_DOWN);
        touch(screen, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        // 3100 ms is just past the hide point, so both toolbars must be gone again.
        idleFor(3100);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());

        // The listener is called directly in the order a drag uses: start tracking, a change with
        // fromUser true, then stop tracking.
        SeekBar.OnSeekBarChangeListener seeker = shadowOf(bar).getOnSeekBarChangeListener();
        seeker.onStartTrackingTouch(bar);
        seeker.onProgressChanged(bar, 250, true);
        seeker.onStopTrackingTouch(bar);
        // Runs the work posted by the seek, so the position and the time labels are current before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Progress 250 of 1000 is a quarter of 120000 ms, which gives 30000 ms, shown as 00:30
        // against a total of 02:00.
        assertEquals(30000, scene.getCurrentPosition());
        assertEquals("00:30", ((TextView) player.findViewById(R.id.mediacontroller_current_time)).getText().toString());
        assertEquals("02:00", ((TextView) player.findViewById(R.id.mediacontroller_time)).getText().toString());

        CardboardView cardboardView = player.findViewById(R.id.cardboard_view);
        boolean vrMode = cardboardView.getVRMode();
        player.findViewById(R.id.mediacontroller_stereo_tgl).performClick();
        assertEquals(!vrMode, cardboardView.getVRMode());
        // The stereo button takes the color for the new mode, not the old one.
        assertEquals(player.getButtonColor(!vrMode), tint(player.findViewById(R.id.mediacontroller_stereo_tgl)));
        // The gyroscope view is drawn by default. One click turns it off and tints its button with
        // the disabled color.
        assertTrue(scene.getDrawGyroscopeView());
        player.findViewById(R.id.mediacontroller_gyro_tgl).performClick();
        assertFalse(scene.getDrawGyroscopeView());
        assertEquals(CardboardPlayerActivity.DISABLE_BUTTON_COLOR, tint(player.findViewById(R.id.mediacontroller_gyro_tgl)));
    }

    @Test
    public void delayedStartIsCancelledByPauseOrByLeavingThePlayer() {
        String path = "/sdcard/Movies/360Player/vid_1_2.mp4";
        register(path);
        Intent intent = CardboardPlayerActivity.getIntentToPlayFile(VideoInfo.NewLocalVideoAtPath(path), app());
        CardboardPlayerActivity player = start(intent);
        // Pausing 1 s in and then waiting 5 s more (6 s in total) shows that the pause cancels the
        // pending start.
        idleFor(1000);
        player.findViewById(R.id.mediacontroller_play_pause_btn).performClick();
        idleFor(5000);
        assertFalse(scene(player).isPlaying());

        // This second player is built from the same intent and paused before its 5 s start. The
        // 5100 ms wait crosses that point with no playback.
        ActivityController<CardboardPlayerActivity> left = Robolectric.buildActivity(CardboardPlayerActivity.class, intent).setup();
        left.pause();
        idleFor(5100);
        assertFalse(scene(left.get()).isPlaying());
    }

    @Test
    public void controlsFadeQueuedWhenThePlayerIsGoneIsDropped() {
        String path = "/sdcard/Movies/360Player/vid_1_3.mp4";
        register(path);
        ActivityController<CardboardPlayerActivity> controller = Robolectric.buildActivity(CardboardPlayerActivity.class,
                CardboardPlayerActivity.getIntentToPlayFile(VideoInfo.NewLocalVideoAtPath(path), app())).setup();
        // This wait crosses the delayed start, so the tap below lands on a playing video.
        idleFor(5100);
        View screen = controller.get().findViewById(R.id.cardboard_view);
        touch(screen, MotionEvent.ACTION_DOWN);
        touch(screen, MotionEvent.ACTION_UP);
        // The lifecycle runs through destroy, and only a weak reference to the activity is kept.
        WeakReference<CardboardPlayerActivity> gone = new WeakReference<>(controller.pause().stop().destroy().get());
        // Both strong references are dropped, so only something queued by the tap could still hold
        // the activity.
        controller = null;
        screen = null;
        // Up to 50 GC requests are made, because a single System.gc is only a hint.
        for (int i = 0; i < 50 && gone.get() != null; i++) System.gc();
        assertNull(gone.get());
        // The 3100 ms wait runs what the tap queued after the activity is gone. The test fails if
        // that throws.
        idleFor(3100);
    }

    @Test
    public void streamsFromOtherAppsPlayInTheirFormat() {
        String stream = "http://127.0.0.1:8360/video/canyon.mp4";
        register(stream);
        // Format id 4 must come out as 3D180, the same mapping that getFormatFromUpstreamEnum
        // gives for 4.
        CardboardPlayerActivity player = start(new Intent(app(), CardboardPlayerActivity.class)
                .putExtra(CardboardPlayerActivity.STREAM_INTENT_EXTRA, stream)
                .putExtra(CardboardPlayerActivity.FORMAT_ID_INTENT_EXTRA, 4));
        assertEquals("3D180", ReflectionHelpers.getField(scene(player), "videoFormat"));
        idleFor(5100);
        assertTrue(scene(player).isPlaying());

        String linked = "http://127.0.0.1:8360/video/skyline.mp4";
        register(linked);
        // The deep link carries the encoded stream URL and type_id 5, which must come out as
        // 3D360.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("player360://play?stream=" + Uri.encode(linked) + "&type_id=5"));
        // This confirms that the manifest routes the player360 URI to the player activity.
        assertEquals(CardboardPlayerActivity.class.getName(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        player = start(link.setClass(app(), CardboardPlayerActivity.class));
        assertEquals("3D360", ReflectionHelpers.getField(scene(player), "videoFormat"));
        idleFor(5100);
        assertTrue(scene(player).isPlaying());

        // An intent with neither a file nor a stream makes the player finish at once.
        assertTrue(start(new Intent(app(), CardboardPlayerActivity.class)).isFinishing());
    }

    @Test
    public void eachEyeGetsItsPartOfTheFrame() {
        // Each rectangle reads as x offset, y offset, width and height, all as fractions of the
        // frame. The 2D formats give every eye the whole frame.
        float[] whole = {0f, 0f, 1f, 1f};
        for (String format : new String[]{"2D360", "2D180"})
            for (int eye : new int[]{Eye.Type.MONOCULAR, Eye.Type.LEFT, Eye.Type.RIGHT})
                assertArrayEquals(whole, SphereScene.getEyeFrameRect(format, eye), 0f);
        // 3D360 splits the frame by height: the left eye gets y 0 and the right eye gets y 0.5.
        // MONOCULAR uses the left eye's part.
        assertArrayEquals(new float[]{0f, 0f, 1f, 0.5f}, SphereScene.getEyeFrameRect("3D360", Eye.Type.LEFT), 0f);
        assertArrayEquals(new float[]{0f, 0f, 1f, 0.5f}, SphereScene.getEyeFrameRect("3D360", Eye.Type.MONOCULAR), 0f);
        assertArrayEquals(new float[]{0f, 0.5f, 1f, 0.5f}, SphereScene.getEyeFrameRect("3D360", Eye.Type.RIGHT), 0f);
        // 3D180 and 3D180E split the frame by width instead: the right eye starts at x 0.5.
        for (String format : new String[]{"3D180", "3D180E"}) {
            assertArrayEquals(new float[]{0f, 0f, 0.5f, 1f}, SphereScene.getEyeFrameRect(format, Eye.Type.LEFT), 0f);
            assertArrayEquals(new float[]{0f, 0f, 0.5f, 1f}, SphereScene.getEyeFrameRect(format, Eye.Type.MONOCULAR), 0f);
            assertArrayEquals(new float[]{0.5f, 0f, 0.5f, 1f}, SphereScene.getEyeFrameRect(format, Eye.Type.RIGHT), 0f);
        }
    }
}
