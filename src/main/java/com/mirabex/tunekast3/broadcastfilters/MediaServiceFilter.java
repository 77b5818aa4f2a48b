package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Base of the media service broadcast filters. The controller hands each service event to the
 * filter whose context matches; a callback returns true when it has handled the event.
 * The radio stream reports "clib" events, everything else "native" ones.
 */
public abstract class MediaServiceFilter
{
    protected AudioServiceController audioServiceController;

    public MediaServiceFilter(AudioServiceController controller)
    {
        audioServiceController = controller;
    }

    public abstract int getFilterContext();

    public abstract String getName();

    public boolean onBufferingNative()
    {
        return false;
    }

    public boolean onStartNative()
    {
        return false;
    }

    public boolean onStopNative(int stoppingContext, int displayPosition)
    {
        return false;
    }

    public boolean onPauseNative(int displayPosition)
    {
        return false;
    }

    public boolean onResumeNative()
    {
        return false;
    }

    public boolean onBufferingPercentNative(int bufferPercent)
    {
        return false;
    }

    public boolean onBufferingClib()
    {
        return false;
    }

    public boolean onStreamBuffering(int bufferPercent)
    {
        return false;
    }

    public boolean onStartClib()
    {
        return false;
    }

    public boolean onStopClib(int stoppingContext)
    {
        return false;
    }
}
