package com.car.control;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the app's activities, with the action-bar helpers that pages call through their view.
 */
public class BaseActivity extends Activity {

    /** The activity a view lives in, or null. */
    public static Activity getActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static void setActionBarMidtitleAndUpIndicator(View view, int titleId) {
        setActionBarMidtitleAndUpIndicator(view, view.getContext().getString(titleId));
    }

    public static void setActionBarMidtitleAndUpIndicator(View view, String title) {
        Activity activity = getActivity(view);
        if (activity != null && isShown(view)) {
            setActionBarMidtitleAndUpIndicator(activity, title);
        }
    }

    public static void setActionBarMidtitleAndUpIndicator(Activity activity, String title) {
        setActionBarMidtitleAndUpIndicator(activity, title, null);
    }

    /**
     * Shows title in the middle of the action bar and the up indicator at its start, followed by
     * upTitle when one is given.
     */
    public static void setActionBarMidtitleAndUpIndicator(Activity activity, String title, String upTitle) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        TextView midTitle = new TextView(actionBar.getThemedContext());
        midTitle.setText(title);
        midTitle.setTextSize(18);
        midTitle.setGravity(Gravity.CENTER);
        actionBar.setCustomView(midTitle, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(upTitle != null);
        actionBar.setTitle(upTitle);
    }

    /**
     * Whether the page that view belongs to (the nearest IPagerView, view itself or a parent) and
     * the page's parents are all visible, so that the page is on show; a hidden entry on a shown
     * page counts as shown. The window need not be attached yet.
     */
    private static boolean isShown(View view) {
        while (!(view instanceof IPagerView) && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        while (view.getVisibility() == View.VISIBLE) {
            if (!(view.getParent() instanceof View)) {
                return true;
            }
            view = (View) view.getParent();
        }
        return false;
    }

    /** A plain title at the start of the action bar, without the up indicator. */
    public static void setActionBarTitle(View view, String title) {
        Activity activity = getActivity(view);
        ActionBar actionBar = activity == null || !isShown(view) ? null : activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(title);
    }

    public static void invalidateOptionsMenu(View view) {
        Activity activity = getActivity(view);
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }
}
