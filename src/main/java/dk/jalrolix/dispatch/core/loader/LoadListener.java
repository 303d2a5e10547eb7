/*
 * Callback through which each loaded service passes and may be replaced.
 */
package dk.jalrolix.dispatch.core.loader;

public interface LoadListener {
    <T> T serviceLoading(T service);
}
