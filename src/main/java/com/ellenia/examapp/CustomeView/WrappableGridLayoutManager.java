/*
 * A GridLayoutManager that passes context and span count on and adds nothing of its own.
 */
package com.ellenia.examapp.CustomeView;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class WrappableGridLayoutManager extends GridLayoutManager {

    public WrappableGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
