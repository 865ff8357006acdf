// Stand-in for AndroidX's LifecycleRegistry, served only as an AAR: it keeps the state alone.
package androidx.lifecycle;

public class LifecycleRegistry {
    private Lifecycle.State state = Lifecycle.State.INITIALIZED;

    /** Moves the state to the event's target state. */
    public void handleLifecycleEvent(Lifecycle.Event event) {
        state = event.getTargetState();
    }

    public Lifecycle.State getCurrentState() {
        return state;
    }
}
