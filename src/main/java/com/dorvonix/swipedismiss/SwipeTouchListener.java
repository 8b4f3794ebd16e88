/*
 * Turns touch events on a list's rows into horizontal swipe gestures. A down on a dismissable row
 * records the start point and a VelocityTracker. Moves that are mostly horizontal then drag the
 * row's SwipeItemLayout and dim the other rows, and the up either flings the row off one side or
 * animates it back. Mostly vertical moves, when a Callback is enabled, go to its onUp/onDown
 * instead and end the gesture. Per-gesture fields are cleared by reset, while mHolder and mRunning
 * are released by the animation listeners, which also restore the other rows' alpha and call the
 * subclass hooks.
 */
package com.dorvonix.swipedismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.dorvonix.TouchEventHandler;
import com.dorvonix.util.ListViewWrapper;
import com.dorvonix.widget.RecyclerView;

public abstract class SwipeTouchListener implements View.OnTouchListener, TouchEventHandler {

  public void setDismissableManager(DismissableManager dismissableManager) {
    this.mDismissableManager = dismissableManager;
  }

  /**
   * The system minimum fling velocity is multiplied by this factor, so a release counts as a fling
   * only at sixteen times the platform threshold.
   */
  private static final int MIN_FLING_VELOCITY_FACTOR = 16;

  // Cached ViewConfiguration and system-wide constant values
  private final int mSlop;
  private final int mMinFlingVelocity;
  private final int mMaxFlingVelocity;
  private final long mAnimationTime;
  /**
   * Starts below 2 so the "< 2" checks read the real list width lazily, after layout; a width of 0
   * or 1 is treated as not yet measured.
   */
  private int mViewWidth = 1;

  private final ListViewWrapper mListViewWrapper;
  /**
   * Set when a swipe starts and cleared by the fling and restore listeners; while true,
   * handleDownEvent ignores new downs, so only one row animates at a time.
   */
  protected boolean mRunning = false;

  // Transient properties
  private float mDownX;
  private float mDownY;
  private boolean mSwiping;
  private boolean mCanDismissCurrent;
  private RecyclerView.ViewHolder mHolder;
  /**
   * -1 means no gesture is in progress; a down on the position that is still current is refused.
   */
  private int mCurrentPosition = -1;
  private boolean mParentIsHorizontalScrollContainer;
  private int mTouchChildResId;
  private VelocityTracker mVelocityTracker;
  private DismissableManager mDismissableManager;
  private boolean mSwipeEnabled = true;
  private OnChildTouchDownListener mOnChildTouchDownListener;
  private Callback mCallback;
  private GestureDetectorCompat mDetector;

  protected SwipeTouchListener(ListViewWrapper listViewWrapper) {
    final ViewConfiguration vc = ViewConfiguration.get(listViewWrapper.getListView().getContext());
    mSlop = vc.getScaledTouchSlop();
    // For example, a scaled system minimum of 50 px/s gives a threshold of 800 px/s.
    mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * MIN_FLING_VELOCITY_FACTOR;
    mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    Resources resources = listViewWrapper.getListView().getContext().getResources();
    mAnimationTime = resources.getInteger(android.R.integer.config_shortAnimTime);
    mListViewWrapper = listViewWrapper;
    // The detector is fed every event after the handlers in onTouch have run, and only its
    // single-tap callback acts.
    mDetector =
        new GestureDetectorCompat(listViewWrapper.getListView().getContext(), new GestureDetector.OnGestureListener() {
          @Override
          public boolean onDown(MotionEvent e) {
            return false;
          }

          @Override
          public void onShowPress(MotionEvent e) {

          }

          @Override
          public boolean onSingleTapUp(MotionEvent e) {
            // 3: fling type that keeps the item in place
            flingCurrentView(3);
            return false;
          }

          @Override
          public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
          }

          @Override
          public void onLongPress(MotionEvent e) {

          }

          @Override
          public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
          }
        });
  }

  public void enableSwipe() {
    mSwipeEnabled = true;
  }

  public void disableSwipe() {
    mSwipeEnabled = false;
  }

  public void setRunning(boolean running) {
    mRunning = running;
  }

  /**
   * Latches once a vertical gesture has gone to the Callback, blocking further move handling;
   * reset leaves it alone, so only setUp clears it.
   */
  boolean mUp;

  public void setUp(boolean up) {
    mUp = up;
  }

  public interface Callback {
    boolean enable();

    void onUp(View view);

    void onDown(View view);
  }

  public void setOnChildTouchDownListener(OnChildTouchDownListener listener) {
    mOnChildTouchDownListener = listener;
  }

  public void setCallback(Callback callback) {
    this.mCallback = callback;
  }

  static public interface OnChildTouchDownListener {
    void onChildTouchDown(View view);
  }

  protected void onChildViewDown(View view) {
    if (mOnChildTouchDownListener != null) {
      mOnChildTouchDownListener.onChildTouchDown(view);
    }
  }

  @Override
  public boolean isInteracting() {
    return mSwiping;
  }

  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    // Passes a null parent, so the steps that forward or cancel events on a parent view are
    // skipped.
    return onTouch(null, motionEvent);
  }

  @Override
  public boolean onTouch(View parentView, MotionEvent motionEvent) {
    if (mListViewWrapper.getAdapter() == null) {
      return false;
    }

    if (mViewWidth < 2) {
      mViewWidth = mListViewWrapper.getListView().getWidth();
    }

    boolean result = false;
    switch (motionEvent.getActionMasked()) {
      case MotionEvent.ACTION_DOWN: {
        result = handleDownEvent(parentView, motionEvent);
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        result = handleMoveEvent(parentView, motionEvent);
        break;
      }
      case MotionEvent.ACTION_UP: {
        result = handleUpEvent(motionEvent);
        break;
      }
      case MotionEvent.ACTION_CANCEL: {
        result = handleCancelEvent();
        break;
      }
      default:
        break;
    }

    // Runs after the handler, so by the time onSingleTapUp fires handleUpEvent has already run
    // reset.
    mDetector.onTouchEvent(motionEvent);

    return result;
  }

  protected void onStartSwipe(RecyclerView.ViewHolder holder) {

  }

  protected void onCancelSwipe(RecyclerView.ViewHolder holder) {

  }

  protected void afterCancelSwipe(RecyclerView.ViewHolder holder) {

  }

  /**
   * Returns true only when it claims the gesture; the child-down listener is told about any row
   * hit, even one that turns out not to be dismissable.
   */
  private boolean handleDownEvent(View parentView, MotionEvent motionEvent) {
    if (!mSwipeEnabled || mRunning) {
      return false;
    }
    RecyclerView.ViewHolder holder = findDownView(motionEvent);
    if (holder == null) {
      return false;
    }

    onChildViewDown(holder.itemView);

    int position = holder.getPosition();
    mCanDismissCurrent = isDismissable(position);
    if (!mCanDismissCurrent) {
      return false;
    }

    if (mCurrentPosition == position) {
      return false;
    }

    // Forwards the down to the parent so it sees the start of the touch; once a swipe begins, the
    // move handler sends it a cancel.
    if (parentView != null) {
      parentView.onTouchEvent(motionEvent);
    }

    disableHorizontalScrollContainerIfNecessary(motionEvent, holder.itemView);

    mDownX = motionEvent.getX();
    mDownY = motionEvent.getY();
    mHolder = holder;
    mCurrentPosition = position;
    // A fresh tracker per gesture; its presence marks an active gesture for the move, up and
    // cancel handlers, and reset recycles it.
    mVelocityTracker = VelocityTracker.obtain();
    mVelocityTracker.addMovement(motionEvent);
    return true;
  }

  private RecyclerView.ViewHolder findDownView(MotionEvent motionEvent) {
    int x = (int) motionEvent.getX();
    int y = (int) motionEvent.getY();

    final View viewUnder = mListViewWrapper.getViewUnder(x, y);

    if (viewUnder != null) {
      return mListViewWrapper.getViewHolderByView(viewUnder);
    } else {

      return null;
    }
  }

  private boolean isDismissable(int position) {
    if (mListViewWrapper.getAdapter() == null) {
      return false;
    }
    if (mDismissableManager != null) {
      long downId = mListViewWrapper.getAdapter().getItemId(position);
      return mDismissableManager.isDismissable(downId, position);
    } else {
      return true; // If no delegate, swiping is allowable
    }
  }

  /**
   * With a horizontal scroll parent, always stops the list's ancestors from intercepting;
   * otherwise this happens only when a touch child id is set and the down falls inside that
   * child's bounds mapped into list coordinates.
   */
  private void disableHorizontalScrollContainerIfNecessary(MotionEvent motionEvent, View downView) {
    if (mParentIsHorizontalScrollContainer) {
      mListViewWrapper.getListView().requestDisallowInterceptTouchEvent(true);
    } else if (mTouchChildResId != 0) {
      mParentIsHorizontalScrollContainer = false;
      View touchChild = downView.findViewById(mTouchChildResId);
      if (touchChild != null) {
        Rect rect = getChildViewRect(mListViewWrapper.getListView(), touchChild);
        if (rect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
          mListViewWrapper.getListView().requestDisallowInterceptTouchEvent(true);
        }
      }
    }
  }

  private boolean handleMoveEvent(View parentView, MotionEvent motionEvent) {
    if (mVelocityTracker == null || mHolder == null || mUp) {
      return false;
    }
    mVelocityTracker.addMovement(motionEvent);
    float deltaX = motionEvent.getX() - mDownX;
    float deltaY = motionEvent.getY() - mDownY;
    // Horizontal swipe test: with slop 8, deltaX 20 and deltaY 9 passes (20 > 8 and 20 > 18), but
    // deltaY 11 fails because 20 is not above 22.
    if (Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(deltaY) * 2) {
      if (!mSwiping) {
        // Only the first qualifying move marks running, dims the other rows and calls the start
        // hook.
        mRunning = true;
        alphaOtherItem(0.5F);
        onStartSwipe(mHolder);
      }
      mSwiping = true;
      mListViewWrapper.getListView().requestDisallowInterceptTouchEvent(true);

      // Cancel ListView's touch (un-highlighting the item)
      if (parentView != null) {
        // The copy keeps the pointer index bits in its action, and it is recycled once the parent
        // has handled it.
        MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (motionEvent.getActionIndex()
            << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        parentView.onTouchEvent(cancelEvent);
        cancelEvent.recycle();
      }
    } else if (mCallback != null
        && mCallback.enable()
        && !mSwiping
        && Math.abs(deltaY) > mSlop
        && Math.abs(deltaY) > Math.abs(deltaX) * 2) {
      ViewGroup listView = this.getListViewWrapper().getListView();
      // A downward drag (positive deltaY) is accepted only while the list's translationY is at
      // most 50 in size, and an upward drag only when the list is already translated; both latch
      // mUp, notify the callback and cancel the gesture.
      if (deltaY > 0) {
        float y = listView.getTranslationY();
        if (Math.abs(y) > 50) {
          return false;
        }
        mUp = true;
        mCallback.onDown(mHolder.itemView);
      } else {
        float y = listView.getTranslationY();
        if (Math.abs(y) < 0.1F) {
          return false;
        }
        mUp = true;
        mCallback.onUp(mHolder.itemView);
      }
      this.cancel();
      return true;
    }
    // Once swiping, each move sets the row's drag to the total deltaX and consumes the event.
    if (mSwiping) {
      if (mCanDismissCurrent) {
        ((SwipeItemLayout) mHolder.itemView).setDragX(deltaX);
      }
      return true;
    }
    return false;
  }

  public void cancel() {
    handleCancelEvent();
  }

  /**
   * Returns false in every case; a row is animated back only if a swipe had begun.
   */
  private boolean handleCancelEvent() {
    if (mVelocityTracker == null || mHolder == null) {
      reset();
      return false;
    }
    // The restore animation runs if a swipe had begun, even when the holder has lost its adapter
    // position, so that it clears mRunning and undims the other rows.
    if (mSwiping) {
      onCancelSwipe(mHolder);
      restoreCurrentViewTranslation();
    }
    reset();

    return false;
  }

  /**
   * While a swipe is in progress the holder is kept, because the restore or fling animation
   * releases it.
   */
  public void clean() {
    if (!mSwiping) {
      mHolder = null;
    }
  }

  private boolean handleUpEvent(MotionEvent motionEvent) {
    if (mVelocityTracker == null || mHolder == null) {
      reset();
      return false;
    }
    if (mSwiping) {
      boolean dismiss = false;
      boolean dismissRight = false;
      if (mCanDismissCurrent) {
        float deltaX = motionEvent.getX() - mDownX;
        // Compute velocity
        mVelocityTracker.addMovement(motionEvent);
        // Units of 1000 give velocities in pixels per second.
        mVelocityTracker.computeCurrentVelocity(1000);
        float xVelocity = Math.abs(mVelocityTracker.getXVelocity());
        float yVelocity = Math.abs(mVelocityTracker.getYVelocity());
        // Distance rule: with a width of 1080 the integer threshold is 216, so a 250 px drag
        // dismisses in the direction of its sign; otherwise a fast enough, mostly horizontal
        // release dismisses in the direction of its signed velocity.
        if (Math.abs(deltaX) > mViewWidth / 5) {
          dismiss = true;
          dismissRight = deltaX > 0;
        } else if (mMinFlingVelocity <= xVelocity
            && xVelocity <= mMaxFlingVelocity
            && yVelocity < xVelocity) {
          dismiss = true;
          dismissRight = mVelocityTracker.getXVelocity() > 0;
        }
      }

      if (dismiss) {
        beforeViewFling(mHolder);
        // dismiss: 2 flings to the right, 1 to the left
        if (dismissRight) {
          flingCurrentView(2);
        } else {
          flingCurrentView(1);
        }
      } else {
        onCancelSwipe(mHolder);
        restoreCurrentViewTranslation();
      }
    }
    // The up is never consumed, even after a fling.
    reset();
    return false;
  }

  private void flingCurrentView(int where) {
    if (mHolder != null) {
      flingView(mHolder, where);
    }
  }

  /**
   * Type 2 targets plus the width, type 1 minus the width, and any other type (including 3) x 0.
   * The animation is applied to mHolder's view, with viewHolder passed to the listener; mHolder is
   * cleared at once so later events leave the row alone while it animates.
   */
  private void flingView(final RecyclerView.ViewHolder viewHolder, int where) {
    if (mViewWidth < 2) {
      mViewWidth = mListViewWrapper.getListView().getWidth();
    }
    SwipeItemLayout swipeItemLayout = (SwipeItemLayout) mHolder.itemView;
    float x = 0;
    if (where == 2) {
      x = mViewWidth;
    } else if (where == 1) {
      x = -mViewWidth;
    }

    swipeItemLayout.toTranslationX(x, new FlingAnimatorListener(viewHolder, where));

    mHolder = null;
  }

  /**
   * Animates the row back to x 0 and drops it from mHolder right away; the listener finishes the
   * cleanup when the animation ends.
   */
  private void restoreCurrentViewTranslation() {
    if (mHolder == null) {
      return;
    }

    SwipeItemLayout swipeItemLayout = (SwipeItemLayout) mHolder.itemView;

    RestoreAnimatorListener listener = new RestoreAnimatorListener(mHolder);
    swipeItemLayout.resetTranslationX(listener);
    mHolder = null;
  }

  /**
   * Leaves mHolder, mRunning and mUp untouched; the animation listeners, clean and setUp handle
   * those.
   */
  private void reset() {
    if (mVelocityTracker != null) {
      mVelocityTracker.recycle();
    }
    mVelocityTracker = null;
    mDownX = 0;
    mDownY = 0;
    mCurrentPosition = -1;
    mSwiping = false;
    mCanDismissCurrent = false;
  }

  protected void beforeViewFling(RecyclerView.ViewHolder holder) {
  }

  protected abstract void afterViewFling(RecyclerView.ViewHolder holder, int swipeType);

  /**
   * Covers only the list's attached children and skips the held row, so dimming needs mHolder to
   * be set, as it is when a swipe starts.
   */
  private void alphaOtherItem(float alpha) {
    ViewGroup listView = mListViewWrapper.getListView();
    final int count = listView.getChildCount();
    for (int i = 0; i < count; i++) {
      View child = listView.getChildAt(i);
      if (mHolder != null && mHolder.itemView == child) {
        continue;
      }
      child.setAlpha(alpha);
    }
  }

  /**
   * This setting and setTouchChild exclude each other: each clears the other's field.
   */
  public void setParentIsHorizontalScrollContainer() {
    this.mParentIsHorizontalScrollContainer = true;
    this.mTouchChildResId = 0;
  }

  public void setTouchChild(int touchChild) {
    this.mTouchChildResId = touchChild;
    this.mParentIsHorizontalScrollContainer = false;
  }

  public boolean isSwiping() {
    return mSwiping;
  }

  public ListViewWrapper getListViewWrapper() {
    return mListViewWrapper;
  }

  /**
   * At the end of the animation it undims the rows, clears running and calls the subclass hook
   * with the swipe type.
   */
  private class FlingAnimatorListener extends AnimatorListenerAdapter {

    private RecyclerView.ViewHolder mViewHolder;
    private final int mSwipeToType;

    private FlingAnimatorListener(RecyclerView.ViewHolder viewHolder, int swipeToType) {
      this.mViewHolder = viewHolder;
      mSwipeToType = swipeToType;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      super.onAnimationEnd(animation);
      alphaOtherItem(1);
      mRunning = false;
      afterViewFling(mViewHolder, mSwipeToType);
      // A holder taken by a newer down, while a tap's animation ran, is kept.
      if (mVelocityTracker == null) {
        mHolder = null;
      }
      mViewHolder = null;
    }
  }

  /**
   * Unlike the fling listener, this clears mHolder unconditionally when the restore ends.
   */
  private class RestoreAnimatorListener extends AnimatorListenerAdapter {

    private RecyclerView.ViewHolder mViewHolder;

    private RestoreAnimatorListener(RecyclerView.ViewHolder holder) {
      mViewHolder = holder;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      super.onAnimationEnd(animation);
      alphaOtherItem(1);

      mRunning = false;
      afterCancelSwipe(mViewHolder);
      mHolder = null;
      mViewHolder = null;
    }
  }

  /**
   * Adds each ancestor's left and top offsets to the child's bounds until listView is reached,
   * giving the child's rectangle in list coordinates; descendant must lie inside listView.
   */
  private static Rect getChildViewRect(View listView, View descendant) {
    Rect rect = new Rect(descendant.getLeft(), descendant.getTop(), descendant.getRight(), descendant.getBottom());
    if (listView.equals(descendant)) {
      return rect;
    } else {
      // Go up ViewTree to parent until reached listView
      View child = descendant;
      ViewGroup parent;
      while (!(parent = (ViewGroup) child.getParent()).equals(listView)) {
        rect.offset(parent.getLeft(), parent.getTop());
        child = parent;
      }
      return rect;
    }
  }
}
