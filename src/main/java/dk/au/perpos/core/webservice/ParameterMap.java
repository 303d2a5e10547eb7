/*
 * Turns URL query strings and form-encoded request bodies into sorted maps from decoded,
 * lower-cased keys to decoded values. Both public methods pass a raw "k=v&k2=v2" string to one
 * splitter, which rejects any pair that is not in key=value form with a BAD_REQUEST
 * ResourceException.
 */
package dk.au.perpos.core.webservice;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParameterMap {
	/**
	 * Both the key and the value must be non-empty. The key may not contain '=', but the value
	 * may, so "a=b=c" gives key "a" and value "b=c".
	 */
	private static Pattern pattern = Pattern.compile("([^=&]+)\\=([^&]+)");
	public static Map<String,String> getParameterMap(HttpServletRequest request) throws ResourceException {
		String urlQuery = "";
		if( request.getQueryString() != null) {
			urlQuery = request.getQueryString();
		} else {
			// A missing query string gives an empty map rather than an error.
			return new TreeMap<>();
		}
		return parameterSplitter(urlQuery);
	}

	public static Map<String,String> getPostParameterMap(HttpServletRequest request) throws ResourceException {
		String postQuery = "";
		try {
			String contentType = request.getContentType();
			// Parameters after ';' are dropped before the lookup, so
			// "application/x-www-form-urlencoded; charset=UTF-8" still counts as form. Any other
			// body is left unread and gives an empty map.
			if (contentType != null && ContentType.getMimetype(contentType.split(";")[0]) == ContentType.form) {
				postQuery = convertStreamToString(request.getInputStream());
				if(postQuery.startsWith("?")) {
					postQuery = postQuery.substring(1);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return parameterSplitter(postQuery);
	}
	private static Map<String,String> parameterSplitter(String query) throws ResourceException{
		Map<String,String> prop = new TreeMap<>();
		if (query.length() > 0) {
			// Trimming removes the newline that convertStreamToString appends after the last line,
			// so "x=1" read from a body parses like the query "x=1".
			String[] props = query.trim().split("&");
			for (String pair : props) {
				Matcher m = pattern.matcher(pair);
				// One bad pair fails the whole query: "a=1&b" and "a=" are both rejected.
				if (!m.matches()) {
					throw new ResourceException(ResourceException.Reason.BAD_REQUEST,"Malformated query string " + query);
				} else {
					try {
						// Keys are lower-cased before decoding, so characters that arrive
						// percent-encoded keep their case. A repeated key keeps its last value in
						// the TreeMap.
						prop.put(URLDecoder.decode(m.group(1).toLowerCase(), "UTF-8"), URLDecoder.decode(m.group(2), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						throw new ResourceException(ResourceException.Reason.BAD_REQUEST,"Malformated query string " + query, e);
					}
				}
			}
		}
		return prop;
	}

	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// readLine strips line terminators, and each line is given back a "\n".
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
