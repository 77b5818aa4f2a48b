/*
 * Drives the episode (audio file) playback UI from native player events and manages the hand-off
 * from a preroll to the episode itself. Preroll state is an integer request on the controller's
 * episode info. On a normal stop, request 4 is advanced to 5 and playEpisode is called. On
 * interrupt-like stops, the current and previous episode IDs are compared to pick whose request
 * decides whether saveLastEpisodePosition runs. A position is saved only once the relevant request
 * is 5 or has just been set to 5.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

/**
 * Implementation of broadcast filter for episode audio file
 */

public class MediaServiceEpisodeFilter extends MediaServiceFilter
{
    public MediaServiceEpisodeFilter(AudioServiceController controller)
    {
        super(controller);
    }

    /**
     * Get filter ID associated with this filter
     *
     * @return unique ID of filter
     */
    @Override
    public int getFilterContext()
    {
        // Identifier 1, distinct from the values the other filters return.
        return 1;
    }

    @Override
    public String getName()
    {
        return "EpisodeFilter";
    }

    @Override
    public boolean onBufferingNative()
    {
        boolean handled = false;
        // The inverse of the ad and news filters: buffering is claimed only when isPlayingNotRadio
        // is false.
        if (!audioServiceController.isPlayingNotRadio())
        {
            audioServiceController.updateUi(AudioUiController.BUFFERING_EPISODE, null);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onStartNative()
    {
        audioServiceController.log("Start native: play file");
        audioServiceController.updateUi(AudioUiController.PLAY_EPISODE, null);
        return true;
    }

    @Override
    public boolean onStopNative(int stoppingContext, int displayPosition)
    {
        // STOP_EPISODE is sent for every stop context before branching; the preroll hand-off below
        // sends it a second time with data.
        audioServiceController.updateUi(AudioUiController.STOP_EPISODE, null);
        audioServiceController.log("Stop episode");
        // Contexts 1, 0 and 3 share the preroll hand-off path; 2, 4 and 5 share the
        // episode-comparison path; anything else only logs.
        if (stoppingContext == 1 || stoppingContext == 0 || stoppingContext == 3)
        {
            audioServiceController.log("Stop episode: no interupt, mabe preroll finished?");
            if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 4)
            {
                // Advancing 4 to 5 before playEpisode keeps the later stop of the episode itself
                // out of this branch. Example: request 4 becomes 5, the position is saved, track
                // data is shown and the episode plays; a later stop then sees 5 and takes the else
                // path.
                audioServiceController.getEpisodeInfo().setPrerollRequest(5);
                audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");
                audioServiceController.saveLastEpisodePosition(displayPosition);
                Bundle data = new Bundle();
                data.putBoolean(AudioUiController.EXTRA_EPISODE_HIDE_TRACK, false);//show episode track data
                audioServiceController.updateUi(AudioUiController.STOP_EPISODE, data);
                audioServiceController.playEpisode();
            }
            else
            {
                // With request 5 or 0 the episode URL is cleared, and runNextPlay follows only
                // when the stream was marked interrupted; any other request value leaves the URL
                // set and only logs.
                if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5 || audioServiceController.getEpisodeInfo().getPrerollRequest() == 0)
                {
                    audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");
                    if (audioServiceController.isStreamInterrupt())
                    {
                        audioServiceController.log("Stop episode: and call next play");
                        audioServiceController.runNextPlay();
                    }
                    else
                    {
                        audioServiceController.log("Stop episode: and call next play");
                    }
                }
                audioServiceController.log("Stop episode: no, wait user action.");
            }
        }
        else if (stoppingContext == 2 || stoppingContext == 4 || stoppingContext == 5)
        {
            audioServiceController.log("Stop episode: stop context = " + stoppingContext);
            String currentEpisode = audioServiceController.getEpisodeInfo().getEpisodeId();
            String previousEpisode = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();
            // Both IDs must be non-empty (TextUtils.isEmpty also treats null as empty); otherwise
            // no position is saved.
            if (!TextUtils.isEmpty(currentEpisode) && !TextUtils.isEmpty(previousEpisode))
            {
                // Equal IDs (case ignored) mean the current episode's own request decides the
                // save; different IDs mean the previous episode info's request decides instead.
                if (currentEpisode.equalsIgnoreCase(previousEpisode))
                {
                    audioServiceController.log("Stop episode: episode was interupted stop context = " + stoppingContext);
                    if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5)
                    {
                        audioServiceController.saveLastEpisodePosition(displayPosition);
                    }
                }
                else
                {
                    //episode was changed, here previous episode was stopped
                    audioServiceController.log("Stop episode: episode was changed stop context = " + stoppingContext);
                    if (audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == 5)
                    {
                        audioServiceController.saveLastEpisodePosition(displayPosition);
                    }
                }
            }
        }
        else
        {
            // Even an unknown context returns true.
            audioServiceController.log("Stop episode: unknown stop context = " + stoppingContext);
        }
        return true;
    }

    @Override
    public boolean onPauseNative(int displayPosition)
    {
        // A position is saved on pause only when the request is 5.
        if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5)
        {
            audioServiceController.saveLastEpisodePosition(displayPosition);
        }
        audioServiceController.log("Paused episode");
        audioServiceController.updateUi(AudioUiController.PAUSE_EPISODE, null);
        return true;
    }

    @Override
    public boolean onResumeNative()
    {
        audioServiceController.log("Resume: episode");
        audioServiceController.updateUi(AudioUiController.RESUME_EPISODE, null);
        return true;
    }

    @Override
    public boolean onBufferingPercentNative(int bufferPercent)
    {
        boolean handled = false;
        // Percent updates are forwarded only while isEpisodePlaying is true, and the value is
        // passed unchanged under MediaPlayerService.BUFFER_PERCENT.
        if (audioServiceController.isEpisodePlaying())
        {
            Bundle data = new Bundle();
            data.putInt(MediaPlayerService.BUFFER_PERCENT, bufferPercent);
            audioServiceController.updateUi(AudioUiController.BUFFERING_EPISODE_PERCENT, data);
            handled = true;
        }

        return handled;
    }
}
