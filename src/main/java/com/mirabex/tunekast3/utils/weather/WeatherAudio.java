/*
 * Weather service answer parsed by Gson through MirabexHttpUtils.getWeatherAudio: three audio URLs
 * or an error message id, plus flags tracking playback progress. The flags are transient, so Gson
 * neither reads nor writes them, and every freshly parsed answer starts with all of them false.
 */
package com.mirabex.tunekast3.utils.weather;

/**
 * The weather service's answer: the lead, forecast and pre-roll audio URLs, or an error message
 * id; and how far their playing has come.
 */
public class WeatherAudio
{
	private String leadAudioUrl;
	private String forecastAudioUrl;
	private String preRollAudioUrl;
	/**
	 * Set when the service answered with an error instead of audio; the URLs are then expected to
	 * be absent.
	 */
	private String errorMessageId;
	/**
	 * Transient fields stay out of JSON, so this progress lives only in memory and is lost if the
	 * object is stored as JSON and read back.
	 */
	private transient boolean leadAudioStarted;
	private transient boolean forecastAudioStarted;
	private transient boolean preRollAudioStarted;
	private transient boolean leadAudioPlayError;
	private transient boolean forecastAudioPlayError;

	public String getLeadAudioUrl()
	{
		return leadAudioUrl;
	}

	public String getForecastAudioUrl()
	{
		return forecastAudioUrl;
	}

	public String getPreRollAudioUrl()
	{
		return preRollAudioUrl;
	}

	public String getErrorMessageId()
	{
		return errorMessageId;
	}

	public boolean isLeadAudioStarted()
	{
		return leadAudioStarted;
	}

	public void setLeadAudioStarted(boolean started)
	{
		leadAudioStarted = started;
	}

	public boolean isForecastAudioStarted()
	{
		return forecastAudioStarted;
	}

	public void setForecastAudioStarted(boolean started)
	{
		forecastAudioStarted = started;
	}

	public boolean isPreRollAudioStarted()
	{
		return preRollAudioStarted;
	}

	public void setPreRollAudioStarted(boolean started)
	{
		preRollAudioStarted = started;
	}

	public boolean isLeadAudioPlayError()
	{
		return leadAudioPlayError;
	}

	public void setLeadAudioPlayError(boolean error)
	{
		leadAudioPlayError = error;
	}

	public boolean isForecastAudioPlayError()
	{
		return forecastAudioPlayError;
	}

	public void setForecastAudioPlayError(boolean error)
	{
		forecastAudioPlayError = error;
	}
}
