/*
 * Plays fixed haptic patterns (weak, strong, long and a triple burst) on the device vibrator. The
 * constructor probes once for a vibrator, for VibrationEffect support (API 26+) and for amplitude
 * control, and reads Core's current activity to get the service. Each vibrate method does nothing
 * without a vibrator, uses VibrationEffect with an amplitude on API 26+, and otherwise falls back
 * to duration-only calls.
 */
package com.mz.jix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.RequiresApi;

@TargetApi(Build.VERSION_CODES.O)
public final class VibrationManager {
    private static final int _shortVibrationDuration = 50;
    private static final int _longVibrationDuration = 410;

    /**
     * Entries alternate off and on, starting with off: a 0 ms wait, then three 50 ms pulses
     * separated by 30 ms gaps, 210 ms in total.
     */
    private static final long[] _burstPattern = { 0, 50, 30, 50, 30, 50};
    /**
     * Paired index by index with the pattern, so the off slots get 0 and the on slots get 150.
     */
    private static final int[] _burstAmplitudes = { 0, 150, 0, 150, 0, 150};

    /**
     * 255 is the top of VibrationEffect's 1–255 amplitude range.
     */
    private static final int _maximumVibrationAmplitude = 255;
    private static final int _strongVibrationAmplitude = 150;
    private static final int _weakVibrationAmplitude = 50;

    private Vibrator _vibrator = null;

    private boolean _supportsVibration = false;
    private boolean _supportsAmplitude = false;
    private boolean _supportsVibrationEffect = false;

    public VibrationManager() {
        Activity activity = Core.getActivity();
        _vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        _supportsVibration = _vibrator != null && _vibrator.hasVibrator();
        _supportsVibrationEffect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        // hasAmplitudeControl exists only from API 26, so it is reached only after the version
        // check passes.
        _supportsAmplitude = _supportsVibration && _supportsVibrationEffect && _vibrator.hasAmplitudeControl();
    }

    public boolean supportsVibration() {
        return _supportsVibration;
    }

    public boolean supportsAmplitude() {
        return _supportsAmplitude;
    }

    public void vibrateWeak() {
        if(!_supportsVibration) return;

        if(_supportsVibrationEffect) {
            vibrateOneShot(_shortVibrationDuration, _weakVibrationAmplitude);
        } else {
            // Without VibrationEffect, weak and strong collapse into the same plain 50 ms buzz.
            _vibrator.vibrate(_shortVibrationDuration);
        }
    }

    public void vibrateStrong() {
        if(!_supportsVibration) return;

        if(_supportsVibrationEffect) {
            vibrateOneShot(_shortVibrationDuration, _strongVibrationAmplitude);
        } else {
            _vibrator.vibrate(_shortVibrationDuration);
        }
    }

    public void vibrateBurst() {
        if(!_supportsVibration) return;

        if(_supportsVibrationEffect) {
            vibrateWaveform(_burstPattern, _burstAmplitudes);
        } else {
            // A repeat index of -1 plays the pattern once.
            _vibrator.vibrate(_burstPattern, -1);
        }
    }

    public void vibrateLong() {
        if(!_supportsVibration) return;

        if(_supportsVibrationEffect) {
            vibrateOneShot(_longVibrationDuration, _maximumVibrationAmplitude);
        } else {
            _vibrator.vibrate(_longVibrationDuration);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void vibrateOneShot(long milliseconds, int amplitude) {
        VibrationEffect effect = VibrationEffect.createOneShot(milliseconds, amplitude);
        _vibrator.vibrate(effect);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void vibrateWaveform(long[] pattern, int[] amplitudes) {
        // Without amplitude control, the pattern-only waveform keeps the on/off timing but drops
        // the per-step strengths.
        VibrationEffect effect = _vibrator.hasAmplitudeControl() ?
                VibrationEffect.createWaveform(pattern, amplitudes, -1) :
                VibrationEffect.createWaveform(pattern, -1);
        _vibrator.vibrate(effect);
    }
}
