/*
 * Checks that a long press on the question text of "Site visit" hands that exact text to
 * text-to-speech and flushes any queued speech. The app is driven past activation and a sync, and
 * then Robolectric's TextToSpeech shadow is read back.
 */
package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.FreshAppRunner;
import com.belsaro.mdc.host.RhinoWebViewShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowTextToSpeech;

/** A long press on the question's text reads it aloud (AppTtsProcess on Robolectric's TextToSpeech). */
@RunWith(FreshAppRunner.class)
@Config(shadows = RhinoWebViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppTtsProcessTest {

    private Driver d;

    @After
    public void close() {
        // The test may fail before the Driver is built. In that case d stays null and there is
        // nothing to close.
        if (d != null) d.close();
    }

    @Test
    public void longPressOnQuestionSpeaksIt() throws Exception {
        d = new Driver();
        String url = d.startServers();
        d.behindActivation(url, "demo", "demo123", "NORTH").click("Skip").drawer("Synchronize").click("Site visit");
        TextView question = d.foreground().findViewById(R.id.txtQuestion);
        String text = question.getText().toString();
        // A non-empty text keeps the final equality from passing on an empty question. d.report()
        // supplies the failure message.
        assertFalse(d.report(), text.isEmpty());
        question.performLongClick();
        // The main looper is paused (see the class annotation), so the work the long click posts
        // runs only when the driver settles it.
        d.settle();
        ShadowTextToSpeech tts = org.robolectric.Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(text, tts.getLastSpokenText());
        // QUEUE_FLUSH means the new utterance replaces whatever is still queued instead of being
        // appended.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
    }
}
