/*
 * Lets the user pick a speech speed on a seek bar. The value is read from the default shared
 * preferences under TTS_SPEED_KEY, defaulting to 100, and is written back in onPause. The listener
 * only tracks the position in mProgress. This way leaving by the done button or by back both store
 * the value. If the layout has no seek bar, a toast is shown and the screen closes.
 */
package com.midavex.bdclassic.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

public class ActSpeed extends Activity {

	private SeekBar mSpeed;
	/**
	 * Shared between the seek-bar listener and onPause, and starts at the same default of 100 used
	 * when nothing is stored yet.
	 */
	private int		mProgress 	= 100;
	private static final String TAG 		= "ActSpeed";
	private static final String TTS_SPEED_KEY		= "ttsspeed";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speed);
		
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
		mProgress  = sPrefs.getInt(TTS_SPEED_KEY, 100);
		
		mSpeed = (SeekBar)findViewById(R.id.sbSpeed);
		if(mSpeed != null){
			mSpeed.setProgress(mProgress);
			mSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only remembers the position, so dragging does not write preferences on every
					// step.
					mProgress = progress;
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
				
			});
			
			Button btDone = (Button) findViewById(R.id.btSpeedDone);
			
			btDone.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The speed is saved by onPause as the activity finishes, not here.
					finish();
				}
			});
		}else{
			Toast.makeText(this, "An error has occurred, cannot set the speed", 3).show();
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
		SharedPreferences.Editor ed = sPrefs.edit();
		ed.putInt(TTS_SPEED_KEY, mProgress);
		// commit writes synchronously and returns whether the write succeeded, and that outcome is
		// only logged.
		Log.d(TAG, String.valueOf(ed.commit()));
		super.onPause();
	}
}
