package scheduler;

import java.util.ArrayList;

import jobs.QueuedTask;

public final class TaskQueue {
    public final ArrayList<QueuedTask> queuedTasks = new ArrayList<>();
    /** The task now running; while it is set, the queue is not drained. */
    public QueuedTask activeTask;
}
