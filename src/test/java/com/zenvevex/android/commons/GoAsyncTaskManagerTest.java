/*
 * Exercises the static executeTask and cancelTask of GoAsyncTaskManager with a recording listener,
 * to pin down where each callback runs and in what order. The Recorder's background method notes
 * whether it runs on the main looper, then blocks on a latch, so a test can hold a task mid-work
 * while cancelling it. Results come back through the main looper, which tests pump with
 * awaitDelivery or a fixed loop. The expected order is show, background work, hide, then completed
 * or error. A null result becomes an error whose retry URL is the first param, and a cancelled
 * task reports neither.
 */
package com.zenvevex.android.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvevex.android.commons.async.GoAsyncError;
import com.zenvevex.android.commons.async.GoAsyncResult;
import com.zenvevex.android.commons.async.GoAsyncTask.GoAsyncTaskListener;
import com.zenvevex.android.commons.async.GoAsyncTaskManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GoAsyncTaskManagerTest {

    /** Records callbacks; doInBackground returns the given result after awaiting the gate. */
    private static class Recorder implements GoAsyncTaskListener {
        /**
         * Synchronized because doInBackground adds from a worker thread while the test thread adds
         * and reads.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Holds doInBackground until counted down; an open Recorder starts with it released.
         */
        final CountDownLatch gate = new CountDownLatch(1);
        /**
         * Lets a test wait until doInBackground is about to return.
         */
        final CountDownLatch backgroundDone = new CountDownLatch(1);
        final GoAsyncResult toReturn;
        /**
         * volatile because these are written off the test thread and read by its polling loops.
         */
        volatile String[] params;
        volatile GoAsyncResult completed;
        volatile GoAsyncError error;

        Recorder(GoAsyncResult toReturn, boolean open) {
            this.toReturn = toReturn;
            if (open) {
                gate.countDown();
            }
        }

        @Override
        public GoAsyncResult onGoAsyncTaskDoInBackground(int taskId, String... params) {
            this.params = params;
            // Records bg-on-main instead of bg when the work runs on the main looper, which would
            // break the expected event orders.
            events.add(Looper.myLooper() == Looper.getMainLooper() ? "bg-on-main" : "bg");
            try {
                // The wait is bounded: after five seconds the result is returned anyway, so a gate
                // that is never opened cannot hang a test.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
            backgroundDone.countDown();
            return toReturn;
        }

        @Override
        public void onGoAsyncTaskCompleted(int taskId, GoAsyncResult result) {
            completed = result;
            events.add("completed");
        }

        @Override
        public void onGoAsyncTaskError(int taskId, GoAsyncError e) {
            error = e;
            events.add("error");
        }

        @Override
        public void showLoading() {
            events.add("show");
        }

        @Override
        public void hideLoading() {
            events.add("hide");
        }
    }

    /** Runs the main looper until the listener got a result, or five seconds pass. */
    private static void awaitDelivery(Recorder recorder) throws InterruptedException {
        // Delivery needs the worker to finish and then a message handled on the main looper, so
        // this alternates idle with short sleeps. On timeout it returns quietly and the assertions
        // fail.
        long end = System.currentTimeMillis() + 5000;
        while (recorder.completed == null && recorder.error == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void resultWithoutErrorGoesToOnCompletedBetweenShowAndHideLoading() throws Exception {
        GoAsyncResult result = new GoAsyncResult();
        Recorder recorder = new Recorder(result, true);

        GoAsyncTaskManager.executeTask(1, recorder, "http://example.test/feed");
        awaitDelivery(recorder);

        assertSame(result, recorder.completed);
        assertEquals(Arrays.asList("show", "bg", "hide", "completed"), recorder.events);
        // The params given to executeTask reach doInBackground unchanged.
        assertEquals("http://example.test/feed", recorder.params[0]);
    }

    @Test
    public void resultWithErrorGoesToOnError() throws Exception {
        GoAsyncResult result = new GoAsyncResult();
        GoAsyncError error = new GoAsyncError("Title", "Text", "http://example.test/retry");
        result.setError(error);
        Recorder recorder = new Recorder(result, true);

        GoAsyncTaskManager.executeTask(2, recorder);
        awaitDelivery(recorder);

        assertSame(error, recorder.error);
        assertEquals(Arrays.asList("show", "bg", "hide", "error"), recorder.events);
    }

    @Test
    public void nullResultIsDeliveredAsError() throws Exception {
        Recorder recorder = new Recorder(null, true);

        GoAsyncTaskManager.executeTask(3, recorder, "http://example.test/feed");
        awaitDelivery(recorder);

        assertNotNull(recorder.error);
        // The error built for a null result takes its retry URL from the first param given to
        // executeTask.
        assertEquals("http://example.test/feed", recorder.error.getRetryUrl());
        assertFalse(recorder.events.contains("completed"));
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        // A closed gate keeps the task inside doInBackground while cancelTask runs. The gate is
        // then released and awaited, and the looper is idled twenty times with 10 ms sleeps so
        // that any stray delivery would show up.
        Recorder recorder = new Recorder(new GoAsyncResult(), false);

        GoAsyncTaskManager.executeTask(4, recorder);
        GoAsyncTaskManager.cancelTask(4);
        recorder.gate.countDown();
        assertTrue(recorder.backgroundDone.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(recorder.events.contains("completed"));
        assertFalse(recorder.events.contains("error"));
    }
}
