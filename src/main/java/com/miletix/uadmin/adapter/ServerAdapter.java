/*
 * Lists servers in a row layout that highlights the activated item. Each row shows
 * Server.toString(), the domain followed by the path.
 */
package com.miletix.uadmin.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.miletix.uadmin.domain.Server;

import java.util.List;

public class ServerAdapter extends ArrayAdapter<Server> {

    public ServerAdapter(Context context, List<Server> servers) {
        super(context, android.R.layout.simple_list_item_activated_1, servers);
    }
}
