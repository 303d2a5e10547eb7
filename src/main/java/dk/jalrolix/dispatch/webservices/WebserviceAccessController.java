/*
 * Lets the web server or runtime hand an AccessUtil to an implementing class.
 */
package dk.jalrolix.dispatch.webservices;

import dk.jalrolix.dispatch.webservices.utils.AccessUtil;

/**
 * The set method must be called by web server or runtime supplier
 *
 */
public interface WebserviceAccessController {
	void setAccessHandler(AccessUtil accessUtil);
}
