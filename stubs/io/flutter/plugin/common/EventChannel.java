// Stand-in for Flutter's EventChannel: its Java embedding is not served.
package io.flutter.plugin.common;

public final class EventChannel {
    /** The Dart side's end of an event stream. */
    public interface EventSink {
        void success(Object event);
    }
}
