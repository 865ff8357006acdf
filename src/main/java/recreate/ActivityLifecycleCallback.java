package recreate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches an activity that is recreated below API 28: when it is paused while the token is set,
 * the old instance is stopped through the activity thread.
 */
public final class ActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {
    public Activity activity;
    /** The old instance's token, handed on by MainThreadAction kind 4. */
    public Object token;

    public ActivityLifecycleCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity paused) {
        if (paused != activity || token == null) return;
        try {
            Object mainThread = ActivityRecreateHelper.mainThreadField.get(paused);
            if (ActivityRecreateHelper.performStopMethod != null) {
                ActivityRecreateHelper.performStopMethod.invoke(mainThread, token, false, "recreate");
            } else {
                ActivityRecreateHelper.performStopLegacyMethod.invoke(mainThread, token, false);
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        if (destroyed == activity) activity = null;
    }

    @Override
    public void onActivityCreated(Activity created, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity started) {
    }

    @Override
    public void onActivityResumed(Activity resumed) {
    }

    @Override
    public void onActivityStopped(Activity stopped) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity saved, Bundle outState) {
    }
}
