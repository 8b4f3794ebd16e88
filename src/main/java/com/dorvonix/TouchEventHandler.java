/*
 * Lets touch events reach a handler directly and report an ongoing gesture.
 */
package com.dorvonix;

import android.view.MotionEvent;

public interface TouchEventHandler {

  boolean onTouchEvent(MotionEvent motionEvent);

  boolean isInteracting();
}
