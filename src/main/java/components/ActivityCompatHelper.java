package components;

import android.app.Activity;
import android.content.pm.PackageManager;

/** A permission request whose results are delivered to its activity. */
public final class ActivityCompatHelper {
    public final Activity activity;
    public final int requestCode;
    public final String[] permissions;

    public ActivityCompatHelper(Activity activity, int requestCode, String[] permissions) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    /** Passes each permission's grant state to the activity's onRequestPermissionsResult. */
    public static void dispatch(ActivityCompatHelper helper) {
        PackageManager packageManager = helper.activity.getPackageManager();
        String packageName = helper.activity.getPackageName();
        int[] grantResults = new int[helper.permissions.length];
        for (int i = 0; i < grantResults.length; i++) {
            grantResults[i] = packageManager.checkPermission(helper.permissions[i], packageName);
        }
        helper.activity.onRequestPermissionsResult(helper.requestCode, helper.permissions, grantResults);
    }
}
