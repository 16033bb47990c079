/*
 * Downloads the bytes behind a URL with an HTTP GET on a background thread, one thread per URL,
 * and keeps them in memory keyed by the URL string. getAsset answers at once from the cache, adds
 * the handler to the pending list of a download already under way, or creates that list and starts
 * an AssetDownloader thread. When a download ends, onAssetDone caches the bytes, takes the pending
 * list and calls each handler on the download thread. The lock on assetsMap guards the cache and
 * the pending lists, while downloadThreads has its own lock. removeAsset and clear drop cached
 * bytes and pending lists, and clear also interrupts running downloads.
 */
package com.welrera.android.cardboard.player360.assets;

import com.welrera.android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton; the shared maps below hold the state for every caller.
 */
public class OnlineAssetsManager {
    private static final String TAG = "OnlineAssetsManager" ;

    /** data is null when the download failed. */
    public interface OnAssetLoadedHandler { void OnAssetLoaded(byte[] data); }

    /**
     * Its monitor also guards assetsLoadedHandlersMap, so the two maps always change together.
     */
    private final HashMap<String, byte[]> assetsMap ;
    /**
     * A key here means a download for that URL is under way; its list holds the handlers to call
     * when it ends.
     */
    private HashMap<String, ArrayList<OnAssetLoadedHandler>> assetsLoadedHandlersMap;
    /**
     * Tracks running download threads so clear() can interrupt them; each thread removes its own
     * entry at the end of onAssetDone.
     */
    private final HashMap<String, Thread> downloadThreads ;

    private static  OnlineAssetsManager _instance = null ;

    /**
     * Creates the instance on first call; every later call returns the same object.
     */
    public static OnlineAssetsManager getInstance() {
        if (_instance == null)
            _instance = new OnlineAssetsManager() ;
        return _instance ;
    }

    private OnlineAssetsManager() {
        assetsMap =  new HashMap<>() ;
        assetsLoadedHandlersMap = new HashMap<>();
        downloadThreads = new HashMap<>() ;
    }

    /**
     * Inner class, so each downloader reaches the manager's maps; one instance serves one URL.
     */
    private class AssetDownloader implements Runnable  {

        private URL url;

        public AssetDownloader(String urlStr) throws MalformedURLException { this.url = new URL(urlStr); }

        public AssetDownloader(URL url) {  this.url = url; }

        @Override
        public void run() {

            HttpURLConnection conn = null;
            try {

                conn = (HttpURLConnection) url.openConnection();
                // A timeout throws, which lands in the catch below, so waiting handlers get null.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");

                // Starts the query
                conn.connect();
                // The status code is only logged; no branch depends on it.
                int response = conn.getResponseCode();
                Log.v(TAG, "The response is: " + response);

                // On any failure, including an error status thrown by getInputStream, the waiting
                // handlers get null and the pending list goes, so a later request downloads again.
                SaveAsset(conn.getInputStream());

            } catch (Exception ex) {
                Log.e(TAG, "ClientProtocolException: " + ex.getMessage() );
                ex.printStackTrace();
                if (conn != null) conn.disconnect();
                onAssetDone(null);
            }

        }

        /**
         * Reads the body to the end in 1 KB chunks: a 2500-byte body reads 1024, 1024 and 452
         * bytes, then -1 ends the loop. A read error throws to run's catch, so the handlers get
         * null.
         */
        private void SaveAsset(InputStream data) throws IOException {

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int len;
            while ((len = data.read(buffer)) != -1)
                outputStream.write(buffer, 0, len);

            outputStream.flush();
            data.close();

            byte[] byteStream = outputStream.toByteArray();
            outputStream.close();

            onAssetDone(byteStream);

        }

        /**
         * Caches the bytes, unless null for a failure, before the waiting handlers get them, so a
         * handler asking again gets them at once. The list is taken under the lock, as clear() or
         * removeAsset() may have dropped it meanwhile.
         */
        private void onAssetDone(byte[] byteStream) {
            ArrayList<OnAssetLoadedHandler> handlers;
            synchronized (assetsMap) {
                if (byteStream != null) assetsMap.put(url.toString(), byteStream);
                handlers = assetsLoadedHandlersMap.remove(url.toString());
            }

            // Handlers run on this download thread. One may remove this entry itself.
            if (handlers != null)
                for (OnAssetLoadedHandler handler : handlers)
                    handler.OnAssetLoaded(byteStream);


            // Removed only after the handlers return, so clear() can still interrupt this thread
            // while they run.
            synchronized (downloadThreads) { downloadThreads.remove(url.toString()) ; }
        }
    }

    /**
     * A malformed string throws before any map or thread is touched.
     */
    public void getAsset(String urlStr, OnAssetLoadedHandler handler) throws MalformedURLException {
        getAsset(new URL(urlStr), handler);
    }

    /**
     * Handlers run on the caller's thread when the bytes are already cached, otherwise later on
     * the download thread.
     */
    public void getAsset(URL url, OnAssetLoadedHandler handler) {

        boolean isLoaded = false ;
        boolean isLoading = false ;
        // Checking and registering under one lock means two callers asking for the same URL start
        // only one download.
        synchronized (assetsMap) {

            if (assetsMap.containsKey(url.toString())) {
                isLoaded  = true ;
            }
            else {
                if ( assetsLoadedHandlersMap.containsKey(url.toString()))
                    isLoading = true ;
                else
                    assetsLoadedHandlersMap.put(url.toString(), new ArrayList<OnAssetLoadedHandler>());

                assetsLoadedHandlersMap.get(url.toString()).add(handler);
            }

        }

        // Only the caller that created the pending list starts a thread, and it is registered
        // before start() so the thread's own removal comes after this put.
        if (!isLoaded && !isLoading) {
            Thread downloadThread = new Thread(new AssetDownloader(url));
            synchronized (downloadThreads) {  downloadThreads.put(url.toString(), downloadThread); }
            downloadThread.start();
        }

        if (isLoaded) {
            // Cached case: the handler runs before getAsset returns.
            handler.OnAssetLoaded(assetsMap.get(url.toString()));
        }

    }

    /**
     * A malformed string is printed and nothing is removed.
     */
    public void removeAsset(String urlStr) {

        try
            {  removeAsset(new URL(urlStr));  }
        catch (MalformedURLException e)
            { e.printStackTrace(); }

    }

    /**
     * Dropping the pending list means a running download calls no handlers for this URL; its
     * thread keeps going and still caches the bytes when it finishes.
     */
    public void removeAsset(URL url) {

        synchronized (assetsMap) {

            if (assetsMap.containsKey(url.toString()))
                assetsMap.remove(url.toString());

            if (assetsLoadedHandlersMap.containsKey(url.toString()))
                assetsLoadedHandlersMap.remove(url.toString()) ;

        }

    }

    public void clear() {

        synchronized (assetsMap)  {

            assetsMap.clear();
            assetsLoadedHandlersMap.clear();
        }

        synchronized (downloadThreads) {

            // Each running download is interrupted; a thread that finishes anyway finds no pending
            // list and calls no handlers.
            for (String url : downloadThreads.keySet())  {
                downloadThreads.get(url).interrupt();
            }

            downloadThreads.clear();

        }

    }
}
