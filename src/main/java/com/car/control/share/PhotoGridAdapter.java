/*
 * Fills a grid with square, centre-cropped thumbnails of PhotoItems, using a default image when
 * the loader returns no bitmap. Subclasses override isChecked to mark cells: a checked cell gets
 * 4dp padding over a grid-press background colour, which shows as a frame around the image.
 */
package com.car.control.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.car.common.ThumbnailLoader;
import com.car.control.R;
import com.car.control.browser.PhotoItem;

import java.util.List;

/**
 * Square thumbnails of a list of files, loaded through ThumbnailLoader (style 3); a checked cell
 * is framed.
 */
public class PhotoGridAdapter extends BaseAdapter {
	private Context context;
	private List<PhotoItem> photos;
	
	public PhotoGridAdapter(Context context, List<PhotoItem> photos) {
		this.context = context;
		this.photos = photos;
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * The base grid has nothing checked.
	 */
	protected boolean isChecked(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context) {
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					// Passes the width spec as the height spec too, so each cell is as tall as it
					// is wide.
					super.onMeasure(widthMeasureSpec, widthMeasureSpec);
				}
			};
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		PhotoItem item = photos.get(position);
		// A null result falls back to the default image below.
		Bitmap bitmap = ThumbnailLoader.getInstance().getThumbnail(item.getFolderPath(), item.getPath(), 3);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.thumbnail_default);
		}
		// 4dp in pixels, for example 8 at density 2; unchecked cells get 0 because a recycled view
		// may still carry padding.
		int pad = isChecked(position) ? (int) (4 * context.getResources().getDisplayMetrics().density) : 0;
		imageView.setPadding(pad, pad, pad, pad);
		// Colour 0 is transparent, which clears the frame of a recycled cell.
		imageView.setBackgroundColor(isChecked(position) 
				? context.getResources().getColor(R.color.bg_press_grid) : 0);
		return imageView;
	}
}
