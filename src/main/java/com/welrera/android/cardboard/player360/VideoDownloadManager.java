/*
 * Keeps saved VideoInfo records in step with downloads queued in the Android DownloadManager.
 * setup registers a completion receiver, reloads unfinished downloads of saved local videos into a
 * map keyed by download id, and starts a polling thread that writes progress percentages into
 * those records every half second. The poller and the completion receiver both take finished or
 * vanished entries out of that shared map and then notify soft-referenced listeners. setup must
 * run before startNewDownload, remove or setdown, because they all use the context and
 * DownloadManager it stores.
 */
package com.welrera.android.cardboard.player360;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.welrera.android.cardboard.player360.videos.models.VideoInfo;
import com.welrera.android.util.Log;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class VideoDownloadManager {

    private static final String TAG = "VideoDownloadManager";
    /**
     * Created eagerly, but unusable until setup supplies a context and the DownloadManager
     * service.
     */
    private static VideoDownloadManager instance = new VideoDownloadManager();

    public static VideoDownloadManager getInstance(){
        return instance;
    }

    private Context context;
    private DownloadManager downloadManager;
    private Thread videoDownloadsUpdaterThread;
    /**
     * Read by the poller on each pass; setdown sets it and interrupts the thread's sleep so the
     * loop ends promptly.
     */
    private boolean shouldQuitThreads = false;

    /**
     * Maps a DownloadManager id to the video being fetched under it; the poller, the receiver and
     * startNewDownload lock on this map itself before touching it.
     */
    private final HashMap<Long, VideoInfo> downloadingVideos = new HashMap<>();

    public interface OnDownloadStatusUpdateHandler{
        void onDownloadStatusUpdate( VideoInfo changedVideo );
    }

    /**
     * Holds a listener only softly, so registering does not keep it alive; equality is by referent
     * identity, so a fresh wrapper around the same listener matches the stored one.
     */
    private class OnDownloadStatusUpdateHandlerReference extends SoftReference<OnDownloadStatusUpdateHandler> {

        // Fixed at construction so the hash stays stable after the referent is cleared
        private final int hash;

        public OnDownloadStatusUpdateHandlerReference(OnDownloadStatusUpdateHandler handler) {
            super(handler);
            hash = System.identityHashCode(handler);
        }

        @Override
        public boolean equals(Object o) {
            // Two wrappers are equal only when they hold the very same listener object, which
            // agrees with the identity hash kept above.
            return ( ( o.getClass() == OnDownloadStatusUpdateHandlerReference.class ) && ( this.get() == ((OnDownloadStatusUpdateHandlerReference)o).get() ) );
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    private final HashSet<OnDownloadStatusUpdateHandlerReference> onDownloadStatusUpdateHandlers = new HashSet<>();

    public void addOnDownloadStatusUpdateHandler( OnDownloadStatusUpdateHandler handler ){
        synchronized ( onDownloadStatusUpdateHandlers ){
            // Adding the same listener twice stores it once, because the new wrapper equals the
            // existing one.
            onDownloadStatusUpdateHandlers.add( new OnDownloadStatusUpdateHandlerReference( handler ) );
        }
    }

    public void removeOnDownloadStatusUpdateHandler( OnDownloadStatusUpdateHandler handler ){
        synchronized ( onDownloadStatusUpdateHandlers ) {
            // A throwaway wrapper has the same identity hash and referent, so the set finds and
            // drops the stored entry.
            onDownloadStatusUpdateHandlers.remove( new OnDownloadStatusUpdateHandlerReference( handler ) );
        }
    }

    /**
     * Polls every tracked download, copies its progress into the VideoInfo and drops downloads the
     * DownloadManager no longer knows about.
     */
    private Runnable updatesVideoDownloads = new Runnable() {

        @Override
        public void run() {
            while( !shouldQuitThreads ){
                try{
                    ArrayList<Long> idsForMissingVideos = new ArrayList<>();
                    boolean videoStatusUpdated;

                    synchronized ( downloadingVideos ){

                        videoStatusUpdated = false;

                        for( Long videoDownloadId : downloadingVideos.keySet() ){

                            DownloadManager.Query downloadQuery = new DownloadManager.Query();
                            downloadQuery.setFilterById( videoDownloadId );

                            Cursor cursor = downloadManager.query( downloadQuery );

                            // No row means the download is gone from the DownloadManager, so the
                            // video is queued for reset after the loop.
                            if (!cursor.moveToFirst()) {
                                Log.w(TAG, "Video not found");
                                cursor.close();
                                idsForMissingVideos.add( videoDownloadId );
                                videoStatusUpdated = true;
                            }
                            else {
                                long totalBytes = cursor.getLong( cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                long downloadPct = 0;

                                if( totalBytes > 0 ){
                                    // Multiplying before dividing keeps integer division from
                                    // rounding small fractions to 0, e.g. 30 * 100 / 120 = 25. A
                                    // total of 0, or -1 while the size is unknown, leaves the value at 0.
                                    downloadPct = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100 / totalBytes;
                                }

                                downloadingVideos.get( videoDownloadId ).setDownloadPct( (int)downloadPct );
                                Log.v(TAG, "Updating download status: " + downloadPct + "%");

                                // Any tracked download counts as a change, so listeners hear from
                                // the poller on every pass while anything is tracked.
                                videoStatusUpdated = true;

                                cursor.close();
                            }

                        }

                        // Removal waits until iteration ends, since deleting from the map while
                        // looping over its key set would throw ConcurrentModificationException.
                        for( Long vidId : idsForMissingVideos ){
                            VideoInfo failedVid = downloadingVideos.get( vidId );
                            downloadingVideos.remove( vidId );
                            failedVid.setDownloading( false );
                            failedVid.setDownloaded( false );
                            failedVid.setVideoDownloadId( 0 );
                        }
                    }

                    if( videoStatusUpdated ){
                        // A null video tells listeners that progress changed in general rather
                        // than naming one finished download.
                        notifyOnDownloadStatusUpdate( null );
                    }

                    // Sleeping outside the lock lets the receiver and startNewDownload take the
                    // map between passes.
                    Thread.sleep( 500, 0 );

                }catch( InterruptedException e ){
                    // Woken up early; the loop condition decides whether to stop
                }
            }
        }
    };

    /**
     * Handles finished or failed downloads: records the local path or clears the download id,
     * saves the video and notifies listeners with that video.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0 );

            DownloadManager.Query downloadQuery = new DownloadManager.Query();
            downloadQuery.setFilterById( downloadId );

            Cursor cursor = downloadManager.query( downloadQuery );

            if ( !cursor.moveToFirst() ) {
                Log.e(TAG, "Empty row - No download found for id " + String.valueOf( downloadId ) );
                cursor.close();
                return;
            }

            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(statusIndex);
            // COLUMN_LOCAL_URI may be null, for example when a download failed; in that case
            // downloaded stays null.
            String downloadUri = cursor.getString( cursor.getColumnIndex( DownloadManager.COLUMN_LOCAL_URI ) );
            String downloaded = null;
            if( downloadUri != null ){
                downloaded = new File( Uri.parse( downloadUri ).getPath() ).getAbsolutePath();
            }

            cursor.close();

            // Stops looking at the downloadingVideos dictionary as soon as possible if the download doesn't
            // match our VideoInfo object
            synchronized ( downloadingVideos ){
                // Completion broadcasts for downloads this class does not track, including those
                // of other apps, end here.
                if( !downloadingVideos.containsKey( downloadId ) ){
                    Log.v(TAG, "Ignoring unrelated download " + String.valueOf( downloadId ));
                    return;
                }
            }

            final VideoInfo currentVideo;

            // Taking the entry out stops the poller from touching this video any further.
            synchronized ( downloadingVideos ) {
                currentVideo = downloadingVideos.get(downloadId);
                downloadingVideos.remove( downloadId );
            }

            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                Log.d( TAG, "Download finished of file: "+downloaded );
                currentVideo.setVideoPath( downloaded );
                currentVideo.setDownloaded( true );
                currentVideo.setDownloading( false );
            } else {
                // Resetting the id to 0 detaches the video from the failed download;
                // initActiveDownloads skips ids that are not positive.
                currentVideo.setVideoDownloadId( 0 );
                currentVideo.setDownloaded( false );
                currentVideo.setDownloading( false );
            }

            currentVideo.save(context);

            // A thumbnail is generated only when the video has no image yet.
            if( currentVideo.getImagePath() == null ){
                currentVideo.generateThumbnailFromVideo( context );
            }

            notifyOnDownloadStatusUpdate( currentVideo );
        }
    };

    private VideoDownloadManager(){
    }

    /**
     * Registers the receiver, loads in-progress downloads, then starts the poller; loading comes
     * first because initActiveDownloads fills the map without locking it.
     */
    public void setup( Context context ){
        this.context = context;
        context.registerReceiver( downloadCompleteReceiver,
                new IntentFilter( DownloadManager.ACTION_DOWNLOAD_COMPLETE ) );
        downloadManager = (DownloadManager)( context.getSystemService( Context.DOWNLOAD_SERVICE ) );

        initActiveDownloads();

        shouldQuitThreads = false;
        videoDownloadsUpdaterThread = new Thread( updatesVideoDownloads );
        videoDownloadsUpdaterThread.start();
    }

    /**
     * Reverses setup; calling it without setup would fail on the null context and thread.
     */
    public void setdown(){
        context.unregisterReceiver( downloadCompleteReceiver );

        shouldQuitThreads = true;
        videoDownloadsUpdaterThread.interrupt();
    }

    /**
     * Queues the video's URL into Movies under the configured subdirectory; category "nature" and
     * id 7 give the file vid_nature_7.mp4.
     */
    public void startNewDownload( VideoInfo video ){
        createVideosDirectories();
        if( video.getVideoUrl() != null ){
            String localFileName = "vid_"+video.getCategoryPath()+"_"+String.valueOf( video.getId() );

            synchronized ( downloadingVideos ){
                try {
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(video.getVideoUrl()));
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES,
                            context.getString(R.string.downloaded_video_subdir) + localFileName + ".mp4");
                    // enqueue returns the new download id, which becomes the map key and is saved
                    // with the video.
                    video.setVideoDownloadId(downloadManager.enqueue(req));
                    Log.d(TAG, "Started download for video " + video.getCategoryPath() + "/" + String.valueOf( video.getId() ) + " with download id " + String.valueOf( video.getVideoDownloadId() ) );
                    video.setDownloading( true );
                    video.setDownloaded( false );
                    downloadingVideos.put( video.getVideoDownloadId(), video );
                }catch( IllegalArgumentException ex ){
                    Log.e(TAG, ex.getMessage());
                }
            }
        }
        // Runs even when the URL is null, so the video joins the local list without a download.
        video.save(context);
        VideoInfo.VideoInfoList.getLocalVideos().addVideoToCategory( video, video.getCategoryPath() );
    }

    /**
     * Cancels any attached download, clears the download state, drops the video from the local
     * list, deletes its thumbnail file and deletes the stored record.
     */
    public void remove( VideoInfo video ){

        // An id of 0 means no download is attached, so there is nothing to cancel.
        if( video.getVideoDownloadId() != 0 ) {
            downloadManager.remove( video.getVideoDownloadId() );
        }
        video.setVideoDownloadId( 0 );
        video.setVideoPath( null );
        video.setDownloaded( false );
        video.setDownloading( false );
        VideoInfo.VideoInfoList.getLocalVideos().remove( video );

        if( video.getImagePath() != null && new File( video.getImagePath() ).exists() ){
            new File( video.getImagePath() ).delete();
            video.setImagePath(null);
        }

        video.delete( context );
    }

    /**
     * Rebuilds download state for saved local videos after a restart by asking the DownloadManager
     * for each stored download id.
     */
    private void initActiveDownloads(){
        VideoInfo.VideoInfoList.getLocalVideos().eachVideo(new VideoInfo.VideoInfoList.RunForEachVideo() {
            @Override
            public void run(VideoInfo video) {
                Log.d(TAG, "Checking download status for video " + video.getCategoryPath() + "/" + String.valueOf( video.getId() ) );
                long downloadId = video.getVideoDownloadId();

                // Only positive ids refer to a queued download; 0 marks a video with none.
                if( downloadId > 0 ){
                    Log.d(TAG, "Video with download id " + String.valueOf( downloadId ) );

                    DownloadManager.Query downloadQuery = new DownloadManager.Query();
                    downloadQuery.setFilterById( downloadId );

                    Cursor cursor = null;
                    boolean shouldSave = false;

                    try {
                        cursor = downloadManager.query(downloadQuery);

                        if (!cursor.moveToFirst()) {
                            Log.e(TAG, "Empty row - No download found for id " + String.valueOf(downloadId));
                            // This return ends the check for this video only, and the finally
                            // block still closes the cursor.
                            return;
                        }

                        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(statusIndex);

                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                video.setDownloaded( true );
                                video.setDownloading( false );

                                // The path is filled and saved only when none is stored, so an
                                // already known path is kept.
                                if( video.getVideoPath() == null ) {
                                    Log.d(TAG, "Video " + video.getCategoryPath() + "/" + String.valueOf(video.getId()) + " successfully downloaded.");
                                    video.setVideoPath(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));
                                    shouldSave = true;
                                }

                                break;
                            case DownloadManager.STATUS_FAILED:
                                video.setDownloading( false );
                                video.setDownloaded( false );
                                // The record is cleared and saved only when a path was stored;
                                // otherwise only the in-memory flags change.
                                if( video.getVideoPath() != null ) {
                                    Log.d(TAG, "Download failed for video " + video.getCategoryPath() + "/" + String.valueOf(video.getId()));
                                    video.setVideoDownloadId( 0 );
                                    video.setVideoPath( null );
                                    shouldSave = true;
                                }
                                break;
                            // Pending, running and paused downloads all land here and are handed
                            // to the poller.
                            default:
                                Log.d(TAG, "Video " + video.getCategoryPath() + "/" + String.valueOf(video.getId()) + " still downloading.");
                                video.setDownloaded( false );
                                video.setDownloading( true );
                                downloadingVideos.put(video.getVideoDownloadId(), video);
                                break;
                        }

                        if( shouldSave ) {
                            video.save(context);
                        }

                    }finally{
                        if( cursor != null ){
                            cursor.close();
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies live listeners out under the lock, dropping wrappers whose listener was cleared, then
     * calls them outside the lock so a callback can add or remove listeners.
     */
    private void notifyOnDownloadStatusUpdate( VideoInfo video ){
        ArrayList<OnDownloadStatusUpdateHandler> realHandlers = new ArrayList<>();

        synchronized ( onDownloadStatusUpdateHandlers ){
            // Looping over an array copy makes it possible to remove cleared wrappers from the set
            // during the loop.
            for( OnDownloadStatusUpdateHandlerReference handler : onDownloadStatusUpdateHandlers.toArray( new OnDownloadStatusUpdateHandlerReference[onDownloadStatusUpdateHandlers.size()] ) ){
                if( handler.get() == null ){
                    onDownloadStatusUpdateHandlers.remove( handler );
                }else{
                    realHandlers.add( handler.get() );
                }
            }
        }

        for( OnDownloadStatusUpdateHandler handler : realHandlers ){
            handler.onDownloadStatusUpdate( video );
        }
    }

    /**
     * Builds the Movies subdirectory for downloads, adding a slash only when the path lacks one,
     * so /sdcard/Movies joins the subdirectory as /sdcard/Movies/ plus its name.
     */
    private void createVideosDirectories() {
        String downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        File subdirFile = new File( downloadDirectory +
                ( downloadDirectory.charAt( downloadDirectory.length()-1 ) == '/' ? "" : "/" ) +
                context.getString(R.string.downloaded_video_subdir) );
        if( !subdirFile.exists() ){
            subdirFile.mkdirs();
        }
    }

}
