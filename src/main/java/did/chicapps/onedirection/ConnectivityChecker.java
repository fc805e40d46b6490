package did.chicapps.onedirection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {

    // the application context, set by OneDirectionApplication
    static Context context;

    // asks the system whether a network is connected
    public static boolean isConnected() {
        // context is null until OneDirectionApplication.onCreate; a call before that throws
        // NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network.
        return network != null && network.isConnected();
    }
}
