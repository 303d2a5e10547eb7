package dk.jalrolix.dispatch.management;

/**
 * Provides services to Quartz jobs, looked up by their class.
 */
@FunctionalInterface
public interface JobResourceServiceManager {
    /**
     * The caller chooses R through the class it passes; the result is cast to it unchecked.
     */
    @SuppressWarnings({"unchecked"})
    <R> R getService(Class<R> serviceClass);
}
