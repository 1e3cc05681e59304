/*
 * Shows projects as single-line list rows, each row's text taken from the project's toString.
 */
package com.miletix.uadmin.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.miletix.uadmin.domain.Project;

import java.util.List;

public class ProjectAdapter extends ArrayAdapter<Project> {

    public ProjectAdapter(Context context, List<Project> projects) {
        super(context, android.R.layout.simple_list_item_1, projects);
    }
}
