/*
 * List adapter that shows ProfileInfo items in rows of four text views, reusing recycled rows
 * through a view holder stored as the row's tag. It keeps its own copy of the list, so later
 * changes to the caller's list are not seen until setAlarms or removeAlarm is called; both of
 * these refresh the view.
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
import com.qc.ailed.model.ProfileInfo;

import java.util.ArrayList;
import java.util.List;

public class AlarmClockAdapter extends BaseAdapter {

	private Context context;
	// 闹钟
	private List<ProfileInfo> alarms;
	

	public AlarmClockAdapter(Context context, List<ProfileInfo> clocks) {
		this.context = context;
		alarms = new ArrayList<>();
		if (clocks != null && clocks.size() > 0) {
			alarms.addAll(clocks);
		}
	}

	/**
	 * index must be between 0 and getCount()-1, or List.remove throws IndexOutOfBoundsException;
	 * on an empty list nothing happens.
	 */
	public void removeAlarm(int index) {
		if (alarms != null && alarms.size() > 0) {
			alarms.remove(index);
			notifyDataSetChanged();
		}
	}

	/**
	 * A null or empty argument is ignored, so this can never empty the adapter and the last
	 * non-empty list stays shown.
	 */
	public void setAlarms(List<ProfileInfo> clocks) {
		if (clocks != null && !clocks.isEmpty()) {
			alarms.clear();
			alarms.addAll(clocks);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return alarms.size();
	}

	/**
	 * Returns the position, not the ProfileInfo, so callers must look the item up in their own
	 * list.
	 */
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
		AlarmViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new AlarmViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_alarm_clock, null);
			viewHolder.dateView = (TextView) convertView
					.findViewById(R.id.tvDate);
			viewHolder.weekView = (TextView) convertView
					.findViewById(R.id.tvWeek);
			viewHolder.statusView = (TextView) convertView
					.findViewById(R.id.tvStatu);
			viewHolder.modeNameView = (TextView) convertView
					.findViewById(R.id.tvModeName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AlarmViewHolder) convertView.getTag();
		}
		
		// A null entry skips binding, so a recycled row keeps whatever texts it last showed.
		ProfileInfo profile = alarms.get(position);
		if (profile != null) {
			viewHolder.dateView.setText(profile.getName());
			viewHolder.weekView.setText(profile.getLabel());
			viewHolder.statusView.setText(profile.getCode());
			viewHolder.modeNameView.setText(profile.getNote());
		}

		return convertView;
	}

	class AlarmViewHolder {
		TextView dateView = null;
		TextView weekView = null;
		TextView statusView = null;
		TextView modeNameView = null;
	}

}
