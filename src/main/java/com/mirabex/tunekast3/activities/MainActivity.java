/*
 * Entry screen that loads the station settings, hands them to the audio UI controller, puts the
 * radio player view into the layout and listens for menu and slider broadcasts. Child screens such
 * as car mode are pushed onto the base's stack, and the back key closes them before the activity
 * itself may close.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;

import java.io.InputStreamReader;

import roboguice.inject.InjectView;

/**
 * The app's start: the radio player of the station.
 */
public class MainActivity extends BaseExtendedActivity
{
	@Inject
	private AudioUiController audioUiController;
	@Inject
	private StorageDAO storageDAO;
	@InjectView(R.id.main_root)
	private ViewGroup rootLayout;
	@InjectView(R.id.main_player)
	private ViewGroup player;

	private StationProfile stationProfile;

	private TunekastReceiver playerReceiver = new TunekastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Menu broadcasts carry the item name; items other than the two below are ignored.
			if ("com.mirabex.KCBQAM.menuItemClicked".equals(intent.getAction()))
			{
				String item = intent.getStringExtra("com.mirabex.KCBQAM.menuItemExtras");
				if ("Open menu".equals(item))
				{
					openOptionsMenu();
				}
				else if ("Share".equals(item))
				{
					Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
							.putExtra(Intent.EXTRA_TEXT, stationProfile.getWebSiteUrl());
					startActivity(Intent.createChooser(share, null));
				}
			}
			else if ("web1".equals(intent.getStringExtra("action_type")))
			{
				// Reached for any other action the filter admits, which is the slider one; the
				// browser opens only when its action type is web1.
				MirabexAppUtils.openBrowser(MainActivity.this, intent.getStringExtra("action_url"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The stored profile wins. The bundled JSON resource is parsed only when nothing is
		// stored, and is then stored so later starts read the same copy.
		stationProfile = (StationProfile) storageDAO.restoreData(StationProfile.class);
		if (stationProfile == null)
		{
			stationProfile = new Gson().fromJson(new InputStreamReader(getResources().openRawResource(R.raw.station_settings)),
					StationProfile.class);
			storageDAO.backupData(StationProfile.class, stationProfile);
		}
		audioUiController.configure(this, stationProfile);
		audioUiController.initialize(this, 0);
		audioUiController.addRadioPlayerView(player, rootLayout);
		IntentFilter filter = new IntentFilter("com.mirabex.KCBQAM.menuItemClicked");
		filter.addAction("com.mirabex.KCBQAM.sliderOrCurrentMasterItemClicked");
		playerReceiver.registerReceiver(this, filter);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		audioUiController.updateViewAfterResume();
	}

	@Override
	protected void onDestroy()
	{
		// The receiver and the player view belong to this instance and are released on every
		// destroy. The controller is disposed only when the activity is finishing, so a destroy
		// that is not finishing, such as a recreation, leaves the controller as it is.
		playerReceiver.unregisterReceiver(this);
		audioUiController.removeRadioPlayerView(player);
		if (isFinishing())
		{
			audioUiController.dispose();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_car_mode)
		{
			// Car mode starts as a child through the local activity manager and fills
			// main_content.
			pushActivity(new Intent(this, CarActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent)
	{
		// On a back press, onExiting closes the top child and returns false, so the key is
		// consumed here. With no child it returns true, and the key goes on to the default
		// handling.
		if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && !onExiting())
		{
			return true;
		}
		return super.dispatchKeyEvent(keyEvent);
	}

	@Override
	protected int getExtendedActivityLayoutId()
	{
		return R.layout.main_activity;
	}

	@Override
	protected int getContentViewId()
	{
		return R.id.main_content;
	}

	@Override
	protected ViewGroup.LayoutParams getContentViewLayoutParams()
	{
		// Children fill the content frame in both directions.
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
