/*
 * Drags the example's second row right by a fifth of the list width plus 10 px and releases it.
 * The row should follow the finger while the other rows dim, then fly off to the list width, after
 * which Bravo is removed and three rows are rebuilt.
 */
package com.dorvonix.swipedismiss.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeDismissActivityTest {

  @Test
  public void dragPastAFifthRemovesTheRow() {
    SwipeDismissActivity activity = Robolectric.buildActivity(SwipeDismissActivity.class).setup().get();
    ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    View row = list.getChildAt(1);
    View other = list.getChildAt(0);
    float x = 10;
    float y = row.getTop() + row.getHeight() / 2f;
    // One move 500 ms after the down carries the finger just past a fifth of the width.
    float dx = list.getWidth() / 5f + 10;
    list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_MOVE, x + dx, y, 0));
    assertEquals(dx, row.getTranslationX(), 0);
    assertEquals(0.5f, other.getAlpha(), 0);
    list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x + dx, y, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    // row and other are the views from before the rebuild and are no longer in the list, but their
    // final state is still checked.
    assertEquals(list.getWidth(), row.getTranslationX(), 0);
    assertEquals(Arrays.asList("Alpha", "Charlie", "Delta"), activity.mItems);
    assertEquals(3, list.getChildCount());
    assertEquals(1f, other.getAlpha(), 0);
  }
}
