/*
 * Song details for the song info screen, filled by Gson from JSON through
 * MirabexHttpUtils.getSongInfo: media and cover links, seven text lines and a song list. Only url
 * has a setter; every other field comes from the JSON, and a key absent from it leaves the field
 * null.
 */
package com.mirabex.tunekast3.models;

import java.util.List;

/**
 * The song info screen's data, read with Gson from the JSON at its URL.
 */
public class SongInfo
{
    private String url;
    private String audioUrl;
    private String videoUrl;
    private String mercSongUrl;
    private String coverArt;
    private String line1;
    private String line2;
    private String line3;
    private String line4;
    private String line5;
    private String line6;
    private String line7;
    private List<String> songs;

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getAudioUrl()
    {
        return audioUrl;
    }

    public String getVideoUrl()
    {
        return videoUrl;
    }

    public String getMercSongUrl()
    {
        return mercSongUrl;
    }

    public String getCoverArt()
    {
        return coverArt;
    }

    public String getLine1()
    {
        return line1;
    }

    public String getLine2()
    {
        return line2;
    }

    public String getLine3()
    {
        return line3;
    }

    public String getLine4()
    {
        return line4;
    }

    public String getLine5()
    {
        return line5;
    }

    public String getLine6()
    {
        return line6;
    }

    public String getLine7()
    {
        return line7;
    }

    /**
     * A missing songs array counts as zero songs, so callers can loop up to getSize without a null
     * check.
     */
    public int getSize()
    {
        return songs == null ? 0 : songs.size();
    }

    /**
     * Precondition: index runs from 0 to getSize() - 1, which also means the songs array was
     * present in the JSON.
     */
    public String getSong(int index)
    {
        return songs.get(index);
    }
}
