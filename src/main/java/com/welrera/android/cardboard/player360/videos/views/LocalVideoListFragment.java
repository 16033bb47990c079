/*
 * Shows the videos of the local library list. While started it registers as an update listener on
 * the shared local list and refreshes the adapter when that list changes; onStop removes it, so a
 * stopped fragment gets no updates. The adapter is built once the local list reports loaded, and
 * deleted entries are dropped from the adapter through onItemDeleted.
 */
package com.welrera.android.cardboard.player360.videos.views;

import android.os.Bundle;
import android.widget.ListView;

import com.welrera.android.cardboard.player360.videos.models.VideoInfo;

public class LocalVideoListFragment extends VideoListFragment
        implements VideoInfo.VideoInfoList.OnVideoInfoListUpdatedHandler {
    private static final String TAG = "LocalVideoListFragment";

    private VideoInfo.VideoInfoList videosFromDB = null;

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
    }

    @Override
    public void onStart(){
        super.onStart();
        VideoInfo.VideoInfoList.getLocalVideos().addOnVideoInfoListUpdatedHandler(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        VideoInfo.VideoInfoList.getLocalVideos().removeOnVideoInfoListUpdatedHandler(this);
    }

    @Override
    protected void loadAdapterVideoList(final ListView listView){
        videosFromDB = VideoInfo.VideoInfoList.getLocalVideos();
        // Without a local list, no handler is added and no adapter is set.
        if(videosFromDB != null) {
            videosFromDB.addOnVideoListLoadedHandler(new VideoInfo.VideoInfoList.OnInfoLoadedHandler() {
                @Override
                public void OnInfoLoaded(VideoInfo.VideoInfoList loaded) {
                    listView.setAdapter(initVideoListAdapter(getCategoryVideoArrayFromCategoriesTree(loaded.getLoadedInfo())));
                }
            });
        }
    }

    @Override
    public void onItemDeleted(VideoInfo viInfo) {
        // ArrayAdapter.remove also notifies the list by default, so the row disappears at once.
        getVideoListAdapter().remove(viInfo);
    }

    @Override
    protected VideoListFragment getFragmentToOpenCategory(){
        return new LocalVideoListFragment();
    }

    @Override
    public void OnVideoInfoListUpdated() {
        getVideoListAdapter().notifyDataSetChanged();
    }
}
