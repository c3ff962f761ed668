/*
 * Lists points of interest as text rows built in code, showing the name, with the address on a
 * second line when there is one. The selection is kept by name rather than by position. After
 * setData, any place in the new list with the same name is highlighted.
 */
package com.car.control.share;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.car.control.R;

import java.util.List;

/**
 * The places near a photo, name over address; the chosen one is highlighted.
 */
public class PoiAdapter extends BaseAdapter {
	private List<PoiInfo> poiList;
	private Context context;
	private String selectedName;
	
	public PoiAdapter(List<PoiInfo> poiList, Context context) {
		this.poiList = poiList;
		this.context = context;
	}
	
	public void setData(List<PoiInfo> poiList) {
		this.poiList = poiList;
		notifyDataSetChanged();
	}
	
	public void setSelectedName(String name) {
		selectedName = name;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list shows as empty until setData provides one.
		return poiList == null ? 0 : poiList.size();
	}

	@Override
	public Object getItem(int position) {
		return poiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = new TextView(context);
			// 12dp of padding converted to pixels.
			int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
			textView.setPadding(pad, pad, pad, pad);
		}
		PoiInfo poi = poiList.get(position);
		// A null or empty address shows the name alone.
		textView.setText(poi.address == null || poi.address.isEmpty() ? poi.name : poi.name + "\n" + poi.address);
		// A null name is never selected, and a null selectedName matches nothing.
		boolean selected = poi.name != null && poi.name.equals(selectedName);
		// Both branches set a colour, so a recycled row loses an old highlight.
		textView.setTextColor(selected ? context.getResources().getColor(R.color.photo_color) : Color.BLACK);
		return textView;
	}
}
