/*
 * Shows the full video list and lets the user play or save an entry. It subscribes to the shared
 * all-videos list; when that list reports loaded, it keeps a reference to it, builds rows from its
 * category tree and installs the adapter on the main thread. Clicking an entry plays it once it is
 * in the local database and downloaded, and otherwise saves it to the library and starts a
 * download; saving goes through the stored list, so the load callback must have run first.
 */
package com.welrera.android.cardboard.player360.videos.views;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.welrera.android.cardboard.player360.VideoDownloadManager;
import com.welrera.android.cardboard.player360.videos.models.VideoInfo;
import com.welrera.android.util.Log;

public class AllVideosListFragment extends VideoListFragment {
    private static final String TAG = "AllVideosListFragment";
    private VideoInfo.VideoInfoList loadedVideoInfoList = null;
    private VideoInfo.VideoInfoList.OnInfoLoadedHandler infoLoadedHandler;

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        // Keeps this fragment object, with the stored list and handler, across configuration
        // changes such as rotation.
        setRetainInstance(true);
    }

    @Override
    protected VideoListFragment getFragmentToOpenCategory(){
        // Opening a category builds another fragment of this type, so sub-lists behave the same
        // way.
        return new AllVideosListFragment();
    }

    @Override
    protected void loadAdapterVideoList(final ListView listView){
        infoLoadedHandler = new VideoInfo.VideoInfoList.OnInfoLoadedHandler() {
            @Override
            public void OnInfoLoaded(VideoInfo.VideoInfoList loaded) {
                Log.d(TAG, "Video List Loaded");
                loadedVideoInfoList = loaded;
                // The callback can arrive after the fragment is detached; the list is still
                // stored, but the view is left alone.
                if (getActivity() != null) {
                    final VideoInfo[] rows = getCategoryVideoArrayFromCategoriesTree(loaded.getLoadedInfo());
                    // Posting to the main looper makes setAdapter run on the UI thread whichever
                    // thread delivered the callback.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                    try{
                            Log.i("DEBUG","rows: "+rows);
                            listView.setAdapter(initVideoListAdapter(rows));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                    });
                }
            }
        };

        VideoInfo.VideoInfoList.getAllVideos().addOnVideoListLoadedHandler(infoLoadedHandler);
    }

    @Override
    protected void onVideoClick(VideoInfo viInfo) {
        // An entry that is in the database but not downloaded matches neither branch, so clicking
        // it does nothing.
        if (viInfo.inDB() && viInfo.isDownloaded())
            playVideo(viInfo);
        else {
            if (!viInfo.inDB())
                saveVideoToLibrary(viInfo);
        }
    }

    private void saveVideoToLibrary(VideoInfo videoInfo){
        loadedVideoInfoList.saveVideoInfoToLocalLibrary(videoInfo, getActivity().getApplicationContext());
        // Saves to the library first, then starts the download, then refreshes the adapter so the
        // row shows its new state.
        VideoDownloadManager.getInstance().startNewDownload(videoInfo);
        getVideoListAdapter().notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
