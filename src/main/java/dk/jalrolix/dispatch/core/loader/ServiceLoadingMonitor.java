/*
 * Fans one load out to many listeners, each of which may replace the service before the next one
 * sees it.
 */
package dk.jalrolix.dispatch.core.loader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ServiceLoadingMonitor implements LoadListener {
    /**
     * Weak references, so registering a listener does not keep it alive; entries that have been
     * cleared are skipped, never removed.
     */
    private final List<WeakReference<LoadListener>> loadListeners = new ArrayList<>();

    /**
     * Chains the listeners in registration order: with listeners A then B, the result is
     * B.serviceLoading(A.serviceLoading(service)).
     */
    public <T> T load(T service) {
        for (WeakReference<LoadListener> loadListener : loadListeners) {
            LoadListener listener = loadListener.get();
            if (listener != null) {
                service = listener.serviceLoading(service);
            }
        }
        return service;
    }

    public void registerLoadListener(LoadListener listener) {
        loadListeners.add(new WeakReference<>(listener));
    }

    @Override
    public <T> T serviceLoading(T service) {
        return load(service);
    }
}
