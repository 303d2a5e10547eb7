package dk.au.perpos.core.userauthentication.openidconnect;

/**
 * Helper for opening a browser.
 *
 */
public interface Browser
{

	/**
	 * Load the url in a web browser page.
	 *
	 * @param url URL to load.
	 */
	 void browse(final String url);

}
