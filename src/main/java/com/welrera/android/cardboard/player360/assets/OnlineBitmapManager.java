/*
 * Turns image bytes fetched through OnlineAssetsManager into Bitmaps and caches them by URL
 * string. loadBitmap returns a cached bitmap at once, adds the handler to an existing wait list,
 * or creates the list and asks the asset manager for the bytes. When bytes arrive, OnAssetLoaded
 * decodes them, drops the raw bytes from the asset cache, caches the bitmap and calls every
 * waiting handler. The lock on imagesMap guards both maps, and a key in bitmapLoadedHandlersMap
 * marks a load under way.
 */
package com.welrera.android.cardboard.player360.assets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents a singleton manager for caching and async fetching of bitmap images
 */
public class OnlineBitmapManager {

    /** bitmap is null when the image could not be loaded. */
    public interface OnBitmapLoadedHandler { void OnBitmapLoaded(Bitmap bitmap); }

    /**
     * Created when the class loads, so getInstance needs no null check.
     */
    private static OnlineBitmapManager ourInstance = new OnlineBitmapManager();

    private HashMap<String, Bitmap> imagesMap;
    /**
     * A key here means a load is under way; its list holds the handlers waiting for that bitmap.
     */
    private HashMap<String, ArrayList<OnBitmapLoadedHandler>> bitmapLoadedHandlersMap;

    public static OnlineBitmapManager getInstance() { return ourInstance; }

    private OnlineBitmapManager() {
        imagesMap = new HashMap<>() ;
        bitmapLoadedHandlersMap = new HashMap<>();
    }

    public boolean isLoaded(URL url) {
        synchronized (imagesMap)
        { return imagesMap.containsKey(url.toString()); }
    }

    public boolean isLoaded(String url) throws MalformedURLException
    { return isLoaded(new URL(url)); }

    public boolean isLoading(URL url) {
        synchronized (imagesMap)
        { return bitmapLoadedHandlersMap.containsKey(url.toString()); }
    }

    public boolean isLoading(String url) throws MalformedURLException
    { return isLoading(new URL(url)); }

    /**
     * Returns null when the URL has not been decoded and cached.
     */
    public Bitmap getBitmap(URL url)
    { return imagesMap.get(url.toString()); }

    public Bitmap getBitmap(String url) throws MalformedURLException
    { return getBitmap(new URL(url)); }

    public void loadBitmap(String url, final OnBitmapLoadedHandler handler) throws MalformedURLException
    { loadBitmap(new URL(url), handler); }

    public void loadBitmap(final URL url, OnBitmapLoadedHandler handler) {

        boolean isLoaded = false;
        boolean isLoading = false;

        // Deciding and registering under one lock lets only the first caller for a URL request the
        // asset.
        synchronized (imagesMap) {

            if (imagesMap.containsKey(url.toString())) {
                isLoaded = true;
            } else {
                isLoading = bitmapLoadedHandlersMap.containsKey(url.toString());
                if (!isLoading)
                    bitmapLoadedHandlersMap.put(url.toString(), new ArrayList<OnBitmapLoadedHandler>());
                bitmapLoadedHandlersMap.get(url.toString()).add(handler);
            }

        }

        if (!isLoaded && !isLoading) {
            // The anonymous handler captures url, which is why the parameter is final, to route
            // the bytes back to the right entry.
            OnlineAssetsManager.getInstance().getAsset(url,
                    new OnlineAssetsManager.OnAssetLoadedHandler() {
                        @Override
                        public void OnAssetLoaded(byte[] data)
                        { OnlineBitmapManager.this.OnAssetLoaded(url, data); }
                    });
        }

        if (isLoaded) {
            // Cached case: the handler runs on the caller's thread before loadBitmap returns.
            handler.OnBitmapLoaded(imagesMap.get(url.toString()));
        }

    }

    /**
     * Handles the loading of a new bitmap if an existing subscribed asset has been loaded
     */
    private void OnAssetLoaded(URL url, byte[] data) {
        // Runs on the download thread. A failed download or undecodable data gives null, which is
        // not cached, so a later request loads the URL again; the waiting handlers get the null.
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeStream(new ByteArrayInputStream(data));
        // The raw bytes leave the asset cache once decoded, and also after a failure, so memory
        // holds only the bitmap.
        OnlineAssetsManager.getInstance().removeAsset(url);

        ArrayList<OnBitmapLoadedHandler> handlers;
        synchronized (imagesMap) {
            if (bitmap != null) imagesMap.put(url.toString(), bitmap);
            handlers = bitmapLoadedHandlersMap.remove(url.toString());
        }

        // Handlers run on the download thread, so any work on Android views inside them must be
        // posted to the main thread.
        for (OnBitmapLoadedHandler handler : handlers)
        {
            handler.OnBitmapLoaded(bitmap);
        }
    }
}
