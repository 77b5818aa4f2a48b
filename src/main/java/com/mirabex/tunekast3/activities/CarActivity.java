/*
 * Runs a full-screen car mode in which gestures on the background drive audio playback: a
 * confirmed single tap toggles the radio, a horizontal drag changes volume, and a double tap
 * starts weather audio once the location checks pass. A status label first shows the audio
 * controller's current state and is then kept current by a receiver for audio-service broadcasts.
 * The layout opens and closes with sliding animation chains. The open chain resizes the elements
 * from the layout's measured width when it ends, and the close chain asks the parent activity to
 * pop this one. When the activity is finishing it sends a car-mode-closed broadcast.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Activity provides "Car mode" functionality.<br>
 * 
 * Element sizes are read from dimension resources.<br>
 * Method setupSizes calculates final element size, using width of device display.<br>
 * 
 */
public class CarActivity extends AnimatedOpenActivity implements
		ResponsibleForClose
{
	/** Inject. button for exit **/
	@InjectView(R.id.car_mode_exit)
	private View exitButton;

	/**
	 * Written only through changeStatus, which maps every audio state to connecting, playing or
	 * stopped.
	 */
	@InjectView(R.id.car_mode_status_label)
	private TextView playStatusLabel;

	/** Inject. Full background image... **/
	@InjectView(R.id.car_mode_background)
	private View backgroundImage;

	/** Root layout for this activity. **/
	private RelativeLayout rootLayout;

	/** Utils. **/
	@Inject
	private UiCalculations uiCalculations;

	/** Used for detect gestures **/
	private GestureDetector detector;

	/** Width of screen display. **/
	private float screenWidth;

	/** Inject. controller **/
	@Inject
	private AudioServiceController controller;

	@Inject
	private TestingHelper testingHelper;
	
	/** Inject. **/
	@Inject
	private StorageDAO storageDAO;
	
	/** Broadcast receiver for audio service. Needed for update status information. **/
	private TunekastReceiver audioServiceReceiver = new TunekastReceiver()
	{

		// Maps each audio action to one of three labels; RECONNECTED_STREAM shows a toast and
		// leaves the label unchanged.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The constants sit on the left of equals, so a null action matches no branch and
			// changes nothing.
			String intentAction = intent.getAction();
			// в процессе буфферизации радио
			if (AudioUiController.BUFFERING_RADIO
					.equals(intentAction))
			{
				changeStatus(R.string.car_mode_status_connecting);
			}// в процессе буфферизации макаст
			else if (AudioUiController.BUFFERING_EPISODE
					.equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_connecting);
			} else if (AudioUiController.BUFFERING_EPISODE_PERCENT
					.equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_connecting);
				// Планируем воспроизведение
			} else if (AudioUiController.PLAY_RADIO
					.equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_playing);
				// Планируем паузу при воспроизведении
			} else if (AudioUiController.PAUSE_RADIO
					.equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_stopped);
				// Планируем воспроизведение
			} else if (AudioUiController.PLAY_EPISODE
					.equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_playing);
			} else if (AudioUiController.RESUME_EPISODE
					.equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_connecting);
				// Происходит пауза при воспроизведении макаста
			} else if (AudioUiController.PAUSE_EPISODE
					.equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_stopped);
			} else if (AudioUiController.STOP_EPISODE
					.equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_stopped);
				// переподключились к каналу: 

			} else if (AudioUiController.RECONNECTED_STREAM
					.equalsIgnoreCase(intentAction))
			{
				CustomToast.showBigToast(context,
						getString(R.string.stream_reconnected));
			}
		}
	};

	/**
	 * Returns {@link IntentFilter} with all interested actions.<br>
	 * Used for receiving notifications, if status of play changed. Updates
	 * status label then.
	 * 
	 * @return {@link IntentFilter} with interested actions for
	 *         {@link #audioServiceReceiver}
	 */
	private IntentFilter getIntentFilter()
	{
		// onReceive only sees actions added here, so a new action handled there must also be added
		// to this filter.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(AudioUiController.BUFFERING_EPISODE);
		filter.addAction(AudioUiController.BUFFERING_EPISODE_PERCENT);
		filter.addAction(AudioUiController.BUFFERING_RADIO);
		filter.addAction(AudioUiController.PLAY_EPISODE);
		filter.addAction(AudioUiController.PLAY_RADIO);
		filter.addAction(AudioUiController.PAUSE_EPISODE);
		filter.addAction(AudioUiController.PAUSE_RADIO);
		filter.addAction(AudioUiController.RESUME_EPISODE);
		filter.addAction(AudioUiController.STOP_EPISODE);
		filter.addAction(AudioUiController.RECONNECTED_STREAM);
		return filter;
	}

	/**
	 * Change current status label of audio and changes status text.
	 * 
	 * @param resId
	 *            String resource identifier **/
	private void changeStatus(final int resId)
	{
		// handlerWrapper comes from the base activity; the label changes when the posted Runnable
		// runs, not at call time.
		handlerWrapper.post(new Runnable()
		{

			@Override
			public void run()
			{
				playStatusLabel.setText(resId);
			}
		});
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.car_mode_activity);
		// A caller may pass the width in the "ScreenWidth" extra; otherwise the display width in
		// pixels is used.
		final int intentWidth = getIntent().getIntExtra(
				"ScreenWidth",
				getResources().getDisplayMetrics().widthPixels);

		// Устанавливаем слушатель кнопке close
		exitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeActivity();
			}
		});
		// Создаем слушатель, что будет реагить на различные жесты по экарны...
		detector = new GestureDetector(new CustomGestureDetector());
		// Обрабатываем касание...
		backgroundImage.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Every touch on the background goes to the gesture detector, and false is
				// returned so this listener does not report the event as consumed.
				detector.onTouchEvent(event);
				return false;
			}
		});

		// Запускаем анимацию открытия..
		handlerWrapper.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Posted so the open animation starts after onCreate returns instead of inside it.
				getShareOpenAnimationChain().startAnimation();
			}
		});
		// Also registers the status receiver, so this must run once per onCreate to match the
		// unregister in onDestroy.
		setupAudioStatusBar(); // Меняем на экарне статус...
		// First sizing uses the intent width; the open animation's end sizes again with the
		// layout's measured width.
		setupSizes(intentWidth); // Размеры кнопок и тому подобное...
	}

	/**
	 * Receive current service state, and changes label status.
	 * 
	 */
	private void setupAudioStatusBar()
	{
		// Если сервис не доступен, то я рапортую out of playback...
		if (!controller.getRawIsMediaServiceAvailable())
		{
			// With no media service there is no state to read, so the label starts as stopped.
			changeStatus(R.string.car_mode_status_stopped);
		} else
		{
			// Иначе получаю текущий стату от контролера...
			final String audioState = controller.getCurrentUiState();
			// An empty or null state is taken as a connection still in progress.
			if (TextUtils.isEmpty(audioState))
			{
				changeStatus(R.string.car_mode_status_connecting);
			} else if (AudioUiController.BUFFERING_RADIO
					.equals(audioState)
					|| AudioUiController.BUFFERING_EPISODE
							.equals(audioState)
					|| AudioUiController.BUFFERING_EPISODE_PERCENT
							.equals(audioState)
					|| AudioUiController.RESUME_EPISODE
							.equals(audioState))
			{
				changeStatus(R.string.car_mode_status_connecting);
			} else if (AudioUiController.PLAY_RADIO
					.equals(audioState)
					|| AudioUiController.PLAY_EPISODE
							.equals(audioState))
			{
				changeStatus(R.string.car_mode_status_playing);
			} else if (AudioUiController.PAUSE_RADIO
					.equals(audioState)
					|| AudioUiController.PAUSE_EPISODE
							.equals(audioState)
					|| AudioUiController.STOP_EPISODE
							.equals(audioState)
					|| AudioUiController.RECONNECTED_STREAM
							.equals(audioState))
			{
				// A stored RECONNECTED_STREAM state maps to stopped here, while the same action as
				// a broadcast only raises a toast.
				changeStatus(R.string.car_mode_status_stopped);
			} else
			{
				changeStatus(R.string.car_mode_status_stopped);
			}
		}
		// Registration happens on both branches, after the initial label is set, so later
		// broadcasts overwrite it.
		audioServiceReceiver.registerReceiver(this, getIntentFilter());
	}

	/**
	 * Returns root layout, and inialize it if it need.
	 * 
	 * @return root layout.
	 */
	private RelativeLayout getLayout()
	{
		// Looked up lazily and cleared in onDestroy, so a call after that looks the view up again.
		if (rootLayout == null)
		{
			rootLayout = (RelativeLayout) findViewById(R.id.car_mode_root);
		}
		return rootLayout;
	}

	/**
	 * Returns СhainAnimation for OpenAnimation, for
	 * {@link #getLayout()} element
	 * 
	 * @return stored animation.
	 */
	private AnimationsChain getShareOpenAnimationChain()
	{
		// At the end of the slide the layout becomes visible and the sizes are recalculated from
		// its real measured width.
		return getSlidingOpenAnimationChain(getLayout(),
				new AnimationEndAdapter()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						getLayout().setVisibility(View.VISIBLE);
						setupSizes(getLayout().getMeasuredWidth());
					}
				});
	}

	/**
	 * Settings element sizes, using formula:<br>
	 * element_width = exit_width / default_width * screen_width,
	 * element_height = ratio * element_width
	 * 
	 * @param width
	 *            screen width.
	 */
	private void setupSizes(float width)
	{
		// Example: with exit 80x40, default width 320 and width 720, the scale is 0.25 and the
		// ratio 0.5, so the exit button becomes 180x90.
		final float defaultWidth = getResources().getDimension(
				R.dimen.car_mode_default_width);
		screenWidth = width;
		final float exitWidth = getResources().getDimension(
				R.dimen.car_mode_exit_width);
		final float exitHeight = getResources().getDimension(
				R.dimen.car_mode_exit_height);
		final float ratio = exitHeight / exitWidth;
		final float value = exitWidth / defaultWidth;

		// Обрабатываем кнопку Exit
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exitButton
				.getLayoutParams();
		final float dynamicWidth = value * width;
		final float dynamicHeight = dynamicWidth * ratio;

		// The int casts truncate, so 180.9 becomes 180.
		params.width = (int) dynamicWidth;
		params.height = (int) dynamicHeight;
		exitButton.setLayoutParams(params);

		// Обрабатываем 3 кнопки
		uiCalculations.setup(R.id.car_mode_background_play, this);
		uiCalculations.setup(R.id.car_mode_background_volume, this);
		uiCalculations.setup(R.id.car_mode_background_weather, this);
	}

	@Override
	protected void onPause()
	{
		// Checked so the closed broadcast goes out only when the activity is leaving for good, not
		// on an ordinary pause.
		if (isFinishing())
		{
			Intent startIntent = new Intent();
			startIntent.setAction("com.mirabex.KCBQAM.actionCarModeClosed");
			startIntent.putExtra("EXTRA_CAR_MODE_TYPE",
					"CarMode");
			getApplicationContext().sendBroadcast(startIntent);
		}
		
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Returns СhainAnimation for CloseAnimation, for {@link #getLayout()}
	 * element
	 * 
	 * @return stored animation.
	 */
	private AnimationsChain getShareCloseAnimationChain()
	{
		// The parent must be a BaseExtendedActivity, because the end of the animation casts
		// getParent() to it to pop this activity.
		return getSlidingCloseAnimationChain(getLayout(),
				new AnimationEndAdapter()
				{

					@Override
					public void onAnimationStart(final Animation animation)
					{
						super.onAnimationStart(animation);
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						((BaseExtendedActivity) getParent()).popActivity();
					}
				});
	}

	/** Set once closing has started; guards against a second call. **/
	private boolean closePressed;
	
	/**
	 * Called for activity close. Starts the close animation only once.
	 * 
	 * @see com.mirabex.tunekast3.activities.ResponsibleForClose#closeActivity()
	 */
	@Override
	public void closeActivity()
	{
		// closePressed is never reset, so taps during or after the close animation do nothing.
		if ( ! closePressed)
		{
			closePressed = true;
			getShareCloseAnimationChain().startAnimation();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Dropping the cached layout and unregistering here matches the registration done in
		// setupAudioStatusBar.
		rootLayout = null;
		audioServiceReceiver.unregisterReceiver(this);
		super.onDestroy();
	}

	/**
	 * The button labels are swapped against their slots: the positive button stores gps_enabled
	 * false and runs noRun, the negative one stores true and runs yesRun. Cancelling counts as not
	 * allowing, and either Runnable may be null.
	 */
	public void showEnableGPSDialog(Runnable yesRun, Runnable noRun)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.use_your_current_location_message);

		builder.setPositiveButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// commit writes the flag synchronously before the callback runs, so noRun already
				// sees the new preference.
				preferences.edit().putBoolean("gps_enabled", false)
						.commit();
				if (noRun != null)
				{
					noRun.run();
				}
			}
		});
		builder.setNegativeButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				preferences.edit().putBoolean("gps_enabled", true)
						.commit();
				if (yesRun != null)
				{
					yesRun.run();
				}
			}
		});
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			 
			@Override
			public void onCancel(DialogInterface dialog)
			{
				preferences.edit().putBoolean("gps_enabled", false)
						.commit();
				if (noRun != null)
				{
					noRun.run();
				}
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * The dialog cannot be cancelled with back; it closes only through one of its two buttons.
	 */
	public void showGPSSettingsDialog()
	{
		new AlertDialog.Builder(this)
				.setMessage(R.string.gps_disabled_all_providers)
				.setCancelable(false)
				.setPositiveButton(R.string.gps_open_settings_button,
						new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog,
									final int id)
							{
								// launchGPSOptions returning false means the settings screen did
								// not open, so the user is told instead.
								if ( ! locationProvider.launchGPSOptions() )
								{
									DialogUtils.showMessageBox( CarActivity.this, getString(R.string.gps_fail_to_open_settings));
								}
							}
						})
				.setNegativeButton(R.string.cancel_button,
						new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog,
									final int id)
							{
								// cancel fires the OnCancelListener below, which dismisses the
								// dialog.
								dialog.cancel();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						dialog.dismiss();
					}
				}).create().show();
	}
	
	/** Used for processing gestures, and performs corresponding actions. **/
	private class CustomGestureDetector extends
			GestureDetector.SimpleOnGestureListener implements
			GestureDetector.OnGestureListener
	{
		/** The part of a volume step that a drag has moved and not yet applied. */
		private float volumeChange;

		@Override
		public boolean onDown(MotionEvent e)
		{
			// Each drag begins at zero so a fraction left from an earlier drag cannot move the
			// volume.
			volumeChange = 0;
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY)
		{
			// distanceX is the previous x minus the current x, so a rightward drag gives a
			// positive val; a drag across the whole width changes the volume by max.
			float val = -(distanceX / screenWidth);
			int curr = controller.getVolume();
			int max = controller.getMaxVolume();
			// The cast truncates toward zero, and the rest is carried to the next event of the drag:
			// 10 px steps on a 720 px width add about 0.2 each, so every fifth step moves the volume.
			volumeChange += max * val;
			int newValue = curr + (int) volumeChange;
			volumeChange -= (int) volumeChange;
			LogFactory.get().i(CarActivity.class, "Volume changed, on: " + val + ", now:" + newValue);
			controller.setVolume(newValue);
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY)
		{
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// onSingleTapConfirmed fires only when the tap is not the start of a double tap, so a
			// double tap does not also toggle the radio.
			if (controller.isRadioPlaying())
			{
				controller.pauseRadio();
				LogFactory.get().i(CarActivity.class, "Pause");
			}

			else
			{
				controller.playRadio();
				LogFactory.get().i(CarActivity.class, "Play");
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{

			// Checks run in order (permission preference, then an enabled provider, then a known
			// location), and the first one that fails shows its own message.
			if (preferences.getBoolean( "gps_enabled" , false))
			{
				if ( locationProvider.isAnyLocationProviderEnabled() )
				{
					final LocationPair locationPair = locationProvider.getLatestLocationPair();
					if ( locationPair != null ) //if location available
					{
						// This local hides the injected controller field; the weather calls use
						// the instance from audioUiController.
						final AudioServiceController controller = audioUiController.getController();
						// If weather audio is already playing, a double tap does nothing.
						if ( ! controller.isWeatherAudioPlay())
						{
							controller.startWeatherAudio( new WeatherAudioListener()
							{
								// Holds the state that setStoredAudioServiceState passes in, so
								// onAudioStopped can restore the audio that was playing before the
								// weather.
								private Object audioServiceStoreData;

								@Override
								public void setStoredAudioServiceState(Object storedClientState)
								{
									audioServiceStoreData = storedClientState;
								}

								@Override
								public void onFailReceiveWeather()
								{
									DialogUtils.showMessageBox( CarActivity.this, getString(R.string.weather_service_unavalable));
								}

								@Override
								public void onFailReceiveLocation()
								{
									DialogUtils.showMessageBox( CarActivity.this, getString(R.string.gps_get_location_problems));
								}

								@Override
								public void onAudioStopped()
								{
									controller.restoreCurrent(audioServiceStoreData);
								}

								@Override
								public void onErrorFromService(String errorMessageId)
								{
									DialogUtils.showMessageBox( CarActivity.this, getString(R.string.weather_incorrect_location));
								}
							});
							
						}
					}
					else
					{
						DialogUtils.showMessageBox( CarActivity.this, getString(R.string.gps_get_location_problems));
					}
				}
				else
				{
					DialogUtils.showMessageBox( CarActivity.this, getString(R.string.gps_disabled_all_providers));
				}
				
			}
			else
			{
				DialogUtils.showMessageBox( CarActivity.this, getString(R.string.gps_disallowed));
			}
			
			// Returns false in every branch, including after a message is shown.
			return false;
		}

	}
}
