package app.crash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import components.ActivityCompatHelper;
import components.DeferredRunnable;

import connectivity.ConnectivityListener;
import connectivity.ConnectivityMonitor;

import java.util.ArrayList;
import java.util.List;

import jobs.QueuedTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import results.ResultHolder;

import scheduler.TaskQueue;

@RunWith(RobolectricTestRunner.class)
public class CrashProbeTaskTest {
    private final List<String> ran = new ArrayList<>();

    public static class PermissionActivity extends Activity {
        int requestCode;
        String[] permissions;
        int[] grantResults;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            this.requestCode = requestCode;
            this.permissions = permissions;
            this.grantResults = grantResults;
        }
    }

    @Test
    public void kind1AnswersAPendingReplyNotImplemented() {
        Reply reply = new Reply();
        new CrashProbeTask(new ResultHolder(reply), 1).run();
        assertTrue(reply.notImplemented);
    }

    @Test
    public void kind2RunsAndRemovesTheQueuedTasksInOrder() {
        TaskQueue queue = new TaskQueue();
        queue.queuedTasks.add(new QueuedTask(() -> ran.add("first")));
        queue.queuedTasks.add(new QueuedTask(() -> ran.add("second")));
        new CrashProbeTask(queue, 2).run();
        assertEquals(List.of("first", "second"), ran);
        assertTrue(queue.queuedTasks.isEmpty());
    }

    @Test
    public void kind2StopsAtAnActiveTaskAndKeepsAThrowingAction() {
        TaskQueue queue = new TaskQueue();
        QueuedTask throwing = new QueuedTask(() -> {
            throw new IllegalStateException("busy");
        });
        queue.queuedTasks.add(throwing);
        queue.activeTask = new QueuedTask(() -> ran.add("active"));
        new CrashProbeTask(queue, 2).run();
        assertEquals(1, queue.queuedTasks.size());

        queue.activeTask = null;
        try {
            new CrashProbeTask(queue, 2).run();
        } catch (IllegalStateException expected) {
        }
        assertSame(throwing, queue.queuedTasks.get(0));
    }

    @Test
    public void kind3DispatchesPauseThenStop() {
        ProcessLifecycleOwner owner = new ProcessLifecycleOwner();
        new CrashProbeTask(owner, 3).run();
        assertTrue(owner.pauseSent);
        assertTrue(owner.stopSent);
        assertEquals(Lifecycle.State.CREATED, owner.registry.getCurrentState());
    }

    @Test
    public void kind3SendsOnlyPauseWhileAnActivityIsStarted() {
        ProcessLifecycleOwner owner = new ProcessLifecycleOwner();
        owner.startedCounter = 1;
        new CrashProbeTask(owner, 3).run();
        assertTrue(owner.pauseSent);
        assertFalse(owner.stopSent);
        assertEquals(Lifecycle.State.STARTED, owner.registry.getCurrentState());
    }

    @Test
    public void kind4RunsTheDeferredRunnableOnce() {
        DeferredRunnable holder = new DeferredRunnable(() -> ran.add("deferred"));
        new CrashProbeTask(holder, 4).run();
        new CrashProbeTask(holder, 4).run();
        assertEquals(List.of("deferred"), ran);
        assertNull(holder.deferred);
    }

    @Test
    public void kind5DeliversEachPermissionsGrantStateToTheActivity() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        PackageInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        info.requestedPermissions = new String[] {"android.permission.CAMERA"};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        String[] asked = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

        new CrashProbeTask(new ActivityCompatHelper(activity, 42, asked), 5).run();
        assertEquals(42, activity.requestCode);
        assertArrayEquals(asked, activity.permissions);
        assertArrayEquals(new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED},
                activity.grantResults);
    }

    @Test
    public void kind6SendsTheActiveNetworksTypes() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);

        List<Object> sent = new ArrayList<>();
        new CrashProbeTask(new ConnectivityListener(new ConnectivityMonitor(context), sent::add), 6).run();
        assertEquals(List.of(List.of("vpn", "mobile")), sent);
    }

    @Test
    public void kind6SendsNoneWithoutAnActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        List<Object> sent = new ArrayList<>();
        new CrashProbeTask(new ConnectivityListener(new ConnectivityMonitor(context), sent::add), 6).run();
        assertEquals(List.of(List.of("none")), sent);
    }

    @Test
    public void kind9RecreatesAnActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        new CrashProbeTask(activity, 9).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
    }

    @Test
    public void kind9LeavesAFinishingActivityAlone() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        activity.finish();
        new CrashProbeTask(activity, 9).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, controller.get());
    }
}
