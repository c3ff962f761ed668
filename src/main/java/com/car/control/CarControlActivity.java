package com.car.control;

import android.os.Bundle;
import android.view.View;

/**
 * The main screen (issue 10 completes it with the tabs). The guide pages of activity_main
 * (cloud_cling, monitor_cling) are shown over it on request.
 */
public class CarControlActivity extends BaseActivity {

    /** Shows the guide page with this id; a tap on it hides it again. */
    public void showPage(int id, Bundle args, boolean animate, int delay) {
        final View page = findViewById(id);
        if (page == null) {
            return;
        }
        page.setVisibility(View.VISIBLE);
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page.setVisibility(View.GONE);
            }
        });
    }
}
