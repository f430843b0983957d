/*
 * Checks that a close-system-dialogs broadcast hides the soft keyboard for some reasons but not
 * for others. Robolectric's input method shadow tracks whether the keyboard is visible. Each
 * broadcast is delivered by idling the main looper, so the assertion after it sees the receiver's
 * effect.
 */
package com.dalvenix.core.app;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import com.solratia.velvovia.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputMethodManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeKeyEventReceiverTest {
    @Test
    public void theHomeKeyHidesTheKeyboardOfTheTopActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ShadowInputMethodManager ime = shadowOf(imm);
        imm.showSoftInput(activity.getWindow().getDecorView(), 0);

        // A reason other than the home key or recent apps leaves the keyboard shown.
        sendCloseDialogs("globalactions");
        assertTrue(ime.isSoftInputVisible());

        sendCloseDialogs("homekey");
        assertFalse(ime.isSoftInputVisible());

        imm.showSoftInput(activity.getWindow().getDecorView(), 0);
        // The keyboard is shown again first, so this checks that the recent-apps reason hides it
        // on its own.
        sendCloseDialogs("recentapps");
        assertFalse(ime.isSoftInputVisible());
    }

    private static void sendCloseDialogs(String reason) {
        RuntimeEnvironment.getApplication().sendBroadcast(
            new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        // Broadcasts are dispatched through the main looper, so without idling the receiver would
        // not yet have run when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
