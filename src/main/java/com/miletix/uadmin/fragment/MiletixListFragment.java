/*
 * List fragment whose loaded data is a List<T>. It turns taps and long presses on the list view
 * into typed callbacks for the tapped item.
 */
package com.miletix.uadmin.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

public abstract class MiletixListFragment<T> extends
        MiletixFragment<List<T>> implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This fragment is registered as both listeners after the superclass has set up the view,
        // so subclasses only implement the typed callbacks.
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        getListView().setFastScrollEnabled(true);
    }

    protected abstract void onItemClicked(T item);

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast to T is unchecked, so an adapter holding other types fails only where the
        // subclass uses the item.
        onItemClicked((T) parent.getItemAtPosition(position));
    }

    /**
     * By default a long press is not consumed; subclasses return true to claim it.
     */
    protected boolean onItemLongClicked(T item){
        return false;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return onItemLongClicked((T) parent.getItemAtPosition(position));
    }
}
