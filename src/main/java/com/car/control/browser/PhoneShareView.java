/*
 * Slide-in panel of share targets for files picked in the phone file list. The owning
 * PhoneFilesView must be linked through setPhoneFilesView before any button is pressed or the
 * visibility changes, because the click handlers and the animated setVisibility dereference it.
 * setShareData stores the file list and type that the send helpers later pass to ShareUtils, and
 * it adjusts which buttons suit that type. Each button leaves select mode, closes the panel
 * through the files view or directly, and hands the files to a ShareUtils method.
 */
package com.car.control.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.car.common.util.FileTypes;
import com.car.control.DisplayUtil;
import com.car.control.PhoneFilesView;
import com.car.control.R;
import com.car.control.cloud.CloudManager;
import com.car.control.share.ShareUtils;

import java.io.File;
import java.util.ArrayList;

public class PhoneShareView extends RelativeLayout {
    /**
     * Defaults to the unknown type, so a share before setShareData still passes a non-null type
     * string.
     */
    private String           shareType = FileTypes.getType(FileTypes.FILE_TYPE_UNKNOWN);
    private ArrayList<File>  files     = null;
    private PhoneFilesView filesView;

    public PhoneShareView(Context context) {
        super(context);
        initViews();
    }

    public PhoneShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PhoneShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Only the video and photo types change the buttons; any other type keeps the current
     * visibility. Files may stay null until this is called.
     */
    public void setShareData(String fileType, ArrayList<File> files) {
        shareType = fileType;
        this.files = files;
        // Example: for a video, phoneshare_send_friend shows, phoneshare_send_friends is hidden,
        // and YouTube appears only on the overseas build. An image shows both friend buttons and
        // always hides YouTube.
        if (fileType.equals(FileTypes.getType(FileTypes.FILE_TYPE_VIDEO))) {
            findViewById(R.id.phoneshare_send_friend).setVisibility(VISIBLE);
            findViewById(R.id.phoneshare_send_friends).setVisibility(GONE);
            if (CloudManager.getInstance().isOverseasVersion()) {
                findViewById(R.id.phoneshare_send_youtube).setVisibility(VISIBLE);
            }
        } else if (fileType.equals(FileTypes.getType(FileTypes.FILE_TYPE_IMAGE))) {
            findViewById(R.id.phoneshare_send_friend).setVisibility(VISIBLE);
            findViewById(R.id.phoneshare_send_friends).setVisibility(VISIBLE);
            findViewById(R.id.phoneshare_send_youtube).setVisibility(GONE);
        }
    }

    public void sendToFacebook() {
        String packageName = "com.facebook.katana";
        sendToApp(packageName);
    }

    private void initViews() {
        // 从xml文件加载界面
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        // Inflating with this as root attaches the layout's children directly to the panel, so the
        // findViewById calls below resolve within it.
        inflater.inflate(R.layout.phone_share_view, this); // 以this为根布局加载

        findViewById(R.id.phoneshare_send_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                filesView.setSelectMode(false);
                filesView.handleBack();
            }
        });
        findViewById(R.id.phoneshare_send_carlife).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other targets, this hides the panel itself and clears the file view's
                // current view before sharing, instead of calling handleBack.
                filesView.setSelectMode(false);
                setVisibility(GONE);
                filesView.setCurPhoneFilesView(null);
                sendViaCarlife();
            }
        });
        // Without Carlife support the button is removed from the layout entirely, though its
        // listener stays attached.
        if (!DisplayUtil.isCarlifeSupported())
            findViewById(R.id.phoneshare_send_carlife).setVisibility(GONE);
        // Overseas builds reveal the Facebook and YouTube buttons; otherwise they keep whatever
        // visibility the layout gives them.
        if (CloudManager.getInstance().isOverseasVersion()) {
            findViewById(R.id.phoneshare_send_facebook).setVisibility(VISIBLE);
            findViewById(R.id.phoneshare_send_facebook).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    filesView.setSelectMode(false);
                    filesView.handleBack();
                    sendToFacebook();
                }
            });
            findViewById(R.id.phoneshare_send_youtube).setVisibility(VISIBLE);
            findViewById(R.id.phoneshare_send_youtube).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    filesView.setSelectMode(false);
                    filesView.handleBack();
                    sendToYoutube();
                }
            });
        }
        findViewById(R.id.phoneshare_send_friend).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                filesView.setSelectMode(false);
                filesView.handleBack();
                sendToFriend();
            }
        });
        findViewById(R.id.phoneshare_send_friends).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                filesView.setSelectMode(false);
                filesView.handleBack();
                sendToFriends();
            }
        });
        findViewById(R.id.phoneshare_send_other).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the share runs before handleBack, the reverse of the friend and overseas
                // targets.
                filesView.setSelectMode(false);
                sendToOther();
                filesView.handleBack();
            }
        });
    }

    /**
     * Must be called before the panel is shown or clicked, since the listeners and setVisibility
     * use this reference without a null check.
     */
    public void setPhoneFilesView(PhoneFilesView filesView) {
        this.filesView = filesView;
    }

    @Override
    public void setVisibility(int visibility) {
        // Only real changes animate: the panel enters while the file list exits, and any hidden
        // state plays the reverse. For example, INVISIBLE to GONE still counts as a change and
        // replays the exit animations.
        if (getVisibility() != visibility) {
            if (visibility == VISIBLE) {
                // setAnimation only attaches the animation to the panel, while startAnimation
                // starts the file list's animation at once.
                setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_enter));
                filesView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_exit));
            } else {
                setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_exit));
                filesView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_enter));
            }
            super.setVisibility(visibility);
        }
    }

    private void sendViaCarlife() {
        ShareUtils.shareViaCarlife(getContext(), files, shareType);
    }

    private void sendToFriend() {
        ShareUtils.shareToFriend(getContext(), files, shareType);
    }

    private void sendToFriends() {
        ShareUtils.shareToFriends(getContext(), files, shareType);
    }

    private void sendToOther() {
        // Passes a null package name to ShareUtils.shareToApp, unlike sendToFacebook, which names
        // the Facebook app package.
        sendToApp(null);
    }

    private void sendToApp(String packagename) {
        ShareUtils.shareToApp(getContext(), packagename, files, shareType);
    }

    private void sendToYoutube() {
        ShareUtils.shareToYoutube(getContext(), files, shareType);
    }
}
