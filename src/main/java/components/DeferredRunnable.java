package components;

public final class DeferredRunnable {
    public Runnable deferred;

    public DeferredRunnable(Runnable deferred) {
        this.deferred = deferred;
    }
}
