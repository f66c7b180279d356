/*
 * Tests four device services through the host: a secure key stored under an alias, the vibration
 * manager against Robolectric's vibrator shadow, the clipboard and share-sheet helpers, and the
 * locale receiver. Each test starts the host first. Where work is posted to the main thread, the
 * test calls Host.idle before reading the result. Process exits are captured by ExitCatcher, which
 * returns the exit codes seen while its block ran.
 */
package com.mz.jix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import host.ExitCatcher;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Secure key, vibration, clipboard and sharing, locale change. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    @Test
    public void secureKeyGeneratesFetchesEncryptsAndRemoves() throws Exception {
        Host.start(null, null);
        SecureKeyRSA key = new SecureKeyRSA();
        // initialize succeeds before any key exists and fetch then reports false, so generate is
        // the step that creates the key under the alias.
        assertTrue(key.initialize("save-key"));
        assertFalse(key.fetch());
        assertTrue(key.generate());

        // A second instance under the same alias finds the key, so the key is kept outside the
        // instance that generated it.
        SecureKeyRSA again = new SecureKeyRSA();
        again.initialize("save-key");
        assertTrue(again.fetch());
        byte[] secret = "progress:42".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = key.encrypt(secret, null);
        // Reading the sealed bytes as ISO-8859-1 maps each byte to one char, so the plaintext word
        // could only show up if it had been left as it was.
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("progress"));
        assertArrayEquals(secret, again.decrypt(sealed, null));
        // A 300-byte input is expected to come back as an empty array rather than as an exception.
        assertEquals(0, key.encrypt(new byte[300], null).length);

        // Removing the key through one instance is seen by the other, whose fetch then fails.
        assertTrue(again.remove());
        assertFalse(key.fetch());
    }

    @Test
    public void vibrationsReachTheVibrator() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        // The shadow's capabilities are set before the manager is constructed; the second manager
        // is built after vibrator support is turned off, and it reports none.
        vibrator.setHasVibrator(true);
        vibrator.setHasAmplitudeControl(true);
        VibrationManager vibration = new VibrationManager();
        vibration.vibrateWeak();
        // Weak and strong both come out as 50 ms and long as 410 ms, while burst is a pattern that
        // starts with no delay and alternates 50 ms pulses with 30 ms pauses.
        assertEquals(50, vibrator.getMilliseconds());
        vibration.vibrateLong();
        assertEquals(410, vibrator.getMilliseconds());
        vibration.vibrateBurst();
        assertArrayEquals(new long[] {0, 50, 30, 50, 30, 50}, vibrator.getPattern());
        vibration.vibrateStrong();
        assertEquals(50, vibrator.getMilliseconds());

        // reset clears the recorded duration, so the 0 read below shows that the unsupported
        // manager did not vibrate.
        ShadowVibrator.reset();
        vibrator.setHasVibrator(false);
        VibrationManager none = new VibrationManager();
        none.vibrateLong();
        assertFalse(none.supportsVibration());
        assertEquals(0, vibrator.getMilliseconds());
    }

    @Test
    public void clipboardAndSharing() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        // The paste reaches the clipboard through the main thread, so the looper is idled before
        // reading the clip.
        Gfx.clipboardPaste("invite code 77");
        Host.idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 77", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Title and text are trimmed, and a subject that is blank after trimming is left out of
        // the send intent.
        new DataSharing(" Share ", "  ", " Join my fleet ").send();
        Host.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Join my fleet", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));

        new DataSharing("Share", "Subject", "Body").send();
        Host.idle();
        Intent withSubject = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Subject", withSubject.getStringExtra(Intent.EXTRA_SUBJECT));

        // A text that is blank after trimming starts no activity at all.
        new DataSharing("Share", "Subject", "   ").send();
        Host.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void localeChangeEndsTheProcessOtherActionsDoNot() throws Exception {
        Context app = Host.start(null, null).get().getApplicationContext();
        List<Integer> exits = ExitCatcher.run(() -> {
            // A time-zone change must not exit; only the locale-change action ends the process,
            // with code 0.
            new LocaleChangedReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        });
        assertTrue(exits.isEmpty());
        exits = ExitCatcher.run(() -> new LocaleChangedReceiver().onReceive(app, new Intent(Intent.ACTION_LOCALE_CHANGED)));
        assertEquals(List.of(0), exits);
    }
}
