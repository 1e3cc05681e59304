package com.inqbarna.datasource;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that builds a URL from a pattern and query parameters.
 */
class UrlBuilder {
    /**
     * Never changed, so every toString call rebuilds from the same pattern.
     */
    private final String url;

    private String charset;
    private List<Pair<String, String>> queryParameters;

    /**
     *
     * @param patternUrl the string URL.
     * @param charset for encoding the query parameters.
     * @param queryParameters the query parameters that can be used to match the pattern or added to the URL.
     */
    UrlBuilder(String patternUrl, String charset, List<Pair<String, String>> queryParameters) {
        this.charset = charset;
        // A list passed in is kept, not copied. Added parameters therefore also land in the
        // caller's list, which must be mutable.
        if (queryParameters != null)
            this.queryParameters = queryParameters;
        else
            this.queryParameters = new ArrayList<Pair<String, String>>();
        this.url = patternUrl;
    }

    /**
     * Sets the charset used.
     * @param charset the charset for encoding the query parameters.
     */
    void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Adds query parameters to the URL.
     * @param queryParams the query parameters to add.
     */
    void addQueryParams(List<Pair<String, String>> queryParams) {
        for (Pair<String, String> queryParam : queryParams) {
            addQueryParam(queryParam);
        }
    }

    /**
     * Adds a query param.
     * @param queryParam the query parameter to add.
     */
    void addQueryParam(Pair<String, String> queryParam) {
        queryParameters.add(queryParam);
    }

    /**
     * Returns the URL built, Replacing the pattern if is possible, and adding query parameters.
     * @return the built URL.
     */
    @Override
    public String toString() {
        String urlString = null;
        try {
            // Works on a copy because replacePattern removes the parameters it uses. The stored
            // list stays intact, and repeated calls give the same URL.
            List<Pair<String, String>> queryParameters = new ArrayList<Pair<String, String>>(this.queryParameters);
            urlString = url;
            urlString = replacePattern(urlString, queryParameters);
            urlString = buildUrl(urlString, queryParameters);
        } catch (UnsupportedEncodingException e) {
            // toString cannot declare the checked exception, so an unknown charset surfaces as a
            // RuntimeException.
            throw new RuntimeException(e);
        }

        return urlString;
    }

    private String buildUrl(String url, List<Pair<String, String>> queryParameters) throws UnsupportedEncodingException {
        if (!queryParameters.isEmpty()) {
            final StringBuilder sBuilder = new StringBuilder(url);

            // Checks the pattern, not the replaced string. With parameter k=v, "a" gets "?k=v",
            // "a?x=1" gets "&k=v", and "a?" gets just "k=v".
            int indexOf = this.url.indexOf("?");
            if (indexOf < 0)
                sBuilder.append("?");
            else if (indexOf < this.url.length()-1)
                sBuilder.append("&");

            boolean first = true;
            for (Pair<String, String> queryParam : queryParameters) {
                if (first) first = false;
                else sBuilder.append("&");

                // Form encoding turns a space into "+" and "&" into "%26".
                sBuilder.append(URLEncoder.encode(queryParam.first, charset));
                sBuilder.append("=");
                sBuilder.append(URLEncoder.encode(queryParam.second, charset));
            }
            url = sBuilder.toString();
        }
        return url;
    }

    private String replacePattern(String url, List<Pair<String, String>> queryParameters) throws UnsupportedEncodingException {
        // Matches a segment starting with ":" up to the next "/". For example, "/users/:id" with
        // ("id", "4 2") becomes "/users/4%202". Placeholders without a parameter stay as written.
        Pattern pattern = Pattern.compile("/:([^/]+)");
        Matcher matcher = pattern.matcher(url);

        while (matcher.find()) {
            String name = matcher.group(1);

            // The used parameter is removed so it is not also appended to the query.
            String value = findAndRemoveParameter(name, queryParameters);
            if ( value != null) {
                // the value is a path segment: encoded, and taken literally
                url = url.replace(matcher.group(), "/"+URLEncoder.encode(value, charset).replace("+", "%20"));
            }
        }

        return url;
    }

    /**
     * Duplicate names throw only when the name is a placeholder. A missing name leaves the list
     * unchanged and returns null.
     */
    private String findAndRemoveParameter(String name, List<Pair<String, String>> queryParameters) {
        Pair<String, String> paramSelected = null;
        for (Pair<String, String> queryParam : queryParameters) {
            if (queryParam.first.equals(name)) {
                if (paramSelected != null) {
                    throw new IllegalStateException("There are two or more parameters with the name "+queryParam.first);
                } else {
                    paramSelected = queryParam;
                }
            }
        }

        queryParameters.remove(paramSelected);

        return paramSelected != null ? paramSelected.second : null;
    }



}
