/*
 * Builds a form-encoded request that puts its parameters in the URL query for GET and in a form
 * body for any other method. The two static helpers split one parameter list before the super
 * constructor runs. The body builder follows later charset changes.
 */
package com.inqbarna.datasource;

import android.util.Pair;

import com.inqbarna.datasource.bodybuilder.BodyBuilder;
import com.inqbarna.datasource.bodybuilder.FormBodyBuilder;

import java.util.ArrayList;
import java.util.List;

public class RequestForm extends Request {

    /**
     * Only for GET with a non-null list: copies each pair and turns its value into text with
     * toString, so every value must be non-null. For example, [("page", 2)] becomes [("page",
     * "2")]. Any other method, or a null list, gives null.
     */
    private static List<Pair<String, String>> queryParameters(RequestInterface.RequestMethod requestMethod, List<Pair<String, Object>> parameters) {
        List<Pair<String, String>> queryParameters = null;
        if (requestMethod == RequestInterface.RequestMethod.GET && parameters != null) {
            queryParameters = new ArrayList<Pair<String, String>>(parameters.size());
            for (Pair<String, Object> param : parameters)
                queryParameters.add(new Pair<String, String>(param.first, param.second.toString()));
        }
        return queryParameters;
    }

    /**
     * Mirrors queryParameters: GET gives null and any other method passes the list through
     * unchanged, so no parameter is placed in both the query and the body.
     */
    private static List<Pair<String, Object>> bodyParameters(RequestInterface.RequestMethod requestMethod, List<Pair<String, Object>> parameters) {
        return (requestMethod == RequestInterface.RequestMethod.GET ? null : parameters);
    }

    private FormBodyBuilder bodyBuilder;


    public RequestForm(String patternUrl, List<Pair<String, Object>> parameters, RequestInterface.RequestMethod requestMethod) {
        this(patternUrl, queryParameters(requestMethod, parameters), bodyParameters(requestMethod, parameters), requestMethod, null);
    }

    public RequestForm(String patternUrl, List<Pair<String, Object>> parameters, RequestInterface.RequestMethod requestMethod, List<Pair<String, String>> headers) {
        this(patternUrl, queryParameters(requestMethod, parameters), bodyParameters(requestMethod, parameters), requestMethod, headers);
    }



    /**
     * A null bodyParameters leaves no builder, so getBodyBuilder returns null, as it does for GET
     * requests made by the shorter constructors.
     */
    public RequestForm(String patternUrl, List<Pair<String, String>> queryParameters, List<Pair<String, Object>> bodyParameters,
                       RequestInterface.RequestMethod requestMethod, List<Pair<String, String>> headers) {
        super(patternUrl, queryParameters, requestMethod, headers);
        setNecessaryForceNoCache(true);

        if (bodyParameters != null) {
            // Takes the charset the base request holds at this point; onCharsetChanged passes on
            // any later change.
            this.bodyBuilder = new FormBodyBuilder(bodyParameters, getCharset());
        } else {
            bodyBuilder = null;
        }
    }

    @Override
    public BodyBuilder getBodyBuilder() {
        return bodyBuilder;
    }

    @Override
    protected void onCharsetChanged(String charset) {
        // Needed because requests with no body have no builder.
        if (bodyBuilder != null)
            bodyBuilder.setCharset(charset);
    }
}
