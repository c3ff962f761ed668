/*
 * Hosts the phone file browser full screen and routes back presses and action-bar items to it. A
 * PhoneFilesView is the content view. The PhoneShareView is created only on the first share-item
 * press and is stacked over it inside the content frame. Back first asks the file view to handle
 * it: when it does, the title is reset and any share view is hidden, and otherwise the activity
 * closes.
 */
package com.car.control.browser;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.car.control.BaseActivity;
import com.car.control.PhoneFilesView;
import com.car.control.R;

public class PhoneFileActivity extends BaseActivity {
    PhoneFilesView filesView = null;
    PhoneShareView shareView = null;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 只显示手机文件列表
        filesView = new PhoneFilesView(this);
        this.setContentView(filesView);
        filesView.setBackgroundColor(Color.WHITE);
        filesView.refresh();
        setActionBarMidtitleAndUpIndicator(this, getString(R.string.tab_phone_file));
    }

    @Override
    public void onBackPressed() {
        // handleBack returns true when the file view consumed the press, so only a false result
        // finishes the activity.
        if (filesView.handleBack()) {
            setActionBarMidtitleAndUpIndicator(this, getString(R.string.tab_phone_file));
            if (shareView != null) {
                shareView.setVisibility(View.INVISIBLE);
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        return filesView.onCreateOptionsMenu(getMenuInflater(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow reuses the back-key path, so both unwind through filesView.handleBack
            // in the same way.
            onBackPressed();
            return true; // 处理应用图标
        }
        if (item.getItemId() == R.id.phone_file_share) {
            // 分享按钮,需要初始化分享页面
            if (shareView == null) {
                shareView = new PhoneShareView(PhoneFileActivity.this);
                FrameLayout layout = (FrameLayout) findViewById(android.R.id.content);
                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout.addView(shareView, params);
                filesView.setShareView(shareView);
                // A new view starts VISIBLE, so this call takes the animated branch of
                // PhoneShareView.setVisibility. That branch animates the share view's own
                // filesView reference, so that reference must already be set here.
                shareView.setVisibility(View.INVISIBLE);
            }
        }
        return filesView.onOptionsItemSelected(item);

    }
}
