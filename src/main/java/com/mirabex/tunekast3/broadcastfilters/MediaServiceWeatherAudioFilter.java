/*
 * Steers a multi-part weather audio sequence from native player stop events; every other event
 * just keeps the UI in the paused-radio state. The sequence is tracked on the controller's weather
 * audio object through lead, forecast and preroll started flags. A stop either continues the
 * sequence with continuePlayAudioWeather or ends it by notifying the weather audio listener and
 * clearing its stored service state. Error stops first record which part failed.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.axhive.logging.LogFactory;

/**
 * Implementation of broadcast filter for weather audio
 */

public class MediaServiceWeatherAudioFilter extends MediaServiceFilter
{
    public MediaServiceWeatherAudioFilter(AudioServiceController controller)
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
        // Identifier 6, distinct from the values the other filters return.
        return 6;
    }

    @Override
    public String getName()
    {
        return "WeatherAudioFilter";
    }

    @Override
    public boolean onStopNative(int stoppingContext, int displayPosition)
    {
        boolean handled = false;
        // Context 0 is checked before the weather data, so it only logs; every other context needs
        // a non-null weather audio object.
        if (stoppingContext == 0)
        {
            handled = true;
            LogFactory.get().e(AudioServiceController.class,"Audio weather stopped");
        }
        else if (audioServiceController.getWeatherAudio() != null)
        {
            if (audioServiceController.getWeatherAudio().isLeadAudioStarted())
            {
                if (audioServiceController.getWeatherAudio().isForecastAudioStarted())
                {
                    // With lead and forecast both started, an end stop (1) continues only if the
                    // preroll has not started yet, and otherwise ends the sequence through the
                    // listener. Example: lead on, forecast on, preroll off, context 1 leads to
                    // continuePlayAudioWeather.
                    if (stoppingContext == 1)
                    {
                        if (audioServiceController.getWeatherAudio().isPreRollAudioStarted())
                        {
                            // The listener is optional; with none set, the stop still counts as
                            // handled.
                            if (audioServiceController.getWeatherAudioListener() != null)
                            {
                                audioServiceController.getWeatherAudioListener().onAudioStopped();
                                audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                            }
                            handled = true;
                        }
                        else
                        {
                            audioServiceController.continuePlayAudioWeather();
                            handled = true;
                        }
                    }
                    else
                    {
                        // Any context other than 1 ends the sequence here; an error stop (3) first
                        // flags the forecast part as failed.
                        if (stoppingContext == 3)
                        {
                            audioServiceController.getWeatherAudio().setForecastAudioPlayError(true);
                        }
                        if (audioServiceController.getWeatherAudioListener() != null)
                        {
                            audioServiceController.getWeatherAudioListener().onAudioStopped();
                            audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                        }
                        handled = true;
                    }
                }
                else
                {
                    // Lead started but forecast not: the sequence continues for any context, with
                    // the lead part flagged as failed when the context is 3.
                    if (stoppingContext == 3)
                    {
                        audioServiceController.getWeatherAudio().setLeadAudioPlayError(true);
                    }
                    audioServiceController.continuePlayAudioWeather();
                    handled = true;
                }
            }
            else
            {
                // A lead that has not started leaves handled false, as does a null weather audio
                // object.
                LogFactory.get().e(AudioServiceController.class,"Incorrect audio weather state");
            }
        }
        else
        {
            LogFactory.get().e(AudioServiceController.class,"Can`t start weather audio, data is null");
        }

        return handled;
    }

    @Override
    public boolean onBufferingNative()
    {
        // Buffering, start, pause and resume all send PAUSE_RADIO and return true.
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }

    @Override
    public boolean onStartNative()
    {
        audioServiceController.log("Start Weather audio");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }

    @Override
    public boolean onPauseNative(int displayPosition)
    {
        audioServiceController.log("Paused Weather audio");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }

    @Override
    public boolean onResumeNative()
    {
        audioServiceController.log("Resume: Weather audio");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }
}
