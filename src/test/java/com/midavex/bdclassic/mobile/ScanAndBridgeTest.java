/*
 * Covers the scan button, the hint screen shown when the full scanner app is missing, and the
 * JSTrans bridge. Scan tests register the scanner's activity through install and press the button.
 * They answer the started request with the scan's extras: the text under ocrresult and a language
 * code under ocrlang. Hint tests build ActHintBcr from the intent the main screen asked for and
 * pass its result back by hand.
 */
package com.midavex.bdclassic.mobile;

import static com.midavex.bdclassic.mobile.TranslateJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.speech.RecognizerIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Scan, install hint and bridge calls. */
@RunWith(RobolectricTestRunner.class)
public class ScanAndBridgeTest {

	@Test
	public void scanSetsTheInputLanguageAndTextAndTranslatesIt() throws Exception {
		ActTranslate a = Host.open("en", "en").get();
		// Without this step the button opens the hint instead, as
		// withoutTheFullScannerOcrOpensTheHint shows.
		install(ActTranslate.BCR_CONTEXT, ActTranslate.BCR_ACTIVITY);
		a.findViewById(R.id.btOcr).performClick();
		// The code SPA sets the input language to es. The text is then translated into the saved
		// output language and spoken.
		Intent scan = Host.answer(a, Activity.RESULT_OK,
				new Intent().putExtra("ocrresult", "la casa es grande").putExtra("ocrlang", "SPA"));

		assertEquals(new ComponentName(ActTranslate.BCR_CONTEXT, ActTranslate.BCR_ACTIVITY), scan.getComponent());
		assertTrue(scan.getBooleanExtra("babelocr", false));
		assertEquals("es", a.getLangIn());
		assertEquals("la casa es grande", text(a, R.id.etInText));
		assertEquals("The house is big", text(a, R.id.etOutText));
		assertEquals("The house is big", Host.engine().getLastSpokenText());
	}

	@Test
	public void scanWithAnUnknownOrMissingLanguageReadsEnglish() throws Exception {
		ActTranslate a = Host.open("es", "es").get();
		install(ActTranslate.BCR_CONTEXT, ActTranslate.BCR_ACTIVITY);
		a.findViewById(R.id.btOcr).performClick();
		// An unknown code such as xyz falls back to en.
		Host.answer(a, Activity.RESULT_OK, new Intent().putExtra("ocrresult", "hello world").putExtra("ocrlang", "xyz"));
		assertEquals("en", a.getLangIn());
		assertEquals("hola Mundo", text(a, R.id.etOutText));

		// Switches back to Spanish, so the next scan shows that a missing code also resets the
		// input to en instead of keeping the current language.
		a.setLangIn("es");
		a.findViewById(R.id.btOcr).performClick();
		Host.answer(a, Activity.RESULT_OK, new Intent().putExtra("ocrresult", "hello world"));
		assertEquals("en", a.getLangIn());
	}

	@Test
	public void scanWithNoTextSaysSo() throws Exception {
		ActTranslate a = Host.open().get();
		install(ActTranslate.BCR_CONTEXT, ActTranslate.BCR_ACTIVITY);
		a.findViewById(R.id.btOcr).performClick();
		// ocrresult is missing, so there is no text to read.
		Host.answer(a, Activity.RESULT_OK, new Intent().putExtra("ocrlang", "eng"));
		assertEquals(a.getString(R.string.ocr_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutTheFullScannerOcrOpensTheHint() throws Exception {
		ActTranslate a = Host.open().get();
		a.findViewById(R.id.btOcr).performClick();
		assertEquals(ActHintBcr.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// Having only the trial app installed still leads to the hint.
		install(ActTranslate.BCRTRIAL_CONTEXT, ActTranslate.BCRTRIAL_ACTIVITY);
		a.findViewById(R.id.btOcr).performClick();
		assertEquals(ActHintBcr.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void upgradeOpensTheStoreAndItsOkLeadsToAScan() throws Exception {
		ActTranslate a = Host.open().get();
		a.findViewById(R.id.btOcr).performClick();
		// Kept so its intent can later route the hint's result back to the main screen.
		IntentForResult hintAsked = shadowOf(a).getNextStartedActivityForResult();
		ActHintBcr hint = Robolectric.buildActivity(ActHintBcr.class, hintAsked.intent).setup().get();
		assertEquals(a.getString(R.string.upgrade_hint), text(hint, R.id.tvHintActivityText));

		// Upgrade starts the store page for a result, and the hint waits for that answer before it
		// finishes with RESULT_OK.
		hint.findViewById(R.id.btUpgrade).performClick();
		assertFalse(hint.isFinishing());
		Intent store = Host.answer(hint, Activity.RESULT_OK, new Intent());
		assertEquals("market://details?id=com.babeldroid.bcrtrial", store.getDataString());
		assertTrue(hint.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(hint).getResultCode());

		// With RESULT_OK from the hint, the main screen goes on to start the full scanner's
		// activity.
		shadowOf(a).receiveResult(hintAsked.intent, shadowOf(hint).getResultCode(), shadowOf(hint).getResultIntent());
		assertEquals(ActTranslate.BCR_ACTIVITY, shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void backClosesTheHintAsCancelled() throws Exception {
		// TEXT_ID carries a string resource id, which the hint shows as its text.
		Intent asked = new Intent(RuntimeEnvironment.getApplication(), ActHintBcr.class).putExtra(ActHintBcr.TEXT_ID, R.string.ocr_fail);
		ActivityController<ActHintBcr> c = Robolectric.buildActivity(ActHintBcr.class, asked).setup();
		ActHintBcr hint = c.get();
		assertEquals(hint.getString(R.string.ocr_fail), text(hint, R.id.tvHintActivityText));
		hint.findViewById(R.id.btBack).performClick();
		assertTrue(hint.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(hint).getResultCode());
	}

	@Test
	public void bridgeSpeaksAndListensThroughItsActivity() throws Exception {
		ActTranslate a = Host.open("en", "de").get();
		JSTrans js = new JSTrans(a);
		js.startTTS("hola");
		assertEquals("hola", Host.engine().getLastSpokenText());

		// The first argument becomes the recognizer's language and the second becomes the output
		// language.
		js.startListening("es", "en");
		Intent recognise = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognise.getAction());
		assertEquals("es", recognise.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals("en", a.getLangOut());
	}

	/** The host installs another app's activity. */
	private static void install(String sPackage, String sActivity) {
		// Registering the activity lets the package manager find it, which the app takes as the
		// other app being installed.
		ActivityInfo info = new ActivityInfo();
		info.packageName = sPackage;
		info.name = sActivity;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
	}
}
