/*
 * Provides a FrameLayout row that moves sideways. setDragX shifts it at once to follow a finger,
 * while toTranslationX animates translationX to a target over the platform's short animation time
 * and reports to the given listener. resetTranslationX animates the row back to 0.
 */
package com.dorvonix.swipedismiss;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A list row that can be dragged sideways and animated out or back.
 */
public class SwipeItemLayout extends FrameLayout {

  public SwipeItemLayout(Context context) {
    super(context);
  }

  public void setDragX(float x) {
    setTranslationX(x);
  }

  public void toTranslationX(float x, Animator.AnimatorListener listener) {
    ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, x);
    animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
    animator.addListener(listener);
    animator.start();
  }

  public void resetTranslationX(Animator.AnimatorListener listener) {
    toTranslationX(0, listener);
  }
}
