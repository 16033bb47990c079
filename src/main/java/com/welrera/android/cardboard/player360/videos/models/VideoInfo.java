/*
 * Models a video catalogue as a tree whose items are either categories (holding a TreeMap of child
 * items keyed by id) or leaf videos with remote URLs and local file paths. Each item records its
 * place as a slash-separated path of ancestor ids. The nested VideoInfoList keeps two singleton
 * trees: one parsed from a JSON feed fetched through OnlineAssetsManager, and one rebuilt from the
 * "videos" SQLite table. init loads the database tree first so that feed parsing can reuse stored
 * objects with the same path and id. Items are written through VideosDBHelper under its shared
 * syncLock, and images and thumbnails go to PNG files whose paths are stored with the item.
 * Listeners get a one-time callback when a tree finishes loading; listeners added later are called
 * at once.
 */
package com.welrera.android.cardboard.player360.videos.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.welrera.android.cardboard.player360.assets.OnlineAssetsManager;
import com.welrera.android.cardboard.player360.assets.OnlineBitmapManager;
import com.welrera.android.cardboard.player360.videos.database.VideosContract;
import com.welrera.android.cardboard.player360.videos.database.VideosDBHelper;
import com.welrera.android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance is a category when containedVideos is non-null and a leaf otherwise. Its persisted
 * subset is the set of columns written by getContentValuesForDB; download flags and URLs live only
 * in memory.
 */
public class VideoInfo implements Serializable {

    private static String TAG = "VideoInfo";

    /**
     * Maps the feed's numeric "format" codes to the strings stored in the video_display_format
     * column; for example 5 gives "3D360". Any other code, such as 2, throws
     * InvalidParameterException, which is not a JSONException, so the catch in loadInfo does not
     * handle it.
     */
    public static String getFormatFromUpstreamEnum(int enumVal) {
        switch (enumVal) {
            case 1: return "2D360";
            case 4: return "3D180";
            case 5: return "3D360";
            case 6: return "2D180";
            default:
                throw new InvalidParameterException("Enum value not valid: " + String.valueOf(enumVal));
        }
    }

    // Database id
    private long db_id = -1;

    /**
     * A non-null value marks the item as locked; readItemsInfo sets it only when the feed's
     * "locked" value is not "NO".
     */
    private String pwd = null;
    private String userField = null;

    // Item id
    private int id;

    /**
     * All four setters turn an empty string into null, so null is the single "absent" value that
     * isVideo and the path checks rely on.
     */
    private String imageUrl = null;
    private String videoUrl = null;
    private String imagePath = null;
    private String videoPath = null;

    /**
     * Unlike the other strings, the tag is stored as given; the feed parser passes "" when an item
     * has no "tag" key.
     */
    private String videoTag = null;

    private String format = null;

    // Category path: ids of the parent categories separated by "/"
    private String categoryPath = null;

    /**
     * Iteration over a TreeMap follows ascending item id, which fixes the order used by eachVideo
     * and toString.
     */
    private TreeMap<Integer, VideoInfo> containedVideos = null;

    // Video-related attributes

    private long videoDlId;
    /**
     * Recomputed from the file system by checkAndSetStatus when the local tree is loaded; it is
     * not a database column.
     */
    private boolean downloaded = false;

    public boolean isLocked(){return this.pwd != null;}
    /**
     * Matches when both are null (the reference check) or both hold equal strings, so an unlocked
     * item accepts only a null password.
     */
    public boolean checkPwd(String pwd){return this.pwd == pwd || (this.pwd != null && pwd != null && this.pwd.equals(pwd));}

    /**
     * Looks only at the global credential list loaded from the feed, not at this item's own
     * userField; it returns false until that list has been filled.
     */
    public boolean checkUser(String userField,String psw){
        for(int i=0;i< VideoInfoList.usersInfoFromUrl.size();i++){
            if(VideoInfoList.usersInfoFromUrl.get(i).getUserID().equals(userField) && VideoInfoList.usersInfoFromUrl.get(i).getPswd().equals(psw)) return true;
        }
        return false;

    }
    public void setPassword(String pwd){
        this.pwd=pwd;
    }

    public void setUser(String userID){
        this.userField = userID;
    }
    public String getUser(){
        return this.userField;
    }

    public boolean hasVideos(){return containedVideos != null;}
    public TreeMap<Integer, VideoInfo> getContainedVideos() {
        return containedVideos;
    }

    /**
     * A leaf counts as playable when it has either a remote URL or a local path, so a downloaded
     * video with no feed URL still qualifies.
     */
    public boolean isVideo(){return videoUrl != null || videoPath != null;}

    public String getImageUrl() {
        return imageUrl;
    }
    protected void setImageUrl(String imageUrl){
        this.imageUrl = (imageUrl==null||imageUrl.length()<=0) ? null : imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
    protected void setVideoUrl(String videoUrl){
        this.videoUrl = (videoUrl==null||videoUrl.length()<=0) ? null : videoUrl;
    }

    /**
     * db_id starts at -1 and becomes the SQLite row id after saveAsNew, so any non-negative value
     * means a row exists.
     */
    public boolean inDB(){return db_id >= 0;}

    public String getImagePath() {
        return imagePath;
    }
    public void setImagePath(String imagePath) {
        this.imagePath = (imagePath==null||imagePath.length()<=0) ? null : imagePath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        // The log line prints the argument as passed, before the empty-to-null normalisation.
        this.videoPath = (videoPath != null && videoPath.length()>0)?videoPath:null;
        Log.d(TAG, "Setting video path: " + videoPath);
    }

    /**
     * Stored in the download_id column; the Cursor constructor reads it back as a string and
     * parses it.
     */
    public long getVideoDownloadId() {
        return videoDlId;
    }
    public void setVideoDownloadId(long videoDlId) {
        this.videoDlId = videoDlId;
    }

    public String getCategoryPath() {
        return categoryPath;
    }
    public void setCategoryPath(String categoryPath) {
        this.categoryPath = (categoryPath == null||categoryPath.length()<=0) ? null : categoryPath;
    }

    public String getFormat() {
        return format;
    }
    public void setFormat(String format) {
        this.format = (format == null||format.length()<=0) ? null : format;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * The downloading flag and percentage are in-memory only; checkAndSetStatus clears downloading
     * once the file is found on disk.
     */
    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setDownloadPct(int downloadPct) {
        this.downloadPct = downloadPct;
    }

    public int getDownloadPct(){
        return this.downloadPct;
    }

    private boolean downloading = false;
    private int downloadPct = 0;

    /**
     * The flag is read and written both on the main thread and on the worker thread started by
     * generateThumbnailFromVideo, hence the lock on this instance.
     */
    public boolean isGeneratingThumbnail() {
        synchronized(this) {
            return generatingThumbnail;
        }
    }

    private void setGeneratingThumbnail(boolean generatingThumbnail) {
        synchronized(this) {
            this.generatingThumbnail = generatingThumbnail;
        }
    }

    private boolean generatingThumbnail = false;

    public int getId() {
        return id;
    }
    /**
     * Private because only NewLocalVideoAtPath assigns an id after construction.
     */
    private void setId(int id) {
        this.id = id;
    }

    /**
     * Opens a helper just for this call and closes it in finally; it returns true whenever no
     * exception escapes, and a failure propagates instead of returning false.
     */
    public boolean save(Context ctx) {
        VideosDBHelper vdbh = null;
        try {
            vdbh = new VideosDBHelper(ctx);
            save(vdbh);
            return true;
        } finally {
            if (vdbh != null) vdbh.close();
        }
    }

    /**
     * Chooses insert or update from db_id, so a freshly built item is inserted once and later
     * calls rewrite the same row.
     */
    public void save(VideosDBHelper vdbh) {
        if (inDB()) {
            update(vdbh);
        } else {
            saveAsNew(vdbh);
        }
    }

    /**
     * insertOrThrow throws on failure, leaving db_id unchanged; on success the new row id becomes
     * db_id, so calling this directly on a stored item adds a second row and repoints db_id.
     */
    public void saveAsNew(VideosDBHelper vdbh) {
        synchronized (VideosDBHelper.syncLock) {
            this.db_id = vdbh.getWritableDatabase().insertOrThrow(
                    "videos",
                    null,
                    getContentValuesForDB());
        }
    }

    /**
     * Rewrites all persisted columns of the row whose _id equals db_id.
     */
    public void update(VideosDBHelper vdbh) {
        synchronized (VideosDBHelper.syncLock) {
            vdbh.getWritableDatabase().update(
                    "videos",
                    getContentValuesForDB(),
                    "_id = " + String.valueOf(this.db_id),
                    null);
        }
    }

    /**
     * db_id is reset to -1 in finally as soon as a helper was created, even if the delete threw,
     * so a later save inserts a new row.
     */
    public boolean delete(Context ctx) {
        VideosDBHelper vdbh = null;
        try {
            vdbh = new VideosDBHelper(ctx);
            delete(vdbh);
            return true;
        } finally {
            if (vdbh != null) {
                this.db_id = -1;
                vdbh.close();
            }
        }
    }

    /**
     * Does not reset db_id; only the Context overload does that.
     */
    public void delete(VideosDBHelper vdbh) {
        synchronized (VideosDBHelper.syncLock) {
            vdbh.getWritableDatabase().delete(
                    "videos",
                    "_id = " + String.valueOf(this.db_id),
                    null);
        }
    }

    /**
     * Only these seven fields are stored; URLs, password, user and download flags return on the
     * next run when readItemsInfo finds this object in the local tree and refreshes it from the
     * feed.
     */
    private ContentValues getContentValuesForDB() {
        ContentValues values = new ContentValues();
        values.put("video_id", id);
        values.put("category", categoryPath);
        values.put("video_path", videoPath);
        values.put("download_id", videoDlId);
        values.put("img_path", imagePath);
        values.put("video_display_format", format);
        values.put("video_tag", videoTag);
        return values;
    }

    /**
     * Used only by NewLocalVideoAtPath, which fills the fields itself.
     */
    private VideoInfo() {}

    public VideoInfo(int id, String imageUrl, String videoUrl, String videoTag) {
        this.id = id;
        this.setImageUrl(imageUrl);
        this.setVideoUrl(videoUrl);
        this.setVideoTag(videoTag);
    }

    /**
     * Unlike the four-argument constructor, the password and tag are assigned without passing
     * through any setter.
     */
    public VideoInfo(int id, String imageUrl, String videoUrl, String password, String videoTag) {
        this.id = id;
        this.setImageUrl(imageUrl);
        this.setVideoUrl(videoUrl);
        this.pwd = password;
        this.videoTag = videoTag;
    }

    /**
     * Builds a category from an already parsed child map; no image path is set, only the remote
     * URL.
     */
    public VideoInfo(int id, String imageUrl, TreeMap<Integer, VideoInfo> containedVideos) {
        this.id = id;
        this.setImageUrl(imageUrl);
        this.containedVideos = containedVideos;
    }

    /**
     * Builds an empty category with a local image path, as used when the local tree creates
     * missing categories.
     */
    public VideoInfo(int id, String imagePath) {
        this.id = id;
        this.setImagePath(imagePath);
        this.containedVideos = new TreeMap<>();
    }

    /**
     * Expects the cursor on a row of the "videos" table with all eight columns read here; a null
     * download_id makes Long.parseLong throw NumberFormatException.
     */
    public VideoInfo(Cursor c) {
        db_id = c.getLong(
                c.getColumnIndex("_id"));
        id = c.getInt(
                c.getColumnIndex("video_id"));
        this.setCategoryPath(c.getString(
                c.getColumnIndex("category")));
        this.setVideoPath(c.getString(
                c.getColumnIndex("video_path")));
        this.setFormat(c.getString(
                c.getColumnIndex("video_display_format")));
        this.setImagePath(c.getString(
                c.getColumnIndex("img_path")));
        this.videoDlId = Long.parseLong(c.getString(
                c.getColumnIndex("download_id")));
        this.setVideoTag(c.getString(
                c.getColumnIndex("video_tag")));
    }

    /**
     * Places the item in the local category "0" and consumes the next local id from the local
     * list, so each call advances that counter.
     */
    public VideoInfo(String videoUrl) {
        this.setVideoUrl(videoUrl);

        this.setCategoryPath("0");
        this.id = VideoInfoList.getLocalVideos().getAndUpdateNextLocalId();
    }

    /**
     * Marks the item downloaded because the file is already on the device; it reaches the database
     * only when save is called.
     */
    public static VideoInfo NewLocalVideoAtPath(String videoPath) {
        VideoInfo newLocal = new VideoInfo();
        newLocal.setVideoPath(videoPath);
        newLocal.setCategoryPath("0");
        newLocal.setId(VideoInfoList.getLocalVideos().getAndUpdateNextLocalId());
        newLocal.setDownloaded(true);
        return newLocal;
    }

    public void setVideoTag(String videoTag){this.videoTag = videoTag;}
    public String getVideoTag(){return this.videoTag;}

    /**
     * Prefers the app's external files directory when external storage is mounted, otherwise the
     * internal one; for baseFilename "cat_3_7" the target becomes "<dir>/cat_3_7.png".
     */
    public void saveLoadedBitmapToFS(String baseFilename, Context ctx, Runnable onAfterSaveToFS) throws MalformedURLException {
        Log.d(TAG, "Trying to save image for category " + String.valueOf(getId()) + " with name " + baseFilename);

        String dirPath;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            dirPath = ctx.getExternalFilesDir(null).getAbsolutePath();
        else
            dirPath = ctx.getFilesDir().getAbsolutePath();

        // Adds a separator only when the directory path does not already end with one.
        String targetFilePath = dirPath + (dirPath.endsWith("/") ? "" : "/") +  baseFilename + ".png";

        saveLoadedBitmapToFS(targetFilePath, onAfterSaveToFS);
    }

    /**
     * Loads imageUrl through OnlineBitmapManager and writes it as PNG in the callback; quality 100
     * has no effect on the lossless PNG format. onAfterSaveToFS runs whether or not the write
     * worked, and only a successful write changes imagePath.
     */
    public void saveLoadedBitmapToFS(final String targetFilePath, final Runnable onAfterSaveToFS) throws MalformedURLException {
        OnlineBitmapManager.getInstance().loadBitmap(
                getImageUrl(),
                new OnlineBitmapManager.OnBitmapLoadedHandler() {
                    @Override
                    public void OnBitmapLoaded(Bitmap bitmap) {
                        // Save to FS. The image path is set only when the file was written.
                        FileOutputStream fos = null;
                        // Stays false unless compress reports success and the stream also closes
                        // without error.
                        boolean saved = false;
                        try {
                            fos = new FileOutputStream(targetFilePath);
                            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fos != null) fos.close();
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage());
                                e.printStackTrace();
                                // A failed close may leave the file incomplete, so it counts as
                                // not saved.
                                saved = false;
                            }
                        }

                        if (saved) {
                            Log.d(TAG, "Image saved as " + targetFilePath);
                            setImagePath(targetFilePath);
                        }

                        // Callers such as saveVideoInfoToLocalLibrary read getImagePath here,
                        // which still holds the previous value when the save failed.
                        onAfterSaveToFS.run();
                    }
                });
    }

    private File getSystemFile(String filePath) {
        File f;
        if (filePath.startsWith("file:")) {
            try {
                f = new File(new URI(filePath));
            } catch (URISyntaxException e) {
                f = new File(filePath);
            }
        } else {
            f = new File(filePath);
        }
        return f;
    }

    /**
     * Blocking worker: grabs the frame at one fifth of the video's duration, crops a centred strip
     * with a 640:180 aspect ratio, scales it to 640x180 and writes a PNG; it returns the target
     * path, or null when any step fails.
     */
    private String generateThumbnailFromVideo(String targetFilePath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        Log.d(TAG, "Trying to create thumbnail from video at " + videoPath);

        Bitmap bitmap;
        // The retriever is released on every way out of this block.
        try {
            // The descriptor may be closed once setDataSource returns.
            try (FileInputStream fis = new FileInputStream(getSystemFile(videoPath))) {
                mmr.setDataSource(fis.getFD());
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
                return null;
            }
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            Log.d(TAG, "Video duration: " + duration);
            // Without a duration no sampling time can be chosen, so no thumbnail is made.
            if (duration == null) return null;
            int durationMs = Integer.parseInt(duration);
            // The metadata gives milliseconds while getFrameAtTime takes microseconds; a 60000 ms
            // video samples 12000 ms, passed as 12000000 us.
            long sampleTime = (durationMs / 5) * 1000;
            Log.d(TAG, "Taking frame at time " + String.valueOf(sampleTime) + "us");
            bitmap = mmr.getFrameAtTime(sampleTime);
        } finally {
            try { mmr.release(); } catch (IOException e) { e.printStackTrace(); }
        }
            if (bitmap == null) return null;

            int srcWidth = bitmap.getWidth();
            // The strip keeps the full width and takes height in the 640:180 ratio; a 3840x1920
            // frame gives a 1080-high strip whose top is at 960 - 540 = 420, and the max keeps
            // that start from going negative.
            float srcHeight = srcWidth * 180.0f / 640.0f;
            // Vertical offset of the centered 640:180 strip taken from the frame
            float srcY = Math.max(bitmap.getHeight() / 2 - srcHeight / 2.0f, 0.0f);

            Matrix matrix = new Matrix();
            // FILL maps the strip onto exactly 640x180; for the 3840-wide example both axes scale
            // by 1/6, and the true flag enables filtering while scaling.
            matrix.setRectToRect(new RectF(0, 0, srcWidth, srcHeight), new RectF(0, 0, 640.0f, 180.0f), Matrix.ScaleToFit.FILL);
            bitmap = Bitmap.createBitmap(bitmap, 0, (int) srcY, srcWidth, (int) srcHeight, matrix, true);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(targetFilePath);
                // The result of compress is not checked, so the path is returned whenever no
                // exception was thrown.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return targetFilePath;
    }

    /**
     * Returns at once while a generation is running. Otherwise a worker thread writes
     * "vid_0_<id>.png" in the internal files directory, then posts to the main thread to store the
     * path, save the row, clear the flag and notify listeners of the local list.
     */
    public void generateThumbnailFromVideo(final Context ctx) {
        if (isGeneratingThumbnail()) return;

        setGeneratingThumbnail(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String dirPath = ctx.getFilesDir().getAbsolutePath();
                String targetFilePath = dirPath + (dirPath.endsWith("/") ? "" : "/") + "vid_0_" + String.valueOf(getId()) + ".png";
                // Runs on the worker thread so decoding and file writing stay off the main thread.
                final String finalTargetFilePath = generateThumbnailFromVideo(targetFilePath);
                if (finalTargetFilePath != null) {
                    // Model changes and the database write happen on the main looper, the same
                    // thread that runs the other posted saves in this file.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setImagePath(finalTargetFilePath);
                            save(ctx);
                            // The flag is cleared only after the path has been saved, so a repeat
                            // request during the save still returns early.
                            setGeneratingThumbnail(false);
                            VideoInfoList.getLocalVideos().NotifyVideoInfoListUpdatedHandlers();
                        }
                    });
                } else {
                    // A failure clears the flag, so a later request tries again.
                    setGeneratingThumbnail(false);
                }
            }
        }).start();

    }

    /**
     * downloaded becomes true only when a path is set and that file exists, and only then is
     * downloading cleared; a missing file leaves downloading as it was.
     */
    private void checkAndSetStatus() {
        if (getVideoPath() != null) {
            if (getSystemFile(getVideoPath()).exists()) {
                this.setDownloaded(true);
                this.setDownloading(false);
            } else {
                this.setDownloaded(false);
            }
        } else {
            this.setDownloaded(false);
        }
    }

    /**
     * Holds one catalogue tree plus its listeners; the two singletons are the feed tree and the
     * local tree, where category 0 collects videos added from the device.
     */
    public static class VideoInfoList {

        /**
         * Replaced as a whole when the feed parses; until then it is empty, so checkUser returns
         * false.
         */
        public static ArrayList<UserInfo> usersInfoFromUrl = new ArrayList<>();

        private static final VideoInfoList videosFromUrl = new VideoInfoList();
        private static final VideoInfoList videosFromDB = new VideoInfoList();

        /**
         * The database tree must load first because readItemsInfo looks up the local tree to reuse
         * stored items; loadFromDB finishes before it returns, while loadInfo completes later in a
         * callback.
         */
        public static void init(String loadInfoUrl, VideosDBHelper videosDBHelper) throws MalformedURLException {
            videosFromDB.loadFromDB(videosDBHelper);
            videosFromUrl.loadInfo(loadInfoUrl);
        }

        public static VideoInfoList getAllVideos() {
            return videosFromUrl;
        }

        public static VideoInfoList getLocalVideos() {
            return videosFromDB;
        }

        private TreeMap<Integer, VideoInfo> videoItemsRoot = new TreeMap<>();

        /**
         * A HashSet, so adding the same handler twice registers it once.
         */
        private final HashSet<OnVideoInfoListUpdatedHandler> listUpdatedHandlers = new HashSet<>();
        public interface OnVideoInfoListUpdatedHandler {
           public void OnVideoInfoListUpdated();
        }
        public void addOnVideoInfoListUpdatedHandler(OnVideoInfoListUpdatedHandler handler) {
            listUpdatedHandlers.add(handler);
        }
        public void removeOnVideoInfoListUpdatedHandler(OnVideoInfoListUpdatedHandler handler) {
            listUpdatedHandlers.remove(handler);
        }
        /**
         * Posting to the main looper runs the handlers on the main thread whatever thread called
         * this method.
         */
        private void NotifyVideoInfoListUpdatedHandlers() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (OnVideoInfoListUpdatedHandler handler:listUpdatedHandlers) {
                        handler.OnVideoInfoListUpdated();
                    }
                }
            });
        }

        /**
         * Highest id seen in the local category "0"; getAndUpdateNextLocalId pre-increments, so
         * after loading ids 1, 2 and 5 the next id handed out is 6.
         */
        private int maxLocalId = 0;

        public int getAndUpdateNextLocalId() {
            return ++maxLocalId;
        }

        /**
         * The list also serves as the lock guarding infoLoaded.
         */
        private final ArrayList<OnInfoLoadedHandler> infoLoadedHandlers = new ArrayList<>();
        private boolean infoLoaded = false;

        /**
         * Throws until onInfoLoaded has run for this list; the root is then returned without a
         * copy.
         */
        public TreeMap<Integer, VideoInfo> getLoadedInfo() {
            synchronized (infoLoadedHandlers) {
                if (!infoLoaded) throw new RuntimeException("Info not loaded!");
            }
            return videoItemsRoot;
        }

        /**
         * After loading, the handler runs immediately on the caller's thread, outside the lock so
         * it may call back into this list; before that it is queued for onInfoLoaded.
         */
        public void addOnVideoListLoadedHandler(OnInfoLoadedHandler handler) {
            boolean notifyNow;
            synchronized (infoLoadedHandlers) {
                if (infoLoaded) {
                    notifyNow = true;
                } else {
                    infoLoadedHandlers.add(handler);
                    notifyNow = false;
                }
            }
            if (notifyNow) {
                handler.OnInfoLoaded(this);
            }
        }

        public interface OnInfoLoadedHandler {
            void OnInfoLoaded(VideoInfoList loaded);
        }

        public interface RunForEachVideo {
            void run(VideoInfo v);
        }

        /**
         * Passes only leaves (items without a child map) to r, depth first in ascending id order;
         * categories themselves are never passed and an empty category contributes nothing.
         */
        public void eachVideo(RunForEachVideo r) {
            for (VideoInfo vi:videoItemsRoot.values())
                eachVideoRec(r, vi);
        }

        private void eachVideoRec(RunForEachVideo r, VideoInfo vi) {
            if (vi.hasVideos()) {
                for (VideoInfo v:vi.getContainedVideos().values()) {
                    eachVideoRec(r, v);
                }
            } else {
                r.run(vi);
            }
        }

        /**
         * Takes a snapshot and sets infoLoaded under the lock, then calls the handlers outside it;
         * a handler added after this point is called directly by addOnVideoListLoadedHandler.
         * Callbacks run on whatever thread called this method.
         */
        private void onInfoLoaded() {
            // The zero-length array only gives toArray the element type; it allocates one of the
            // right size.
            VideoInfoList.OnInfoLoadedHandler[] handlers = new VideoInfoList.OnInfoLoadedHandler[0];
            synchronized (infoLoadedHandlers) {
                handlers = infoLoadedHandlers.toArray(handlers);
                // Each handler is told once, so finished fragments are not kept.
                infoLoadedHandlers.clear();
                infoLoaded = true;
            }

            for (OnInfoLoadedHandler handler : handlers) {
                handler.OnInfoLoaded(this);
            }
        }


        private VideoInfoList() {
            // Private constructor to avoid creation from outside.
            // Caller should use getAllVideos() or getLocalVideos() instead.
        }

        /**
         * Asynchronous: the callback parses the "grupos" array into the tree and the "users" array
         * into the credential list, replacing both.
         */
        private void loadInfo(String loadInfoUrl) throws MalformedURLException {
            // Load feed JSON
            Log.d("VideoListInfo", "Loading JSON");

            OnlineAssetsManager.getInstance().getAsset(loadInfoUrl, new OnlineAssetsManager.OnAssetLoadedHandler() {
                @Override
                public void OnAssetLoaded(byte[] assetBytes) {
                    // A failed download leaves the list unloaded, so a later init loads it again.
                    if (assetBytes == null) return;
                    try {
                        Log.v("VideoListInfo", "JSON Loaded; Loading data");
                        JSONObject root = new JSONObject(new String(assetBytes));
                        JSONArray groupsArray = root.getJSONArray("grupos");
                        // Both arrays are read before either field is assigned, so a missing
                        // "users" key throws before the tree or the user list changes.
                        JSONArray usersArray = root.getJSONArray("users");

                        videoItemsRoot = readItemsInfo(groupsArray);
                        usersInfoFromUrl = readUsersInfo(usersArray);

                        onInfoLoaded();

                        Log.i("VideoPlayer","UserInfoArray: " + usersInfoFromUrl);
                    } catch (JSONException e) {
                        Log.e("VideoListInfo", "JSON Exception " + e.getMessage());
                        // The feed holds user credentials, so only its size is logged
                        Log.e("VideoListInfo", "Feed size: " + assetBytes.length + " bytes");
                        e.printStackTrace();
                        // Waiting handlers are still told, so the list shows what did load.
                        onInfoLoaded();
                    }
                }
            });

        }

        /**
         * Walks the ids in categoryPath from the root, with null meaning the root itself; for
         * "3/7" and id 12 it returns root[3] → [7] → [12], or null when any step is missing.
         */
        public VideoInfo getVideoFromCategory(String categoryPath, int videoId) {
            String[] nodesPaths = (categoryPath != null)?categoryPath.split("/"):new String[0];
            TreeMap<Integer, VideoInfo> node = videoItemsRoot; // Get root video list to start the search
            for (int i = 0; i < nodesPaths.length; i++) {
                int nodeId = Integer.parseInt(nodesPaths[i]);
                if (node != null && node.containsKey(nodeId)) {
                    // A leaf on the path yields a null child map, so the next segment hits the
                    // null check and the method returns null.
                    node = node.get(nodeId).getContainedVideos();
                } else {
                    Log.d(TAG, "Video with id " + String.valueOf(videoId) + " not found in categoryPath " + categoryPath);
                    return null;
                }
            }

            VideoInfo foundVideo = null;
            if (node.containsKey(videoId)) foundVideo = node.get(videoId);

            return foundVideo;
        }

        /**
         * Top-level items are read with a null category, so their categoryPath ends up null.
         */
        private TreeMap<Integer, VideoInfo> readItemsInfo(JSONArray groupsArray) throws JSONException {
            return readItemsInfo(groupsArray, null);
        }

        /**
         * Recursive: dbCategory is the path of the parent, so children of item 3 get "3" and their
         * children "3/7". "videos" and "apartados" build categories, "urlVideo" builds a leaf, and
         * anything else throws; a repeated id in one array replaces the earlier item.
         */
        private TreeMap<Integer, VideoInfo> readItemsInfo(JSONArray groupsArray, String dbCategory) throws JSONException {
            TreeMap<Integer, VideoInfo> groups = new TreeMap<>();

            VideoInfo vi;
            for (int i = 0; i < groupsArray.length(); i++) {
                JSONObject obj = groupsArray.getJSONObject(i);
                int id =  obj.getInt("id");
                String imgUrl = obj.getString("urlImg");

                Log.d(TAG, "Video con id "+ String.valueOf(id) +" image " + imgUrl);


                String videoTag = "";
                if(obj.has("tag")) {
                    videoTag = obj.getString("tag");
                }
                if (obj.has("videos")) {
                    // Has contained videos
                    TreeMap<Integer, VideoInfo> containedVideos = (dbCategory == null) ?
                            readItemsInfo(obj.getJSONArray("videos"), String.valueOf(id)) :
                            readItemsInfo(obj.getJSONArray("videos"), dbCategory + "/" +  String.valueOf(id));
                    vi = new VideoInfo(
                            id,
                            imgUrl,
                            containedVideos
                    );
                    // Store category path
                    if (dbCategory != null) {
                        // The setCategoryPath(dbCategory) call after the branches overrides this,
                        // and since the setter turns "" into null, a top-level category ends with
                        // a null path either way.
                        vi.setCategoryPath(dbCategory);
                    } else {
                        vi.setCategoryPath("");
                    }
                } else if (obj.has("urlVideo")) {
                    // Has a videoUrl
                    String videoUrl = obj.getString("urlVideo");
                    // When the local tree already has an item with this path and id, that same
                    // object is reused and shared by both trees, keeping its db_id, local paths
                    // and stored format while taking the feed's URLs and tag.
                    vi = videosFromDB.getVideoFromCategory(dbCategory, id);
                    if (vi == null) {
                        vi = new VideoInfo(
                                id,
                                imgUrl,
                                videoUrl,
                                videoTag
                        );
                        // Format is optional and applies only to newly built leaves.
                        if (obj.has("format")) vi.setFormat(VideoInfo.getFormatFromUpstreamEnum(obj.getInt("format")));
                    } else {
                        vi.setImageUrl(imgUrl);
                        vi.setVideoUrl(videoUrl);
                        vi.setVideoTag(videoTag);
                    }
                } else if (obj.has("apartados")) {
                    // Has contained videos
                    TreeMap<Integer, VideoInfo> containedVideos = (dbCategory == null) ?
                            readItemsInfo(obj.getJSONArray("apartados"), String.valueOf(id)) :
                            readItemsInfo(obj.getJSONArray("apartados"), dbCategory + "/" +  String.valueOf(id));
                    vi = new VideoInfo(
                            id,
                            imgUrl,
                            containedVideos
                    );
                } else {
                    throw new JSONException("videos or urlVideo parameter expected.");
                }
                // Every item, category or leaf, ends with its parent's path.
                vi.setCategoryPath(dbCategory);
                
                // Locking needs all three keys; any "locked" value other than exactly "NO",
                // including "no", locks the item.
                if(obj.has("locked") && obj.has("psw") && obj.has("user")) {
                    if (!obj.getString("locked").equals("NO")) {
                        vi.setPassword(obj.getString("psw"));
                        vi.setUser(obj.getString("user"));
                    }
                }

                groups.put(id, vi);
            }

            return groups;
        }

        /**
         * Each entry needs "user" and "psw" strings; feed order and duplicates are kept.
         */
        private ArrayList<UserInfo> readUsersInfo(JSONArray usersArray) throws JSONException {
            ArrayList<UserInfo> users = new ArrayList<>();

            UserInfo ui;
            for (int i = 0; i < usersArray.length(); i++) {
                JSONObject obj = usersArray.getJSONObject(i);

                String userID = obj.getString("user");
                String pwd = obj.getString("psw");


                ui = new UserInfo(userID,pwd);

                users.add(ui);
            }
            return users;
        }

        /**
         * Maps the exact stored path string to its item, so a "file:" URI and a plain path naming
         * the same file are different keys.
         */
        private HashMap<String,VideoInfo> localVideoPaths = new HashMap<>();

        /**
         * Runs synchronously: category images are loaded first so getCategoryImage can answer,
         * then the root is rebuilt from every row and onInfoLoaded fires on the caller's thread.
         */
        private void loadFromDB(VideosDBHelper vdbh) {

            vdbh.loadCategoryImages();

            SQLiteDatabase db = vdbh.getReadableDatabase();
            Cursor c = db.query(
                    "videos",
                    VideosContract.VideoEntry.COLUMN_NAMES,
                    null,
                    null,
                    null,
                    null,
                    null);
            try {
                videoItemsRoot = new TreeMap<>();

                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        //Se crea el videoInfo desde la DB
                        VideoInfo vi = new VideoInfo(c);

                        vi.checkAndSetStatus();

                        //Añadimos el video en su categoría
                        putDBLoadedVideoInCategory(vi, null, videoItemsRoot, vdbh);

                        // Only rows in the local category "0" raise the counter; with ids 2 and 9
                        // in "0" and 40 in "3/7" it ends at 9.
                        if (vi.getCategoryPath().equals("0")) {
                            if (vi.getId() >= maxLocalId)
                                maxLocalId = vi.getId();
                        }
                        if (vi.getVideoPath() != null) {
                            localVideoPaths.put(vi.getVideoPath(), vi);
                        }
                        c.moveToNext();
                    }
                }
                // If local category has not been added, add it
                if (!videoItemsRoot.containsKey(0)) {
                    // Guarantees the local category 0 exists even with no rows, using any image
                    // stored for path "0".
                    videoItemsRoot.put(0, new VideoInfo(0, vdbh.getCategoryImage("0")));
                }
            } finally {
                c.close();
            }
            onInfoLoaded();
        }

        /**
         * categoryPath is the part of vi's path already descended. For a path "3/7": with null it
         * takes segment "3" and makes category 3 if missing; with "3" it takes "7"; with "3/7" the
         * paths match and vi is stored there. A null item path stores vi at the root.
         */
        private void putDBLoadedVideoInCategory(VideoInfo vi, String categoryPath, TreeMap<Integer, VideoInfo> videoItems, VideosDBHelper vdbh) {
            if ((categoryPath != null && vi.getCategoryPath().equals(categoryPath)) ||
                    (categoryPath == null && vi.getCategoryPath() == null)) {
                videoItems.put(vi.getId(), vi);
            } else {
                int nextCatIndex = (categoryPath != null) ? categoryPath.split("/").length : 0;

                String nextCatId = vi.getCategoryPath().split("/")[nextCatIndex];
                String subCategoryPath = ((categoryPath == null) ? "" : categoryPath + "/") + nextCatId;

                int nextCategoryId = Integer.parseInt(nextCatId);
                if (!videoItems.containsKey(nextCategoryId)) {
                    // A created category takes the image stored in the database under its full
                    // path, such as "3/7".
                    String categoryImagePath = vdbh.getCategoryImage(subCategoryPath);
                    Log.d(TAG, "Adding categoryPath " + subCategoryPath + " with image " + categoryImagePath);
                    videoItems.put(nextCategoryId, new VideoInfo(nextCategoryId, categoryImagePath));
                }

                putDBLoadedVideoInCategory(vi, subCategoryPath, videoItems.get(nextCategoryId).getContainedVideos(), vdbh);
            }
        }

        /**
         * Walks dbCategory in this list, creating missing categories, while following the feed
         * tree along the same ids so new categories get the feed's image URL; then stores vi at
         * the end and records its local path.
         */
        public void addVideoToCategory(VideoInfo vi, String dbCategory) {
            Log.v(TAG, "Adding video " + vi.getId() + " to category " + dbCategory);

            String[] elements = dbCategory.split("/");
            TreeMap<Integer, VideoInfo> originalVideoList = getAllVideos().videoItemsRoot;
            TreeMap<Integer, VideoInfo> targetVideoList = this.videoItemsRoot;

            String catPath = null;

            for (int i = 0; i < elements.length; i++) {
                Log.v(TAG, "Accessing category " + elements[i]);

                int currentId = Integer.parseInt(elements[i]);

                catPath = ((catPath==null) ? "" : catPath + "/") + elements[i];
                VideoInfo nextVi = null;
                if (!targetVideoList.containsKey(currentId)) {
                    Log.v(TAG, "Creating category " + elements[i]);
                    nextVi = new VideoInfo(currentId, VideosDBHelper.getLoadedCategoryImage(catPath));
                    targetVideoList.put(currentId, nextVi);
                }
                targetVideoList = targetVideoList.get(currentId).getContainedVideos();
                // Once a segment is missing from the feed tree the feed cursor stays null, so
                // deeper new categories get no image URL.
                if (originalVideoList != null && originalVideoList.containsKey(currentId)) {
                    VideoInfo originalVideoInfo = originalVideoList.get(currentId);
                    if (nextVi != null) nextVi.setImageUrl(originalVideoInfo.getImageUrl());
                    originalVideoList = originalVideoInfo.getContainedVideos();
                } else {
                    originalVideoList = null;
                }
            }

            Log.d(TAG, "Adding video to category.");
            // An existing entry with the same id in that category is replaced.
            targetVideoList.put(vi.getId(), vi);

            // Put in local video paths cache
            if (vi.getVideoPath() != null) {
                localVideoPaths.put(vi.getVideoPath(), vi);
            }
        }

        /**
         * Records the categories along vi's path, removes vi from its parent, then prunes empty
         * categories upward. For path "3/7" with its last video removed, 7 is dropped from 3, then
         * 3 is dropped from the root; category 0 is kept even when empty because only ids above 0
         * are removed at the top level.
         */
        public void remove(VideoInfo vi) {
            String[] nodesPaths = (vi.getCategoryPath() != null)?vi.getCategoryPath().split("/"):new String[0];
            ArrayList<VideoInfo> nodes = new ArrayList<VideoInfo>();

            TreeMap<Integer, VideoInfo> node = videoItemsRoot; // Get root video list to start the search
            for (int i = 0; i < nodesPaths.length; i++) {
                int nodeId = Integer.parseInt(nodesPaths[i]);
                if (node != null && node.containsKey(nodeId)) {
                    nodes.add(node.get(nodeId));
                    node = node.get(nodeId).getContainedVideos();
                } else {
                    Log.d(TAG, "Video with id " + String.valueOf(vi.getId()) + " not found in categoryPath " + vi.getCategoryPath());
                    return;
                }
            }

            if (node.containsKey(vi.getId())) node.remove(vi.getId());

            while (nodes.size() > 1 && nodes.get(nodes.size() - 1).getContainedVideos().size() == 0) {
                nodes.get(nodes.size() - 2).getContainedVideos().remove(nodes.get(nodes.size() - 1).getId());
                nodes.remove(nodes.size() - 1);
            }

            if (nodes.size() == 1 && nodes.get(0).getId() > 0 && nodes.get(0).getContainedVideos().size() == 0) {
                videoItemsRoot.remove(nodes.get(0).getId());
            }
        }

        /**
         * Follows vi's category path in this list; each category lacking a local image has it
         * saved as "cat_<ids>.png" and recorded in the database by full path, then vi's image is
         * saved as "vid_<ids>_<id>.png" and vi is written to the database. For path "3/7" and id
         * 12 the files are cat_3, cat_3_7 and vid_3_7_12.
         */
        public void saveVideoInfoToLocalLibrary(final VideoInfo vi, final Context ctx) {
            Log.d(TAG, "Trying to download video from " + vi.getVideoUrl());

            Log.v(TAG, "-- Saving category images to db");

            TreeMap<Integer, VideoInfo> node = videoItemsRoot;
            final String[] nodesPaths = vi.getCategoryPath().split("/");

            String baseImgPath = "";
            for (int i = 0; i < nodesPaths.length; i++) {
                int nodeId = Integer.parseInt(nodesPaths[i]);
                VideoInfo categoryInfo = node.get(nodeId);
                node = categoryInfo.getContainedVideos();

                // Accumulates "_<id>" per level so file names encode the full path.
                baseImgPath += "_" + nodesPaths[i];

                if (categoryInfo.getImagePath() == null) {
                    // Save image
                    final String categoryPath = (categoryInfo.getCategoryPath() == null?"":categoryInfo.getCategoryPath() + "/") + String.valueOf(categoryInfo.getId());
                    Log.v(TAG, "Saving image for category " + categoryPath);
                    try {
                        categoryInfo.saveLoadedBitmapToFS("cat" + baseImgPath, ctx, new Runnable() {
                            @Override
                            public void run() {
                                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                                                    // Store the saved category image path in the DB
                                                                    VideosDBHelper vdbh = null;
                                                                    try {
                                                                        vdbh = new VideosDBHelper(ctx);
                                                                        // Runs after the image callback, so getImagePath
                                                                        // holds the new file's path whenever the write
                                                                        // succeeded.
                                                                        vdbh.saveCategoryImage(categoryPath, categoryInfo.getImagePath());
                                                                    } finally {
                                                                        if (vdbh != null) vdbh.close();
                                                                    }
                                                                    Log.v(TAG, "Image for category " + categoryInfo.getCategoryPath() + " saved to DB.");


                                    }
                                });
                            }
                        });
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "Error saving image for category " + categoryPath + ": " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            Log.v(TAG, "Saving video entry to DB");

            // First, image is saved to app storage

            try {
                // The image path is set inside the callback before vi.save runs, so the stored row
                // includes it; save inserts or updates depending on db_id.
                vi.saveLoadedBitmapToFS("vid" + baseImgPath + "_" + String.valueOf(vi.getId()), ctx, new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                vi.save(ctx);
                            }
                        });
                    }
                });
            } catch (MalformedURLException e) {
                Log.e(TAG, "Error saving image for video " + String.valueOf(vi.getId()) + ": " + e.getMessage());
                e.printStackTrace();
            }

        }

        /**
         * Exact string lookup in the cache filled by loadFromDB and addVideoToCategory; null when
         * the path is unknown.
         */
        public VideoInfo getVideoWithLocalPath(String filePath) {
            if (localVideoPaths.containsKey(filePath)) {
                return localVideoPaths.get(filePath);
            } else {
                return null;
            }
        }

        /**
         * One line per leaf as "<categoryPath>/<id>"; a top-level leaf has a null path and prints
         * as "null/<id>".
         */
        public String toString() {
            final ArrayList<String> videoToStrings = new ArrayList<>();
            eachVideo(new RunForEachVideo() {
                @Override
                public void run(VideoInfo vi) {
                    videoToStrings.add(vi.getCategoryPath() + "/" + String.valueOf(vi.getId()));
                }
            });

            String result = "";
            for (String s:videoToStrings)
                result += s + "\n";

            return result;
        }

    }
}
