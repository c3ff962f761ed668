/*
 * A bottom panel with three buttons that shares a forum post as a web page, either to a chat or to
 * the timeline, or cancels. Any of these closes the panel by asking the parent page to go back.
 * setShareMsg supplies the post and thumbnail and must be called before a share button is pressed.
 * Showing and hiding play an enter or exit animation.
 */
package com.car.control.carlife;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.car.control.IPagerView;
import com.car.control.R;
import com.car.control.share.Post;
import com.car.control.wxapi.WXManager;

/**
 * Share panel of a forum post: its web page goes to a WeChat chat or to Moments. It is a sub page
 * of the car life tab, which hides it on back; a tap beside the panel closes it too.
 */
public class ShareView extends IPagerView {
	private static final String CONTENT_URL = "http://cloud.example/share.html?postid=";
	private Post post;
	private Bitmap thumbnail;

	public ShareView(Context context) {
		super(context);
		// Calls the base setVisibility directly, so the panel starts hidden without playing the
		// exit animation.
		super.setVisibility(GONE);
		initViews();
	}

	private void initViews() {
		LinearLayout panel = new LinearLayout(getContext());
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundResource(R.color.white);
		// A clickable panel keeps taps on it from reaching the outer view's close listener.
		panel.setClickable(true);
		addButton(panel, R.string.share_wechat, new OnClickListener() {
			@Override
			public void onClick(View v) {
				share(false);
			}
		});
		addButton(panel, R.string.share_moments, new OnClickListener() {
			@Override
			public void onClick(View v) {
				share(true);
			}
		});
		OnClickListener close = new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		};
		addButton(panel, R.string.cancel, close);
		// Taps outside the panel land on this view itself and close the panel.
		setOnClickListener(close);
		addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	private void addButton(LinearLayout panel, int textId, OnClickListener listener) {
		Button button = new Button(getContext());
		button.setText(textId);
		button.setOnClickListener(listener);
		panel.addView(button);
	}

	public void setShareMsg(Post post, Bitmap thumbnail) {
		this.post = post;
		this.thumbnail = thumbnail;
	}

	private void share(boolean toTimeline) {
		// The description is "author: subject". The title puts a fixed string before it, and the
		// link ends in the post's id.
		String description = post.author + ": " + post.subject;
		String title = getContext().getString(R.string.post_share_user_title) + description;
		WXManager.getInstance().shareWebPage(toTimeline, CONTENT_URL + post.id, title, description, thumbnail);
		close();
	}

	private void close() {
		((IPagerView) getParentView()).onBackPressed();
	}

	@Override
	public void setVisibility(int visibility) {
		// The animation is set only on a real change, with the enter or exit animation chosen by
		// the new visibility.
		if (getVisibility() != visibility) {
			setAnimation(AnimationUtils.loadAnimation(getContext(),
					visibility == VISIBLE ? R.anim.cloudview_enter : R.anim.cloudview_exit));
			super.setVisibility(visibility);
		}
	}
}
