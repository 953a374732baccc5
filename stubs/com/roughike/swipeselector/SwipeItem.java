/*
 * Stand-in for the swipe selector library: one item, with the value handed back on selection.
 */
package com.roughike.swipeselector;

public class SwipeItem {

    public Object value;
    public String title;
    public String description;

    public SwipeItem(Object value, String title, String description) {
        this.value = value;
        this.title = title;
        this.description = description;
    }
}
