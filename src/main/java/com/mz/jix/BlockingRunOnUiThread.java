package com.mz.jix;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a task on the UI thread and returns only after it has run; on the UI thread itself the
 * task runs directly.
 */
public class BlockingRunOnUiThread
{
    public interface IRunnable
    {
        void run();
    }

    private final IRunnable _runnable;

    public BlockingRunOnUiThread(IRunnable runnable)
    {
        _runnable = runnable;
    }

    public void execute()
    {
        // On the main thread the task runs directly, because a posted task could not run until
        // this method returned, so waiting for it here would never end.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            _runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run()
            {
                try
                {
                    _runnable.run();
                }
                finally
                {
                    // Counting down in finally releases the waiting caller even when the task
                    // throws.
                    done.countDown();
                }
            }
        });
        try
        {
            done.await();
        }
        catch (InterruptedException e)
        {
            Core.loge("BlockingRunOnUiThread: interrupted while waiting");
            // The interrupt flag is restored, and the method returns whether or not the task has
            // run.
            Thread.currentThread().interrupt();
        }
    }
}
