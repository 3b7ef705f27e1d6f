/*
 * Checks the main screen's buttons end to end. Start listens through the recognizer when the input
 * is empty and reads the typed text otherwise. Every translation is checked both in the output
 * field and in what the engine spoke. Tests start from saved languages through Host.open. type and
 * read fill the input the way a user would, text reads any field, and the other test classes also
 * use these helpers.
 */
package com.midavex.bdclassic.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs from the main screen's buttons, translated by apertium-apy on loopback and
 * spoken by the host's TTS engine.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslateJobsTest {

	@Test
	public void listenTranslatesTheFirstMatchAndSpeaksItInTheOutputLocale() throws Exception {
		ActTranslate a = Host.open("en", "es").get();
		a.findViewById(R.id.btStart).performClick();
		// Only the first recognizer match is translated, and the second is ignored.
		Intent recognise = Host.answer(a, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("hello world", "yellow world"))));

		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognise.getAction());
		assertEquals("en", recognise.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals("hello world", text(a, R.id.etInText));
		assertEquals("hola Mundo", text(a, R.id.etOutText));
		assertEquals("hola Mundo", Host.engine().getLastSpokenText());
		// The engine is set to the output language's locale, with three-letter codes.
		assertEquals(new Locale("spa", "ES"), Host.engine().getCurrentLanguage());
		// The default speed gives 102, which is a rate of 1.02.
		assertEquals(102, Host.rate());
	}

	@Test
	public void cancelledRecognitionShowsAnError() throws Exception {
		ActTranslate a = Host.open("en", "es").get();
		a.findViewById(R.id.btStart).performClick();
		// A cancel with null data shows an error and leaves the output empty.
		Host.answer(a, Activity.RESULT_CANCELED, null);
		assertEquals("An Error has occurred", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(a, R.id.etOutText));
	}

	@Test
	public void typingSwitchesToReadAndEmptyingBackToListen() throws Exception {
		ActivityController<? extends ActTranslate> c = Host.open("en", "es");
		ActTranslate a = c.get();
		Button btStart = (Button) a.findViewById(R.id.btStart);
		// Typing alone switches Start to reading and enables Clear. Nothing is translated until
		// Start is pressed.
		type(a, "hello world");
		assertEquals(a.getString(R.string.bt_read), btStart.getText().toString());
		assertTrue(a.findViewById(R.id.btClear).isEnabled());

		btStart.performClick();
		assertEquals("hola Mundo", text(a, R.id.etOutText));
		assertEquals("hola Mundo", Host.engine().getLastSpokenText());

		// Emptying the input returns the button and the mode to listening and disables Clear.
		type(a, "");
		assertEquals(a.getString(R.string.bt_start), btStart.getText().toString());
		assertFalse(a.findViewById(R.id.btClear).isEnabled());
		assertEquals(ActTranslate.BABEL_MODE_LISTEN, a.getBabelMode());

		// A finger on the fields lets go of them when the window loses focus, as when a dialog opens.
		a.findViewById(R.id.etInText).setPressed(true);
		a.findViewById(R.id.etOutText).setPressed(true);
		c.windowFocusChanged(false);
		assertFalse(a.findViewById(R.id.etInText).isPressed());
		assertFalse(a.findViewById(R.id.etOutText).isPressed());
	}

	@Test
	public void readSendsAccentsAsTheServerReadsThemAndAMissingPairGivesNothing() throws Exception {
		ActTranslate a = Host.open("es", "en").get();
		read(a, "buenos días, señor");
		assertEquals("good morning, gentleman", text(a, R.id.etOutText));

		// There is no es to de pair, so the output field ends up empty rather than keeping the
		// earlier translation.
		a.setLangOut("de");
		a.findViewById(R.id.btStart).performClick();
		assertEquals("", text(a, R.id.etOutText));
	}

	@Test
	public void newOutputLanguageTranslatesTheOutputAgain() throws Exception {
		ActTranslate a = Host.open("es", "en").get();
		read(a, "la casa es grande");
		Spinner spLangOut = (Spinner) a.findViewById(R.id.spLangOut);
		spLangOut.setSelection(1); // English, French, ...
		// Spinner selection callbacks are posted, so the looper must run before the new language
		// takes effect.
		Host.idle();

		assertEquals("fr", a.getLangOut());
		assertEquals("La maison est grande", text(a, R.id.etOutText));
		assertEquals("La maison est grande", Host.engine().getLastSpokenText());
		assertEquals(new Locale("fra", "FR"), Host.engine().getCurrentLanguage());
	}

	@Test
	public void clearEmptiesBothFieldsAndResetsTheInputLanguage() throws Exception {
		ActTranslate a = Host.open("es", "en").get();
		read(a, "el gato");
		// Clear resets the input language to en, even though es was saved.
		a.findViewById(R.id.btClear).performClick();
		assertEquals("en", a.getLangIn());
		assertEquals("", text(a, R.id.etInText));
		assertEquals("", text(a, R.id.etOutText));
	}

	@Test
	public void repeatSpeaksTheOutputAgain() throws Exception {
		ActTranslate a = Host.open("en", "es").get();
		// Repeat stays disabled until there is output to speak.
		assertFalse(a.findViewById(R.id.btRepeat).isEnabled());
		read(a, "hello world");
		assertTrue(a.findViewById(R.id.btRepeat).isEnabled());
		a.findViewById(R.id.btRepeat).performClick();
		// The list has one entry from reading and one from Repeat.
		assertEquals(Arrays.asList("hola Mundo", "hola Mundo"), Host.engine().getSpokenTextList());
	}

	@Test
	public void savedSpeedIsUsedByTheNextSpeech() throws Exception {
		ActTranslate a = Host.open("en", "es").get();
		a.findViewById(R.id.btSpeed).performClick();
		// Speed is started as a plain activity, not for a result, so the test builds ActSpeed from
		// that intent.
		Intent speedIntent = shadowOf(a).getNextStartedActivity();
		ActivityController<ActSpeed> speed = Robolectric.buildActivity(ActSpeed.class, speedIntent).setup();
		SeekBar sbSpeed = (SeekBar) speed.get().findViewById(R.id.sbSpeed);
		assertEquals(100, sbSpeed.getProgress());
		sbSpeed.setProgress(150);
		speed.get().findViewById(R.id.btSpeedDone).performClick();
		assertTrue(speed.get().isFinishing());
		// Runs the rest of ActSpeed's lifecycle before the main screen speaks again.
		speed.pause().stop().destroy();

		read(a, "hello world");
		// Speed 150 gives 152, just as the default 100 gives 102.
		assertEquals(152, Host.rate());
	}

	@Test
	public void textsAndLanguagesComeBackWhenTheScreenIsRecreated() throws Exception {
		ActivityController<? extends ActTranslate> c = Host.open("en", "es");
		read(c.get(), "hello world");
		c.get().setLangIn("fr");
		// The rebuilt activity asks for the voice-data check again, so ready answers it and inits
		// the newest engine before any state is checked. The fr set after the saved en must
		// survive the recreate.
		c.recreate();
		ActTranslate a = Host.ready(c).get();

		assertEquals("fr", a.getLangIn());
		assertEquals("es", a.getLangOut());
		assertEquals("hello world", text(a, R.id.etInText));
		assertEquals("hola Mundo", text(a, R.id.etOutText));
	}

	/**
	 * Setting the text fires the field's text listeners, as typing would.
	 */
	static void type(ActTranslate a, String sText) {
		((TextView) a.findViewById(R.id.etInText)).setText(sText);
	}

	/** Types the text into the input field and presses Start, which then reads it. */
	static void read(ActTranslate a, String sText) {
		type(a, sText);
		a.findViewById(R.id.btStart).performClick();
	}

	/**
	 * Works for any Activity, so it can also read the hint screen's text.
	 */
	static String text(Activity a, int iId) {
		return ((TextView) a.findViewById(iId)).getText().toString();
	}
}
