/*
 * Reacts to native player events while an ad plays ahead of the stream, turning them into UI
 * updates on the inherited audioServiceController and reporting the ad's end through
 * onPreRollAudioFinished. Start clears the stream-interrupt flag and shows the radio as playing.
 * Stop, pause and resume then decide whether the ad is reported finished or control passes to
 * runNextPlay. The class declares no fields of its own, so all state lives in the controller and
 * its state controller.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

/**
 * Implementation of broadcast filter for ad before stream
 */

public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter
{
    public MediaServiceAdBeforeStreamFilter(AudioServiceController controller)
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
        // Fixed identifier for this filter; the other filters shown return 0, 1, 4, 6 and 7, so
        // changing it can make two filters share an ID.
        return 2;
    }

    @Override
    public String getName()
    {
        return "AdBeforeStreamFilter";
    }

    @Override
    public boolean onBufferingNative()
    {
        boolean handled = false;
        // Buffering is shown and claimed only while isPlayingNotRadio is true; otherwise false is
        // returned and the UI is left as it is.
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
        audioServiceController.log("Start native: ad before stream");
        audioServiceController.updateUi(AudioUiController.PLAY_RADIO, null);
        return true;
    }

    @Override
    public boolean onStopNative(int stoppingContext, int displayPosition)
    {

        audioServiceController.log("Stop ad before stream");
        //stop Audio ads
        if (audioServiceController.getStateController().isProcessingPreRollAudio())
        {
            // The played flag is cleared before the context is examined, so it is reset even when
            // the stop context is unknown.
            audioServiceController.getStateController().setAudioAdPlayed(false);
            audioServiceController.log("Stopping Ad Audio....");
            // Interrupt (2) and user stop (0) both show the paused UI and report the ad finished
            // with false as the last argument, and only 2 also marks the stream as interrupted;
            // end (1) and error (3) leave the UI alone and pass true instead.
            if (stoppingContext == 2)
            {
                audioServiceController.log("Ad Audio Stop by interupt");
                audioServiceController.setStreamInterrupt(true);
                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
            }
            else if (stoppingContext == 0)
            {
                audioServiceController.log("Ad Audio Stop by user");
                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
            }
            else if (stoppingContext == 1)
            {
                audioServiceController.log("Ad Audio Stop by end");
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
            }
            else if (stoppingContext == 3)
            {
                audioServiceController.log("Ad Audio Stop by error");
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
            }
            else
            {
                audioServiceController.log("Stop preRoll, stop context - unknown");
            }
        }
        else
        {
            audioServiceController.log("Stop preRoll, beacuse finished or Not started");
        }
        // True is returned for every context, including the unknown and not-processing cases.
        return true;
    }

    @Override
    public boolean onPauseNative(int displayPosition)
    {

        audioServiceController.log("Paused ad before strea - call finished");

        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        // A pause ends the ad the same way as a user stop: paused UI, then onPreRollAudioFinished
        // with both flags false.
        audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
        return true;
    }

    @Override
    public boolean onResumeNative()
    {

        audioServiceController.log("Resume: ad before stream - call next");

        // Resume does not restart the ad; it hands control to runNextPlay.
        audioServiceController.runNextPlay();

        return true;
    }
}
