/*
 * Builds a JSON artifact from the crashing thread and throwable, claims a free slot from
 * NativeCrashPlugin, and writes and syncs the file before handing the crash on. The plugin
 * supplies the slot naming, redact() and the handler to chain to, which install() captured before
 * setting this one.
 */
package app.crash;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// Records an uncaught exception as a pending crash artifact in app-private
// storage, then chains to the previous default handler.
public final class UncaughtCrashHandler implements Thread.UncaughtExceptionHandler {
    public final NativeCrashPlugin plugin;

    public UncaughtCrashHandler(NativeCrashPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // A random id lets ackPendingArtifact delete this artifact later; unlike exit artifacts,
        // this one has no reason field.
        String artifactId = java.util.UUID.randomUUID().toString();
        JSONObject artifact = new JSONObject();
        java.io.File file = null;
        try {
            artifact.put("artifactId", artifactId);
            artifact.put("platform", "android");
            artifact.put("kind", "uncaught-exception");
            artifact.put("thread", NativeCrashPlugin.redact(thread.getName()));
            artifact.put("errorType", throwable.getClass().getName());
            // String.valueOf turns a null message into the text "null" before redaction.
            artifact.put("errorMessage", NativeCrashPlugin.redact(String.valueOf(throwable.getMessage())));
            StringBuilder trace = new StringBuilder();
            Throwable cur = throwable;
            // Walks the cause chain, writing each throwable's toString line followed by its
            // frames; suppressed exceptions are not included.
            while (cur != null) {
                trace.append(cur.toString()).append('\n');
                for (StackTraceElement el : cur.getStackTrace()) {
                    trace.append("\tat ").append(el).append('\n');
                }
                cur = cur.getCause();
            }
            artifact.put("stackTrace", NativeCrashPlugin.redact(trace.toString()));
            artifact.put("timestamp", System.currentTimeMillis());

            // Tries slots in order and stops at the first one createNewFile() claims. file is
            // reset to null after each failure, so it stays null when all slots are taken and
            // nothing is written.
            for (int i = 0; i < NativeCrashPlugin.MAX_PENDING && file == null; i++) {
                file = plugin.pendingCrashFile(i);
                try {
                    if (file.createNewFile()) break;
                    file = null;
                } catch (Exception ignore) {
                    file = null;
                }
            }
            if (file != null) {
                // Synced write: the artifact is on disk before the crash is
                // delegated.
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file, false)) {
                    fos.write(artifact.toString().getBytes(StandardCharsets.UTF_8));
                    fos.flush();
                    fos.getFD().sync();
                }
            }
        } catch (Exception ignore) {
            // A failed write removes the partly written slot so peek never meets a truncated file;
            // failures before a slot is claimed leave file null. Either way the crash is still
            // handed on below.
            if (file != null) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }

        if (plugin.previousHandler != null) {
            plugin.previousHandler.uncaughtException(thread, throwable);
        } else {
            // Without a previous handler the process is ended directly, with exit status 10 if
            // killProcess has not already stopped it.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
