package actions;

import android.app.Application;

import recreate.ActivityLifecycleCallback;

/** Posted to the main thread; {@code kind} selects the action, as in CrashProbeTask. */
public final class MainThreadAction implements Runnable {
    public final Object target;
    public final Object argument;
    public final int kind;

    public MainThreadAction(Object target, Object argument, int kind) {
        this.target = target;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                // Hands the old instance's token to the callback.
                ((ActivityLifecycleCallback) target).token = argument;
                return;
            case 5:
                ((Application) target).unregisterActivityLifecycleCallbacks(
                        (ActivityLifecycleCallback) argument);
                return;
            default:
                return;
        }
    }
}
