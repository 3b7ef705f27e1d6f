/*
 * Steps through the app's start by hand instead of through Host.ready, so each reply can be
 * varied. The voice-data check can pass or fail, the engine can offer no voices, or its init can
 * fail. Each test launches, answers the check and fires the engine's init. It then checks the
 * language spinner, the toasts, the next requested activity, or whether the activity is finishing.
 */
package com.midavex.bdclassic.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Opening the app through its launcher, with the host's TTS check and engine. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {

	@Test
	public void opensWithTheVoicedLanguagesSortedAndGermanSelected() throws Exception {
		// Uses launch rather than open, so the check and the init can be answered here one at a
		// time.
		ActTranslate a = Host.launch(Host.VOICES).get();
		Intent check = Host.answer(a, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		Host.engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);

		// The languages are sorted by name, not kept in the order of Host.VOICES.
		assertEquals(Arrays.asList("English", "French", "German", "Italian", "Spanish"), names(a));
		// With no saved languages, German is preselected.
		assertEquals("German", spinner(a).getSelectedItem().toString());
		assertTrue(a.findViewById(R.id.btStart).isClickable());
	}

	@Test
	public void savedOutputLanguageWithoutVoiceSelectsTheFirstEntry() throws Exception {
		// No voice is offered for sv, so the first entry, English, is selected and the output
		// language follows it.
		ActTranslate a = Host.open("en", "sv").get();
		assertEquals("English", spinner(a).getSelectedItem().toString());
		assertEquals("en", a.getLangOut());
	}

	@Test
	public void failedCheckAsksForTheInstallAndChecksAgain() throws Exception {
		ActTranslate a = Host.launch(Host.VOICES).get();
		Host.answer(a, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
		// The install request is answered with result code 0, after which the app asks for the
		// check again.
		Intent install = Host.answer(a, 0, new Intent());
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.getAction());
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA,
				shadowOf(a).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void noVoiceAsksForTheInstallAndCloses() throws Exception {
		// No voices are registered, so the engine has no language available.
		ActTranslate a = Host.launch().get();
		Host.answer(a, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		Host.engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("No Languages Available. Starting Installation", ShadowToast.getTextOfLatestToast());
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
				shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		assertTrue(a.isFinishing());
	}

	@Test
	public void failedEngineSaysGoodbyeAndCloses() throws Exception {
		ActTranslate a = Host.launch(Host.VOICES).get();
		Host.answer(a, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		Host.engine().getOnInitListener().onInit(TextToSpeech.ERROR);
		assertEquals(a.getString(R.string.goodbye), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	private static Spinner spinner(ActTranslate a) {
		return (Spinner) a.findViewById(R.id.spLangOut);
	}

	private static List<String> names(ActTranslate a) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < spinner(a).getCount(); i++) {
			l.add(spinner(a).getItemAtPosition(i).toString());
		}
		return l;
	}
}
