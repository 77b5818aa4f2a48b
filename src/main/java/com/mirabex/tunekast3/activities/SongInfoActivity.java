/*
 * Shows the details of one song fetched from a URL: text lines, cover art scaled to the screen
 * width, a numbered track list, and buttons for an audio sample, a video sample and a purchase
 * page. onCreate disables all three buttons, takes the URL from the launching intent or, after
 * recreation, from the restored SongInfo, and starts an asynchronous fetch. When the data arrives,
 * onReady stores it and enables only the buttons whose target URL is non-empty. A broadcast
 * receiver follows the audio controller's actions to keep the sample button's label and the
 * audioSampleIsPlaying flag in step, and the button's click handler reads that flag to choose
 * between play and stop. The receiver is registered in onCreate and onResume and unregistered in
 * onPause, while onSave and onRestore back up and reload the SongInfo through storageDAO.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

public class SongInfoActivity extends BaseAdActivityGroup {

	/**
	 * Intent extra key for the URL the song details are fetched from; it is read only on a fresh
	 * launch.
	 */
	public static final String NXT_SCRN_URL = "nxt_scrn_url";
	@InjectView(R.id.admarvel_view)
	private AdMarvelView adMarvelView;
	@InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelContainer;
	@InjectView(R.id.songinfo_empty_layout)
	private FrameLayout songinfoEmptyLayout;
	@InjectView(R.id.songinfo_main_layout)
	private ViewGroup mainLayout;
	@InjectView(R.id.song_info_layout)
	private LinearLayout songInfoLayout;
	@InjectView(R.id.song_title_textview)
	private TextView songTitleTextView;
	@InjectView(R.id.song_textview)
	private TextView songTextView;
	@InjectView(R.id.artist_title_textview)
	private TextView artistTitleTextView;
	@InjectView(R.id.artist_textview)
	private TextView artistTextView;
	@InjectView(R.id.album_title_textview)
	private TextView albumTitleTextView;
	@InjectView(R.id.album_textview)
	private TextView albumTextView;
	@InjectView(R.id.album_songs_title_textview)
	private TextView albumSongsTitleTextView;
	@InjectView(R.id.song_info_imageview)
	private ImageView songInfoImageView;
	@InjectView(R.id.audiosample_button)
	private Button audiosampleButton;
	@InjectView(R.id.videosample_button)
	private Button videosampleButton;
	@InjectView(R.id.buy_button)
	private Button buyButton;
	@InjectView(R.id.header_back_button_area)
	private FrameLayout backButtonArea;
	@InjectView(R.id.header_back_button)
	private Button headerBackButton;
	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;
	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@Inject
	@Named("current_master")
	private AtlasCache oneImageAtlasCache;
	/**
	 * Written by the audio receiver and read by the sample button, so a tap stops playback while a
	 * sample is buffering or playing and starts it otherwise.
	 */
	private boolean audioSampleIsPlaying = false;
	/**
	 * Captured once in onCreate: true when the audio controller reports the radio as not stopped
	 * at that moment.
	 */
	protected boolean radioWasPlaying = false;
	/**
	 * Starts as the injected instance, is replaced by the fetched data in onReady, and is replaced
	 * by the stored copy in onRestore.
	 */
	@Inject
	private SongInfo songInfo;
	private String url;
	
    private TunekastReceiver audioUiControllerReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the activity is being recreated but storage holds no SongInfo to restore, there is
		// neither data nor a URL to show, so the activity closes at once.
		if (savedInstanceState != null && storageDAO.hasEmptyRestore(SongInfo.class)) {
			finish();
			return;
		}

		audioSampleIsPlaying = false;
		if (!audioUiController.isRadioStopped()) {
			radioWasPlaying = true;
		} else {
			radioWasPlaying = false;
		}

		// All three buttons start disabled and grey; initializeSongInfoUi enables each one only if
		// its URL is present.
		disableButton(videosampleButton);
		audiosampleButton.setText(R.string.audio_sample_button);
		disableButton(audiosampleButton);
		disableButton(buyButton);

		// On a fresh launch the URL comes from the intent. On recreation it comes from the
		// restored songInfo, which holds it only because onReady copied it there before onSave
		// ran.
		if (savedInstanceState == null) {
			url = getIntent().getStringExtra(NXT_SCRN_URL);
		} else {
			url = songInfo.getUrl();
		}

		// The indicator is hidden only in onReady, so after an error or a timeout it stays
		// visible.
		showIndicator(indicatorImageView);

		headerBackButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		audiosampleButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (audioSampleIsPlaying) {
					audioUiController.stopEpisode();
				} else {
					// The guard checks the URL again, so a tap never starts playback with an empty
					// audio URL.
					if (StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
						audioUiController.onPlayEpisode(null, songInfo.getAudioUrl(),
								null);
					}
				}
			}
		});

		videosampleButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
					Intent intent = new Intent();
					intent.putExtra(VideoActivity.URI_PARAMETER, songInfo.getVideoUrl());
					intent.putExtra(VideoActivity.FINISH_ON_COMPLETION_PARAMETER, true);
					intent.setClass(SongInfoActivity.this, VideoActivity.class);
					// Limits the video intent to this application's own package.
					intent.setPackage(getPackageName());
					
					MirabexAppUtils.openActivity(SongInfoActivity.this, VideoActivity.class, intent);
				}
			}
		});

		buyButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
					MirabexAppUtils.openBrowser(SongInfoActivity.this, songInfo.getMercSongUrl());
				}
			}
		});

		initializeSongInfo();
		expandTouchArea(backButtonArea, headerBackButton);
		initializeAdBanner();
		// Registers the receiver so the sample button follows audio events as soon as the activity
		// exists.
		getAudioUiControllerReceiver().registerReceiver(this, getIntentFilter());
	}
	 /**
	  * Covers the five audio controller actions the receiver handles. Other broadcasts are not
	  * delivered to it.
	  */
	 private IntentFilter getIntentFilter() {
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(AudioUiController.BUFFERING_EPISODE);
	        intentFilter.addAction(AudioUiController.PLAY_EPISODE);
	        intentFilter.addAction(AudioUiController.PAUSE_EPISODE);
	        intentFilter.addAction(AudioUiController.RESUME_EPISODE);
	        intentFilter.addAction(AudioUiController.STOP_EPISODE);

	        return intentFilter;
	    }
	 
	 

	    /**
	     * The receiver is created lazily and then reused, so register and unregister calls always
	     * act on the same instance.
	     */
	    public TunekastReceiver getAudioUiControllerReceiver() {
	        if (audioUiControllerReceiver == null) {
	            audioUiControllerReceiver = new TunekastReceiver() {

	                @Override
	                public void onReceive(Context context, Intent intent) {
	                	String intentAction = intent.getAction();
	                	
	                	// Actions are matched ignoring case. Buffering already counts as playing,
	                	// so a tap during buffering stops the sample instead of starting it a
	                	// second time.
	                	if (AudioUiController.BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
	                	audiosampleButton.setText(R.string.audio_sample_button_buffering_text);
		        		audioSampleIsPlaying = true;
		        	} else
	                	if (AudioUiController.PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
			        		audiosampleButton.setText(R.string.audio_sample_button_playing_text);
			        		audioSampleIsPlaying = true;				        		
	                	} else if (AudioUiController.RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
	                		audiosampleButton.setText(R.string.audio_sample_button_playing_text);
			        		audioSampleIsPlaying = true;	        		
	                	} else if (AudioUiController.PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
	                		audiosampleButton.setText(R.string.audio_sample_button);
			        		audioSampleIsPlaying = false;	        		
	                	} else if (AudioUiController.STOP_EPISODE.equalsIgnoreCase(intentAction)) {
	                		audiosampleButton.setText(R.string.audio_sample_button);
			        		audioSampleIsPlaying = false;				        		
	                	}
	                }
	            };
	        }
	        return audioUiControllerReceiver;
	    }
	

	@Override
	protected void onDestroy() {
		// A sample still playing when the activity is destroyed is stopped here.
		super.onDestroy();
		// stopping audio
		audioUiController.stopEpisode();
	}

	@Override
	protected void onPause() {
		// The receiver is unregistered while paused, so label changes sent in that time are
		// missed. onResume registers it again.
		getAudioUiControllerReceiver().unregisterReceiver(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getAudioUiControllerReceiver().registerReceiver(this, getIntentFilter());
	}

	@Override
	protected void onSave() {
		// Saves the current songInfo, including the URL set in onReady, so onCreate can rebuild
		// the screen after recreation.
		storageDAO.backupData(SongInfo.class, songInfo);
	}

	@Override
	protected void onRestore() {
		super.onRestore();
		songInfo = (SongInfo) storageDAO.restoreData(SongInfo.class);
	}

	@Override
	protected AdMarvelView getAdMarvelView() {
		return adMarvelView;
	}

	@Override
	protected ViewGroup getAdBannerContainer() {
		return adMarvelContainer;
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {
		// Banner settings are read from shared preferences as JSON under a fixed key.
		return JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES",
				AdRequestProperties.class, preferences);
	}

	private void initializeSongInfo() {
		
		// Fetches the song details for url asynchronously. Exactly one of the three callbacks
		// decides whether the screen fills in, only logs, or shows a toast.
		mirabexHttpUtils.getSongInfo(url, handlerWrapper, new DataCallback<SongInfo>(){

			@Override
			public void onReady(SongInfo data) {
				songInfo = data;
				// Copies the request URL into the data so it is still available after save and
				// restore.
				songInfo.setUrl(url);
				hideIndicator(indicatorImageView);
				initializeSongInfoUi();
			}

			@Override
			public void onError(Exception e) {
				// Errors are only logged. The buttons stay disabled and the song layout is not
				// shown.
				LogFactory.get().e(SongInfoActivity.class, "getSongInfo(...) error ", e);
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				// A timeout shows a connection error toast and is also logged. The screen
				// otherwise stays as it is after an error.
				Toast.makeText(SongInfoActivity.this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
				LogFactory.get().e(SongInfoActivity.class, "timeout exception", e);
			}
			
		});

	}

	private void initializeSongInfoUi() {
		if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
			enableButton(videosampleButton);
		}
		if (StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
			enableButton(audiosampleButton);
		}
		if (StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
			enableButton(buyButton);
		}
		songInfoLayout.setVisibility(View.VISIBLE);
		// The screen width in pixels is both the requested image size and the side of the square
		// image view, for example 720 pixels gives a 720×720 cover.
		final int width = getResources().getDisplayMetrics().widthPixels;
		oneImageAtlasCache.loadOrGetDrawable(songInfo.getCoverArt(), null, null,
				width, null, false, null,
				new AtlasCache.LoadDrawableCallback() {
					@Override
					public void loaded(Drawable d, Object updateTag) {
						// A null drawable leaves the image view with its layout size and content
						// unchanged.
						if (d != null) {
							ViewGroup.LayoutParams params = songInfoImageView
									.getLayoutParams();
							params.width = width;
							params.height = width;
							songInfoImageView.setLayoutParams(params);
							songInfoImageView.setImageDrawable(d);
						}
					}
				}, handlerWrapper.getHandler());
		songTitleTextView.setText(songInfo.getLine1());
		songTextView.setText(songInfo.getLine2());
		// The header title repeats the same text shown in songTextView.
		headerTitleTextView.setText(songInfo.getLine2());
		artistTitleTextView.setText(songInfo.getLine3());
		artistTextView.setText(songInfo.getLine4());
		albumTitleTextView.setText(songInfo.getLine5());
		albumTextView.setText(songInfo.getLine6());
		albumSongsTitleTextView.setText(songInfo.getLine7());

		// Each track becomes an inflated row numbered from 1; for example index 0 with the song
		// "Intro" reads "1. Intro". Rows are added after the views already in songInfoLayout.
		if (songInfo.getSize() > 0) {
			for (int i = 0; i < songInfo.getSize(); i++) {
				String song = songInfo.getSong(i);
				TextView textView = (TextView) getLayoutInflater().inflate(
						R.layout.song_text, null);
				textView.setText((i + 1) + ". " + song);
				songInfoLayout.addView(textView);
			}
		}
	}

	/**
	 * A disabled button is shown in dark grey. enableButton below restores the blue text color.
	 */
	private void disableButton(Button button) {
		button.setEnabled(false);
		button.setTextColor(getResources().getColor(R.color.color_dark_gray));
	}

	private void enableButton(Button button) {
		button.setEnabled(true);
		button.setTextColor(getResources().getColor(R.color.color_text_blue));
	}

	@Override
	protected int getContentViewId() {
		// Identifies the container that the base class fills with this screen's layout.
		return R.id.songinfo_empty_layout;
	}

	@Override
	protected ViewGroup.LayoutParams getContentViewLayoutParams() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
	}

	@Override
	protected int getExtendedActivityLayoutId() {
		return R.layout.songinfo_layout;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		// On back key down, if onExiting returns false the event is consumed and the activity
		// stays open. Otherwise the default back handling runs.
		if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyEvent.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK: {
					if (!onExiting())
						return true;
					break;
				}
			}
		}
		return super.dispatchKeyEvent(keyEvent);
	}
}
