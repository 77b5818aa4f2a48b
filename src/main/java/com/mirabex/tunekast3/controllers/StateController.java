package com.mirabex.tunekast3.controllers;

/**
 * State of the radio start sequence: whether the ad before stream or the breaking news is being
 * processed, and whether the ad has played.
 */
public class StateController
{
    private boolean processingPreRollAudio;
    private boolean processingBreakingNews;
    private boolean audioAdPlayed;

    public boolean isProcessingPreRollAudio()
    {
        return processingPreRollAudio;
    }

    public void setProcessingPreRollAudio(boolean processing)
    {
        processingPreRollAudio = processing;
    }

    public boolean isProcessingBreakingNews()
    {
        return processingBreakingNews;
    }

    public void setProcessingBreakingNews(boolean processing)
    {
        processingBreakingNews = processing;
    }

    public void setAudioAdPlayed(boolean played)
    {
        audioAdPlayed = played;
    }
}
