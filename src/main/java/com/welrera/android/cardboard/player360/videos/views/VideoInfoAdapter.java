/*
 * Binds VideoInfo items to list rows: it picks a thumbnail source, shows download progress and
 * offers a delete button with a confirmation dialog. For the thumbnail getView tries, in order, a
 * local image path, the built-in icon for a row with no category path and id 0, a thumbnail
 * generated from the video file when there is no image URL, and last a bitmap fetched through the
 * shared OnlineBitmapManager. Rows in the database that are neither downloading nor downloaded are
 * drawn in grayscale. Confirming a delete removes the item through VideoDownloadManager, tells the
 * registered OnItemDeletedHandler and refreshes the list.
 */
package com.welrera.android.cardboard.player360.videos.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrera.android.cardboard.player360.R;
import com.welrera.android.cardboard.player360.VideoDownloadManager;
import com.welrera.android.cardboard.player360.assets.OnlineBitmapManager;
import com.welrera.android.cardboard.player360.videos.models.VideoInfo;
import com.welrera.android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class VideoInfoAdapter extends ArrayAdapter<VideoInfo> {
    public interface OnItemDeletedHandler {
        void onItemDeleted(VideoInfo deletedItem);
    }

    /**
     * The layout inflated for each row; it must contain imageView, imageLoadingSpinner,
     * downloadPctTxt, downloadPctBar and deleteImgBtn, because getView uses them without null
     * checks.
     */
    private int viewResourceId;
    private static String TAG = "VideoInfoAdapter";

    /**
     * Optional; while null, a confirmed delete only refreshes the list.
     */
    private OnItemDeletedHandler onItemDeletedHandler = null;

    public VideoInfoAdapter(Context context, int textViewResourceId,
                            ArrayList<VideoInfo> videoInfos) {
        super(context, textViewResourceId, videoInfos);
        viewResourceId = textViewResourceId;
    }

    public void setOnItemDeletedHandler(OnItemDeletedHandler handler) {
        onItemDeletedHandler = handler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View theView;
        View v = convertView;
        // Recycled row views are reused, which is why every branch below sets the image, spinner,
        // progress and filter, so that nothing from the previous item shows through.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(viewResourceId, parent, false);
        }
        theView = v;
        final VideoInfo viInfo = getItem(position);
        // A null item leaves the row exactly as its previous bind left it.
        if (viInfo != null) {
            final ImageView imageView = (ImageView) theView
                    .findViewById(R.id.imageView);
            Log.d(TAG, viInfo.getImagePath() == null ? "null" : viInfo.getImagePath());
            // An empty path counts as no path, just like null.
            if(viInfo.getImagePath() != null && viInfo.getImagePath().length() > 0){
                imageView.setImageURI(Uri.parse(viInfo.getImagePath()));
                theView.findViewById(R.id.imageLoadingSpinner).setVisibility(View.INVISIBLE);
            } else {
                // A row with no category path and id 0 gets the app's own videos icon.
                if(viInfo.getCategoryPath() == null && viInfo.getId() == 0){
                    imageView.setImageResource(R.drawable.myvideos);
                    theView.findViewById(R.id.imageLoadingSpinner).setVisibility(View.INVISIBLE);
                } else {
                    // With no image URL but a video file, the image stays blank in this bind while
                    // a thumbnail is generated from the video.
                    if(viInfo.getImageUrl() == null && viInfo.getVideoPath() != null){
                        imageView.setImageDrawable(null);
                        theView.findViewById(R.id.imageLoadingSpinner).setVisibility(View.INVISIBLE);
                        viInfo.generateThumbnailFromVideo(getContext());
                    } else {
                        final OnlineBitmapManager bitmapManager = OnlineBitmapManager.getInstance();
                        try {
                            // Also reached when both the image URL and the video path are null; a
                            // null or unparsable URL ends in the catch below with no image.
                            final URL url = new URL(viInfo.getImageUrl());
                            if (bitmapManager.isLoaded(url)) {
                                final Bitmap bmp = bitmapManager.getBitmap(url);
                                imageView.setImageBitmap(bmp);
                                theView.findViewById(R.id.imageLoadingSpinner).setVisibility(View.INVISIBLE);

                                Log.d(TAG, "Data id: " + String.valueOf(position));
                                Log.d(TAG, "URL: " + url.toString());
                                Log.d(TAG, "Bitmap: " + bmp.toString());
                                Log.d(TAG, "ImageView: " + String.valueOf(imageView.hashCode()));
                            } else {
                                imageView.setImageDrawable(null);
                                theView.findViewById(R.id.imageLoadingSpinner).setVisibility(View.VISIBLE);
                                // Skipping URLs already being fetched means a row that rebinds
                                // during a load shows the spinner without starting a second fetch.
                                if (!bitmapManager.isLoading(url)) {
                                    Log.d(TAG, "Loading: " + url.toString());
                                    final String imageUrlString = url.toString();
                                    bitmapManager.loadBitmap(url, new OnlineBitmapManager.OnBitmapLoadedHandler() {

                                        @Override
                                        public void OnBitmapLoaded(final Bitmap image) {
                                            // A failed load leaves the rows as they are, so a
                                            // later bind tries again instead of at once.
                                            if (image == null) return;
                                            Log.d(TAG, "Loaded: "+imageUrlString);
                                            // Setting the image and notifying the adapter must
                                            // happen on the UI thread, so the work is posted to
                                            // the main looper.
                                            final Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.d(TAG, "Updating layout");
                                                    imageView.setImageBitmap(image);
                                                    // The captured imageView may show another item by
                                                    // now, so every visible row is rebound and can pick
                                                    // up its bitmap through isLoaded.
                                                    notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        } catch (MalformedURLException ex) {
                            // Invalid image URL: leave the item without an image
                            imageView.setImageDrawable(null);
                            theView.findViewById(R.id.imageLoadingSpinner).setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            final TextView downloadPctTxt = (TextView) theView
                    .findViewById(R.id.downloadPctTxt);
            final ProgressBar downloadPctBar = (ProgressBar) theView
                    .findViewById(R.id.downloadPctBar);
            // A download at 42 shows "42%" and sets the bar's progress to 42.
            if (viInfo.isDownloading()) {
                downloadPctTxt.setVisibility(View.VISIBLE);
                downloadPctTxt.setText(String.valueOf(viInfo.getDownloadPct())
                        + "%");

                downloadPctBar.setVisibility(View.VISIBLE);
                downloadPctBar.setProgress(viInfo.getDownloadPct());
            } else {
                downloadPctTxt.setVisibility(View.INVISIBLE);
                downloadPctBar.setVisibility(View.INVISIBLE);
            }
            {
                View deleteBtn = theView.findViewById(R.id.deleteImgBtn);
                // Hidden only for an entry that is not downloading, not downloaded and not in the
                // database, the same case in which onDeleteItemClick returns without a dialog.
                deleteBtn
                        .setVisibility(viInfo.isDownloading()
                                || viInfo.isDownloaded() || viInfo.inDB() ? View.VISIBLE
                                : View.INVISIBLE);
                deleteBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onDeleteItemClick(viInfo);
                    }
                });
            }

            // Saturation 0 turns the image grey; for example an entry in the database whose
            // download failed is grey, while a downloaded one has its filter cleared.
            if (!viInfo.isDownloaded() && !viInfo.isDownloading()
                    && viInfo.inDB()) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);

                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
                        matrix);
                imageView.setColorFilter(filter);

            } else {
                imageView.setColorFilter(null);

            }
        }
        return theView;
    }

    /**
     * The message follows the same priority as the row state: downloading beats downloaded, which
     * beats in the database. An entry in the database with download id 0 gets the not-found
     * message, and any other id gets the failed-download message.
     */
    private void onDeleteItemClick(final VideoInfo viInfo) {
        int msg_id;
        if (viInfo.isDownloading()) {
            msg_id = R.string.cancel_download_confirm;
        } else if (viInfo.isDownloaded()) {
            msg_id = R.string.delete_downloaded_video;
        } else if (viInfo.inDB()) {
            msg_id = viInfo.getVideoDownloadId() == 0 ? R.string.delete_not_found_video
                    : R.string.delete_failed_video;
        } else {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setMessage(msg_id)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Removes the item from the download manager first, then lets the
                                // handler update its list, then refreshes the rows.
                                VideoDownloadManager.getInstance().remove(viInfo);
                                if (onItemDeletedHandler != null) {
                                    onItemDeletedHandler.onItemDeleted(viInfo);
                                }
                                notifyDataSetChanged();
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {

                            // "No" only closes the dialog and leaves the item as it is.
                            @Override
                            public void onClick(DialogInterface dlg,
                                                int which) {
                            }
                        }).show();
    }
}
