package com.car.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A page that holds sub pages, one of which may be current. Menus go to the current sub page
 * first; while this page is resumed, a sub page is resumed as it becomes current and paused as it
 * stops being current; sub pages are destroyed with their parent.
 */
public abstract class IPagerViewParent extends IPagerView {
    private final List<IPagerView> subViews = new ArrayList<IPagerView>();
    private IPagerView curPagerView;
    private boolean resumed;

    public IPagerViewParent(Context context) {
        super(context);
    }

    public IPagerViewParent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IPagerViewParent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addSubView(IPagerView pagerView) {
        subViews.add(pagerView);
        pagerView.setParent(this);
    }

    public void setCurPagerView(IPagerView pagerView) {
        if (resumed && curPagerView != pagerView) {
            if (curPagerView != null) {
                curPagerView.onPause();
            }
            if (pagerView != null) {
                pagerView.onResume();
            }
        }
        curPagerView = pagerView;
    }

    public IPagerView getCurPagerView() {
        return curPagerView;
    }

    /** Shows the plain title again, as when no sub page is open. */
    public void setTitle(int resId) {
        BaseActivity.setActionBarTitle(this, getContext().getString(resId));
    }

    @Override
    public void onResume() {
        resumed = true;
    }

    @Override
    public void onPause() {
        resumed = false;
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        return curPagerView != null && curPagerView.onCreateOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return curPagerView != null && curPagerView.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        for (IPagerView pagerView : subViews) {
            pagerView.onDestroy();
        }
        subViews.clear();
        curPagerView = null;
    }
}
