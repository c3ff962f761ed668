/*
 * Shows the About screen with the app version and a slide-in share panel that offers several
 * channels for sending the project's page link: a fixed app package, WXManager, an explicit
 * messaging activity, SMS, or the system chooser. The share button and onBackPressed animate the
 * panel in and out in mirrored fashion and swap the action bar title, so back first closes the
 * panel before leaving the activity. A separate button opens the home page in a browser, picking
 * between two URLs based on the CloudManager edition.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.wxapi.WXManager;

public class AboutActivity extends BaseActivity {
	private View shareView;
	private View aboutView;
	/**
	 * The click handlers use shareView and aboutView even though these are assigned later in
	 * onCreate; that works because no click can arrive before onCreate returns.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
        final ActionBar actionBar = getActionBar();
        if (null != actionBar) {
        	actionBar.setBackgroundDrawable( getResources().getDrawable( R.drawable.action_bar ));
            BaseActivity.setActionBarMidtitleAndUpIndicator(this,getString(R.string.setting_about),getString(R.string.setting_fragment));
        }
		// The label shows the about title, a space, then the version name, or just the title and a
		// trailing space if the version could not be read.
		String version = getString(R.string.title_about);
		String versionName = getVersionName();		
		((TextView) findViewById(R.id.app_about_detail)).setText(version+" "+versionName);
		findViewById(R.id.setting_share).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				shareView.setAnimation(AnimationUtils.loadAnimation(AboutActivity.this, R.anim.cloudview_enter));
				aboutView.startAnimation(AnimationUtils.loadAnimation(AboutActivity.this,R.anim.root_cloudview_exit));
				shareView.setVisibility(View.VISIBLE);
				BaseActivity.setActionBarMidtitleAndUpIndicator(v,getString(R.string.post_image_video_share));
			}
			
		});
		findViewById(R.id.setting_view_main_page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse((CloudManager.getInstance().isDvrEdition() || CloudManager.getInstance().isGlobalEdition()) ?
						"http://www.home.example" : "http://portal.example/index.html");
				
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	startActivity(intent);
			}
		});
		aboutView = findViewById(R.id.about_view);
		shareView = findViewById(R.id.share_view);
        
       findViewById(R.id.setting_fb_send).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				shareTextToPackage("http://portal.example/index.html","com.facebook.katana");
			}
        	
        });
        // The fixed-package send button is hidden unless CloudManager reports the overseas
        // version.
        if(!CloudManager.getInstance().isOverseasVersion()){
        	findViewById(R.id.setting_fb_send).setVisibility(View.GONE);
        }
        findViewById(R.id.setting_weixin_send).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(CloudManager.getInstance().isOverseasVersion()){
					shareToWeChat("http://portal.example/index.html");
				}else {
					shareToWeChat("http://portal.example/index.html");
				}
			}
        	
        });
        findViewById(R.id.setting_qq_friend_send).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(CloudManager.getInstance().isOverseasVersion()){
					sendQq("http://portal.example/index.html");
				}else{
					sendQq("http://portal.example/index.html");
				}
			}
        });
        findViewById(R.id.setting_short_msg_send).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(CloudManager.getInstance().isOverseasVersion()){
					sendSms("http://portal.example/index.html");
				}else{
					sendSms("http://portal.example/index.html");
				}
			}
        });
        findViewById(R.id.setting_other_send).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(CloudManager.getInstance().isOverseasVersion()){
					shareText("http://portal.example/index.html");
				}else{
					shareText("http://portal.example/index.html");
				}
			}
        });
        findViewById(R.id.setting_cancel_send).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
        });
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } 
		return true;
	}
	@Override
    public void onBackPressed()
    {
		// The exit animations mirror the ones the share button starts, and the title reverts to
		// the About title.
		if(shareView.getVisibility() == View.VISIBLE){
			shareView.setAnimation(AnimationUtils.loadAnimation(AboutActivity.this, R.anim.cloudview_exit));
			aboutView.startAnimation(AnimationUtils.loadAnimation(AboutActivity.this, R.anim.root_cloudview_enter));
			shareView.setVisibility(View.GONE);
			BaseActivity.setActionBarMidtitleAndUpIndicator(AboutActivity.this,getString(R.string.setting_about));
		}else{
			super.onBackPressed();
		}
        return;
    }
	
	/**
	 * Returns an empty string if the package lookup fails, so callers never get an exception.
	 */
	private String getVersionName() {
		String versionName = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
    /**
     * Sends the app name, tip text and launcher icon through WXManager as a web page share; the
     * false first argument comes from that API and its meaning is not shown here.
     */
    private void shareToWeChat(String shareUrl){
    	String strTitle = getString(R.string.app_name);
    	String strContent = getString(R.string.tip_app);
    	Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher) ;
        WXManager.getInstance().shareWebPage(false, shareUrl, strTitle, strContent, bmp);
    }
    
    /**
     * Composes "app name,tip:url", e.g. "A" and "B" give "A,B:url", and opens the SMS composer
     * with it prefilled. A missing SMS app is caught and only logged.
     */
    private void sendSms(String shareUrl) {
		String strSubject = getString(R.string.app_name);
		String strMessages = getString(R.string.tip_app);
		String strLink =  ":" + shareUrl;        
                        
        strSubject+=",";        
        strSubject += strMessages;  
        strSubject+=strLink;

        Uri uri = Uri.parse("smsto:");
        
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.putExtra("sms_body", strSubject);
        it.setType("vnd.android-dir/mms-sms");
        try {
        	startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
    /**
     * Builds the same "name,tip:url" text, but targets one explicit activity class, so this works
     * only when that app is installed; otherwise startActivity throws and the error is just
     * printed.
     */
    private void sendQq(String shareUrl){
		String strSubject = getString(R.string.app_name);
		String strMessages = getString(R.string.tip_app);
		String strLink =  ":" + shareUrl;      
                        
        strSubject+=",";        
        strSubject += strMessages;  
        strSubject+=strLink;
    	Intent intent = new Intent(); 
		intent.setAction(Intent.ACTION_SEND);
        intent.putExtra("android.intent.extra.TEXT", strSubject);
        intent.setType("text/plain");
        try {
        	intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        	startActivity(intent);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    private void shareText(String url) {
    	shareTextToPackage(url,null);
    	 
    } 
    /**
     * Sends the URL as text with "app name,tip" as the subject; a non-null package limits the
     * chooser to that app, and null offers every text/plain receiver.
     */
    private void shareTextToPackage(String url,String packageName ) {
    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    	if(packageName!= null){
    		intent.setPackage(packageName);
    	}
        intent.setType("text/plain"); 
        String subject =getString(R.string.app_name)+  // 标题
        ","+getString(R.string.tip_app) ;
        
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // The subject comes from string concatenation and so is never null; the check always
        // passes.
        if (subject != null) {       
        	intent.putExtra(Intent.EXTRA_SUBJECT, subject); 
        }
        
        try { 
            startActivity(Intent.createChooser(intent,  getString(R.string.post_image_video_share))); 
        } catch (Exception e) {
            e.printStackTrace();
        }
    } 
}
