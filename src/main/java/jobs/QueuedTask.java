package jobs;

public final class QueuedTask {
    public Runnable action;

    public QueuedTask(Runnable action) {
        this.action = action;
    }
}
