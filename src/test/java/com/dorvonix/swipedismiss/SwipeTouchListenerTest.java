/*
 * Robolectric tests that drive a SwipeTouchListener subclass with synthetic touch events on the
 * example activity's list, then check each row's translation and alpha and the order of the hook
 * calls. setUp installs a Recorder in place of the activity's own listener, so flings only log and
 * rows are never removed or rebuilt, which keeps row indices stable across swipes. Events go
 * through the list's dispatchTouchEvent or, with mDirect set, straight to onTouchEvent. idle must
 * run after a gesture so its animation ends before the next assertion or press.
 */
package com.dorvonix.swipedismiss;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.animation.Animator;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorvonix.swipedismiss.example.SwipeDismissActivity;
import com.dorvonix.util.RecyclerViewWrapper;
import com.dorvonix.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SwipeTouchListenerTest {

  /**
   * Hook calls in order, as the step and holder position plus the swipe type for flings; tests
   * compare the whole list.
   */
  private final List<String> mLog = new ArrayList<>();
  private SwipeDismissActivity mActivity;
  private RecyclerView mList;
  private Recorder mListener;
  private boolean mDirect;
  /**
   * Fixed x of every event, 10 px from the list's left edge; only dx shifts it.
   */
  private float mX = 10;
  /**
   * Set by press to the pressed row's vertical centre, in the list's own coordinates.
   */
  private float mY;

  /** Logs each step of a swipe with the holder's position. */
  private class Recorder extends SwipeTouchListener {

    Recorder(RecyclerView list) {
      super(new RecyclerViewWrapper(list));
    }

    @Override
    protected void onStartSwipe(RecyclerView.ViewHolder holder) {
      mLog.add("start " + holder.getPosition());
    }

    @Override
    protected void onCancelSwipe(RecyclerView.ViewHolder holder) {
      mLog.add("cancel " + holder.getPosition());
    }

    @Override
    protected void afterCancelSwipe(RecyclerView.ViewHolder holder) {
      mLog.add("afterCancel " + holder.getPosition());
    }

    @Override
    protected void afterViewFling(RecyclerView.ViewHolder holder, int swipeType) {
      mLog.add("fling " + holder.getPosition() + " " + swipeType);
    }
  }

  @Before
  public void setUp() {
    mActivity = Robolectric.buildActivity(SwipeDismissActivity.class).setup().get();
    mList = (RecyclerView) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
    mListener = new Recorder(mList);
    // Replaces the listener the activity set, so only this test's hooks run.
    mList.setOnTouchListener(mListener);
  }

  private boolean send(int action, float dx, float dy, long time) {
    // Every event shares down time 0; eventTime alone gives the moves their speed.
    MotionEvent event = MotionEvent.obtain(0, time, action, mX + dx, mY + dy, 0);
    return mDirect ? mListener.onTouchEvent(event) : mList.dispatchTouchEvent(event);
  }

  private boolean press(int row) {
    View view = mList.getChildAt(row);
    mY = view.getTop() + view.getHeight() / 2f;
    return send(ACTION_DOWN, 0, 0, 0);
  }

  /** Presses the row and moves the finger by dx, dy in four even steps over the given time. */
  private void drag(int row, float dx, float dy, long time) {
    press(row);
    for (int i = 1; i <= 4; i++) {
      // time is divided as a long: for dx 40 over 20 ms the moves go to 10, 20, 30 and 40 px at 5,
      // 10, 15 and 20 ms.
      send(ACTION_MOVE, dx * i / 4, dy * i / 4, time * i / 4);
    }
  }

  private void swipe(int row, float dx, long time) {
    drag(row, dx, 0, time);
    send(ACTION_UP, dx, 0, time);
    idle();
  }

  private void idle() {
    // Advances the paused main looper by one second, running the frames and callbacks due in that
    // span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private float translation(int row) {
    return mList.getChildAt(row).getTranslationX();
  }

  @Test
  @Config(qualifiers = "w480dp")
  public void dragOrFastFlingDismissesInItsDirection() {
    int width = mList.getWidth();
    // Moves row 1 left by a fifth of the width plus 10 px over 500 ms; the row is expected fully
    // off-screen at -width.
    swipe(1, -(width / 5 + 10), 500);
    assertEquals(-width, translation(1), 0);

    // 40 px in 20 ms is 2000 px/s, a fast fling to the right.
    drag(2, 40, 0, 20);
    send(ACTION_UP, 40, 0, 20);
    // Row 2's animation is still running because idle has not run yet.
    assertFalse("downs wait for the animation", press(3));
    idle();
    assertEquals(width, translation(2), 0);
    // Swipe type 1 is to the left and 2 to the right.
    assertEquals(Arrays.asList("start 1", "fling 1 1", "start 2", "fling 2 2"), mLog);

    mLog.clear();
    // 90 px in 10 ms is 9000 px/s, which the test expects to be refused and sprung back.
    swipe(3, 90, 10);
    assertEquals("faster than the maximum", Arrays.asList("start 3", "cancel 3", "afterCancel 3"), mLog);
  }

  @Test
  public void slowShortDragOrCancelSpringsBack() {
    // 30 px over 100 ms is 300 px/s, too short and too slow to dismiss.
    swipe(1, 30, 100);
    drag(2, 30, 0, 1000);
    send(ACTION_CANCEL, 30, 0, 1000);
    idle();
    drag(3, 30, 0, 1000);
    // Mid-drag the row's translation equals the finger's 30 px; cancel() then springs it back from
    // outside a gesture.
    assertEquals(30, translation(3), 0);
    mListener.cancel();
    idle();
    for (int row = 1; row <= 3; row++) {
      assertEquals(0, translation(row), 0);
    }
    // Other rows fade during a drag (to 0.5 in the activity test), so the untouched row 0 must be
    // back at 1.
    assertEquals(1, mList.getChildAt(0).getAlpha(), 0);
    assertEquals(Arrays.asList("start 1", "cancel 1", "afterCancel 1", "start 2", "cancel 2", "afterCancel 2",
        "start 3", "cancel 3", "afterCancel 3"), mLog);

    mLog.clear();
    drag(1, 30, 0, 1000);
    // Rebuilding the rows mid-drag sets the dragged holder's position to -1, so the cancel hooks
    // log -1.
    mList.setAdapter(mList.getAdapter());
    mListener.cancel();
    idle();
    // Row 2 is a newly built row, and the listener must still swipe it.
    swipe(2, 100, 500);
    assertEquals("a row no longer bound springs back too", Arrays.asList("start 1", "cancel -1", "afterCancel -1",
        "start 2", "fling 2 2"), mLog);
  }

  @Test
  public void tapReportsTypeThreeAndKeepsTheRow() {
    press(1);
    // A release at the same point 50 ms later is a tap: no start, type 3, and the row stays in
    // place.
    send(ACTION_UP, 0, 0, 50);
    idle();
    assertEquals(Arrays.asList("fling 1 3"), mLog);
    assertEquals(0, translation(1), 0);
  }

  @Test
  public void refusedRowCannotBeSwipedButReportsItsDown() {
    final List<String> asked = new ArrayList<>();
    final List<View> downs = new ArrayList<>();
    // Refuses only position 1 and records each query as item id and position.
    mListener.setDismissableManager(new DismissableManager() {
      @Override
      public boolean isDismissable(long id, int position) {
        asked.add(id + ":" + position);
        return position != 1;
      }
    });
    mListener.setOnChildTouchDownListener(new SwipeTouchListener.OnChildTouchDownListener() {
      @Override
      public void onChildTouchDown(View view) {
        downs.add(view);
      }
    });
    // Row 1 is refused, so it neither moves nor logs, yet the down listener still receives its
    // view.
    swipe(1, 100, 500);
    assertEquals(0, translation(1), 0);
    swipe(2, 100, 500);
    assertEquals(Arrays.asList("start 2", "fling 2 2"), mLog);
    // The example adapter keeps the base getItemId, so both ids are -1; each swipe asks exactly
    // once.
    assertEquals(Arrays.asList(mList.getAdapter().getItemId(1) + ":1", mList.getAdapter().getItemId(2) + ":2"), asked);
    assertEquals(Arrays.asList(mList.getChildAt(1), mList.getChildAt(2)), downs);
  }

  @Test
  public void verticalDragGoesToCallbackUntilSetUpFalse() {
    final List<String> calls = new ArrayList<>();
    mListener.setCallback(new SwipeTouchListener.Callback() {
      @Override
      public boolean enable() {
        return true;
      }

      @Override
      public void onUp(View view) {
        // onUp and onDown record the index of the row view they receive.
        calls.add("up " + mList.indexOfChild(view));
      }

      @Override
      public void onDown(View view) {
        calls.add("down " + mList.indexOfChild(view));
      }
    });
    // The list's translationY does not change hit testing here, since events reach the list in its
    // own coordinates; no calls are expected for a downward drag while shifted 60 px nor for an
    // upward drag at rest.
    mList.setTranslationY(60);
    drag(1, 0, 40, 500);
    send(ACTION_CANCEL, 0, 40, 500);
    mList.setTranslationY(0);
    drag(1, 0, -40, 500);
    send(ACTION_CANCEL, 0, -40, 500);
    assertEquals(0, calls.size());

    // A downward drag at rest is expected to give down 1, and after it row 2's horizontal swipe
    // logs nothing.
    drag(1, 0, 40, 500);
    send(ACTION_CANCEL, 0, 40, 500);
    swipe(2, 100, 500);
    assertEquals(0, mLog.size());

    // After setUp(false), an upward drag with the list shifted 30 px is expected to give up 2.
    mListener.setUp(false);
    mList.setTranslationY(30);
    drag(2, 0, -40, 500);
    send(ACTION_CANCEL, 0, -40, 500);
    assertEquals(Arrays.asList("down 1", "up 2"), calls);
    // Only after a second setUp(false) does the swipe of row 2 log as usual.
    mListener.setUp(false);
    swipe(2, 100, 500);
    assertEquals(Arrays.asList("start 2", "fling 2 2"), mLog);
  }

  @Test
  public void disabledOrRunningListenerRefusesDowns() {
    // A disabled listener and a listener marked running both refuse downs; clearing both lets the
    // same press through.
    mListener.disableSwipe();
    assertFalse(press(1));
    mListener.enableSwipe();
    mListener.setRunning(true);
    assertFalse(press(1));
    mListener.setRunning(false);
    assertTrue(press(1));
  }

  @Test
  public void downsStopParentInterception() {
    final int[] requests = {0};
    FrameLayout parent = new FrameLayout(mActivity) {
      @Override
      public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // Counts only the true requests that reach the list's new parent.
        requests[0] += disallow ? 1 : 0;
        super.requestDisallowInterceptTouchEvent(disallow);
      }
    };
    ((ViewGroup) mList.getParent()).removeView(mList);
    parent.addView(mList);
    mActivity.setContentView(parent);
    // Runs the pending layout so the moved list's rows have bounds again.
    idle();

    // With the parent marked as a horizontal scroll container, a down on a row is expected to ask
    // it once not to intercept.
    mListener.setParentIsHorizontalScrollContainer();
    press(0);
    // Each press is cancelled so the next down starts a fresh gesture.
    send(ACTION_CANCEL, 0, 0, 0);
    assertEquals(1, requests[0]);

    View child = ((ViewGroup) mList.getChildAt(1)).getChildAt(0);
    child.setId(7);
    mListener.setTouchChild(7);
    // Row 1's TextView gets id 7 and is shrunk to 5 px wide, so x 10 falls outside it; row 2's
    // TextView lacks the id.
    child.layout(0, 0, 5, child.getHeight());
    press(1);
    send(ACTION_CANCEL, 0, 0, 0);
    press(2);
    send(ACTION_CANCEL, 0, 0, 0);
    assertEquals("outside the touch child", 1, requests[0]);
    // At 50 px wide the child contains x 10, so this down makes the second request.
    child.layout(0, 0, 50, child.getHeight());
    press(1);
    assertEquals(2, requests[0]);
  }

  @Test
  public void touchEventHandlerSwipesWithNoParentView() {
    // Events now go to onTouchEvent with no view involved, as for a TouchEventHandler.
    mDirect = true;
    drag(1, 100, 0, 500);
    assertTrue(mListener.isInteracting());
    send(ACTION_UP, 100, 0, 500);
    assertFalse(mListener.isInteracting());
    idle();
    assertEquals(Arrays.asList("start 1", "fling 1 2"), mLog);

    mLog.clear();
    // Row 1 is still found under x 10 though its first fling left it at +width, because
    // findChildViewUnder tests layout bounds, not translation.
    drag(1, 100, 0, 500);
    send(ACTION_UP, 100, 0, 500);
    // Reads the framework animation handler's private callback list and takes its first entry as
    // the fling animator, cancelling it before idle can let it end.
    List<?> running = ReflectionHelpers.getField(AnimationHandler.getInstance(), "mAnimationCallbacks");
    ((Animator) running.get(0)).cancel();
    assertEquals("a cancelled fling reports once", Arrays.asList("start 1", "fling 1 2"), mLog);
  }

  @Test
  public void edgesStartNoSwipe() {
    // Below the last row's bottom no row lies under the finger, so the down is refused.
    mY = mList.getChildAt(3).getBottom() + 10;
    assertFalse("below the rows", send(ACTION_DOWN, 0, 0, 0));
    MotionEvent down = MotionEvent.obtain(0, 0, ACTION_DOWN, 10, 10, 0);
    assertFalse("no adapter", new Recorder(new RecyclerView(mActivity)).onTouchEvent(down));

    int slop = ViewConfiguration.get(mActivity).getScaledTouchSlop();
    // A horizontal move of exactly the touch slop is expected not to start a swipe.
    drag(1, slop, 0, 500);
    send(ACTION_CANCEL, slop, 0, 500);
    // With dx 30, a dy of 15 is expected to block the swipe while 14 starts it, which fixes that
    // boundary.
    drag(1, 30, 15, 500);
    send(ACTION_CANCEL, 30, 15, 500);
    assertEquals(0, mLog.size());
    drag(1, 30, 14, 500);
    assertEquals(Arrays.asList("start 1"), mLog);
  }
}
