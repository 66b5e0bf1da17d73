/*
 * Gives subclasses a typed listener. On attach the host activity is cast to SelectItemListener, so
 * every host activity must implement it.
 */
package com.elrora.mmm.action;

import android.app.Activity;

import com.elrora.mmm.listener.SelectItemListener;

public abstract class SelectItemPageFragment<S, T, U> extends DataLoaderFragment<T, U> {

    protected SelectItemListener<S> selectItemListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        selectItemListener = (SelectItemListener<S>) activity;
    }
}
