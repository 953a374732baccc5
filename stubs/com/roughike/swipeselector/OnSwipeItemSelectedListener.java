/*
 * Stand-in for the swipe selector library: told when an item is selected.
 */
package com.roughike.swipeselector;

public interface OnSwipeItemSelectedListener {

    void onItemSelected(SwipeItem item);
}
