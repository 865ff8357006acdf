package app.crash;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/**
 * Does the host's part under Robolectric: attaches the plugin as the Flutter engine does and
 * sends the Dart side's calls over its channel. Run: mvn -q test -Dtest=PluginHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {
    private final BinaryMessenger messenger = new BinaryMessenger();

    private Object send(String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        messenger.send(NativeCrashPlugin.CHANNEL, new MethodCall(method, arguments), reply);
        Object answer = reply.notImplemented ? "not implemented"
                : reply.errorCode != null ? "error " + reply.errorCode : reply.value;
        System.out.println(method + " " + arguments + " -> " + answer);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private void peekAndAck() {
        Map<String, Object> artifact = (Map<String, Object>) send("peekPendingArtifact", Map.of());
        send("ackPendingArtifact", Map.of("artifactId", artifact.get("artifactId")));
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // As Android does: one crash in the app's exit history, and a default uncaught handler.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setReason(ApplicationExitInfo.REASON_CRASH)
                .setTimestamp(System.currentTimeMillis() - 60_000)
                .setDescription("crash, Authorization: Bearer abc.def").build());
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) ->
                System.out.println("runtime's handler got " + throwable));
        try {
            new NativeCrashPlugin().onAttachedToEngine(new FlutterPluginBinding(app, messenger));
            peekAndAck();
            send("triggerFatalProbe", Map.of("runId", "example-run", "enabled", true));
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException probe) {
                // Android's runtime hands a main-thread crash to the default uncaught handler.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), probe);
            }
            peekAndAck();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
