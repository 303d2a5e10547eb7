/*
 * Sends HTTP requests built from a base URL and URL-encoded parameters, and parses the response
 * body as a JSON object. The body is read in full as UTF-8 text, line by line, before parsing. A
 * separate helper formats a position as a "lat,lng" string for use as a parameter value.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.track.position.WGS84Position;
import dk.au.perpos.core.webservice.UrlTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WebClientUtil
{
    /**
     * One query parameter; only the value is URL-encoded, and the key is appended exactly as
     * given.
     */
    public record ParamPair(String key, String value){}

    public static JSONObject request(String url, List<ParamPair> param) throws URISyntaxException, MalformedURLException, IOException, JSONException
    {
            // An empty list leaves the URL unchanged and keeps packQuery from trimming a character
            // off an empty buffer.
            if(!param.isEmpty())
            {
                String query = packQuery(param);
                url += "?" + query;
            }
                        
            URL uri = UrlTools.toURL(url);
            // An IOException from opening or reading the connection, and a JSONException from a
            // body that is not a JSON object, both propagate to the caller.
            URLConnection conn = uri.openConnection();
            conn.setDoOutput(false);
            String json = convertStreamToString(conn.getInputStream());
            JSONObject o = new JSONObject(json);
            return o;
    }
    
    private static String packQuery(List<ParamPair> param)
    {
        StringBuffer q = new StringBuffer();
        for (ParamPair p : param) {
            try
            {
                // Each pair ends with '&'; for example, [("q","a b"),("n","1")] builds
                // "q=a+b&n=1&" before the last character is cut off.
                q.append(p.key).append("=").append(URLEncoder.encode(p.value, "UTF-8")).append("&");
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        // Removes the trailing '&'; with an empty list the substring end would be -1 and this
        // would throw, which request avoids.
        return q.substring(0, q.length()-1);
    }
    
    public static String toLatLng(WGS84Position p)
    {
        // Latitude comes first, with a dot decimal separator and six places, for example
        // "56.100000,10.200000".
        return String.format(Locale.US, "%f,%f", p.getLatitude(), p.getLongitude());
    }
        
    private static String convertStreamToString(InputStream is) throws UnsupportedEncodingException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                // Each line gets "\n" appended, so every line ending in the body becomes a single
                // newline.
                sb.append(line + "\n");
            }
        } catch (IOException e)
        {
            // On a read failure the trace is printed and the text read so far is returned; the
            // finally block still closes the stream.
            e.printStackTrace();
        } finally
        {
            try
            {
                is.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
