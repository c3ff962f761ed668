/*
 * Grid used for file thumbnails. Every constructor applies the same 4 dp spacing and column
 * stretching through init.
 */
package com.car.control.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** The grid of file thumbnails; cells are square, spaced a little apart. */
public class FileGridView extends GridView {

    public FileGridView(Context context) {
        super(context);
        init();
    }

    public FileGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FileGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The spacing is 4 dp converted to pixels and cut to an int, so density 2.75 gives 11 px.
        int spacing = (int) (4 * getResources().getDisplayMetrics().density);
        setHorizontalSpacing(spacing);
        setVerticalSpacing(spacing);
        // Columns widen to share any leftover width, so the grid fills its full width.
        setStretchMode(STRETCH_COLUMN_WIDTH);
    }
}
