package com.ellenia.examapp.CustomeView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView as tall as all its items, for a list inside a scrolling screen.
 */
public class ExpandableHeightListView extends RecyclerView {

    public ExpandableHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The height spec becomes AT_MOST with a size far beyond any screen, so every item is laid
        // out. Shifting by 2 keeps the size within MeasureSpec's size bits.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
