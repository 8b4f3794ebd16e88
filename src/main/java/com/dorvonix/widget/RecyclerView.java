package com.dorvonix.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list that shows one row per item of its adapter, each row the itemView of a holder
 * that the adapter creates and binds.
 */
public class RecyclerView extends LinearLayout {

  private Adapter mAdapter;
  private final List<ViewHolder> mHolders = new ArrayList<>();

  public RecyclerView(Context context) {
    super(context);
    setOrientation(VERTICAL);
  }

  /**
   * Lays the list out anew; the holders of the previous layout are no longer bound.
   */
  @SuppressWarnings("unchecked")
  public void setAdapter(Adapter adapter) {
    // Unbinding the old holders first makes a holder still held elsewhere, such as a row
    // mid-swipe, report -1.
    for (ViewHolder holder : mHolders) {
      holder.mPosition = -1;
    }
    mHolders.clear();
    removeAllViews();
    mAdapter = adapter;
    // The adapter must not be null. Every item gets a fresh holder, and none are reused.
    for (int position = 0; position < adapter.getItemCount(); position++) {
      ViewHolder holder = adapter.onCreateViewHolder(this);
      adapter.onBindViewHolder(holder, position);
      // Set after binding, so getPosition still gives -1 inside onBindViewHolder.
      holder.mPosition = position;
      mHolders.add(holder);
      addView(holder.itemView);
    }
  }

  public Adapter getAdapter() {
    return mAdapter;
  }

  public View findChildViewUnder(float x, float y) {
    // Searches from the last child, so a later row wins where bounds overlap. Left and top are
    // inclusive, right and bottom exclusive, so a point on a shared border goes to the lower row.
    for (int i = getChildCount() - 1; i >= 0; i--) {
      View child = getChildAt(i);
      if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
        return child;
      }
    }
    return null;
  }

  public ViewHolder getChildViewHolder(View child) {
    // Holders and children share indexes only because setAdapter fills both together. A view added
    // any other way breaks the match, and a non-child gives index -1, so get throws.
    return mHolders.get(indexOfChild(child));
  }

  public static class ViewHolder {

    public final View itemView;
    private int mPosition = -1;

    public ViewHolder(View itemView) {
      this.itemView = itemView;
    }

    /**
     * Returns the holder's position in the list, or -1 once it is no longer bound.
     */
    public int getPosition() {
      return mPosition;
    }
  }

  public abstract static class Adapter<VH extends ViewHolder> {

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(VH holder, int position);

    public abstract int getItemCount();

    /**
     * Defaults to -1, which is then the id a DismissableManager receives.
     */
    public long getItemId(int position) {
      return -1;
    }
  }
}
