/*
 * Handles the stream library (Clib) callbacks for live radio rather than native player events.
 * Start clears the stream-interrupt flag, sends an analytics event, shows play and calls play on
 * the helper field. Stop marks an interrupt when its context is 2, resets the start sequence,
 * sends the matching off event, shows pause and stops the helper. Stream buffering percents are
 * passed to the UI as they arrive.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.axhive.logging.LogFactory;

/**
 * Implementation of broadcast filter for radio stream
 */

public class MediaServiceRadioFilter extends MediaServiceFilter
{
    /**
     * Assigned only by the setter below; onStartClib and onStopClib use it without a null check,
     * so the setter must run before either event arrives.
     */
    private NielsenHelper nielsenHelper;

    public void setNielsenHelper(NielsenHelper helper)
    {
        nielsenHelper = helper;
    }

    public MediaServiceRadioFilter(AudioServiceController controller)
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
        // Identifier 0, distinct from the values the other filters return.
        return 0;
    }

    @Override
    public String getName()
    {
        return "RadioFilter";
    }

    @Override
    public boolean onBufferingClib()
    {
        audioServiceController.updateUi(AudioUiController.BUFFERING_RADIO, null);
        return true;
    }

    @Override
    public boolean onStreamBuffering(int bufferPercent)
    {
        Bundle data = null;
        // A negative percent sends BUFFERING_STREAM_PERCENT with null data instead of a bundle; 0
        // and above are passed through, so 40 becomes BUFFER_PERCENT = 40.
        if (bufferPercent >= 0)
        {
            data = new Bundle();
            data.putInt(MediaPlayerService.BUFFER_PERCENT, bufferPercent);
        }
        audioServiceController.updateUi(AudioUiController.BUFFERING_STREAM_PERCENT, data);
        return true;
    }

    @Override
    public boolean onStartClib()
    {
        audioServiceController.setStreamInterrupt(false);//true if stream was stopeed. else - false
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(),"radioOn_android");
        audioServiceController.updateUi(AudioUiController.PLAY_RADIO, null);

        nielsenHelper.play();

        return true;
    }

    @Override
    public boolean onStopClib(int stoppingContext)
    {
        LogFactory.get().i(AudioServiceController.class, "Stop c_lib");
        if (stoppingContext == 2)
        {
            audioServiceController.log("stop c_lib, by interupt.");
            audioServiceController.setStreamInterrupt(true);
        }
        // resetStartSequence runs for every stop context, not only for interrupts.
        audioServiceController.resetStartSequence();

        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(),"radioOff_android");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        nielsenHelper.stop();
        return true;
    }
}
