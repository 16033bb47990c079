/*
 * Starts the app by pointing the video lists at the feed address and preparing the download
 * manager singleton. It then puts the two list fragments behind action-bar tabs, and selecting a
 * tab swaps its fragment into the content view. The download manager is set up in onCreate and set
 * down in onDestroy, so the two calls pair over the activity's life.
 */
package com.welrera.android.cardboard.player360;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.welrera.android.cardboard.player360.videos.database.VideosDBHelper;
import com.welrera.android.cardboard.player360.videos.models.VideoInfo;
import com.welrera.android.cardboard.player360.videos.views.AllVideosListFragment;
import com.welrera.android.cardboard.player360.videos.views.LocalVideoListFragment;
import com.welrera.android.util.Log;

import java.net.MalformedURLException;

/**
 * Loads the video lists, sets up the downloads and shows the "Videos" and "Downloads" tabs.
 */
public class MainActivity extends Activity implements ActionBar.TabListener {
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A value saved under videos_info_url in the settings preferences overrides the resource
        // default; AppJobsTest.start points the app at its feed this way.
        String videosInfoUrl = getSharedPreferences("settings", MODE_PRIVATE)
                .getString("videos_info_url", getString(R.string.videos_info_url));
        try {
            VideoInfo.VideoInfoList.init(videosInfoUrl, new VideosDBHelper(this));
        } catch (MalformedURLException e) {
            // A malformed address is only logged, and the rest of onCreate still runs.
            Log.e(TAG, "Invalid videos info url " + videosInfoUrl);
        }
        VideoDownloadManager.getInstance().setup(getApplicationContext());

        // A recreated activity keeps the lists the system restored, so their dialogs still have them.
        Fragment videos = getFragmentManager().findFragmentByTag("Videos");
        Fragment downloads = getFragmentManager().findFragmentByTag("Downloads");
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText("Videos").setTag(videos != null ? videos : new AllVideosListFragment()).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText("Downloads").setTag(downloads != null ? downloads : new LocalVideoListFragment()).setTabListener(this));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the setup call in onCreate, so each created activity sets the manager up once
        // and down once.
        VideoDownloadManager.getInstance().setdown();
        super.onDestroy();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tab's tag holds its fragment and its text becomes the fragment tag, which onCreate
        // looks up with findFragmentByTag after recreation; renaming a tab or changing this tag
        // argument breaks that lookup.
        ft.replace(android.R.id.content, (Fragment) tab.getTag(), tab.getText().toString());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
