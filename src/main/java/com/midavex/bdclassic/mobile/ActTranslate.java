/*
 * Turns spoken or scanned text into a translation and reads the translation aloud, with extra
 * actions for the input and output text. onCreate loads the two language codes from shared
 * preferences, wires the buttons and starts a text-to-speech data check. onActivityResult handles
 * each returned activity by its request code. A passing check creates the TextToSpeech engine,
 * whose successful init makes Start clickable and builds the output language spinner. Speech and
 * OCR results go through getTranslation (a blocking HTTP POST whose JSON answer is parsed) and
 * then startTTS. sLangIn and sLangOut are shared by translation, speech, search and saving, and
 * tts is assigned only in the check branch, so startTTS and setupLangOutSpinner depend on that
 * branch having run first.
 */
package com.midavex.bdclassic.mobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Contacts.People;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ActTranslate extends Activity {

	/**
	 * Chooses what Start does: BABEL_MODE_LISTEN launches speech recognition, and any other value
	 * translates the text already in the input field. setBabelMode changes it.
	 */
	private int iMode = BABEL_MODE_LISTEN;

	// Debugging tag
	public final String TAG = "ActTranslate"; 

	/** Preferences keys */
	private static final String KEY_LANGIN = "langin";
	private static final String KEY_LANGOUT = "langout";
	/**
	 * Extra names read from the scanner's result intent. OCR_LANG holds a three-letter code that
	 * is lowercased and looked up in the iso_639_2 array.
	 */
	private static final String OCR_LANG = "ocrlang";
	private static final String OCR_RESULT = "ocrresult";
	public static final String ET_IN_KEY = "etin";
	public static final String ET_OUT_KEY = "etout";
	public static final String SMS_KEY = "sms";
	public final static String TTS_SPEED_KEY = "ttsspeed";
	/**
	 * Boolean extra put on every intent that launches the scanner activity.
	 */
	private static final String BABEL_OCR = "babelocr";

	/**
	 * Returned by ocrInstallStatus when neither the full scanner activity nor the trial activity
	 * can be found.
	 */
	public static final int NO_BCR = -1;
	public static final String BCR_CONTEXT = "com.babeldroid.bcr";
	public static final String BCR_ACTIVITY = "com.babeldroid.bcr.ScannerActivity";
	public static final String BCRTRIAL_CONTEXT = "com.babeldroid.bcrtrial";
	public static final String BCRTRIAL_ACTIVITY = "com.babeldroid.bcrtrial.ScannerActivity";

	private static final String DEFAULT_LANG = "en";
	/**
	 * Stored speed when the preference is unset. startTTS turns it into the rate (100 + 2) / 100 =
	 * 1.02.
	 */
	private static final int TTS_DEFAULT_SPEED = 100;

	// Constants for Activity Results handling
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 100;
	/**
	 * Request codes that onActivityResult switches on. Each must stay distinct, or one result
	 * would be handled as another.
	 */
	private static final int CONTACT_CODE = 102;
	private static final int LANG_REQUEST_CODE = 103;
	private static final int PREFS_CODE = 105;
	private static final int TTS_REQUEST_CODE = 101;
	private static final int INSTALL_REQUEST_CODE = 106;
	private static final int OCR_REQUEST_CODE = 104;
	private static final int IN_PICK_CONTACT_CODE = 108;
	private static final int OUT_PICK_CONTACT_CODE = 109;
	private static final int HINT_INSTALL_CODE = 111;

	// constants for the babel mode (listen or read)
	public final static int BABEL_MODE_LISTEN = 201;
	public final static int BABEL_MODE_READ = 202;

	// OCR install status
	public final static int BCR_INSTALLED = 301;
	/**
	 * Returned when only the trial scanner is installed. The OCR button treats it like NO_BCR and
	 * opens the hint screen.
	 */
	public final static int BCRTRIAL_INSTALLED = 302;
	// constants for options menu
	public final static int CONTACT_ID = Menu.FIRST;
	/**
	 * Menu item ids counting up from Menu.FIRST. onOptionsItemSelected switches on them, so they
	 * must stay unique.
	 */
	public final static int IN_TO_CLIPBOARD_ID = Menu.FIRST+1;
	public final static int IN_TO_SMS_ID = Menu.FIRST+2;
	public final static int IN_TO_GOOGLE_ID = Menu.FIRST+3;
	public final static int IN_TO_WIKIPEDIA_ID = Menu.FIRST+4;
	public final static int IN_TO_MAPS_ID = Menu.FIRST+5;
	public final static int OUT_TO_CLIPBOARD_ID = Menu.FIRST+6;
	public final static int OUT_TO_SMS_ID = Menu.FIRST+7;
	public final static int OUT_TO_GOOGLE_ID = Menu.FIRST+8;
	public final static int OUT_TO_WIKIPEDIA_ID = Menu.FIRST+9;
	public final static int OUT_TO_MAPS_ID = Menu.FIRST+10;

	// Spinner instance and other member variables
	ArrayList <SpinnerLang> aLangIn;
	/**
	 * aLangOut backs the output spinner's adapter and is indexed by spinner position in the
	 * selection listener. It is sorted before the adapter is built, so both keep the same order.
	 */
	ArrayList <SpinnerLang> aLangOut;
	Spinner spLangIn; 
	Spinner spLangOut; 
	/**
	 * Set just before the scanner is launched. onRestoreInstanceState checks it so the saved texts
	 * do not overwrite the OCR result, then clears it.
	 */
	private boolean mOcrState = false;
	/**
	 * Null until the voice data check passes. It is created once and shut down in onDestroy.
	 */
	private TextToSpeech tts = null;

	/** Holds chosen input and output Language Codes */
	private String sLangIn;
	/**
	 * ISO 639-1 codes. They default to "en" and "de" in onCreate and are written back to
	 * preferences in onSaveInstanceState.
	 */
	private String sLangOut;
	/** 
	 * Method Name: onCreate
	 * 	Exec. Mode: on Initialization
	 * 
	 *    Described: loads the saved languages from the preferences
	 *               sets up the input language spinner and the buttons
	 *               clears the text fields for the identified text and the translation
	 *               checks the TTS installation
	 * 	  Arguments: a message (bundle) passed on by Android
	 *      Returns: nothing
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		sLangIn = prefs.getString(KEY_LANGIN, DEFAULT_LANG);
		sLangOut = prefs.getString(KEY_LANGOUT, "de");

		setContentView(R.layout.main);

		// Hides the input spinner. The input language comes from preferences or from the OCR
		// result, not from the user.
		setupLangInSpinner();
		enableSpLangIn(true);

		setupBtStart();
		setupBtClear();
		setupBtSpeed();
		setupBtRepeat();
		setupBtOcr();

		// Display identified speech
		TransInText etIn = (TransInText)findViewById(R.id.etInText);
		etIn.setText("");
		etIn.setCursorVisible(true);

		TransOutText etOut = (TransOutText)findViewById(R.id.etOutText);
		etOut.setText("");
		etOut.setCursorVisible(true);

		// The result comes back as TTS_REQUEST_CODE. Until it passes and the engine initialises,
		// tts is null and the output spinner is empty.
		checkInstall();

	}

	/**
	 * Stores both codes before launching, so the translation done when the result arrives uses the
	 * same pair. Recognition runs in szLangIn.
	 */
	void startVoiceRecognitionActivity(String szLangIn, String szLangOut) {
		this.sLangIn = szLangIn;
		this.sLangOut = szLangOut;
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,	"BabelDroid is listening...");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, szLangIn);
		startActivityForResult(intent,VOICE_RECOGNITION_REQUEST_CODE);
	}

	/**
	 * Translates the current input text synchronously and speaks the result. Start calls it in
	 * read mode, and so does a change of output language.
	 */
	private void startRead() { 
		TransInText etIn = (TransInText)findViewById(R.id.etInText);
		String translationText = etIn.getText().toString();

		String resultText = getTranslation(translationText,
				this.sLangIn,
				this.sLangOut);
		TransOutText etOut = (TransOutText)findViewById(R.id.etOutText);
		etOut.setText(resultText);

		Log.d(TAG, "Translation: "+resultText);
		startTTS(resultText);
	} 

	void startTTS(String sText) {
		ArrayList <String> alSvoxLangs;
		String aSvoxList [] = {"en","de","fr","it","es"};
		alSvoxLangs = new ArrayList <String>();
		for (String s : aSvoxList) {
			alSvoxLangs.add(s);
		}
		for (String s : alSvoxLangs) { 
			if (s.equalsIgnoreCase(sLangOut )) { 
				break;
			} 
		} 

		// The three resource arrays are used as parallel tables: the index of sLangOut in
		// iso_639_1 picks the country and the three-letter code at the same index, so their orders
		// must match.
		ArrayList <String> aCountries = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.iso_3166_1)));
		ArrayList <String> aLangs = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.iso_639_1)));
		ArrayList <String> aLangs3 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.iso_639_2)));
		int iPos = this.findStringPosition(aLangs, sLangOut);
		String sCountry = aCountries.get(iPos); 
		String sLang3 = aLangs3.get(iPos);
		tts.setLanguage(new Locale(sLang3,sCountry)); 

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int iSpeed = prefs.getInt(TTS_SPEED_KEY, TTS_DEFAULT_SPEED);
		// Maps the stored speed to a rate, for example 100 to 1.02 and 50 to 0.52, so a stored 0
		// still gives a non-zero rate of 0.02.
		float fSpeechRate = (iSpeed+2.0f)/100.0f;
		tts.setSpeechRate(fSpeechRate);
		// QUEUE_ADD plays this text after any speech already queued instead of cutting it off.
		tts.speak(sText, TextToSpeech.QUEUE_ADD, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case VOICE_RECOGNITION_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				ArrayList<String> matches = data
				.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				// Only the first recognition candidate is used. The others are ignored.
				String szInputText = matches.get(0);

				//Publish Text
				TransInText etIn = (TransInText)findViewById(R.id.etInText);
				etIn.setText(szInputText); 

				//Publish translating message
				TransOutText etOut = (TransOutText)findViewById(R.id.etOutText);
				etOut.setText(getString(R.string.translating)); 
				String resultText = getTranslation(szInputText,this.sLangIn,this.sLangOut);
				etOut.setText(resultText);
				startTTS(resultText);

			} else {

				Toast.makeText(this, "An Error has occurred", 3).show();
			}
			break;

		case LANG_REQUEST_CODE:
			// update translation language list used on local phone
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				Log.d(TAG,data.getStringArrayExtra(TextToSpeech.Engine.EXTRA_VOICE_DATA_FILES_INFO).toString());
				setupLangOutSpinner();
			}
			break;

		case TTS_REQUEST_CODE:
			if (requestCode == TTS_REQUEST_CODE) {
				if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
					// The null check keeps a repeated passing check, such as one after an install,
					// from creating a second engine.
					if (tts == null) {
						tts = new TextToSpeech(this, new OnInitListener() {
							public void onInit(int status) {
								// Without a working engine the activity cannot speak, so it says
								// goodbye and finishes.
								if (status != TextToSpeech.SUCCESS) {
									Toast.makeText(ActTranslate.this, 
											getString(R.string.goodbye),
											Toast.LENGTH_LONG).show();
									ActTranslate.this.finish();
								} else {
									// Start becomes clickable only here, once the engine is ready.
									// The output spinner is built here because it asks tts which
									// languages are available.
									Button button = (Button)findViewById(R.id.btStart);
									button.setClickable(true);
									ActTranslate.this.setupLangOutSpinner();
								}
							}
						});
					} 
				} else {
					// missing TTS, need to install
					Intent installIntent = new Intent();
					// The install result comes back as INSTALL_REQUEST_CODE, which runs
					// checkInstall again and so re-enters this branch.
					installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					startActivityForResult(installIntent,INSTALL_REQUEST_CODE); 
				}
			}
			break;

		case INSTALL_REQUEST_CODE:
			checkInstall();
			break;

		case OCR_REQUEST_CODE:
			System.gc();
			String szInputText = null; 
			if (resultCode == Activity.RESULT_OK) {
				szInputText = data.getStringExtra(OCR_RESULT); 
				// set the input language to the detected language
				try {
					// The scanner reports a three-letter code. Its index in iso_639_2 gives the
					// two-letter code at the same index in iso_639_1. A missing extra or an
					// unknown code (indexOf gives -1, so get throws) falls into the catch and sets
					// "en".
					String sOcrLang = data.getStringExtra(OCR_LANG).toLowerCase();
					ArrayList <String> al_639_1 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.iso_639_1)));
					ArrayList <String> al_639_2 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.iso_639_2)));
					int iPos = al_639_2.indexOf(sOcrLang); 
					String sOcrLang_639_1 = al_639_1.get(iPos);
					sLangIn = sOcrLang_639_1;
				} catch (Exception e) {
					sLangIn = "en";
				} 
			} else {
				szInputText = null;
			}
			// need to check for null
			if (szInputText != null && szInputText.length() >0 ) {
				// Locks the input spinner, since the scan has just set the input language.
				enableSpLangIn(false);
				//Publish Text
				TransInText etIn = (TransInText)findViewById(R.id.etInText);
				etIn.setText(szInputText); 

				//Publish translating message
				TransOutText etOut = (TransOutText)findViewById(R.id.etOutText);
				etOut.setText(getString(R.string.translating));

				String resultText = getTranslation(szInputText,this.sLangIn,this.sLangOut);
				etOut.setText(resultText);
				startTTS(resultText);
			}else {
				CharSequence text = getString(R.string.ocr_fail);
				int duration = 4;
				Toast toast = Toast.makeText(this, text, duration);
				toast.show();

			}
			break; 

		// The picked contact's first phone number receives the input text. A cancelled pick only
		// shows a toast.
		case IN_PICK_CONTACT_CODE:
			if (resultCode == Activity.RESULT_OK) {
				String sInSms = getTransInText();
				String sInAddress = getPhone(data);
				sendSms(sInAddress,sInSms);
			} else {
				Toast.makeText(this,getResources().getString(R.string.no_contact), Toast.LENGTH_LONG).show();
			}
			break;

		case OUT_PICK_CONTACT_CODE:
			if (resultCode == Activity.RESULT_OK) {
				String sOutSms = getTransOutText();
				String sOutAddress = getPhone(data);
				sendSms(sOutAddress,sOutSms);
			} else {
				Toast.makeText(this,getResources().getString(R.string.no_contact), Toast.LENGTH_LONG).show();
			}
			break;

		case HINT_INSTALL_CODE:
			if (resultCode == RESULT_OK) {
				try {
					// Set before launching so onRestoreInstanceState keeps the scan result that
					// follows.
					mOcrState = true;
					Intent i = new Intent();
					i.setClassName(BCR_CONTEXT, BCR_ACTIVITY);
					i.putExtra(BABEL_OCR, true);
					// If the full scanner activity cannot be started, the exception is caught and
					// the user is told to open it manually.
					startActivityForResult(i, ActTranslate.OCR_REQUEST_CODE);  
				} catch (Exception e) {
					Toast.makeText(this,"Failed to launch Prospero, please launch manually!", 5).show(); 
				}					
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 
	 * Method Name: setupLangInSpinner
	 * 	Exec. Mode: on Initialization
	 * 
	 *    Described: sets up the layout view for selection of source language 
	 * 	  Arguments: none 
	 *      Returns: nothing
	 */
	private void setupLangInSpinner() { 
		// Start and Clear call this again, so it also resets an empty input code to DEFAULT_LANG.
		spLangIn = (Spinner) findViewById(R.id.spLangIn); 
		 spLangIn.setVisibility(View.GONE);

		if (sLangIn.length()<1) {
			sLangIn = DEFAULT_LANG;
		}
	}

	/** 
	 * Method Name: setupLangOutSpinner
	 * 	Exec. Mode: on Initialization
	 * 
	 *    Described: sets up the layout view for selection of target language 
	 * 	  Arguments: none 
	 *      Returns: nothing
	 */
	private void setupLangOutSpinner() {
		// A new list on each call keeps a repeated engine init from duplicating entries.
		aLangOut = new ArrayList<SpinnerLang>();

		// build the list of supported languages for the Spinner 
		// from installed languages
		List<String> langList = Arrays.asList("en","de","es","fr","it");
		String aLangs [] = getResources().getStringArray(R.array.sup_639_1);
		for (String lang : langList) {
			Locale l = new Locale(lang);  
			String sLang = l.getLanguage();
			if (this.findStringPosition(aLangs, sLang)>-1) {
				// Only a bare language match is listed; country or variant level results are left
				// out. This needs tts to be initialised, which holds when it is called from the
				// onInit success branch.
				if (tts.isLanguageAvailable(l) == TextToSpeech.LANG_AVAILABLE) {
					aLangOut.add(new SpinnerLang(l.getDisplayName(), sLang)); 
				} 
			} 

		}
		// Sorted by SpinnerLang's own ordering before the adapter is built, so positions in the
		// list and in the spinner agree.
		Collections.sort(aLangOut);
		// With no usable voice, the activity starts the data installer and then finishes itself.
		if (aLangOut.size()<1) {
			Toast toast = Toast.makeText(this, "No Languages Available. Starting Installation" , 5);
			toast.show();

			Intent installIntent = new Intent();
			installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			startActivityForResult(installIntent,INSTALL_REQUEST_CODE);
			this.finish(); 
		} else {
			ArrayAdapter<SpinnerLang> aAdapter = new ArrayAdapter<SpinnerLang>(this, android.R.layout.simple_spinner_item, aLangOut);
			spLangOut = (Spinner) findViewById(R.id.spLangOut);
			aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spLangOut.setAdapter(aAdapter); 
			spLangOut.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> a, View view, int iPosition, long id) {
					try {
						// Get the 2 letter ISO 639-1 code for the language.
						String sCode = aLangOut.get(iPosition).getLangCode();
						// Does nothing when the code is unchanged. The initial setSelection below
						// picks the item matching sLangOut, so it never starts a reading on its
						// own.
						if (!getLangOut().equalsIgnoreCase (sCode )  ) {
							setLangOut(sCode);
							// trigger TTS
							TransOutText etOut = (TransOutText)findViewById(R.id.etOutText);
							if (etOut!=null) {
								// Retranslates from the input text and speaks only when there is
								// already output text to replace.
								if (etOut.getText().length() > 0 ) {
									startRead(); 
								}
							} 
						} 
					} catch (Exception e) {
						// ignored
					}

				}

				public void onNothingSelected(AdapterView<?> a) {
				}			 
			});

			// If the saved code has no usable voice, the first sorted entry is used and its code
			// is adopted. For example, a saved "de" with no German voice gives item 0.
			int iPos = this.findSLPosition(aAdapter, sLangOut);
			if (iPos <0) {
				SpinnerLang s;
				iPos = 0;
				s = aAdapter.getItem(iPos);
				sLangOut = s.getLangCode();
			}
			spLangOut.setSelection(iPos);
		} 
	}

	/**
	 * Posts a form with langpair as in|out (for example "en|de") and q as the text. It expects
	 * JSON of the form responseData.translatedText and returns "" on a non-200 status, a missing
	 * body or any network or parse error.
	 */
	private String getTranslation(String sText,String sLangIn, String sLangOut) {
		String sResult = "";
		String sResponse = null;
		JSONObject jObject; 
		String sUrl = getString(R.string.translation_base_url);
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost method = new HttpPost(sUrl); 
		try {
			method.addHeader("referer", getString(R.string.tr_url));
			method.addHeader("User-Agent", "BabelDroid 1.0");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("langpair", sLangIn+"|"+sLangOut));
			nameValuePairs.add(new BasicNameValuePair("q", sText));
			nameValuePairs.add(new BasicNameValuePair("v", "1.0"));
			nameValuePairs.add(new BasicNameValuePair("format", "text"));
			method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			// Every caller is a UI callback, and Android refuses the network on the main thread: the
			// request and the reading of its answer run on a worker thread while the caller waits.
			FutureTask<HttpResponse> request = new FutureTask<HttpResponse>(new Callable<HttpResponse>() {
				public HttpResponse call() throws Exception {
					HttpResponse response = client.execute(method);
					// Buffers the whole body inside the worker, so reading it later on the calling
					// thread does no network I/O.
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
					return response;
				}
			});
			new Thread(request).start();
			// get blocks until the worker ends. An exception thrown in call arrives wrapped in an
			// ExecutionException and is caught below.
			HttpResponse response = request.get();


			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent(); 
					sResponse = convertStreamToString(instream);
					Log.d(TAG,"Response: "+sResponse); 
					jObject = new JSONObject(sResponse); 
					jObject = jObject.getJSONObject("responseData"); 
					sResult = jObject.getString("translatedText");  
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Exception in getTranslation: "+Log.getStackTraceString(e));
		} finally {
			// release client connections
			if (client != null) {
				// Runs on success and failure alike, so the client's connections are released
				// either way.
				client.getConnectionManager().shutdown();
			}
		}
		return sResult;
	}

	/**
	 * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n". The
	 * reader uses the platform default charset. On an IOException it returns what was read so far,
	 * and the stream is closed in finally either way.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is)); 
		StringBuilder sb = new StringBuilder(); 
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		return sb.toString();
	}

	public final String getLangIn() {
		return sLangIn;
	}

	public final void setLangIn(String szLangIn) {
		this.sLangIn = szLangIn;
	}

	public final String getLangOut() {
		return sLangOut;
	}

	/**
	 * Changes only the field. It reaches preferences at the next onSaveInstanceState.
	 */
	public final void setLangOut(String szLangOut) {
		this.sLangOut = szLangOut;
	}
 


	/**
	 * Releases the speech engine. Any exception from shutdown is swallowed so super.onDestroy
	 * still runs.
	 */
	@Override
	public void onDestroy() {
		try {
			if (tts != null) {
				tts.shutdown();
			}
		} catch (Exception e) {
			// ignored
		}
		super.onDestroy();
	}

	public final int getBabelMode () {
		return iMode;
	}

	public final void setBabelMode (int iMode) {
		this.iMode = iMode;
	}

	private final void setupBtStart() {
		Button btStart = (Button) findViewById(R.id.btStart); 
		btStart.setOnClickListener(new OnClickListener() {	 
			public void onClick(View v) {
				try	{ 
					// Re-enables the input spinner and restores DEFAULT_LANG if the input code is
					// empty before each start.
					if (spLangIn!=null) {
						enableSpLangIn(true);
						setupLangInSpinner();
					}
					if (iMode == BABEL_MODE_LISTEN) {
						startVoiceRecognitionActivity(sLangIn, sLangOut); 
					} else {
						startRead();
					} 
				} 
				catch (Exception e)	{
					Log.e("ActTranslate:Start.onClick", "Exception: ",e);	 
				}


			}
		});
		CharSequence c = getString(R.string.bt_start);
		btStart.setText(c);
	}

	private final void setupBtClear() {
		Button btClear = (Button) findViewById(R.id.btClear );
		// Clear starts disabled and not clickable. When clicked, it resets the input language to
		// "en" and empties both fields.
		btClear.setClickable(false);
		btClear.setEnabled(false);
		btClear.setOnClickListener(new OnClickListener() {	 
			public void onClick(View v) {
				if (spLangIn!=null) {
					setLangIn(DEFAULT_LANG);
					setupLangInSpinner();
				}  
				TransInText etIn = (TransInText)findViewById(R.id.etInText);
				etIn.setText("");
				TransOutText etOut = (TransOutText)findViewById(R.id.etOutText);
				etOut.setText("");
			}
		});
	}

	private final void setupBtRepeat() {
		Button btRepeat = (Button) findViewById(R.id.btRepeat );
		// Repeat starts disabled. When clicked, it speaks the current output text again without
		// retranslating.
		btRepeat.setClickable(false);
		btRepeat.setEnabled(false);
		btRepeat.setOnClickListener(new OnClickListener() {	 
			public void onClick(View v) { 
				TransOutText etOut = (TransOutText)findViewById(R.id.etOutText);
				if (etOut!=null) {
					startTTS(etOut.getText().toString());
				} 
			}
		});
	}

	/** 
	 * Method Name: setupBtSpeed
	 * 	Exec. Mode: on Initialization
	 * 
	 *    Described: adds listener to the speed button that opens the speech speed settings
	 * 	  Arguments: none
	 *      Returns: nothing
	 */
	private final void setupBtSpeed() {
		Button btSpeed = (Button) findViewById(R.id.btSpeed );
		btSpeed.setClickable(true);
		btSpeed.setEnabled(true);
		btSpeed.setOnClickListener(new OnClickListener() {	 
			public void onClick(View v) { 
				Intent iSettings = new Intent(ActTranslate.this,ActSpeed.class);
				startActivity(iSettings);

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The third argument sets display order: contact is 1, the output actions 2 to 6 and the
		// input actions 7 to 11, so output actions appear before input actions.
		menu.add(0,CONTACT_ID,1,R.string.menu_contact).setNumericShortcut('1');
		menu.add(0,IN_TO_CLIPBOARD_ID,7,R.string.menu_in_clipboard).setNumericShortcut('2');
		menu.add(0,IN_TO_SMS_ID,8,R.string.menu_in_sms).setNumericShortcut('3');
		menu.add(0,IN_TO_GOOGLE_ID,9,R.string.menu_in_google).setNumericShortcut('4');
		menu.add(0,IN_TO_WIKIPEDIA_ID,10,R.string.menu_in_wikipedia).setNumericShortcut('5');
		menu.add(0,IN_TO_MAPS_ID,11,R.string.menu_in_maps).setNumericShortcut('6');

		menu.add(0,OUT_TO_CLIPBOARD_ID,2,R.string.menu_out_clipboard).setNumericShortcut('7');
		menu.add(0,OUT_TO_SMS_ID,3,R.string.menu_out_sms).setNumericShortcut('8');
		menu.add(0,OUT_TO_GOOGLE_ID,4,R.string.menu_out_google).setNumericShortcut('9');
		menu.add(0,OUT_TO_WIKIPEDIA_ID,5,R.string.menu_out_wikipedia).setNumericShortcut('0');
		menu.add(0,OUT_TO_MAPS_ID,6,R.string.menu_out_maps).setAlphabeticShortcut('#');


		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every id, including ids not handled here, so the framework treats each
		// selection as consumed.
		switch(item.getItemId()) {
		case CONTACT_ID:
			Intent iContact = new Intent(this,ActContact.class);
			startActivityForResult(iContact, CONTACT_CODE);
			break;
		case IN_TO_CLIPBOARD_ID:
			copyTransInToClipboard();
			break;
		case IN_TO_SMS_ID:
			pickContact(R.id.etInText);
			break;
		case IN_TO_GOOGLE_ID:
			search(R.string.search_google,getTransInText());
			break;
		case IN_TO_WIKIPEDIA_ID:
			search(R.string.search_wikipedia,getTransInText());
			break; 
		case IN_TO_MAPS_ID:
			search(R.string.search_maps,getTransInText());
			break; 
		case OUT_TO_CLIPBOARD_ID:
			copyTransOutToClipboard();
			break;
		case OUT_TO_SMS_ID:
			pickContact(R.id.etOutText);
			break;
		case OUT_TO_GOOGLE_ID:
			search(R.string.search_google,getTransOutText());
			break;
		case OUT_TO_WIKIPEDIA_ID:
			search(R.string.search_wikipedia,getTransOutText());
			break; 
		case OUT_TO_MAPS_ID:
			search(R.string.search_maps,getTransOutText());
			break; 
		}
		return true; 
	}

	private void setupBtOcr() {
		Button btOcr = (Button) findViewById(R.id.btOcr);
		btOcr.setClickable(true);
		btOcr.setEnabled(true);
		btOcr.setOnClickListener(new OnClickListener() {	 
			public void onClick(View v) { 
				// Only BCR_INSTALLED launches the scanner directly. The trial status and NO_BCR
				// both open the hint screen, whose OK result launches the full scanner.
				switch (ocrInstallStatus()) {
				case BCR_INSTALLED : 
					mOcrState = true;
					Intent i = new Intent();
					i.setClassName(BCR_CONTEXT, BCR_ACTIVITY);
					i.putExtra(BABEL_OCR, true);
					startActivityForResult(i, ActTranslate.OCR_REQUEST_CODE);  
					break;
				default:
					Intent iInstall = new Intent(ActTranslate.this,ActHintBcr.class);
					startActivityForResult(iInstall,HINT_INSTALL_CODE);
				} 
			} 
		});
	}


	/**
	 * getActivityInfo throws NameNotFoundException when the component does not exist, so the full
	 * scanner is tried first and the trial only in the catch.
	 */
	private int ocrInstallStatus() {
		PackageManager pm = getPackageManager();
		ActivityInfo aInfo = null;
		try {
			aInfo = pm.getActivityInfo(new ComponentName(BCR_CONTEXT,BCR_ACTIVITY), 0); 
			if (aInfo != null) {
				return BCR_INSTALLED;
			}
		} catch (NameNotFoundException e) {
			try {
				aInfo = pm.getActivityInfo(new ComponentName(BCRTRIAL_CONTEXT,BCRTRIAL_ACTIVITY),0);
				if (aInfo != null) {
					return BCRTRIAL_INSTALLED;
				}
			} catch (NameNotFoundException e1) {
				return NO_BCR;
			} 
		} 
		return NO_BCR;
	}

	private void enableSpLangIn(boolean bEnable) {
		// Looks the view up when it is not yet cached, so this works even before
		// setupLangInSpinner has run.
		if (spLangIn==null) { 
			spLangIn = (Spinner) findViewById(R.id.spLangIn);
		}
		if (spLangIn!=null) {
			spLangIn.setClickable(bEnable);
			spLangIn.setEnabled(bEnable);
		} 
	}
	private void checkInstall() {
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent,TTS_REQUEST_CODE);
	}

	/**
	 * Starts the same installer as the inline cases, and its result likewise reruns the data
	 * check.
	 */
	private void doInstall() {
		Intent installIntent = new Intent();
		installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		startActivityForResult(installIntent,INSTALL_REQUEST_CODE); 
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) { 
		// The languages go to shared preferences, which survive restarts and are read in onCreate.
		// The texts go only into the bundle, for onRestoreInstanceState.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(KEY_LANGIN, sLangIn);
		edit.putString(KEY_LANGOUT, sLangOut);
		edit.commit();

		TransInText etIn = (TransInText)findViewById(R.id.etInText);
		TransOutText etOut = (TransOutText)findViewById(R.id.etOutText);
		String sIn = "";
		if (etIn!=null) {
			sIn = etIn.getText().toString();
		}
		savedInstanceState.putString(ET_IN_KEY, sIn);
		String sOut = "";
		if (etOut!=null) {
			sOut = etOut.getText().toString();
		}
		savedInstanceState.putString(ET_OUT_KEY, sOut); 
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// keep the OCR result instead of the saved texts when returning from OCR
		if (!mOcrState) {
			TransInText etIn = (TransInText)findViewById(R.id.etInText);
			TransOutText etOut = (TransOutText)findViewById(R.id.etOutText);
			String sIn = savedInstanceState.getString(ET_IN_KEY);
			if (sIn==null) {
				sIn = "";
			} 
			etIn.setText(sIn);
			String sOut = savedInstanceState.getString(ET_OUT_KEY);
			if (sOut==null) {
				sOut = "";
			} 
			etOut.setText(sOut);
		}
		// Cleared whether or not the texts were restored, so only the first restore after a scan
		// is skipped.
		mOcrState = false;
	}


	/**
	 * Case-insensitive linear search that returns the first matching index, or -1.
	 */
	private int findSLPosition(ArrayAdapter<SpinnerLang> aAdapter, String sCode) { 
		int iCount = aAdapter.getCount();
		SpinnerLang s;
		for (int i = 0 ; i <iCount;i++) {
			s = aAdapter.getItem(i);
			if (s.getLangCode().equalsIgnoreCase(sCode)) {
				return i;
			}
		} 
		return -1;
	}

	/**
	 * Same search over a list. startTTS uses the returned index directly on the parallel arrays.
	 */
	private int findStringPosition(ArrayList <String> alStrings, String sCode) { 
		int iCount = alStrings.size();
		String s;
		for (int i = 0 ; i <iCount;i++) {
			s = alStrings.get(i);
			if (s.equalsIgnoreCase(sCode)) {
				return i;
			}
		} 
		return -1;
	} 

	private int findStringPosition(String [] alStrings, String sCode) { 
		String s;
		int iCount = alStrings.length;
		for (int i = 0 ; i <iCount;i++) {
			s = alStrings[i];
			if (s.equalsIgnoreCase(sCode)) {
				return i;
			}
		} 
		return -1;
	}

	/**
	 * Returns "" instead of failing when the view is missing or its text cannot be read.
	 */
	private String getTransInText() {
		String s="";
		try {
			TransInText textresult = (TransInText)findViewById(R.id.etInText);
			Editable text = textresult.getText();
			s = text.toString(); 
		} catch (Exception e) {

		}

		return s;
	}

	private String getTransOutText() {
		String s="";
		try {
			TransOutText textresult = (TransOutText)findViewById(R.id.etOutText);
			Editable text = textresult.getText();
			s = text.toString(); 
		} catch (Exception e) {

		}
		return s;
	}

	private void copyTransInToClipboard() {
		copyToClipboard(getTransInText());
	}

	private void copyTransOutToClipboard() {
		copyToClipboard(getTransOutText());
	}

	/**
	 * Uses the text-only clipboard service. Any failure shows the error toast instead of throwing.
	 */
	private void copyToClipboard(String sText){
		try {
			ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
			manager.setText(sText);
			Toast.makeText(this,R.string.clipboard_copied, 3).show();
		} catch (Exception e) {
			Toast.makeText(this,R.string.clipboard_error, 3).show();
		} 
	}

	/**
	 * Maps the field id to a request code so the pick result knows which text to send. Any other
	 * id starts nothing.
	 */
	private void pickContact(int iResId) {
		Intent contactPickerIntent =
			new Intent(Intent.ACTION_PICK, People.CONTENT_URI);  
		if (iResId == R.id.etInText) {
			startActivityForResult(contactPickerIntent, IN_PICK_CONTACT_CODE);
		} else if (iResId == R.id.etOutText) {
			startActivityForResult(contactPickerIntent, OUT_PICK_CONTACT_CODE);
		} 
	}

	/**
	 * Sends a single message. An empty address, such as the "" from getPhone, makes
	 * sendTextMessage throw an IllegalArgumentException, which lands in the catch and shows the
	 * error toast.
	 */
	private void sendSms(String sAddress,String sText) {
		SmsManager sm = SmsManager.getDefault();
		Resources res = getResources();
		try {

			sm.sendTextMessage(sAddress, null, sText, null, null); 
			Toast.makeText(this,res.getString(R.string.sms_sent)+"\n"+sText, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
			Toast.makeText(this,res.getString(R.string.sms_error)+"\n"+sText, Toast.LENGTH_LONG).show();
		} 
	}

	private String getPhone(Intent data) {

		Uri contactData = data.getData();
		// managedQuery ties the cursor to the activity lifecycle. Only the NUMBER column of the
		// first row is read, and "" is returned when there is no cursor or no row.
		Cursor c =  managedQuery(contactData, null, null, null, null);
		if (c!=null) {
			if (c.moveToFirst()) {
				return c.getString(c.getColumnIndexOrThrow(People.NUMBER));
			}
		}
		return ""; 
	} 


	private void search(int iResId,String sText) {
		Uri uri;
		Resources res = getResources();
		// URL-encodes the text, so "New York" becomes "New%20York". For Google, "&hl=" plus the
		// input code is appended, giving the resource prefix plus "New%20York&hl=en".
		String s = Uri.encode(sText);
		if (iResId == R.string.search_google) {
			s = s+"&hl="+sLangIn;
		}
		if (iResId !=  R.string.search_wikipedia) {
			uri = Uri.parse(res.getString(iResId)+s);
		} else {
			uri = Uri.parse("http://"+sLangIn+res.getString(iResId)+s); 
		}
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		startActivity(intent);
	}
}
