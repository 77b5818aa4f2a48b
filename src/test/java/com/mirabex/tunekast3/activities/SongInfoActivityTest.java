/*
 * Tests the song info screen, which loads a JSON description from the URL in its NXT_SCRN_URL
 * extra and fills labels, cover art, a track list and sample and buy buttons. It also tests
 * VideoActivity. open serves the JSON with BASE replaced by the server address and builds a new
 * activity. Loading runs on real threads, so tests poll with waitFor, which moves real time and
 * drains the looper. Other tests cover the timeout toast, the audio sample played through the
 * engine, the buttons and back key, recreation from saved state or the stored backup, and the
 * video start and stop broadcasts.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.function.BooleanSupplier;

public class SongInfoActivityTest extends LauncherTestBase
{
    private SongInfoActivity screen;

    /**
     * With json null nothing is put at the path, so the server answers 404 unless another context
     * handles the path, as /slow does. Every call replaces screen without destroying the previous
     * activity.
     */
    private ActivityController<SongInfoActivity> open(String path, String json) throws Exception
    {
        if (json != null)
        {
            served.put(path, json.replace("BASE", base).getBytes("UTF-8"));
        }
        ActivityController<SongInfoActivity> controller = Robolectric.buildActivity(SongInfoActivity.class,
                new Intent().putExtra(SongInfoActivity.NXT_SCRN_URL, base + path)).setup();
        screen = controller.get();
        return controller;
    }

    /**
     * The condition is checked before each 100 ms real wait, so a condition that is already true
     * returns at once. This method never fails on timeout; the caller's assertions do.
     */
    private void waitFor(BooleanSupplier condition, long ms) throws InterruptedException
    {
        for (long time = 0; time < ms && !condition.getAsBoolean(); time += 100)
        {
            waitReal(100);
        }
    }

    private void waitForSong() throws InterruptedException
    {
        waitFor(() -> screen.findViewById(R.id.song_info_layout).getVisibility() == View.VISIBLE, 5000);
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Button button(int id)
    {
        return (Button) screen.findViewById(id);
    }

    /**
     * Every line and URL field is filled. The audio URL is media the base registers, and the cover
     * is the served logo.
     */
    private static final String SONG = "{audioUrl:'BASE/episode1',videoUrl:'BASE/video.mp4',mercSongUrl:'BASE/buy',"
            + "coverArt:'BASE/logo.png',line1:'Song',line2:'Blue',line3:'Artist',line4:'Ann',line5:'Album',line6:'Sea',"
            + "line7:'Tracks',songs:['One','Two']}";

    @Test
    public void songInfoShowsLinesCoverTracksAndButtonsForGivenUrls() throws Exception
    {
        open("/song", SONG);
        // The loading indicator is visible right after setup and hidden once the song and cover
        // have arrived.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.indicator_image_view).getVisibility());
        waitForSong();
        waitFor(() -> ((ImageView) screen.findViewById(R.id.song_info_imageview)).getDrawable() != null, 3000);
        assertEquals(View.GONE, screen.findViewById(R.id.indicator_image_view).getVisibility());
        // The header title repeats line2, the song name.
        assertEquals("Song Blue Artist Ann Album Sea Tracks Blue", text(R.id.song_title_textview) + " " + text(R.id.song_textview)
                + " " + text(R.id.artist_title_textview) + " " + text(R.id.artist_textview) + " " + text(R.id.album_title_textview)
                + " " + text(R.id.album_textview) + " " + text(R.id.album_songs_title_textview) + " " + text(R.id.header_title_textview));
        // The cover is sized to the full screen width.
        assertEquals(screen.getResources().getDisplayMetrics().widthPixels,
                screen.findViewById(R.id.song_info_imageview).getLayoutParams().width);
        LinearLayout tracks = (LinearLayout) screen.findViewById(R.id.song_info_layout);
        // Tracks are numbered from 1 in list order, so the last child of the layout is the second
        // song.
        assertEquals("2. Two", ((TextView) tracks.getChildAt(tracks.getChildCount() - 1)).getText().toString());
        // Each of the three buttons whose URL is given is enabled and shown in blue.
        for (int id : new int[] { R.id.audiosample_button, R.id.videosample_button, R.id.buy_button })
        {
            assertTrue(button(id).isEnabled());
            assertEquals(screen.getResources().getColor(R.color.color_text_blue), button(id).getCurrentTextColor());
        }
        assertEquals(View.GONE, screen.findViewById(R.id.admarvel_container).getVisibility());

        // With only an audio URL, buy is disabled and the video button is drawn in dark gray.
        open("/audio-only", "{audioUrl:'BASE/episode1'}");
        waitForSong();
        assertTrue(button(R.id.audiosample_button).isEnabled());
        assertFalse(button(R.id.buy_button).isEnabled());
        assertEquals(screen.getResources().getColor(R.color.color_dark_gray), button(R.id.videosample_button).getCurrentTextColor());
    }

    @Test
    public void timeoutShowsConnectionErrorAndFailureOnlyLogs() throws Exception
    {
        // /slow holds the request for 12 s and then closes without sending a response.
        server.createContext("/slow", exchange -> {
            try
            {
                Thread.sleep(12000);
            }
            catch (InterruptedException e)
            {
            }
            exchange.close();
        });
        // A 404 only gets logged: within a real second no connection-error toast appears.
        open("/missing", null);
        waitReal(1000);
        assertFalse(ShadowToast.showedToast(screen.getString(R.string.connection_error)));
        open("/slow", null);
        // Waits up to 12 seconds for the timeout toast. The buttons stay disabled because no song
        // arrived.
        waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.connection_error)), 12000);
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.connection_error)));
        assertFalse(button(R.id.audiosample_button).isEnabled());
    }

    @Test
    public void audioSamplePlaysThroughTheEngineAndStopsOnTapOrLeaving() throws Exception
    {
        ActivityController<SongInfoActivity> activityController = open("/song", SONG);
        waitForSong();
        // The first click shows the buffering text, and after the 500 ms preparation the playing
        // text. A second click stops playback and restores the plain label.
        button(R.id.audiosample_button).performClick();
        run(0);
        assertEquals(screen.getString(R.string.audio_sample_button_buffering_text), text(R.id.audiosample_button));
        run(500);
        assertEquals(screen.getString(R.string.audio_sample_button_playing_text), text(R.id.audiosample_button));
        button(R.id.audiosample_button).performClick();
        run(0);
        assertEquals(screen.getString(R.string.audio_sample_button), text(R.id.audiosample_button));
        // Playback is started once more so that destroying the screen has to stop the episode.
        button(R.id.audiosample_button).performClick();
        run(600);
        assertTrue(controller.isEpisodePlaying());
        activityController.pause().stop().destroy();
        run(0);
        assertTrue(controller.isEpisodeStopped());
    }

    @Test
    public void videoBuyAndBackButtonsAndTheBackKey() throws Exception
    {
        open("/song", SONG);
        waitForSong();
        // The video button starts VideoActivity with the video URL and the finish-on-completion
        // flag set.
        button(R.id.videosample_button).performClick();
        Intent video = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(base + "/video.mp4", video.getStringExtra(VideoActivity.URI_PARAMETER));
        assertTrue(video.getBooleanExtra(VideoActivity.FINISH_ON_COMPLETION_PARAMETER, false));
        // Buy opens the buy URL, and the header back button finishes the screen.
        button(R.id.buy_button).performClick();
        assertEquals(base + "/buy", shadowOf(screen).getNextStartedActivity().getDataString());
        button(R.id.header_back_button).performClick();
        assertTrue(screen.isFinishing());
        open("/song", SONG);
        // With no child to close, onExiting lets the key through, and the host's back dispatcher
        // then calls onBackPressed.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Called by hand, standing in for the host's back dispatcher.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recreatedScreenShowsTheBackedUpSongOrFinishesWhenEmpty() throws Exception
    {
        ActivityController<SongInfoActivity> activityController = open("/song", SONG);
        waitForSong();
        Bundle state = new Bundle();
        // The saved state is passed to a new activity that has an empty intent, and the song shows
        // again without the screen finishing.
        activityController.saveInstanceState(state).pause().stop().destroy();
        screen = Robolectric.buildActivity(SongInfoActivity.class, new Intent()).setup(state).get();
        waitForSong();
        assertEquals("Blue", text(R.id.song_textview));
        assertFalse(screen.isFinishing());

        // With the StorageDAO preferences cleared and an empty bundle there is no song to show, so
        // the screen finishes during create.
        RuntimeEnvironment.getApplication().getSharedPreferences("StorageDAO", 0).edit().clear().commit();
        screen = Robolectric.buildActivity(SongInfoActivity.class, new Intent()).create(new Bundle()).get();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void videoPlaysTheUriAndReportsItsStartAndStop()
    {
        // Plays the video URL, finishing on completion.
        ActivityController<VideoActivity> videoController = Robolectric.buildActivity(VideoActivity.class, new Intent()
                .putExtra(VideoActivity.URI_PARAMETER, base + "/video.mp4")
                .putExtra(VideoActivity.FINISH_ON_COMPLETION_PARAMETER, true)).setup();
        VideoActivity video = videoController.get();
        ShadowVideoView videoView = shadowOf((VideoView) video.findViewById(R.id.video_view));
        assertEquals(base + "/video.mp4", videoView.getVideoURIString());
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
        // Starting the video sends a VIDEO_START broadcast and puts the view in the START state.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> VideoActivity.VIDEO_START_ACTION.equals(intent.getAction())));
        // Preparing hides the progress bar and the text.
        videoView.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, video.findViewById(R.id.video_progressbar).getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.video_textview).getVisibility());
        VideoView player = (VideoView) video.findViewById(R.id.video_view);
        // After a pause and resume, playback is back in START at the 30000 position reached before
        // the pause.
        player.seekTo(30000);
        videoController.pause().resume();
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
        assertEquals(30000, player.getCurrentPosition());
        // The error listener returns false, and completion sets RESULT_OK and finishes.
        assertFalse(videoView.getOnErrorListener().onError(null, 1, 0));
        videoView.getOnCompletionListener().onCompletion(null);
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        assertTrue(video.isFinishing());
        videoController.pause();
        Intent stop = null;
        // Keeps the last VIDEO_STOP broadcast sent, which is the one sent by this pause, and
        // checks the package it was addressed to.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            stop = VideoActivity.VIDEO_STOP_ACTION.equals(intent.getAction()) ? intent : stop;
        }
        assertEquals("com.mirabex.KCBQAM", stop.getPackage());

        // With no extras at all, the close button still finishes the activity.
        video = Robolectric.buildActivity(VideoActivity.class).setup().get();
        video.findViewById(R.id.video_close).performClick();
        assertTrue(video.isFinishing());
    }
}
