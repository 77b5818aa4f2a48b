/*
 * Handles native player events while an alarm intro clip plays. Start, buffering, pause and resume
 * all keep the UI in the paused-radio state. Stop decides through continueAlarmIntro on the shared
 * controller whether the alarm sequence goes on, with a flag chosen by the stop context.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.axhive.logging.LogFactory;

/**
 * Implementation of broadcast filter for alarm intro audio
 */

public class MediaServiceAlarmIntroFilter extends MediaServiceFilter
{
    public MediaServiceAlarmIntroFilter(AudioServiceController controller)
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
        // Identifier 7, distinct from the values the other filters return.
        return 7;
    }

    @Override
    public String getName()
    {
        return "AlarmIntroFilter";
    }

    @Override
    public boolean onStopNative(int stoppingContext, int displayPosition)
    {
        boolean handled = false;

        // Context 0 only logs. Contexts 1 and 3 both continue the intro, passing false and true
        // respectively. Any other context returns false, leaving the event unhandled here.
        if (stoppingContext == 0)
        {
            handled = true;
            LogFactory.get().e(AudioServiceController.class,"Alarm intro stopped");
        }
        else if (stoppingContext == 1)
        {
            handled = true;
            audioServiceController.continueAlarmIntro(false);
        }
        else if (stoppingContext == 3)
        {
            handled = true;
            audioServiceController.continueAlarmIntro(true);
        }
        return handled;
    }

    @Override
    public boolean onBufferingNative()
    {
        // Even while the intro buffers, the UI is held in the paused-radio state rather than a
        // buffering state.
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }

    @Override
    public boolean onStartNative()
    {
        audioServiceController.log("Start Alarm Intro");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }

    @Override
    public boolean onPauseNative(int displayPosition)
    {
        audioServiceController.log("Paused Alarm intro");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }

    @Override
    public boolean onResumeNative()
    {
        audioServiceController.log("Resume: Alarm intro");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }
}
