/*
 * Adapts RecyclerView to ListViewWrapper by handing each call to the wrapped list.
 */
package com.dorvonix.util;

import android.view.View;
import android.view.ViewGroup;

import com.dorvonix.widget.RecyclerView;

public class RecyclerViewWrapper implements ListViewWrapper {

  private final RecyclerView mRecyclerView;

  public RecyclerViewWrapper(RecyclerView recyclerView) {
    mRecyclerView = recyclerView;
  }

  @Override
  public ViewGroup getListView() {
    return mRecyclerView;
  }

  @Override
  public RecyclerView.Adapter getAdapter() {
    return mRecyclerView.getAdapter();
  }

  @Override
  public View getViewUnder(int x, int y) {
    // Widens the ints to float; null comes back when no row's layout bounds contain the point.
    return mRecyclerView.findChildViewUnder(x, y);
  }

  @Override
  public RecyclerView.ViewHolder getViewHolderByView(View view) {
    // Finds the holder by the view's child index; a view that is not a current row gives index -1,
    // and get throws.
    return mRecyclerView.getChildViewHolder(view);
  }
}
