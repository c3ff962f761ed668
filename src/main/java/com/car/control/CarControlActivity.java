/*
 * onCreate builds every tab's page up front, hidden in content_page, then checks the first tab.
 * That check goes through onCheckedChanged into showPage, which sets curPage before onResume and
 * the menu callbacks use it. The resumed flag mirrors the activity's own onResume and onPause, so
 * a page gets onResume and onPause only while the activity is in the foreground. Guides are views
 * of this activity's layout; showFirstGuide shows one unless its flag in the default preferences
 * is false, and dismissGuide sets that flag to false.
 */
package com.car.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.car.ad.ADManager;
import com.car.ad.AdItem;
import com.car.control.ad.ADCountTimeView;
import com.car.control.ad.SplashADView;
import com.car.control.cloud.CarCloudView;
import com.car.control.util.DataCardManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: one page per tab in PagerTabs.pagerIds, all in content_page and only the
 * current one shown. Title, menu, back and activity results go to the current page. At start an
 * available ad shows over it for a few seconds. While it lives, the data card's usage is checked
 * hourly; "recharge now" opens the shop in the cloud tab.
 */
public class CarControlActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * Registered not exported in onCreate, so only this app's own broadcasts with this action
     * finish the screen.
     */
    public static final String ACTION_FINISH = "action_finish_carcontrol";
    /**
     * Length of the splash countdown, 3000 ms.
     */
    private static final long SPLASH_MILLIS = 3000;

    private final List<IPagerView> pages = new ArrayList<IPagerView>();
    /**
     * Set by showPage when onCreate checks the first tab; onResume, onPause, the menu, back and
     * activity results all dereference it.
     */
    private IPagerView curPage;
    /**
     * The guide now on show, so that back dismisses it and a tab switch hides it.
     */
    private View curGuide;
    /**
     * With this flag, a tab switched while paused is not resumed at once; onResume resumes it
     * later.
     */
    private boolean resumed;
    /**
     * Non-null only while the ad covers the screen; closeSplash nulls it, so a second close does
     * nothing.
     */
    private SplashADView splash;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("CarSvc_CarControlActivity", "finish on " + intent.getAction());
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FrameLayout content = (FrameLayout) findViewById(R.id.content_page);
        // pages follows the order of pagerIds; onCheckedChanged and openShop index it with
        // PagerTabs.indexOfPager.
        for (int id : PagerTabs.pagerIds) {
            IPagerView page = PagerTabs.createPagerView(this, content, id);
            page.setVisibility(View.GONE);
            content.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            pages.add(page);
        }
        // A second pass, so every page is already attached to content when its onCreate and
        // onViewCreated run.
        for (IPagerView page : pages) {
            page.onCreate(savedInstanceState);
            page.onViewCreated(page);
        }
        // Unregistered in onDestroy.
        registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH), Context.RECEIVER_NOT_EXPORTED);
        RadioGroup tabs = (RadioGroup) findViewById(R.id.tab_bar);
        tabs.setOnCheckedChangeListener(this);
        // Checking the tab calls onCheckedChanged at once, which shows the first page and sets
        // curPage.
        tabs.check(PagerTabs.pagerIds[0]);
        // The usage warning is a dialog, so the check lives with this Activity's window.
        DataCardManager.init(this);
        DataCardManager.getInstance().setRechargeListener(new DataCardManager.RechargeListener() {
            @Override
            public void onRechargeRequested() {
                openShop();
            }
        });
        // A delay of 0 runs the first usage check right away; release is called in onDestroy.
        DataCardManager.getInstance().queryDelayed(0);
        // The splash shows only on a fresh start, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            showSplash();
        }
    }

    /** Shows the first available ad over the whole screen until its countdown ends or it is skipped. */
    private void showSplash() {
        // No ad manager or no available ad means no splash, and the action bar is left as it is.
        List<AdItem> items = ADManager.getInstance() == null ? null : ADManager.getInstance().getAvailableItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        final AdItem item = items.get(0);
        splash = new SplashADView(this);
        addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Hidden so the ad fills the screen; closeSplash shows it again.
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        splash.setADItem(item);
        // A skippable value of 0 leaves the skip text empty.
        splash.setSkipText(item.skippable != 0 ? getString(R.string.ad_skip) : "");
        splash.startCountdown(SPLASH_MILLIS, new ADCountTimeView.Callback() {
            @Override
            public void onCountStart() {
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinished() {
                // Called while the ring draws, so the splash is removed after this frame.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        closeSplash(item);
                    }
                });
            }
        });
    }

    private void closeSplash(AdItem item) {
        if (splash == null) {
            return;
        }
        // A tap has already recorded the play as clicked.
        if (splash.getClicked() == 0) {
            ADManager.getInstance().recordPlay(item.adId, 0);
        }
        ((ViewGroup) splash.getParent()).removeView(splash);
        splash = null;
        if (getActionBar() != null) {
            getActionBar().show();
        }
        // An ad can leave this command for when the splash closes; it is cleared before opening
        // the shop, so it acts only once.
        if ("adcmd=datacard_recharge".equals(ADManager.extraInfo)) {
            ADManager.extraInfo = "";
            openShop();
        }
    }

    /** Opens the data-card shop on the cloud tab. */
    private void openShop() {
        int index = PagerTabs.indexOfPager(R.id.cloud);
        // Without a cloud tab there is no shop, and nothing happens.
        if (index < 0) {
            return;
        }
        ((RadioGroup) findViewById(R.id.tab_bar)).check(R.id.cloud);
        ((CarCloudView) pages.get(index)).returnToHome();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids that are not in pagerIds are ignored.
        int index = PagerTabs.indexOfPager(checkedId);
        if (index >= 0) {
            showPage(pages.get(index));
        }
    }

    private void showPage(IPagerView page) {
        // Checking the current tab again must not pause and resume it.
        if (page == curPage) {
            return;
        }
        if (curPage != null) {
            // Paused only when it was resumed, to match the onResume it got.
            if (resumed) {
                curPage.onPause();
            }
            curPage.setVisibility(View.GONE);
        }
        // A guide goes with its tab and keeps its key, so it shows again with the tab.
        if (curGuide != null) {
            curGuide.setVisibility(View.GONE);
            curGuide = null;
        }
        curPage = page;
        page.setVisibility(View.VISIBLE);
        // updateTitle comes after the page is made visible, because setActionBarTitle does nothing
        // for a page that is not shown.
        if (resumed) {
            page.onResume();
        }
        updateTitle();
    }

    private void updateTitle() {
        String title = curPage.getTitle();
        // A page without a title gets the app name.
        BaseActivity.setActionBarTitle(curPage, title != null ? title : getString(R.string.app_name));
        invalidateOptionsMenu();
    }

    /** Shows a guide page over the screen until it is tapped; it stays off once dismissed. */
    public void showGuide(final int guideId, View anchor, boolean animate, int delayMs) {
        final View guide = findViewById(guideId);
        // A missing guide, or one already on show, is left alone, so a second call doesn't
        // schedule another show.
        if (guide == null || guide.getVisibility() == View.VISIBLE) {
            return;
        }
        // curGuide is set only when the guide appears after delayMs, not now.
        guide.postDelayed(new Runnable() {
            @Override
            public void run() {
                curGuide = guide;
                guide.setVisibility(View.VISIBLE);
                guide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissGuide(v);
                    }
                });
            }
        }, delayMs);
        if (animate) {
            // A 300 ms fade from transparent to opaque is attached to the guide.
            AlphaAnimation fadeIn = new AlphaAnimation(0.f, 1.f);
            fadeIn.setDuration(300);
            guide.setAnimation(fadeIn);
        }
    }

    /** Shows the guide of a tab's page, on the main screen, until it has been dismissed. */
    public static void showFirstGuide(View page, int guideId) {
        // Only pages hosted directly by this activity can show a guide; in any other context the
        // call does nothing. The flag defaults to true, so a guide that was never dismissed shows.
        if (page.getContext() instanceof CarControlActivity) {
            CarControlActivity activity = (CarControlActivity) page.getContext();
            if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.guideKey(guideId), true)) {
                activity.showGuide(guideId, null, false, 0);
            }
        }
    }

    // The guide's flag is named after its id, e.g. cloud_cling is key_cloud_cling.
    private String guideKey(int guideId) {
        return "key_" + getResources().getResourceEntryName(guideId);
    }

    private void dismissGuide(View guide) {
        String key = guideKey(guide.getId());
        // Once false, showFirstGuide no longer shows this guide, even after a restart.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(key, false).apply();
        guide.setVisibility(View.GONE);
        curGuide = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The current page is resumed here because showPage skips onResume while the activity is
        // paused.
        curPage.onResume();
        updateTitle();
    }

    @Override
    protected void onPause() {
        // Cleared before pausing the page, so a tab switch from here on does not resume the new
        // page.
        resumed = false;
        curPage.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate.
        unregisterReceiver(finishReceiver);
        if (DataCardManager.getInstance() != null) {
            DataCardManager.getInstance().release();
        }
        for (IPagerView page : pages) {
            // Every page, current or not, gets onDeactivate and then onDestroy; the current one
            // was already paused in onPause.
            page.onDeactivate();
            page.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu even when the page adds no items.
        curPage.onCreateOptionsMenu(getMenuInflater(), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The page gets the item first; whatever it doesn't handle goes to the Activity.
        return curPage.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open guide and stores its flag, then goes to the page; the screen
        // closes only when the page doesn't consume it.
        if (curGuide != null) {
            dismissGuide(curGuide);
        } else if (!curPage.onBackPressed()) {
            super.onBackPressed();
        } else {
            // The menu is rebuilt after the page has handled back.
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the current page gets the result, so a page that started an activity for a result
        // must still be current when the result comes back.
        curPage.onActivityResult(requestCode, resultCode, data);
    }
}
