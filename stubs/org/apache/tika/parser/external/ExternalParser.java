// Stand-in for the app's shrunk copy of Tika's ExternalParser: tika-core has no member a.
package org.apache.tika.parser.external;

import java.io.IOException;
import java.io.InputStream;

public class ExternalParser {
    /** Reads an external process's stream to its end, discarding it, then closes it. */
    public static void a(InputStream stream) {
        byte[] buffer = new byte[8192];
        try (InputStream in = stream) {
            while (in.read(buffer) != -1) {
            }
        } catch (IOException ignore) {
            // the process is gone; nothing left to drain
        }
    }
}
