/*
 * Builds a request whose body is a JSON object or array, with optional query parameters and
 * headers. Each shorter constructor passes null for the query parameters or headers it lacks and
 * delegates to one of two full constructors, one for each JSON type.
 */
package com.inqbarna.datasource;

import android.util.Pair;

import com.inqbarna.datasource.bodybuilder.BodyBuilder;
import com.inqbarna.datasource.bodybuilder.JsonBodyBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestJson extends Request {

    /**
     * Set by both full constructors, which every other constructor reaches, so it is non-null once
     * construction ends.
     */
    private JsonBodyBuilder bodyBuilder;

    public RequestJson(String patternUrl, JSONObject json, RequestInterface.RequestMethod requestMethod) {
        this(patternUrl, json, null, requestMethod, null);
    }

    public RequestJson(String patternUrl, JSONObject json, List<Pair<String, String>> queryParameters, RequestInterface.RequestMethod requestMethod) {
        this(patternUrl, json, queryParameters, requestMethod, null);
    }

    public RequestJson(String patternUrl, JSONObject json, RequestInterface.RequestMethod requestMethod, List<Pair<String, String>> headers) {
        this(patternUrl, json, null, requestMethod, headers);
    }

    /**
     * The base state (URL, query, method, headers) is set first so that getCharset can supply the
     * builder's starting charset.
     */
    public RequestJson(String patternUrl, JSONObject json, List<Pair<String, String>> queryParameters, RequestInterface.RequestMethod requestMethod, List<Pair<String, String>> headers) {
        super(patternUrl, queryParameters, requestMethod, headers);
        this.bodyBuilder = new JsonBodyBuilder(json, getCharset());
    }



    public RequestJson(String patternUrl, JSONArray json, RequestInterface.RequestMethod requestMethod) {
        this(patternUrl, json, null, requestMethod, null);
    }

    public RequestJson(String patternUrl, JSONArray json, List<Pair<String, String>> queryParameters, RequestInterface.RequestMethod requestMethod) {
        this(patternUrl, json, queryParameters, requestMethod, null);
    }

    public RequestJson(String patternUrl, JSONArray json, RequestInterface.RequestMethod requestMethod, List<Pair<String, String>> headers) {
        this(patternUrl, json, null, requestMethod, headers);
    }

    /**
     * Same as the JSONObject variant, but the body is a JSON array.
     */
    public RequestJson(String patternUrl, JSONArray jsonArray, List<Pair<String, String>> queryParameters, RequestInterface.RequestMethod requestMethod, List<Pair<String, String>> headers) {
        super(patternUrl, queryParameters, requestMethod, headers);
        this.bodyBuilder = new JsonBodyBuilder(jsonArray, getCharset());
    }


    @Override
    public BodyBuilder getBodyBuilder() {
        return bodyBuilder;
    }

    /**
     * Unlike the form request, this needs no null check, because every constructor creates the
     * builder. It keeps the body encoding in step with the request's charset.
     */
    @Override
    protected void onCharsetChanged(String charset) {
        bodyBuilder.setCharset(charset);
    }
}
