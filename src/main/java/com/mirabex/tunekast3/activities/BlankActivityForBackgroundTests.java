/*
 * Shows how the activity was started and then finishes itself, either when a countdown timer runs
 * out or when a stop broadcast arrives. The launch intent's stop-type extra picks the mode, and a
 * missing or unknown type falls back to the default 30-second countdown. The countdown runs on a
 * java.util.Timer thread and hands every label update and the final finish to the UI thread.
 * onDestroy cancels the timer and unregisters the stop receiver, so nothing fires after the
 * activity is gone.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.TunekastReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class BlankActivityForBackgroundTests extends Activity
{
	/**
	 * Action the stop receiver listens for; only the broadcast stop type registers for it.
	 */
	public static final String BROADCAST_ACTION_STOP = "com.mirabex.KCBQAM.BROADCAST_ACTION_STOP" ;
	public static final String EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE";
	public static final String EXTRA_STOP_TIMEOUT = "EXTRA_STOP_TIMEOUT";
	
	public static final int STOP_TYPE_BY_DEFAULT_TIMEOUT = 0;
	public static final int STOP_TYPE_BY_TIMEOUT = 1;
	public static final int STOP_TYPE_BY_BROADCAST = 2;
	
	public static final int DEFAULT_STOP_TIMEOUT = 30000; //30 sec
	
	private TextView titleTextView;
	private TextView callTypeTextView; //information string - how to call
	private TextView additionalTextView; //information string - time left before stop
	
	private Timer timer;
	
	private long timeout; //in ms 
	
	/**
	 * Finishes the activity when the stop broadcast arrives, showing the same toast as the timer
	 * path.
	 */
	private TunekastReceiver stopReceiver = new TunekastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			CustomToast.showToast( getApplicationContext() , "Stop blank activity -> go foraground");
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView (R.layout.blank_for_background_tests );
		
		titleTextView = (TextView) findViewById( R.id .title_text);
		callTypeTextView = (TextView) findViewById( R.id .call_type_text);
		additionalTextView = (TextView) findViewById( R.id .additional_text_view);
		
		 // A missing extra gives STOP_TYPE_BY_DEFAULT_TIMEOUT, and any value outside the three
		 // constants also reaches the default branch.
		 final int action = getIntent().getIntExtra( EXTRA_STOP_TYPE , STOP_TYPE_BY_DEFAULT_TIMEOUT );
		 switch (action)
		 {
			 default:
			 {
				 callTypeTextView.setText( "Called for default timer (" + (DEFAULT_STOP_TIMEOUT/1000) + ")");
				 additionalTextView.setText( "Activity will stop after : " + (DEFAULT_STOP_TIMEOUT / 1000) + " sec");
				 createStopTimer(DEFAULT_STOP_TIMEOUT);
				 break;
			 }
			 case STOP_TYPE_BY_TIMEOUT:
			 {
				 // Without the timeout extra this is -1, so the labels show 0 and the first tick
				 // (-1001 <= 500) finishes the activity after about one second.
				 final int _timeout = getIntent().getIntExtra( EXTRA_STOP_TIMEOUT , -1 );
				 callTypeTextView.setText( "Called for timer (" + (_timeout/1000) + ")");
				 additionalTextView.setText( "Activity will stop after : " + (_timeout / 1000) + " sec");
				 createStopTimer(_timeout );
				 break;
			 }
			 case STOP_TYPE_BY_BROADCAST:
			 {
				 callTypeTextView.setText( "Called for broadcast (" + BROADCAST_ACTION_STOP + ")");
				 stopReceiver.registerReceiver(this, new IntentFilter(BROADCAST_ACTION_STOP));
				 break;
			 }
		 }	
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancelling first keeps a pending tick from posting a finish or a label update after
		// destruction.
		cancelTimer();
		stopReceiver.unregisterReceiver(this);
		super.onDestroy();
	}
	
	private void cancelTimer()
	{
		if ( timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
	//counts down every second and finishes the activity when the time is over
	private void createStopTimer(long timeBeforeStop )
	{
		// Replaces any earlier countdown so two timers never decrement the shared timeout.
		cancelTimer();
		timeout = timeBeforeStop;
		timer = new Timer( "BlankActivityForBackgroundTimer");
		timer.schedule( new TimerTask()
		{
			@Override
			public void run()
			{
				// timeout is changed here on the timer thread and read later by the posted UI
				// runnable, so the label shows whatever value it holds when that runnable runs.
				timeout-=1000;
				// The 500 ms margin ends the count on the tick that reaches zero: with 30000 the
				// 30th tick leaves 0 and finishes.
				if ( timeout <= 500)
				{
					// The countdown is over: no later tick may show the toast again.
					cancel();
					runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							CustomToast.showToast( getApplicationContext() , "Stop blank activity -> go foraground");
							finish();
						}
					});					
				}
				else
				{
					runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							additionalTextView.setText( "Activity will stop after : " + (timeout) / 1000 + " sec");
						}
					});
				}
			}
		}, 1000, 1000);
	}
}
