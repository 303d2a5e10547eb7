package dk.au.perpos.core.webservice;

import jakarta.servlet.Servlet;

/**
 * Registers servlets on the HTTP server under a path; the servlet serves the path and everything
 * below it.
 */
public interface ServletRegistry {

    /**
     * @param path the path, starting with "/"
     * @param servlet the servlet serving the path
     * @return the registration, used to remove the servlet again
     */
    ServletRegistration register(String path, Servlet servlet);
}
