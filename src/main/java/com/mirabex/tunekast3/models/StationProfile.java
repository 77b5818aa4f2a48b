/*
 * Station settings filled by Gson from the station settings JSON: the stream, pre-stream ad,
 * breaking news, website and weather URLs, and the logo URL with its MD5. There are no setters, so
 * each field holds what the JSON gave, or null when its key was absent.
 */
package com.mirabex.tunekast3.models;

/**
 * Station settings, read with Gson from the station settings JSON.
 */
public class StationProfile
{
    private String streamUrl;
    private String adBeforeStreamUrl;
    private String breakingNewsUrl;
    private String logoUrl;
    private String logoMd5;
    private String webSiteUrl;
    private String weatherUrl;

    public String getStreamUrl()
    {
        return streamUrl;
    }

    public String getAdBeforeStreamUrl()
    {
        return adBeforeStreamUrl;
    }

    public String getBreakingNewsUrl()
    {
        return breakingNewsUrl;
    }

    public String getLogoUrl()
    {
        return logoUrl;
    }

    public String getLogoMd5()
    {
        return logoMd5;
    }

    public String getWebSiteUrl()
    {
        return webSiteUrl;
    }

    public String getWeatherUrl()
    {
        return weatherUrl;
    }
}
