package com.car.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A page of the main screen or of a page that holds sub pages. The host calls onCreate once,
 * onViewCreated once the page is attached, onResume/onPause as the page is shown or left,
 * onDeactivate and onDestroy when it goes away.
 */
public abstract class IPagerView extends FrameLayout {
    protected Context mContext;
    private View parent;

    public IPagerView(Context context) {
        super(context);
        mContext = context;
    }

    public IPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public IPagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void setParent(View parent) {
        this.parent = parent;
    }

    public View getParentView() {
        return parent;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onViewCreated(View view) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDeactivate() {
    }

    public void onDestroy() {
    }

    public String getTitle() {
        return null;
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /** Returns true when the page consumed back. */
    public boolean onBackPressed() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
