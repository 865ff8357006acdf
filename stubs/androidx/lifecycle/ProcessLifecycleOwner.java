// Stand-in for AndroidX's ProcessLifecycleOwner, served only as an AAR: the counters, flags and
// registry that CrashProbeTask kind 3 reads.
package androidx.lifecycle;

public class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public LifecycleRegistry registry = new LifecycleRegistry();
}
