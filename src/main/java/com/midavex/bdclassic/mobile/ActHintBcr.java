/*
 * Shows a hint whose text resource comes from the launching intent, plus a back button and an
 * upgrade button. Back ends the screen with RESULT_CANCELED. Upgrade opens a market details page
 * for the trial package. The hint closes with RESULT_OK only when that page reports RESULT_OK in
 * onActivityResult.
 */
package com.midavex.bdclassic.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ActHintBcr extends Activity {
	
	private static final String TAG = "HintActivity";
	
	public final static String TEXT_ID = "textid";
	public final static String SHOW_CB = "show_cb";
	public final static String SHOW_UPGRADE = "show_upgrade";
	
	private static final String BCRTRIAL_PACKAGE			= "com.babeldroid.bcrtrial";
	
	private final static int REQUEST_INSTALL_BCRTRIAL		= 201;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hint);
		
		// Falls back to the upgrade hint string when the caller sends no TEXT_ID extra.
		int iTextId = getIntent().getIntExtra(TEXT_ID, R.string.upgrade_hint);
		
		TextView tvHint = (TextView) findViewById(R.id.tvHintActivityText);
		tvHint.setText(iTextId);
		
		Button btBack = (Button) findViewById(R.id.btBack);
		btBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
					Intent  result = new Intent();
					// The caller can tell a plain back press from a completed install by this
					// cancelled result.
					setResult(RESULT_CANCELED, result);
					finish();
			}
		});
		
			Button btUpgrade = (Button) findViewById(R.id.btUpgrade);
			btUpgrade.setVisibility(Button.VISIBLE);
			btUpgrade.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Opens the store page for the trial package; the hint stays open until the
					// store answers in onActivityResult.
					intent.setData( Uri.parse("market://details?id=" + BCRTRIAL_PACKAGE) );
					startActivityForResult(intent, REQUEST_INSTALL_BCRTRIAL);
				}
			});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode) {
		case REQUEST_INSTALL_BCRTRIAL:
			// Any other result leaves the hint on screen so the user can try again or go back,
			// including a store page closed without installing.
			if(resultCode == RESULT_OK){
				Intent  result = new Intent();
				setResult(RESULT_OK, result);
				finish();
			}
			break;
		}
	}
}
