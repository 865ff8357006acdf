package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashPluginTest {
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private final List<Throwable> handedOn = new ArrayList<>();
    private final Thread.UncaughtExceptionHandler previous = (thread, throwable) -> handedOn.add(throwable);
    private final BinaryMessenger messenger = new BinaryMessenger();
    private Application app;
    private NativeCrashPlugin plugin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    private void attach() {
        plugin = new NativeCrashPlugin();
        plugin.onAttachedToEngine(new FlutterPluginBinding(app, messenger));
    }

    private Reply send(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        messenger.send(NativeCrashPlugin.CHANNEL, new MethodCall(method, arguments), reply);
        return reply;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> peek() {
        return (Map<String, Object>) send("peekPendingArtifact").value;
    }

    private void writeSlot(int slot, String text) throws Exception {
        Files.write(plugin.pendingCrashFile(slot).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private int slotsTaken() {
        int taken = 0;
        for (int i = 0; i < 20; i++) {
            if (plugin.pendingCrashFile(i).exists()) taken++;
        }
        return taken;
    }

    private void addExit(int reason, long timestamp) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setReason(reason).setTimestamp(timestamp)
                .setDescription("killed with token=abc").build());
    }

    @Test
    public void attachInstallsOnceChainingToThePreviousHandler() {
        attach();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof UncaughtCrashHandler);
        assertSame(previous, plugin.previousHandler);

        assertFalse(send("install").notImplemented);
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
        assertSame(previous, plugin.previousHandler);

        plugin.onDetachedFromEngine(null);
        assertTrue(send("install").notImplemented);
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void peekReturnsTheOldestArtifactSkippingEmptyAndCorruptSlots() throws Exception {
        attach();
        assertNull(peek());
        writeSlot(0, "");
        writeSlot(1, "{not json");
        writeSlot(2, "{\"artifactId\":\"newer\",\"timestamp\":200}");
        writeSlot(7, "{\"artifactId\":\"older\",\"timestamp\":100}");
        assertEquals("older", peek().get("artifactId"));
    }

    @Test
    public void ackDeletesOnlyTheMatchingSlot() throws Exception {
        attach();
        writeSlot(0, "{\"artifactId\":\"a\",\"timestamp\":1}");
        writeSlot(1, "{\"artifactId\":\"b\",\"timestamp\":2}");
        assertEquals(Boolean.FALSE, send("ackPendingArtifact", "artifactId", "c").value);
        assertEquals(Boolean.TRUE, send("ackPendingArtifact", "artifactId", "b").value);
        assertTrue(plugin.pendingCrashFile(0).exists());
        assertFalse(plugin.pendingCrashFile(1).exists());
    }

    @Test
    public void triggerFatalProbeNeedsARunIdAndEnabledTrue() {
        attach();
        assertEquals("PROBE_DISABLED", send("triggerFatalProbe", "runId", " ", "enabled", true).errorCode);
        assertEquals("PROBE_DISABLED", send("triggerFatalProbe", "runId", "run-1", "enabled", false).errorCode);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(peek());
    }

    @Test
    public void anAcceptedProbeCrashesTheMainLooperAndBecomesAPendingArtifact() {
        attach();
        Reply reply = send("triggerFatalProbe", "runId", "run-7", "enabled", true);
        assertNull(reply.errorCode);
        RuntimeException thrown = null;
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            thrown = e;
        }
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), thrown);

        assertEquals(List.of(thrown), handedOn);
        Map<String, Object> artifact = peek();
        assertEquals("uncaught-exception", artifact.get("kind"));
        assertTrue(((String) artifact.get("errorMessage")).endsWith(": run-7"));
    }

    @Test
    public void aCrashExitIsRecordedOnce() {
        addExit(ApplicationExitInfo.REASON_CRASH, 1234);
        attach();
        Map<String, Object> artifact = peek();
        assertEquals("exit-1234-4", artifact.get("artifactId"));
        assertEquals("ApplicationExitInfo.REASON_CRASH", artifact.get("errorType"));
        assertFalse(((String) artifact.get("errorMessage")).contains("abc"));

        attach();
        assertEquals(1, slotsTaken());
    }

    @Test
    public void anExitOutsideTheCrashReasonsIsNotRecorded() {
        addExit(ApplicationExitInfo.REASON_USER_REQUESTED, 1234);
        attach();
        assertNull(peek());
    }

    @Test
    public void anUncaughtExceptionIsRecordedRedactedAndHandedOn() {
        attach();
        Thread thread = new Thread("worker token=abc");
        RuntimeException crash = new RuntimeException("login failed",
                new IllegalStateException("password=hunter2"));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, crash);

        Map<String, Object> artifact = peek();
        assertEquals("java.lang.RuntimeException", artifact.get("errorType"));
        assertEquals("login failed", artifact.get("errorMessage"));
        assertTrue(((String) artifact.get("thread")).startsWith("worker [REDACTED category=credential hash="));
        String stackTrace = (String) artifact.get("stackTrace");
        assertTrue(stackTrace.contains("\tat app.crash.NativeCrashPluginTest"));
        assertTrue(stackTrace.contains("IllegalStateException: [REDACTED category=credential"));
        assertFalse(stackTrace.contains("hunter2"));
        assertEquals(List.of(crash), handedOn);
    }

    @Test
    public void withAllSlotsTakenNothingIsWrittenAndTheCrashIsHandedOn() throws Exception {
        attach();
        for (int i = 0; i < 20; i++) writeSlot(i, "{\"artifactId\":\"" + i + "\"}");
        RuntimeException crash = new RuntimeException("late");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        for (int i = 0; i < 20; i++) {
            assertEquals("{\"artifactId\":\"" + i + "\"}",
                    new String(Files.readAllBytes(plugin.pendingCrashFile(i).toPath()), StandardCharsets.UTF_8));
        }
        assertEquals(List.of(crash), handedOn);
    }

    @Test
    public void redactReplacesEachCategoryWithItsHash() {
        assertEquals("", NativeCrashPlugin.redact(null));
        assertEquals("login [REDACTED category=credential hash=7f270e54a687aa6d] failed",
                NativeCrashPlugin.redact("login password=hunter2 failed"));
        assertTrue(NativeCrashPlugin.redact("key -----BEGIN PRIVATE KEY-----\nMIIE\n-----END PRIVATE KEY-----")
                .matches("key \\[REDACTED category=pem hash=[0-9a-f]{16}]"));
        assertTrue(NativeCrashPlugin.redact("Authorization: Bearer xyz.abc")
                .matches("\\[REDACTED category=authorization hash=[0-9a-f]{16}]"));
        assertTrue(NativeCrashPlugin.redact("GET /f?a=1&sig=abc123#top")
                .matches("GET /f\\?a=1\\[REDACTED category=signed-url-query hash=[0-9a-f]{16}]#top"));
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        attach();
        assertTrue(send("uploadEverything").notImplemented);
    }
}
