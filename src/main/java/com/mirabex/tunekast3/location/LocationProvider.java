/*
 * Answers location questions through the system LocationManager, fetched anew from the injected
 * Application on each call: whether GPS or network location is on, the newest cached fix across
 * enabled providers, and opening the system screen where location can be switched on. No listener
 * is registered, so only fixes the system already holds are returned.
 */
package com.mirabex.tunekast3.location;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.inject.Inject;

/**
 * The device's location, through LocationManager.
 */
public class LocationProvider
{
	@Inject
	private Application application;

	private LocationManager getLocationManager()
	{
		return (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Opens the location settings screen; false when it cannot be opened.
	 */
	public boolean launchGPSOptions()
	{
		try
		{
			// The Application is not an Activity, so the settings screen needs
			// FLAG_ACTIVITY_NEW_TASK to start from it.
			application.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}

	public boolean isAnyLocationProviderEnabled()
	{
		LocationManager locationManager = getLocationManager();
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * The newest last known location of the enabled providers, or null when there is none.
	 */
	public LocationPair getLatestLocationPair()
	{
		LocationManager locationManager = getLocationManager();
		Location latest = null;
		// getProviders(true) lists only enabled providers; one without a cached fix gives null and
		// is skipped. Example: a GPS fix at time 1000 and a network fix at 2000 returns the
		// network fix.
		for (String provider : locationManager.getProviders(true))
		{
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (latest == null || location.getTime() > latest.getTime()))
			{
				latest = location;
			}
		}
		return latest == null ? null : new LocationPair(latest.getLatitude(), latest.getLongitude());
	}
}
