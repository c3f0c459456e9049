/*
 * Adapter over Resolution items drawn as color cells: width holds a percentage shown as text, and
 * height holds the color painted as the cell background. getColors returns the live backing list,
 * so callers that edit cells through it must call notifyDataSetChanged themselves.
 */
package com.qc.ailed.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qc.ailed.R;
import com.qc.ailed.model.Resolution;

import java.util.ArrayList;
import java.util.List;

public class CustomColorAdapter extends BaseAdapter {

	private Context context;
	// 颜色列表
	private List<Resolution> colors;

	public CustomColorAdapter(Context context, List<Resolution> colors) {
		this.context = context;
		this.colors = new ArrayList<>();
		if (colors != null && colors.size() > 0) {
			this.colors.addAll(colors);
		}
	}

	public List<Resolution> getColors() {
		return colors;
	}

	/**
	 * Sets both the color and the percentage to 0, so the cell draws with a transparent background
	 * and blank text; index must be in range.
	 */
	public void resetItem(int index) {

		if (colors != null && colors.size() > 0) {
			colors.get(index).setHeight(0);
			colors.get(index).setWidth(0);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return colors.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ColorViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ColorViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_custom_mode, null);
			viewHolder.percentView = (TextView) convertView
					.findViewById(R.id.view_16color_tv_c16);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ColorViewHolder) convertView.getTag();
		}

		Resolution model = colors.get(position);
		if (model != null) {
			int percent = colors.get(position).getWidth();
			// A value of 0 or below shows a single space, so 40 shows "40%" and 0 shows " ".
			viewHolder.percentView.setText(percent > 0 ? percent + "%" : " ");
			viewHolder.percentView.setBackgroundColor(colors.get(position).getHeight());
		}

		return convertView;
	}

	class ColorViewHolder {
		TextView percentView = null;
	}

}
