/*
 * Base for cloud pages: it keeps the context, prepares a fade and a slide animation, and reports
 * whether the cloud connection is up. Changing visibility plays enter or exit animations on this
 * view and opposite ones on the root view.
 */
package com.car.control.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.car.cloud.WebSocketUtil;
import com.car.control.IPagerView;
import com.car.control.R;

public abstract class BaseCloudView extends IPagerView {
    Context context;
    /**
     * Fades from fully opaque to fully transparent.
     */
    protected AlphaAnimation alphaAnimation = new AlphaAnimation(1.f, 0.f);
    /**
     * Slides from one own height above its place down to its place.
     */
    protected TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
            0,
            Animation.RELATIVE_TO_SELF,
            0,
            Animation.RELATIVE_TO_SELF,
            -1,
            Animation.RELATIVE_TO_SELF,
            0);

    public BaseCloudView(Context context) {
        super(context);
        this.context = context;
        initAnimations();
    }

    public BaseCloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAnimations();
    }

    public BaseCloudView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initAnimations();
    }

    /** True while this phone is signed in to the cloud (connection state 2). */
    protected boolean checkDeviceOnline() {
        return WebSocketUtil.getConnState() == 2;
    }

    /**
     * Called from every constructor; field initializers have already built both animations, so
     * only their 300 ms durations are set here.
     */
    public void initAnimations() {
        alphaAnimation.setDuration(300);
        translateAnimation.setDuration(300);
    }

    @Override
    public void setVisibility(int visibility) {
        int oldVisibility = getVisibility();
        // Setting the visibility it already has does nothing, so animations run only on a real
        // change.
        if(oldVisibility != visibility){
            super.setVisibility(visibility);
            View root = getRootView();
            if (root != null) {
                if (visibility == VISIBLE) {
                    // Showing the page plays its enter animation while the root plays its exit
                    // animation; hiding plays the reverse pair.
                    setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_enter));
                    root.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_exit));
                } else {
                    setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_exit));
                    root.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_enter));
                }
            }
        }
    }
}
