/*
 * Keeps a master list of locations and a filtered copy that the list view shows. Each call to
 * filter rebuilds the copy from the master list, then narrows it by status, by device type and by
 * a case-insensitive keyword. setNewData replaces the master list and shows all of it, dropping
 * any filter in effect. updateLocation swaps entries by id in both lists. Rows are LocationView
 * instances that are reused and given the location at their position.
 */
package com.miletix.uadmin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miletix.uadmin.domain.DeviceStatus;
import com.miletix.uadmin.domain.DeviceType;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.ui.LocationView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class LocationAdapter extends BaseAdapter {

    private final Context context;
    private final List<Location> objects;

    /**
     * The caller's list is held without copying, so updateLocation writes replacements into it and
     * every filter starts over from it.
     */
    private List<Location> originalObjects;

    public LocationAdapter(Context context, List<Location> objects) {
        this.context = context;
        this.originalObjects = objects;
        // A separate copy, so filtering can remove rows without touching the master list.
        this.objects = new ArrayList<>(objects);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Location getItem(int i) {
        return objects.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view is assumed to be a LocationView built here.
        if (view == null) {
            view = new LocationView(context);
        }

        ((LocationView) view).setLocation(getItem(i));

        return view;
    }

    public void filter(String keyword, List<DeviceStatus> status, List<DeviceType> types) {
        objects.clear();
        objects.addAll(originalObjects);

        // An empty status list means no status filtering, not that every location is removed.
        if (!status.isEmpty()) {
            Iterator<Location> it = objects.iterator();
            while (it.hasNext()) {
                Location location = it.next();
                if (!status.contains(location.getStatus())) {
                    it.remove();
                }
            }
        }

        if (!types.isEmpty()) {
            Iterator<Location> it = objects.iterator();
            while (it.hasNext()) {
                Location location = it.next();
                DeviceType type = location.getDeviceType();
                // Locations with no device type are kept whatever types are chosen.
                if (type != null && !types.contains(type)) {
                    it.remove();
                }
            }
        }

        String keywordTrimed = keyword.trim();
        if (!keywordTrimed.equals("")) {
            // Quoting makes characters such as "." or "*" match literally, so "a.b" matches only
            // that text and not "axb".
            String s = Pattern.quote(keywordTrimed);
            Pattern p = Pattern.compile(s, Pattern.CASE_INSENSITIVE);

            Iterator<Location> it = objects.iterator();
            while (it.hasNext()) {
                Location location = it.next();

                String device = location.getDeviceId();

                // A match in either the description or the device id keeps the location; only the
                // device id is null-checked.
                boolean match = p.matcher(location.getPomDesc()).find();
                match = match || (device != null && p.matcher(device).find());

                if (!match) {
                    it.remove();
                }
            }
        }

        // When nothing is left, the data is invalidated; otherwise it is reported as changed.
        if (objects.isEmpty()) {
            notifyDataSetInvalidated();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * The new list becomes the master list without copying, and any earlier filter is discarded.
     */
    public void setNewData(List<Location> data) {
        originalObjects = data;
        objects.clear();
        objects.addAll(data);
        notifyDataSetChanged();
    }

    public void updateLocation(Location data) {
        updateLocation(data, originalObjects);
        updateLocation(data, objects);
        if (objects.isEmpty()) {
            notifyDataSetInvalidated();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces every entry whose id equals the given one, duplicates included; the list size never
     * changes.
     */
    private void updateLocation(Location data, List<Location> list) {
        int nObjects = list.size();

        String pomId = data.getId();
        for (int i = 0; i < nObjects; ++i) {
            Location location = list.get(i);
            if (location.getId().equals(pomId)) {
                list.set(i, data);
            }
        }
    }
}
