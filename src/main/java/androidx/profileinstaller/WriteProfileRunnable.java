/*
 * Writes the app profile through ProfileInstaller.writeProfile; mode 0 moves the write onto a
 * background thread, while any other mode writes on the calling thread.
 */
package androidx.profileinstaller;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class WriteProfileRunnable implements Runnable {
    public final Context context;
    public final int mode;


    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // Runs this task again in mode 1 on a single background thread
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new WriteProfileRunnable(context, 1));
                return;
            default:
                ProfileInstaller.writeProfile(this.context);
                return;
        }
    }

    public WriteProfileRunnable(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }
}
