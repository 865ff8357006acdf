package connectivity;

import android.content.Context;
import android.net.ConnectivityManager;

public final class ConnectivityMonitor {
    public final ConnectivityManager manager;

    public ConnectivityMonitor(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
