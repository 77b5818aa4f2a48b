/*
 * Singleton around one MediaPlayerService. initialize creates the service, builds one filter per
 * play context and registers a receiver; the receiver turns each service broadcast into a call on
 * the filter for its context. That filter in turn calls back here to advance the start sequence,
 * save episode positions or go on with weather audio. startStep and newsToPlay carry the radio
 * sequence between those callbacks, heldEpisodes ties each episode stop to its episode, and
 * episodePositions keeps resume points. configure and initialize must run before any play or state
 * query, because these dereference the profile and the service.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.EpisodeInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.weather.WeatherAudio;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Drives the media service: the radio start sequence (ad before stream, breaking news, stream),
 * episodes and the alarm. Each service broadcast goes to the filter of its play context, and the
 * filters answer through the calls below. Play contexts: 0 radio stream, 1 episode, 2 ad before
 * stream, 4 breaking news, 6 weather audio, 7 alarm intro.
 */
@Singleton
public class AudioServiceController
{
    /**
     * Milliseconds between the broadcasts that keep the player UI current while breaking news
     * plays.
     */
    private static final int NEWS_UI_UPDATE_PERIOD = 1000;

    @Inject
    private NielsenHelper nielsenHelper;
    @Inject
    private LocationProvider locationProvider;
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    /**
     * Application context taken in initialize; the singleton keeps it beyond the activity that
     * made the call.
     */
    private Context appContext;
    private StationProfile stationProfile;
    private MediaPlayerService mediaPlayerService;
    /**
     * One filter per play context, keyed by getFilterContext; a filter with a context already in
     * use replaces the earlier one.
     */
    private final Map<Integer, MediaServiceFilter> filters = new HashMap<Integer, MediaServiceFilter>();
    private final StateController stateController = new StateController();
    /**
     * Main-looper handler that runs the news timer and the weather request's callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String currentUiState;
    private boolean streamInterrupt;
    /** Next step of the start sequence: 0 ad before stream, 1 breaking news, 2 stream. */
    private int startStep;
    private String newsToPlay;
    private boolean breakingNewsPlaying;

    /**
     * Starts as an empty episode, so getEpisodeInfo and isEpisodeAdComplete have an object before
     * the first changeEpisodeUrl; previousEpisodeInfo starts as the same object.
     */
    private EpisodeInfo episodeInfo = new EpisodeInfo(null, null, null, 0);
    private EpisodeInfo previousEpisodeInfo = episodeInfo;
    /** The episode last handed to the service. */
    private EpisodeInfo playingEpisodeInfo;
    /** The episodes handed to the service whose stop has not arrived yet, oldest first. */
    private final Queue<EpisodeInfo> heldEpisodes = new LinkedList<EpisodeInfo>();
    /**
     * Resume positions keyed by audio URL, not by episode id, so two ids that share a URL also
     * share a position.
     */
    private final Map<String, Integer> episodePositions = new HashMap<String, Integer>();

    private String alarmPath;
    private boolean alarmIsAsset;
    private float alarmVolume = 1f;
    private Runnable alarmStartListener;

    private WeatherAudio weatherAudio;
    private WeatherAudioListener weatherAudioListener;

    /**
     * Reposts itself each period until stopTimerForPeriodicallyBreakingNewsUIUpdate removes it,
     * sending the radio UI state so the player stays in radio mode while news plays.
     */
    private final Runnable newsUiUpdate = new Runnable()
    {
        public void run()
        {
            updateUi(AudioUiController.PLAY_RADIO, null);
            handler.postDelayed(this, NEWS_UI_UPDATE_PERIOD);
        }
    };

    private final TunekastReceiver serviceReceiver = new TunekastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast with no context extra, read as -1, or with a context that no filter
            // claims is dropped.
            final int playContext = intent.getIntExtra(MediaPlayerService.EXTRA_CONTEXT, -1);
            final MediaServiceFilter filter = filters.get(playContext);
            if (filter == null)
            {
                return;
            }
            // The action picks between the clib and the native callbacks of the same filter.
            final boolean clib = MediaPlayerService.ACTION_CLIB.equals(intent.getAction());
            final int position = intent.getIntExtra(MediaPlayerService.EXTRA_POSITION, 0);
            final int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
            // A missing event extra reads as -1 and matches no case.
            switch (intent.getIntExtra(MediaPlayerService.EXTRA_EVENT, -1))
            {
                case MediaPlayerService.EVENT_BUFFERING:
                    if (clib) filter.onBufferingClib(); else filter.onBufferingNative();
                    break;
                case MediaPlayerService.EVENT_START:
                    if (clib) filter.onStartClib(); else filter.onStartNative();
                    // The alarm listener runs only after the alarm intro filter has handled the
                    // start.
                    if (playContext == 7 && alarmStartListener != null)
                    {
                        alarmStartListener.run();
                    }
                    break;
                case MediaPlayerService.EVENT_STOP:
                    final int stoppingContext = intent.getIntExtra(MediaPlayerService.EXTRA_STOPPING_CONTEXT, 0);
                    if (clib) filter.onStopClib(stoppingContext); else filter.onStopNative(stoppingContext, position);
                    if (playContext == 1)
                    {
                        // Polled after the filter runs, so while the filter handles the stop,
                        // heldEpisodes.peek() is still the stopping episode, which
                        // saveLastEpisodePosition uses as its key.
                        heldEpisodes.poll();
                    }
                    break;
                case MediaPlayerService.EVENT_PAUSE:
                    // Pause and resume go to the native callbacks whatever the action.
                    filter.onPauseNative(position);
                    break;
                case MediaPlayerService.EVENT_RESUME:
                    filter.onResumeNative();
                    break;
                case MediaPlayerService.EVENT_BUFFER_PERCENT:
                    if (clib) filter.onStreamBuffering(percent); else filter.onBufferingPercentNative(percent);
                    break;
            }
        }
    };

    public void configure(Context context, Object param)
    {
        // The parameter must be a StationProfile, or the cast fails. Every step of the radio
        // sequence, getCurrentServiceUrl and startWeatherAudio read this profile.
        stationProfile = (StationProfile) param;
    }

    /**
     * Safe to call repeatedly; only the first call (or the first after dispose) does the work.
     */
    public void initialize(Context context, int displayMode)
    {
        // dispose sets the service back to null, so the next initialize builds a new service,
        // replaces the filters and registers the receiver again.
        if (mediaPlayerService == null)
        {
            appContext = context.getApplicationContext();
            mediaPlayerService = new MediaPlayerService(appContext);
            MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
            // Only the radio filter gets the Nielsen helper.
            radioFilter.setNielsenHelper(nielsenHelper);
            for (MediaServiceFilter filter : new MediaServiceFilter[] { radioFilter,
                    new MediaServiceEpisodeFilter(this), new MediaServiceAdBeforeStreamFilter(this),
                    new MediaServiceBreakingNewsFilter(this), new MediaServiceAlarmIntroFilter(this),
                    new MediaServiceWeatherAudioFilter(this) })
            {
                filters.put(filter.getFilterContext(), filter);
            }
            IntentFilter intentFilter = new IntentFilter(MediaPlayerService.ACTION_CLIB);
            intentFilter.addAction(MediaPlayerService.ACTION_NATIVE);
            serviceReceiver.registerReceiver(appContext, intentFilter);
        }
    }

    public void dispose()
    {
        if (mediaPlayerService != null)
        {
            // The receiver is unregistered first, then the news timer and playback stop.
            // heldEpisodes is cleared because the stops it waits for will no longer reach this
            // receiver.
            serviceReceiver.unregisterReceiver(appContext);
            stopTimerForPeriodicallyBreakingNewsUIUpdate();
            mediaPlayerService.stop(0);
            mediaPlayerService = null;
            heldEpisodes.clear();
        }
    }

    public void log(String message)
    {
        LogFactory.get().i(AudioServiceController.class, message);
    }

    public Context getAppContext()
    {
        return appContext;
    }

    /**
     * Remembers the action as the current UI state and sends it as a broadcast with the extras.
     */
    public void updateUi(String action, Bundle extras)
    {
        currentUiState = action;
        Intent intent = new Intent(action);
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        // Limited to this app's package, so only its own receivers get the UI state.
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }

    public String getCurrentUiState()
    {
        return currentUiState;
    }

    public MediaPlayerService getMediaServiceFacade()
    {
        return mediaPlayerService;
    }

    public boolean getRawIsMediaServiceAvailable()
    {
        return mediaPlayerService != null;
    }

    /**
     * This getter and the next need initialize first; before it, and after dispose, the service is
     * null.
     */
    public int getRawAudioServiceState()
    {
        return mediaPlayerService.getState();
    }

    public int getRawAudioServiceContext()
    {
        return mediaPlayerService.getContext();
    }

    public void isReadyAsync(Runnable readyListener, Handler handler)
    {
        // Nothing is awaited: the listener is posted straight to the given handler and runs on
        // that handler's next turn.
        handler.post(readyListener);
    }

    public String getCurrentServiceUrl()
    {
        return stationProfile.getStreamUrl();
    }

    public StateController getStateController()
    {
        return stateController;
    }

    // ---- radio and its start sequence

    public void playRadio()
    {
        // Each call starts the sequence again from the ad before stream, dropping any pending news
        // and the news timer.
        resetSequence();
        runNextPlay();
    }

    public void pauseRadio()
    {
        // The radio is stopped, not paused, and only while one of its contexts plays or buffers.
        if (isRadioPlaying())
        {
            mediaPlayerService.stop(0);
        }
    }

    /**
     * Plays the next step of the start sequence: the ad before stream and the breaking news when
     * the station settings name them, then the stream.
     */
    public void runNextPlay()
    {
        // Both flags are cleared first, so only the step that plays sets its own. Example: with no
        // ad URL and a news URL, a call at step 0 skips to step 1, sets step 2 and plays the news;
        // the call after it plays the stream.
        stateController.setProcessingPreRollAudio(false);
        stateController.setProcessingBreakingNews(false);
        if (startStep == 0)
        {
            startStep = 1;
            if (!TextUtils.isEmpty(stationProfile.getAdBeforeStreamUrl()))
            {
                stateController.setProcessingPreRollAudio(true);
                // Arguments as used throughout this class: URL, asset flag, play context, start
                // position, looping.
                mediaPlayerService.play(stationProfile.getAdBeforeStreamUrl(), false, 2, 0, false);
                return;
            }
        }
        if (startStep == 1)
        {
            startStep = 2;
            if (!TextUtils.isEmpty(stationProfile.getBreakingNewsUrl()))
            {
                stateController.setProcessingBreakingNews(true);
                newsToPlay = stationProfile.getBreakingNewsUrl();
                playBreakingNews();
                return;
            }
        }
        // Reached at step 2 and on any later call, so repeated calls replay the stream.
        mediaPlayerService.play(stationProfile.getStreamUrl(), false, 0, 0, false);
    }

    /**
     * Starts the sequence afresh, unless one of its steps plays now: the stop of a stream it
     * replaced may arrive after it began.
     */
    public void resetStartSequence()
    {
        // While the ad or the news holds the service, a reset would send the sequence back to step
        // 0 and replay them.
        if (!isPlayingNotRadio())
        {
            resetSequence();
        }
    }

    private void resetSequence()
    {
        startStep = 0;
        newsToPlay = null;
        breakingNewsPlaying = false;
        stateController.setProcessingPreRollAudio(false);
        stateController.setProcessingBreakingNews(false);
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
    }

    public void onPreRollAudioFinished(long time, boolean processing, boolean playNext)
    {
        log("Pre-roll audio finished at " + time);
        // The filter's value replaces the flag that runNextPlay set when the ad started.
        stateController.setProcessingPreRollAudio(processing);
        if (playNext)
        {
            runNextPlay();
        }
    }

    /**
     * Plays the news not yet played; when none is left, finishes the news step and runs the next
     * play.
     */
    public void playBreakingNews()
    {
        if (!TextUtils.isEmpty(newsToPlay))
        {
            final String url = newsToPlay;
            // Cleared before playing, so the call made when this news ends finds nothing and
            // finishes the news step.
            newsToPlay = null;
            mediaPlayerService.play(url, false, 4, 0, false);
            // The timer is stopped before posting, so only one update runnable is pending at a
            // time.
            stopTimerForPeriodicallyBreakingNewsUIUpdate();
            handler.postDelayed(newsUiUpdate, NEWS_UI_UPDATE_PERIOD);
        }
        else
        {
            // playNext is true, and startStep is already 2, so runNextPlay plays the stream.
            onBreakingNewsFinishPlaying(System.currentTimeMillis(), false, true);
        }
    }

    public void onBreakingNewsFinishPlaying(long time, boolean playing, boolean playNext)
    {
        log("Breaking news finished at " + time);
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        breakingNewsPlaying = playing;
        stateController.setProcessingBreakingNews(false);
        if (playNext)
        {
            runNextPlay();
        }
    }

    public void setBreakingNewsPlaying(boolean playing)
    {
        breakingNewsPlaying = playing;
    }

    public void stopTimerForPeriodicallyBreakingNewsUIUpdate()
    {
        handler.removeCallbacks(newsUiUpdate);
    }

    /** True while the radio, its ad before stream or its breaking news plays or buffers. */
    public boolean isRadioPlaying()
    {
        final int context = mediaPlayerService.getContext();
        final int state = mediaPlayerService.getState();
        return (context == 0 || context == 2 || context == 4) && (state == 1 || state == 2);
    }

    public boolean isRadioStopped()
    {
        return !isRadioPlaying();
    }

    public boolean isRadioInterrupted()
    {
        // Returns the same flag as isStreamInterrupt.
        return streamInterrupt;
    }

    public boolean isBuffering()
    {
        return mediaPlayerService.getState() == 2;
    }

    /** True while an ad before stream or breaking news plays or buffers. */
    public boolean isPlayingNotRadio()
    {
        final int context = mediaPlayerService.getContext();
        // Any state except 0 counts here, a paused one included, unlike isRadioPlaying, which
        // needs state 1 or 2.
        return mediaPlayerService.getState() != 0 && (context == 2 || context == 4);
    }

    public void setStreamInterrupt(boolean interrupt)
    {
        streamInterrupt = interrupt;
    }

    public boolean isStreamInterrupt()
    {
        return streamInterrupt;
    }

    // ---- episodes

    public void changeEpisodeUrl(String episodeId, String audioUrl, String preRollVideoPath)
    {
        // The old info is kept for callers comparing episodes. The pre-roll request is 4 when a
        // pre-roll path is given and 5 otherwise; only 4 is tested, by playEpisode and
        // isEpisodeAdComplete.
        previousEpisodeInfo = episodeInfo;
        episodeInfo = new EpisodeInfo(episodeId, audioUrl, preRollVideoPath,
                TextUtils.isEmpty(preRollVideoPath) ? 5 : 4);
        // The service gets the audio URL even when the pre-roll will play first.
        mediaPlayerService.setEpisodeAudioUrl(audioUrl);
    }

    /**
     * Resumes the paused episode; else plays the pre-roll, or the episode from its saved position.
     */
    public void playEpisode()
    {
        // Resuming needs the very object last passed in. Calling changeEpisodeUrl again with the
        // same ids makes a new object, so the episode then restarts from its saved position
        // instead.
        if (isEpisodeSame() && mediaPlayerService.getContext() == 1 && mediaPlayerService.getState() == 3)
        {
            mediaPlayerService.resume();
            return;
        }
        playingEpisodeInfo = episodeInfo;
        // Each play is queued, and each stop of context 1 removes the oldest entry. Example: play
        // A, then B before A's stop arrives, and the queue is [A, B]; A's stop saves under A and
        // leaves [B].
        heldEpisodes.add(episodeInfo);
        if (episodeInfo.getPrerollRequest() == 4)
        {
            // The pre-roll plays under the episode context, from the start.
            mediaPlayerService.play(episodeInfo.getPreRollPath(), false, 1, 0, false);
        }
        else
        {
            final Integer position = episodePositions.get(episodeInfo.getAudioUrl());
            // An episode with no saved position starts at 0.
            mediaPlayerService.play(episodeInfo.getAudioUrl(), false, 1, position == null ? 0 : position, false);
        }
    }

    public void pauseEpisode()
    {
        if (mediaPlayerService.getContext() == 1)
        {
            mediaPlayerService.pause();
        }
    }

    public void stopEpisode()
    {
        // Stops only when the episode context holds the service and is not already stopped.
        if (!isEpisodeStopped())
        {
            mediaPlayerService.stop(0);
        }
    }

    public boolean isEpisodePlaying()
    {
        return mediaPlayerService.getContext() == 1 && mediaPlayerService.getState() == 1;
    }

    public boolean isEpisodeStopped()
    {
        return mediaPlayerService.getContext() != 1 || mediaPlayerService.getState() == 0;
    }

    /** True when the episode the service holds is the one last given to changeEpisodeUrl. */
    public boolean isEpisodeSame()
    {
        return playingEpisodeInfo == episodeInfo;
    }

    public boolean isEpisodeAdComplete()
    {
        return episodeInfo.getPrerollRequest() != 4;
    }

    public int getEpisodePosition()
    {
        // While another context holds the service, position and duration both read 0.
        return mediaPlayerService.getContext() == 1 ? mediaPlayerService.getPosition() : 0;
    }

    public int getEpisodeDuration()
    {
        return mediaPlayerService.getContext() == 1 ? mediaPlayerService.getDuration() : 0;
    }

    public void seekPlayingPosition(int position)
    {
        if (mediaPlayerService.getContext() == 1)
        {
            mediaPlayerService.seek(position);
        }
    }

    public EpisodeInfo getEpisodeInfo()
    {
        return episodeInfo;
    }

    public EpisodeInfo getPreviousEpisodeInfo()
    {
        return previousEpisodeInfo;
    }

    /** Keeps the position under the episode whose pause or stop the service reports now. */
    public void saveLastEpisodePosition(int position)
    {
        // Needs a held episode: on an empty queue peek returns null and the call throws. A pause
        // leaves the head in place, so later pauses of the same episode overwrite its entry.
        episodePositions.put(heldEpisodes.peek().getAudioUrl(), position);
    }

    // ---- volume of the music stream

    private AudioManager getAudioManager()
    {
        return (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getVolume()
    {
        return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume)
    {
        // Clamped to the stream's range: with a maximum of 15, a value of 20 sets 15 and -3 sets
        // 0. Flag 0 shows no volume UI.
        getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC,
                Math.max(0, Math.min(volume, getMaxVolume())), 0);
    }

    public int getMaxVolume()
    {
        return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getVolumePercent()
    {
        // Integer division rounds down: a volume of 7 out of 15 gives 700 / 15 = 46.
        return getVolume() * 100 / getMaxVolume();
    }

    // ---- alarm

    public void prepareAlarm(String path, boolean isAsset, Runnable startListener)
    {
        alarmPath = path;
        alarmIsAsset = isAsset;
        // Only stored here; the receiver runs the listener when the service reports the start of
        // context 7.
        alarmStartListener = startListener;
    }

    public void setAlarmVolume(float percentVolume)
    {
        alarmVolume = percentVolume;
        // Always kept for later plays, but applied at once only while the alarm holds the service.
        if (mediaPlayerService.getContext() == 7)
        {
            mediaPlayerService.setVolume(percentVolume);
        }
    }

    public void playAlarmOnce()
    {
        playAlarm(false);
    }

    public void playAlarmLoop()
    {
        playAlarm(true);
    }

    private void playAlarm(boolean looping)
    {
        // Without a path, as before prepareAlarm or after shutdownAlarm, nothing plays.
        if (alarmPath != null)
        {
            mediaPlayerService.setVolume(alarmVolume);
            mediaPlayerService.play(alarmPath, alarmIsAsset, 7, 0, looping);
        }
    }

    public void stopPlayAlarm()
    {
        if (mediaPlayerService.getContext() == 7 && mediaPlayerService.getState() != 0)
        {
            mediaPlayerService.stop(0);
        }
    }

    public void shutdownAlarm()
    {
        stopPlayAlarm();
        alarmPath = null;
        alarmStartListener = null;
        // Service volume goes back to full so later radio or episode plays do not keep the alarm
        // level; alarmVolume keeps its value for the next alarm.
        mediaPlayerService.setVolume(1f);
    }

    /** After the alarm intro, played to its end or failed, the radio starts. */
    public void continueAlarmIntro(boolean error)
    {
        log("Alarm intro finished, error: " + error);
        mediaPlayerService.setVolume(1f);
        // The error is only logged; either way the radio sequence starts from its first step.
        playRadio();
    }

    // ---- weather audio

    public boolean isWeatherAudioPlay()
    {
        return mediaPlayerService.getContext() == 6 && mediaPlayerService.getState() != 0;
    }

    /**
     * Fetches the weather audio for the last known location, hands the listener a snapshot of what
     * plays (the play context, or null) and plays the weather audio.
     */
    public void startWeatherAudio(final WeatherAudioListener listener)
    {
        // Stored before the location check, so getWeatherAudioListener returns this listener even
        // when the request never runs.
        weatherAudioListener = listener;
        final LocationPair location = locationProvider.getLatestLocationPair();
        if (location == null)
        {
            listener.onFailReceiveLocation();
            return;
        }
        final String url = stationProfile.getWeatherUrl();
        // A URL without '?' gets '?lat=…&lon=…' appended, and one that already has a query gets
        // '&lat=…&lon=…'.
        mirabexHttpUtils.getWeatherAudio(url + (url.contains("?") ? "&" : "?") + "lat=" + location.getLatitude()
                + "&lon=" + location.getLongitude(), new HandlerWrapper(appContext, handler, null),
                new DataCallback<WeatherAudio>()
                {
                    public void onReady(WeatherAudio data)
                    {
                        // A reply that carries an error id goes to the listener, and nothing
                        // plays.
                        if (!TextUtils.isEmpty(data.getErrorMessageId()))
                        {
                            listener.onErrorFromService(data.getErrorMessageId());
                            return;
                        }
                        final int state = mediaPlayerService.getState();
                        // Only a playing or buffering service is recorded. A paused episode or a
                        // stopped service gives null, and restoreCurrent then resumes nothing.
                        listener.setStoredAudioServiceState(state == 1 || state == 2
                                ? Integer.valueOf(mediaPlayerService.getContext()) : null);
                        // Set before continuePlayAudioWeather, which reads it without a null
                        // check.
                        weatherAudio = data;
                        continuePlayAudioWeather();
                    }

                    public void onError(Exception e)
                    {
                        // Request errors and timeouts both report as a failed weather fetch.
                        listener.onFailReceiveWeather();
                    }

                    public void onTimeout(SocketTimeoutException e)
                    {
                        listener.onFailReceiveWeather();
                    }
                });
    }

    public WeatherAudio getWeatherAudio()
    {
        return weatherAudio;
    }

    public WeatherAudioListener getWeatherAudioListener()
    {
        return weatherAudioListener;
    }

    /**
     * Plays the next of the lead, the forecast and the pre-roll audio; when none is left, tells the
     * listener the audio stopped.
     */
    public void continuePlayAudioWeather()
    {
        // Each part is marked started when tried, even with an empty URL, so every call moves past
        // it. Example: with an empty lead and both forecast and pre-roll set, the first call plays
        // the forecast, the next plays the pre-roll, and the third tells the listener the audio
        // stopped.
        String next = null;
        if (!weatherAudio.isLeadAudioStarted())
        {
            weatherAudio.setLeadAudioStarted(true);
            next = weatherAudio.getLeadAudioUrl();
        }
        if (TextUtils.isEmpty(next) && !weatherAudio.isForecastAudioStarted())
        {
            weatherAudio.setForecastAudioStarted(true);
            next = weatherAudio.getForecastAudioUrl();
        }
        if (TextUtils.isEmpty(next) && !weatherAudio.isPreRollAudioStarted())
        {
            weatherAudio.setPreRollAudioStarted(true);
            next = weatherAudio.getPreRollAudioUrl();
        }
        if (!TextUtils.isEmpty(next))
        {
            mediaPlayerService.play(next, false, 6, 0, false);
        }
        else if (weatherAudioListener != null)
        {
            weatherAudioListener.onAudioStopped();
        }
    }

    /**
     * Ends the weather audio and resumes what the snapshot held: the radio or the episode.
     */
    public void restoreCurrent(Object storedState)
    {
        // Weather audio is stopped only while it holds the service; weatherAudio is cleared either
        // way.
        if (isWeatherAudioPlay())
        {
            mediaPlayerService.stop(0);
        }
        weatherAudio = null;
        if (storedState instanceof Integer)
        {
            final int context = (Integer) storedState;
            if (context == 1)
            {
                // The service now holds the weather context or none, so playEpisode does not
                // resume here; it plays the current episode from its saved position, or its
                // pre-roll.
                playEpisode();
            }
            else if (context == 0 || context == 2 || context == 4)
            {
                // The radio restarts its whole sequence, the ad before stream and the breaking
                // news included.
                playRadio();
            }
        }
    }
}
