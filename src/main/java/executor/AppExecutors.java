/*
 * Process-wide singleton pairing a cached background thread pool with a handler on the main
 * looper.
 */
package executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池和主线程的任务分派
 */
public class AppExecutors {
    private static final AppExecutors instance = new AppExecutors();

    /**
     * The cached pool starts new threads as needed and reuses idle ones.
     */
    private final ExecutorService background = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AppExecutors getInstance() {
        return instance;
    }

    public void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    public void runOnMainThread(Runnable runnable) {
        // Posted, so the task runs later even when called from the main thread.
        mainHandler.post(runnable);
    }
}
