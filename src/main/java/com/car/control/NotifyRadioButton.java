/*
 * Draws a red dot in the button's top right corner whenever the notify flag is set. The flag is
 * redrawn only when it actually changes.
 */
package com.car.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A radio button with a red dot at its top right corner while something new waits behind it.
 */
public class NotifyRadioButton extends RadioButton {
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean notify;

    public NotifyRadioButton(Context context) {
        this(context, null);
    }

    public NotifyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.RED);
    }

    public void setNotify(boolean notify) {
        // Redraws only on a real change, so repeated calls with the same value do not invalidate
        // the button.
        if (this.notify != notify) {
            this.notify = notify;
            invalidate();
        }
    }

    public boolean isNotify() {
        return notify;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (notify) {
            // The radius is 4 dp, and the centre sits 2r in from the right and top edges. At
            // density 2, r is 8 px and the centre is (width - 16, 16).
            float r = 4 * getResources().getDisplayMetrics().density;
            canvas.drawCircle(getWidth() - 2 * r, 2 * r, r, dotPaint);
        }
    }
}
