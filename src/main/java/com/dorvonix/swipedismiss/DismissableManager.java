package com.dorvonix.swipedismiss;

/**
 * Asked on each down; a false keeps the row in place, but the down is still reported.
 */
public interface DismissableManager {

  /**
   * Tells whether the row at this adapter position, with this item id, may be swiped away.
   */
  boolean isDismissable(long id, int position);
}
