package com.zenvevex.android.commons.async;

import com.zenvevex.android.commons.async.GoAsyncTask.GoAsyncTaskListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs {@link GoAsyncTask}s by id. At most one task per id is live: starting a task cancels a
 * running task with the same id.
 */
public final class GoAsyncTaskManager {

    private static final Map<Integer, GoAsyncTask> sTasks = new HashMap<Integer, GoAsyncTask>();

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(
            new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "GoAsyncTask #" + mCount.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private GoAsyncTaskManager() {
    }

    /**
     * Calls listener.showLoading() on the main thread, runs onGoAsyncTaskDoInBackground(id, params)
     * on a worker thread, then on the main thread calls hideLoading() and
     * onGoAsyncTaskError(id, error) or onGoAsyncTaskCompleted(id, result). May be called from any
     * thread; when called on the main thread, showLoading() runs before this method returns.
     */
    public static void executeTask(int id, GoAsyncTaskListener listener, String... params) {
        final GoAsyncTask task = new GoAsyncTask(id, listener, params);
        GoAsyncTask previous;
        synchronized (sTasks) {
            previous = sTasks.put(id, task);
        }
        if (previous != null) {
            previous.cancel();
        }
        GoAsyncTask.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!task.onStart()) {
                    return;
                }
                sExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final GoAsyncResult result = task.doInBackground();
                        GoAsyncTask.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                task.deliver(result);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Cancels the live task with this id, if any: its result is dropped and neither
     * onGoAsyncTaskCompleted nor onGoAsyncTaskError is called. A loading state it showed is
     * hidden. The worker is not interrupted.
     */
    public static void cancelTask(int id) {
        GoAsyncTask task;
        synchronized (sTasks) {
            task = sTasks.remove(id);
        }
        if (task != null) {
            task.cancel();
        }
    }

    /** Forgets a task that has delivered, unless a newer task took its id. */
    static void finished(GoAsyncTask task) {
        synchronized (sTasks) {
            if (sTasks.get(task.getId()) == task) {
                sTasks.remove(task.getId());
            }
        }
    }
}
