package com.mirabex.tunekast3.models;

/**
 * The episode given to the audio controller. Preroll request 4: the pre-roll is still to play;
 * 5: the episode itself plays.
 */
public class EpisodeInfo
{
    private String episodeId;
    private String audioUrl;
    private String preRollPath;
    private int prerollRequest;

    public EpisodeInfo(String episodeId, String audioUrl, String preRollPath, int prerollRequest)
    {
        this.episodeId = episodeId;
        this.audioUrl = audioUrl;
        this.preRollPath = preRollPath;
        this.prerollRequest = prerollRequest;
    }

    public String getEpisodeId()
    {
        return episodeId;
    }

    public String getAudioUrl()
    {
        return audioUrl;
    }

    public String getPreRollPath()
    {
        return preRollPath;
    }

    public int getPrerollRequest()
    {
        return prerollRequest;
    }

    public void setPrerollRequest(int prerollRequest)
    {
        this.prerollRequest = prerollRequest;
    }
}
