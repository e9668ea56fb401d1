/*
 * Wraps one shared Android TextToSpeech engine: getInstance creates it lazily, speak queues text
 * on it, and shutdown releases it. The engine initialises asynchronously, so onInit only logs
 * whether startup succeeded.
 */
package com.belsaro.mdc.android.app;

import android.speech.tts.TextToSpeech;

import com.belsaro.mdc.android.log.Logger;

public class AppTtsProcess implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
	
	/*******************************************
	 * Statics
	 *******************************************/
	private static AppTtsProcess me = null;
	
	/*******************************************
	 * Components
	 *******************************************/
	private TextToSpeech mTts = null;

	/*******************************************
	 * Attributes
	 *******************************************/
	private boolean ttsAvailable = false;
	
	/*******************************************
	 * Constructor & Initialization
	 *******************************************/
	private AppTtsProcess() { 
		_init(true);
	}
	
	private void _init(boolean created) {
		
		// Load the TTS
		mTts = new TextToSpeech(App.getInstance(), this);
		// Utterance completion events come back to this object, where onUtteranceCompleted does
		// nothing.
		mTts.setOnUtteranceCompletedListener(this);

		Logger.d("AutoSyncProcess - " + (created ? "Created" : "Initialized") + " succesfuly.");
		
	}

	public static AppTtsProcess getInstance() {
		if (me == null) {
			try {
				me = new AppTtsProcess();
			} catch (Exception e) {
				// On failure me stays null, so this call returns null and the next call tries
				// again.
				Logger.d("AutoSyncProcess - getInstance() failed.");
				Logger.e(e);
			} 
		}
		
		return me;
	}
	
	
	/*******************************************
	 * Components
	 *******************************************/
	public void speak(String message) {
		// QUEUE_FLUSH drops whatever is still queued or speaking and plays this message instead.
		mTts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
	}
	
	public void shutdown() {
		try {
			mTts.shutdown();
		} catch (Exception e) { 
			// Do nothing
		}
	}
	
	@Override
	public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) { 
        	Logger.d("SpeakProcess start succesfull (" + mTts.getLanguage() + ").");
        } else {
        	Logger.d("SpeakProcess start error.");
        }
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		
	}
	
}
