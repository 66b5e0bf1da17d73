/*
 * Exposes a list adapter to get and replace, plus a setter for its item click listener.
 */
package com.elrora.mmm.listener;

import android.widget.AdapterView;
import android.widget.ListAdapter;

public interface AddDrawerListener {
    ListAdapter getAdapter();
    void setAdapter(ListAdapter adapter);
    void setOnItemClickListener(AdapterView.OnItemClickListener listener);
}
