/*
 * Shows one level of a nested tree of categories and videos in a list, where the level is picked
 * by a path of integer ids taken from the fragment arguments. Tapping an item plays a downloaded
 * video or opens a new instance of the fragment for the child level on the back stack. For a
 * locked item, when no user is saved and the selected tab is not Downloads, a password dialog runs
 * first; on a match it saves the credentials and carries on with the same action. Subclasses fill
 * the list in loadAdapterVideoList and can build it with getCategoryVideoArrayFromCategoriesTree
 * and initVideoListAdapter. While the view exists, the fragment is registered with the download
 * manager and redraws the list on each status update.
 */
package com.welrera.android.cardboard.player360.videos.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welrera.android.cardboard.player360.R;
import com.welrera.android.cardboard.player360.VideoDownloadManager;
import com.welrera.android.cardboard.player360.player360.CardboardPlayerActivity;
import com.welrera.android.cardboard.player360.videos.models.VideoInfo;
import com.welrera.android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * Displays a list of sub-categories or videos.
 */
public class VideoListFragment extends Fragment implements AdapterView.OnItemClickListener,
        VideoDownloadManager.OnDownloadStatusUpdateHandler,
        VideoInfoAdapter.OnItemDeletedHandler{


    /**
     * Argument key for the int array of ids that leads from the root of the tree to the level
     * shown.
     */
    public final static String ARG_VIDEO_PATH = "VideoPath";
    /**
     * Argument key under which the password dialog keeps its serialized VideoInfo.
     */
    private final static String ARG_VIDEO_INFO = "VideoInfo";
    private static final String TAG = "VideoListFragment";
    /**
     * An empty path means the top level; it can become null if the arguments lack the path key,
     * which is why readers check for null.
     */
    private int[] videoListPath = new int[0];
    VideoInfoAdapter videoListAdapter;
    private FirebaseAnalytics mFirebaseAnalytics;
    private TextView buttonLogo;

    /**
     * Returns the field itself, so changes made by a caller show up in this fragment.
     */
    public int[] getCurrentCategoryPath() {
        return videoListPath;
    }

    protected VideoInfoAdapter getVideoListAdapter() {
        return videoListAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getIntArray returns null when the key is absent, and that null replaces the
            // empty default.
            videoListPath = getArguments().getIntArray(ARG_VIDEO_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_category_list, container, false);
        ListView listView = (ListView)rootView.findViewById(R.id.videoCategoryListView);
        listView.setOnItemClickListener(this);



        // Paired with the removal in onDestroyView, so updates reach this fragment only while its
        // view exists.
        VideoDownloadManager.getInstance().addOnDownloadStatusUpdateHandler(this);
        mFirebaseAnalytics=FirebaseAnalytics.getInstance(getActivity());
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView listView = (ListView)getView().findViewById(R.id.videoCategoryListView);
        buttonLogo = (TextView)getView().findViewById(R.id.buttonLogo);
        // Runs here rather than in onCreateView because getView() and the activity are only both
        // ready at this point.
        loadAdapterVideoList(listView);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        VideoDownloadManager.getInstance().removeOnDownloadStatusUpdateHandler(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        VideoInfo videoInfo = (VideoInfo)adapter.getItemAtPosition(position);
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("validCredentials", Context.MODE_PRIVATE);
        String validUser = sharedpreferences.getString("validUser", "unknown user");

        // A saved user, or being on the Downloads tab, skips the dialog. The tab test compares the
        // tab's text with the literal "Downloads".
        if(videoInfo.isLocked() && validUser.equals("unknown user") &&
                !getActivity().getActionBar().getSelectedTab().getText().equals("Downloads")){
            PasswordDialogFragment passwordDialog = new PasswordDialogFragment(videoInfo);
            // Setting the target fragment lets the dialog call back into this list after a
            // successful check.
            passwordDialog.setTargetFragment(this, 0);
            passwordDialog.show(getFragmentManager(), "password");
        }else {
            if (videoInfo.isVideo()) {
                String event = "";
                Bundle bundle = new Bundle();
                // Locked videos get an event name prefixed with the saved user. For example, user
                // "demo user" and tag "intro" log the event "demo_user_intro".
                if(videoInfo.isLocked()) event = validUser.replace(' ','_') + "_";
                Log.i("DEBUG", "Event Sended " + event + videoInfo.getVideoTag());
                mFirebaseAnalytics.logEvent(event + videoInfo.getVideoTag(), bundle);
                onVideoClick(videoInfo);
            } else if (videoInfo.hasVideos()) {
                showChildSubCategoryVideoList(videoInfo);
            }
        }
    }

    /**
     * Static, with the video in its arguments and the list as its target fragment, so the system
     * can create it again when the activity is recreated.
     */
    @SuppressLint("ValidFragment")
    public static class PasswordDialogFragment extends DialogFragment {
            /**
             * Filled from the dialog fields when OK is pressed.
             */
            String userInput;
            String passInput;
            VideoInfo videoInfo;
            public PasswordDialogFragment() {}
            /**
             * Keeps the video in the arguments rather than a field, so it is still there after the
             * system recreates the dialog.
             */
            public PasswordDialogFragment(VideoInfo videoInfo){
                Bundle arguments = new Bundle();
                arguments.putSerializable(ARG_VIDEO_INFO, videoInfo);
                setArguments(arguments);
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // The target fragment must be a VideoListFragment, or the cast fails.
                videoInfo = (VideoInfo) getArguments().getSerializable(ARG_VIDEO_INFO);
                final VideoListFragment list = (VideoListFragment) getTargetFragment();
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.dialog_password, null);
                final TextView pwd = (TextView)dialogLayout.findViewById(R.id.password);
                final TextView user = (TextView)dialogLayout.findViewById(R.id.user);
                final SharedPreferences sharedpreferences = getActivity().getSharedPreferences("validCredentials", Context.MODE_PRIVATE);
                String pass = sharedpreferences.getString("validPass","");
                String cachedUser = sharedpreferences.getString("validUser","");
                // Pre-fills both fields unless both saved values are empty.
                if(!(pass.equals("") && cachedUser.equals(""))){
                    user.setText(cachedUser);
                    pwd.setText(pass);
                }
                builder.setView(dialogLayout)
                // Add action buttons
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               passInput = pwd.getText().toString();
                               userInput = user.getText().toString();
                                Log.d("user", userInput);
                               // On a match, commit() writes the credentials synchronously before
                               // the same open-or-play step as onItemClick runs. A failed check
                               // only shows a toast, and the dialog closes either way.
                               if (videoInfo.checkUser(userInput, passInput)) {
                                     SharedPreferences.Editor editor = sharedpreferences.edit();
                                     editor.putString("validPass", passInput);
                                     editor.putString("validUser", userInput);
                                     editor.commit();
                                   if(videoInfo.isVideo()) list.onVideoClick(videoInfo);
                                   else if (videoInfo.hasVideos()) list.showChildSubCategoryVideoList(videoInfo);
                               }else{
                                    Toast.makeText(getActivity(), "Incorrect user name or password", Toast.LENGTH_SHORT).show();
                               }
                           }
                      })
                      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {

                           }
                      });
                return builder.create();
            }
    }


    /**
     * Takes ids separated by slashes, so "2/5" becomes [2, 5]. A leading slash yields an empty
     * first piece, and parseInt throws on it, as it does on any non-numeric piece.
     */
    public void showSubCategoryVideoList(String videoListPath) {
        String[] indexOfParentList = videoListPath.split("/");
        int[] videoListPathArray = new int[indexOfParentList.length];
        for (int i = 0; i < indexOfParentList.length; i++)
            videoListPathArray[i] = Integer.parseInt(indexOfParentList[i]);

        showSubCategoryVideoList(videoListPathArray);
    }

    public void showSubCategoryVideoList(int[] videoPosition) {
        Bundle arguments = new Bundle();
        // Goes through the overridable factory so a subclass opens children of its own type.
        VideoListFragment fragmentSubCategoryListFragment = getFragmentToOpenCategory();
        arguments.putIntArray(VideoListFragment.ARG_VIDEO_PATH, videoPosition);
        fragmentSubCategoryListFragment.setArguments(arguments);
        // Replace the fragment
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Swaps out whatever occupies the container holding this fragment's view, so this fragment
        // must have a view attached to a parent with an id.
        fragmentTransaction.replace(((ViewGroup) getView().getParent()).getId(), fragmentSubCategoryListFragment);
        // Back returns to the parent level.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // Builds only the log text. For example, [2, 5] logs "/2/5" and an empty path logs "/".
        String categoryPath = "";
        if (videoPosition.length > 0)
            for (int i : videoPosition) {
                categoryPath += "/" + String.valueOf(i);
            }
        else categoryPath = "/";

        Log.i(TAG, "Showing category " + categoryPath);
    }

    /**
     * Appends the tapped item's id to the current path. For example, at [3] tapping id 7 opens [3,
     * 7]; with a null path it opens [7].
     */
    protected void showChildSubCategoryVideoList(VideoInfo videoInfo) {
        List<Integer> videoPath = new ArrayList<>();
        int[] currentCategoryPath = getCurrentCategoryPath();
        if (getCurrentCategoryPath() != null) {
            for (int id : currentCategoryPath) {
                videoPath.add(id);
            }
        }

        // Add selected video id
        videoPath.add(videoInfo.getId());

        int[] videoPathArray = new int[videoPath.size()];
        int index = 0;
        for (int id : videoPath) {
            videoPathArray[index] = id;
            index++;
        }

        showSubCategoryVideoList(videoPathArray);
    }

    /**
     * Walks the tree one id at a time. For path [3, 1] it takes the children of node 3, then the
     * children of node 1 within them. Every id must exist at its level, or the lookup returns null
     * and getContainedVideos throws.
     */
    protected VideoInfo[] getCategoryVideoArrayFromCategoriesTree(TreeMap<Integer, VideoInfo> videoListTree) {
        TreeMap<Integer, VideoInfo> outputVideoListTree = videoListTree;
        if (getCurrentCategoryPath() != null && getCurrentCategoryPath().length != 0) {
            int[] currentCategoryPath = getCurrentCategoryPath();
            for (int id : currentCategoryPath) {
                VideoInfo categoryVideoInfo = outputVideoListTree.get(id);
                TreeMap<Integer, VideoInfo> containedVideos = categoryVideoInfo.getContainedVideos();
                // A node without children ends the walk, and the last level reached is listed.
                if(containedVideos == null) break;
                outputVideoListTree = containedVideos;
            }
        }

        Collection<VideoInfo> children = outputVideoListTree.values();
        // Values come out in ascending key order, so the list follows the ids.
        return children.toArray(new VideoInfo[children.size()]);
    }

    protected BaseAdapter initVideoListAdapter(VideoInfo[] videoList) {
        videoListAdapter = new VideoInfoAdapter(getActivity(),
                R.layout.image_list_item,
                new ArrayList<>(Arrays.asList(videoList)));
        videoListAdapter.setOnItemDeletedHandler(this);
        return videoListAdapter;
    }

    /**
     * Requires initVideoListAdapter to have run first, since videoListAdapter is otherwise null.
     */
    protected void setVideoListAdapterArray(VideoInfo[] videoList) {
        videoListAdapter.clear();
        videoListAdapter.addAll(videoList);
        videoListAdapter.notifyDataSetChanged();
    }

    /**
     * Override to open child levels with a subclass instead of this base class.
     */
    protected VideoListFragment getFragmentToOpenCategory() {
        return new VideoListFragment();
    }

    protected void onVideoClick(VideoInfo videoInfo) {
        // Videos that are not downloaded are ignored here; subclasses may override to handle them.
        if (videoInfo.isDownloaded()) {
            playVideo(videoInfo);
        }
    }

    protected void playVideo (VideoInfo info) {
        Log.d(TAG, "Play video " + info.getVideoPath());
        // Builds the player intent with the application context.
        startActivity(CardboardPlayerActivity.getIntentToPlayFile(info, getActivity().getApplicationContext()));
    }

    /**
     * Hook for subclasses to set the list's adapter; the base version leaves the list empty.
     */
    protected void loadAdapterVideoList(ListView listView) {
        // Needs to be overridden in implementing classes
    }

    @Override
    public void onDownloadStatusUpdate(VideoInfo info) {
        // Posts to the main looper so the adapter is redrawn on the UI thread, whichever thread
        // reports the update.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The adapter exists only after a subclass has called initVideoListAdapter.
                if (videoListAdapter != null)
                    videoListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * No-op in the base class; subclasses that allow deletion react here.
     */
    @Override
    public void onItemDeleted(VideoInfo info) {
        // Needs to be overridden in implementing classes
    }
}
