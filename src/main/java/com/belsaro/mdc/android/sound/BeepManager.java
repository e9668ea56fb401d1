/*
 * Plays short feedback for the app: an acknowledgement or rejection tone through a ToneGenerator
 * on the music stream at volume 100, optionally followed by a vibration, or the device's default
 * notification ringtone. The constructor creates the tone generator and looks up the vibrator
 * once, and every later call reuses them. beep(type) hands off to beep(type, 0), and beep passes
 * its duration to vibrate, which ignores values of zero or less. Exceptions raised while beeping
 * are logged, and exceptions from the vibrator are dropped.
 */
package com.belsaro.mdc.android.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;

import com.belsaro.mdc.android.log.Logger;

public class BeepManager {

    private Vibrator mVibrator = null;
    private ToneGenerator mToneGenerator;
    private Context mContext = null;

    public BeepManager(Context context) {
        // The application context is kept rather than the caller's context, and it is reused later
        // for the notification ringtone lookup.
        mContext = context.getApplicationContext();
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);

        // Get the Vibrator reference from context java object
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Beep simple
     */
    public void beep(BeepType type) {
        // A duration of 0 makes vibrate skip the vibration, so this variant only sounds the tone
        // or ringtone.
        beep(type, 0);
    }

    /**
     * Beep with custom vibration
     */
    public synchronized void beep(BeepType type, int customVibrateDuration) {
        // The method is synchronized, so calls on the same instance take turns using the shared
        // tone generator. A null type makes the switch throw a NullPointerException, which the
        // catch block below logs.
        try {
            // These defaults stay at 0 for NOTIFICATION, which never reaches the tone branch.
            int audioInt = 0;
            int mSoundDurMs = 0;
            boolean isNotification = false;

            switch (type) {
                case OK:
                    // Int Ok Beep
                    audioInt = ToneGenerator.TONE_PROP_ACK;
                    // OK plays the acknowledgement tone for 200 ms, and ERROR plays the rejection
                    // tone for 500 ms.
                    mSoundDurMs = 200;
                    break;
                case ERROR:
                    // Init error Beep
                    audioInt = ToneGenerator.TONE_PROP_NACK;
                    mSoundDurMs = 500;
                    break;
                case NOTIFICATION:
                    // Init notification Beep
                    isNotification = true;
                    break;
            }

            // The notification branch plays only the default ringtone and ignores
            // customVibrateDuration.
            if (isNotification) {

                // Notification
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(mContext, notification);
                r.play();
            } else {

                // Beep and vibration
                mToneGenerator.startTone(audioInt, mSoundDurMs);
                // The vibration is requested right after the tone is started. For example,
                // beep(ERROR, 300) asks for a 500 ms tone and a 300 ms vibration.
                vibrate(customVibrateDuration);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Vibrate device
     */
    public void vibrate(int duration) {
        // Zero or negative durations do nothing. Any exception from the vibrator, including one
        // caused by a null vibrator, is swallowed without being logged.
        if (duration > 0) {
            try {
                mVibrator.vibrate(duration);
            } catch (Exception e) {
            }
        }
    }

    public enum BeepType {
        OK, ERROR, NOTIFICATION,
    }
}
