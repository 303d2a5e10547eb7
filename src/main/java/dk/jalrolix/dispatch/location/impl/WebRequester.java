package dk.jalrolix.dispatch.location.impl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs a web request returning JSON; {@link #DIRECT} uses
 * {@link WebClientUtil}.
 */
@FunctionalInterface
public interface WebRequester {

    /**
     * Because this is a functional interface, any lambda or method reference with this signature
     * can be passed instead of DIRECT.
     */
    WebRequester DIRECT = WebClientUtil::request;

    public JSONObject request(String url, List<WebClientUtil.ParamPair> params) throws MalformedURLException, URISyntaxException, IOException, JSONException;
}
