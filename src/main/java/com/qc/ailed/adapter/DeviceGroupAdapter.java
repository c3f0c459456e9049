/*
 * Expandable list adapter that shows BLE devices grouped under Option headers, where
 * children.get(i) holds the devices of groups.get(i). Callers fill it through setGroups and
 * setChildren; these replace the contents in place but do not refresh, so notifyDataSetChanged
 * must follow, and the two lists must keep the same length and order. Group rows after the first
 * carry open-all and close-all buttons that report to OnGroupPowerListener. Each child row reads
 * its saved name and on/off state from PreferenceStore and reads its cached name from the AppCache
 * scan cache.
 */
package com.qc.ailed.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.qc.ailed.R;
import com.qc.ailed.model.BleDevice;
import com.qc.ailed.model.Option;
import com.qc.ailed.util.AppCache;
import com.qc.ailed.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class DeviceGroupAdapter extends BaseExpandableListAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * groups and children are parallel: getChildrenCount and getChild index children by the group
     * position.
     */
    private List<Option> groups = new ArrayList<>();
    private List<List<BleDevice>> children = new ArrayList<>();
    private List<Option> groupsCopy;
    private List<List<BleDevice>> childrenCopy;
    private OnGroupPowerListener listener = null;

    public DeviceGroupAdapter(Context context, OnGroupPowerListener listener) {
        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        groupsCopy = new ArrayList<>();
        groupsCopy.addAll(this.groups);

        childrenCopy = new ArrayList<>();
        childrenCopy.addAll(children);
    }

    /**
     * Returns null only when there are no groups; otherwise groupPosition must be a valid index.
     */
    public Option getGroupItem(int groupPosition) {
        return groups.isEmpty() ? null : groups.get(groupPosition);
    }

    public List<Option> getGroups() {
        return groups;
    }

    /**
     * Copies the entries into the existing list rather than keeping the caller's list; a null
     * argument throws NullPointerException from addAll.
     */
    public void setGroups(List<Option> groups) {
        this.groups.clear();
        this.groups.addAll(groups);
    }

    public List<List<BleDevice>> getChildren() {
        return children;
    }

    public void setChildren(List<List<BleDevice>> children) {
        this.children.clear();
        this.children.addAll(children);
    }

    /**
     * 获取一级标签内容
     */
    @Override
    public Object getGroup(int groupPosition) {
        return getGroupItem(groupPosition);
    }

    /**
     * 获取二级标签的内容
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null only when there are no child lists at all; once any are present, both
        // positions must be valid indices.
        return  (children != null && children.size() > 0) ? children.get(groupPosition).get(childPosition) : null;
    }

    /**
     * 获取一级标签的size
     */
    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    /**
     * 获取二级标签的size
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // When children is empty and groups is not, every group reports zero devices.
        return children.isEmpty() ? 0 : children.get(groupPosition).size();
    }

    /**
     * 获取一级标签的ID
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * 获取二级标签的ID
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * 指定位置相应的组视图
     *
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Every call inflates a fresh row and ignores convertView, so visibility and click
        // listeners are set up anew each time.
        convertView = inflater.inflate(R.layout.item_group, null);
        TextView nameTXV = (TextView) convertView.findViewById(R.id.buddy_listview_group_name);

        Button buttonOpen = (Button) convertView.findViewById(R.id.btnOpenAllLight);
        Button buttonClose = (Button) convertView.findViewById(R.id.btnCloseAllLight);
        if (groupPosition == 0) {
            buttonOpen.setVisibility(View.GONE);
            buttonClose.setVisibility(View.GONE);
        } else {
            buttonOpen.setVisibility(View.VISIBLE);
            buttonClose.setVisibility(View.VISIBLE);
        }

        // The listener gets the group position captured for this row, so tapping open on the third
        // group sends (true, 2).
        buttonOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGroupPowerChanged(true, groupPosition);
                }
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGroupPowerChanged(false, groupPosition);
                }
            }
        });

        Option group = getGroupItem(groupPosition);
        if (groupPosition != 0) {
            nameTXV.setText(group.getSubtitle());
        }

        return convertView;
    }

    /**
     * 指定位置上的孩子相应的视图
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        convertView = inflater.inflate(R.layout.item_bluetoothdevice, null);
        ImageView imgImV = (ImageView) convertView.findViewById(R.id.image);
        TextView deviceNameTXV = (TextView) convertView.findViewById(R.id.item_bluetoothdevice_tv_deviceid);
        TextView addNewDeviceTXV = (TextView) convertView.findViewById(
                R.id.tvAddNewDevice);
        ImageButton imageButton = (ImageButton) convertView.findViewById(R.id.btnSwitchPower);
        Object child = getChild(groupPosition, childPosition);
        if (child != null) {
            BleDevice device = (BleDevice) child;
            // The name stored under the device address marks a known device. When it is empty, the
            // icon and power button are hidden and the name gets the "新设备" prefix.
            String savedName = PreferenceStore.INSTANCE.getString(context, device.getAddress());
            imgImV.setVisibility(TextUtils.isEmpty(savedName) ? View.GONE : View.VISIBLE);
            imageButton.setVisibility(TextUtils.isEmpty(savedName) ? View.GONE : View.VISIBLE);
            // The on/off state is stored under the address plus "_isOpened" and is shown through
            // the button's selected state.
            boolean isOpened = PreferenceStore.INSTANCE.getBoolean(context, device.getAddress() + "_isOpened");
            imageButton.setSelected(isOpened);

            // For a known device, a non-empty name for the address in the scan name cache shows
            // the power button in place of the "连接" text; without one, the text shows and the
            // button hides. Unknown devices keep the layout's own text and visibility for that
            // view.
            if (!TextUtils.isEmpty(savedName)) {
                addNewDeviceTXV.setText("连接");
                if (!TextUtils.isEmpty(AppCache.ScanManager.getInstance().getBleCache().getNameCache().get(device.getAddress()))) {
                    imageButton.setVisibility(View.VISIBLE);
                    addNewDeviceTXV.setVisibility(View.GONE);
                } else {
                    addNewDeviceTXV.setText("连接");
                    imageButton.setVisibility(View.GONE);
                    addNewDeviceTXV.setVisibility(View.VISIBLE);
                }
            }


            if (!TextUtils.isEmpty(savedName)) {
                deviceNameTXV.setText(device.getName());
            } else {
                deviceNameTXV.setText("新设备\n" + device.getName());
            }
            // The button's word (its frame in item_bluetoothdevice) shows and hides with it.
            ((View) imageButton.getParent()).setVisibility(imageButton.getVisibility());
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Callback for the group buttons: powerOn is true for open and false for close, and index is
     * the group position. It is not called for group 0, whose buttons are hidden.
     */
    public interface OnGroupPowerListener {
        void onGroupPowerChanged(boolean powerOn, int index);
    }

}
