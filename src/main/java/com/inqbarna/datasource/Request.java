/*
 * Base of the requests a data source executes. It keeps the URL pattern with its query parameters,
 * the method, the headers and the charset, and it leaves the body to subclasses. The charset
 * starts as UTF-8, and setCharset passes each change on to the URL builder and to the subclass
 * hook, so all three stay in step.
 */
package com.inqbarna.datasource;

import android.util.Pair;

import com.inqbarna.datasource.bodybuilder.BodyBuilder;

import java.util.List;

public abstract class Request implements RequestInterface {

    private static final String DEFAULT_CHARSET = "UTF-8";

    private final UrlBuilder urlBuilder;
    private final RequestInterface.RequestMethod requestMethod;
    private final List<Pair<String, String>> headers;
    private String charset = DEFAULT_CHARSET;
    private boolean necessaryForceNoCache = false;

    public Request(String patternUrl, List<Pair<String, String>> queryParameters, RequestInterface.RequestMethod requestMethod, List<Pair<String, String>> headers) {
        // charset still holds DEFAULT_CHARSET here, because field initializers run before the
        // constructor body, so the URL is first encoded as UTF-8.
        this.urlBuilder = new UrlBuilder(patternUrl, charset, queryParameters);
        this.requestMethod = requestMethod;
        // The list is stored as given, not copied, so later changes made by the caller show up in
        // getHeaders.
        this.headers = headers;
    }

    /**
     * Defaults are priority 0, with debug and certificate trust both off; a subclass overrides
     * these methods to change them.
     */
    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getUrl() {
        return urlBuilder.toString();
    }

    @Override
    public RequestInterface.RequestMethod getRequestMethod() {
        return requestMethod;
    }

    @Override
    public List<Pair<String, String>> getHeaders() {
        return headers;
    }

    @Override
    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
        urlBuilder.setCharset(charset);
        // The hook runs last, after the field and the URL builder hold the new value, so a
        // subclass can read getCharset() inside it.
        onCharsetChanged(charset);
    }

    @Override
    public boolean isNecessaryForceNoCache() {
        return necessaryForceNoCache;
    }

    public void setNecessaryForceNoCache(boolean necessaryForceNoCache) {
        this.necessaryForceNoCache = necessaryForceNoCache;
    }

    @Override
    public boolean hasEnableDebug() {
        return false;
    }

    @Override
    public boolean hasEnableTrustCertificates() {
        return false;
    }

    @Override
    public abstract BodyBuilder getBodyBuilder();

    protected abstract void onCharsetChanged(String charset);
}
