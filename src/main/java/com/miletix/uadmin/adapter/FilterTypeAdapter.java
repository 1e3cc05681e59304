/*
 * Shows a list of items of any type as multiple-choice list rows, each row's text taken from the
 * item's toString.
 */
package com.miletix.uadmin.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class FilterTypeAdapter<T> extends ArrayAdapter<T> {

    public FilterTypeAdapter(Context context, List<T> types) {
        super(context, android.R.layout.simple_list_item_multiple_choice, types);
    }
}
