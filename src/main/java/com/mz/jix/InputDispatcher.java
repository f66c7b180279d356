package com.mz.jix;

import android.view.MotionEvent;
import android.view.View;

import com.mz.jix.libload.LibLoader;

/**
 * Hands touch events to the engine, with each pointer's id and position. The callers pass the
 * view the event's coordinates are relative to: the full-screen surface or the touched view.
 */
public class InputDispatcher
{
    private static final InputDispatcher _instance = new InputDispatcher();

    public static InputDispatcher instance()
    {
        return _instance;
    }

    public boolean processTouchEvent(View view, MotionEvent event)
    {
        // Without the engine library the native call cannot be made. Returning false reports the
        // event as not handled.
        if (!LibLoader.loaded())
        {
            return false;
        }
        int count = event.getPointerCount();
        int[] pointerIds = new int[count];
        float[] xs = new float[count];
        float[] ys = new float[count];
        // Pointer ids stay the same for the whole gesture, while indices can change between
        // events. actionIndex is a position in these arrays.
        for (int i = 0; i < count; i++)
        {
            pointerIds[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }
        return nativeProcessTouchEvent(event.getActionMasked(), event.getActionIndex(), pointerIds, xs, ys);
    }

    private static native boolean nativeProcessTouchEvent(int action, int actionIndex, int[] pointerIds, float[] xs, float[] ys);
}
