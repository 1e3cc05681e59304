/*
 * Lays out maintenance info as one flat list with up to two sections, info then observations. Each
 * section is led by a header row, but only when that section is non-empty. getCount, getItem and
 * getItemViewType share the same position arithmetic, and getView chooses a header row or a
 * label-value row from the view type. Both lists are taken from the MaintenanceInfo once, at
 * construction.
 */
package com.miletix.uadmin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miletix.uadmin.R;
import com.miletix.uadmin.domain.MaintenanceInfo;
import com.miletix.uadmin.domain.MaintenanceInfo.Data;

import java.util.List;

public class MaintenanceInfoAdapter extends BaseAdapter {

    private final Context context;
    private final List<Data> info;
    private final List<Data> observations;

    public MaintenanceInfoAdapter(Context context, MaintenanceInfo info) {
        this.context = context;
        this.info = info.getInfo();
        this.observations = info.getObservations();
    }

    @Override
    public int getCount() {
        int nInfo = info.size();
        int nObservations = observations.size();

        // Adds one header per non-empty section; with 3 info and 2 observations the count is 3 + 2
        // + 2 = 7, and with both empty it is 0.
        int headerViews = 0;
        if (nInfo > 0) {
            headerViews++;
        }
        if (nObservations > 0) {
            headerViews++;
        }

        return nInfo + nObservations + headerViews;
    }

    @Override
    public Object getItem(int position) {
        int nInfo = info.size();

        // The info section, when not empty, comes first; each section starts with its header
        Object item;
        if (nInfo > 0) {
            if (position == 0) {
                item = context.getString(R.string.title_section_maintenanceinfo_info);
            } else if (position <= nInfo) {
                item = info.get(position - 1);
            } else if (position == nInfo + 1) {
                item = context.getString(R.string.title_section_maintenanceinfo_observations);
            } else {
                // With 3 info items, position 4 is the observations header and position 5 maps to
                // observations.get(5 - 3 - 2), which is index 0.
                item = observations.get(position - nInfo - 2);
            }
        } else {
            // With no info, the observations header sits at 0 and observation k sits at position k
            // + 1.
            if (position == 0) {
                item = context.getString(R.string.title_section_maintenanceinfo_observations);
            } else {
                item = observations.get(position - 1);
            }
        }

        return item;
    }

    @Override
    public int getViewTypeCount() {
        // Keeping two view types lets the list recycle header views only for header rows and data
        // views only for data rows, which keeps the casts in the helpers valid.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // Position 0 is a header in both layouts; nInfo + 1 is the observations header only when
        // info exists.
        if ((position == 0) || (info.size() > 0 && position == info.size() + 1)) {
            type = 0;
        } else {
            type = 1;
        }

        return type;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int i) {
        // No row can be selected or clicked; the list is for display only.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        switch (getItemViewType(position)) {
            case 0:
                view = getHeadeView(position, convertView, parent);
                break;
            case 1:
                view = getDataView(position, convertView, parent);
                break;
            default:
                throw new RuntimeException("wtf?");
        }

        return view;
    }

    private View getHeadeView(int position, View convertView, ViewGroup parent) {
        // Header items are the section title strings from resources.
        String item = (String) getItem(position);

        if (convertView == null) {
            final LayoutInflater inflater
                    = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_header, parent, false);
        }

        // The root of the header layout must be a TextView for this cast to work.
        TextView textView = (TextView) convertView;
        textView.setText(item);

        return convertView;
    }

    private View getDataView(int position, View convertView, ViewGroup parent) {
        final Data item = (Data) getItem(position);

        if (convertView == null) {
            final LayoutInflater inflater
                    = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The platform's two-line row shows the label on the first line and the value on the
            // second.
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getLabel());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getValue());

        return convertView;
    }

}
