/*
 * Contract a data source reads to run a request. Request is the usual implementation, and the body
 * is left to a BodyBuilder.
 */
package com.inqbarna.datasource;

import android.util.Pair;

import com.inqbarna.datasource.bodybuilder.BodyBuilder;

import java.util.List;

/**
 * <p>What {@link DataSource} needs to know of a request to execute it</p>
 */
public interface RequestInterface {

    /**
     * Only these four methods can be asked for.
     */
    public enum RequestMethod {
        GET, POST, PUT, DELETE
    }

    public int getPriority();
    public String getUrl();
    public RequestMethod getRequestMethod();
    public List<Pair<String, String>> getHeaders();
    public String getCharset();
    public BodyBuilder getBodyBuilder();
    public boolean isNecessaryForceNoCache();
    public boolean hasEnableDebug();
    public boolean hasEnableTrustCertificates();
}
