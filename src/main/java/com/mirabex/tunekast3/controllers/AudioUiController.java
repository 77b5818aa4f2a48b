/*
 * Keeps the radio and episode player widgets in step with one shared audio service controller, and
 * sends their taps and touches to it. A broadcast receiver turns player actions into UI updates,
 * and each update loops over every registered radio or episode ViewContainer. Screens register and
 * drop their root views through the add and remove methods. Background Timers and a worker thread
 * post their view changes onto the main-looper handler created in initialize, so initialize must
 * run before views are added; dispose undoes it. Volume, mute, seek and hold-to-skip state live in
 * fields that listeners and timers share.
 */
package com.mirabex.tunekast3.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Guice binds one shared instance, so every screen that injects it adds views to the same two maps
 * and shares the same timers and mute state.
 */
@Singleton
public class AudioUiController implements ClosableEntity, ObjectManager.ManagedObject
{

    /**
     * Boolean extra key read only on PAUSE_EPISODE and STOP_EPISODE. True disables the seek bar,
     * both skip buttons and the time labels; false enables them.
     */
    public static final String       EXTRA_EPISODE_HIDE_TRACK     = "EPISODE_HIDE_TRACK";
    /**
     * The action strings below are the broadcast actions registered in getIntentFilter. They are
     * also the state keys passed to updateRadioUi and updateEpisodeUi.
     */
    public static final String       BUFFERING_RADIO              = "com.mirabex.KCBQAMAudioUiController.BufferingRadio";
    public static final String       BUFFERING_EPISODE            = "com.mirabex.KCBQAMAudioUiController.BufferingEpisode";
    public static final String       PLAY_EPISODE                 = "com.mirabex.KCBQAMAudioUiController.PlayEpisode";
    public static final String       RESUME_EPISODE               = "com.mirabex.KCBQAMAudioUiController.ResumeEpisode";
    public static final String       PAUSE_EPISODE                = "com.mirabex.KCBQAMAudioUiController.PauseEpisode";
    public static final String       PLAY_RADIO                   = "com.mirabex.KCBQAMAudioUiController.PlayRadio";
    public static final String       PAUSE_RADIO                  = "com.mirabex.KCBQAMAudioUiController.PauseRadio";
    public static final String       STOP_EPISODE                   = "com.mirabex.KCBQAMAudioUiController.StoppedEpisode";
    
    public static final String       STREAM_ERROR                 = "com.mirabex.KCBQAMAudioUiController.StreamError";
    public static final String       RECONNECTED_STREAM           = "com.mirabex.KCBQAMAudioUiController.ReconnectedStream";
    public static final String       EPISODE_INFO                 = "com.mirabex.KCBQAMAudioUiController.EpisodeInfo";
    /**
     * Broadcasts carrying MediaPlayerService.BUFFER_PERCENT as an int. The stream one drives the
     * radio percent label; the episode one drives the seek bar's secondary progress.
     */
    public static final String       BUFFERING_STREAM_PERCENT     = "com.mirabex.KCBQAMAudioUiController.BufferingStreamPercent";
    public static final String       BUFFERING_EPISODE_PERCENT    = "com.mirabex.KCBQAMAudioUiController.BufferingEpisodePercent";

    /**
     * Tick period of the hold-to-skip counter in milliseconds. It is also the margin kept from the
     * end, so a previewed skip position never passes duration minus one second.
     */
    private static final int         COUNTING_TIMER_PERIOD        = 1000;
    /**
     * Refresh period of the episode seek bar position, in milliseconds.
     */
    private static final int         TIMER_PERIOD                 = 1000;

    /**
     * Set while a skip button is held, so the position timer stops overwriting the seek bar. It is
     * read and written under the lock on this.
     */
    private boolean                  stopAutoRefreshSeekBar       = false;
    private boolean                  inited                       = false;
    /**
     * Posts work onto the main looper. It is created in initialize and disposed in dispose, and
     * every timer and worker post goes through it.
     */
    private HandlerWrapper           handlerWrapper;
    /**
     * Holds the application context rather than the caller's context, so this singleton keeps no
     * screen alive.
     */
    private Context                  appContext;

    /**
     * Volume saved by the mute buttons; -1 means not muted by them. For example, at volume 8 a tap
     * stores 8 and sets 0, and the next tap restores 8 and resets this to -1.
     */
    private int                      beforeMuteSoundLevel         = -1;
    /**
     * Copied from the last addEpisodePlayerView call and read by tryToSeekOn.
     */
    private boolean                  isLocal                      = false;

    /**
     * Exists only between a skip button's press and its release or cancel, while it moves
     * currentPosition.
     */
    private Timer                    countingTimer;
    
    /**
     * Polls the episode position each second, from a PLAY_EPISODE broadcast until STOP_EPISODE or
     * dispose.
     */
    private Timer                    positionTimer;
    
    /**
     * One-shot five-second timer that closes open volume menus by clicking their backdrop.
     */
    private Timer                    closeVolumeMenuTimer;

    /**
     * Position previewed while a skip button is held, in milliseconds. On release the player seeks
     * to it.
     */
    private int                      currentPosition;

    /**
     * Step added to currentPosition on each counting tick: 30000 for forward, -30000 for rewind.
     */
    private int                      currentDelta;

    /**
     * Radio player widgets keyed by their root ViewGroup. Adding the same root again replaces its
     * container.
     */
    private Map<ViewGroup, ViewContainer> radioViewContainers = new HashMap<ViewGroup, ViewContainer>();

    /**
     * Episode player widgets keyed by root. Every episode update and the track-state toggle
     * iterate over all of them.
     */
    private Map<ViewGroup, ViewContainer> episodeViewContainers = new HashMap<ViewGroup, ViewContainer>();

    /**
     * False after initialize and true after dispose; returned by isClosed.
     */
    private boolean                  isClosed;

    @Inject
    private AudioServiceController   audioServiceController;

    /**
     * Receives the buffer percent carried by BUFFERING_EPISODE_PERCENT broadcasts while an episode
     * is playing.
     */
    private volatile int             maxAllowedPosition;

    /**
     * Polls the volume every 500 ms, so the seek bar and percent label follow volume changes made
     * outside these widgets.
     */
    private Timer audioUpdateTimer;

    @Inject
    private UiCalculations           uiCalculations;

    @Inject
    private StorageDAO storageDAO;
    
    /**
     * Lets only one reconnect dialog be queued at a time. It uses its own lock, so dialog gating
     * never waits on the lock that the UI update methods hold.
     */
    private boolean isMessageShowing = false;
    private Object messageBoxLocker = new Object();
    @Inject
    private ImageLoader imageLoader;
    
    /**
     * Turns player broadcasts into UI updates. Radio and episode share one service, so starting or
     * buffering one side also switches the other side's widgets to their paused look.
     */
    private TunekastReceiver         audioServiceReceiver = new TunekastReceiver()
                                                          {
                                                              @Override
                                                              public void onReceive(Context context,
                                                                      Intent intent)
                                                              {
                                                                  final String intentAction = intent
                                                                          .getAction();

                                                                  if (BUFFERING_RADIO
                                                                          .equals(intentAction))
                                                                  {                                                                      
                                                                      // Radio buffering shows the spinner on radio widgets
                                                                      // and the play icon on episode widgets. The extras
                                                                      // may also toggle the episode track controls.
                                                                      updateRadioUi(BUFFERING_RADIO);
                                                                      updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
                                                                  }
                                                                  else if (BUFFERING_EPISODE
                                                                          .equalsIgnoreCase(intentAction))
                                                                  {
                                                                      updateEpisodeUi(BUFFERING_EPISODE, intent.getExtras());
                                                                      updateRadioUi(PAUSE_RADIO);
                                                                  }
                                                                  else if (BUFFERING_EPISODE_PERCENT
                                                                          .equalsIgnoreCase(intentAction))
                                                                  {
                                                                      // Buffer reports are applied only while an episode
                                                                      // is playing; otherwise the broadcast is ignored.
                                                                      if (audioServiceController.isEpisodePlaying())
                                                                      {                                                                          
                                                                          final Bundle extras = intent.getExtras();
                                                                          if (extras != null)
                                                                          {
                                                                              int bufferPercent = extras.getInt(MediaPlayerService.BUFFER_PERCENT);
                                                                              maxAllowedPosition = bufferPercent;
                                                                              // Secondary progress is in milliseconds and uses
                                                                              // integer math. For example, a 125000 ms episode at
                                                                              // 40% gives 125000 / 100 = 1250, times 40 = 50000.
                                                                              updateProgressBuffer(audioServiceController.getEpisodeDuration() / 100 * bufferPercent);
                                                                          }
                                                                      }
                                                                  }
                                                                  else if (BUFFERING_STREAM_PERCENT
                                                                          .equalsIgnoreCase(intentAction))
                                                                  {
                                                                      // A missing extra counts as 0%. updateStreamProgress
                                                                      // then clamps the value to 0..100.
                                                                      int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
                                                                      updateStreamProgress(percent);
                                                                  }
                                                                  else if (PLAY_RADIO
                                                                          .equalsIgnoreCase(intentAction))
                                                                  {
                                                                      updateRadioUi(PLAY_RADIO);
                                                                      updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
                                                                  }
                                                                  else if (PAUSE_RADIO
                                                                          .equalsIgnoreCase(intentAction))
                                                                  {
                                                                      // A radio pause also clears the seek bar and time
                                                                      // labels of every episode container.
                                                                      resetEpisodeProgress();
                                                                      updateRadioUi(PAUSE_RADIO);
                                                                  }
                                                                  else if (PLAY_EPISODE
                                                                          .equalsIgnoreCase(intentAction))
                                                                  {
                                                                      // The position timer restarts first, then the
                                                                      // maximum and labels are set from the service, and
                                                                      // only then do the icons switch to pause.
                                                                      startPositionTimer();
                                                                      initializeEpisodeInfoIndicators();
                                                                      updateEpisodeUi(PLAY_EPISODE, intent.getExtras());                                                                      
                                                                      updateRadioUi(PAUSE_RADIO);
                                                                  }
                                                                  else if (RESUME_EPISODE
                                                                          .equalsIgnoreCase(intentAction))
                                                                  {
                                                                      updateEpisodeUi(RESUME_EPISODE, intent.getExtras());
                                                                      updateRadioUi(PAUSE_RADIO);
                                                                  }
                                                                  else if (PAUSE_EPISODE
                                                                          .equalsIgnoreCase(intentAction))
                                                                  {
                                                                      updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
                                                                  }
                                                                  else if (STOP_EPISODE
                                                                          .equalsIgnoreCase(intentAction))
                                                                  {
                                                                      // Stopping the timer before the reset keeps new
                                                                      // position ticks from refilling the bar. A tick that
                                                                      // was already posted may still run.
                                                                      stopPositionTimer();
                                                                      resetEpisodeProgress();
                                                                      updateEpisodeUi(STOP_EPISODE, intent.getExtras());
                                                                  }                                                                 
                                                                  else if (RECONNECTED_STREAM
                                                                          .equalsIgnoreCase(intentAction))
                                                                  {
                                                                      // Shown as a dialog anchored to the radio widgets,
                                                                      // and only when no earlier one is still open.
                                                                      showErrorMessage(appContext.getString(R.string.stream_reconnected));
                                                                  }                                                                  
                                                              }

                                                          };

    @Override
    public void configure(Context context, Object param)
    {
        audioServiceController.configure(context, param);
    }
    
    /**
     * Runs once until dispose. It keeps the application context, creates the main-looper handler,
     * registers the receiver and starts volume polling. A second call before dispose does nothing,
     * so its displayMode is ignored.
     */
    @Override
    public void initialize(final Context context, int displayMode)
    {
        if (!inited)
        {
            appContext = context.getApplicationContext();
            isClosed = false;
            audioServiceController.initialize(appContext, displayMode);
            // Must exist before startVolumeUpdateTimer, whose first tick fires at once and posts
            // through this handler.
            handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);
            audioServiceReceiver.registerReceiver(appContext, getIntentFilter());
            startVolumeUpdateTimer();
            inited = true;
        }
    }

    /**
     * Redraws only the radio widgets from the service's current state: playing while buffering
     * gives the spinner, playing otherwise gives the pulsing play view, and anything else gives
     * the paused view.
     */
    public void updateViewAfterResume()
    {
        if (audioServiceController.isRadioPlaying())
        {
            if (audioServiceController.isBuffering())
            {
                updateRadioUi(BUFFERING_RADIO);
            }
            else
            {
                updateRadioUi(PLAY_RADIO);
            }
        }
        else
        {
            updateRadioUi(PAUSE_RADIO);
        }
    }

    @Override
    public boolean isInitialized()
    {
        return inited;
    }

    /**
     * Acts only when initialized; afterwards initialize can run again. Registered views are
     * forgotten, so screens must add them again, and all four timers are cancelled.
     */
    @Override
    public void dispose()
    {
        if (inited)
        {
            inited = false;
            audioServiceController.dispose();
            isClosed = true;
            handlerWrapper.dispose();
            audioServiceReceiver.unregisterReceiver(appContext);
            radioViewContainers.clear();
            episodeViewContainers.clear();
            cancelVolumeUpdateTimer();
            cancelCloseVolumeMenuTimer();
            stopCountingTimer();
            stopPositionTimer();
        }
    }

    public void onPlayRadio()
    {
        audioServiceController.playRadio();
    }

    public void onPauseRadio()
    {
        audioServiceController.pauseRadio();
    }

    public void onPlayEpisode()
    {
        audioServiceController.playEpisode();
    }
    
    
    /**
     * The alarm methods below only delegate to the service controller and touch no registered
     * widget.
     */
    public void prepareAlarm(String alarmPath, boolean isAsset, Runnable alarmStartListener)
    {
        audioServiceController.prepareAlarm(alarmPath, isAsset, alarmStartListener);
    }
    
    public void setAlarmVolume(float percentVolume)
    {
        audioServiceController.setAlarmVolume(percentVolume);
    }
    
    public void playAlarmOnce()
    {
        audioServiceController.playAlarmOnce();
    }
    
    public void playAlarmLoop()
    {
        audioServiceController.playAlarmLoop();
    }
    
    public void stopPlayAlarm()
    {
        audioServiceController.stopPlayAlarm();
    }
    
    public void shutdownAlarm()
    {
        audioServiceController.shutdownAlarm();
    }

    /**
     * Loads the episode into the service first, so the following playEpisode call starts this
     * episode.
     */
    public void onPlayEpisode(String episodeId, String audioUrl, String preRollVideoPath)
    {
        audioServiceController.changeEpisodeUrl(episodeId, audioUrl, preRollVideoPath);
        audioServiceController.playEpisode();
    }

    public void onPauseEpisode()
    {
        audioServiceController.pauseEpisode();
    }

    /**
     * Replaces any container already stored for the same root. rootLayout supplies the volume menu
     * views, which are looked up there rather than in the player view.
     */
    public void addRadioPlayerView(ViewGroup view, ViewGroup rootLayout)
    {
        synchronized (this)
        {
            radioViewContainers.put(view, createStreamViewContainer(view, rootLayout));
        }
    }

    /**
     * Removes the container for this root. An unknown or null root is only logged and leaves the
     * map unchanged.
     */
    public void removeRadioPlayerView(ViewGroup view)
    {
        synchronized (this)
        {
            if (radioViewContainers != null)
            {
                ViewContainer viewContainer = radioViewContainers.get(view);
                if (viewContainer != null)
                {
                    radioViewContainers.remove(view);
                }
                else
                {
                    LogFactory.get().e(
                            AudioUiController.class,
                            "ViewContainer not found! "
                                    + (view == null ? "null" : view.toString()));
                }
            }
        }
    }

    /**
     * Chooses the widget setup by comparing this episode with the service's current one. The same
     * id in the episode context gets a container bound to the live player. A different id gets a
     * placeholder whose button takes over the player. No episode context loads this episode into
     * the service at once. Every branch disables the track controls of all episode containers
     * while the episode ad is not complete.
     */
    public ViewContainer addEpisodePlayerView(ViewGroup view, String id, String url,
            String preRollVideoPath, boolean local)
    {
        isLocal = local;
        // Ids are compared with the service's current audio URL, ignoring case. An empty value on
        // either side never matches.
        final String currentId = audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl();
        final int playerState = audioServiceController.getRawAudioServiceState();
        final int playerContext = audioServiceController.getRawAudioServiceContext();
        
        // context 1 is the episode (podcast) context
        final boolean playingContext = playerContext == 1; 
        
        // State 3 in the episode context is handled as paused.
        final boolean paused = playingContext && playerState == 3; 
        
        final boolean playingMediaService = playerContext == 1 && 
                !TextUtils.isEmpty(currentId) &&
                !TextUtils.isEmpty(id) &&
                currentId.equalsIgnoreCase(id);
        
        if (playingContext)
        {
            // state 1 is playing, state 2 is buffering
            if (playerState == 1 || playerState == 2)
            {
                // Same episode playing or buffering: the new widgets read duration and position
                // from the service and show the matching icon state.
                if (playingMediaService)
                {
                    String state;
                    if(playerState == 2)
                    {
                        state = AudioUiController.BUFFERING_EPISODE;
                    }
                    else
                    {
                        state = AudioUiController.PLAY_EPISODE;
                    }
                    ViewContainer viewContainer = createEpisodeViewContainerForCurrent(view);
                    episodeViewContainers.put(view, viewContainer);
                    if (!audioServiceController.isEpisodeAdComplete())
                    {
                        episodeChangePlayerTrackState(false);
                    }
                    updateEpisodeUi(state, null);
                    return viewContainer;
                }
                
                // Another episode is active, so a placeholder is registered whose button loads and
                // plays this episode when tapped.
                ViewContainer viewContainer = createEpisodeViewContainerForOther(view, true , id, url, preRollVideoPath);
                episodeViewContainers.put(view, viewContainer);
                if (!audioServiceController.isEpisodeAdComplete())
                {
                    episodeChangePlayerTrackState(false);
                }
                return viewContainer;
            }
            else if (paused)
            {
                if (playingMediaService)
                {
                    // Same paused episode: the widgets are bound to the live player and show the
                    // play icon.
                    ViewContainer viewContainer = createEpisodeViewContainerForCurrent(view);
                    episodeViewContainers.put(view, viewContainer);
                    updateEpisodeUi(PAUSE_EPISODE, null);
                    if (!audioServiceController.isEpisodeAdComplete())
                    {
                        episodeChangePlayerTrackState(false);
                    }
                    return viewContainer;
                }
                
                ViewContainer viewContainer = createEpisodeViewContainerForOther(view, false, id, url, preRollVideoPath);
                episodeViewContainers.put(view, viewContainer);
                if (!audioServiceController.isEpisodeAdComplete())
                {
                    episodeChangePlayerTrackState(false);
                }
                return viewContainer;
            }
            
            // Episode context in any other state is handled like another episode, with a
            // placeholder.
            ViewContainer viewContainer = createEpisodeViewContainerForOther(view, false, id, url, preRollVideoPath);
            episodeViewContainers.put(view, viewContainer);
            if (!audioServiceController.isEpisodeAdComplete())
            {
                episodeChangePlayerTrackState(false);
            }
            return viewContainer;
        }
        else
        {
            // No episode context: this episode is loaded into the service now, so the full player
            // is wired without a placeholder.
            audioServiceController.changeEpisodeUrl(id, url, preRollVideoPath);
            synchronized (this)
            {
                ViewContainer viewContainer = createEpisodeViewContainer(view);
                episodeViewContainers.put(view, viewContainer);
                if (!audioServiceController.isEpisodeAdComplete())
                {
                    episodeChangePlayerTrackState(false);
                }
                return viewContainer;
            }
        }
    }

    /**
     * Also called from a placeholder's button just before a full container replaces it for the
     * same root. An unknown root is only logged.
     */
    public void removeEpisodePlayerView(ViewGroup view)
    {
        synchronized (this)
        {
            if (episodeViewContainers != null)
            {
                ViewContainer viewContainer = episodeViewContainers.get(view);
                if (viewContainer != null)
                {
                    episodeViewContainers.remove(view);
                }
                else
                {
                    LogFactory.get().e(
                            AudioUiController.class,
                            "ViewContainer not found! "
                                    + (view == null ? "null" : view.toString()));
                }
            }
        }
    }
    
    /**
     * Restarts the radio only when the service reports it was interrupted; otherwise does nothing.
     */
    public void playInterruptedRadio()
    {
        if(audioServiceController.isRadioInterrupted())
        {
            onPlayRadio();
        }
    }
    
    public boolean isRadioStopped()
    {
        return audioServiceController.isRadioStopped();
    }
    
    public boolean isEpisodeStopped()
    {
        return audioServiceController.isEpisodeStopped();
    }
    
    public int getRawAudioServiceState()
    {
        return audioServiceController.getRawAudioServiceState();
    }

    public void stopEpisode()
    {
        audioServiceController.stopEpisode();
    }
    
    /**
     * Lets callers show the radio spinner or paused view without waiting for a broadcast.
     */
    public void displayRadioWaiting()
	{
		updateRadioUi(BUFFERING_RADIO);
	}
	
	public void displayRadioStopped()
	{
		updateRadioUi(PAUSE_RADIO);
	}

    /**
     * Wires the radio buttons and the volume bar for one root view. The volume menu views come
     * from rootLayout.
     */
    private ViewContainer createStreamViewContainer(View rootView, ViewGroup rootLayout)
    {
        ViewContainer viewContainer = new ViewContainer(rootView);
        initializeStreamButton(viewContainer, rootLayout);
        initializeVolumeBar(viewContainer);
        return viewContainer;
    }

    /**
     * Container for the episode the service already holds. Its seek bar starts at the service's
     * position rather than at zero.
     */
    private ViewContainer createEpisodeViewContainerForCurrent(ViewGroup rootView)
    {
        ViewContainer viewContainer = new ViewContainer(rootView);
        initializeEpisodePlayButtonForCurrent(viewContainer);
        initializeEpisodeForwardButton(viewContainer);
        initializeEpisodeBackButton(viewContainer);
        initializeEpisodeProgressBarForCurrent(viewContainer);
        return viewContainer;
    }

    /**
     * Full container for an episode just loaded into the service. resetEpisodeProgress runs after
     * wiring and clears the seek bar and labels of every episode container, not only this one.
     */
    private ViewContainer createEpisodeViewContainer(View rootView)
    {
        ViewContainer viewContainer = new ViewContainer(rootView);
        initializeEpisodePlayButton(viewContainer);
        initializeEpisodeForwardButton(viewContainer);
        initializeEpisodeBackButton(viewContainer);
        initializeEpisodeProgressBar(viewContainer);
        resetEpisodeProgress();
        return viewContainer;
    }

    /**
     * Placeholder container: only the play button works, both skip buttons lose their touch
     * listeners, and the seek bar is emptied. Each clear is wrapped separately, so a failure on
     * one button does not stop the other from being cleared.
     */
    private ViewContainer createEpisodeViewContainerForOther(final ViewGroup viewToRemove, final boolean isPlay,
            final String id, final String url, final String preRollVideoPath)
    {
        ViewContainer viewContainer = new ViewContainer(viewToRemove);
        initializeEpisodePlayButtonEpisodeOther(viewToRemove, viewContainer, isPlay, id, url, preRollVideoPath);
        try
        {
            viewToRemove.findViewById(R.id.episode_rewind_button).setOnTouchListener(null);
        }
        catch (Throwable e)
        {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", e);
        }
        try
        {
            viewToRemove.findViewById(R.id.episode_forward_button).setOnTouchListener(null);
        }
        catch (Throwable e)
        {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", e);
        }
        initializeEpisodeProgressBarForOther(viewContainer);
        return viewContainer;
    }

    /**
     * Wires every radio control: the play and pause toggles, taps on the connecting states that
     * pause the radio, the menu and share broadcasts, mute, and the slide-up volume menu. It then
     * starts the station logo load and the sizing.
     */
    private void initializeStreamButton(final ViewContainer viewContainer, final ViewGroup rootLayout)
    {
        // The play and pause buttons share one toggle, decided by the service's current state
        // rather than by which button was tapped.
        viewContainer.getView(R.id.play_image_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (audioServiceController.isRadioPlaying())
                {
                    onPauseRadio();
                }
                else
                {
                    onPlayRadio();
                }
            }
        });
        viewContainer.getView(R.id.pause_image_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (audioServiceController.isRadioPlaying())
                {
                    onPauseRadio();
                }
                else
                {
                    onPlayRadio();
                }
            }
        });
        
        // Tapping any connecting or buffering indicator pauses the radio.
        View.OnClickListener connectingClickListener = new View.OnClickListener() 
        {
            
            public void onClick(View v)
            {
                audioServiceController.pauseRadio();
            }
        };
        viewContainer.getView(R.id.connect_image_button).setOnClickListener(connectingClickListener);
        viewContainer.getView(R.id.buffering_image_button).setOnClickListener(connectingClickListener);
        viewContainer.getView(R.id.buffering_text_view).setOnClickListener(connectingClickListener);
        
        ((ImageView)viewContainer.getView(R.id.play_image_view_background)).setAlpha(128);

        // Menu and share taps are broadcast with a text extra on the application context instead
        // of being handled in this class.
        viewContainer.getView(R.id.menu_image_view).setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.KCBQAM.menuItemClicked");
                intent.putExtra("com.mirabex.KCBQAM.menuItemExtras", "Open menu");
                appContext.sendBroadcast(intent);
            }
        });

        viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        if (beforeMuteSoundLevel == -1)
                        {
                            beforeMuteSoundLevel = audioServiceController.getVolume();
                            audioServiceController.setVolume(0);
                        }
                        else
                        {
                            audioServiceController.setVolume(beforeMuteSoundLevel);
                            beforeMuteSoundLevel = -1;
                        }
                        checkSoundMute((ImageView) v);
                    }
                });

        // Toggles mute through beforeMuteSoundLevel and then refreshes only the tapped icon. The
        // other icon catches up when the volume poll moves the seek bar, because that bar's
        // listener checks both icons.
        View.OnClickListener muteListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (beforeMuteSoundLevel == -1)
                {
                    beforeMuteSoundLevel = audioServiceController.getVolume();
                    audioServiceController.setVolume(0);
                }
                else
                {
                    audioServiceController.setVolume(beforeMuteSoundLevel);
                    beforeMuteSoundLevel = -1;
                }
                checkSoundMute((ImageView) v);
            }
        };

        viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(muteListener);
        viewContainer.getView(R.id.bottom_mute_image_view).setOnClickListener(muteListener);

        viewContainer.getView(R.id.bottom_share_image_view).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.KCBQAM.menuItemClicked");
                intent.putExtra("com.mirabex.KCBQAM.menuItemExtras", "Share");
                appContext.sendBroadcast(intent);
            }
        });

        // The volume menu and its clickable backdrop are looked up in rootLayout, so everything
        // inside that layout shares one menu.
        final RelativeLayout volumeMenuLayout = (RelativeLayout) rootLayout
                .findViewById(R.id.volume_bar_layout);
        final RelativeLayout volumeMenuBackgroundLayout = (RelativeLayout) rootLayout
                .findViewById(R.id.main_volume_menu_clickable);

        final Animation showVolumeBarAnim = AnimationUtils.loadAnimation(appContext,
                R.anim.volume_bar_show);
        final Animation hideVolumeBarAnim = AnimationUtils.loadAnimation(appContext,
                R.anim.volume_bar_hide);

        // Shows the menu and sizes the backdrop to fill the space above it. measure(0, 0) asks for
        // the menu's natural height; for example, a 1920 px root with a 300 px menu gives a 1620
        // px backdrop. rootLayout must already be measured, or its height reads as 0.
        View.OnClickListener openVolumeMenu = new View.OnClickListener()
        {
            public void onClick(View v)
            {

                volumeMenuLayout.setVisibility(View.VISIBLE);
                volumeMenuBackgroundLayout.setVisibility(View.VISIBLE);

                volumeMenuLayout.measure(0, 0);
                
                int volumeHeight = volumeMenuLayout.getMeasuredHeight();
                int screenHeight = rootLayout.getMeasuredHeight();
                int clickableBackgroundHeight = screenHeight - volumeHeight;
                
                ViewGroup.LayoutParams lp = volumeMenuBackgroundLayout.getLayoutParams();
                lp.height = clickableBackgroundHeight;
                volumeMenuBackgroundLayout.setLayoutParams(lp);
                
                volumeMenuLayout.startAnimation(showVolumeBarAnim);
            }
        };

        viewContainer.getView(R.id.bottom_volume_menu_image_view).setOnClickListener(openVolumeMenu);
        viewContainer.getView(R.id.bottom_volume_menu_text_view).setOnClickListener(openVolumeMenu);
        // The backdrop is stored as the button's tag, so the close timer can find it and click it,
        // reusing the hide path below.
        viewContainer.getView(R.id.bottom_volume_menu_image_view).setTag(volumeMenuBackgroundLayout);
        
        // hide on background clicked
        volumeMenuBackgroundLayout
                .setOnClickListener(new View.OnClickListener()
                {
                    // Hides the backdrop, cancels any pending auto-close, and plays the hide
                    // animation on the menu as it is set GONE.
                    public void onClick(View v)
                    {
                        volumeMenuBackgroundLayout.setVisibility(View.GONE);
                        cancelCloseVolumeMenuTimer();
                        volumeMenuLayout.startAnimation(hideVolumeBarAnim);
                        volumeMenuLayout.setVisibility(View.GONE);

                    }
                });

        // The five-second auto-close starts only once the show animation has finished.
        showVolumeBarAnim.setAnimationListener(new AnimationEndAdapter()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                startCloseVolumeMenuTimer();
            }
        });
        hideVolumeBarAnim.setAnimationListener(new AnimationEndAdapter()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                
            }
        });
        
        // Logo loading runs on a worker thread and finishes later; sizing is applied right away.
        initializeStationButton(viewContainer);
        
        initializePlayerSizes(viewContainer);
    }

    /**
     * Hands each player view to uiCalculations with a key. Some calls pass the container with a
     * view id; others pass one view with a shared key such as ui_player_button_size.
     */
    private void initializePlayerSizes(ViewContainer viewContainer)
    {
        uiCalculations.setup(R.id.main_player, viewContainer);
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.player_button_frame_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.pause_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.loading_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_image_view_background));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_image_view));
        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.play_image_button));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.pause_image_button_background));
        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.pause_image_button));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.loading_image_view));
        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.connect_image_button));
        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.buffering_image_button));
        uiCalculations.setup(R.id.ui_player_top_buffering_margin, viewContainer.getView(R.id.buffering_text_view));
        
        uiCalculations.setup(R.id.menu_image_view, viewContainer);
        uiCalculations.setup(R.id.bottom_share_image_view, viewContainer);
        uiCalculations.setup(R.id.volume_bar_mute_image_view, viewContainer);
        uiCalculations.setup(R.id.bottom_mute_image_view, viewContainer);
        uiCalculations.setup(R.id.bottom_mute_image_view, viewContainer.getView(R.id.volume_bar_mute_image_view));
        uiCalculations.setup(R.id.volume_bar_player_seekbar, viewContainer);
        uiCalculations.setup(R.id.bottom_volume_controls_layout, viewContainer);
        uiCalculations.setup(R.id.bottom_volume_menu_image_view, viewContainer);
        uiCalculations.setup(R.id.ui_player_bottom_layout_size, viewContainer.getView(R.id.volume_bar_layout));
        uiCalculations.setup(R.id.ui_player_bottom_layout_size, viewContainer.getView(R.id.bottom_controls_layout));
        uiCalculations.setup(R.id.station_image_view, viewContainer);
    }

    /**
     * Reads the stored station profile off the main thread. With no profile, neither a logo nor a
     * click handler is set. The click listener is attached on the main thread and broadcasts the
     * station web site URL.
     */
    private void initializeStationButton(final ViewContainer viewContainer)
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                final StationProfile stationProfile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
                if(stationProfile != null)
                {
                    // loadLogoImage is called from this worker thread and posts the bitmap back to
                    // the main thread itself.
                    loadLogoImage(viewContainer, stationProfile.getLogoUrl(), stationProfile.getLogoMd5());
                    handlerWrapper.post(new Runnable()
                    {
                        public void run()
                        {
                            viewContainer.getView(R.id.station_image_view).setOnClickListener(new View.OnClickListener()
                            {    
                                public void onClick(View v)
                                {
                                    Intent intent = new Intent();
                                    intent.setAction("com.mirabex.KCBQAM.sliderOrCurrentMasterItemClicked");
                                    intent.putExtra("action_type", "web1");
                                    intent.putExtra("action_url", stationProfile.getWebSiteUrl());
                                    appContext.sendBroadcast(intent);
                                }
                            });    
                        }
                    });
                }
            }
        });
        thread.start();        
    }
    
    /**
     * Loads the logo asynchronously. A null result, or a bitmap that fails to decode, leaves the
     * image unchanged.
     */
    private void loadLogoImage(ViewContainer viewContainer, final String url, final String md5)
    {
        final ImageView menuButtonView = viewContainer.getImageView(R.id.station_image_view);
        
        LogFactory.get().i(AudioUiController.class, "Loading logo image, url=" + url);
        
        LogFactory.get().i(AudioUiController.class, "Loading logo image 2, url=" + url);
        
        imageLoader.asyncLoadImage(url, "logo-icon", md5, true, new ImageLoader.LoadedCallback()
        {
            
            public void loaded(ImageLoader.ImageLoaderResult imageLoaderResult)
            {
                LogFactory.get().i(AudioUiController.class, "Loading logo image 3, url=" + url);
                if(imageLoaderResult != null)
                {
                    LogFactory.get().i(AudioUiController.class, "Loading logo image 4, url=" + url);
                    // The image is decoded here, before posting, so the main thread only assigns
                    // the finished bitmap.
                    final Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(imageLoaderResult.getRawImage());
                    
                    if(bitmap != null)
                    {
                        handlerWrapper.post(new Runnable()
                        {                        
                            public void run()
                            {
                                LogFactory.get().i(AudioUiController.class, "Loading logo image 5, url=" + url);
                                menuButtonView.setImageBitmap(bitmap);
                            }
                        });
                    }                
                }
            }
            }, null);        
    }
    
    /**
     * The icon follows the actual volume, not beforeMuteSoundLevel, so dragging the bar to 0 also
     * shows the mute icon.
     */
    private void checkSoundMute(ImageView muteButton)
    {
        if (audioServiceController.getVolume() == 0)
        {
            muteButton.setImageResource(R.drawable.speaker_mute);
        }
        else
        {
            muteButton.setImageResource(R.drawable.speaker);
        }
    }

    /**
     * Pauses only when the service is playing this same episode. Any other case, including another
     * episode playing, calls playEpisode.
     */
    private void initializeEpisodePlayButton(ViewContainer viewContainer)
    {
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying())
                {
                    onPauseEpisode();
                }
                else
                {
                    onPlayEpisode();
                }
            }
        });
    }

    /**
     * Same rule as initializeEpisodePlayButton, used for widgets bound to the episode already in
     * the service.
     */
    private void initializeEpisodePlayButtonForCurrent(ViewContainer viewContainer)
    {
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying())
                {
                    onPauseEpisode();
                }
                else
                {
                    onPlayEpisode();
                }
            }
        });
    }

    /**
     * Applies to every registered episode container at once. False hides the time labels
     * (INVISIBLE keeps their space) and disables the seek bar and both skip buttons; true reverses
     * it.
     */
    public void episodeChangePlayerTrackState(boolean canTrack)
    {
        for (final ViewContainer container : episodeViewContainers.values())
        {
            if (canTrack)
            {
                container.getView(R.id.episode_start_time_textview).setVisibility(View.VISIBLE);
                container.getView(R.id.episode_end_time_textview).setVisibility(View.VISIBLE);

                container.getView(R.id.episode_seekbar).setEnabled(true);
                container.getView(R.id.episode_rewind_button).setEnabled(true);
                container.getView(R.id.episode_forward_button).setEnabled(true);
            }
            else
            {
                container.getView(R.id.episode_start_time_textview).setVisibility(View.INVISIBLE);
                container.getView(R.id.episode_end_time_textview).setVisibility(View.INVISIBLE);

                container.getView(R.id.episode_seekbar).setEnabled(false);
                container.getView(R.id.episode_rewind_button).setEnabled(false);
                container.getView(R.id.episode_forward_button).setEnabled(false);
            }
        }
    }

    /**
     * The placeholder's tap takes over the player in this order: drop this root's placeholder,
     * load this episode, register a full container for the same root, show buffering, then play.
     * The new container must be in the map before updateEpisodeUi so that it receives the
     * buffering state.
     */
    private void initializeEpisodePlayButtonEpisodeOther(final ViewGroup viewToRemove,
            final ViewContainer viewContainer, boolean isPlay, final String id, final String url,
            final String preRollVideoPath)
    {
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                removeEpisodePlayerView(viewToRemove);
                audioServiceController.changeEpisodeUrl(id, url, preRollVideoPath);
                synchronized (this)
                {
                    ViewContainer container = createEpisodeViewContainer(viewToRemove);
                    episodeViewContainers.put(viewToRemove, container);
                }
                updateEpisodeUi(BUFFERING_EPISODE, null);
                onPlayEpisode();
            }
        });
    }

    /**
     * Holding forward while this episode plays moves the preview 30 s per counting tick. In any
     * other state the touch is not consumed.
     */
    private void initializeEpisodeForwardButton(final ViewContainer viewContainer)
    {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for forward button");
        
        viewContainer.firstTimeSetOnTouchListener(R.id.episode_forward_button, new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {                
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying())
                {
                    return handleRewindForward(event, 30000);
                }
                return false;
            }
        });
    }

    /**
     * Mirrors the forward button with a -30000 ms step.
     */
    private void initializeEpisodeBackButton(ViewContainer viewContainer)
    {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for backward button");
        
        viewContainer.firstTimeSetOnTouchListener(R.id.episode_rewind_button, new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
            	LogFactory.get().i(AudioUiController.class, "backward is touched");
            	
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying())
                {
                    return handleRewindForward(event, -30000);
                }
                return false;
            }
        });
    }

    /**
     * Sets the labels and the seek bar maximum on every episode container from the service's
     * position and duration when playback starts.
     */
    private void initializeEpisodeInfoIndicators()
    {
        int position = audioServiceController.getEpisodePosition();
        int duration = audioServiceController.getEpisodeDuration();
        updateProgressTime(position, duration);
        updateProgressMaxPosition(duration);
    }

    /**
     * Empties the seek bar and detaches its listener, so dragging a placeholder seeks nothing. The
     * time labels are swapped for their backgrounds.
     */
    private void initializeEpisodeProgressBarForOther(ViewContainer viewContainer)
    {
        SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setSecondaryProgress(0);
        seekBar.setMax(0);
        seekBar.setProgress(0);

        viewContainer.setVisibility(R.id.episode_start_time_textview, View.INVISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.INVISIBLE);

        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.VISIBLE);
    }

    /**
     * Wires a seek bar that seeks only on release and only while an episode plays. Any progress
     * change, including the timer-driven ones, refreshes the time labels.
     */
    private void initializeEpisodeProgressBar(ViewContainer viewContainer)
    {
        // initialize view
        viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);

        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
        
        ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (audioServiceController.isEpisodePlaying())
                {
                    audioServiceController.seekPlayingPosition(seekBar.getProgress());
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Refreshes the labels of every episode container, not only those of this bar.
                updateProgressTime(seekBar.getProgress(), seekBar.getMax());
            }
        });
    }

    /**
     * Like initializeEpisodeProgressBar, but first sets max and progress from the service, so a
     * reopened screen starts at the live position.
     */
    private void initializeEpisodeProgressBarForCurrent(ViewContainer viewContainer)
    {
        // initialize view
        viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);

        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);

        SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
        seekBar.setMax(audioServiceController.getEpisodeDuration());
        seekBar.setProgress(audioServiceController.getEpisodePosition());
        
        ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (audioServiceController.isEpisodePlaying())
                {
                    audioServiceController.seekPlayingPosition(seekBar.getProgress());
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                updateProgressTime(seekBar.getProgress(), seekBar.getMax());
            }
        });
    }

    /**
     * Hold-to-skip. On press it freezes auto-refresh, records the step and the current position,
     * and starts the counting timer, which moves only the preview and the labels. On release it
     * seeks once to the preview; on cancel it stops without seeking. Returning true on press makes
     * Android deliver the later up and cancel events to this listener.
     */
    private boolean handleRewindForward(MotionEvent event, int delta)
    {
        if (audioServiceController.isEpisodePlaying())
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                synchronized (this)
                {
                    stopAutoRefreshSeekBar = true;
                }

                currentDelta = delta;

                currentPosition = audioServiceController.getEpisodePosition();
                startCountingTimer();                                
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                stopCountingTimer();

                tryToSeekOn(currentPosition);
                synchronized (this)
                {
                    stopAutoRefreshSeekBar = false;
                }
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                stopCountingTimer();
                synchronized (this)
                {
                    stopAutoRefreshSeekBar = false;
                }
                return true;
            }
        }
        // Other actions, and any touch while no episode is playing, fall through unconsumed.
        return false;
    }

    /**
     * Registers every action the receiver branches on, plus STREAM_ERROR.
     */
    private IntentFilter getIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();

        // player
        intentFilter.addAction(BUFFERING_EPISODE);
        intentFilter.addAction(BUFFERING_EPISODE_PERCENT);
        intentFilter.addAction(BUFFERING_RADIO);
        intentFilter.addAction(BUFFERING_STREAM_PERCENT);
        intentFilter.addAction(PLAY_EPISODE);
        intentFilter.addAction(PLAY_RADIO);
        intentFilter.addAction(PAUSE_EPISODE);
        intentFilter.addAction(PAUSE_RADIO);
        intentFilter.addAction(RESUME_EPISODE);
        intentFilter.addAction(STOP_EPISODE);
        
        intentFilter.addAction(RECONNECTED_STREAM);
        intentFilter.addAction(STREAM_ERROR);
        return intentFilter;
    }

    /**
     * Restarts the poll on each call. The first tick fires immediately, then every TIMER_PERIOD
     * ms; each tick reads the position and updates views on the main thread.
     */
    private synchronized void startPositionTimer()
    {
        if (positionTimer != null)
        {
            stopPositionTimer();
        }
        positionTimer = new Timer("UpdateProgressUpdateTimer");

        positionTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                handlerWrapper.post(new Runnable()
                {
                    public void run()
                    {   
                        int position = audioServiceController.getEpisodePosition();
                        boolean localStopAutoRefreshSeekBar = false;
                        // The flag is copied under the lock, and the lock is released before
                        // updateProgressPosition takes it again.
                        synchronized (AudioUiController.this)
                        {
                            localStopAutoRefreshSeekBar = stopAutoRefreshSeekBar;
                        }
                        if (!localStopAutoRefreshSeekBar)
                        {
                            updateProgressPosition(position);
                        }
                    }
                });
            }
        }, 0, TIMER_PERIOD);
    }

    private synchronized void stopPositionTimer()
    {
        if (positionTimer != null)
        {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Each tick, the first one immediately, adds currentDelta and clamps the result to 0 and
     * duration - 1000. For example, from 50000 ms with +30000 in a 100000 ms episode, the ticks
     * give 80000, then 110000 clamped to 99000. Only the labels change here.
     */
    protected synchronized void startCountingTimer()
    {
        if (countingTimer != null)
        {
            stopCountingTimer();
        }
        countingTimer = new Timer("SetProgressUpdateTimer");

        countingTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                handlerWrapper.post(new Runnable()
                {
                    public void run()
                    {
                        currentPosition += currentDelta;
                        if (currentPosition < 0)
                        {
                            currentPosition = 0;
                        }
                        int duration = audioServiceController.getEpisodeDuration();
                        if (currentPosition > duration - COUNTING_TIMER_PERIOD)
                        {
                            currentPosition = duration - COUNTING_TIMER_PERIOD;
                        }
                        updateProgressTime(currentPosition, duration);
                    }
                });
            }
        }, 0, COUNTING_TIMER_PERIOD);
    }

    private synchronized void stopCountingTimer()
    {
        if (countingTimer != null)
        {
            countingTimer.cancel();
            countingTimer = null;
        }
    }

    /**
     * Seeks only while an episode plays, so releasing a skip button on a paused episode does
     * nothing.
     */
    public void tryToSeekOn(int position)
    {
        LogFactory.get().i(AudioUiController.class, "Trying to seek to " + position);
        if (audioServiceController.isEpisodePlaying())
        {
            if (isLocal)
            {
                audioServiceController.seekPlayingPosition(position);
            }
            else
            {
                audioServiceController.seekPlayingPosition(position);
            }
        }
    }

    /**
     * Sets up the volume bar only when the layout has one. Without it, the mute icons and the
     * percent label are not initialised here either.
     */
    private void initializeVolumeBar(ViewContainer viewContainer)
    {
        final ImageView radioMuteButton = (ImageView) viewContainer.getView(R.id.volume_bar_mute_image_view);
        final ImageView bottomRadioMuteButton = (ImageView) viewContainer.getView(R.id.bottom_mute_image_view);
        final SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.volume_bar_player_seekbar);
        final TextView volumeMenuVolumeLabel = (TextView) viewContainer.getView(R.id.bottom_volume_menu_text_view);

        if (seekBar != null)
        {
            // A ScaleDrawable draws nothing at level 0, so the thumb gets a non-zero level to make
            // it visible.
            ScaleDrawable drawable = (ScaleDrawable) appContext.getResources().getDrawable(
                    R.drawable.volume_button);
            drawable.setLevel(1);
            seekBar.setThumb(drawable);

            // The bar range is the controller's raw volume steps, and the label shows the matching
            // percent.
            seekBar.setMax(audioServiceController.getMaxVolume());
            seekBar.setProgress(audioServiceController.getVolume());
            volumeMenuVolumeLabel.setText(audioServiceController.getVolumePercent() + "%");
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // On release the volume is written again, the labels update, and the five-second
                // menu auto-close restarts. Starting a drag cancels that auto-close.
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    audioServiceController.setVolume(seekBar.getProgress());
                    int maxVolume = audioServiceController.getMaxVolume();
                    updateVolumeSeekbar(seekBar.getProgress(), maxVolume);
                    startCloseVolumeMenuTimer();
                }

                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    cancelCloseVolumeMenuTimer();
                }

                // Runs for user drags and for setProgress calls from the volume poll, writing the
                // volume back each time. Only a user drag clears beforeMuteSoundLevel, so a later
                // mute tap saves the new level instead of restoring an old one.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    int maxVolume = audioServiceController.getMaxVolume();
                    audioServiceController.setVolume(progress);
                    updateVolumeSeekbar(seekBar.getProgress(), maxVolume);
                    if (fromUser)
                    {
                        beforeMuteSoundLevel = -1;
                    }
                    checkSoundMute(radioMuteButton);
                    checkSoundMute(bottomRadioMuteButton);
                }
            });
        }
    }

    /**
     * Restarts a one-shot five-second timer that, on the main thread, clicks each radio
     * container's stored backdrop to close its volume menu. A container without the tag is
     * skipped, and an exception from one container is swallowed so the others still run.
     */
    public void startCloseVolumeMenuTimer()
    {
        cancelCloseVolumeMenuTimer();
        
        closeVolumeMenuTimer = new Timer("CancelVolumeMenuTimer");
        closeVolumeMenuTimer.schedule(new TimerTask()
        {
            @Override
            public void run() 
            {
                handlerWrapper.post(new Runnable() {
                    public void run() 
                    {
                        for(ViewContainer viewContainer : radioViewContainers.values())
                        {
                            try
                            {
                                View menuButton = viewContainer.getView(R.id.bottom_volume_menu_image_view);                
                                if(menuButton != null && menuButton.getTag() != null && (menuButton.getTag() instanceof View))
                                {
                                    ((View)menuButton.getTag()).performClick();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }});
            }}, 5000);
    }
    
    public void cancelCloseVolumeMenuTimer()
    {
        if(closeVolumeMenuTimer != null)
        {
            closeVolumeMenuTimer.cancel();
            closeVolumeMenuTimer = null;
        }
    }
    
    /**
     * Polls the volume every 500 ms, starting at once, on the main thread. Cancelling first means
     * a second call replaces the running timer.
     */
    public void startVolumeUpdateTimer()
    {
        cancelVolumeUpdateTimer();
        if(audioUpdateTimer == null)
        {
            audioUpdateTimer = new Timer("UpdateVolumeTimer");
            audioUpdateTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    handlerWrapper.post(new Runnable()
                    {                    
                        public void run()
                        {
                            int maxVolume = audioServiceController.getMaxVolume();
                            int currentValue = audioServiceController.getVolume();
                            updateVolumeSeekbar(currentValue, maxVolume);
                        }
                    });
                }
            }, 0, 500);
        }
    }
    
    public void cancelVolumeUpdateTimer()
    {
        if (audioUpdateTimer != null)
        {
            audioUpdateTimer.cancel();
            audioUpdateTimer = null;
        }
    }

    public String getCurrentServiceUrl()
    {
        return audioServiceController.getCurrentServiceUrl();
    }

    /**
     * For each radio container, exactly one of the play, pause and loading layouts is left
     * visible. Play stops the spinner and starts the pulsing fade. Buffering shows the loader
     * turning every 2000 ms and hides the percent label until updateStreamProgress shows it. Pause
     * clears both animations. Unknown actions change nothing.
     */
    private synchronized void updateRadioUi(String action)
    {
        for (ViewContainer viewContainer : radioViewContainers.values())
        {
            if (PLAY_RADIO.equals(action))
            {
                View view = viewContainer.getView(R.id.loading_image_view);
                view.clearAnimation();
                viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.play_view_layout).setVisibility(View.VISIBLE);
                view = viewContainer.getView(R.id.play_image_view);
                setAnimationsForView(view);
            }
            else if (BUFFERING_RADIO.equals(action))
            {
                View view = viewContainer.getView(R.id.play_image_view);
                view.clearAnimation();
                viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);

                viewContainer.getView(R.id.loading_view_layout).setVisibility(View.VISIBLE);

                view = viewContainer.getView(R.id.loading_image_view);
                view.startAnimation(getRotationAnimation(2000));
                                
                viewContainer.getView(R.id.buffering_image_button).setVisibility(View.GONE);
                viewContainer.getView(R.id.buffering_text_view).setVisibility(View.GONE);
            }
            else if (PAUSE_RADIO.equals(action))
            {
                View view = viewContainer.getView(R.id.play_image_view);
                view.clearAnimation();
                viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);

                viewContainer.getView(R.id.loading_image_view).clearAnimation();
                viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);
                
                viewContainer.getView(R.id.pause_view_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * PLAY and RESUME show the pause icon, BUFFERING hides both icons and spins the loader, and
     * PAUSE and STOP show the play icon. Only PAUSE and STOP read extras: a true hide-track flag
     * disables the track controls, a false or missing flag enables them, and null extras leave
     * them as they are.
     */
    private synchronized void updateEpisodeUi(String action, Bundle extras)
    {
        for (ViewContainer viewContainer : episodeViewContainers.values())
        {
            if (PLAY_EPISODE.equals(action) || RESUME_EPISODE.equals(action))
            {
                stopAnimation(viewContainer, R.id.episode_loading_image_view);
                viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);
                viewContainer.setVisibility(R.id.episode_pause_image_view, View.VISIBLE);
            }
            else if (BUFFERING_EPISODE.equals(action))
            {
                viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);
                viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);
                startAnimation(viewContainer, R.id.episode_loading_image_view);
            }
            else if (PAUSE_EPISODE.equals(action) || STOP_EPISODE.equals(action))
            {
                stopAnimation(viewContainer, R.id.episode_loading_image_view);
                viewContainer.setVisibility(R.id.episode_play_image_view, View.VISIBLE);
                viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);
                if(extras != null)
                {
                	// The toggle covers all episode containers, so it runs once per container with
                	// the same result.
                	if(extras.getBoolean(EXTRA_EPISODE_HIDE_TRACK, false))
                	{
                		episodeChangePlayerTrackState(false);
                	}
                	else
                	{
                		episodeChangePlayerTrackState(true);
                	}
                }
            }
        }
    }

    /**
     * The percent is truncated; for example, 7 of 15 gives 46.67 and shows 46%. The seek bar gets
     * the raw value, which fires its change listener.
     */
    private synchronized void updateVolumeSeekbar(int value, int maxValue)
    {
        float percents = ((float) value / maxValue) * 100;
        String text = (int) percents + "%";

        for (ViewContainer viewContainer : radioViewContainers.values())
        {
            SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.volume_bar_player_seekbar);
            TextView textView = (TextView) viewContainer
                    .getView(R.id.bottom_volume_menu_text_view);
            
            if (seekBar != null)
            {
                seekBar.setProgress(value);
            }
            if (textView != null)
            {
                textView.setText(text);
            }
        }
    }

    /**
     * Clamps to 0..100 before showing, so 130 shows 100%. The label and the buffering button are
     * made visible; only the BUFFERING_RADIO update hides them again.
     */
    private synchronized void updateStreamProgress(int percent)
    {
        if (percent < 0)
        {
            percent = 0;
        }
        else if (percent > 100)
        {
            percent = 100;
        }
        String text = percent + "%";
        for (ViewContainer viewContainer : radioViewContainers.values())
        {
            TextView textView = (TextView) viewContainer.getView(R.id.buffering_text_view);
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
            viewContainer.getView(R.id.buffering_image_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The value is in milliseconds, as computed by the receiver from the buffer percent.
     */
    private synchronized void updateProgressBuffer(int value)
    {
        for (ViewContainer viewContainer : episodeViewContainers.values())
        {
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setSecondaryProgress(value);
        }
    }

    /**
     * Sets the seek bar range to the episode duration in milliseconds for every episode container.
     */
    private synchronized void updateProgressMaxPosition(int value)
    {
        for (ViewContainer viewContainer : episodeViewContainers.values())
        {
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setMax(value);
        }
    }

    /**
     * Formats elapsed and remaining time as m:ss. For example, position 125000 and duration 300000
     * show 2:05 and 2:55. Minutes are not wrapped into hours, so 3725000 ms shows 62:05.
     */
    private synchronized void updateProgressTime(int position, int duration)
    {
        for (ViewContainer viewContainer : episodeViewContainers.values())
        {

            viewContainer.setText(R.id.episode_start_time_textview, String.format("%d:%02d",
                    (position / 1000) / 60, (position / 1000) % 60));
            viewContainer.setText(
                    R.id.episode_end_time_textview,
                    String.format("%d:%02d", ((duration - position) / 1000) / 60,
                            ((duration - position) / 1000) % 60));
        }
    }

    private synchronized void updateProgressPosition(int value)
    {
        for (ViewContainer viewContainer : episodeViewContainers.values())
        {
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setProgress(value);
        }
    }

    /**
     * Clears every episode container: both labels read 00:00, and progress, buffer and max go to
     * 0.
     */
    private synchronized void resetEpisodeProgress()
    {
        for (ViewContainer viewContainer : episodeViewContainers.values())
        {
            viewContainer.setText(R.id.episode_start_time_textview, "00:00");
            viewContainer.setText(R.id.episode_end_time_textview, "00:00");

            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setProgress(0);
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setSecondaryProgress(0);
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setMax(0);
        }
    }

    /**
     * Makes the view visible and starts the spin only if no animation is attached, so repeated
     * buffering updates do not restart it. Alpha 150 of 255 dims the icon.
     */
    private void startAnimation(ViewContainer viewContainer, int viewID)
    {
        viewContainer.setVisibility(viewID, View.VISIBLE);
        View view = viewContainer.getView(viewID);
        if (view != null && view.getAnimation() == null)
        {
            ((ImageView) view).setAlpha(150);
            view.startAnimation(getRotationAnimation(2000));
        }
    }

    /**
     * Hides the view and clears its animation if it has one.
     */
    private void stopAnimation(ViewContainer viewContainer, int viewID)
    {
        viewContainer.setVisibility(viewID, View.GONE);
        View view = viewContainer.getView(viewID);
        if (view != null && view.getAnimation() != null)
        {
            view.clearAnimation();
        }
    }

    /**
     * One full turn about the view's centre per duration, repeating until the animation is
     * cleared.
     */
    private Animation getRotationAnimation(int duration)
    {
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        anim.setRepeatCount(Animation.INFINITE);
        return anim;
    }

    /**
     * Endless pulse: it fades out over 2 s first, then each end listener starts the opposite fade,
     * so the two animations alternate. updateRadioUi clears it on buffering and pause.
     */
    private void setAnimationsForView(final View view)
    {
        final Animation animA = new AlphaAnimation(0.0f, 1.0f);
        final Animation animB = new AlphaAnimation(1.0f, 0.0f);

        animA.setDuration(2000);
        animB.setDuration(2000);

        animA.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
                view.startAnimation(animB);
            }

            public void onAnimationRepeat(Animation animation)
            {
            }

            public void onAnimationStart(Animation animation)
            {
            }
        });

        animB.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
                view.startAnimation(animA);
            }

            public void onAnimationRepeat(Animation animation)
            {
            }

            public void onAnimationStart(Animation animation)
            {
            }
        });

        view.startAnimation(animB);
    }

	public void isReadyAsync(Runnable readyListener, Handler handler)
	{
		audioServiceController.isReadyAsync(readyListener, handler);
	}
	
	/**
	 * Shows at most one dialog at a time across calls. The flag is set when a dialog is queued and
	 * cleared in onCancel, which the OK button, an outside touch and back all reach. The flag is
	 * checked once before the loop, so in one call each radio container with the button frame gets
	 * its own dialog. With no such container, the flag stays false.
	 */
	private void showErrorMessage(final String message)
	{
	    synchronized (messageBoxLocker)
        {
            if(!isMessageShowing)
            {
                for (ViewContainer viewContainer : radioViewContainers.values())
                {
                    final View v = viewContainer.getView(R.id.player_button_frame_layout);
                    if(v != null)
                    {
                        isMessageShowing = true;
                        // Posted to the view, so the dialog is built on the UI thread with the
                        // view's context; an AlertDialog cannot be shown from the application
                        // context held in appContext.
                        v.post(new Runnable()
                        {
                            
                            public void run()
                            {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setMessage(message);
                                builder.setCancelable(true);
                                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.cancel();
                                    }
                                });
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        synchronized (messageBoxLocker)
                                        {
                                            isMessageShowing = false; 
                                        }
                                    }
                                });
                                final AlertDialog alert = builder.create();
                                alert.setCanceledOnTouchOutside(true);
                                alert.show();
                            }
                        });
                    }
                }
            }
        }
	}

    @Override
    public boolean isClosed()
    {
        return isClosed;
    }
    
    public AudioServiceController getController()
    {
        return audioServiceController;
    }

    @Override
    public int getName()
    {
        return 2;
    }

}
