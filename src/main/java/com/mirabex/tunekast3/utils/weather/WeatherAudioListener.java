package com.mirabex.tunekast3.utils.weather;

/**
 * Told how the weather audio goes: the snapshot of what played before it, each failure, and its
 * end.
 */
public interface WeatherAudioListener
{
	void setStoredAudioServiceState(Object storedClientState);

	void onFailReceiveWeather();

	void onFailReceiveLocation();

	void onAudioStopped();

	void onErrorFromService(String errorMessageId);
}
