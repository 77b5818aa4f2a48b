/*
 * Tests the launcher screen that LauncherTestBase sets up. This covers the radio play, pause and
 * loading layouts, the station logo and its web link, falling back to the shipped station
 * settings, volume mute and the volume menu, the options menu and sharing, the reconnect dialog,
 * episode players with seeking and resume positions, stopping timer threads on leaving, and alarm
 * calls. Helpers find views in the activity, check which radio layout is visible, inflate an
 * episode player and attach it through AudioUiController, and hold a button while real time
 * passes. Episode positions are compared with a tolerance because playback moves on while the
 * looper runs.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MainActivityTest extends LauncherTestBase
{
    /**
     * Accepts a difference strictly below 500. For example, 100000 accepts 99501 to 100499.
     */
    private void assertNear(int expected, int actual)
    {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 500);
    }

    private View view(int id)
    {
        return activity.findViewById(id);
    }

    private boolean shown(int id)
    {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Exactly the given layout is visible; the other two of the three radio layouts are not.
     */
    private void assertRadioShows(int layout)
    {
        for (int id : new int[] { R.id.play_view_layout, R.id.pause_view_layout, R.id.loading_view_layout })
        {
            assertEquals(id == layout, shown(id));
        }
    }

    @Test
    public void startShowsPausedPlayerWithStationLogoThatOpensTheWebSite() throws Exception
    {
        assertRadioShows(R.id.pause_view_layout);
        ImageView logo = (ImageView) view(R.id.station_image_view);
        // The logo is fetched from /logo.png by a real thread. The loop polls every 100 ms, up to
        // 50 times, which is about 5 seconds.
        for (int i = 0; i < 50 && logo.getDrawable() == null; i++)
        {
            waitReal(100);
        }
        assertNotNull(logo.getDrawable());
        logo.performClick();
        run(0);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(base + "/site", browser.getDataString());
    }

    @Test
    public void startWithoutBackupReadsTheShippedStationSettings()
    {
        // Clearing the StorageDAO preferences removes the station backup written by the base. The
        // new launcher then has to read the shipped settings, and the controller from setup
        // reports their stream URL instead of base + /stream.
        activity.finish();
        RuntimeEnvironment.getApplication().getSharedPreferences("StorageDAO", 0).edit().clear().commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("http://localhost:47123/stream", audioUiController.getCurrentServiceUrl());
    }

    @Test
    public void playShowsBufferingThenPlayingAndPauseOrBufferTapPauses()
    {
        // The pause layout's button starts the radio. The loading layout shows, with its
        // animation, during the 500 ms preparation.
        view(R.id.pause_image_button).performClick();
        run(0);
        assertRadioShows(R.id.loading_view_layout);
        assertNotNull(view(R.id.loading_image_view).getAnimation());
        run(600);
        assertEquals("100%", ((TextView) view(R.id.buffering_text_view)).getText().toString());
        assertRadioShows(R.id.play_view_layout);
        assertNotNull(view(R.id.play_image_view).getAnimation());
        // While playing, the play button pauses and its animation is cleared.
        view(R.id.play_image_button).performClick();
        run(0);
        assertRadioShows(R.id.pause_view_layout);
        assertNull(view(R.id.play_image_view).getAnimation());
        // Playback is started again, and tapping the connect button while loading goes back to
        // pause with the radio stopped.
        view(R.id.pause_image_button).performClick();
        run(0);
        view(R.id.connect_image_button).performClick();
        run(500);
        assertRadioShows(R.id.pause_view_layout);
        assertTrue(controller.isRadioStopped());
    }

    @Test
    public void volumeMutesAndTheMenuOpensClosesAndFollowsTheVolume() throws Exception
    {
        // Muting from the bottom bar drops the volume to 0. Unmuting from the volume bar restores
        // the earlier 9, and each icon switches between speaker_mute and speaker.
        controller.setVolume(9);
        ImageView bottomMute = (ImageView) view(R.id.bottom_mute_image_view);
        bottomMute.performClick();
        assertEquals(0, controller.getVolume());
        assertEquals(R.drawable.speaker_mute, shadowOf(bottomMute.getDrawable()).getCreatedFromResId());
        ImageView barMute = (ImageView) view(R.id.volume_bar_mute_image_view);
        barMute.performClick();
        assertEquals(9, controller.getVolume());
        assertEquals(R.drawable.speaker, shadowOf(barMute.getDrawable()).getCreatedFromResId());

        // The menu icon opens the volume bar together with a clickable overlay. Clicking the
        // overlay closes the bar.
        view(R.id.bottom_volume_menu_image_view).performClick();
        assertTrue(shown(R.id.volume_bar_layout));
        assertTrue(shown(R.id.main_volume_menu_clickable));
        view(R.id.main_volume_menu_clickable).performClick();
        assertFalse(shown(R.id.volume_bar_layout));

        // Opened from the label, the bar closes on a real timer. It is still open after about 3
        // real seconds and closed after a further 2.5.
        view(R.id.bottom_volume_menu_text_view).performClick();
        run(1000);
        waitReal(3000);
        assertTrue(shown(R.id.volume_bar_layout));
        waitReal(2500);
        assertFalse(shown(R.id.volume_bar_layout));

        // A volume change made outside the UI shows up in the seek bar and the percentage label
        // within 700 ms of real time.
        controller.setVolume(6);
        waitReal(700);
        assertEquals(6, ((SeekBar) view(R.id.volume_bar_player_seekbar)).getProgress());
        assertEquals("40%", ((TextView) view(R.id.bottom_volume_menu_text_view)).getText().toString());
    }

    @Test
    public void menuAndShareButtonsReachTheLauncher()
    {
        // The menu icon opens the activity's options menu, which holds the car mode item.
        view(R.id.menu_image_view).performClick();
        run(0);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_car_mode));
        // Sharing starts a chooser that wraps an intent whose text is the station web site.
        view(R.id.bottom_share_image_view).performClick();
        run(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(base + "/site", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reconnectedStreamShowsOneDialogUntilDismissed()
    {
        // Two broadcasts sent before the looper runs produce one dialog. After that dialog is
        // cancelled, a new broadcast shows a second one.
        Intent reconnected = new Intent(AudioUiController.RECONNECTED_STREAM).setPackage(activity.getPackageName());
        activity.sendBroadcast(reconnected);
        activity.sendBroadcast(reconnected);
        run(0);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.stream_reconnected),
                shadowOf((android.app.AlertDialog) dialog).getMessage().toString());
        dialog.cancel();
        activity.sendBroadcast(reconnected);
        run(0);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Inflates an episode player without a parent and attaches it, passing the same URL for both
     * URL arguments. preRoll may be null.
     */
    private ViewGroup episodeView(String name, String preRoll)
    {
        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.episode_player, null);
        audioUiController.addEpisodePlayerView(view, base + name, base + name, preRoll, false);
        return view;
    }

    /**
     * Presses, lets real time pass so the held-button timer can act, and then releases. Both
     * events use the same time stamp.
     */
    private void hold(View button, long ms) throws InterruptedException
    {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitReal(ms);
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        run(0);
    }

    @Test
    public void episodePlayerShowsTheServiceEpisodeAndSeeks() throws Exception
    {
        // /preroll is registered as 5000 ms with 100 ms of preparation. The seek bar stays
        // disabled until the preroll has played, which is why run(5200) is needed before checking
        // it.
        ViewGroup first = episodeView("/episode1", "/preroll");
        assertFalse(first.findViewById(R.id.episode_seekbar).isEnabled());
        first.findViewById(R.id.episode_button_frame_layout).performClick();
        run(5200);
        assertTrue(first.findViewById(R.id.episode_seekbar).isEnabled());
        run(500);
        assertTrue(controller.isEpisodePlaying());
        assertEquals(View.VISIBLE, first.findViewById(R.id.episode_pause_image_view).getVisibility());

        // A second view for the episode that is already playing hides its start time.
        ViewGroup again = episodeView("/episode1", null);
        assertEquals(View.GONE, again.findViewById(R.id.episode_start_time_textview_background).getVisibility());
        SeekBar seekBar = (SeekBar) again.findViewById(R.id.episode_seekbar);
        // The listener is called by hand because setProgress alone does not run
        // onStopTrackingTouch.
        seekBar.setProgress(100000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        run(0);
        assertNear(100000, controller.getEpisodePosition());
        // Holding forward for 1.3 real seconds moves about +60000, from 100000 to 160000. Holding
        // rewind for 0.5 seconds moves about -30000, to 130000.
        hold(again.findViewById(R.id.episode_forward_button), 1300);
        assertNear(160000, controller.getEpisodePosition());
        hold(again.findViewById(R.id.episode_rewind_button), 500);
        assertNear(130000, controller.getEpisodePosition());

        // A different episode shows its start time. Clicking it switches playback to /episode2,
        // and a second click leaves the engine in raw state 3.
        ViewGroup other = episodeView("/episode2", null);
        assertEquals(View.VISIBLE, other.findViewById(R.id.episode_start_time_textview_background).getVisibility());
        other.findViewById(R.id.episode_button_frame_layout).performClick();
        run(600);
        assertEquals(base + "/episode2", controller.getMediaServiceFacade().getEpisodeAudioUrl());
        assertTrue(controller.isEpisodePlaying());
        other.findViewById(R.id.episode_button_frame_layout).performClick();
        run(0);
        assertEquals(3, controller.getRawAudioServiceState());
    }

    @Test
    public void eachEpisodeStartsWhereItWasLeftWhenAnotherReplacedIt()
    {
        // Each row gives the episode number, the position expected when it starts, and the
        // position to seek to (-1 means no seek). Traced: episode 1 starts at 0 and seeks to
        // 300000, episode 2 starts at 0 and seeks to 100000, then episode 1 resumes at 300000 and
        // episode 2 at 100000.
        int[][] steps = { { 1, 0, 300000 }, { 2, 0, 100000 }, { 1, 300000, -1 }, { 2, 100000, -1 } };
        for (int[] step : steps)
        {
            episodeView("/episode" + step[0], null).findViewById(R.id.episode_button_frame_layout).performClick();
            run(600);
            assertEquals(base + "/episode" + step[0], controller.getMediaServiceFacade().getEpisodeAudioUrl());
            assertNear(step[1], controller.getEpisodePosition());
            if (step[2] >= 0)
            {
                controller.seekPlayingPosition(step[2]);
                run(0);
            }
        }
    }

    /**
     * Finds live threads by these three names among all threads in the JVM.
     */
    private Set<Thread> timerThreads()
    {
        List<String> names = Arrays.asList("UpdateProgressUpdateTimer", "SetProgressUpdateTimer", "CancelVolumeMenuTimer");
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> names.contains(thread.getName()))
                .collect(Collectors.toSet());
    }

    @Test
    public void leavingTheLauncherStopsItsTimers() throws Exception
    {
        // Threads left over from earlier tests are recorded, so only the difference counts.
        Set<Thread> earlier = timerThreads();
        ViewGroup episode = episodeView("/episode1", null);
        // Playing an episode, opening the volume menu from its label and pressing rewind are
        // expected to add three named timer threads.
        episode.findViewById(R.id.episode_button_frame_layout).performClick();
        view(R.id.bottom_volume_menu_text_view).performClick();
        run(1000);
        long now = SystemClock.uptimeMillis();
        episode.findViewById(R.id.episode_rewind_button).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(earlier.size() + 3, timerThreads().size());
        activity.finish();
        activity.onDestroy();
        // Gives the cancelled timers 200 ms to end their threads before the set is compared.
        Thread.sleep(200);
        assertEquals(earlier, timerThreads());
    }

    @Test
    public void alarmCallsReachTheEngine()
    {
        // /alarm is registered as 1000 ms of media with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/alarm"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        boolean[] started = { false };
        audioUiController.prepareAlarm("/alarm", false, () -> started[0] = true);
        audioUiController.setAlarmVolume(0.3f);
        audioUiController.playAlarmLoop();
        run(5000);
        assertTrue(started[0]);
        // After prepare, setting the volume and looping, the prepare callback has run and the
        // engine context reads 7.
        assertEquals(7, controller.getRawAudioServiceContext());
        audioUiController.stopPlayAlarm();
        audioUiController.shutdownAlarm();
        // After stop and shutdown, playAlarmOnce leaves the engine in raw state 0.
        audioUiController.playAlarmOnce();
        run(0);
        assertEquals(0, controller.getRawAudioServiceState());
    }
}
