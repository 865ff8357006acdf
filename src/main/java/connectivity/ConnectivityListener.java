package connectivity;

import io.flutter.plugin.common.EventChannel;

/** Sends connectivity changes to the Dart side's event sink. */
public final class ConnectivityListener {
    public final ConnectivityMonitor monitor;
    public EventChannel.EventSink events;

    public ConnectivityListener(ConnectivityMonitor monitor, EventChannel.EventSink events) {
        this.monitor = monitor;
        this.events = events;
    }
}
