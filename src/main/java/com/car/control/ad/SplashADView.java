/*
 * Inflates the ad_view layout and looks up its image, countdown and skip text views. setADItem
 * decodes the ad image on a new thread, hands the bitmap back to the UI through handler, and gives
 * the item to the countdown view so it can check the skip flag. A tap records a play, then either
 * sets ADManager.extraInfo and simulates a tap on the countdown for the data-card recharge
 * command, or opens the ad link with a VIEW intent.
 */
package com.car.control.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.ad.ADManager;
import com.car.ad.AdItem;
import com.car.control.R;

/**
 * Full-screen ad: image, countdown ring and skip text. Tapping the view records the click and
 * follows the ad's link.
 */
public class SplashADView extends RelativeLayout {

    private ImageView imageView;
    private ADCountTimeView countView;

    private TextView skipText;
    /**
     * Bound to the looper of the thread that builds the view, so showImage's post runs there;
     * build the view on the UI thread, where the ImageView may be changed.
     */
    private Handler handler = new Handler();
    private AdItem adItem;
    /**
     * 0 until the view is tapped, then 1; getClicked lets the caller read it.
     */
    private int clicked = 0;
    

    public SplashADView(Context context) {
        super(context);

        initViews();
    }

    public SplashADView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public SplashADView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }


    public void startCountdown(long millis, ADCountTimeView.Callback listener) {
        countView.start(millis, listener);
    }

    public void setADItem(AdItem adItem) {
        this.adItem = adItem;
        // Decoding a file can be slow, so it runs off the calling thread; only the view update
        // goes back through handler.
        Thread loader = new Thread() {
            public void run() {
                showImage(Color.WHITE, SplashADView.this.adItem.filePath);
            }
        };
        loader.start();
        countView.setADItem(this.adItem);
    }
    
    public int getClicked(){
    	return this.clicked;
    }
    
    public void setSkipText(String text)
    {
    	skipText.setText(text);
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ad_view, this);
        countView = (ADCountTimeView) findViewById(R.id.ad_count_time);
        imageView = (ImageView) findViewById(R.id.adview_image);
        skipText = (TextView) findViewById(R.id.skip_text);
        this.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	clicked = 1;
            	ADManager.getInstance().recordPlay(adItem.adId, clicked);
            	if(adItem.link.contains("adcmd=datacard_recharge"))
            	{
            		ADManager.extraInfo = "adcmd=datacard_recharge";
            		// Goes through the countdown's own click handler, which ends the countdown
            		// only when the ad is skippable.
            		countView.performClick();
            	}
            	else
            	{
            		Uri uri = Uri.parse(adItem.link);
            		final Intent intent = new Intent("android.intent.action.VIEW", uri);
            		// Lets startActivity work even when the view's context is not an Activity.
            		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		try {
            			SplashADView.this.getContext().startActivity(intent);
            		} catch (ActivityNotFoundException e) {
            			Log.w("CarAD_SplashADView", "no app for " + uri, e);
            		}
            	}
                
            }
        });
    }

    private void showImage(final int color, final String path) {
        // decodeFile returns null when the file cannot be decoded; the image is then cleared and
        // only the background color shows.
        final Bitmap bitmap = BitmapFactory.decodeFile(path);
        handler.post(new Runnable() {

            @Override
            public void run() {
                imageView.setBackgroundColor(color);
                imageView.setImageBitmap(bitmap);
            }
        });
    }
}
