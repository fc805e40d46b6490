package did.chicapps.onedirection;

import android.app.Application;

// Gives ConnectivityChecker the application context, which its callers do not pass.
public class OneDirectionApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before the app's activities and services are created, so
        // ConnectivityChecker has a context from then on.
        ConnectivityChecker.context = this;
    }
}
