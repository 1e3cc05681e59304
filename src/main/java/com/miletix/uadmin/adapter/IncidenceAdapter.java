/*
 * Shows incidences in a list with the platform's two-line row layout: the incidence text on the
 * first line and a solved or unsolved label on the second.
 */
package com.miletix.uadmin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miletix.uadmin.R;
import com.miletix.uadmin.domain.Incidence;

import java.util.List;

public class IncidenceAdapter extends ArrayAdapter<Incidence> {

    public IncidenceAdapter(Context context, List<Incidence> incidences) {
        super(context, android.R.layout.simple_list_item_2, incidences);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the list has none to recycle. A recycled row has both lines
        // set again, so no old text is left.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        Incidence item = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getText());
        ((TextView) convertView.findViewById(android.R.id.text2))
                .setText(item.isSolved() ? R.string.prompt_solved : R.string.prompt_unsolved);

        return convertView;
    }
}
