/*
 * Starts the app under Robolectric and plays the host's replies to it. launch registers the
 * offered voices and builds the launcher's activity. ready then answers the voice-data check,
 * fires the engine's init with SUCCESS, focuses the window and drains the main looper, in that
 * order. The other test classes reuse answer, engine, rate and idle for later steps.
 */
package com.midavex.bdclassic.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for the app under Robolectric: the launcher intent that the manifest
 * declares, the TTS voice-data check, the TTS engine with its voices, and the window focus.
 */
final class Host {

	/**
	 * Each entry is a language and a country joined by one underscore, since launch splits on it
	 * and reads both halves.
	 */
	static final String[] VOICES = {"en_US", "de_DE", "es_ES", "fr_FR", "it_IT"};

	/** Offers the given voices, such as "en_US", and starts the app through its launcher intent. */
	static ActivityController<? extends ActTranslate> launch(String... aVoices) throws Exception {
		for (String sVoice : aVoices) {
			String[] a = sVoice.split("_");
			ShadowTextToSpeech.addLanguageAvailability(new Locale(a[0], a[1]));
		}
		Application app = RuntimeEnvironment.getApplication();
		// This is null if the manifest declares no launcher activity, and the next line then
		// fails.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends ActTranslate> main =
				Class.forName(launcher.getComponent().getClassName()).asSubclass(ActTranslate.class);
		return Robolectric.buildActivity(main, launcher).setup();
	}

	/** Launches the app and brings it up as a phone with every voice would. */
	static ActivityController<? extends ActTranslate> open() throws Exception {
		return ready(launch(VOICES));
	}

	/** Opens the app with these input and output languages saved from an earlier use. */
	static ActivityController<? extends ActTranslate> open(String sLangIn, String sLangOut) throws Exception {
		// commit writes synchronously, so the saved languages are in place before the activity is
		// created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("langin", sLangIn).putString("langout", sLangOut).commit();
		return open();
	}

	/** Passes the voice-data check, reports the engine's SUCCESS and gives the window focus. */
	static ActivityController<? extends ActTranslate> ready(ActivityController<? extends ActTranslate> c) {
		// The check is answered before the engine's listener is called, the same order that the
		// launch tests step through by hand.
		answer(c.get(), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		c.windowFocusChanged(true);
		idle();
		return c;
	}

	/** Answers the next activity that a started for a result; returns the intent it was started with. */
	static Intent answer(Activity a, int iResultCode, Intent data) {
		// Robolectric pops the oldest unanswered request here, so repeated calls answer requests
		// in the order they were started. With none pending this is null and the call fails.
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(asked, iResultCode, data);
		idle();
		return asked;
	}

	/**
	 * This is the most recently created TextToSpeech, so after a recreate it is the new activity's
	 * engine.
	 */
	static ShadowTextToSpeech engine() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	/** The rate of the engine's next speech, times 100. */
	static int rate() {
		// Reads the engine's private parameter bundle by reflection. getInt gives 0 if no rate was
		// set, and 102 means a rate of 1.02.
		Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
		return params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
	}

	static void idle() {
		// Runs every task already queued on the main looper, such as work the app posted from a
		// result or a callback.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
