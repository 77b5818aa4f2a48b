package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;

/**
 * Stand-in for the audience metering service, which cannot be had here: it only logs when the
 * radio stream starts and stops.
 */
public class NielsenHelper
{
    public void play()
    {
        LogFactory.get().i(NielsenHelper.class, "play");
    }

    public void stop()
    {
        LogFactory.get().i(NielsenHelper.class, "stop");
    }
}
