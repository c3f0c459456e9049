/*
 * List adapter for scenes: each row shows a name and an icon decoded from the scene's stored image
 * bytes, and a scene with no name is drawn as an add tile using ic_add. removeScene and addScene
 * change the list, write the whole list to PreferenceStore under "sceneListData" and then refresh
 * the view. setScenes only replaces the list and refreshes.
 */
package com.qc.ailed.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qc.ailed.R;
import com.qc.ailed.model.Scene;
import com.qc.ailed.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class SceneListAdapter extends BaseAdapter {

	private Context context;
	private List<Scene> scenes;

	public SceneListAdapter(Context context, List<Scene> scenes) {
		this.context = context;
		this.scenes = new ArrayList<>();
		if (scenes != null && scenes.size() > 0) {
			this.scenes.addAll(scenes);
		}
	}

	public List<Scene> getScenes() {
		return scenes;
	}

	/**
	 * index must be in range; the list is saved before the view refreshes.
	 */
	public void removeScene(int index) {
		if (scenes != null) {
			scenes.remove(index);
			PreferenceStore.INSTANCE.putEntries(context, "sceneListData", scenes);
			notifyDataSetChanged();
		}
	}

	public void addScene(Scene scene) {
		if (scenes != null) {
			// Inserts before the last entry so that entry stays last: with [A, B, X], adding C
			// gives [A, B, C, X]. On an empty list the index is -1 and add throws
			// IndexOutOfBoundsException.
			scenes.add(scenes.size() - 1, scene);
			PreferenceStore.INSTANCE.putEntries(context, "sceneListData", scenes);
			notifyDataSetChanged();
		}
	}

	/**
	 * A null or empty argument is ignored, and this method writes nothing to PreferenceStore.
	 */
	public void setScenes(List<Scene> scenes) {
		if (scenes != null && scenes.size() > 0) {
			this.scenes.clear();
			this.scenes.addAll(scenes);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return scenes.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SceneViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new SceneViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_scene_list, null);
			viewHolder.iconView = (ImageView) convertView
					.findViewById(R.id.ivScene);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.tvSceneName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SceneViewHolder) convertView.getTag();
		}

		Scene model = scenes.get(position);
		// Only a named scene has its bytes decoded, so its data must be non-null. If the bytes are
		// not a decodable image, decodeByteArray returns null and the icon is cleared.
		if (model != null && !TextUtils.isEmpty(model.getSceneName())) {
			viewHolder.nameView.setVisibility(View.VISIBLE);
			viewHolder.nameView.setText(model.getSceneName());

			byte[] temp = model.getData();
			Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
			viewHolder.iconView.setImageBitmap(bitmap);
		} else {
			// The name is made INVISIBLE rather than GONE, so the add tile keeps the same layout
			// space as a named row.
			viewHolder.iconView.setImageResource(R.drawable.ic_add);
			viewHolder.nameView.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	class SceneViewHolder {
		ImageView iconView = null;
		TextView nameView = null;
	}
	

}
