/*
 * Holds the fixed list of pager tab IDs and builds the view for a tab. The array order is the tab
 * order: indexOfPager maps an ID to its position, containsPager and the has* checks test
 * membership through it, and createPagerView turns an ID into its view and attaches the parent.
 */
package com.car.control;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.view.View;

import com.car.control.carlife.CarLifeView;
import com.car.control.cloud.CarCloudView;
import com.car.control.dvr.CameraPreviewView;
import com.car.control.monitor.MonitorView;

/**
 * Used for constants of all tab IDs in the pager.
 */
public class PagerTabs {
    /**
     * Position here is the tab position; for example, R.id.camera_preview is at index 1 and
     * R.id.cloud at index 4.
     */
    public static final int pagerIds[] = {
        R.id.car_life, 
        R.id.camera_preview,
        R.id.phone_files,
        R.id.monitor,
        R.id.cloud
    };

    public static void prepare(Context context) {
    }

    public static void initMultiDex(Context context) {
    	
    	MultiDex.install(context);
    }

    /**
     * Returns the position of id in pagerIds, or -1 when it is absent.
     */
    public static int indexOfPager(int id) {
        for (int i = 0; i < pagerIds.length; i++) {
            if (pagerIds[i] == id) return i;
        }
        return -1;
    }

    static boolean containsPager(int id) {
        return indexOfPager(id) != -1;
    }

    public static final boolean hasCarLife() {
        return containsPager(R.id.car_life);
    }
    
    public static final boolean hasMonitor() {
        return containsPager(R.id.monitor);
    }

    /**
     * An ID with no matching case, such as one not in pagerIds, yields null.
     */
    public static final IPagerView createPagerView(Context context, View parent, int id) {
        IPagerView pagerView = null;
    	switch (id) {
    	case R.id.camera_preview: 
    		pagerView = new CameraPreviewView(context);
    		break;
        case R.id.car_life:
        	pagerView = new CarLifeView(context);
        	break;
    	case R.id.cloud:
    		pagerView = new CarCloudView(context);
    		break;
    	case R.id.monitor:
    		pagerView = new MonitorView(context);
    		break;
    	case R.id.phone_files:
    		pagerView = new PhoneFilesView(context);
    		break;
				
		default:
			break;
		}
    	// setParent is called only on a created view, so an unknown ID returns null without that
    	// call.
    	if (pagerView != null) {
    		pagerView.setParent(parent);
    	}
    	return pagerView;
    }
}
