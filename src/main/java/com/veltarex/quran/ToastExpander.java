/*
 * Keeps a toast visible longer than the platform durations by re-showing it on a background thread
 * every 1750 ms until the measured elapsed time exceeds the requested duration. Example: 5000 ms
 * shows it at about 0, 1750 and 3500 ms, and stops once elapsed reaches about 5250.
 */
package com.veltarex.quran;

import android.util.Log;
import android.widget.Toast;

public class ToastExpander {
    public static final String TAG = "ToastExpander";

    public void showFor(final Toast aToast, final long durationInMilliseconds) {
        aToast.setDuration(Toast.LENGTH_SHORT);

        final Thread thread = new Thread() {
            long timeElapsed = 0;

            @Override
            public void run() {
                try {
                    while (this.timeElapsed <= durationInMilliseconds) {
                        long started = System.currentTimeMillis();
                        aToast.show();
                        sleep(1750);
                        // Measures real time per pass instead of assuming 1750 ms, so slow passes
                        // count in full.
                        timeElapsed += System.currentTimeMillis() - started;
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop after logging, and the toast is not shown again.
                    Log.e(ToastExpander.TAG, e.toString());
                }
            }
        };

        thread.start();
    }
}
