/*
 * Turns native player events into UI and state changes while breaking news audio plays through the
 * shared AudioServiceController. Start clears the stream-interrupt flag, shows play and sets the
 * breaking-news playing flag. Stop acts only while the state controller reports news as
 * processing: it stops the periodic UI update timer, then either reports playback finished or
 * calls playBreakingNews again. Pause reports the news finished, and resume moves on through
 * runNextPlay.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

/**
 * Implementation of broadcast filter for breaking news
 */

public class MediaServiceBreakingNewsFilter extends MediaServiceFilter
{
    public MediaServiceBreakingNewsFilter(AudioServiceController controller)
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
        // Identifier 4, distinct from the values the other filters return.
        return 4;
    }

    @Override
    public String getName()
    {
        return "BreakingNewsFilter";
    }

    @Override
    public boolean onBufferingNative()
    {
        boolean handled = false;
        // Same rule as the ad filter: buffering is shown and claimed only while isPlayingNotRadio
        // is true.
        if (audioServiceController.isPlayingNotRadio())
        {
            audioServiceController.updateUi(AudioUiController.BUFFERING_RADIO, null);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onStartNative()
    {
        audioServiceController.setStreamInterrupt(false);//true if stream was stopeed. else - false
        audioServiceController.log("Start native: breaking news");
        audioServiceController.updateUi(AudioUiController.PLAY_RADIO, null);
        audioServiceController.setBreakingNewsPlaying(true);
        return true;
    }

    @Override
    public boolean onStopNative(int stoppingContext, int displayPosition)
    {
        audioServiceController.log("Stop breaking news");
        //stop Audio breaking news
        if (audioServiceController.getStateController().isProcessingBreakingNews())
        {
            audioServiceController.log("Stopping news....");

            // Every known context stops the periodic UI update timer first. Interrupt (2) and user
            // stop (0) pause the UI and call onBreakingNewsFinishPlaying with both flags false,
            // and only 2 also marks the stream interrupted. End (1) and error (3) call
            // playBreakingNews instead of reporting a finish.
            if (stoppingContext == 2)
            {
                audioServiceController.log("Stop news by interupt");
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                audioServiceController.setStreamInterrupt(true);
                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
                audioServiceController.setBreakingNewsPlaying(true);
                audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
            }
            else if (stoppingContext == 0)
            {
                audioServiceController.log("Stop news by User");
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
                audioServiceController.setBreakingNewsPlaying(true);
                audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
            }
            else if (stoppingContext == 1)
            {
                audioServiceController.log("Stop news by end");
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                audioServiceController.setBreakingNewsPlaying(true);//true if breaking news was started for playing
                audioServiceController.playBreakingNews();
            }
            else if (stoppingContext == 3)
            {
                audioServiceController.log("Stop news by error - play");
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                audioServiceController.playBreakingNews();
            }
            else
            {
                // An unknown context only logs, and true is still returned.
                audioServiceController.log("Stop news, stop context - unknown");
            }
        }
        else
        {
            audioServiceController.log("Stop breaking news, beacuse finished");
        }
        return true;
    }

    @Override
    public boolean onPauseNative(int displayPosition)
    {
        audioServiceController.log("Paused breaking news - call finished");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        // Pause is treated as the end of the news: paused UI, then finish reported with both flags
        // false.
        audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
        return true;
    }

    @Override
    public boolean onResumeNative()
    {
        audioServiceController.log("Resume: breaking news - call next");

        // Resume continues with runNextPlay rather than restarting the news.
        audioServiceController.runNextPlay();
        return true;
    }
}
