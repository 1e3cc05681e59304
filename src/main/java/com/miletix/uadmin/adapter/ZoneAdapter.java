/*
 * Shows zones as single-line list rows, each row's text taken from the zone's toString.
 */
package com.miletix.uadmin.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.miletix.uadmin.domain.Zone;

import java.util.List;

public class ZoneAdapter extends ArrayAdapter<Zone> {

    public ZoneAdapter(Context context, List<Zone> zones) {
        super(context, android.R.layout.simple_list_item_1, zones);
    }
}
