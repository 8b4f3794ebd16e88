/*
 * Gives a swipe listener its list's view, adapter, row hit-testing and row-to-holder lookup.
 */
package com.dorvonix.util;

import android.view.View;
import android.view.ViewGroup;

import com.dorvonix.widget.RecyclerView;

public interface ListViewWrapper {

  ViewGroup getListView();

  RecyclerView.Adapter getAdapter();

  View getViewUnder(int x, int y);

  RecyclerView.ViewHolder getViewHolderByView(View view);
}
