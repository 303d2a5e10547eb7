/*
 * Turns HTTP request parameters into maps of decoded name/value pairs, sorted by name. The
 * query-string and form-body entry points each get raw text and pass it to one shared splitter.
 * The splitter checks every pair against a regex and lowercases the names. An empty string gives
 * an empty map.
 */
package dk.au.perpos.core.webservice;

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

import javax.servlet.http.HttpServletRequest;

/**
 * Builds parameter maps from URL query strings and form encoded request bodies.
 */
public class ParameterMap 
{
  /**
   * A pair needs a non-empty name without '=' or '&' and a non-empty value without '&'. So "a=1"
   * matches, but "a=" and "a" do not.
   */
  private static Pattern pattern = Pattern.compile("([^=&]+)\\=([^&]+)");


  public static Map<String, String> getParameterMap(HttpServletRequest request) throws ResourceException {
    String urlQuery = "";
    if (request.getQueryString() != null) {
      urlQuery = request.getQueryString();
      return parameterSplitter(urlQuery);
    } else {
      return new TreeMap<>();
    }

  }

  public static Map<String, String> getPostParameterMap(HttpServletRequest request) throws ResourceException {
    String postQuery = "";
    try {
      // Only the text before the first ';' goes to ContentType.getMimetype. Any other content type
      // leaves postQuery empty, which gives an empty map.
      if( request.getContentType() != null && ContentType.getMimetype(request.getContentType().split(";")[0]) == ContentType.form ) {
        postQuery = convertStreamToString(request.getInputStream());
        if (postQuery.startsWith("?")) {
          postQuery = postQuery.substring(1);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } 
    return parameterSplitter(postQuery);
  }


  private static Map<String, String> parameterSplitter(String query) throws ResourceException  {
    Map<String, String> prop = new TreeMap<String, String>();

    if (query.length() > 0) { 
      // trim also removes the trailing newline that convertStreamToString adds after each line of
      // the body.
      String[] props = query.trim().split("&");


      for (String p : props) {
          Matcher m = pattern.matcher(p);
          if (!m.matches()) {
            throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Malformated query string " + query);
          }
          try {
            // Names are lowercased before decoding. Because put overwrites, a repeated name keeps
            // its last value: "a=1&A=2" yields {a=2}.
            prop.put(URLDecoder.decode(m.group(1).toLowerCase(), "UTF-8"), URLDecoder.decode(m.group(2), "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Malformated query string " + query, e);
          }
     
      }
    }
    return prop;
  }



  private static String convertStreamToString(InputStream is) {
    // Reads the stream line by line and always closes it afterwards
    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192); 
    StringBuilder sb = new StringBuilder();
    String line = null;
    try {
      while ((line = reader.readLine()) != null) {
        // Each line ending becomes "\n", so a one-line body such as "x=1" reads as "x=1\n".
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
