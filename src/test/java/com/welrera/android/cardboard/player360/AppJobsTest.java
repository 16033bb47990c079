/*
 * Drives the app end to end under Robolectric. Most tests write the feed address into settings and
 * start MainActivity, then tap rows, switch tabs, answer dialogs and force download states. They
 * check row ids, stored credentials, DB rows, files and log lines. Every action idles the main
 * looper, and await polls with sleeps so that work finished on other threads can post back.
 * Several tests seed the library in the DB before start so that startup has to restore it.
 */
package com.welrera.android.cardboard.player360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrera.android.cardboard.player360.assets.OnlineBitmapManager;
import com.welrera.android.cardboard.player360.player360.CardboardPlayerActivity;
import com.welrera.android.cardboard.player360.videos.database.VideosDBHelper;
import com.welrera.android.cardboard.player360.videos.models.VideoInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The app's jobs from MainActivity on, as a user runs them, with Robolectric's DownloadManager as the
 * system's and the sample feed served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Null in tests that never call start, which tearDown checks.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void skipDownloadIdZero() {
        // The system's download ids start at 1 and the app reads 0 as "no download"; Robolectric's start at 0.
        downloads().remove(downloads().enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:8360/"))));
    }

    @After
    public void tearDown() {
        // Destroying the activity runs onDestroy, which sets the download manager down before the
        // next test.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static DownloadManager downloads() {
        return (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The store where the app keeps the accepted user name and password; tests read and clear it
     * directly.
     */
    private static SharedPreferences credentials() {
        return app().getSharedPreferences("validCredentials", Context.MODE_PRIVATE);
    }

    private void start() throws IOException {
        // Written before the activity is built because MainActivity reads it in onCreate; commit
        // writes it synchronously.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("videos_info_url", FeedServer.feedUrl()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next 100 ms of virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Polls up to 100 times, 50 ms apart with an idle each round, about 5 seconds in all, then
     * asserts so that a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private ListView list() {
        return activity.findViewById(R.id.videoCategoryListView);
    }

    /** Waits until the visible list has laid out its rows and returns their ids. */
    private List<Integer> rows() throws InterruptedException {
        // A child count above 0 means at least one row has been laid out, so getChildAt can be
        // used afterwards.
        await(() -> list() != null && list().getAdapter() != null && list().getChildCount() > 0);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) ids.add(row(i).getId());
        return ids;
    }

    private VideoInfo row(int position) {
        return (VideoInfo) list().getItemAtPosition(position);
    }

    private void tap(int position) {
        shadowOf(list()).performItemClick(position);
        idle();
    }

    /** What the platform's Activity.onBackPressed does first (Robolectric's shadow of it only finishes). */
    private void back() {
        activity.getFragmentManager().popBackStackImmediate();
        idle();
    }

    private void selectTab(int index) {
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(index));
        idle();
    }

    private static void answerPasswordDialog(String user, String password) {
        // Takes the latest dialog Robolectric recorded, so it must follow the tap that opened the
        // password dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.user)).setText(user);
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void completeDownload(long id, int status) {
        // Sets the final status before broadcasting, since the broadcast carries only the id and
        // the outcome depends on the status stored under it.
        shadowOf(shadowOf(downloads()).getRequest(id)).setStatus(status);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    private static File file(String name) throws IOException {
        // Creates an empty file in the app's files directory, or keeps one that exists, so the
        // app's existence checks pass.
        File file = new File(app().getFilesDir(), name);
        file.createNewFile();
        return file;
    }

    /** A library video saved in the DB as a previous run of the app left it, with a thumbnail file. */
    private static VideoInfo saved(String category, int id, String videoPath, long downloadId) throws IOException {
        // The tag is built as tag_<category>_<id>, so category "0" with id 1 gives tag_0_1, which
        // the analytics test expects.
        VideoInfo video = new VideoInfo(id, null, null, "tag_" + category + "_" + id);
        video.setCategoryPath(category);
        video.setVideoPath(videoPath);
        video.setVideoDownloadId(downloadId);
        // Slashes become underscores, so category "2/1" with id 1 gives thumb_2_1_1.png.
        video.setImagePath(file("thumb_" + category.replace('/', '_') + "_" + id + ".png").getPath());
        video.save(app());
        return video;
    }

    private static long enqueued(int status) {
        // Queues a request with Robolectric's manager and forces its status, so the app finds that
        // state under the returned id.
        long id = downloads().enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:8360/video/a.mp4")));
        shadowOf(shadowOf(downloads()).getRequest(id)).setStatus(status);
        return id;
    }

    @Test
    public void startShowsCatalogueGroupsAndLibrary() throws Exception {
        start();
        // The catalogue's top level lists ids 1 and 2, and a library with nothing saved lists only
        // category 0.
        assertEquals(Arrays.asList(1, 2), rows());
        selectTab(1);
        assertEquals(Arrays.asList(0), rows());
    }

    @Test
    public void catalogueShowsServerImagesAndOpensCategories() throws Exception {
        start();
        rows();
        View firstRow = list().getChildAt(0);
        // The image is checked only after the spinner turns INVISIBLE, which marks the request as
        // answered.
        await(() -> firstRow.findViewById(R.id.imageLoadingSpinner).getVisibility() == View.INVISIBLE);
        assertNotNull(((ImageView) firstRow.findViewById(R.id.imageView)).getDrawable());

        tap(0);
        assertEquals(Arrays.asList(1, 2, 3), rows());
        assertEquals("", row(1).getVideoTag());
        back();
        assertEquals(Arrays.asList(1, 2), rows());
        tap(1);
        // Category 2 leads to a subcategory 1, whose single video has the tag skyline, so two taps
        // reach it.
        assertEquals(Arrays.asList(1), rows());
        tap(0);
        assertEquals(Arrays.asList(1), rows());
        assertEquals("skyline", row(0).getVideoTag());
    }

    @Test
    public void lockedVideoAsksForCredentialsUntilValid() throws Exception {
        start();
        rows();
        tap(0);
        rows();
        // Row 2 of category 1 is a locked video, so the tap opens the password dialog.
        tap(2);
        answerPasswordDialog("guest", "wrong");
        assertEquals("Incorrect user name or password", ShadowToast.getTextOfLatestToast());
        // A wrong answer queues no download and stores no credentials.
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        assertFalse(credentials().contains("validUser"));

        tap(2);
        answerPasswordDialog("guest", "guest360");
        assertEquals("guest", credentials().getString("validUser", null));
        assertEquals("guest360", credentials().getString("validPass", null));
        assertTrue(row(2).isDownloading());

        // With the credentials gone, the same downloading video shown in the library as id 3 under
        // category 1 must open no new dialog.
        credentials().edit().clear().commit();
        AlertDialog lastDialog = ShadowAlertDialog.getLatestAlertDialog();
        selectTab(1);
        assertEquals(Arrays.asList(0, 1), rows());
        tap(1);
        assertEquals(Arrays.asList(3), rows());
        tap(0);
        assertSame(lastDialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedImageLoadIsAnsweredAndAskedAgain() throws Exception {
        String missing = FeedServer.feedUrl().replace("videos.json", "img/missing.png");
        List<Bitmap> answers = new CopyOnWriteArrayList<>();
        // Each load of this address must answer null. The second request shows the failure is not
        // cached, because isLoaded stays false.
        for (int i = 1; i <= 2; i++) {
            OnlineBitmapManager.getInstance().loadBitmap(missing, answers::add);
            // Copied into an effectively final local for the lambda.
            int answered = i;
            await(() -> answers.size() == answered);
        }
        assertEquals(Arrays.asList(null, null), answers);
        assertFalse(OnlineBitmapManager.getInstance().isLoaded(missing));
    }

    @Test
    public void passwordDialogOutlivesRecreation() throws Exception {
        start();
        rows();
        tap(0);
        rows();
        tap(2);
        // The open dialog must survive recreation, and answering it afterwards must still queue
        // exactly one download.
        controller.recreate();
        activity = controller.get();
        idle();
        answerPasswordDialog("guest", "guest360");
        assertEquals("guest", credentials().getString("validUser", null));
        assertEquals(1, shadowOf(downloads()).getRequestCount());
    }

    @Test
    public void catalogueVideoDownloadsWithProgressAndCompletion() throws Exception {
        start();
        rows();
        tap(0);
        rows();
        tap(0);
        VideoInfo video = row(0);
        // Tapping a free catalogue video saves it in the DB and queues one download.
        assertTrue(video.inDB());
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads()).getRequest(video.getVideoDownloadId());
        String destination = shadowOf(request).getDestination().getPath();
        assertTrue(destination, destination.endsWith("/Movies/360Player/vid_1_1.mp4"));
        // The thumbnail is written in the background, so the test waits for it.
        await(() -> video.getImagePath() != null && new File(video.getImagePath()).exists());

        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(request).setTotalSize(200);
        shadowOf(request).setBytesSoFar(50);
        // 50 of 200 bytes shows as 25% in the row.
        await(() -> "25%".equals(((TextView) list().getChildAt(0).findViewById(R.id.downloadPctTxt)).getText().toString()));

        completeDownload(video.getVideoDownloadId(), DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(video.isDownloaded());
        assertFalse(video.isDownloading());
        assertEquals(destination, video.getVideoPath());

        // Row 1 is a second video of category 1; a failed completion resets it, with the download
        // id back to 0.
        tap(1);
        VideoInfo failed = row(1);
        completeDownload(failed.getVideoDownloadId(), DownloadManager.STATUS_FAILED);
        assertFalse(failed.isDownloaded());
        assertFalse(failed.isDownloading());
        assertEquals(0, failed.getVideoDownloadId());
    }

    @Test
    public void libraryListsSavedVideosUnderTheirCategories() throws Exception {
        // The video is saved again without a thumbnail, so the library has to make one from the
        // file.
        VideoInfo own = saved("0", 1, file("own.mp4").getPath(), 0);
        own.setImagePath(null);
        own.save(app());
        // The system's retriever gives the video a duration and a frame at a fifth of it.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "own.mp4");
        // A duration of 10000 ms with a frame at 2000000 µs, that is 2 s.
        ShadowMediaMetadataRetriever.addMetadata("own.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addFrame("own.mp4", 2000000, Bitmap.createBitmap(1280, 640, Bitmap.Config.ARGB_8888));
        // Stored as if downloaded into nested category 2/1, it appears in the library under 2 and
        // then 1.
        saved("2/1", 1, file("vid_2_1_1.mp4").getPath(), 0);
        start();
        selectTab(1);
        assertEquals(Arrays.asList(0, 2), rows());
        tap(0);
        assertEquals(Arrays.asList(1), rows());
        assertEquals("0", row(0).getCategoryPath());
        await(() -> row(0).getImagePath() != null && new File(row(0).getImagePath()).exists());
        back();
        tap(1);
        assertEquals(Arrays.asList(1), rows());
        tap(0);
        assertEquals(Arrays.asList(1), rows());
        assertEquals("2/1", row(0).getCategoryPath());
        // A saved video with an existing file is shown as downloaded.
        assertTrue(row(0).isDownloaded());
    }

    @Test
    public void deleteAsksWhatFitsTheStateAndRemovesEverything() throws Exception {
        // One saved video per delete case: a finished file, a vanished file, id 99, which no
        // request in the manager has, and a running download.
        long running = enqueued(DownloadManager.STATUS_RUNNING);
        saved("0", 1, file("done.mp4").getPath(), 0);
        saved("0", 2, "/missing/video.mp4", 0);
        saved("0", 3, null, 99);
        saved("0", 4, null, running);
        start();
        selectTab(1);
        tap(0);
        assertEquals(Arrays.asList(1, 2, 3, 4), rows());
        // The expected message for each row in order; answering with the negative button must
        // leave every row in place.
        int[] messages = {R.string.delete_downloaded_video, R.string.delete_not_found_video,
                R.string.delete_failed_video, R.string.cancel_download_confirm};
        for (int i = 0; i < 4; i++) {
            // A fresh view from the adapter for each position, so its delete button can be clicked
            // whether or not that row is on screen.
            list().getAdapter().getView(i, null, list()).findViewById(R.id.deleteImgBtn).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app().getString(messages[i]), shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
        }
        assertEquals(Arrays.asList(1, 2, 3, 4), rows());

        VideoInfo shown = row(3);
        File thumbnail = new File(shown.getImagePath());
        // Confirming on the running download removes its request, its thumbnail file and its DB
        // row, leaving three rows.
        list().getAdapter().getView(3, null, list()).findViewById(R.id.deleteImgBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(1, 2, 3), rows());
        assertNull(shadowOf(downloads()).getRequest(running));
        assertFalse(thumbnail.exists());
        assertFalse(shown.inDB());
        assertEquals(3, new VideosDBHelper(app()).getReadableDatabase()
                .query("videos", null, null, null, null, null, null).getCount());
    }

    @Test
    public void tappingVideosLogsAnalyticsEventsNamedByTag() throws Exception {
        saved("0", 1, file("lake.mp4").getPath(), 0);
        // Stored credentials let the locked video start without a dialog.
        credentials().edit().putString("validUser", "guest").putString("validPass", "guest360").commit();
        start();
        rows();
        tap(0);
        rows();
        tap(2);
        tap(0);
        selectTab(1);
        tap(0);
        rows();
        tap(0);
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) events.add(item.msg);
        // Each tap on a video logs one event named by its tag, in tap order; tapping the library
        // video also starts the player.
        assertEquals(Arrays.asList("Event: guest_concert", "Event: waterfall", "Event: tag_0_1"), events);
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardboardPlayerActivity.class.getName(), played.getComponent().getClassName());
    }

    @Test
    public void startRestoresDownloadStatesFromDownloadManager() throws Exception {
        // One saved video per DownloadManager state, which startup must reconcile with the
        // manager.
        saved("0", 1, null, enqueued(DownloadManager.STATUS_SUCCESSFUL));
        saved("0", 2, "/missing/video.mp4", enqueued(DownloadManager.STATUS_FAILED));
        saved("0", 3, null, enqueued(DownloadManager.STATUS_RUNNING));
        start();
        VideoInfo.VideoInfoList library = VideoInfo.VideoInfoList.getLocalVideos();
        VideoInfo successful = library.getVideoFromCategory("0", 1);
        VideoInfo failed = library.getVideoFromCategory("0", 2);
        VideoInfo running = library.getVideoFromCategory("0", 3);
        assertTrue(successful.isDownloaded());
        assertNotNull(successful.getVideoPath());
        assertFalse(failed.isDownloaded() || failed.isDownloading());
        assertEquals(0, failed.getVideoDownloadId());
        // A failed download also loses its stale path.
        assertNull(failed.getVideoPath());
        assertTrue(running.isDownloading());
    }

    @Test
    public void localVideoModelCallsFindAndRemoveVideos() {
        // Runs without an activity, working on the library list that getLocalVideos returns.
        VideoInfo.VideoInfoList library = VideoInfo.VideoInfoList.getLocalVideos();
        VideoInfo own = VideoInfo.NewLocalVideoAtPath("/sdcard/Movies/own.mp4");
        library.addVideoToCategory(own, "0");
        // Lookups by path and by category and id return the same instance.
        assertSame(own, library.getVideoWithLocalPath("/sdcard/Movies/own.mp4"));
        assertSame(own, library.getVideoFromCategory("0", own.getId()));
        assertTrue(own.isDownloaded());

        VideoInfo nested = VideoInfo.NewLocalVideoAtPath("/sdcard/Movies/nested.mp4");
        nested.setCategoryPath("7/8");
        library.addVideoToCategory(nested, "7/8");
        assertSame(nested, library.getVideoFromCategory("7/8", nested.getId()));

        // Removing a category's last video drops the emptied categories, but "My videos" (id 0) stays.
        library.remove(own);
        library.remove(nested);
        assertNull(library.getVideoFromCategory("0", own.getId()));
        // A null category with id 0 finds category 0 itself, and id 7 finds the category that was
        // dropped.
        assertNotNull(library.getVideoFromCategory(null, 0));
        assertNull(library.getVideoFromCategory(null, 7));
    }
}
