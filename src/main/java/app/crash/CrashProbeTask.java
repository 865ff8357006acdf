/*
 * Runs one of several unrelated actions, chosen by the integer kind, against the object passed as
 * target. Target is cast to the type that kind expects, so a mismatched pair fails with
 * ClassCastException when the task runs, not when it is built. Kind 0 is the fatal probe that
 * NativeCrashPlugin posts to the main looper, so the UncaughtCrashHandler it installed can record
 * it. The other kinds drain a task queue, send process lifecycle events, run a deferred callback,
 * push connectivity state to a Flutter event stream, or recreate an activity. Unknown kinds do
 * nothing.
 */
package app.crash;

import actions.MainThreadAction;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import components.ActivityCompatHelper;
import components.DeferredRunnable;

import connectivity.ConnectivityListener;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.platform.PlatformViewsController;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import jobs.QueuedTask;

import network.ConnectivityMapper;

import org.apache.tika.parser.external.ExternalParser;

import recreate.ActivityLifecycleCallback;
import recreate.ActivityRecreateHelper;

import results.ResultHolder;

import scheduler.TaskQueue;

/** Posted task; {@code kind} selects the action performed on {@code target}. */
public final class CrashProbeTask implements Runnable {
    public final int kind;
    public final Object target;

    public CrashProbeTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Thrown on whatever thread runs the task; when posted through the main Handler
                // nothing catches it, so it reaches the default uncaught-exception handler with
                // the run id in its message.
                throw new RuntimeException("Joya native crash probe: " + target);
            case 1:
                ((ResultHolder) target).result.notImplemented();
                return;
            case 2:
                // Runs queued tasks head first until the queue is empty or an active task is set.
                // Each task stays at index 0 while its action runs and is removed only afterwards.
                // An action that sets activeTask therefore stops the drain right after its own
                // removal, and one that throws stays at the head for the next drain.
                while (true) {
                    TaskQueue queue = (TaskQueue) target;
                    ArrayList<QueuedTask> queuedTasks = queue.queuedTasks;
                    if (queuedTasks.isEmpty() || queue.activeTask != null) {
                        return;
                    }
                    queuedTasks.get(0).action.run();
                    queuedTasks.remove(0);
                }
            case 3: {
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) target;
                LifecycleRegistry registry = owner.registry;
                // Pause is sent only when no activity is resumed, and pauseSent is set before
                // dispatching. Stop then needs both zero started activities and pauseSent already
                // true, so this path sends ON_STOP only after a pause has been marked sent.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    owner.stopSent = true;
                }
                return;
            }
            case 4: {
                DeferredRunnable holder = (DeferredRunnable) target;
                Runnable deferred = holder.deferred;
                // The callback runs at most once here: the field is cleared only after it returns,
                // so if it throws the field stays set and a later run calls it again.
                if (deferred != null) {
                    deferred.run();
                    holder.deferred = null;
                }
                return;
            }
            case 5:
                ActivityCompatHelper.dispatch((ActivityCompatHelper) target);
                return;
            case 6: {
                ConnectivityListener listener = (ConnectivityListener) target;
                EventChannel.EventSink events = listener.events;
                ConnectivityManager manager = listener.monitor.manager;
                // Reads the capabilities of the currently active network and sends their mapped
                // form to the Flutter event sink; whatever getActiveNetwork() returns is passed on
                // as is.
                events.success(ConnectivityMapper.fromCapabilities(
                        manager.getNetworkCapabilities(manager.getActiveNetwork())));
                return;
            }
            case 7:
                PlatformViewsController.b((PlatformViewsController) target);
                return;
            case 8:
                ExternalParser.a((InputStream) target);
                return;
            case 9: {
                Activity activity = (Activity) target;
                // A finishing activity is left alone. From API 28 the platform recreate() is used
                // directly; below that, the reflective relaunch is tried first.
                if (!activity.isFinishing()) {
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= Build.VERSION_CODES.P) {
                        activity.recreate();
                    } else {
                        // On API 26/27 the relaunch goes through the activity thread;
                        // any failure falls back to a plain recreate().
                        boolean relaunchViaThread = sdk == Build.VERSION_CODES.O
                                || sdk == Build.VERSION_CODES.O_MR1;
                        Method requestRelaunch = ActivityRecreateHelper.requestRelaunchMethod;
                        // On API 26/27 the reflective path needs the relaunch method, and on every
                        // level below 28 it needs at least one of the two stop methods. When these
                        // are missing, the code skips to the plain recreate() after the catch.
                        if ((!relaunchViaThread || requestRelaunch != null)
                                && (ActivityRecreateHelper.performStopMethod != null
                                || ActivityRecreateHelper.performStopLegacyMethod != null)) {
                            try {
                                // A null token or main thread also ends in the plain recreate().
                                // Any exception from the reflective reads is swallowed by the
                                // outer catch with the same result.
                                Object token = ActivityRecreateHelper.tokenField.get(activity);
                                if (token != null) {
                                    Object mainThread = ActivityRecreateHelper.mainThreadField.get(activity);
                                    if (mainThread != null) {
                                        Application application = activity.getApplication();
                                        ActivityLifecycleCallback callback = new ActivityLifecycleCallback(activity);
                                        // The callback is registered before the relaunch starts.
                                        // Two MainThreadAction objects are queued on the main
                                        // handler around it: kind 4 with the callback and token
                                        // before, and kind 5 with the application and callback in
                                        // the finally block, which queues it even when the
                                        // relaunch throws.
                                        application.registerActivityLifecycleCallbacks(callback);
                                        Handler handler = ActivityRecreateHelper.mainHandler;
                                        handler.post(new MainThreadAction(callback, token, 4));
                                        try {
                                            if (relaunchViaThread) {
                                                // If invoke throws, the finally block still queues
                                                // the kind 5 action. The exception then reaches the
                                                // outer catch, and the activity is recreated by the
                                                // plain call after it.
                                                requestRelaunch.invoke(mainThread, token, null, null, 0,
                                                        Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            handler.post(new MainThreadAction(application, callback, 5));
                                        }
                                        // Returning here skips the fallback recreate() once a
                                        // relaunch has completed without throwing.
                                        return;
                                    }
                                }
                            } catch (Throwable ignore) {
                            }
                        }
                        activity.recreate();
                    }
                }
                return;
            }
            default:
                return;
        }
    }
}
