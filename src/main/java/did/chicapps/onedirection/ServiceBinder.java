package did.chicapps.onedirection;

import android.os.Binder;

// The Binder that a service's onBind returns: it hands the client that bound the service itself.
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        // Always the same instance, used directly by the client, so this works only within the
        // app's process.
        return service;
    }
}
