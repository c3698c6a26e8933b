/*
 * Runs the splash screen's timed animations on the paused main looper and checks where the screen
 * leads. runSplash advances simulated time by eight seconds, long enough for the screen to finish,
 * then requires that it is finishing and returns the activity it started. With no stored product
 * the next screen is product key entry with a false "data" extra; with a stored product it is the
 * same screen with a true extra, asking for a recheck.
 */
package com.sollatec.smartobd.controller;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollatec.smartobd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Intent runSplash(SplashActivity splash) {
        // idleFor runs every task due within 8000 ms of simulated time, with no real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(8000));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void animatesThenOpensProductKeyWithoutStoredKey() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = runSplash(splash);

        assertEquals(ProductKeyActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so a missing extra fails the check.
        assertFalse(next.getBooleanExtra("data", true));
        // the engine timer lit the engine and seat-belt lights and started the A/C frames
        ImageView engine = splash.findViewById(R.id.engineImg);
        ImageView seatBelt = splash.findViewById(R.id.seatBeltImg);
        // getCreatedFromResId gives the resource each drawable was inflated from.
        assertEquals(R.drawable.ic_solid_circle_green_24dp, shadowOf(engine.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_solid_circle_green_24dp, shadowOf(seatBelt.getDrawable()).getCreatedFromResId());
        assertTrue(((AnimationDrawable) splash.findViewById(R.id.acImg).getBackground()).isRunning());
        // small capitals: only the letters that were lower case are shrunk
        Spanned appName = (Spanned) ((TextView) splash.findViewById(R.id.appTxt)).getText();
        List<String> shrunk = new ArrayList<>();
        for (RelativeSizeSpan span : appName.getSpans(0, appName.length(), RelativeSizeSpan.class)) {
            // Empty spans are skipped, so only spans that cover text are counted.
            if (appName.getSpanStart(span) < appName.getSpanEnd(span)) {
                shrunk.add(appName.subSequence(appName.getSpanStart(span), appName.getSpanEnd(span)) + " " + span.getSizeChange());
            }
        }
        assertEquals("SMART OBD", appName.toString());
        // A single span covers "MART" at 0.8 scale, while "S" and "OBD" keep full size.
        assertEquals(Arrays.asList("MART 0.8"), shrunk);
        // the one-shot engine and signal frames played to their last frame
        for (int id : new int[]{R.id.startStopImg, R.id.signalImg}) {
            AnimationDrawable frames = (AnimationDrawable) splash.findViewById(id).getBackground();
            // The current frame equals the last frame, so each one-shot animation has run to its
            // end.
            assertEquals(frames.getFrame(frames.getNumberOfFrames() - 1), frames.getCurrent());
        }
    }

    @Test
    public void opensProductKeyForRecheckWhenKeyStored() {
        EntryTestSupport.storeProduct("user", null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = runSplash(splash);

        assertEquals(ProductKeyActivity.class.getName(), next.getComponent().getClassName());
        // The default is false, so a missing extra fails the check.
        assertTrue(next.getBooleanExtra("data", false));
    }
}
