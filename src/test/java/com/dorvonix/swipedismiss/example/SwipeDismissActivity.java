/*
 * Builds the example screen: a RecyclerView whose adapter makes one SwipeItemLayout holding a
 * TextView per entry of mItems, and a SwipeTouchListener that deletes an item when its row is
 * swiped away. Each deletion rebuilds every row through setAdapter, so row views and holders do
 * not survive a dismissal.
 */
package com.dorvonix.swipedismiss.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvonix.swipedismiss.SwipeItemLayout;
import com.dorvonix.swipedismiss.SwipeTouchListener;
import com.dorvonix.util.RecyclerViewWrapper;
import com.dorvonix.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library's example: a list whose rows a swipe to either side removes.
 */
public class SwipeDismissActivity extends Activity {

  /**
   * Package-private so the example test can read the remaining items; starts with four.
   */
  final List<String> mItems = new ArrayList<>(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta"));

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final RecyclerView list = new RecyclerView(this);
    final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        SwipeItemLayout row = new SwipeItemLayout(parent.getContext());
        row.addView(new TextView(parent.getContext()));
        return new RecyclerView.ViewHolder(row);
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) ((ViewGroup) holder.itemView).getChildAt(0)).setText(mItems.get(position));
      }

      @Override
      public int getItemCount() {
        return mItems.size();
      }
    };
    list.setAdapter(adapter);
    list.setOnTouchListener(new SwipeTouchListener(new RecyclerViewWrapper(list)) {
      @Override
      protected void afterViewFling(RecyclerView.ViewHolder holder, int swipeType) {
        // 1 and 2 are swipes to the left and right; a tap's 3 keeps the item.
        if (swipeType != 3) {
          // The position must be read before setAdapter, which sets the old holders' positions to
          // -1; swiping row 1 removes Bravo and rebuilds three rows.
          mItems.remove(holder.getPosition());
          list.setAdapter(adapter);
        }
      }
    });
    setContentView(list);
  }
}
