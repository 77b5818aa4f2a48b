/*
 * Plays a video from a URI passed in the intent, full screen with a media controller, and hides
 * the loading views once the player is prepared. It broadcasts a start action when created and a
 * stop action, limited to one package, only when it is finishing. Every pause stops playback and
 * records the position, and resume seeks back to it and starts again. When the
 * finish-on-completion extra is set, the activity closes when the video ends. isPlayerStopped
 * reports stopped only when both the audio service and the video are idle.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.logging.LogFactory;

import roboguice.inject.InjectView;

/**
 * Displays the video file on a Surface.
 */
public class VideoActivity extends BaseAdActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    /**
     * Broadcast actions sent when a video screen starts and when it finishes.
     */
    public static final String VIDEO_STOP_ACTION = "com.mirabex.KCBQAM.VideoActivity.StopAction";
    public static final String URI_PARAMETER = "uri";
    public static final String FINISH_ON_COMPLETION_PARAMETER = "finish_on_completion";
    public static final String VIDEO_START_ACTION = "com.mirabex.KCBQAM.VideoActivity.StartAction";
    /**
     * Set from the intent extra. When it is false, the activity stays open after the video ends.
     */
    private boolean finishOnCompletion = false;
    private Uri mUri;
    /**
     * Playback position in milliseconds saved in onPause and used by onResume.
     */
    private int resumePosition;
    @InjectView(R.id.video_progressbar)
    private View progressBar;
    @InjectView(R.id.video_textview)
    private TextView progressTextView;
    @InjectView(R.id.video_view)
    private VideoView videoView;
    @InjectView(R.id.video_close)
    private View closeButton;
    /**
     * When an interstitial request completes, whatever the isComplete value, this posts a display
     * attempt tagged "adVideo_VideoActivity" to the handler.
     */
    private InterstitialController.OperationComplete interstitialRequestComplete = new InterstitialController.OperationComplete() {
        @Override
        public void onComplete(boolean isComplete) {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    interstitialController.tryDisplayInterstitial("adVideo_" + getMyName(), VideoActivity.this);
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Window window = getWindow();
        // Window features must be requested before setContentView, which is why these calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        window.setFormat(PixelFormat.TRANSLUCENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.video_activity);

        // If the intent has no extras, the URI string stays empty and finishOnCompletion stays
        // false.
        String uriStr = "";
        if (getIntent().getExtras() != null) {
            uriStr = getIntent().getExtras().getString(URI_PARAMETER);
            finishOnCompletion = getIntent().getExtras().getBoolean(
                    FINISH_ON_COMPLETION_PARAMETER, false);
        }
        LogFactory.get().i(VideoActivity.class, "video url=" + uriStr);

        // Keeps the screen awake while any of these views is shown.
        videoView.setKeepScreenOn(true);
        progressBar.setKeepScreenOn(true);
        closeButton.setKeepScreenOn(true);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        mUri = Uri.parse(uriStr);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.setVideoURI(mUri);
        videoView.setMediaController(new MediaController(this));

        sendBroadcast(new Intent(VIDEO_START_ACTION));

        LogFactory.get().i(InterstitialController.class,
                "Request Video Interstitial (" + getMyName() + ")");
        LogFactory
                .get()
                .e(StationProfile.class,
                        "problem adInterstitialData after StorageDAO is null");
        videoView.requestFocus();
        // On VideoView, start before preparation records the intent to play, and playback begins
        // once the player is prepared.
        videoView.start();
    }

    @Override
    protected String getMyName() {
        return "VideoActivity";
    }

    @Override
    protected boolean isPlayerStopped() {
        int state = audioUiController.getRawAudioServiceState();
        // Audio counts as stopped only for raw states 0 or 3, and the video must also not be
        // playing. For example, state 0 with the video playing returns false.
        boolean isAudioStopped = state == 0 || state == 3;
        return isAudioStopped && !videoView.isPlaying();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is stopped on every pause, and onResume plays on from the position kept here.
        // The stop broadcast goes out only when the activity is actually finishing.
        resumePosition = videoView.getCurrentPosition();
        videoView.stopPlayback();
        if (isFinishing()) {
            videoView.stopPlayback();
            Intent intent = new Intent(VIDEO_STOP_ACTION);

            // Make sure that stop intent goes to correct app instance
            intent.setPackage("com.mirabex.KCBQAM");

            sendBroadcast(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the video, seeks to the position saved in onPause, and starts it. On first start
        // the position is 0.
        videoView.resume();
        videoView.seekTo(resumePosition);
        videoView.start();
    }

    /*
     * Called to indicate an error.
     */
    public boolean onError(MediaPlayer player, int what, int extra) {
        LogFactory.get().i(VideoActivity.class, "Error");
        // Only logs and returns false, which leaves the error to VideoView's default handling.
        return false;
    }

    /*
     * Called to indicate the video is done.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // The result is OK whenever the video ends, even when the activity does not finish on its
        // own.
        setResult(Activity.RESULT_OK);
        if (finishOnCompletion)
            finish();
    }

    /*
     * Called when the media file is ready for playback.
     */
    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        LogFactory.get().i(VideoActivity.class, "Prepared");
        // The progress bar and text are hidden only once the player is ready, so they stay visible
        // if preparation never completes.
        progressBar.setVisibility(View.GONE);
        progressTextView.setVisibility(View.GONE);
    }
}
