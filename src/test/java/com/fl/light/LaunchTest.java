/*
 * Checks the first screen's privacy tip. Agreeing stores enterFirst, starts the control screen and
 * closes the first screen. Disagreeing closes it without starting anything or storing the flag.
 * Once enterFirst is set, the tip is skipped and the control screen starts after a short delay.
 */
package com.fl.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.fl.light.ui.activity.ControleFLActivity;
import com.fl.light.ui.activity.FirstFLActivity;
import com.fl.light.utils.PreferenceFLUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private FirstFLActivity launch() {
        // setup runs create through resume, so any tip is already showing when this returns.
        return Robolectric.buildActivity(FirstFLActivity.class).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void firstLaunchAgreeOpensControlScreen() {
        FirstFLActivity first = launch();
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Privacy policy", shadowOf(tip).getTitle().toString());
        // Both buttons are offered, not only the agree button.
        assertTrue(tip.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before its effects are checked.
        idle(100);
        assertTrue(PreferenceFLUtil.getBooleanPref("enterFirst", false));
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(ControleFLActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());
    }

    @Test
    public void firstLaunchDisagreeClosesApp() {
        FirstFLActivity first = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());
        assertFalse(PreferenceFLUtil.getBooleanPref("enterFirst", false));
    }

    @Test
    public void laterLaunchSkipsTip() {
        PreferenceFLUtil.putPreference(true, "enterFirst");
        FirstFLActivity first = launch();
        // Robolectric resets its dialog record between tests, so null means this launch showed no
        // tip.
        assertNull(ShadowDialog.getLatestDialog());
        // Nothing by 50 ms, but the control screen is started by 110 ms, so the start is delayed
        // by more than 50 ms and at most 110 ms.
        idle(50);
        assertNull(shadowOf(first).getNextStartedActivity());
        idle(60);
        assertEquals(ControleFLActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }
}
