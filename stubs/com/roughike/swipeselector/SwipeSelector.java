/*
 * Stand-in for the swipe selector library (com.roughike:swipe-selector is not served here): a
 * view that shows the selected item's title and tells its listener when an item is selected.
 * A tap selects the next item.
 */
package com.roughike.swipeselector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class SwipeSelector extends TextView {

    private SwipeItem[] items = {};
    private int selected;
    private OnSwipeItemSelectedListener listener;

    public SwipeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(18);
        setPadding(0, 8, 0, 8);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectItemAt((selected + 1) % items.length);
            }
        });
    }

    public void setItems(SwipeItem... items) {
        this.items = items;
        selected = 0;
        setText(items[0].title);
    }

    public void setOnItemSelectedListener(OnSwipeItemSelectedListener listener) {
        this.listener = listener;
    }

    public void selectItemAt(int position) {
        selected = position;
        setText(items[position].title);
        if (listener != null)
            listener.onItemSelected(items[position]);
    }
}
