/*
 * Drives AudioServiceController under Robolectric through radio, episode, alarm, volume and
 * audio-focus cases, with ShadowMediaPlayer simulating playback. In that simulation each of the
 * six sources lasts LENGTH ms and takes 100 ms to prepare, and nothing moves until run advances
 * the main looper's clock. setUp registers that media, records each new MediaPlayer, takes the
 * controller from the RoboGuice application injector, configures a profile with ad and news URLs
 * and initializes it. Tests then call the controller, advance time, and check the raw context and
 * state numbers together with the UI actions that ui collects and clears. The tests expect context
 * 0 for the stream, 1 for the episode and its pre-roll, 2 for the ad before the stream, 4 for
 * breaking news and 7 for the alarm.
 */
package com.mirabex.tunekast3.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.google.gson.Gson;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceControllerTest
{
    /**
     * Prefix of the UI broadcast actions; ui keeps only actions that start with it and strips it,
     * so an action ending in PauseRadio is reported as PauseRadio.
     */
    static final String UI = "com.mirabex.KCBQAMAudioUiController.";
    /**
     * setUp registers each of these sources with ShadowMediaPlayer, which then plays them from
     * that entry.
     */
    static final String STREAM = "http://localhost:8089/stream";
    static final String AD = "http://localhost:8089/ad.mp3";
    static final String NEWS = "http://localhost:8089/news.mp3";
    static final String EPISODE = "http://localhost:8089/episode.mp3";
    static final String PREROLL = "/data/preroll.mp3";
    static final String ALARM = "/data/alarm.mp3";
    /**
     * Duration in ms of every registered item; a wait of LENGTH + 200 carries playback past one
     * item's end and through the next item's 100 ms preparation.
     */
    static final int LENGTH = 10000;

    private Application app;
    private AudioServiceController controller;
    /**
     * Most recently created MediaPlayer, kept by the create listener; the alarm test reads the
     * volume off it.
     */
    private MediaPlayer lastPlayer;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        for (String url : new String[] { STREAM, AD, NEWS, EPISODE, PREROLL, ALARM })
        {
            // MediaInfo takes the duration and the preparation delay: 10000 ms long and prepared
            // 100 ms after prepareAsync, which is why most steps wait 200 ms before expecting
            // playback.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
        }
        // Robolectric calls this listener for every MediaPlayer constructed, so lastPlayer follows
        // each new item.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
        controller = RoboGuice.getBaseApplicationInjector(app).getInstance(AudioServiceController.class);
        // Every test starts with both an ad and news ahead of the stream; tests that want the
        // stream alone configure again before playing.
        configure(AD, NEWS);
        controller.initialize(app, 0);
    }

    private void configure(String ad, String news)
    {
        // Gson accepts the unquoted keys and single-quoted values of this hand-built JSON; the
        // arguments are spliced in as text.
        controller.configure(app, new Gson().fromJson("{streamUrl:'" + STREAM + "',adBeforeStreamUrl:'" + ad
                + "',breakingNewsUrl:'" + news + "'}", StationProfile.class));
    }

    private void run(long ms)
    {
        // idleFor moves the paused main looper's clock forward by ms and runs every task that
        // falls due, so preparation, completion and posted work happen only inside run; run(0)
        // runs just what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** UI actions broadcast since the last call. */
    private List<String> ui()
    {
        // Each entry is the action without the prefix, followed by any BUFFER_PERCENT value and
        // then any EPISODE_HIDE_TRACK flag: BufferingStreamPercent carrying BUFFER_PERCENT 100
        // becomes BufferingStreamPercent100.
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            if (intent.getAction().startsWith(UI))
            {
                actions.add(intent.getAction().substring(UI.length())
                        + (intent.hasExtra(MediaPlayerService.BUFFER_PERCENT) ? intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, -1) : "")
                        + (intent.hasExtra("EPISODE_HIDE_TRACK") ? intent.getBooleanExtra("EPISODE_HIDE_TRACK", true) : ""));
            }
        }
        // Clearing makes each call return only what was sent since the previous call, which is why
        // tests call ui() alone to throw earlier actions away.
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    private void assertPlaying(int context)
    {
        // The tests treat raw state 1 as playing; after a pause or stop they expect 0.
        assertEquals(context, controller.getRawAudioServiceContext());
        assertEquals(1, controller.getRawAudioServiceState());
    }

    private void loseAudioFocus()
    {
        // Sends AUDIOFOCUS_LOSS to the listener of the latest focus request recorded by the shadow
        // AudioManager, so something must have requested focus first; run(0) then delivers what
        // the loss posts.
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        run(0);
    }

    private void startStream()
    {
        // With ad and news configured away, playRadio is expected to reach the stream, context 0,
        // within 200 ms.
        configure(null, null);
        controller.playRadio();
        run(200);
        assertPlaying(0);
    }

    @Test
    public void radioPlaysAdThenNewsThenStreamAndPausesByUser()
    {
        controller.playRadio();
        // run(0) stays inside the 100 ms preparation, so the ad's context 2 is already set while
        // the controller still reports buffering.
        run(0);
        assertEquals(2, controller.getRawAudioServiceContext());
        assertTrue(controller.isBuffering());
        run(200);
        assertPlaying(2);
        assertEquals(List.of("BufferingRadio", "PlayRadio"), ui());
        // The ad ends about 10100 ms in and news is prepared by 10200, so at 10400 news is
        // playing; the next wait reaches the stream in the same way.
        run(LENGTH + 200);
        assertPlaying(4);
        assertTrue(ui().contains("PlayRadio"));
        run(LENGTH + 200);
        assertPlaying(0);
        assertTrue(ui().containsAll(List.of("BufferingRadio", "BufferingStreamPercent100", "PlayRadio")));
        assertFalse(controller.isRadioStopped());
        // A user pause is expected to leave state 0, send only PauseRadio and not count as an
        // interruption.
        controller.pauseRadio();
        run(0);
        assertEquals(0, controller.getRawAudioServiceState());
        assertEquals(List.of("PauseRadio"), ui());
        assertFalse(controller.isRadioInterrupted());
        controller.playRadio();
        run(200);
        assertPlaying(2);
        // With both URLs blank, a playRadio issued while the ad plays is expected to go straight
        // to the stream.
        configure("", "");
        controller.playRadio();
        run(200);
        assertPlaying(0);
    }

    @Test
    public void resumeDuringAdOrNewsMovesOnAndUserStopEndsThere()
    {
        controller.playRadio();
        run(200);
        // A pause and resume through the facade while the ad plays is expected to skip on to news,
        // and the same while news plays skips on to the stream.
        controller.getMediaServiceFacade().pause();
        controller.getMediaServiceFacade().resume();
        run(200);
        assertPlaying(4);
        controller.getMediaServiceFacade().pause();
        controller.getMediaServiceFacade().resume();
        run(200);
        assertPlaying(0);
        // Step 0 pauses during the ad and step 1, which has no ad, during the news; a full LENGTH
        // later nothing has moved on and PauseRadio is the only action.
        for (int step = 0; step < 2; step++)
        {
            configure(step == 0 ? AD : null, NEWS);
            controller.playRadio();
            run(200);
            // Discards the actions of starting, so only what the pause sends is checked.
            ui();
            controller.pauseRadio();
            run(LENGTH);
            assertEquals(0, controller.getRawAudioServiceState());
            assertEquals(List.of("PauseRadio"), ui());
        }
    }

    @Test
    public void losingAudioFocusInterruptsTheStream()
    {
        startStream();
        loseAudioFocus();
        // Unlike a user pause, losing focus is expected to mark the radio interrupted.
        assertEquals(0, controller.getRawAudioServiceState());
        assertTrue(controller.isRadioInterrupted());
        assertTrue(ui().contains("PauseRadio"));
    }

    @Test
    public void episodePlaysPreRollThenEpisodeAndKeepsItsPosition()
    {
        // With a pre-roll given, playEpisode plays it first in context 1, so the episode ad is not
        // complete yet.
        controller.changeEpisodeUrl("ep1", EPISODE, PREROLL);
        controller.playEpisode();
        run(200);
        assertPlaying(1);
        assertFalse(controller.isEpisodeAdComplete());
        ui();
        run(LENGTH + 200);
        // After the pre-roll ends, the expected order is two stops (the second with
        // EPISODE_HIDE_TRACK false), then buffering, 100 percent and play of the episode itself.
        assertEquals(List.of("StoppedEpisode", "StoppedEpisodefalse", "BufferingEpisode", "BufferingEpisodePercent100",
                "PlayEpisode"), ui());
        assertTrue(controller.isEpisodeAdComplete());
        assertTrue(controller.isEpisodePlaying());
        assertEquals(LENGTH, controller.getEpisodeDuration());
        controller.seekPlayingPosition(3000);
        run(1000);
        // A seek to 3000 followed by 1000 ms of play gives 4000.
        assertEquals(4000, controller.getEpisodePosition());
        controller.pauseEpisode();
        run(0);
        assertEquals(List.of("PauseEpisode"), ui());
        controller.stopEpisode();
        run(0);
        assertTrue(controller.isEpisodeStopped());
        controller.playEpisode();
        run(100);
        // run(100) covers only the 100 ms preparation, so the resumed episode still reads exactly
        // the 4000 kept at the stop.
        assertEquals(4000, controller.getEpisodePosition());
        controller.pauseEpisode();
        // A pause and a play with no looper run between them are expected to be reported as
        // ResumeEpisode.
        controller.playEpisode();
        run(0);
        assertTrue(ui().contains("ResumeEpisode"));
    }

    @Test
    public void alarmPlaysOnceThenStartsRadioOrLoopsUntilStopped() throws Exception
    {
        configure(null, null);
        final boolean[] started = { false };
        controller.prepareAlarm(ALARM, false, () -> started[0] = true);
        controller.setAlarmVolume(0.5f);
        controller.playAlarmOnce();
        run(200);
        assertPlaying(7);
        assertTrue(started[0]);
        // The alarm volume is expected to reach the new MediaPlayer, seen here as its left channel
        // volume.
        assertEquals(0.5f, shadowOf(lastPlayer).getLeftVolume(), 0);
        run(LENGTH + 200);
        // When a one-shot alarm ends, the controller is expected to hand over to the radio, here
        // the stream alone.
        assertPlaying(0);
        controller.playAlarmLoop();
        // A looping alarm is still playing after three lengths.
        run(LENGTH * 3);
        assertPlaying(7);
        controller.stopPlayAlarm();
        run(LENGTH);
        assertEquals(0, controller.getRawAudioServiceState());
        // addException makes setDataSource throw for that source for the rest of the test; a
        // failing one-shot alarm is expected to go on to the radio as well.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ALARM), new IOException("broken"));
        controller.playAlarmOnce();
        run(200);
        assertPlaying(0);
        controller.shutdownAlarm();
        controller.playAlarmOnce();
        // After shutdownAlarm, playAlarmOnce is expected to start nothing; the context is read
        // without running the looper and still shows the radio's 0.
        assertEquals(0, controller.getRawAudioServiceContext());
    }

    @Test
    public void volumeFollowsTheMusicStream()
    {
        controller.setVolume(7);
        assertEquals(7, controller.getVolume());
        assertEquals(46, controller.getVolumePercent());
        controller.setVolume(controller.getMaxVolume() + 5);
        // Past getMaxVolume the percent is expected to read 100, not more.
        assertEquals(100, controller.getVolumePercent());
    }

    // ---- the filters' stopping contexts, as the controller hands them on

    @Test
    public void adAndNewsFiltersEndOnInterruptAndGoOnAfterAnError()
    {
        // Step 0 interrupts the ad and step 1 (no ad) the news; then that item's source is made to
        // fail, and the next playRadio is expected to skip it, going from the ad on to news (4) or
        // from news on to the stream (0).
        for (int step = 0; step < 2; step++)
        {
            configure(step == 0 ? AD : null, NEWS);
            controller.playRadio();
            run(200);
            loseAudioFocus();
            assertTrue(controller.isStreamInterrupt());
            assertEquals(0, controller.getRawAudioServiceState());
            ShadowMediaPlayer.addException(DataSource.toDataSource(step == 0 ? AD : NEWS), new IOException("broken"));
            controller.playRadio();
            run(200);
            assertPlaying(step == 0 ? 4 : 0);
        }
    }

    @Test
    public void episodeFilterSavesPositionOnInterruptAndPlaysAfterPreRollError()
    {
        // A screen gives its episode again before playing, so an interrupt finds it current.
        controller.changeEpisodeUrl("ep1", EPISODE, null);
        controller.changeEpisodeUrl("ep1", EPISODE, null);
        controller.playEpisode();
        // 100 ms of preparation, then 2100 ms of play before the focus loss.
        run(2200);
        loseAudioFocus();
        assertTrue(ui().contains("StoppedEpisode"));
        controller.playEpisode();
        run(100);
        // The interrupt is expected to have saved 2100, and run(100) is only the preparation, so
        // playing again reads back exactly that.
        assertEquals(2100, controller.getEpisodePosition());
        controller.stopEpisode();
        run(0);
        // A user stop is expected to clear the facade's episode URL.
        assertEquals("", controller.getMediaServiceFacade().getEpisodeAudioUrl());
        ShadowMediaPlayer.addException(DataSource.toDataSource(PREROLL), new IOException("broken"));
        controller.changeEpisodeUrl("ep2", EPISODE, PREROLL);
        controller.playEpisode();
        run(200);
        // With the pre-roll failing, playEpisode is expected to go on to the episode itself.
        assertTrue(controller.isEpisodePlaying());
    }
}
