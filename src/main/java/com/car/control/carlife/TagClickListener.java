package com.car.control.carlife;

import android.view.View;

/**
 * A click listener for views of a recycled row: at click time it reads the Integer tag stored on
 * tagHolder under tagKey and hands it to onTagClick as params[0].
 */
public abstract class TagClickListener implements View.OnClickListener {
	private View tagHolder;
	private int tagKey;

	public TagClickListener(View tagHolder, int tagKey) {
		this.tagHolder = tagHolder;
		this.tagKey = tagKey;
	}

	@Override
	public void onClick(View v) {
		onTagClick(v, (Integer) tagHolder.getTag(tagKey));
	}

	public abstract void onTagClick(View v, int... params);
}
