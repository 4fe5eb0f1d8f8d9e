/*
 * Tests RetainedTaskFragment, which runs a TaskCallback's work on a background thread and is found
 * again after the activity is recreated. The host finds the fragment by tag. executeTask shows a
 * progress dialog, runs doInBackgroundT off the main thread, then runs onPostExecuteT or onError,
 * and getJob returns null once it is done. Recorder blocks its background step on a latch, so the
 * test can recreate the activity mid-task, release the step and check where the result landed.
 */
package com.norrifen.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.norrifen.util.AndroidUtils;

import java.util.concurrent.CountDownLatch;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Runs tasks through the fragment as MainActivity does: getTask, then executeTask. */
@RunWith(RobolectricTestRunner.class)
public class RetainedTaskFragmentTest {
    /**
     * The tag under which the recreated activity finds the same fragment.
     */
    private static final String TAG = "com.valsara.geotrack.loadFragment";

    public static class HostActivity extends FragmentActivity implements TaskProvider {
        @Override
        public RetainedTaskFragment getTask(String tag) {
            // Delegates to getOrCreateTask with this activity; after recreation, findTask with the
            // same tag returns the original fragment.
            return RetainedTaskFragment.getOrCreateTask(this, tag);
        }
    }

    /** Waits in doInBackgroundT until released; records where and with what it ended. */
    static class Recorder extends TaskCallback {
        /**
         * A count of one: doInBackgroundT blocks until the test counts it down.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * volatile because the background thread writes it and the test thread reads it.
         */
        volatile Thread backgroundThread;
        Object result;
        Throwable error;
        FragmentActivity resultActivity;

        @Override
        public Object doInBackgroundT(RetainedTaskFragment task, Continuation<? super Object> c) {
            backgroundThread = Thread.currentThread();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return "imported";
        }

        @Override
        public Object onPostExecuteT(RetainedTaskFragment task, Object result, Continuation<? super Unit> c) {
            this.result = result;
            // Records which activity the fragment is attached to when the result arrives.
            resultActivity = task.getActivity();
            return Unit.INSTANCE;
        }

        @Override
        public Object onError(RetainedTaskFragment task, Throwable t, Continuation<? super Unit> c) {
            error = t;
            return Unit.INSTANCE;
        }
    }

    private static void awaitEnd(RetainedTaskFragment task) throws InterruptedException {
        // At most 1000 rounds of 5 ms, about five seconds. Idling the main looper lets the posted
        // completion step run.
        for (int i = 0; i < 1000 && task.getJob() != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNull(task.getJob());
    }

    @Test
    public void runsInBackgroundAndDeliversToTheActivityRecreatedMeanwhile() throws Exception {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity first = controller.get();
        RetainedTaskFragment task = first.getTask(TAG);
        Recorder callback = new Recorder();
        // executeTask returns the fragment itself when the task starts.
        assertSame(task, task.executeTask("Loading", "File a.gpx", 2, callback));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // One task at a time
        assertNull(task.executeTask("Loading", "File b.gpx", 2, new Recorder()));

        // Destroys and rebuilds the activity while the background step is still blocked on the
        // latch.
        controller.recreate();
        HostActivity recreated = controller.get();
        assertNotSame(first, recreated);
        assertSame(task, RetainedTaskFragment.findTask(recreated, TAG));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The progress dialog now showing belongs to the new activity.
        assertSame(recreated, AndroidUtils.getActivity(dialog.getContext()));

        // Releasing the latch lets doInBackgroundT return "imported".
        callback.release.countDown();
        awaitEnd(task);
        assertEquals("imported", callback.result);
        assertSame(recreated, callback.resultActivity);
        // The background step ran on a thread other than the main looper's.
        assertNotEquals(Looper.getMainLooper().getThread(), callback.backgroundThread);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aThrowingTaskGoesToOnErrorOnly() throws Exception {
        HostActivity activity = Robolectric.setupActivity(HostActivity.class);
        // The background step throws at once, with no latch involved.
        Recorder callback = new Recorder() {
            @Override
            public Object doInBackgroundT(RetainedTaskFragment task, Continuation<? super Object> c) {
                throw new IllegalStateException("disk full");
            }
        };
        RetainedTaskFragment task = activity.getTask(TAG);
        task.executeTask("Export", "trip", 1, callback);
        awaitEnd(task);
        assertEquals("disk full", callback.error.getMessage());
        // onPostExecuteT was not called after the failure, yet the dialog was still closed.
        assertNull(callback.result);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
