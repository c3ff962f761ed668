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
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.car.control.cloud.CarCloudView;
import com.car.control.util.DataCardManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: one page per tab in PagerTabs.pagerIds, all in content_page and only the
 * current one shown. Title, menu, back and activity results go to the current page. While it
 * lives, the data card's usage is checked hourly; "recharge now" opens the shop in the cloud tab.
 */
public class CarControlActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    public static final String ACTION_FINISH = "action_finish_carcontrol";

    private final List<IPagerView> pages = new ArrayList<IPagerView>();
    private IPagerView curPage;
    private View curGuide;
    private boolean resumed;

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
        for (int id : PagerTabs.pagerIds) {
            IPagerView page = PagerTabs.createPagerView(this, content, id);
            page.setVisibility(View.GONE);
            content.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            pages.add(page);
        }
        for (IPagerView page : pages) {
            page.onCreate(savedInstanceState);
            page.onViewCreated(page);
        }
        registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH), Context.RECEIVER_NOT_EXPORTED);
        RadioGroup tabs = (RadioGroup) findViewById(R.id.tab_bar);
        tabs.setOnCheckedChangeListener(this);
        tabs.check(PagerTabs.pagerIds[0]);

        DataCardManager.init(this);
        DataCardManager.getInstance().setRechargeListener(new DataCardManager.RechargeListener() {
            @Override
            public void onRechargeRequested() {
                int index = PagerTabs.indexOfPager(R.id.cloud);
                if (index >= 0) {
                    ((RadioGroup) findViewById(R.id.tab_bar)).check(R.id.cloud);
                    ((CarCloudView) pages.get(index)).returnToHome();
                }
            }
        });
        DataCardManager.getInstance().queryDelayed(0);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int index = PagerTabs.indexOfPager(checkedId);
        if (index >= 0) {
            showPage(pages.get(index));
        }
    }

    private void showPage(IPagerView page) {
        if (page == curPage) {
            return;
        }
        if (curPage != null) {
            if (resumed) {
                curPage.onPause();
            }
            curPage.setVisibility(View.GONE);
        }
        curPage = page;
        page.setVisibility(View.VISIBLE);
        if (resumed) {
            page.onResume();
        }
        updateTitle();
    }

    private void updateTitle() {
        String title = curPage.getTitle();
        BaseActivity.setActionBarTitle(curPage, title != null ? title : getString(R.string.app_name));
        invalidateOptionsMenu();
    }

    /** Shows a guide page over the screen until it is tapped; it stays off once dismissed. */
    public void showGuide(final int guideId, View anchor, boolean animate, int delayMs) {
        final View guide = findViewById(guideId);
        if (guide == null || guide.getVisibility() == View.VISIBLE) {
            return;
        }
        guide.postDelayed(new Runnable() {
            @Override
            public void run() {
                curGuide = guide;
                guide.setVisibility(View.VISIBLE);
                guide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissGuide();
                    }
                });
            }
        }, delayMs);
        if (animate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0.f, 1.f);
            fadeIn.setDuration(300);
            guide.setAnimation(fadeIn);
        }
    }

    private void dismissGuide() {
        // The guide's flag is named after its id, e.g. cloud_cling is key_cloud_cling.
        String key = "key_" + getResources().getResourceEntryName(curGuide.getId());
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(key, false).apply();
        curGuide.setVisibility(View.GONE);
        curGuide = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        curPage.onResume();
        updateTitle();
    }

    @Override
    protected void onPause() {
        resumed = false;
        curPage.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        if (DataCardManager.getInstance() != null) {
            DataCardManager.getInstance().release();
        }
        for (IPagerView page : pages) {
            page.onDeactivate();
            page.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        curPage.onCreateOptionsMenu(getMenuInflater(), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return curPage.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (curGuide != null) {
            dismissGuide();
        } else if (!curPage.onBackPressed()) {
            super.onBackPressed();
        } else {
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        curPage.onActivityResult(requestCode, resultCode, data);
    }
}
