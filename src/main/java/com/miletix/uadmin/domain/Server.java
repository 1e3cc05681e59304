/*
 * A server the user can log in to, made of a domain and a path whose concatenation is its URI. It
 * is stored as the JSON array [domain, path], so fromJSON reads index 0 as the domain and index 1
 * as the path.
 */
package com.miletix.uadmin.domain;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class used to define a server the user can log in to
 */
public class Server {
    private final String domain;
    private final String path;

    public Server(String domain, String path) {
        this.domain = domain;
        this.path = path;
    }

    public static Server fromJSON(JSONArray json) throws JSONException {
        return new Server(json.getString(0), json.getString(1));
    }

    public JSONArray toJSON() {
        return new JSONArray().put(domain).put(path);
    }

    public String getDomain() {
        return domain;
    }

    public String getPath() {
        return path;
    }

    public String getUri() {
        return domain + path;
    }

    @Override
    public String toString() {
        return getUri();
    }

    /**
     * Hashes the joined URI, so equal servers always share a hash. ("a","bc") and ("ab","c") also
     * share a hash, yet they differ under equals.
     */
    @Override
    public int hashCode() {
        return getUri().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Server other = (Server) obj;
        return domain.equals(other.domain) && path.equals(other.path);
    }
}
