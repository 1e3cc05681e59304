/*
 * Lists the project and zone pairs a search returns, one two-line row each, reusing the rows the
 * list hands back.
 */
package com.miletix.uadmin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miletix.uadmin.domain.ProjectZone;

import java.util.List;

public class ProjectZoneAdapter extends ArrayAdapter<ProjectZone> {

    public ProjectZoneAdapter(Context context, List<ProjectZone> projectZones) {
        super(context, android.R.layout.simple_list_item_2, projectZones);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        // Project and Zone toString return their names, so text1 shows the project name and text2
        // the zone name.
        ProjectZone item = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.project.toString());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.zone.toString());

        return convertView;
    }
}
