/*
 * Plays a 360-degree video, mono or stereo, inside a Cardboard view, with touch dragging, a
 * control bar and a seek bar. readIntentInfo first settles the video URL and format from a
 * custom-scheme URI, a stream extra or a serialized VideoInfo extra. onCreate then builds a
 * SphereScene as the view's renderer, wires the buttons and loads the video. Playback starts
 * through togglePlayPause, which waits DELAY_BEFORE_PLAY_MS before calling play. A MessageHandler
 * hides the control bar after a timeout and refreshes the progress once per second while the bar
 * is shown and the video plays.
 */
package com.welrera.android.cardboard.player360.player360;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.welrera.android.cardboard.player360.R;
import com.welrera.android.cardboard.player360.videos.models.VideoInfo;
import com.welrera.android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class CardboardPlayerActivity extends CardboardActivity implements View.OnTouchListener, SphereScene.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = "CardboardPlayerActivity";

    /**
     * Being true makes updateLookingDirectionDrag use a multiplier of -1, so a drag turns the view
     * against the finger's direction.
     */
    private static final boolean SPHERE_FOLLOWS_DRAGGING_FORWARD = true;
    /**
     * A drag across the full screen width turns the view by this many degrees.
     */
    private static final float SPHERE_DRAG_SCREEN_WIDTH_TO_DEGREES = 180f;
    /**
     * A drag across the full screen height turns the view by this many degrees.
     */
    private static final float SPHERE_DRAG_SCREEN_HEIGHT_DEGREES = 90f;
    /**
     * Both button colors are passed to setColorFilter: the fully transparent one leaves the icon
     * as drawn, while the opaque gray tints it to show the option is off.
     */
    static final int BUTTON_BACKGROUD_COLOR = Color.argb(0, 255, 255, 255);
    static final int ENABLE_BUTTON_COLOR = Color.argb(0, 0, 0, 0);
    static final int DISABLE_BUTTON_COLOR = Color.argb(255, 128, 128, 128);

    /**
     * These keys name intent extras, and "stream" and "type_id" are also read as query parameter
     * names of a custom-scheme URI.
     */
    public static final String VIDEO_INFO_INTENT_EXTRA = "file";
    public static final String STREAM_INTENT_EXTRA = "stream";
    public static final String FORMAT_INTENT_EXTRA = "type";
    public static final String FORMAT_ID_INTENT_EXTRA = "type_id";

    /**
     * togglePlayPause waits this long between a play request and the actual scene.play call.
     */
    private static final long DELAY_BEFORE_PLAY_MS = 5000;
    /**
     * True while a delayed start is pending, and isPlaying counts it as playing, so the button
     * shows pause during the wait.
     */
    private boolean isPlayingDelayed = false;
    /**
     * Set in onPause and cleared in onResume, so a delayed start that fires while the activity is
     * paused is skipped.
     */
    private boolean isAppPaused = false;

    private SphereScene scene;
    private String videoUrl;
    private String videoFormat;
    private Point windowSize;

    // UI
    private int videoBtnDisplayFormat = 0;

    /**
     * Format names are compared with videoFormat, and each is paired with a button drawable.
     */
    private static final Pair<String, Integer>[] videoButtonFormats = new Pair[]{
            new Pair<>("2D360", R.drawable.format_2d_btn),
            new Pair<>("3D180", R.drawable.format_3d_sbs_btn),
            new Pair<>("3D360", R.drawable.format_3d_ou_btn),
            new Pair<>("3D180E", R.drawable.format_3d_sbs_equi_btn)
    };

    /**
     * Last raw pointer position, so each ACTION_MOVE turns the view only by the distance since the
     * previous event.
     */
    private float[] previousTouchPosition = new float[2];
    /**
     * Pointer position at ACTION_DOWN, used at ACTION_UP to tell a tap from a drag.
     */
    private float[] initialTouchPosition = new float[2];

    private ImageButton mPauseButton;
    private ImageButton mGyroButton;
    private ProgressBar mProgress;
    private TextView mEndTime;
    private TextView mCurrentTime;
    private boolean mShowing;
    private boolean mDragging;
    /**
     * Milliseconds the control bar stays visible before FADE_OUT hides it.
     */
    private static final int sDefaultTimeout = 3000;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    /**
     * stringForTime reuses this builder and formatter, clearing the builder before each format.
     */
    StringBuilder mFormatBuilder;
    Formatter mFormatter;
    private Handler mHandler  = new MessageHandler(this);
    private ImageButton mStereoButton;
    /**
     * Only read in onCompletion, where a true value restarts the player when the video ends.
     */
    private boolean looping = false;

    /**
     * Set only when the intent carries a VideoInfo extra.
     */
    private VideoInfo videoInfo = null;

    /**
     * Holds the activity through a weak reference, so delayed messages still queued do not keep it
     * reachable.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<CardboardPlayerActivity> mActivity;

        MessageHandler(CardboardPlayerActivity activity) {
            mActivity = new WeakReference<CardboardPlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CardboardPlayerActivity activity = mActivity.get();
            int pos;

            // Messages that arrive before onCreate has created the scene, or after the activity
            // has been collected, are dropped.
            if(activity == null || activity.scene == null){
                // Scene not instantiated yet
                return;
            }

            switch(msg.what) {
                case FADE_OUT:
                    activity.hideControlBar();
                    break;
                case SHOW_PROGRESS:
                    // Buffered percent 0–100 times 10 fits the seek bar's maximum of 1000 set in
                    // onCreate.
                    activity.mProgress.setSecondaryProgress(activity.scene.getBufferedPct() * 10);
                    if (activity.scene.isPrepared()) {
                        pos = activity.updateProgress();
                        if (!activity.mDragging && activity.mShowing && activity.scene.isPlaying())
                        {
                            // Schedules the next refresh for the next whole second of playback,
                            // e.g. position 2350 ms gives a 650 ms delay. The loop stops while
                            // dragging, when the bar is hidden or when playback stops, and
                            // showControls starts it again.
                            msg = obtainMessage(SHOW_PROGRESS);
                            sendMessageDelayed(msg, 1000 - (pos % 1000));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * readIntentInfo gives a VideoInfo extra priority over any stream URL.
     */
    public static Intent getIntentToPlayFile(VideoInfo videoInfo, Context context) {
        Intent intentToPlay = new Intent(context, CardboardPlayerActivity.class);
        intentToPlay.putExtra(VIDEO_INFO_INTENT_EXTRA, videoInfo);
        return intentToPlay;
    }

    /**
     * With no format extra the stream plays as 2D360.
     */
    public static Intent getIntentToPlayStream(String streamUrl, Context context) {
        Intent intentToPlay = new Intent(context, CardboardPlayerActivity.class);
        intentToPlay.putExtra(STREAM_INTENT_EXTRA, streamUrl);
        return intentToPlay;
    }

    /**
     * A format name under "type" is used as-is, ahead of any numeric "type_id".
     */
    public static Intent getIntentToPlayStream(String streamUrl, String format, Context context) {

        Intent intentToPlay = getIntentToPlayStream(streamUrl, context);
        intentToPlay.putExtra(FORMAT_INTENT_EXTRA, format);
        return intentToPlay;
    }

    /**
     * Convert intent parameters into instance field values
     *  @param intent
     */
    private void readIntentInfo(Intent intent) {

        String type = null;

        // Only URIs with this scheme are read as stream requests through their query parameters.
        String schemeDesired = getString(R.string.intent_custom_scheme_filter);
        // Validate and fetch intent data related to media
        String scheme = intent.getScheme();

        //use scheme to know the intent data source: external or file
        Uri data = null;
        if (scheme != null && intent.getScheme().equals(schemeDesired)) {
            // The intent data is a streaming url case
            data = intent.getData();
            // A URI without a "stream" parameter leaves videoUrl null, so the activity finishes
            // unless a VideoInfo extra is present.
            if(data.getQueryParameterNames().contains(STREAM_INTENT_EXTRA)) {
                videoUrl = data.getQueryParameter(STREAM_INTENT_EXTRA);
                if(data.getQueryParameterNames().contains(FORMAT_ID_INTENT_EXTRA)){
                    type = data.getQueryParameter(FORMAT_ID_INTENT_EXTRA);
                }
            }else{
                videoUrl = null;
            }
        } else if (intent.hasExtra(STREAM_INTENT_EXTRA)){
            // The intent has a streaming uri

            videoUrl = intent.getStringExtra(STREAM_INTENT_EXTRA);
            if(intent.hasExtra(FORMAT_ID_INTENT_EXTRA)){
                // The int id is turned into a string so both sources share the parsing below; a
                // missing value defaults to 1.
                type = String.valueOf(intent.getIntExtra(FORMAT_ID_INTENT_EXTRA, 1));
            }
        }else{
            videoUrl = null;
        }

        // A VideoInfo extra overrides any URL read above and supplies the format itself.
        if(intent.hasExtra(VIDEO_INFO_INTENT_EXTRA)){
            // The intent has a file uri
            VideoInfo vi = (VideoInfo) intent.getSerializableExtra(VIDEO_INFO_INTENT_EXTRA);
            videoUrl = vi.getVideoPath();
            videoFormat = vi.getFormat();
            videoInfo = vi;
            Log.d(TAG, "Video format = " + videoFormat);
        }else if (videoUrl != null) {
            // The intent has a format type. A stream url already retrieved
            if(intent.hasExtra(FORMAT_INTENT_EXTRA)){
                // format type in string format
                videoFormat = intent.getStringExtra(FORMAT_INTENT_EXTRA);
            }else if(type!=null){
                // format type in int format
                Log.d(TAG, "Intent id received " + type);
                // Only ids 4 and 5 select a stereo format. 1 and any other id, or one that is not a
                // number, give 2D360, and no id selects 3D180E.
                int typeId;
                // For example "4" gives 3D180, while "abc" fails to parse, becomes 1 and gives
                // 2D360.
                try { typeId = Integer.parseInt(type); } catch (NumberFormatException e) { typeId = 1; }
                switch(typeId) {
                    case 4:
                        videoFormat = "3D180";
                        break;
                    case 5:
                        videoFormat = "3D360";
                        break;
                    case 1:
                    default:
                        videoFormat = "2D360";
                        break;
                }
                Log.d(TAG, "Video format = " + videoFormat);
            }else{
                // format not found. Setting format to 2D360
                Log.d(TAG, "Video format set to default");
                videoFormat = "2D360";
            }
        }else{
            // no file or stream uri given. Closing activity
            finish();
        }
    }

    /**
     * Linear search by name. A null or unknown format returns 0, the 2D360 entry, so the result is
     * always a valid index.
     */
    private int getDisplayFormatPositionInArray(String format){

        int index = 0;
        for(Pair<String, Integer> fmt : videoButtonFormats){
            if(fmt.first.equals(format)){
                return index;
            }
            index++;
        }
        return 0;
    }

    @Override
    protected void onResume(){
        super.onResume();
        isAppPaused = false;
    }

    @Override
    protected void onPause(){
        // Set before pausing so a delayed start that fires later does not call play.
        isAppPaused = true;
        super.onPause();
        scene.pause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // readIntentInfo must run before the scene setup below, which uses videoUrl and
        // videoFormat.
        super.onCreate(savedInstanceState);

        // Read intent info
        readIntentInfo(getIntent());

        // Create video scene
        scene = new SphereScene(this);
        scene.setOnCompletionListener(this);

        setContentView(R.layout.cardboard_player_layout);
        CardboardView cardboardView = (CardboardView) findViewById(R.id.cardboard_view);


        // The scene draws the sphere for the Cardboard view, and setCardboardView registers the
        // view with CardboardActivity.
        cardboardView.setRenderer(scene);
        setCardboardView(cardboardView);
        cardboardView.setSettingsButtonEnabled(false);
        cardboardView.setGyroBiasEstimationEnabled(false);
        // onTouch always returns false, so the view still gets its own click handling after this
        // listener.
        cardboardView.setOnTouchListener(this);
        cardboardView.setClickable(true);
        cardboardView.setEnabled(true);
        cardboardView.setFocusable(true);
        cardboardView.setFocusableInTouchMode(true);
        // The window size scales drags to screen fractions and sets the tap threshold in onTouch.
        Display display = getWindowManager().getDefaultDisplay();
        windowSize = new Point();
        display.getSize(windowSize);

        mPauseButton = (ImageButton) findViewById(R.id.mediacontroller_play_pause_btn);
        if (mPauseButton != null) {
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mPauseListener);
        }

        mStereoButton = (ImageButton) findViewById(R.id.mediacontroller_stereo_tgl);
        mStereoButton.setBackgroundColor(BUTTON_BACKGROUD_COLOR);
        // The tint starts out matching the current VR mode; the click handler flips the mode and
        // updates the tint.
        mStereoButton.setColorFilter(getButtonColor(cardboardView.getVRMode()));
        mStereoButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        CardboardView cardboardView = (CardboardView) findViewById(R.id.cardboard_view);
                        boolean currentVal = cardboardView.getVRMode();
                        cardboardView.setVRModeEnabled(!currentVal);
                        mStereoButton.setColorFilter(getButtonColor(cardboardView.getVRMode()));
                    }
                });

        mGyroButton = (ImageButton) findViewById(R.id.mediacontroller_gyro_tgl);
        mGyroButton.setBackgroundColor(BUTTON_BACKGROUD_COLOR);
        // The gyro button toggles the scene's gyroscope view and tints itself to match the new
        // state.
        mGyroButton.setColorFilter(getButtonColor(scene.getDrawGyroscopeView()));
        mGyroButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        boolean currentVal = scene.getDrawGyroscopeView();
                        scene.setDrawGyroscopeView(!currentVal);
                        mGyroButton.setColorFilter(getButtonColor(scene.getDrawGyroscopeView()));
                    }
                });

        mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
        if(mProgress != null){
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(mSeekListener);
            }
            // A maximum of 1000 makes progress per-mille: updateProgress sets 1000 * position /
            // duration.
            mProgress.setMax(1000);
        }
        mEndTime = (TextView) findViewById(R.id.mediacontroller_time);
        mCurrentTime = (TextView) findViewById(R.id.mediacontroller_current_time);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        // Setup video format
         videoBtnDisplayFormat = getDisplayFormatPositionInArray(videoFormat);

        // The format must reach the scene before loadVideo.
        scene.setVideoFormat(videoFormat);
        scene.setLoadingSpinner(findViewById(R.id.videoLoadingSpinner));

        scene.setOnBufferingUpdateListener(this);

        scene.loadVideo(videoUrl);

        /**
         * Toggle paused status to move to playing status
         */
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted to the main looper, so it runs after onCreate returns: togglePlayPause starts the
        // delayed play and the control bar is shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                togglePlayPause();
                showControls();
            }
        });
        // Runs at once, before the posted runnable, flipping the VR mode from its starting value
        // and updating the stereo button's tint.
        mStereoButton.performClick();
    }

    /** Handle touch screen motion events to rotate the sphere or show the controls */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                previousTouchPosition[0] = event.getRawX();
                previousTouchPosition[1] = event.getRawY();

                initialTouchPosition[0] = event.getRawX();
                initialTouchPosition[1] = event.getRawY();

                break;
            case MotionEvent.ACTION_UP:

                // Catch a tap
                float touchDistance = (float) Math.sqrt(
                        (initialTouchPosition[0] - event.getRawX()) * (initialTouchPosition[0] - event.getRawX()) +
                        (initialTouchPosition[1] - event.getRawY()) * (initialTouchPosition[1] - event.getRawY()));

                // Screen diagonal in pixels, used as the scale for the tap test.
                float windowSizeDistance = (float) Math.sqrt(windowSize.x * windowSize.x +
                        windowSize.y * windowSize.y);

                // Counts as a tap when the pointer moved less than 1% of the diagonal, e.g. on
                // 1920x1080 the diagonal is about 2203, so under about 22 pixels.
                if((touchDistance/windowSizeDistance) < 0.01){
                    // click
                    showControls();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // dragging

                float dx = event.getRawX() - previousTouchPosition[0];
                float dy = event.getRawY() - previousTouchPosition[1];

                // Storing the current position makes the next move measure only its own increment.
                previousTouchPosition[0] = event.getRawX();
                previousTouchPosition[1] = event.getRawY();

                // Deltas become fractions of screen width and height before conversion to degrees.
                dx = dx/windowSize.x;
                dy = dy/windowSize.y;

                updateLookingDirectionDrag(dx, dy);
                Log.v(TAG, "Dragging (" + String.valueOf(dx) + "," + String.valueOf(dy) +")");
                break;
            default:
                return false;
        }
        // Every handled action also returns false, so the event is never consumed here.
        return false;
    }

    /**
     * @param dx Horizontal drag distance as a fraction of the screen width
     * @param dy Vertical drag distance as a fraction of the screen height
     */
    private void updateLookingDirectionDrag(float dx, float dy) {
        // Example: a drag right by a quarter of the width gives dx 0.25 times -180, an offset of
        // -45 degrees.
        int directionMultiplier = (SPHERE_FOLLOWS_DRAGGING_FORWARD) ? -1 : 1;
        dx *= directionMultiplier * SPHERE_DRAG_SCREEN_WIDTH_TO_DEGREES;
        dy *= directionMultiplier * SPHERE_DRAG_SCREEN_HEIGHT_DEGREES;


        float offsetAngles[] = {dx, dy};

        // The scene receives the horizontal and vertical offsets in degrees.
        scene.offsetLookingDirection(offsetAngles);
    }

    @Override
    public void onCardboardTrigger() {
        // The Cardboard trigger only logs here; it does not control playback.
        Log.i(TAG, "onCardboardTrigger");
    }

    /**
     * Example: 3723000 ms is 3723 s, formatted as "1:02:03", while 83000 ms gives "01:23". Hours
     * are not wrapped.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // The formatter appends to the builder, so it is cleared first to return only this time.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    private int updateProgress() {
        // Returns 0 without touching the bar while the user drags, so the thumb is not moved under
        // the finger.
        if (mDragging)
            return 0;

        int position = scene.getCurrentPosition();
        int duration = scene.getDuration();
        if (mProgress != null) {
            // An unknown or zero duration skips the bar update and avoids dividing by zero.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                // Example: position 30000 of duration 120000 gives 250, a quarter of the bar.
                mProgress.setProgress( (int) pos);
            }
        }

        if(mEndTime != null){
            mEndTime.setText(stringForTime(duration));
        }
        if(mCurrentTime != null){
            mCurrentTime.setText(stringForTime(position));
        }

        return position;
    }

    public void updatePausePlay() {
        if (mPauseButton == null || scene == null)
            return;

        // isPlaying also counts a pending delayed start, so the icon shows pause during the wait.
        if (isPlaying()) {
            mPauseButton.setImageResource(R.drawable.pause);
        } else {
            mPauseButton.setImageResource(R.drawable.play);
        }
    }

    private boolean isPlaying(){
        return scene.isPlaying() || isPlayingDelayed;
    }

    /**
     * When playing or waiting to play, it pauses and clears the pending flag so the scheduled
     * runnable does nothing. Otherwise it schedules the start after the delay.
     */
    private void togglePlayPause() {
        if (isPlaying()) {
            scene.pause();
            isPlayingDelayed = false;
        } else {
            // Prevents a second runnable from being scheduled while one is pending.
            if(!isPlayingDelayed){
                isPlayingDelayed = true;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is checked again because a tap during the delay clears it. The
                        // start is also skipped if the activity was paused in the meantime, and
                        // the flag is cleared either way so a later tap starts again.
                        if(isPlayingDelayed && !isAppPaused){
                            scene.play();
                        }
                        isPlayingDelayed = false;
                    }
                }, DELAY_BEFORE_PLAY_MS);
            }
        }
        updatePausePlay();
    }

    @Override
    public void onBufferingUpdate(int percent) {
        // Same 0–1000 scale as the SHOW_PROGRESS handler.
        mProgress.setSecondaryProgress(percent * 10);
    }

    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            togglePlayPause();
        }
    };

    public void showControls() {
        showControls(sDefaultTimeout);
    }
    public void showControls(int timeout) {

        // Only the first call while hidden refreshes progress and shows both bars; later calls
        // only refresh the icon and timers.
        if (!mShowing) {
            updateProgress();
            if (mPauseButton != null) {
                mPauseButton.requestFocus();
            }
            findViewById(R.id.mediacontroller_top_toolBar).setVisibility(View.VISIBLE);
            findViewById(R.id.mediacontroller_bottom_toolBar).setVisibility(View.VISIBLE);
            mShowing = true;
        }
        updatePausePlay();

        // Start the periodic progress updates
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        // A timeout of 0 leaves the bars visible until hidden elsewhere; any other value replaces
        // a pending FADE_OUT, so each call restarts the countdown.
        Message msg = mHandler.obtainMessage(FADE_OUT);
        if (timeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void hideControlBar() {
        try{
            findViewById(R.id.mediacontroller_top_toolBar).setVisibility(View.GONE);
            findViewById(R.id.mediacontroller_bottom_toolBar).setVisibility(View.GONE);
            // Hiding also stops the once-per-second progress loop.
            mHandler.removeMessages(SHOW_PROGRESS);
        } catch (IllegalArgumentException ex) {
            Log.w("MediaController", "already removed");
        }
        // Cleared so the next showControls makes the bars visible again.
        mShowing = false;

    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if(looping){
            // Restarts the same player from the end only when looping is true.
            player.start();
        }
    }

    /**
     * Translates button status into a color filter used for changing visual apareance of the button
     * @param status Button status
     * @return Color filter for the button
     */
    int getButtonColor(boolean status) {
        // A true status gives the transparent filter, which leaves the icon unchanged, and false
        // gives the gray one.
        return status? ENABLE_BUTTON_COLOR : DISABLE_BUTTON_COLOR;
    }

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar)
        {
            // A one-hour timeout keeps the bars on screen for the whole drag.
            showControls(3600000);

            // Makes updateProgress return early and stops the handler loop from rescheduling while
            // dragging.
            mDragging = true;

            // Remove pending progress messages so no progress update
            // arrives while the user is dragging.
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
        {
            if (scene == null) {
                return;
            }

            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Turns per-mille progress into milliseconds, e.g. duration 120000 and progress 250
            // give 30000; the long keeps duration times progress from overflowing. A seek happens
            // on every change during the drag.
            long newposition = (long) scene.getDuration() * progress / 1000L;
            scene.seekTo( (int) newposition);
            if (mCurrentTime != null)
                mCurrentTime.setText(stringForTime( (int) newposition));

        }

        public void onStopTrackingTouch(SeekBar bar)
        {
            // After the drag, the bar and icon are refreshed, the normal fade countdown restarts
            // and the progress loop resumes.
            mDragging = false;
            updateProgress();
            updatePausePlay();
            showControls(sDefaultTimeout);

            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };
}
