// Stand-in for AndroidX's ProcessLifecycleOwner, served only as an AAR; its fields keep the
// app's shrunk names.
package androidx.lifecycle;

public class ProcessLifecycleOwner {
    /** Started activities. */
    public int c;
    /** Resumed activities. */
    public int d;
    /** Pause sent. */
    public boolean e;
    /** Stop sent. */
    public boolean f;
    public LifecycleRegistry h = new LifecycleRegistry();
}
