/*
 * Stores the server list and the last login in private SharedPreferences. The list lives under one
 * key as a JSON array of [domain, path] arrays. Each change reads the whole list, edits it and
 * writes it back, and every write uses commit, so the data is on disk when the call returns.
 */
package com.miletix.uadmin.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.miletix.uadmin.domain.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps on the device the servers the user can log in to and the data of the last login
 */
public class ServerController {
    private static final String PREFERENCES = "com.miletix.uadmin.controller.ServerController";
    private static final String KEY_SERVERS = "servers";
    private static final String KEY_LAST_EMAIL = "lastEmail";
    private static final String KEY_LAST_PASSWORD = "lastPassword";
    private static final String KEY_LAST_SERVER = "lastServer";

    private final SharedPreferences preferences;

    public ServerController(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public List<Server> getServers() {
        List<Server> servers = new ArrayList<>();
        try {
            // When nothing is stored, the default "[]" gives an empty list; stored text that is
            // not valid JSON is rethrown unchecked.
            JSONArray array = new JSONArray(preferences.getString(KEY_SERVERS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                servers.add(Server.fromJSON(array.getJSONArray(i)));
            }
        } catch (JSONException e) {
            throw new RuntimeException("wtf?", e);
        }
        return servers;
    }

    private void setServers(List<Server> servers) {
        JSONArray array = new JSONArray();
        for (Server server : servers) {
            array.put(server.toJSON());
        }
        preferences.edit().putString(KEY_SERVERS, array.toString()).commit();
    }

    public void addServer(String domain, String path) {
        List<Server> servers = getServers();
        servers.add(new Server(domain, path));
        setServers(servers);
    }

    public void modifyServer(int position, String domain, String path) {
        List<Server> servers = getServers();
        // position must be an index of the current list, or List.set throws.
        servers.set(position, new Server(domain, path));
        setServers(servers);
    }

    public void removeServer(List<Integer> positions) {
        List<Server> servers = getServers();
        // Sorting from highest to lowest keeps the lower indices still to remove in place. For
        // example, removing 1 and 3 from five servers removes index 3 first and then index 1.
        List<Integer> sorted = new ArrayList<>(positions);
        Collections.sort(sorted, Collections.reverseOrder());
        // The loop variable is an int, so remove(int) removes by index, not by value.
        for (int position : sorted) {
            servers.remove(position);
        }
        setServers(servers);
    }

    public String getLastEmail() {
        return preferences.getString(KEY_LAST_EMAIL, null);
    }

    public void setLastEmail(String email) {
        preferences.edit().putString(KEY_LAST_EMAIL, email).commit();
    }

    public String getLastPassword() {
        return preferences.getString(KEY_LAST_PASSWORD, null);
    }

    public void setLastPassword(String password) {
        preferences.edit().putString(KEY_LAST_PASSWORD, password).commit();
    }

    /**
     * Returns null when no server has been saved; otherwise the stored [domain, path] text is read
     * back into a Server.
     */
    public Server getLastServer() {
        String lastServer = preferences.getString(KEY_LAST_SERVER, null);
        try {
            return lastServer == null ? null : Server.fromJSON(new JSONArray(lastServer));
        } catch (JSONException e) {
            throw new RuntimeException("wtf?", e);
        }
    }

    public void setLastServer(Server server) {
        preferences.edit().putString(KEY_LAST_SERVER, server.toJSON().toString()).commit();
    }
}
