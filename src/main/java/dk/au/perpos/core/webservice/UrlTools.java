/*
 * Static helpers for URL text: parsing with the URL constructor, testing whether text parses,
 * joining path parts and turning file paths into file URL text.
 */
package dk.au.perpos.core.webservice;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helpers for building URLs and URL paths.
 */
public class UrlTools {

	/**
	 * Parses the text as a URL. Text without a known protocol, such as a plain file path, throws.
	 */
	@SuppressWarnings("deprecation")
	public static URL toURL(String url) throws MalformedURLException {
		// The URL constructor is deprecated, but unlike URI it accepts unencoded text such as
		// file paths with spaces.
		return new URL(url);
	}

	/**
	 * @return true if the text parses as a URL with a known protocol
	 */
	public static boolean isUrl(String url) {
		try {
			// The parsed URL is thrown away; only whether parsing throws matters.
			toURL(url);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Joins two path parts with a single "/", e.g. "api" and "report" give "api/report".
	 */
	public static String combine(String root, String path) {
		// No slashes are trimmed, so "api/" and "report" give "api//report".
		return root + "/" + path;
	}

	/**
	 * Turns a local or UNC file path into a file URL text. Backslashes become slashes, so
	 * "C:\a\b.pdf" gives "file:/C:/a/b.pdf" and "\\server\share\b.pdf" gives
	 * "file://server/share/b.pdf".
	 */
	public static String getFilePathWithProtocol(String path) {
		String p = path.replace('\\', '/');
		// A path that already starts with "/", such as a converted UNC path, gets only "file:".
		// Any other path gets "file:/".
		return p.startsWith("/") ? "file:" + p : "file:/" + p;
	}
}
