package recreate;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** Hidden framework members for recreating an activity, each null when the lookup fails. */
public final class ActivityRecreateHelper {
    public static final Class<?> activityThreadClass = findActivityThread();
    public static final Field tokenField = findActivityField("mToken");
    public static final Field mainThreadField = findActivityField("mMainThread");
    public static final Method performStopMethod = findThreadMethod("performStopActivity",
            IBinder.class, boolean.class, String.class);
    public static final Method performStopLegacyMethod = findThreadMethod("performStopActivity",
            IBinder.class, boolean.class);
    public static final Method requestRelaunchMethod =
            Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1
                    ? findThreadMethod("requestRelaunchActivity", IBinder.class, List.class, List.class,
                            int.class, boolean.class, Configuration.class, Configuration.class,
                            boolean.class, boolean.class)
                    : null;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static Class<?> findActivityThread() {
        try {
            return Class.forName("android.app.ActivityThread");
        } catch (Throwable t) {
            return null;
        }
    }

    private static Field findActivityField(String name) {
        try {
            Field field = Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method findThreadMethod(String name, Class<?>... parameterTypes) {
        if (activityThreadClass == null) return null;
        try {
            Method method = activityThreadClass.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }
}
