package com.music.jassmanaksongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every intervalMillis while running is set. The caller posts task
 * once and sets running; stop() ends the chain.
 */
public class BlinkTimer
{
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    public long intervalMillis = 500L;
    public boolean running;

    public BlinkTimer(final Runnable runnable)
    {
        task = new Runnable()
        {
            @Override
            public final void run()
            {
                if (running)
                {
                    runnable.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop()
    {
        handler.removeCallbacks(task);
        running = false;
    }
}
