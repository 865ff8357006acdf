/*
 * Bridges a Flutter method channel to crash artifacts stored as JSON files in up to twenty
 * numbered slots under the app's files directory. Attaching to the engine stores the application
 * context and calls install(). That call first turns a qualifying past process exit into an
 * artifact, then puts UncaughtCrashHandler in front of the previous default handler; the handler
 * writes into the same slots. Dart reads the oldest artifact with peekPendingArtifact, deletes it
 * by id with ackPendingArtifact, and can request a deliberate main-thread crash with
 * triggerFatalProbe.
 */
package app.crash;

import exitinfo.ExitInfoReader;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

public final class NativeCrashPlugin implements 
        FlutterPlugin, MethodChannel.MethodCallHandler {
    static final String CHANNEL = "joya_native_crash_capture";
    /**
     * Number of slot files, indexed 0 to 19; when all of them exist, new artifacts are dropped.
     */
    static final int MAX_PENDING = 20;
    public MethodChannel channel;
    public Context context;
    /**
     * Set once install() has chained the handler and not cleared on detach, so reattaching to an
     * engine does not chain a second handler.
     */
    public boolean installed;
    public Thread.UncaughtExceptionHandler previousHandler;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The context must be set before install(), which does nothing while it is null.
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
        install();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the channel is released; the default exception handler stays installed and keeps
        // writing artifacts.
        if (channel != null) channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("install".equals(call.method)) {
            install();
            result.success(null);
            return;
        }
        if ("peekPendingArtifact".equals(call.method)) {
            // Oldest (lowest timestamp) artifact wins, regardless of slot order.
            JSONObject best = null;
            long bestTs = Long.MAX_VALUE;
            for (int i = 0; i < MAX_PENDING; i++) {
                java.io.File file = pendingCrashFile(i);
                if (!file.exists()) continue;
                try (java.io.FileInputStream fis =
                             new java.io.FileInputStream(file)) {
                    // The whole file is read with one read() call into a buffer of its length. An
                    // empty file yields zero and is skipped, and leaving through continue still
                    // closes the stream.
                    byte[] bytes = new byte[(int) file.length()];
                    int read = fis.read(bytes);
                    if (read <= 0) continue;
                    JSONObject obj =
                            new JSONObject(new String(bytes, 0, read,
                                    StandardCharsets.UTF_8));
                    // A missing or non-numeric timestamp counts as Long.MAX_VALUE, so such an
                    // artifact wins only if it is the first readable one and no later slot has a
                    // timestamp. Ties keep the earlier slot because the comparison is strict.
                    long ts = obj.optLong("timestamp", Long.MAX_VALUE);
                    if (best == null || ts < bestTs) {
                        best = obj;
                        bestTs = ts;
                    }
                } catch (Exception ignore) {
                    // corrupt slot; try the next one
                }
            }
            HashMap<String, Object> artifact = null;
            if (best != null) {
                // The chosen object is copied key by key into a Java map. Nested values are copied
                // as get() returns them, and any failure answers null instead of a partial map.
                try {
                    artifact = new HashMap<>();
                    for (java.util.Iterator<String> it = best.keys(); it.hasNext(); ) {
                        String k = it.next();
                        artifact.put(k, best.get(k));
                    }
                } catch (Exception ignore) {
                    artifact = null;
                }
            }
            // Peeking never deletes a file, so the same artifact comes back on every call until it
            // is acknowledged.
            result.success(artifact);
            return;
        }
        if ("ackPendingArtifact".equals(call.method)) {
            String artifactId = call.argument("artifactId");
            boolean removed = false;
            if (artifactId != null) {
                for (int i = 0; i < MAX_PENDING; i++) {
                    java.io.File file = pendingCrashFile(i);
                    if (!file.exists()) continue;
                    try (java.io.FileInputStream fis =
                                 new java.io.FileInputStream(file)) {
                        byte[] bytes = new byte[(int) file.length()];
                        int read = fis.read(bytes);
                        if (read <= 0) continue;
                        JSONObject obj = new JSONObject(new String(bytes, 0,
                                read, StandardCharsets.UTF_8));
                        // Only the first slot whose artifactId matches is deleted. The reply is
                        // the result of delete(), or false when the id is null or no slot matches.
                        if (artifactId.equals(obj.optString("artifactId", null))) {
                            removed = file.delete();
                            break;
                        }
                    } catch (Exception ignore) {
                        // corrupt slot; leave and continue scanning
                    }
                }
            }
            result.success(removed);
            return;
        }
        if ("triggerFatalProbe".equals(call.method)) {
            String runId = call.argument("runId");
            Boolean enabled = call.argument("enabled");
            // Both a non-blank runId and enabled set to exactly true are required; a null or false
            // flag gets the PROBE_DISABLED error.
            if (runId == null || runId.trim().isEmpty()
                    || !Boolean.TRUE.equals(enabled)) {
                result.error("PROBE_DISABLED",
                        "JOYA_CRASH_PROBE_ENABLED and runId are required", null);
                return;
            }
            // Posted rather than thrown here, so the exception is raised on the main looper after
            // the success reply has been sent, not inside this call.
            new Handler(Looper.getMainLooper()).post(new CrashProbeTask(runId, 0));
            result.success(null);
            return;
        }
        result.notImplemented();
    }

    /**
     * Records an artifact for the most recent historical application exit
     * when its reason is a crash, native crash, ANR, low-memory kill,
     * initialization failure or excessive resource usage. Each exit is
     * recorded only once.
     */
    public void recordApplicationExit() {
        // ApplicationExitInfo exists only from API 30, so older devices record nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            ActivityManager am = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return;
            java.util.List<ApplicationExitInfo> exits =
                    ExitInfoReader.historicalExits(am, context.getPackageName());
            if (exits == null || exits.isEmpty()) return;
            // Only the first entry of the returned list is examined. If its reason is not one of
            // the six accepted, nothing is recorded even when a later entry would qualify.
            ApplicationExitInfo exit = exits.get(0);
            int reason = exit.getReason();
            if (reason != ApplicationExitInfo.REASON_CRASH
                    && reason != ApplicationExitInfo.REASON_CRASH_NATIVE
                    && reason != ApplicationExitInfo.REASON_ANR
                    && reason != ApplicationExitInfo.REASON_LOW_MEMORY
                    && reason != ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
                    && reason != ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) {
                return;
            }
            long ts = exit.getTimestamp();
            // The fingerprint joins timestamp and reason; for example a timestamp of 5000 with
            // reason 4 gives "5000:4". Only the last captured fingerprint is stored, and it is
            // compared exactly.
            String fingerprint = ts + ":" + reason;
            android.content.SharedPreferences sharedPrefs =
                    context.getSharedPreferences(
                            "joya_native_crash_capture", Context.MODE_PRIVATE);
            if (fingerprint.equals(sharedPrefs.getString("last_captured_exit", null))) {
                return;
            }
            JSONObject artifact = new JSONObject();
            artifact.put("artifactId", "exit-" + ts + "-" + reason);
            artifact.put("platform", "android");
            artifact.put("kind", "application-exit-info");
            artifact.put("errorType", reason
                    == ApplicationExitInfo.REASON_CRASH_NATIVE
                    ? "ApplicationExitInfo.REASON_CRASH_NATIVE"
                    : reason
                    == ApplicationExitInfo.REASON_CRASH
                    ? "ApplicationExitInfo.REASON_CRASH"
                    : reason
                    == ApplicationExitInfo.REASON_ANR
                    ? "ApplicationExitInfo.REASON_ANR"
                    : reason
                    == ApplicationExitInfo.REASON_LOW_MEMORY
                    ? "ApplicationExitInfo.REASON_LOW_MEMORY"
                    : reason
                    == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
                    ? "ApplicationExitInfo.REASON_INITIALIZATION_FAILURE"
                    : reason
                    == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
                    ? "ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE"
                    : "ApplicationExitInfo.REASON_OTHER");
            artifact.put("errorMessage",
                    redact(exit.getDescription()));
            artifact.put("stackTrace", "");
            artifact.put("reason", reason);
            artifact.put("timestamp", ts);

            // createNewFile() atomically claims the first absent slot, so this writer and
            // UncaughtCrashHandler never write to the same file. If all slots exist, the method
            // returns before storing the fingerprint, so the same exit is tried again on the next
            // install.
            java.io.File file = null;
            for (int i = 0; i < MAX_PENDING; i++) {
                java.io.File candidate = pendingCrashFile(i);
                try {
                    if (candidate.createNewFile()) {
                        file = candidate;
                        break;
                    }
                } catch (Exception ignore) {
                }
            }
            if (file == null) return;
            try (java.io.FileOutputStream fos =
                         new java.io.FileOutputStream(file, false)) {
                fos.write(artifact.toString().getBytes(StandardCharsets.UTF_8));
                fos.flush();
                // Syncing puts the bytes on storage before the fingerprint is committed. On a
                // write failure the claimed slot is deleted and the exception rethrown, so the
                // outer catch skips the fingerprint and the exit is retried later.
                fos.getFD().sync();
            } catch (Exception ex) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                throw ex;
            }
            // Remember the exit so it is recorded only once.
            sharedPrefs.edit().putString("last_captured_exit",
                    fingerprint).commit();
        } catch (Exception ignore) {
        }
    }

    /**
     * Slot i maps to a two-digit name; for example slot 3 is pending-native-crash-03.json. Peek,
     * ack and both writers use this mapping.
     */
    public java.io.File pendingCrashFile(int i) {
        return new java.io.File(context.getFilesDir(),
                String.format(java.util.Locale.ROOT,
                        "pending-native-crash-%02d.json", i));
    }

    /**
     * Replaces PEM blocks, authorization headers, credentials and signed URL
     * query values with their category and a 64-bit FNV-1a hash.
     */
    public static String redact(String value) {
        // A null value becomes an empty string. Each pattern runs on the output of the one before,
        // PEM blocks first, so a block containing a token line is hashed as one unit. The whole
        // match is replaced, key or header name included, so password=abc becomes a single
        // credential marker.
        String redacted = value == null ? "" : value;
        redacted = replaceMatches(redacted, java.util.regex.Pattern.compile(
                "-----BEGIN [A-Z ]+?-----[\\s\\S]*?-----END [A-Z ]+?-----"), "pem");
        redacted = replaceMatches(redacted, java.util.regex.Pattern.compile(
                "(?i)\\b(authorization\\s*:\\s*(?:bearer\\s+)?|bearer\\s+)[^\\s,;]+"),
                "authorization");
        redacted = replaceMatches(redacted, java.util.regex.Pattern.compile(
                "(?i)\\b(password|passwd|secret|token|api[_-]?key|private[_-]?key)\\s*[:=]\\s*[^\\s,}]+"), "credential");
        redacted = replaceMatches(redacted, java.util.regex.Pattern.compile(
                "(?i)([?&](?:token|access_token|refresh_token|signature|sig|password)=)[^&#\\s]+"), "signed-url-query");
        return redacted;
    }

    public static String replaceMatches(String value,
                                        java.util.regex.Pattern pattern, String category) {
        java.util.regex.Matcher matcher = pattern.matcher(value);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            String secret = matcher.group();
            // These are the FNV-1a 64-bit offset basis and prime. Each UTF-8 byte is XORed in as
            // an unsigned value before the multiply, which wraps modulo 2^64 through long
            // overflow. Equal secrets give equal hashes, so repeats can be matched without storing
            // the value.
            long hash = 0xcbf29ce484222325L;
            for (byte b : secret.getBytes(StandardCharsets.UTF_8)) {
                hash ^= (b & 0xffL);
                hash *= 0x100000001b3L;
            }
            // The marker is quoted so appendReplacement takes it literally; the hash prints as 16
            // zero-padded lowercase hex digits.
            matcher.appendReplacement(output,
                    java.util.regex.Matcher.quoteReplacement("[REDACTED category="
                            + category + " hash=" + String.format(java.util.Locale.ROOT,
                            "%016x", hash) + "]"));
        }
        // Appends the text after the last match; with no match the input comes back unchanged.
        matcher.appendTail(output);
        return output.toString();
    }

    public synchronized void install() {
        // Synchronized together with the installed flag, so calls from attach and from the install
        // method chain the handler once. The previous handler is captured before replacement so
        // UncaughtCrashHandler can delegate to it.
        if (installed || context == null) return;
        recordApplicationExit();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtCrashHandler(this));
        installed = true;
    }

}
