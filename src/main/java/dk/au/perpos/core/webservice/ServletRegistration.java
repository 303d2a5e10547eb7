/*
 * Handle for one registered servlet: it gives the path the servlet serves and removes the servlet
 * again.
 */
package dk.au.perpos.core.webservice;

/**
 * A servlet registered through a {@link ServletRegistry}.
 */
public interface ServletRegistration {

    /**
     * Removes the servlet from the server.
     */
    void unregister();

    String getPath();
}
