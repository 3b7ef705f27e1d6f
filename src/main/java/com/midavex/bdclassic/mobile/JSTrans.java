/*
 * Forwards speech-output and voice-recognition requests to the ActTranslate given at construction,
 * adding no logic of its own.
 */
package com.midavex.bdclassic.mobile;

public final class JSTrans {

	/**
	 * Being private, this constructor makes callers supply an ActTranslate.
	 */
	private JSTrans(){}
	
	public JSTrans(ActTranslate actTranslate) {
		this.actTranslate = actTranslate;
	}
	
	ActTranslate actTranslate;
	
	public void startTTS(final String sText) {
		actTranslate.startTTS(sText);
	}
	
	public void startListening(final String sLangIn, final String sLangOut) {
		actTranslate.startVoiceRecognitionActivity(sLangIn, sLangOut);
	}
	
}
